// Stand-in for Firebase's FirebaseInstanceId, which can't be had here. Firebase's servers
// aren't reachable, so the install's id and push token are made here once and kept.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galvavia.zeroone.App;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * The id and token are random UUID-based strings made on first use and kept in the app's
 * default SharedPreferences (under {@link #KEY_ID} and {@link #KEY_TOKEN}); without a running
 * App they are kept in memory only.
 */
public class FirebaseInstanceId {

    public static final String KEY_ID = "firebase_iid_id";
    public static final String KEY_TOKEN = "firebase_iid_token";

    private static FirebaseInstanceId sInstance;

    private String mMemoryId;
    private String mMemoryToken;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String[] idAndToken = idAndToken();
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return idAndToken[0];
            }

            @Override
            public String getToken() {
                return idAndToken[1];
            }
        });
    }

    @SuppressWarnings("deprecation")
    private synchronized String[] idAndToken() {
        Context context = App.instance;
        if (context == null) {
            if (mMemoryId == null) {
                mMemoryId = newId();
                mMemoryToken = newToken(mMemoryId);
            }
            return new String[]{mMemoryId, mMemoryToken};
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String id = preferences.getString(KEY_ID, null);
        String token = preferences.getString(KEY_TOKEN, null);
        if (id == null || token == null) {
            id = newId();
            token = newToken(id);
            preferences.edit().putString(KEY_ID, id).putString(KEY_TOKEN, token).apply();
        }
        return new String[]{id, token};
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    }

    private static String newToken(String id) {
        return id + ":" + UUID.randomUUID().toString().replace("-", "");
    }
}
