/*
 * Runs as an Android service that advertises this device over Bluetooth LE and scans for other
 * devices advertising the same service UUID. onCreate opens a GATT server with one readable
 * characteristic and starts a low-power background lookup whose non-empty results go to
 * Api.logNeighbors. setMyAdvId sets the adapter name to an id and advertises it with the service
 * UUID. Lookups stack in mScanOptions: the last one added drives the single active scan, while its
 * timer hands the current neighbor set to every registered callback. Scan results fill mNeighbors
 * keyed by the advertised name, which is emptied each time a scan restarts.
 */
package com.galvavia.zeroone.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.NeighborMet;
import com.galvavia.zeroone.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;

public class BleService extends Service {
	/**
	 * Returned from onBind so a bound client can call this service's public methods directly.
	 */
	public class BleServiceBinder extends Binder {
		public BleService getInstance() {
			return BleService.this;
		}
	}

	/**
	 * One lookup request: scanMode goes into ScanSettings, intervalMillis is the timer period, and
	 * stopNeighborsLookup finds the request by the callback's identity.
	 */
	private static class ScanOptions {
		public int scanMode;
		public int intervalMillis;
		public NeighborsLookupCallback callback;

		public ScanOptions(int scanMode, int intervalMillis, NeighborsLookupCallback callback) {
			this.scanMode = scanMode;
			this.intervalMillis = intervalMillis;
			this.callback = callback;
		}
		@Override
		public String toString() {
			return String.format("{%d, %d}",scanMode, intervalMillis);
		}
	}

