// Stand-in for the Facebook SDK's FacebookSdk, which can't be had here.
package com.facebook;

import android.content.Context;

/**
 * Holds the application context. Starting it with another application (as a new test does)
 * forgets the current token, the current profile and every tracker of the one before.
 */
public final class FacebookSdk {

    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app == sApplicationContext) {
            return;
        }
        sApplicationContext = app;
        AccessTokenTracker.stopAll();
        ProfileTracker.stopAll();
        AccessToken.forgetCurrent();
        Profile.forgetCurrent();
    }

    public static synchronized boolean isInitialized() {
        return sApplicationContext != null;
    }

    public static synchronized Context getApplicationContext() {
        return sApplicationContext;
    }
}
