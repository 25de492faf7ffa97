/*
 * Callback through which a listener is handed each ConnectivityStatusUpdateEvent.
 */
package com.almenia.android.nanny.services.messaging.signals;

public interface ConnectivityStatusUpdateListener {
    void receive(ConnectivityStatusUpdateEvent data);
}
