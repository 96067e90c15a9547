/*
 * Prepares a Robolectric device for the main screen and offers small view helpers. start logs in
 * with the given token, grants fine location, reports Bluetooth LE as present and enabled, sets a
 * last known GPS fix and makes both services bindable. Only then does it set up the activity, so
 * its create and resume already see that state. item, text and started read a laid-out list row, a
 * TextView's text and the next started activity.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.services.BleService;
import com.galvavia.zeroone.services.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen after a login: Bluetooth on, a location near the seeded places, the services bindable. */
public class MainScreen {
    public static ActivityController<MainActivity> start(String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer.login(token);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        bindable(app, BleService.class);
        bindable(app, LocationService.class);
        // setup runs create, start and resume and makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void bindable(Application app, Class<? extends Service> service) {
        Intent intent = new Intent(app, service);
        // Robolectric.setupService creates the service and runs its onCreate. Registering the
        // binder it returns for this intent lets the app's bindService call reach a live service
        // instead of getting no connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                Robolectric.setupService(service).onBind(intent));
    }

    /** A list's item, laid out on a phone-sized screen. */
    public static View item(RecyclerView list, int position) {
        // Without an exact measure and layout pass the list has no children, and
        // findViewHolderForAdapterPosition returns null, so the next line would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View view, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The screen the activity started last, which must be this one. */
    public static Intent started(Activity activity, Class<? extends Activity> screen) {
        // Each call takes one recorded start off the shadow, so consecutive calls check
        // consecutive starts; with none left the intent is null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
