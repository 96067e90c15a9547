// Stand-in for Google Play services' Api, the name of a service a GoogleApiClient is built
// with; Play services can't be had here.
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
