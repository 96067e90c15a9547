/*
 * Carries a points balance and related change and value figures parsed from one JSON object.
 * fromJSON copies each of the six keys into its matching field through JsonHelper; nothing else in
 * the class computes or checks the values, so they are only as sound as the JSON they came from.
 */
package com.galvavia.zeroone.models;

import com.galvavia.zeroone.utils.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPoints {
    private int mPoints;
    /**
     * The one long field, read with getLong rather than getInt.
     */
    private long mLastUpdated;
    private int mLastRedeemed;
    private int mMyChange;
    private int mTheirValue;
    private int mTheirChange;

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int points) {
        this.mPoints = points;
    }

    public long getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.mLastUpdated = lastUpdated;
    }

    public int getLastRedeemed() {
        return mLastRedeemed;
    }

    public void setLastRedeemed(int lastRedeemed) {
        this.mLastRedeemed = lastRedeemed;
    }

    public int getMyChange() {
        return mMyChange;
    }

    public void setMyChange(int myChange) {
        this.mMyChange = myChange;
    }

    public int getTheirValue() {
        return mTheirValue;
    }

    public void setTheirValue(int theirValue) {
        this.mTheirValue = theirValue;
    }

    public int getTheirChange() {
        return mTheirChange;
    }

    public void setTheirChange(int theirChange) {
        this.mTheirChange = theirChange;
    }

    /**
     * Each key name matches its field name without the m prefix; what a missing key yields is left
     * to JsonHelper.
     */
    public static MyPoints fromJSON(JSONObject obj) throws JSONException {
        MyPoints p = new MyPoints();
        p.setPoints(JsonHelper.getInt(obj, "points"));
        p.setLastUpdated(JsonHelper.getLong(obj, "lastUpdated"));
        p.setLastRedeemed(JsonHelper.getInt(obj, "lastRedeemed"));
        p.setMyChange(JsonHelper.getInt(obj, "myChange"));
        p.setTheirValue(JsonHelper.getInt(obj, "theirValue"));
        p.setTheirChange(JsonHelper.getInt(obj, "theirChange"));

        return p;
    }
}
