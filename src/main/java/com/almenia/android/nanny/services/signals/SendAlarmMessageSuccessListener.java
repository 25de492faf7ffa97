/*
 * Callback contract for code that receives a SendAlarmMessageSuccessEvent through receive.
 */
package com.almenia.android.nanny.services.signals;

public interface SendAlarmMessageSuccessListener {
	public void receive(SendAlarmMessageSuccessEvent event);
}
