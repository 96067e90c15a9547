/*
 * Lets a model turn itself into the JSON object body that ApiBase sends.
 */
package com.galvavia.zeroone.api;

import org.json.JSONException;
import org.json.JSONObject;

public interface IToJSON {
    JSONObject toJSON() throws JSONException;
}
