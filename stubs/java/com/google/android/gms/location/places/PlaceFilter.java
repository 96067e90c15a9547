// Stand-in for Google Places' PlaceFilter, which can't be had here. The app passes none, and
// the stand-in filters nothing.
package com.google.android.gms.location.places;

public final class PlaceFilter {

    public PlaceFilter() {
    }
}
