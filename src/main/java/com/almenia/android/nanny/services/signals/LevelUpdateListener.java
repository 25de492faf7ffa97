/*
 * Callback contract for code that receives a LevelUpdateEvent through receive.
 */
package com.almenia.android.nanny.services.signals;

public interface LevelUpdateListener {
	public void receive(LevelUpdateEvent event);
}
