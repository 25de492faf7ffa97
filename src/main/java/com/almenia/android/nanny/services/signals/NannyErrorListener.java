/*
 * Callback contract for code that receives a NannyErrorEvent through receive.
 */
package com.almenia.android.nanny.services.signals;

public interface NannyErrorListener {
	public void receive(NannyErrorEvent event);
}
