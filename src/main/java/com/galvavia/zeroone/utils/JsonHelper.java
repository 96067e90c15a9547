/*
 * Reads typed values from an org.json JSONObject with a fallback. When the object is null or lacks
 * the key, each getter returns the given default or a fixed one: "", 0, 0.0, false, or a fresh
 * empty object or array. A value that exists but has the wrong type still throws JSONException
 * from org.json.
 */
package com.galvavia.zeroone.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    public static String getString(JSONObject jsonObject, String key, String defaultValue) throws JSONException {
        // A key that maps to JSON null passes has(), so org.json's getString decides the result.
        return jsonObject != null && jsonObject.has(key) ? jsonObject.getString(key) : defaultValue;
    }

    public static String getString(JSONObject jsonObject, String key) throws JSONException {
        return getString(jsonObject, key, "");
    }

    public static int getInt(JSONObject jsonObject, String key) throws JSONException {
        return getInt(jsonObject, key, 0);
    }

    public static int getInt(JSONObject jsonObject, String key, int defaultValue) throws JSONException {
        return jsonObject != null && jsonObject.has(key) ? jsonObject.getInt(key) : defaultValue;
    }

    public static long getLong(JSONObject jsonObject, String key) throws JSONException {
        return getLong(jsonObject, key, 0L);
    }

    public static long getLong(JSONObject jsonObject, String key, long defaultValue) throws JSONException {
        return jsonObject != null && jsonObject.has(key) ? jsonObject.getLong(key) : defaultValue;
    }

    public static double getDouble(JSONObject jsonObject, String key) throws JSONException {
        return getDouble(jsonObject, key, 0.0d);
    }

    public static double getDouble(JSONObject jsonObject, String key, double defaultValue) throws JSONException {
        return jsonObject != null && jsonObject.has(key) ? jsonObject.getDouble(key) : defaultValue;
    }

    public static JSONObject getObject(JSONObject jsonObject, String key) throws JSONException {
        // A new empty JSONObject is created on each call, so callers that change the returned
        // default affect nothing shared.
        return getObject(jsonObject, key, new JSONObject());
    }

    public static JSONObject getObject(JSONObject jsonObject, String key, JSONObject defaultValue) throws JSONException {
        return jsonObject != null && jsonObject.has(key) ? jsonObject.getJSONObject(key) : defaultValue;
    }

    public static JSONArray getArray(JSONObject jsonObject, String key) throws JSONException {
        return getArray(jsonObject, key, new JSONArray());
    }

    public static JSONArray getArray(JSONObject jsonObject, String key, JSONArray defaultValue) throws JSONException {
        return jsonObject != null && jsonObject.has(key) ? jsonObject.getJSONArray(key) : defaultValue;
    }

    public static boolean getBoolean(JSONObject jsonObject, String key) throws JSONException {
        return getBoolean(jsonObject, key, false);
    }

    public static boolean getBoolean(JSONObject jsonObject, String key, boolean defaultValue) throws JSONException {
        // The default applies only when the object itself is null. For a non-null object without
        // the key, the result is false whatever defaultValue is.
        return jsonObject != null ? jsonObject.has(key) && jsonObject.getBoolean(key) : defaultValue;
    }

    /**
     * Parses the key's text with the given pattern in the default locale. A missing key yields "",
     * which fails to parse; that and any other parse failure leave the date at the current time.
     */
    public static java.util.Date getDate(JSONObject jsonObject, String key, String format) throws JSONException {
        java.util.Date date = new java.util.Date();
        String dateString;
        SimpleDateFormat df;
        try {
            dateString = getString(jsonObject, key);
            if (dateString != null) {
                df = new SimpleDateFormat(format);
                date = df.parse(dateString);
            }
        } catch (ParseException ignored) {
        }
        return date;
    }

    public static java.util.Date getDate(JSONObject jsonObject, String key) throws JSONException {
        // Treats the value as epoch milliseconds; a missing key or a null object gives 0, which is
        // 1970-01-01 UTC.
        return new java.util.Date((getLong(jsonObject, key)));
    }

    private JsonHelper() {
    }
}
