// Stand-in for the Facebook SDK's Profile, which can't be had here.
package com.facebook;

/**
 * The signed-in user's public profile. Setting the current one tells every tracking
 * {@link ProfileTracker}, on the calling thread, when it changes.
 */
public final class Profile {

    private static Profile sCurrent;

    private final String mId;
    private final String mName;

    public Profile(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public static synchronized Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old;
        synchronized (Profile.class) {
            old = sCurrent;
            if (old == profile) {
                return;
            }
            sCurrent = profile;
        }
        ProfileTracker.tellAll(old, profile);
    }

    static synchronized void forgetCurrent() {
        sCurrent = null;
    }

    @Override
    public String toString() {
        return "{Profile id:" + mId + " name:" + mName + "}";
    }
}
