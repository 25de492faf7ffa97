/*
 * Callback for code that reacts to an IsAlarmedChangedEvent handed to receive.
 */
package com.almenia.android.nanny.services.monitor.signals;

public interface IsAlarmedChangedListener {
	void receive(IsAlarmedChangedEvent data);
}
