// Stand-in for Google Places' PlaceLikelihoodBuffer, which can't be had here.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The likely places, most likely first. Once released it is empty.
 */
public class PlaceLikelihoodBuffer implements Iterable<PlaceLikelihood> {

    private final List<PlaceLikelihood> mItems;

    public PlaceLikelihoodBuffer(List<PlaceLikelihood> items) {
        mItems = new ArrayList<>(items);
    }

    public synchronized int getCount() {
        return mItems.size();
    }

    public synchronized PlaceLikelihood get(int index) {
        return mItems.get(index);
    }

    @Override
    public synchronized Iterator<PlaceLikelihood> iterator() {
        return new ArrayList<>(mItems).iterator();
    }

    public synchronized void release() {
        mItems.clear();
    }
}
