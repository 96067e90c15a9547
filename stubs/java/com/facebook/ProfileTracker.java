// Stand-in for the Facebook SDK's ProfileTracker, which can't be had here.
package com.facebook;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Told when {@link Profile#setCurrentProfile} changes the current profile. A tracker tracks
 * from its construction until {@link #stopTracking()}.
 */
public abstract class ProfileTracker {

    private static final CopyOnWriteArrayList<ProfileTracker> sTracking = new CopyOnWriteArrayList<>();

    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        sTracking.addIfAbsent(this);
    }

    public void stopTracking() {
        sTracking.remove(this);
    }

    public boolean isTracking() {
        return sTracking.contains(this);
    }

    static void tellAll(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : sTracking) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }

    static void stopAll() {
        sTracking.clear();
    }
}
