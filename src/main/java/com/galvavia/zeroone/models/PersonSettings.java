/*
 * Holds one person's profile and privacy settings and moves them between JSON, an Android Parcel
 * and typed getters and setters. fromJSON fills name, icon, the two visibility levels, the ban
 * time and the rating permission, but never reads timezone, lng or lat. toJSON writes either the
 * location fields or the three permission fields, never both and never name, iconUrl or
 * bannedUntil. The Parcel constructor and writeToParcel carry all nine fields and must keep the
 * same order.
 */
package com.galvavia.zeroone.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvavia.zeroone.api.IToJSON;
import com.galvavia.zeroone.utils.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonSettings implements Parcelable, IToJSON {

    /**
     * Visibility levels stored in showRate and showEval; both default to SHOW_TO_EVERYONE.
     */
    public static final int SHOW_TO_EVERYONE = 0;
    public static final int SHOW_TO_STRANGERS = 1;
    public static final int SHOW_TO_FRIENDS = 2;
    public static final int SHOW_TO_NO_ONE = 3;

    /**
     * Named values for allowRate; the setter accepts any int, so values outside these three pass
     * through unchanged.
     */
    public static final int ALLOW_RATE_NO_ONE = 0;
    public static final int ALLOW_RATE_FRIENDS = 2;
    public static final int ALLOW_RATE_EVERYONE = 10;

    private String name;
    private String iconUrl;
    private int showRate = SHOW_TO_EVERYONE;
    private int showEval = SHOW_TO_EVERYONE;
    private long bannedUntil = 0;
    private int timezone = 0;
    private double lng = 0;
    private double lat = 0;
    private int allowRate = ALLOW_RATE_NO_ONE;

    public PersonSettings() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
     * means changing both methods together.
     */
    public PersonSettings(Parcel in) {
        this.name = in.readString();
        this.iconUrl = in.readString();
        this.showRate = in.readInt();
        this.showEval = in.readInt();
        this.bannedUntil = in.readLong();
        this.timezone = in.readInt();
        this.lng = in.readDouble();
        this.lat = in.readDouble();
        this.allowRate = in.readInt();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getShowRate() {
        return showRate;
    }

    public void setShowRate(int showRate) {
        this.showRate = showRate;
    }

    public int getShowEval() {
        return showEval;
    }

    public void setShowEval(int showEval) {
        this.showEval = showEval;
    }

    public long getBannedUntil() {
        return bannedUntil;
    }

    public void setBannedUntil(long bannedUntil) {
        this.bannedUntil = bannedUntil;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public int getAllowRate() {
        return allowRate;
    }

    public void setAllowRate(int allowRate) {
        this.allowRate = allowRate;
    }

    /**
     * Timezone, lng and lat are not read here, so they stay 0 and a later toJSON on this object
     * takes the permission branch.
     */
    public static PersonSettings fromJSON(JSONObject obj) throws JSONException {
        PersonSettings settings = new PersonSettings();
        settings.setName(JsonHelper.getString(obj, "name"));
        settings.setIconUrl(JsonHelper.getString(obj, "iconUrl"));
        settings.setShowRate(JsonHelper.getInt(obj, "showRate"));
        settings.setShowEval(JsonHelper.getInt(obj, "showEval"));
        settings.setBannedUntil(JsonHelper.getLong(obj, "bannedUntil"));
        settings.setAllowRate(JsonHelper.getInt(obj, "allowRate"));
        return settings;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        // Any nonzero location value switches the payload to location only, and each location
        // field is sent only when nonzero. For example, timezone 3, lng 0, lat 51.5 gives
        // {"timezone":3,"lat":51.5} with no showRate, showEval or allowRate.
        if (this.timezone != 0 || this.lng != 0 || this.lat != 0) {
            if (this.timezone != 0)
                obj.put("timezone", this.timezone);
            if (this.lng != 0)
                obj.put("lng", this.lng);
            if (this.lat != 0)
                obj.put("lat", this.lat);
        } else {
            obj.put("showRate", this.showRate);
            obj.put("showEval", this.showEval);
            obj.put("allowRate", this.allowRate);
        }
        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.iconUrl);
        dest.writeInt(this.showRate);
        dest.writeInt(this.showEval);
        dest.writeLong(this.bannedUntil);
        dest.writeInt(this.timezone);
        dest.writeDouble(this.lng);
        dest.writeDouble(this.lat);
        dest.writeInt(this.allowRate);
    }

    /**
     * Android Parcelable factory that rebuilds instances through the Parcel constructor.
     */
    public static final Creator<PersonSettings> CREATOR = new Creator<PersonSettings>() {
        @Override
        public PersonSettings createFromParcel(Parcel in) {
            return new PersonSettings(in);
        }

        @Override
        public PersonSettings[] newArray(int size) {
            return new PersonSettings[size];
        }
    };
}
