/*
 * Callback contract for code that receives a DisarmNannyEvent through receive.
 */
package com.almenia.android.nanny.services.signals;

public interface DisarmNannyListener {
	public void receive(DisarmNannyEvent event);
}
