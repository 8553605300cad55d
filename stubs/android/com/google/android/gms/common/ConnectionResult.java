/*
 * Stand-in of Google Play services' ConnectionResult for this build: only the constant the app
 * reads.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
