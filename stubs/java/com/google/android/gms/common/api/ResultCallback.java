// Stand-in for Google Play services' ResultCallback, which can't be had here.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
