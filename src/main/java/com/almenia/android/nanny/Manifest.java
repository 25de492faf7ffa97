/*
 * Exposes the app's own C2D_MESSAGE permission name as a constant, nested as Manifest.permission
 * like the platform's constants.
 */
package com.almenia.android.nanny;

public final class Manifest {
    public static final class permission {
        /**
         * Name of the C2D_MESSAGE permission the application declares to
         * receive GCM messages.
         */
        public static final String C2D_MESSAGE = "com.almenia.android.nanny.permission.C2D_MESSAGE";
    }
}
