/*
 * Stand-in of the Fabric SDK's Fabric entry point for this build: with() starts no kit and records
 * nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
