/*
 * Drives BleService under Robolectric with a shadowed Bluetooth adapter and StubServer as backend.
 * startService(boolean) enables Bluetooth LE, stores the adapter in mAdapter and starts the
 * service as a scheduled run. seen then builds raw advertisements and feeds them to the shadow
 * scanner's callbacks, so it relies on startService having run first. The tests cover four things.
 * The service advertises its own id and app UUID and posts what it sees to the server. Lookups
 * hand only named phones of the app to their callbacks. The scan lives while any lookup remains
 * and ends on destroy. A run started with Bluetooth off scans once a later run finds it on.
 */
package com.galvavia.zeroone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.models.Account;
import com.galvavia.zeroone.models.NeighborMet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * The service UUID the app both advertises and looks for in other phones' advertisements.
     */
    private static final UUID APP_UUID = UUID.fromString("759CB23C-E736-46FD-9ACC-07CA137781FA");

    @Rule
    public StubServer server = new StubServer();

    /**
     * Set by startService(boolean) and read by seen and the assertions, so a test must start the
     * service first.
     */
    private BluetoothAdapter mAdapter;

    /** Starts the service as the scheduled alarm does, with Bluetooth LE on, and binds it. */
    private BleService startService() {
        BleService service = startService(true).get();
        // onBind returns the service's binder, and getInstance gives back the service object that
        // the lookup methods are called on.
        return ((BleService.BleServiceBinder) service.onBind(new Intent())).getInstance();
    }

    private ServiceController<BleService> startService(boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        // Declares the Bluetooth LE system feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabled and scan-always-available both follow bluetoothOn.
        shadowOf(mAdapter).setEnabled(bluetoothOn);
        shadowOf(mAdapter).setBleScanAlwaysAvailable(bluetoothOn);
        // The SCHEDULED_RUN extra makes this start look like the alarm's. startCommand(0, 1)
        // passes flags 0 and start id 1.
        return Robolectric.buildService(BleService.class,
                new Intent().putExtra(BleService.SCHEDULED_RUN, true)).create().startCommand(0, 1);
    }

    /**
     * Records the ids only from a non-empty update, so the reference stays null until a neighbour
     * is actually reported.
     */
    private static BleService.NeighborsLookupCallback handingTo(AtomicReference<List<String>> handed) {
        return new BleService.NeighborsLookupCallback() {
            @Override
            public void onUpdate(TreeSet<NeighborMet> neighbors) {
                if (!neighbors.isEmpty()) handed.set(ids(neighbors));
            }
        };
    }

    /** What a nearby phone advertises: flags, 128-bit service UUID, complete local name. */
    private void seen(UUID uuid, String name, int rssi) throws Exception {
        ByteBuffer raw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        raw.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        // The UUID's low 64 bits go first, then the high 64 bits, each little-endian. That is the
        // byte-reversed order in which advertisements carry 128-bit UUIDs.
        raw.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        // With a null name the record carries flags and UUID only, for checking that unnamed
        // phones are left out.
        if (name != null) {
            // US_ASCII gives one byte per character, so name.length() + 1 is the right structure
            // length.
            raw.put((byte) (name.length() + 1)).put((byte) 0x09).put(name.getBytes(StandardCharsets.US_ASCII));
        }
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) raw.array());
        ScanResult result = new ScanResult(mAdapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0);
        // Iterates over a copy, because a callback that starts or stops a scan would change the
        // shadow's list during the loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Collects the ids in the set's own iteration order.
     */
    private static List<String> ids(TreeSet<NeighborMet> neighbors) {
        List<String> ids = new ArrayList<>();
        for (NeighborMet neighbor : neighbors) ids.add(neighbor.id);
        return ids;
    }

    /** Job 23: advertises the own id, the scheduled run logs neighbours, lookups hand them to callbacks. */
    @Test
    public void advertisesScansAndReportsNeighbours() throws Exception {
        // The login gives the service a signed-in account to post neighbours for.
        Account account = StubServer.login("token-anna");
        BleService service = startService();
        // Android O and later reject a foreground notification whose channel does not exist.
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(shadowOf(service).getLastForegroundNotification().getChannelId()));
        // Once the id is set, the adapter's name must be the short id, and the advertisement must
        // include that name together with the app UUID.
        service.setMyAdvId(account.getPerson().getId());
        assertEquals("a11ce001", mAdapter.getName());
        AdvertiseData data = shadowOf(mAdapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertTrue(data.getIncludeDeviceName());
        assertTrue(data.getServiceUuids().contains(new ParcelUuid(APP_UUID)));

        seen(APP_UUID, "b0b0b002", -60);
        // The scheduled run logs the sighting and posts it to the server.
        StubServer.await(() -> server.served("POST /api/v1/me/neighbors 200"));

        final AtomicReference<List<String>> handed = new AtomicReference<>();
        BleService.NeighborsLookupCallback callback = new BleService.NeighborsLookupCallback() {
            @Override
            public void onUpdate(TreeSet<NeighborMet> neighbors) {
                if (!neighbors.isEmpty()) handed.set(ids(neighbors));
            }
        };
        // This lookup starts after the first phone was seen.
        service.startNeighborsLookup(1, 2000, callback);
        seen(APP_UUID, "c3c3c003", -70);
        StubServer.await(() -> handed.get() != null);
        // Only the phone seen after the lookup began is handed over. The one seen before is not.
        assertEquals("[c3c3c003]", handed.get().toString());
        service.stopNeighborsLookup(callback);
    }

    /** Only phones advertising the app's service with a name are neighbours; equal signals keep both. */
    @Test
    public void neighboursAreTheAppsNamedPhonesEachKept() throws Exception {
        BleService service = startService();
        final AtomicReference<List<String>> handed = new AtomicReference<>();
        BleService.NeighborsLookupCallback callback = new BleService.NeighborsLookupCallback() {
            @Override
            public void onUpdate(TreeSet<NeighborMet> neighbors) {
                if (!neighbors.isEmpty()) handed.set(ids(neighbors));
            }
        };
        service.startNeighborsLookup(1, 2000, callback);
        // These four sightings cover the filtering cases. The first has a foreign UUID and the
        // second has no name; neither may count. The last two have equal -60 signals, and the set
        // must keep both rather than treat them as one.
        seen(UUID.randomUUID(), "d4d4d004", -50);
        seen(APP_UUID, null, -55);
        seen(APP_UUID, "b0b0b002", -60);
        seen(APP_UUID, "c3c3c003", -60);
        StubServer.await(() -> handed.get() != null);
        service.stopNeighborsLookup(callback);
        // Exactly 2 means both equal-signal phones were kept and the two filtered ones were
        // dropped.
        assertEquals(2, handed.get().size());
        assertTrue(handed.get().containsAll(Arrays.asList("b0b0b002", "c3c3c003")));
    }

    /** Stopping an earlier lookup keeps the running scan for the later one; destroying the service ends it. */
    @Test
    public void scanRunsUntilItsLastLookupStopsOrTheServiceIsDestroyed() throws Exception {
        BleService service = startService();
        final AtomicReference<List<String>> handed = new AtomicReference<>();
        // The earlier lookup's results go into a reference nobody reads. Only its stopping matters
        // here.
        BleService.NeighborsLookupCallback earlier = handingTo(new AtomicReference<>());
        service.startNeighborsLookup(1, 2000, earlier);
        service.startNeighborsLookup(2, 2000, handingTo(handed));
        // Stopping the earlier lookup must leave the scan running for the later one, or the
        // sighting below would never reach it.
        service.stopNeighborsLookup(earlier);
        seen(APP_UUID, "b0b0b002", -60);
        StubServer.await(() -> handed.get() != null);

        service.onDestroy();
        // After onDestroy no scan callback may remain registered.
        assertTrue(shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** Started while Bluetooth is off, the background lookup scans once a later scheduled run finds it on. */
    @Test
    public void backgroundLookupStartsOnceBluetoothIsOn() throws Exception {
        StubServer.login("token-anna");
        // Bluetooth starts off, so the first run cannot scan.
        ServiceController<BleService> controller = startService(false);
        // Only enabled is turned on here. Scan-always-available stays false.
        shadowOf(mAdapter).setEnabled(true);
        // A second start with id 2 reuses the SCHEDULED_RUN intent, like a later alarm. Finding
        // Bluetooth on now, it must begin scanning.
        controller.startCommand(0, 2);
        seen(APP_UUID, "b0b0b002", -60);
        StubServer.await(() -> server.served("POST /api/v1/me/neighbors 200"));
    }
}
