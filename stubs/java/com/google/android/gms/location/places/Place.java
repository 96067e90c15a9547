// Stand-in for Google Places' Place, which can't be had here.
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A place near the device. Its locale is the device's default one.
 */
public class Place {

    private final String mId;
    private final CharSequence mName;
    private final CharSequence mAddress;
    private final LatLng mLatLng;
    private final CharSequence mPhoneNumber;
    private final Uri mWebsiteUri;
    private final int mPriceLevel;
    private final List<Integer> mPlaceTypes;
    /**
     * Always the device default here; Places gives the locale its name and address were written
     * in.
     */
    private final Locale mLocale = Locale.getDefault();

    /**
     * @param priceLevel -1 when unknown
     */
    public Place(String id, CharSequence name, CharSequence address, LatLng latLng,
                 CharSequence phoneNumber, Uri websiteUri, int priceLevel, List<Integer> placeTypes) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatLng = latLng;
        mPhoneNumber = phoneNumber;
        mWebsiteUri = websiteUri;
        mPriceLevel = priceLevel;
        mPlaceTypes = Collections.unmodifiableList(new ArrayList<>(placeTypes));
    }

    public String getId() {
        return mId;
    }

    public CharSequence getName() {
        return mName;
    }

    public CharSequence getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public CharSequence getPhoneNumber() {
        return mPhoneNumber;
    }

    public Uri getWebsiteUri() {
        return mWebsiteUri;
    }

    public int getPriceLevel() {
        return mPriceLevel;
    }

    public List<Integer> getPlaceTypes() {
        return mPlaceTypes;
    }

    public Locale getLocale() {
        return mLocale;
    }
}
