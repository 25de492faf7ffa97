/*
 * Callback through which a listener is handed each PairingMessageRequestEvent.
 */
package com.almenia.android.nanny.services.messaging.signals;

public interface PairingMessageRequestListener {
    void receive(PairingMessageRequestEvent data);
}
