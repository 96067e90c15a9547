/*
 * Models a partner offer that can be built from JSON and passed between Android components as a
 * Parcelable. fromJSON maps the JSON keys onto fields, taking the short description from shortText
 * and the partner id from actorId, and turns the two promo times into minutes of the day.
 * fromJsonAsListPartnerOffers wraps a "data" array plus paging fields into a ListEntities. The
 * Parcel constructor and writeToParcel move the same eleven fields, and both must keep one order,
 * as a parcel carries no field names.
 */
package com.galvavia.zeroone.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galvavia.zeroone.utils.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartnerOffer implements Parcelable
{
    private String mOfferId;
    private String mHumanReadableOfferId;
    private long mValidUntil;
    private String mDescription;
    private String mShortDescription;
    private int mPoints;
    private String mBarcode;
    private String mPlu;
    /**
     * Holds minutes since midnight; 0 is also the value when the JSON gave no promo time or one
     * that failed to parse, so it cannot be told apart from "0000".
     */
    private long mPromoStart;
    private long mPromoEnd;
    private String mPartnerId;


    /**
     * Leaves every field at its Java default for fromJSON to fill.
     */
    public PartnerOffer()
    {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, as a Parcel is a plain sequence
     * of values; adding or moving a field means changing both places.
     */
    public PartnerOffer(Parcel in)
    {
        mOfferId = in.readString();
        mHumanReadableOfferId = in.readString();
        mValidUntil = in.readLong();
        mDescription = in.readString();
        mShortDescription = in.readString();
        mPoints = in.readInt();
        mBarcode = in.readString();
        mPlu = in.readString();
        mPromoStart = in.readLong();
        mPromoEnd = in.readLong();
        mPartnerId = in.readString();
    }

    public String getOfferId() {
        return mOfferId;
    }

    public void setOfferId(String offerId) {
        this.mOfferId = offerId;
    }

    public String getHumanReadableOfferId() {
        return mHumanReadableOfferId;
    }

    public void setHumanReadableOfferId(String humanReadableOfferId) {
        mHumanReadableOfferId = humanReadableOfferId;
    }

    public long getValidUntil() {
        return mValidUntil;
    }

    public void setValidUntil(long validUntil) {
        this.mValidUntil = validUntil;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int points) {
        this.mPoints = points;
    }

    public String getBarcode() {
        return mBarcode;
    }

    public void setBarcode(String barcode) {
        mBarcode = barcode;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.mShortDescription = shortDescription;
    }

    public String getPlu() {
        return mPlu;
    }

    public void setPlu(String plu) {
        this.mPlu = plu;
    }

    public long getPromoStart() {
        return mPromoStart;
    }

    public void setPromoStart(long promoStart) {
        this.mPromoStart = promoStart;
    }

    public long getPromoEnd() {
        return mPromoEnd;
    }

    public void setPromoEnd(long promoEnd) {
        this.mPromoEnd = promoEnd;
    }

    public String getPartnerId() {
        return mPartnerId;
    }

    public void setPartnerId(String partnerId) {
        this.mPartnerId = partnerId;
    }

    /**
     * Android looks up this static CREATOR field to rebuild offers from a parcel, including arrays
     * of them.
     */
    public static final Parcelable.Creator<PartnerOffer> CREATOR = new Parcelable.Creator<PartnerOffer>() {
        public PartnerOffer createFromParcel(Parcel in) {
            return new PartnerOffer(in);
        }

        public PartnerOffer[] newArray(int size) {
            return new PartnerOffer[size];
        }
    };

    public static ListEntities<PartnerOffer> fromJsonAsListPartnerOffers(JSONObject jsonObject)
            throws JSONException
    {
        // Offers sit under the "data" key; the token and end flag come from the same outer object.
        JSONArray ar = JsonHelper.getArray(jsonObject, "data");

        ListEntities<PartnerOffer> listPartnerOffers = new ListEntities<>();

        for (int i = 0; i < ar.length(); i++) {
            PartnerOffer partnerOffer = fromJSON(ar.getJSONObject(i));
            listPartnerOffers.add(partnerOffer);
        }

        listPartnerOffers.setNextToken(JsonHelper.getString(jsonObject, "nextToken"));
        listPartnerOffers.setIsEndReached(JsonHelper.getBoolean(jsonObject, "endReached"));

        return listPartnerOffers;
    }

    public static PartnerOffer fromJSON(JSONObject object)
            throws JSONException
    {
        PartnerOffer partnerOffer = new PartnerOffer();
        partnerOffer.setOfferId(JsonHelper.getString(object, "offerId"));
        partnerOffer.setHumanReadableOfferId(JsonHelper.getString(object, "humanReadableOfferId"));
        // validUntil is stored as given, with no unit conversion.
        partnerOffer.setValidUntil(JsonHelper.getLong(object, "validUntil"));
        partnerOffer.setDescription(JsonHelper.getString(object, "description"));
        partnerOffer.setShortDescription(JsonHelper.getString(object, "shortText"));
        partnerOffer.setPoints(JsonHelper.getInt(object, "points"));
        partnerOffer.setBarcode(JsonHelper.getString(object, "barcode"));
        partnerOffer.setPlu(JsonHelper.getString(object, "plu"));
        partnerOffer.setPartnerId(JsonHelper.getString(object, "actorId"));
        // promo times come as HHMM and are stored as minutes of the day
        String promoStart = JsonHelper.getString(object, "promoStart");
        if (!TextUtils.isEmpty(promoStart))
        {
            // A non-numeric string such as "17:30" makes parseInt throw; the exception is
            // swallowed and promoStart keeps its previous value, 0 on a fresh offer.
            try
            {
                int startInt = Integer.parseInt(promoStart);
                // For "1730", 1730 / 100 = 17 hours and 1730 % 100 = 30 minutes, giving 17 * 60 +
                // 30 = 1050.
                partnerOffer.setPromoStart((startInt / 100) * 60 + startInt % 100);
            }
            catch (NumberFormatException ignored)
            {

            }
        }

        // Same HHMM conversion and fallbacks as promoStart, applied to promoEnd.
        String promoEnd = JsonHelper.getString(object, "promoEnd");
        if (!TextUtils.isEmpty(promoEnd))
        {
            try
            {
                int endInt = Integer.parseInt(promoEnd);
                partnerOffer.setPromoEnd((endInt / 100) * 60 + endInt % 100);
            }
            catch (NumberFormatException ignored)
            {

            }
        }

        return partnerOffer;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order here must mirror the read order in the Parcel constructor.
        out.writeString(mOfferId);
        out.writeString(mHumanReadableOfferId);
        out.writeLong(mValidUntil);
        out.writeString(mDescription);
        out.writeString(mShortDescription);
        out.writeInt(mPoints);
        out.writeString(mBarcode);
        out.writeString(mPlu);
        out.writeLong(mPromoStart);
        out.writeLong(mPromoEnd);
        out.writeString(mPartnerId);

    }
}
