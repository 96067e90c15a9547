/*
 * Holds aggregated counts for one relation code: how many voters took part and how many votes they
 * cast. fromJSONArray maps each element of a JSON array through fromJSON into a list.
 */
package com.galvavia.zeroone.models;

import com.galvavia.zeroone.utils.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingReportSummaryRecord {

    public int relation;
    public int voterCount;
    public int voteCount;

    public static RatingReportSummaryRecord fromJSON(JSONObject obj) throws JSONException {
        RatingReportSummaryRecord res = new RatingReportSummaryRecord();
        res.relation = JsonHelper.getInt(obj, "relation");
        res.voterCount = JsonHelper.getInt(obj, "voterCount");
        res.voteCount = JsonHelper.getInt(obj, "voteCount");
        return res;
    }

    /**
     * Keeps the array's order; an empty array gives an empty list, and the first element that is
     * not an object throws JSONException, so no partial list is returned.
     */
    public static List<RatingReportSummaryRecord> fromJSONArray(JSONArray jsonArray) throws JSONException {
        List<RatingReportSummaryRecord> res = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            res.add(RatingReportSummaryRecord.fromJSON(jsonArray.getJSONObject(i)));
        }
        return res;
    }
}
