/*
 * Models a person or other actor profile that is parsed from JSON, written back as JSON and passed
 * between Android components as a Parcelable. fromJSON fills every field, while toJSON writes only
 * name, id, iconUrl, rate and isFriend, so the other fields are not carried in its output. The
 * Parcel constructor and writeToParcel carry all ten fields in one fixed order, encoding the
 * nullable friend flag as a byte. Lists come from fromJSONArray for a bare array or from
 * fromJsonAsListPersons for a paged response.
 */
package com.galvavia.zeroone.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galvavia.zeroone.api.IToJSON;
import com.galvavia.zeroone.utils.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person implements IToJSON, Parcelable {

    private String mId;
    private String mName;
    private String mIconUrl;
    /**
     * -1 is the value for no rate, both here and as the fromJSON fallback.
     */
    private int mRate = -1;
    /**
     * Boxed so it can hold three states: true, false, or null for not known.
     */
    private Boolean isFriend;
    private String mDescription;
    /**
     * fromJSON overwrites this default with the result of the actorType check.
     */
    private boolean isHuman = true; //default
    private int mAllowRate = 0;
    private boolean mAllowRateResolved = false;
    private String mConversationThreadId;

    public Person() {
    }

    public Person(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mIconUrl = in.readString();
        mRate = in.readInt();
        // -1 marks an unknown friend state
        byte friend = in.readByte();
        // Maps the byte back: -1 to null, 1 to true, and any other value, including 0, to false.
        isFriend = friend == -1 ? null : friend == 1;
        mDescription = in.readString();
        isHuman = in.readByte() == 1;
        mAllowRate = in.readInt();
        mAllowRateResolved = in.readByte() == 1;
        mConversationThreadId = in.readString();
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setIconUrl(String url) {
        this.mIconUrl = url;
    }

    /**
     * A null or empty stored URL is replaced by a placeholder icon address, one for human persons
     * and another for non-human ones; the raw field is still what toJSON writes.
     */
    public String getIconUrl() {
        if (TextUtils.isEmpty(mIconUrl)) {
            return isHuman ? "https://api.sample-host.example/content/icons/icon_no_avatar.png" : "https://api.sample-host.example/content/icons/company_no_avatar.png";
        }

        return mIconUrl;
    }

    public void setRate(int rate) {
        this.mRate = rate;
    }

    public int getRate() {
        return mRate;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setIsFriend(Boolean friend) {
        isFriend = friend;
    }

    public Boolean getIsFriend() {
        return isFriend;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isHuman() {
        return isHuman;
    }

    public void setIsHuman(boolean human) {
        isHuman = human;
    }

    public int getAllowRate() {
        return mAllowRate;
    }

    public void setAllowRate(int allowRate) {
        this.mAllowRate = allowRate;
    }

    public boolean isAllowRateResolved() {
        return mAllowRateResolved;
    }

    public void setAllowRateResolved(boolean allowRateResolved) {
        this.mAllowRateResolved = allowRateResolved;
    }

    public String getConversationThreadId() {
        return mConversationThreadId;
    }

    public void setConversationThreadId(String conversationThreadId) {
        this.mConversationThreadId = conversationThreadId;
    }

    public static Person fromJSON(JSONObject obj)
            throws JSONException {
        Person person = new Person();
        person.setName(JsonHelper.getString(obj, "name"));
        person.setIconUrl(JsonHelper.getString(obj, "iconUrl"));
        person.setRate(JsonHelper.getInt(obj, "rate", -1));
        person.setId(JsonHelper.getString(obj, "id"));
        // has is checked first, so a missing isFriend stays null rather than false; a present
        // value that org.json cannot read as a boolean throws JSONException.
        person.setIsFriend(obj.has("isFriend") ? obj.getBoolean("isFriend") : null);
        person.setDescription(obj.has("description") ? obj.getString("description") : null);
        person.setAllowRate(JsonHelper.getInt(obj, "allowRate"));
        person.setAllowRateResolved(JsonHelper.getBoolean(obj, "allowRateResolved"));
        // Only the exact actorType "person" makes isHuman true; any other value, or the ""
        // fallback, makes it false.
        person.setIsHuman(JsonHelper.getString(obj, "actorType", "").equals("person"));
        person.setConversationThreadId(JsonHelper.getString(obj, "conversationThreadId"));

        return person;
    }

    public static List<Person> fromJSONArray(JSONArray jsonArray)
            throws JSONException {
        List<Person> persons = new ArrayList<Person>();
        for (int i = 0; i < jsonArray.length(); i++)
            persons.add(fromJSON(jsonArray.getJSONObject(i)));

        return persons;
    }

    public static ListEntities<Person> fromJsonAsListPersons(JSONObject jsonObject)
            throws JSONException {
        // Entries are read from the "places" array, with paging fields taken from the outer
        // object.
        JSONArray ar = JsonHelper.getArray(jsonObject, "places");

        ListEntities<Person> listPersons = new ListEntities<>();

        for (int i = 0; i < ar.length(); i++) {
            Person person = fromJSON(ar.getJSONObject(i));
            listPersons.add(person);
        }
        listPersons.setNextToken(JsonHelper.getString(jsonObject, "nextToken"));
        listPersons.setIsEndReached(JsonHelper.getBoolean(jsonObject, "endReached"));

        return listPersons;
    }

    public JSONObject toJSON()
            throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", mName);
        jsonObject.put("id", mId);
        jsonObject.put("iconUrl", mIconUrl);
        jsonObject.put("rate", mRate);
        // A null friend flag is passed to put as null, which org.json treats as removing the key,
        // so the output then has no isFriend.
        jsonObject.put("isFriend", isFriend);

        return jsonObject;
    }

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeString(mName);
        out.writeString(mIconUrl);
        out.writeInt(mRate);
        // Encodes the three-state flag as -1 for null, 1 for true and 0 for false, matching the
        // decoding in the Parcel constructor.
        out.writeByte(isFriend == null ? (byte) -1 : isFriend ? (byte) 1 : (byte) 0);
        out.writeString(mDescription);
        out.writeByte((byte) (isHuman ? 1 : 0));
        out.writeInt(mAllowRate);
        out.writeByte((byte) (mAllowRateResolved ? 1 : 0));
        out.writeString(mConversationThreadId);

    }
}
