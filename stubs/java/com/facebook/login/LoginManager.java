// Stand-in for the Facebook SDK's LoginManager, which can't be had here. Facebook's sign-in
// service isn't reachable, so signing in signs in the account that a setting names.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

/**
 * Signs in the Facebook user named by the system property {@code facebook.account} (a user id,
 * default "fb-1001") with the name in {@code facebook.name} (default "Facebook User"); an empty
 * {@code facebook.account} means the user cancels. Signing in makes the new token and profile
 * current at once (telling the trackers); the registered callback hears the outcome later, on
 * the main looper.
 */
public class LoginManager {

    public static final String ACCOUNT_PROPERTY = "facebook.account";
    public static final String NAME_PROPERTY = "facebook.name";

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager sInstance;

    /** The application the instance belongs to; a new one (a new test) gets a new instance. */
    private final Context mApplicationContext;
    private volatile FacebookCallback<LoginResult> mCallback;

    private LoginManager(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public static synchronized LoginManager getInstance() {
        Context app = FacebookSdk.getApplicationContext();
        if (sInstance == null || sInstance.mApplicationContext != app) {
            sInstance = new LoginManager(app);
        }
        return sInstance;
    }

    /**
     * The callback replaces any registered before; it gets the outcome of later sign-ins.
     */
    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String userId = System.getProperty(ACCOUNT_PROPERTY, "fb-1001");
        String name = System.getProperty(NAME_PROPERTY, "Facebook User");
        if (userId.isEmpty()) {
            deliver(null);
            return;
        }
        AccessToken token = new AccessToken("fbtoken:" + userId + ":" + UUID.randomUUID(),
                userId, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(userId, name));
        deliver(new LoginResult(token));
    }

    /** Posts onSuccess (or onCancel for a null result) to the callback registered by then. */
    private void deliver(final LoginResult result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookCallback<LoginResult> callback = mCallback;
                if (callback == null) {
                    return;
                }
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
