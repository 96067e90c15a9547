package com.galvavia.zeroone.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galvavia.zeroone.App;
import com.galvavia.zeroone.Config;
import com.galvavia.zeroone.models.Account;

import org.javatuples.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils foe working with {@link android.content.SharedPreferences}
 */
public class PreferencesUtils {
    private static final String TAG = "PreferencesUtils";

    private static final String PUSH_TOKEN_UPDATED = "PUSH_TOKEN_UPDATED";
    private static final String ACCOUNT = "ACCOUNT";
    private static final String STATE_RATE_BUTTONS = "STATE_RATE_BUTTONS";
    private static final String DEVICE_UUID = "DEVICE_UUID";
    private static final String APP_VERSION = "APP_VERSION";
    private static final String BLOCKING_TIME_SMS_LOGIN_BUTTON = "BLOCKING_TIME_SMS_LOGIN_BUTTON";
    private static final String LANGUAGE_RECOGNITION = "LANGUAGE_RECOGNITION";
    private static final String CURRENT_TIMEZONE = "CURRENT_TIMEZONE";

    /**
     * Get {@link Account} from {@link android.content.SharedPreferences}
     *
     * @return
     *                      {@link Account}
     */
    public static Account getAccount() {
        // Stays null when nothing is stored or the stored JSON cannot be parsed. Every exception
        // is logged and swallowed here.
        Account account = null;
        try {
            final String accountStr = getDefaultSharedPreferences().getString(ACCOUNT, null);
            // isEmpty covers both a missing value and an empty string.
            if (!TextUtils.isEmpty(accountStr))
                account = Account.fromJSON(new JSONObject(accountStr));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return account;
    }

    /**
     * Save {@link Account} into {@link android.content.SharedPreferences}
     *
     * @param account
     *                      {@link Account} to save
     */
    public static void setAccount(Account account) {
        try {
            // account must not be null; only JSONException is caught. To clear the stored account,
            // use removeAccount. apply writes to disk in the background, but later reads see the
            // new value immediately.
            getDefaultSharedPreferences().edit().putString(ACCOUNT, account.toJSON().toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Remove auth data in current account from {@link android.content.SharedPreferences}
     */
    public static void removeAccount() {
        getDefaultSharedPreferences().edit().remove(ACCOUNT).apply();
    }

    /**
     * Save app version in {@link android.content.SharedPreferences}
     *
     * @param version
     *                      Value of current app version
     */
    public static void saveAppVersion(int version) {
        getDefaultSharedPreferences().edit().putInt(APP_VERSION, version).apply();
    }

    /**
     * Get app version from {@link android.content.SharedPreferences}, -1 if not saved
     *
     * @return
     *                      Custom value of current app version
     */
    public static int getAppVersion() {
        // -1 means never saved, the same value ResourceUtils.getAppVersion returns on failure.
        return getDefaultSharedPreferences().getInt(APP_VERSION, -1);
    }

    /**
     * Setup push token state from {@link android.content.SharedPreferences}
     *
     * @param isUpdated
     *                      Boolean value of current push token state
     */
    public static void setIsPushTokenUpdated(boolean isUpdated) {
        getDefaultSharedPreferences().edit().putBoolean(PUSH_TOKEN_UPDATED, isUpdated).apply();
    }

    /**
     * Get push token state from {@link android.content.SharedPreferences}
     *
     * @return
     *                      Boolean state of push token
     */
    public static boolean isPushTokenUpdated() {
        // false until first set, so a fresh install counts as not updated.
        return getDefaultSharedPreferences().getBoolean(PUSH_TOKEN_UPDATED, false);
    }

    /**
     * Save UUID for device
     *
     * @param uuid
     *                      UUID of devices
     */
    public static void saveDeviceUUID(String uuid) {
        getDefaultSharedPreferences().edit().putString(DEVICE_UUID, uuid).apply();
    }

    /**
     * Get UUID of device
     *
     * @return
     *                      UUID of device
     */
    public static String getDeviceUUID() {
        return getDefaultSharedPreferences().getString(DEVICE_UUID, null);
    }

    /**
     * Save rating interval blocking rating buttons to receipt
     *
     * @param msgId
     *                      Receipt id
     * @param rateValue
     *                      Current value of blocked rating button
     * @return
     *                      Boolean state that it valued is changed or not
     */
    public static boolean blockRateButton(String msgId, int rateValue) {
        SharedPreferences preferences = getDefaultSharedPreferences();
        // Stored as a JSON array of objects with user_id, rate_value and blocking_time. The "[]"
        // default lets the first call start from an empty array.
        String stateButtonsJSON = preferences.getString(STATE_RATE_BUTTONS, "[]");
        try {
            JSONArray rateButtonsJsonArray = new JSONArray(stateButtonsJSON);
            for (int i = 0; i < rateButtonsJsonArray.length(); i++) {
                JSONObject rateButtonJson = ((JSONObject) rateButtonsJsonArray.get(i));
                // The "user_id" field is matched against msgId here and against userId in
                // getBlockedRateButtons, so both callers share one key space.
                String msgIdStr = rateButtonJson.getString("user_id");

                // change rate button state if exist for user id
                if (msgIdStr.equals(msgId)) {
                    int rateValueFromPrefs = rateButtonJson.getInt("rate_value");
                    long blockingTime = rateButtonJson.getLong("blocking_time");
                    // Refuses only a repeat of the same value while its deadline has not passed. A
                    // different value or an expired block overwrites the entry and restarts the
                    // block.
                    if (rateValueFromPrefs == rateValue && blockingTime >= System.currentTimeMillis())
                        return false;
                    rateButtonJson.put("rate_value", rateValue);
                    // blocking_time is an absolute deadline in epoch milliseconds, not a duration.
                    rateButtonJson.put("blocking_time", System.currentTimeMillis() + Config.TIME_BLOCKING_RATE_BUTTONS);
                    preferences.edit().putString(STATE_RATE_BUTTONS, rateButtonsJsonArray.toString()).apply();
                    return true;
                }
            }

            // if rate button state not exist
            JSONObject rateButtonJson = new JSONObject();
            rateButtonJson.put("user_id", msgId);
            rateButtonJson.put("blocking_time", System.currentTimeMillis() + Config.TIME_BLOCKING_RATE_BUTTONS);
            rateButtonJson.put("rate_value", rateValue);
            rateButtonsJsonArray.put(rateButtonJson);
            preferences.edit().putString(STATE_RATE_BUTTONS, rateButtonsJsonArray.toString()).apply();
            return true;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Reached only after a JSONException; nothing is saved in that case.
        return false;
    }

    /**
     * Get received rating blocking time for rating buttons to receipt
     *
     * @param userId
     *                      User id for fetching data
     *
     * @return
     *              Pair with following value:
     *              - Pair of rate button state (rate value 0, rate value 1)
     *              - blocking time in {@link android.content.SharedPreferences}
     */
    public static Pair<Pair<Boolean, Boolean>, Long> getBlockedRateButtons(String userId) {
        SharedPreferences preferences = getDefaultSharedPreferences();
        String stateButtonsJSON = preferences.getString(STATE_RATE_BUTTONS, "[]");
        try {
            JSONArray rateButtonsJsonArray = new JSONArray(stateButtonsJSON);
            for (int i = 0; i < rateButtonsJsonArray.length(); i++) {
                JSONObject rateButtonJson = ((JSONObject) rateButtonsJsonArray.get(i));
                String userIdFromPrefs = rateButtonJson.getString("user_id");
                if (userIdFromPrefs.equals(userId)) {
                    int rateValueFromPrefs = rateButtonJson.getInt("rate_value");
                    long blockingTime = rateButtonJson.getLong("blocking_time");
                    // Expired entries are treated as if absent, and the default result is
                    // returned.
                    if (blockingTime >= System.currentTimeMillis()) {
                        // rate_value 1 with a future deadline gives ((false, true), deadline). Any
                        // rate_value other than 0 or 1 gives ((false, false), 0).
                        return new Pair<>(
                                new Pair<>(rateValueFromPrefs == 0,
                                        rateValueFromPrefs == 1),
                                rateValueFromPrefs == 0
                                        || rateValueFromPrefs == 1 ? blockingTime : 0L);
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Returned for no entry, an expired entry, or unparsable stored data.
        return new Pair<>(new Pair<>(false, false), 0L);
    }

    /**
     * Save current timezone
     *
     * @param timeZone
     *                  Time zone id
     */
    public static void saveCurrentTimezone(int timeZone) {
        getDefaultSharedPreferences().edit().putInt(CURRENT_TIMEZONE, timeZone).apply();
    }

    /**
     * Receive current timezone
     *
     * @return
     *                  Time zone id
     **/
    public static int getCurrentTimezone() {
        // 0 when never saved, which cannot be told apart from a saved 0.
        return getDefaultSharedPreferences().getInt(CURRENT_TIMEZONE, 0);
    }

    /**
     * Save current language for speech recognition
     *
     * @param language
     *              Current language for speech recognition
     */
    public static void saveLanguageRecognition(String language) {
        getDefaultSharedPreferences().edit().putString(LANGUAGE_RECOGNITION, language).apply();
    }

    /**
     * Receive perform state current language for speech recognition
     *
     * @return
     *              Perform current language for speech recognition
     **/
    public static String getLanguageRecognition() {
        return getDefaultSharedPreferences().getString(LANGUAGE_RECOGNITION, null);
    }

    /**
     * Save blocking time for requests sending sms on phone
     *
     * @param blockingTime
     *            Last blocking time for sending sms on phone
     */
    public static void saveBlockingTimeForSmsLogin(long blockingTime) {
        getDefaultSharedPreferences().edit().putLong(BLOCKING_TIME_SMS_LOGIN_BUTTON, blockingTime).apply();
    }

    /**
     * Get blocking time for requests sending sms on phone
     *
     * @return
     *          Current blocking time for sending sms on phone
     */
    public static long getBlockingTimeForSmsLogin() {
        // 0 when never saved.
        return getDefaultSharedPreferences().getLong(BLOCKING_TIME_SMS_LOGIN_BUTTON, 0);
    }

    /**
     * Get {@link android.content.SharedPreferences} with current application context
     *
     * @return
     *                      Default {@link android.content.SharedPreferences}
     */
    private static SharedPreferences getDefaultSharedPreferences() {
        // App.instance must be set before any method here is called.
        return PreferenceManager.getDefaultSharedPreferences(App.instance);
    }

    /**
     * Static helpers only; instances are not meant to be created.
     */
    private PreferencesUtils() {}
}
