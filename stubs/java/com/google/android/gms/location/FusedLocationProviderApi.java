// Stand-in for Google Play services' fused location provider, which can't be had here. It is
// answered by Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.galvavia.zeroone.App;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, Registration> mRegistrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * The GPS provider's last known location, else the network provider's, else null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        if (manager == null) {
            return null;
        }
        Location gps = lastKnown(manager, LocationManager.GPS_PROVIDER);
        return gps != null ? gps : lastKnown(manager, LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Registers the listener on the GPS provider (replacing its earlier request) and, when a last
     * location is known, hands it that location right away (posted to the main looper).
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = locationManager(client);
        if (manager == null) {
            return;
        }
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                forward, Looper.getMainLooper());
        synchronized (mRegistrations) {
            mRegistrations.put(listener, new Registration(manager, forward));
        }
        final Location last = getLastLocation(client);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged(last);
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration;
        synchronized (mRegistrations) {
            registration = mRegistrations.remove(listener);
        }
        if (registration != null) {
            registration.mManager.removeUpdates(registration.mForward);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        Context context = client != null ? client.getContext() : App.instance;
        return context == null ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (RuntimeException e) {
            // No such provider, or no permission: nothing is known.
            return null;
        }
    }

    private static final class Registration {
        final LocationManager mManager;
        final android.location.LocationListener mForward;

        Registration(LocationManager manager, android.location.LocationListener forward) {
            mManager = manager;
            mForward = forward;
        }
    }
}
