/*
 * Holds one rating entry: a date as a long, a relation code and a rating value. fromJSONArray
 * turns a JSON array into a list by calling fromJSON on each element in turn.
 */
package com.galvavia.zeroone.models;

import com.galvavia.zeroone.utils.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingReportRecord {

    public long date;
    public int relation;
    public int rating;

    public static RatingReportRecord fromJSON(JSONObject obj) throws JSONException {
        RatingReportRecord res = new RatingReportRecord();
        res.date = JsonHelper.getLong(obj, "date");
        res.relation = JsonHelper.getInt(obj, "relation");
        res.rating = JsonHelper.getInt(obj, "rating");
        return res;
    }

    /**
     * Keeps the array's order; an empty array gives an empty list, and a non-object element
     * throws, discarding the records already parsed.
     */
    public static List<RatingReportRecord> fromJSONArray(JSONArray jsonArray) throws JSONException {
        List<RatingReportRecord> res = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            res.add(RatingReportRecord.fromJSON(jsonArray.getJSONObject(i)));
        }
        return res;
    }
}
