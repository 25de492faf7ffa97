/*
 * Callback contract for code that receives a ContactUpdateEvent through receive.
 */
package com.almenia.android.nanny.services.signals;

public interface ContactUpdateListener {
	public void receive(ContactUpdateEvent event);
}
