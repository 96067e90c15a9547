// Stand-in for the Facebook SDK's AccessToken, which can't be had here.
package com.facebook;

import java.util.Date;

/**
 * A sign-in token of one Facebook user. Setting the current token tells every tracking
 * {@link AccessTokenTracker}, on the calling thread, when it changes.
 */
public final class AccessToken {

    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final Date mExpires;

    public AccessToken(String token, String userId, Date expires) {
        mToken = token;
        mUserId = userId;
        mExpires = new Date(expires.getTime());
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Date getExpires() {
        return new Date(mExpires.getTime());
    }

    public boolean isExpired() {
        return mExpires.getTime() <= System.currentTimeMillis();
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = sCurrent;
            boolean same = old == accessToken
                    || (old != null && accessToken != null && old.mToken.equals(accessToken.mToken));
            if (same) {
                return;
            }
            sCurrent = accessToken;
        }
        AccessTokenTracker.tellAll(old, accessToken);
    }

    static synchronized void forgetCurrent() {
        sCurrent = null;
    }

    /**
     * Only the user id: the token itself is a secret and this is what gets logged.
     */
    @Override
    public String toString() {
        return "{AccessToken userId:" + mUserId + "}";
    }
}
