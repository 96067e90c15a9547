/*
 * Pairs a rating value with the Person who gave it and converts both to and from JSON by calling
 * Person's own fromJSON and toJSON. The public fields are read and written directly.
 */
package com.galvavia.zeroone.models;

import com.galvavia.zeroone.api.IToJSON;
import com.galvavia.zeroone.utils.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Rate implements IToJSON {

    public int value;
    public Person person;

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("value", this.value);
        // person must be set before calling toJSON, because the nested object comes from
        // this.person.toJSON().
        obj.put("person", this.person.toJSON());
        return obj;
    }

    public static Rate fromJSON(JSONObject obj) throws JSONException {
        Rate rate = new Rate();
        rate.value = JsonHelper.getInt(obj, "value");
        rate.person = Person.fromJSON(JsonHelper.getObject(obj, "person"));
        return rate;
    }
}
