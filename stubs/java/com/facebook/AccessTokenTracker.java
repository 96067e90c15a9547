// Stand-in for the Facebook SDK's AccessTokenTracker, which can't be had here.
package com.facebook;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Told when {@link AccessToken#setCurrentAccessToken} changes the current token. A tracker
 * tracks from its construction until {@link #stopTracking()}.
 */
public abstract class AccessTokenTracker {

    private static final CopyOnWriteArrayList<AccessTokenTracker> sTracking = new CopyOnWriteArrayList<>();

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                        AccessToken currentAccessToken);

    public void startTracking() {
        sTracking.addIfAbsent(this);
    }

    public void stopTracking() {
        sTracking.remove(this);
    }

    public boolean isTracking() {
        return sTracking.contains(this);
    }

    static void tellAll(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : sTracking) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }

    static void stopAll() {
        sTracking.clear();
    }
}
