/*
 * Callback through which a listener is handed each PairingMessageResponseEvent.
 */
package com.almenia.android.nanny.services.messaging.signals;

public interface PairingMessageResponseListener {
    void receive(PairingMessageResponseEvent data);
}
