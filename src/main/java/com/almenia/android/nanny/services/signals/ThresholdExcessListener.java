/*
 * Callback contract for code that receives a ThresholdExcessEvent through receive.
 */
package com.almenia.android.nanny.services.signals;

public interface ThresholdExcessListener {
	public void receive(ThresholdExcessEvent event);
}
