/*
 * Holds an account record: the Person it belongs to, an access token with its expiry date, and a
 * company flag. Instances are built either from a person and token through the factory or from a
 * JSON object, and toJSON writes the same keys back, nesting the person through Person.toJSON.
 */
package com.galvavia.zeroone.models;

import com.galvavia.zeroone.api.IToJSON;
import com.galvavia.zeroone.utils.JsonHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Account implements IToJSON
{
    private Person mPerson;
    private String mAccessToken;
    private Date mAccessTokenExpiration;
    private boolean isCompany = false;

    public Person getPerson() {
        return mPerson;
    }

    public void setPerson(Person person) {
        this.mPerson = person;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    public Date getAccessTokenExpiration() {
        return mAccessTokenExpiration;
    }

    public void setAccessTokenExpiration(Date accessTokenExpiration) {
        this.mAccessTokenExpiration = accessTokenExpiration;
    }
    public boolean isCompany() {
        return isCompany;
    }

    public void setCompany(boolean company) {
        isCompany = company;
    }

    /**
     * Leaves isCompany at its field default of false, since this factory takes no company flag.
     */
    public static Account fromPersonAndAccessToken(Person person, String accessToken, Date accessTokenExpiration) {
        Account account = new Account();
        account.setPerson(person);
        account.setAccessToken(accessToken);
        account.setAccessTokenExpiration(accessTokenExpiration);

        return account;
    }

    public static Account fromJSON(JSONObject json)
            throws JSONException
    {
        Account account = new Account();
        // Reads the same four keys that toJSON writes.
        account.setPerson(Person.fromJSON(JsonHelper.getObject(json, "person")));
        account.setAccessToken(JsonHelper.getString(json, "accessToken"));
        account.setAccessTokenExpiration(JsonHelper.getDate(json, "accessTokenExpiration"));
        account.setCompany(JsonHelper.getBoolean(json, "isCompany"));
        return account;
    }

    public JSONObject toJSON()
            throws JSONException
    {
        JSONObject jsonObject = new JSONObject();

        // The person key is written only when a person is set; a null person leaves the key out.
        if (mPerson !=  null)
            jsonObject.put("person", mPerson.toJSON());

        jsonObject.put("accessToken", mAccessToken);
        // The expiry is written as epoch milliseconds from Date.getTime; when it is null,
        // org.json's put with a null value leaves the key out.
        jsonObject.put("accessTokenExpiration", mAccessTokenExpiration != null ? mAccessTokenExpiration.getTime() : null);
        jsonObject.put("isCompany", isCompany);
        return jsonObject;
    }
}
