/*
 * Checks the points screen for the logged-in user: the current, last-change and buddies values,
 * the points chart for each period, and the list of nearby partners. The first test grants fine
 * location and sets a GPS fix before the activity starts. The second starts without the
 * permission, checks the request and the empty list, then grants it and delivers the result by
 * hand. In both tests two partners appear once the permission and a fix are in place.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.models.Person;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MyPointsActivityTest {
    @Rule
    public StubServer server = new StubServer();

    @Test
    public void showsPointsChartByPeriodAndNearbyPartners() throws Exception {
        StubServer.login("token-anna");
        // Permission and the last known fix are set before setup, so they are already in place
        // while the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        final MyPointsActivity activity = Robolectric.buildActivity(MyPointsActivity.class).setup().get();
        final TextView myPoints = activity.findViewById(R.id.tv_my_points);
        StubServer.await(() -> "120".equals(myPoints.getText().toString()));
        // Once 120 shows, the last change and the buddies total are checked without a further
        // wait.
        assertEquals("40", ((TextView) activity.findViewById(R.id.tv_my_last_points)).getText().toString());
        assertEquals("138", ((TextView) activity.findViewById(R.id.tv_buddies_points)).getText().toString());

        // Day: Anna's only entry of the day (+40 to 120) is drawn from a (0, 0) start point.
        final LineChart chart = activity.findViewById(R.id.line_chart);
        StubServer.await(() -> chart.getData() != null);
        LineData day = chart.getData();
        // Two entries: the start point at zero and the single entry of the day.
        assertEquals(2, day.getDataSetByIndex(0).getEntryCount());
        assertEquals(0f, day.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
        assertEquals(120f, day.getDataSetByIndex(0).getEntryForIndex(1).getY(), 0f);

        // Week: the redeem two days ago (80) comes first.
        activity.findViewById(R.id.btn_time_period_one_week).performClick();
        // The pressed period button gets a background and the day button loses its own, which
        // marks the selected period.
        assertNotNull(activity.findViewById(R.id.btn_time_period_one_week).getBackground());
        assertNull(activity.findViewById(R.id.btn_time_period_one_day).getBackground());
        // The chart counts as redrawn only once its data object is replaced; day still holds the
        // old one.
        StubServer.await(() -> chart.getData() != day);
        // Over the week the first point is the 80 left after the redeem, then 80 + 40 = 120 after
        // today's entry.
        assertEquals(80f, chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
        assertEquals(120f, chart.getData().getDataSetByIndex(0).getEntryForIndex(1).getY(), 0f);

        // Partners: the two nearby places with valid offers; the book shop has none.
        final RecyclerView partners = activity.findViewById(R.id.rv_partners);
        // Waiting for two child views as well lets getChildAt(0) return a row to click.
        StubServer.await(() -> partners.getAdapter().getItemCount() == 2 && partners.getChildCount() == 2);
        partners.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PartnerOffersActivity.class.getName(), next.getComponent().getClassName());
        Person partner = next.getParcelableExtra("partner");
        // Either nearby partner may come first, so the test only checks that the id is one of the
        // two expected.
        assertTrue(Arrays.asList("9a1ace01-1e1a-4c1a-8a01-000000000101", "9a1ace02-2e2a-4c2a-8a02-000000000102").contains(partner.getId()));
    }

    @Test
    public void withoutLocationPermissionAsksForItAndListsThePartnersOnceGranted() throws Exception {
        StubServer.login("token-anna");
        MyPointsActivity activity = Robolectric.buildActivity(MyPointsActivity.class).setup().get();
        final TextView myPoints = activity.findViewById(R.id.tv_my_points);
        StubServer.await(() -> "120".equals(myPoints.getText().toString()));
        // Start-up asked for fine location because it had not been granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        final RecyclerView partners = activity.findViewById(R.id.rv_partners);
        assertEquals(0, partners.getAdapter().getItemCount());
        // No place request reaches the server while location is denied.
        assertFalse(server.served("PUT /api/v1/place"));

        // The user grants it in the system dialog.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        // The fix and the permission are set before the callback runs, so the code that reacts to
        // the grant finds both.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered by calling the callback directly, with the request's own code
        // and permissions and one grant for the single requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the same two partners appear as in the first test.
        StubServer.await(() -> partners.getAdapter().getItemCount() == 2);
    }
}
