/*
 * Checks that LocationService sends location fixes to the backend as the signed-in person's
 * coordinates. It is started either as a scheduled run or as a bound client, against Robolectric's
 * shadow LocationManager. Fixes are injected as last known or simulated locations. Results are
 * read back with GET /v1/me and compared to within 1e-6 degrees. Start status codes are checked
 * with and without the fine-location permission.
 */
package com.galvavia.zeroone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galvavia.zeroone.StubServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    @Rule
    public StubServer server = new StubServer();

    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Each fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static double me(String key) throws Exception {
        // optDouble returns 0 when the person has no such field yet, instead of throwing.
        return new JSONObject(StubServer.call("GET", "/v1/me", "token-anna", null)).optDouble(key, 0);
    }

    /**
     * Polls the stored latitude. The POST line cannot be used here because it already matched for
     * the first fix.
     */
    private static void awaitLat(double lat) {
        StubServer.await(() -> {
            try {
                return Math.abs(me("lat") - lat) < 1e-6;
            } catch (Exception e) {
                // A failed read is rethrown unchecked, so it fails the test instead of counting as
                // "not yet".
                throw new AssertionError(e);
            }
        });
    }

    /** Job 22: the scheduled run sends the last fix, then each new fix, as the person's coordinates. */
    @Test
    public void fixesAreSentAsThePersonsCoordinates() throws Exception {
        StubServer.login("token-anna");
        // The permission is granted before the service starts, so the scheduled run may read
        // locations.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // This is the cached fix that the run must send first.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(52.2297, 21.0122));

        LocationService service = Robolectric.buildService(LocationService.class,
                new Intent().putExtra(LocationService.SCHEDULED_RUN, true)).create().startCommand(0, 1).get();
        // Android O and later reject a foreground notification whose channel does not exist.
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(shadowOf(service).getLastForegroundNotification().getChannelId()));
        StubServer.await(() -> server.served("POST /api/v1/me 200"));
        assertEquals(52.2297, me("lat"), 1e-6);
        assertEquals(21.0122, me("lng"), 1e-6);

        // A new fix after the first must also be sent, and its longitude stored with it.
        shadowOf(manager).simulateLocation(at(50.0614, 19.9366));
        awaitLat(50.0614);
        assertEquals(19.9366, me("lng"), 1e-6);
    }

    /** A bound client's stop, then start again, connects anew and sends fixes, though none is cached yet. */
    @Test
    public void startAfterStopSendsFixesWithoutACachedOne() throws Exception {
        StubServer.login("token-anna");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Created and bound but never started, as a client uses it.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        LocationService.ManagerLocationService locations =
                ((LocationService.BinderLocationService) service.onBind(new Intent())).getManagerLocationService();
        // Stops first, so the start below has to connect to the location provider again.
        locations.stopLocationService();
        assertEquals(LocationService.STATUS_OK, locations.startLocationService(true));
        // Runs the work queued by the start before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        // No last known location is set in this test, so only this simulated fix can be sent.
        shadowOf(manager).simulateLocation(at(50.0614, 19.9366));
        awaitLat(50.0614);
    }

    /** Bound as MainActivity binds it: without permission it says so and sends nothing; once granted, the fix goes. */
    @Test
    public void permissionIsAskedBeforeAnyFixIsSent() throws Exception {
        StubServer.login("token-anna");
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A cached fix exists, but no permission has been granted yet.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(52.2297, 21.0122));
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        LocationService.ManagerLocationService locations =
                ((LocationService.BinderLocationService) service.onBind(new Intent())).getManagerLocationService();
        shadowOf(Looper.getMainLooper()).idle();

        // Without permission, the start reports STATUS_NO_PERMISSION.
        assertEquals(LocationService.STATUS_NO_PERMISSION, locations.startLocationService(true));
        shadowOf(Looper.getMainLooper()).idle();
        // The trailing space keeps this from matching longer paths such as /api/v1/me/neighbors.
        assertFalse(server.served("POST /api/v1/me "));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted, a new start succeeds and the cached fix is sent.
        assertEquals(LocationService.STATUS_OK, locations.startLocationService(false));
        StubServer.await(() -> server.served("POST /api/v1/me 200"));
        assertEquals(52.2297, me("lat"), 1e-6);
    }
}
