/*
 * Callback contract for code that receives a SendAlarmMessageEvent through receive.
 */
package com.almenia.android.nanny.services.signals;

public interface SendAlarmMessageListener {
	public void receive(SendAlarmMessageEvent event);
}
