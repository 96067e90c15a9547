// Stand-in for the Facebook SDK's LoginResult, which can't be had here.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * What a successful sign-in hands to its callback.
 */
public class LoginResult {

    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
