// Stand-in for Fabric's entry point, which can't be had here. Crash reporting is a remote
// service that isn't rebuilt, so starting it only starts the (no-op) kits.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile Fabric sInstance;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context);
        }
        sInstance = new Fabric();
        return sInstance;
    }
}
