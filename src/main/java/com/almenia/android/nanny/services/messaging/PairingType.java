/*
 * Names a pairing role: NONE, CLIENT or SERVER.
 */
package com.almenia.android.nanny.services.messaging;

public enum PairingType {
    NONE,
    CLIENT,
    SERVER;
}
