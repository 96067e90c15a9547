/*
 * Holds four integer rating figures named myValue, myChange, theirValue and theirChange, filled by
 * fromJSON from JSON keys of the same names.
 */
package com.galvavia.zeroone.models;

import com.galvavia.zeroone.utils.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MyRating
{
    /**
     * Fields are public and unchecked, so callers may read or overwrite them directly.
     */
    public int myValue;
    public int myChange;
    public int theirValue;
    public int theirChange;

    public static MyRating fromJSON(JSONObject jsonObject) throws JSONException
    {
        MyRating myRating = new MyRating();
        myRating.myValue = JsonHelper.getInt(jsonObject, "myValue");
        myRating.myChange = JsonHelper.getInt(jsonObject, "myChange");
        myRating.theirValue = JsonHelper.getInt(jsonObject, "theirValue");
        myRating.theirChange = JsonHelper.getInt(jsonObject, "theirChange");


        return myRating;
    }
}
