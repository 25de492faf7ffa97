/*
 * Lifecycle of the messaging service. isPaired counts both PAIRED_ALIVE and PAIRED_TIMEOUT as
 * paired.
 */
package com.almenia.android.nanny.services.messaging;

public enum MessagingServiceState {
    INIT,
    REGISTERING_WITH_BACKEND,
    REGISTERED_WITH_BACKEND,
    PAIRED_ALIVE,
    PAIRED_TIMEOUT;

    public boolean isPaired() {
        return this == PAIRED_ALIVE || this == PAIRED_TIMEOUT;
    }
}
