/*
 * Callback contract for code that receives a NannyStateUpdateEvent through receive.
 */
package com.almenia.android.nanny.services.signals;

public interface NannyStateUpdateListener {
	public void receive(NannyStateUpdateEvent event);
}
