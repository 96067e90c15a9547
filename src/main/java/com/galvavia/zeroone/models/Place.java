/*
 * Represents a place record from a place provider and converts it to and from JSON and an Android
 * Parcel. fromJSON and fromJSONArray build instances from server JSON, and toJSON writes every
 * field back out. The Parcel constructor and writeToParcel must stay in step field by field.
 * placeTypeIds is the one field that can be null: it stays null when the JSON lacks the key, and
 * toJSON turns null into an empty array.
 */
package com.galvavia.zeroone.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvavia.zeroone.api.IToJSON;
import com.galvavia.zeroone.utils.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements IToJSON, Parcelable {

    private String id;
    private int placeProviderId;
    private String providerPlaceId;
    private String langCode;
    private double latitude;
    private double longitude;
    private String phoneNumber;
    private String websiteUri;
    private int priceLevel;
    private String name;
    private String address;
    /**
     * May be null when built by the no-arg constructor or by fromJSON without a "placeTypeIds"
     * key; toJSON and writeToParcel both accept that.
     */
    private int[] placeTypeIds;
    private int rate;
    private boolean hasValidOffer;

    public Place() {
    }

    /**
     * The read order differs from the field declaration order: rate comes before placeTypeIds,
     * then the offer flag as a byte. It must match writeToParcel exactly, or every later field is
     * read from the wrong bytes.
     */
    public Place(Parcel in) {
        this.id = in.readString();
        this.placeProviderId = in.readInt();
        this.providerPlaceId = in.readString();
        this.langCode = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.phoneNumber = in.readString();
        this.websiteUri = in.readString();
        this.priceLevel = in.readInt();
        this.name = in.readString();
        this.address = in.readString();
        this.rate = in.readInt();
        // createIntArray returns null when writeIntArray was given null, so a null placeTypeIds
        // survives the Parcel trip.
        this.placeTypeIds = in.createIntArray();
        // The flag travels as a single byte, 1 for true and 0 for false.
        this.hasValidOffer = in.readByte() == 1;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPlaceProviderId() {
        return placeProviderId;
    }

    public void setPlaceProviderId(int placeProviderId) {
        this.placeProviderId = placeProviderId;
    }

    public String getProviderPlaceId() {
        return providerPlaceId;
    }

    public void setProviderPlaceId(String providerPlaceId) {
        this.providerPlaceId = providerPlaceId;
    }

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getWebsiteUri() {
        return websiteUri;
    }

    public void setWebsiteUri(String websiteUri) {
        this.websiteUri = websiteUri;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public void setPriceLevel(int priceLevel) {
        this.priceLevel = priceLevel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int[] getPlaceTypeIds() {
        return placeTypeIds;
    }

    public void setPlaceTypeIds(int[] placeTypeIds) {
        this.placeTypeIds = placeTypeIds;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public boolean hasValidOffer() {
        return hasValidOffer;
    }

    public void setHasValidOffer(boolean hasValidOffer) {
        this.hasValidOffer = hasValidOffer;
    }

    public static Place fromJSON(JSONObject obj) throws JSONException {
        Place place = new Place();
        place.setId(JsonHelper.getString(obj, "id"));
        place.setPlaceProviderId(JsonHelper.getInt(obj, "placeProviderId"));
        place.setProviderPlaceId(JsonHelper.getString(obj, "providerPlaceId"));
        place.setLangCode(JsonHelper.getString(obj, "langCode"));
        place.setLatitude(JsonHelper.getDouble(obj, "latitude"));
        place.setLongitude(JsonHelper.getDouble(obj, "longitude"));
        place.setPhoneNumber(JsonHelper.getString(obj, "phoneNumber"));
        place.setWebsiteUri(JsonHelper.getString(obj, "websiteUri"));
        place.setPriceLevel(JsonHelper.getInt(obj, "priceLevel"));
        place.setName(JsonHelper.getString(obj, "name"));
        place.setAddress(JsonHelper.getString(obj, "address"));
        place.setRate(JsonHelper.getInt(obj, "rate"));
        place.setHasValidOffer(JsonHelper.getBoolean(obj, "hasValidOffer"));

        // Without the key the array stays null rather than empty; with it, each element must be
        // readable as an int, or getInt throws and the whole parse fails.
        if (obj.has("placeTypeIds")) {
            JSONArray typeIds = obj.getJSONArray("placeTypeIds");
            int[] placeTypeIds = new int[typeIds.length()];
            for (int i = 0; i < typeIds.length(); ++i) {
                placeTypeIds[i] = typeIds.getInt(i);
            }
            place.setPlaceTypeIds(placeTypeIds);
        }

        return place;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();

        // In org.json, putting a null value removes the key, so unset strings such as phoneNumber
        // are left out of the output rather than written as null.
        obj.put("id", this.id);
        obj.put("placeProviderId", this.placeProviderId);
        obj.put("providerPlaceId", this.providerPlaceId);
        obj.put("langCode", this.langCode);
        obj.put("latitude", this.latitude);
        obj.put("longitude", this.longitude);
        obj.put("phoneNumber", this.phoneNumber);
        obj.put("websiteUri", this.websiteUri);
        obj.put("priceLevel", this.priceLevel);
        obj.put("name", this.name);
        obj.put("address", this.address);
        obj.put("rate", this.rate);
        obj.put("hasValidOffer", this.hasValidOffer);

        // Always emits the key: a null placeTypeIds gives [], and {5, 7} gives [5,7]. Reading that
        // output back with fromJSON yields a zero-length array, not null.
        JSONArray typeIds = new JSONArray();
        // The null check sits in the loop condition, so a null array simply runs zero iterations.
        for (int i = 0; this.placeTypeIds != null && i < this.placeTypeIds.length; ++i) {
            typeIds.put(i, placeTypeIds[i]);
        }
        obj.put("placeTypeIds", typeIds);

        return obj;
    }

    /**
     * Keeps the array's order; an empty array gives an empty list, and any element that is not an
     * object, or fails fromJSON, throws and no list is returned.
     */
    public static List<Place> fromJSONArray(JSONArray jsonArray) throws JSONException {
        List<Place> places = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            places.add(Place.fromJSON(jsonArray.getJSONObject(i)));
        }
        return places;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.placeProviderId);
        dest.writeString(this.providerPlaceId);
        dest.writeString(this.langCode);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.websiteUri);
        dest.writeInt(this.priceLevel);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeInt(this.rate);
        dest.writeIntArray(this.placeTypeIds);
        dest.writeByte((byte) (this.hasValidOffer ? 1 : 0));
    }

    /**
     * Android Parcelable factory that rebuilds instances through the Parcel constructor.
     */
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(final Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(final int size) {
            return new Place[size];
        }
    };
}
