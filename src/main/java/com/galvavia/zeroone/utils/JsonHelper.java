package com.galvavia.zeroone.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    public static String getString(JSONObject jsonObject, String value, String defaultValue) throws JSONException {
        // A null object or missing key gives the default; a present value that can't be coerced
        // throws JSONException.
        return jsonObject != null && jsonObject.has(value) ? jsonObject.getString(value) : defaultValue;
    }

    public static String getString(JSONObject jsonObject, String value) throws JSONException {
        return getString(jsonObject, value, "");
    }

    public static int getInt(JSONObject jsonObject, String value) throws JSONException {
        return getInt(jsonObject, value, 0);
    }

    public static int getInt(JSONObject jsonObject, String value, int defaultValue) throws JSONException {
        return jsonObject != null && jsonObject.has(value) ? jsonObject.getInt(value) : defaultValue;
    }

    public static long getLong(JSONObject jsonObject, String value) throws JSONException {
        return getLong(jsonObject, value, 0L);
    }

    public static long getLong(JSONObject jsonObject, String value, long defaultValue) throws JSONException {
        return jsonObject != null && jsonObject.has(value) ? jsonObject.getLong(value) : defaultValue;
    }

    public static double getDouble(JSONObject jsonObject, String value) throws JSONException {
        return getDouble(jsonObject, value, 0.0d);
    }

    public static double getDouble(JSONObject jsonObject, String value, double defaultValue) throws JSONException {
        return jsonObject != null && jsonObject.has(value) ? jsonObject.getDouble(value) : defaultValue;
    }

    public static JSONObject getObject(JSONObject jsonObject, String value) throws JSONException {
        // A fresh empty object per call lets callers read nested keys without null checks.
        return getObject(jsonObject, value, new JSONObject());
    }

    public static JSONObject getObject(JSONObject jsonObject, String value, JSONObject defaultValue) throws JSONException {
        return jsonObject != null && jsonObject.has(value) ? jsonObject.getJSONObject(value) : defaultValue;
    }

    public static JSONArray getArray(JSONObject jsonObject, String value) throws JSONException {
        return getArray(jsonObject, value, new JSONArray());
    }

    public static JSONArray getArray(JSONObject jsonObject, String value, JSONArray defaultValue) throws JSONException {
        return jsonObject != null && jsonObject.has(value) ? jsonObject.getJSONArray(value) : defaultValue;
    }

    public static boolean getBoolean(JSONObject jsonObject, String value) throws JSONException {
        return getBoolean(jsonObject, value, false);
    }

    public static boolean getBoolean(JSONObject jsonObject, String value, boolean defaultValue) throws JSONException {
        // Unlike the other getters, defaultValue applies only when jsonObject is null; an existing
        // object without the key gives false.
        return jsonObject != null ? jsonObject.has(value) && jsonObject.getBoolean(value) : defaultValue;
    }

    public static java.util.Date getDate(JSONObject jsonObject, String value, String format) throws JSONException {
        java.util.Date date = new java.util.Date();
        String dateString;
        SimpleDateFormat df;
        try {
            // A missing key yields "", which fails to parse, so the current time is returned.
            dateString = getString(jsonObject, value);
            if (dateString != null) {
                // Uses the default locale, so month or AM/PM names in the input must match it.
                df = new SimpleDateFormat(format);
                date = df.parse(dateString);
            }
        } catch (ParseException ignored) {
        }
        return date;
    }

    public static java.util.Date getDate(JSONObject jsonObject, String value) throws JSONException {
        // The value is taken as epoch milliseconds; a missing key gives 0, the epoch itself.
        return new java.util.Date((getLong(jsonObject, value)));
    }

    private JsonHelper() {
    }
}
