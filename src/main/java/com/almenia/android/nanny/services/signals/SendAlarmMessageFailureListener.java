/*
 * Callback contract for code that receives a SendAlarmMessageFailureEvent through receive.
 */
package com.almenia.android.nanny.services.signals;

public interface SendAlarmMessageFailureListener {
	public void receive(SendAlarmMessageFailureEvent event);
}
