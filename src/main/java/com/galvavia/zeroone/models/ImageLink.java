/*
 * Wraps one link string, which fromJSON takes from the "apiUrlKey" field of a JSON object; the
 * class has no way to write it back to JSON.
 */
package com.galvavia.zeroone.models;

import com.galvavia.zeroone.utils.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLink {
    private String mLink;

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        this.mLink = link;
    }

    public static ImageLink fromJSON(JSONObject jsonObject) throws JSONException
    {
        ImageLink link = new ImageLink();
        link.setLink(JsonHelper.getString(jsonObject, "apiUrlKey"));
        return link;
    }

}
