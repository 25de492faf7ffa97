/*
 * Callback through which a listener is handed each CallMeBackEvent.
 */
package com.almenia.android.nanny.services.messaging.signals;

public interface CallMeBackListener {
    void receive(CallMeBackEvent data);
}
