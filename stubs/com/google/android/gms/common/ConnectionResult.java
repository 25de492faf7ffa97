// Stands in for Play Services' ConnectionResult; Play Services is a service of the phone itself.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
