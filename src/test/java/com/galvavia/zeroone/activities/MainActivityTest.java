/*
 * Drives the main screen against the stub server as three logged-in users. The first test checks
 * the drawer header against values fetched again from the server. It also checks what start-up
 * sends and sets up (time zone, push token, alarms, Bluetooth name), a reload on resume, every
 * drawer entry, copying the referral code, sharing, and finally logout and what it clears. The
 * other two tests check the down arrow and loss colour shown after points are lost, and a drawer
 * entry that stays untappable. Each test enters through MainScreen.start, which logs in and
 * prepares the device before the activity is set up.
 */
package com.galvavia.zeroone.activities;

import static com.galvavia.zeroone.activities.MainScreen.started;
import static com.galvavia.zeroone.activities.MainScreen.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.adapters.NavigationAdapter;
import com.galvavia.zeroone.services.BleService;
import com.galvavia.zeroone.services.DBService;
import com.galvavia.zeroone.utils.PreferencesUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The stub server is a JUnit rule, so it is applied around each test; count and served read
     * its record of handled requests.
     */
    @Rule
    public StubServer server = new StubServer();

    /**
     * Captured when JUnit builds the test instance, which it does once per test, so it holds the
     * zone from before any test changed it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Without this, GMT+03:00 from the first test would stay the default zone for later tests
        // in the same JVM.
        TimeZone.setDefault(zone);
    }

    /**
     * Counts the recorded server lines that begin with the given method and path. For example,
     * "GET /api/v1/me/awardpoints/current" matches every hit on that endpoint, whatever query or
     * status follows it.
     */
    private long count(String request) {
        return server.output().stream().filter(line -> line.startsWith(request)).count();
    }

    @Test
    public void headerComesFromTheServerAndTheDrawerWorksUpToLogout() throws Exception {
        // An offset of three hours is 3 × 3600 × 1000 = 10800000 ms, the value later read back
        // from the user record.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        ActivityController<MainActivity> controller = MainScreen.start("token-anna");
        MainActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        NavigationAdapter items = (NavigationAdapter) drawer.getAdapter();
        // Each part marks one start-up load as done: the header name, a drawer with no untappable
        // entry (-1), the push token flagged as sent, and points no longer the initial "0".
        StubServer.await(() -> text(screen, R.id.tv_user_name).equals("Anna Nowak") && items.getIndexUntappableItem() == -1
                && PreferencesUtils.isPushTokenUpdated() && !text(screen, R.id.tv_my_points).equals("0"));
        // Points are fetched again directly, so each expected text comes from the server rather
        // than a fixed number.
        JSONObject points = new JSONObject(StubServer.call("GET", "/v1/me/awardpoints/current", "token-anna", null));
        assertEquals(points.getString("points"), text(screen, R.id.tv_my_points));
        assertEquals(points.getString("theirValue"), text(screen, R.id.tv_buddies_points));
        assertEquals(points.getString("myChange"), text(screen, R.id.tv_my_last_points));
        assertEquals(10800000, new JSONObject(StubServer.call("GET", "/v1/me", "token-anna", null)).getInt("timezone"));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Exactly two alarms are scheduled after start-up; logout must cancel both.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("a11ce001", BluetoothAdapter.getDefaultAdapter().getName()); // BLE bound, advertising Anna
        // The count is taken before pausing, so the wait below can only pass on a request made by
        // the resume.
        long before = count("GET /api/v1/me/awardpoints/current");
        controller.pause().resume();
        StubServer.await(() -> count("GET /api/v1/me/awardpoints/current") > before);
        // Resuming refetches points but must not post the push token a second time.
        assertEquals(1, count("POST /api/v1/me/push-token"));

        // Drawer positions 0 to 4 in order. Position 3 starts no activity and opens a dialog
        // instead, hence null, and position 5, logout, is clicked separately below.
        List<Class<? extends Activity>> opened = Arrays.asList(MyNotesActivity.class, MyPointsActivity.class, MyRatesActivity.class, null, SettingsActivity.class);
        for (int i = 0; i < opened.size(); i++) {
            drawer.performItemClick(null, i, i);
            // started consumes the recorded start, so each click is checked against its own
            // screen.
            if (opened.get(i) != null) started(activity, opened.get(i));
        }
        StubServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("AN7K2Q", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.notification_copy_referral_code), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_invite_friends).performClick();
        // The button starts a chooser, and the chooser's EXTRA_INTENT carries the actual send
        // intent.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://"));

        // A marker log written just before logout shows that logout empties the local log table.
        DBService.get().addLog("marker", "info", "before logout", null);
        // Logout must drop the account, the logs and all alarms, stop the Bluetooth service, and
        // start the login screen while finishing itself.
        drawer.performItemClick(null, 5, 5);
        assertNull(PreferencesUtils.getAccount());
        assertTrue(DBService.get().getLogs().stream().noneMatch(log -> "marker".equals(log.getTag())));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(BleService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        started(activity, LoginActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLossOfPointsShowsDownArrowsInTheLossColour() throws Exception {
        // Celina redeems a 20-point offer, so her points of the last day went down.
        StubServer.call("POST", "/v1/me/awardpoints/redeem", "token-celina", "{\"offerId\":\"o-lipa-coffee\"}");
        MainActivity activity = MainScreen.start("token-celina").get();
        View screen = activity.getWindow().getDecorView();
        // The 20 lost points show as "-20" once the current points have loaded.
        StubServer.await(() -> text(screen, R.id.tv_my_last_points).equals("-20"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.triangle_my_points_down).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.triangle_my_points_up).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.negative_rate),
                ((TextView) activity.findViewById(R.id.tv_my_last_points)).getCurrentTextColor());
    }

    @Test
    public void myRatesStaysDisabledForWhomNoOneMayRate() throws Exception {
        MainActivity activity = MainScreen.start("token-dawid").get();
        View screen = activity.getWindow().getDecorView();
        StubServer.await(() -> text(screen, R.id.tv_user_name).equals("Dawid Zieliński"));
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Position 2 is the My rates entry; for this user the adapter reports it untappable, so a
        // click must start nothing.
        assertEquals(2, ((NavigationAdapter) drawer.getAdapter()).getIndexUntappableItem());
        drawer.performItemClick(null, 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
