/*
 * Callback for code that reacts to a MonitorUpdateEvent handed to receive.
 */
package com.almenia.android.nanny.services.monitor.signals;

public interface MonitorUpdateListener {
	void receive(MonitorUpdateEvent data);
}
