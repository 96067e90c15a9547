// Stand-in for Google Places' PlaceLikelihood, which can't be had here.
package com.google.android.gms.location.places;

/**
 * A place and how likely (0..1) the device is at it.
 */
public class PlaceLikelihood {

    private final Place mPlace;
    private final float mLikelihood;

    public PlaceLikelihood(Place place, float likelihood) {
        mPlace = place;
        mLikelihood = likelihood;
    }

    public Place getPlace() {
        return mPlace;
    }

    public float getLikelihood() {
        return mLikelihood;
    }
}
