/*
 * Callback contract for code that receives a ThresholdUpdateEvent through receive.
 */
package com.almenia.android.nanny.services.signals;

public interface ThresholdUpdateListener {
	public void receive(ThresholdUpdateEvent event);
}
