/*
 * Callback for code that reacts to an AlarmConfirmedEvent handed to receive.
 */
package com.almenia.android.nanny.services.monitor.signals;

public interface ConfirmAlarmListener {
	void receive(AlarmConfirmedEvent data);
}
