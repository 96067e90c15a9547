/*
 * Groups per-entry rating records in data with aggregated records in summary, both built from one
 * JSON object. The integer constants name relation codes for callers; nothing in this class reads
 * them.
 */
package com.galvavia.zeroone.models;

import com.galvavia.zeroone.utils.JsonHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingReport {

    public static final int RATING_MY_TOTAL = 110;
    public static final int RATING_FRIENDS = 112;
    public static final int RATING_STRANGERS = 111;
    public static final int RATING_FRIENDS_AVERAGE = 100;

    public List<RatingReportRecord> data;
    public List<RatingReportSummaryRecord> summary;

    /**
     * Each list is built by its record type's fromJSONArray, so one malformed element in either
     * array makes the whole report throw.
     */
    public static RatingReport fromJSON(JSONObject obj) throws JSONException {
        RatingReport res = new RatingReport();
        res.data = RatingReportRecord.fromJSONArray(JsonHelper.getArray(obj, "data"));
        res.summary = RatingReportSummaryRecord.fromJSONArray(JsonHelper.getArray(obj, "summary"));
        return res;
    }
}
