/*
 * Sets up process-wide services when the app starts: crash reporting, the Facebook SDK and
 * DBService, then publishes itself through the static instance field. The Api singleton is given
 * the stored account's access token, or an empty string when no account is stored. A Facebook
 * token tracker then keeps the stored account and the Api in step: on each token change, the new
 * token and expiry are written to preferences and passed to Api. Old log files are cleared last.
 */
package com.galvavia.zeroone;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.Account;
import com.galvavia.zeroone.services.DBService;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PreferencesUtils;

import io.fabric.sdk.android.Fabric;

public class App extends Application {
    private static final String TAG = "App";

    /**
     * Null until onCreate reaches the assignment below, so the three init calls before it run
     * while it is still unset.
     */
    public static App instance;
    private AccessTokenTracker mAccessTokenTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        FacebookSdk.sdkInitialize(this);
        DBService.init(this);
        instance = this;

        Account account = PreferencesUtils.getAccount();
        // The stored token is installed before the tracker exists, so requests made at startup
        // already carry it.
        Api.getInstance().setAccessToken(account != null ? account.getAccessToken() : "");

        // Kept in a field for the life of the Application, so token changes keep reaching this
        // callback.
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                Log.v(TAG, "Facebook token has changed from "
                        + (oldAccessToken == null ? "" : oldAccessToken)
                        + " to "
                        + (currentAccessToken != null ? currentAccessToken : ""));

                Account account = PreferencesUtils.getAccount();
                // A cleared token (null) or a missing account changes nothing, so the previously
                // stored token stays in preferences and in Api.
                if (account != null && currentAccessToken != null) {
                    account.setAccessToken(currentAccessToken.getToken());
                    account.setAccessTokenExpiration(currentAccessToken.getExpires());
                    PreferencesUtils.setAccount(account);
                    Api.getInstance().updateAccessToken(
                            account.getAccessToken(),
                            account.getAccessTokenExpiration());
                }
            }
        };

        Log.clearOldLogs(this);
    }
}
