// Stand-in for Crashlytics, which can't be had here. Crash reports go nowhere: the service
// isn't rebuilt, so this kit does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
