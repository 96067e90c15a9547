/*
 * Checks the neighbours screen end to end, with the backend answered by the StubServer rule. The
 * test signs in, opens the people-around view and waits until the fragment has a Bluetooth LE scan
 * running on Robolectric's shadow scanner. It then hands one forged advertisement to every
 * registered scan callback, as the radio would. The list that results must hold that phone's owner
 * first and three nearby places after, each with its rating. Tapping a place must start
 * AddRatingActivity with a Person that is not human.
 */
package com.galvavia.zeroone.fragments;

import static com.galvavia.zeroone.activities.MainScreen.item;
import static com.galvavia.zeroone.activities.MainScreen.started;
import static com.galvavia.zeroone.activities.MainScreen.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.activities.AddRatingActivity;
import com.galvavia.zeroone.activities.MainActivity;
import com.galvavia.zeroone.activities.MainScreen;
import com.galvavia.zeroone.models.Person;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class NeighborsFragmentTest {
    @Rule
    public StubServer server = new StubServer();

    /** What a phone running the app advertises: flags, the service UUID (little-endian), its 8-character id as name. */
    private static ScanRecord advertisement(String name) {
        // Each advertising structure starts with a length byte that counts its type byte plus its
        // data. The UUID structure is therefore 17 long (1 + 16), and an 8-character name gets 9.
        // Whatever is left of the 31 bytes stays zero.
        ByteBuffer bytes = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put(new byte[]{2, 0x01, 0x06, 17, 0x07}).putLong(0x9ACC07CA137781FAL).putLong(0x759CB23CE73646FDL);
        // getBytes uses the default charset. The ids used here are plain ASCII, so their byte
        // count equals name.length() and the length byte stays right.
        bytes.put(new byte[]{(byte) (name.length() + 1), 0x09}).put(name.getBytes());
        return ScanRecord.parseFromBytes(bytes.array());
    }

    @Test
    public void aNeighbourSeenOverBluetoothAndTheNearbyPlacesShowAndATapOpensTheRateScreen() throws Exception {
        ActivityController<MainActivity> controller = MainScreen.start("token-anna");
        MainActivity activity = controller.get();
        activity.findViewById(R.id.tv_people_around).performClick();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Results can only be delivered once the fragment has registered a scan. Before that,
        // getScanCallbacks is empty and the loop below would reach nobody.
        StubServer.await(() -> shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size() > 0);
        // The device address is arbitrary. -60 is the signal strength in dBm and 0 the timestamp.
        ScanResult bartek = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), advertisement("b0b0b002"), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, bartek);
        }

        RecyclerView list = activity.findViewById(R.id.rv_neighbors);
        // 4 rows: the one neighbour seen over Bluetooth plus three nearby places.
        StubServer.await(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Bartek Kowalski", text(item(list, 0), R.id.tv_buddy_name));
        assertEquals("50", text(item(list, 0), R.id.tv_rating_user));
        // Row 0 is the neighbour and rows 1 to 3 are places. The TreeMap keys them by name, so the
        // check below does not depend on the order the places arrive in.
        Map<String, View> places = new TreeMap<>();
        for (int i = 1; i < 4; i++) places.put(text(item(list, i), R.id.tv_buddy_name), item(list, i));
        // A TreeMap's keySet prints its names in sorted order inside brackets.
        assertEquals("[Bistro Wisła, Book Corner, Cafe Lipa]", places.keySet().toString());
        assertEquals("67", text(places.get("Cafe Lipa"), R.id.tv_rating_user));

        places.get("Cafe Lipa").performClick();
        Person rated = started(activity, AddRatingActivity.class).getParcelableExtra("person");
        assertEquals("9a1ace01-1e1a-4c1a-8a01-000000000101", rated.getId());
        // A place is rated through the same screen as a person, but its Person must report
        // isHuman() as false.
        assertFalse(rated.isHuman());
        // Pauses and stops the activity so it does not stay resumed after the test.
        controller.pause().stop();
    }
}
