/*
 * Callback through which a listener is handed each PingEvent.
 */
package com.almenia.android.nanny.services.monitor;

public interface PingListener {
    void receive(PingEvent ev);
}
