/*
 * Keeps the device's location flowing to the server: it connects a Google Play services client to
 * the fused location provider and sends each fix's longitude and latitude through
 * Api.updatePersonSettings. onCreate builds and connects the client, and onConnected then sends
 * the last known location and registers updates with whatever mLocationRequest holds at that
 * moment. startLocationService sets that request for foreground mode (high accuracy, 60 s
 * interval, 10 s fastest) or background mode (balanced power, 30 min, 10 min) and registers or
 * reconnects. Bound callers reach start and stop through BinderLocationService, and a start intent
 * carrying SCHEDULED_RUN true selects background mode.
 */
package com.galvavia.zeroone.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.PersonSettings;
import com.galvavia.zeroone.utils.Log;

/**
 * The service is its own connection callback and location listener, so the same `this` is
 * registered and removed as the listener, and the removal in stopLocationService matches the
 * registration.
 */
public class LocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "LocationService";

    /**
     * Return codes of startLocationService; STATUS_NO_PERMISSION means fine location is not
     * granted and nothing was changed or requested.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_PERMISSION = 1;
    /**
     * Intent extra key read in onStartCommand; true starts background-mode tracking, while a
     * missing or false value starts nothing.
     */
    public static final String SCHEDULED_RUN = "autorun_service";

    /**
     * Intervals in milliseconds: 60 * 1000 = 60,000 ms (1 min); the background values work out to
     * 1,800,000 ms (30 min) and 600,000 ms (10 min).
     */
    private final int FOREGROUND_MODE_GEO_SERVICE_INTERVAL = 60 * 1000;//ms
    private final int FOREGROUND_MODE_GEO_SERVICE_FASTEST_INTERVAL = 10 * 1000;//ms
    private final int BACKGROUND_MODE_GEO_SERVICE_INTERVAL = 30 * 60 * 1000;//ms
    private final int BACKGROUND_MODE_GEO_SERVICE_FASTEST_INTERVAL = 10 * 60 * 1000;//ms

    private GoogleApiClient mGoogleApiClient;
    /**
     * One request object is reused: startLocationService mutates it in place, and onConnected
     * registers its current settings, which are the defaults it was created with if no start call
     * came first.
     */
    private LocationRequest mLocationRequest;

    private IBinder mBinder = new BinderLocationService();

    /**
     * A single manager instance, handed to every bound client by the binder.
     */
    private ManagerLocationService mManagerLocationService = new ManagerLocationService();

    public LocationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate()");
        // From Android O, a service started from the background must call startForeground soon
        // after it starts, and the id passed must not be 0. Its notification must name a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, TAG).build());
        }
        mLocationRequest = new LocationRequest();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // The connect is asynchronous; the result comes back in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    /**
     * Checks the permission before touching the request, so a refused call leaves the earlier mode
     * in place. STATUS_OK only means the request was set and registered or a connect was begun,
     * not that a fix will arrive.
     */
    private int startLocationService(boolean isForegroundMode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return STATUS_NO_PERMISSION;
        }

        if (isForegroundMode) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(FOREGROUND_MODE_GEO_SERVICE_INTERVAL);
            mLocationRequest.setFastestInterval(FOREGROUND_MODE_GEO_SERVICE_FASTEST_INTERVAL);
        } else {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            mLocationRequest.setInterval(BACKGROUND_MODE_GEO_SERVICE_INTERVAL);
            mLocationRequest.setFastestInterval(BACKGROUND_MODE_GEO_SERVICE_FASTEST_INTERVAL);
        }

        // If the client is not connected yet, the settings are only stored, and the client is
        // connected again after a stop; onConnected registers them. A repeated call with the same
        // listener replaces the earlier request.
        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        else
            mGoogleApiClient.connect();

        return STATUS_OK;
    }

    /**
     * Works only while the client is connecting or connected; after the disconnect, a later
     * startLocationService connects again and onConnected registers anew.
     */
    private void stopLocationService() {
        if ((mGoogleApiClient.isConnecting()) || (mGoogleApiClient.isConnected())) {
            try {
                // A failed removal is ignored so the disconnect below still runs.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            } catch (IllegalStateException ex) {
            }
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, as when the system restarts a sticky service; that case counts
        // as a manual run.
        boolean isScheduled = (intent != null && intent.getBooleanExtra(SCHEDULED_RUN, false));
        Log.v(TAG, "onStartCommand: " + (isScheduled ? "scheduled run" : "manual run"));
        // Manual starts set no mode here; a bound client picks the mode through
        // ManagerLocationService.
        if (isScheduled)
            startLocationService(false);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationService();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The permission is checked again because the callback can arrive after the permission was
        // revoked; returning here leaves no updates registered.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        // Null when the provider has no cached fix, in which case only the update request follows.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (lastLocation != null) {
            Log.d(TAG, "Last location " + lastLocation.toString());
            updateUserSettings(lastLocation.getLongitude(), lastLocation.getLatitude());
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * No retry is made here; the service stays without location updates until startLocationService
     * calls connect again.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, connectionResult.toString());

    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Received location " + location.toString());
        // Every delivered fix makes one server call, so the interval settings also set how often
        // the server is updated.
        updateUserSettings(location.getLongitude(), location.getLatitude());

    }

    /**
     * Sends a new PersonSettings object with only longitude and latitude set; success is ignored
     * and failures are only logged.
     */
    private void updateUserSettings(double lng, double lat) {
        PersonSettings personSettings = new PersonSettings();
        personSettings.setLng(lng);
        personSettings.setLat(lat);
        Api.getInstance().updatePersonSettings(personSettings, new Api.ApiCallback<PersonSettings>() {
            @Override
            public void onSuccess(PersonSettings updatedObject) {

            }

            @Override
            public void onFailure(Exception error) {
                Log.d(TAG, error.toString());
            }
        });
    }

    /**
     * Gives bound clients access to the service's private start and stop methods.
     */
    public class ManagerLocationService {

        public int startLocationService(boolean isForegroundMode) {
            return LocationService.this.startLocationService(isForegroundMode);
        }

        public void stopLocationService() {
            LocationService.this.stopLocationService();
        }
    }

    public class BinderLocationService extends Binder {
        public ManagerLocationService getManagerLocationService() {
            return mManagerLocationService;
        }
    }
}
