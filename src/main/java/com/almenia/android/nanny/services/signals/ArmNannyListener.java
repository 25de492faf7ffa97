/*
 * Callback contract for code that receives an ArmNannyEvent through receive.
 */
package com.almenia.android.nanny.services.signals;

public interface ArmNannyListener {
	public void receive(ArmNannyEvent event);
}