	/**
	 * onUpdate runs on the Timer thread, not the main thread, with a new set on each tick while
	 * the mScanOptions lock is held.
	 */
	public static abstract class NeighborsLookupCallback {
				abstract public void onUpdate(TreeSet<NeighborMet> neighbors);
		};
	private final static String TAG = BleService.class.getSimpleName();
	/**
	 * Boolean intent extra; onStartCommand reads it only to choose the log text.
	 */
	public final static String SCHEDULED_RUN = "autorun_service";
	private final IBinder binder = new BleServiceBinder();
	private BluetoothManager mBtManager;
	private BluetoothAdapter mBtAdapter;
	private BluetoothLeAdvertiser mBtAdvertiser;
	/**
	 * This one UUID is the GATT service, the advertised service UUID and the filter applied to
	 * scan results, so devices only find each other when they use the same value.
	 */
	private UUID mServiceUuid = UUID.fromString("759CB23C-E736-46FD-9ACC-07CA137781FA");
	private UUID mCharacteristicUuid =  UUID.fromString("3C165841-9461-4CAB-ACF0-1C9A742D0840");
	/**
	 * Non-null exactly while a scan started by startScan is running; isScanning relies on it, and
	 * stopping the scan needs this same instance.
	 */
	private ScanCallback mCurrentScanCallback;
	/**
	 * Stack of lookups where the last entry is the active scan; also used as the lock for the
	 * list.
	 */
	private ArrayList<ScanOptions> mScanOptions = new ArrayList<>();
	/**
	 * Keyed by the advertised name, so a newer result for a name replaces the older RSSI; also
	 * used as its own lock between the scan callback and the timer thread.
	 */
	private HashMap<String, NeighborMet> mNeighbors= new HashMap<>(10);
	private Timer mTimer;
	private String myAdvId = null;
	private boolean isBackgroundScanStarted = false;
	private BluetoothGattServer gattServer;
	/**
	 * Kept because stopAdvertising needs the same callback instance that started the
	 * advertisement.
	 */
	private AdvertiseCallback mAdvertiseCallback;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		  // From Android O a started service must go to the foreground, or the system stops it. Its
		  // notification must name a channel.
		  ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				  new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
		  startForeground(1, new Notification.Builder(this, TAG).build());
		}
		mBtManager = (BluetoothManager) getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE);
		mBtAdapter = mBtManager.getAdapter();
		// Without an adapter the service stops itself and mBtAdapter stays null, which startScan
		// and setMyAdvId check before doing anything.
		if (mBtAdapter == null) {
			Log.v(TAG, "Bluetooth isn't supported");
			stopSelf();
			return;
		}
		if(!isBleSupported()) {
			Log.v(TAG, "BLE isn't supported");
			stopSelf();
			return;
		}
		// Every callback of this server only logs.
		gattServer = mBtManager.openGattServer(this, new BluetoothGattServerCallback() {
			@Override
			public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
				Log.v(TAG, "BluetoothGattServer onConnectionStateChange: " + status + ", " + newState);
			}

			@Override
			public void onServiceAdded(int status, BluetoothGattService service) {
				Log.v(TAG, "BluetoothGattServer onServiceAdded");
			}

			@Override
			public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
				Log.v(TAG, "BluetoothGattServer onCharacteristicReadRequest");
			}

			@Override
			public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
				Log.v(TAG, "BluetoothGattServer onCharacteristicWriteRequest");
			}

			@Override
			public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
				Log.v(TAG, "BluetoothGattServer onDescriptorReadRequest");
			}

			@Override
			public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
				Log.v(TAG, "BluetoothGattServer onDescriptorWriteRequest");
			}

			@Override
			public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
				Log.v(TAG, "BluetoothGattServer onExecuteWrite");
			}

			@Override
			public void onNotificationSent(BluetoothDevice device, int status) {
				Log.v(TAG, "BluetoothGattServer onNotificationSent");
			}

			@Override
			public void onMtuChanged(BluetoothDevice device, int mtu) {
				Log.v(TAG, "BluetoothGattServer onMtuChanged");
			}
		});
		if(gattServer != null) {
			BluetoothGattService svc = new BluetoothGattService(mServiceUuid,BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(mCharacteristicUuid,  BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
			svc.addCharacteristic(characteristic);
			gattServer.addService(svc);
		} else {
			Log.v(TAG, "BluetoothGattServer is null");
		}

		// Starts the background lookup when the service is created; the repeat call from
		// onStartCommand is guarded by isBackgroundScanStarted.
		starBackgroundNeighborsLookup();
	}

	/**
	 * The flag keeps repeated onStartCommand calls from stacking another background lookup; a scan
	 * that could not start, as while Bluetooth is off, starts on a later call. The
	 * interval is 30*60*1000 = 1,800,000 ms, or 30 minutes.
	 */
	private void starBackgroundNeighborsLookup() {
		if (!hasLollipop()) {
			return;
		}
		if(isBackgroundScanStarted){
			if(!isScanning()) startScan(mScanOptions.get(mScanOptions.size() - 1));
			return;
		}
		startNeighborsLookup(ScanSettings.SCAN_MODE_LOW_POWER, 30*60*1000, new NeighborsLookupCallback() {
			@Override
			public void onUpdate(TreeSet<NeighborMet> neighbors) {
				// Empty neighbor sets are not sent to Api.
				if(neighbors.size() > 0){
					Api.getInstance().logNeighbors(neighbors);
				}
			}
		});
		isBackgroundScanStarted = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system recreates a sticky service, which counts here as a
		// manual run.
		final boolean isScheduledRun  = intent != null && intent.getBooleanExtra(SCHEDULED_RUN, false);
		Log.v(TAG, "onStartCommand: " + ((isScheduledRun)?"scheduled run":"manual run"));
		starBackgroundNeighborsLookup();
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}



	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The id is cut to 8 characters and kept. A 31-byte advertising packet holds 3 bytes of
	 * flags, 18 bytes for the 128-bit UUID and 2 header bytes for the name, which leaves 8 bytes
	 * of name.
	 */
	@TargetApi(21)
	public void setMyAdvId(String advId) {
		if (!hasLollipop()) {
			return;
		}
		if(mBtAdapter !=null){
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(mBluetoothAdapter !=null){
				// When the chip cannot advertise, nothing changes and myAdvId keeps its previous
				// value.
				if(!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
					Log.v(TAG, "Advertisment not supported");
					return;
				}
			}

			if(advId!=null && advId.length() > 8){
				advId = advId.substring(0,8);
			}
			// The check runs after truncation, so "ABCDEFGHIJ" following "ABCDEFGH" leaves the
			// current advertisement running.
			if(myAdvId != null && myAdvId.equals(advId)) return;
			myAdvId = advId;

			// The running advertisement is stopped first so the new name replaces it instead of
			// being added beside it.
			if(mBtAdvertiser!=null) {
				mBtAdvertiser.stopAdvertising(mAdvertiseCallback);
				mBtAdvertiser = null;
			}
			mBtAdvertiser = mBtAdapter.getBluetoothLeAdvertiser();

			AdvertiseSettings settings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
				.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW)
				.setConnectable(true)
				.build();

			// The adapter name is what setIncludeDeviceName puts into the packet, and what a
			// scanning device reads as the neighbor id.
			mBtAdapter.setName(myAdvId);
			ParcelUuid pUuid = new ParcelUuid(mServiceUuid);
			AdvertiseData data = new AdvertiseData.Builder()
				.setIncludeDeviceName(true)
				.addServiceUuid(pUuid)
				.build();
			mBtAdvertiser.startAdvertising(settings, data, mAdvertiseCallback = new AdvertiseCallback() {
				@Override
				public void onStartSuccess(AdvertiseSettings settingsInEffect) {
					Log.v(TAG, "Start advertising onStartSuccess");
				}

				@Override
				public void onStartFailure(int errorCode) {
					Log.v(TAG, "Start advertising onStartFailure: " + errorCode);
				}
			});
		}
	}

	public boolean isScanning() {
		return mCurrentScanCallback != null;
	}

	/**
	 * Pushes the request and makes it the active scan, replacing any running one; callbacks added
	 * earlier still get updates from the new scan's timer.
	 */
	public void startNeighborsLookup(int scanMode, int intervalMillis, NeighborsLookupCallback callback) {

		ScanOptions scanOptions = new ScanOptions(scanMode, intervalMillis, callback);
		synchronized (mScanOptions){
			mScanOptions.add(scanOptions);
		}
		startScan(scanOptions);
	}

	@TargetApi(21)
	private void startScan(final ScanOptions scanOptions) {

		if (!hasLollipop()) {
			return;
		}

		if (mBtAdapter == null) {
			return;
		}

		// Only one scan runs at a time; stopScan cancels the previous scan's timer and callback.
		if(isScanning()) {
			stopScan();
		}

		BluetoothLeScanner btScanner = mBtAdapter.getBluetoothLeScanner();
		if(btScanner == null) {
			return;
		}

		// Cleared so the new scan does not report devices seen under the previous one.
		mNeighbors.clear();

		ScanSettings scanSettings= new ScanSettings.Builder()
			.setScanMode(scanOptions.scanMode)
			.build();

		// No filters, so every advertisement arrives and onScanResult does the UUID filtering.
		ArrayList<ScanFilter> scanFilters = new ArrayList<>();

		mTimer = new Timer();
		// mNeighbors is not cleared between ticks, so each tick reports every device seen since
		// the scan started.
		mTimer.schedule(new TimerTask(){

			@Override
			public void run() {
			Log.v(TAG,"on neighbors update trigger");
				// Sorted by RSSI, weakest first. Equal RSSI falls back to the id, so the set keeps
				// every neighbor.
				TreeSet<NeighborMet> res = new TreeSet<>(new Comparator<NeighborMet>() {
					@Override
					public int compare(NeighborMet lhs, NeighborMet rhs) {
						return lhs.rssi != rhs.rssi ? lhs.rssi - rhs.rssi : lhs.id.compareTo(rhs.id);
					}
				});
				synchronized (mNeighbors) {
					res.addAll(mNeighbors.values());
				}
				synchronized (mScanOptions){
					for(int i=0; i< mScanOptions.size(); i++){
						mScanOptions.get(i).callback.onUpdate(res);
					}
				}
			}}, Math.min(2000, scanOptions.intervalMillis), scanOptions.intervalMillis);

		mCurrentScanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {

					// Advertisements whose raw bytes do not list mServiceUuid are ignored.
					List<UUID> uuids = extractServiceUuids(result.getScanRecord());

					if(!uuids.contains(mServiceUuid)) {
						return;
					}

					NeighborMet neighbor = new NeighborMet();
					// The id is the advertised name the other device set through setMyAdvId;
					// results without a name are skipped below.
					neighbor.id = result.getScanRecord().getDeviceName();
					neighbor.rssi = result.getRssi();

					synchronized (mNeighbors){
						if(neighbor.id != null) mNeighbors.put(neighbor.id, neighbor);
					}
				}

				@Override
				public void onScanFailed(int errorCode) {
					Log.v(TAG, "Scan failed with errorCode " + errorCode);
				}
			};
		btScanner.startScan(scanFilters, scanSettings, mCurrentScanCallback);
		Log.v(TAG, "Scan started with options " + scanOptions + "...");

  }

	/**
	 * Example with options [A, B]: removing B at i = 1 leaves size 1, so i equals the size, B's
	 * scan stops and A's restarts; removing A at i = 0 leaves size 1, so B's scan keeps running.
	 */
	public void stopNeighborsLookup(NeighborsLookupCallback callback) {
		synchronized (mScanOptions){
		for(int i=0; i< mScanOptions.size(); i++){
			ScanOptions options = mScanOptions.get(i);
			if(options.callback == callback) {
				mScanOptions.remove(options);

				// the removed options were the last (active) ones: stop their scan, resume the previous one
				if (i == mScanOptions.size()) {
					stopScan();
					if (mScanOptions.size() > 0) {
						startScan(mScanOptions.get(i - 1));
					}
				}
			}
		}}
	}

	private void stopScan() {

		if (!hasLollipop()) {
			return;
		}

		// If the scanner is unavailable, as while Bluetooth is off, the callback and timer stay
		// set and isScanning keeps returning true.
		if(isScanning()) {
			BluetoothLeScanner btScanner = mBtAdapter.getBluetoothLeScanner();
		    if(btScanner != null) {
				if(mTimer!=null){
					mTimer.cancel();
					mTimer.purge();
					mTimer = null;
				}
				btScanner.stopScan(mCurrentScanCallback);
				mCurrentScanCallback = null;
				Log.v(TAG,"Scan stopped");
			}
		}

    }

	/**
	 * Walks the advertisement's structures, each a length byte, a type byte and length - 1 data
	 * bytes, and gathers the 16-bit and 128-bit service UUIDs; a null record or byte array gives
	 * an empty list.
	 */
	@TargetApi(21)
	private static List<UUID> extractServiceUuids(ScanRecord scanRecord) {
		List<UUID> serviceIds = new ArrayList<>();
		if(scanRecord == null || scanRecord.getBytes() == null) {
			return serviceIds;
		}
		ByteBuffer buffer = ByteBuffer.wrap(scanRecord.getBytes()).order(ByteOrder.LITTLE_ENDIAN);

		// More than 2 bytes are needed to read a length, a type and at least one data byte.
		while(buffer.remaining() > 2) {
			int length = buffer.get() & 0xFF;
			// A zero length marks the padding after the last structure.
			if(length == 0x00) {
				break;
			}
			if(length > buffer.remaining()) {
				break;
			}

			byte type = buffer.get();
			int dataLength = length - 1;
			int end = buffer.position() + dataLength;
			switch(type) {
				case 0x02: // Partial list of 16-bit UUIDs
				case 0x03: // Complete list of 16-bit UUIDs
					while(dataLength >= 2) {
						// A 16-bit UUID is read little-endian and placed into the Bluetooth base
						// UUID: bytes 0x0F 0x18 give 0x180F, so
						// 0000180f-0000-1000-8000-00805f9b34fb.
						serviceIds.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
						dataLength -= 2;
					}
					break;
				case 0x06: // Partial list of 128-bit UUIDs
				case 0x07: // Complete list of 128-bit UUIDs
					while(dataLength >= 16) {
						// A 128-bit UUID is stored little-endian, so the first 8 bytes read are
						// its least significant half.
						long lsb = buffer.getLong();
						long msb = buffer.getLong();
						serviceIds.add(new UUID(msb, lsb));
						dataLength -= 16;
					}
					break;
				default:
					break;
			}
			// Jumps to the end of the structure, which skips unparsed types and odd leftover bytes
			// so the next length byte is read at the right place.
			buffer.position(end);
		}

		return serviceIds;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (gattServer != null) gattServer.close();
		if (mBtAdvertiser != null) mBtAdvertiser.stopAdvertising(mAdvertiseCallback);
		stopScan();
		// stopScan leaves the timer when Bluetooth is off and the scanner is gone.
		if (mTimer != null) mTimer.cancel();
		Log.v(TAG,"destroyed ble service");
	}

  private boolean isBleSupported() {
    return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }

	/**
	 * The LE scanner and advertiser APIs need API 21, so scanning and advertising methods return
	 * early below it.
	 */
	private boolean hasLollipop() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	}

}
