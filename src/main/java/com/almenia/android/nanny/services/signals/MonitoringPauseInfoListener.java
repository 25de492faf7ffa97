/*
 * Callback contract for code that receives a MonitoringPauseInfoEvent through receive.
 */
package com.almenia.android.nanny.services.signals;

public interface MonitoringPauseInfoListener {
	public void receive(MonitoringPauseInfoEvent event);
}
