/*
 * Pairing progress, stored by name in MessagingServiceModel. isPaired is true only for PAIRED, not
 * PAIRED_TIMEOUT, while isTimeout covers both timeout states.
 */
package com.almenia.android.nanny.services.messaging;

public enum PairingState {
    UNPAIRED,
    UNPAIRING,
    PAIRING,
    PAIRED,
    PAIRED_TIMEOUT,
    PAIRING_TIMEOUT;

    public boolean isPaired() {
        return this == PAIRED;
    }

    public boolean isPairing() {
        return this == PAIRING;
    }

    public boolean isUnpairing() {
        return this == UNPAIRING;
    }

    public boolean isUnpaired() {
        return this == UNPAIRED;
    }

    public boolean isTimeout() {
        return this == PAIRED_TIMEOUT || this == PAIRING_TIMEOUT;
    }
}
