/*
 * Stand-in for com.radiusnetworks.ibeacon.IBeaconManager of the Radius Networks Android iBeacon
 * Library (no jar of it is served). Only the members the app calls, plus deliver(), through which
 * a try or a test hands over the beacons a ranging cycle would have seen: there is no radio here.
 */
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IBeaconManager {

	private static IBeaconManager client;

	private Context context;
	private final List<IBeaconConsumer> consumers = new ArrayList<IBeaconConsumer>();
	private final List<Region> rangedRegions = new ArrayList<Region>();
	private RangeNotifier rangeNotifier;

	private IBeaconManager(Context context) {
		this.context = context;
	}

	/**
	 * One manager a process, as in the library. Only the context is kept (a Service may pass
	 * itself from a field initialiser, before it has a base context); the newest one is kept, so
	 * checkAvailability asks the caller's context.
	 */
	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (client == null) {
			client = new IBeaconManager(context);
		} else {
			client.context = context;
		}
		return client;
	}

	/**
	 * The library's check: throws BleNotAvailableException (a RuntimeException) without Bluetooth
	 * LE, else tells whether Bluetooth is on.
	 */
	public boolean checkAvailability() {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			throw new BleNotAvailableException("Bluetooth LE not supported by this device");
		}
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null) {
			throw new BleNotAvailableException("Bluetooth LE not supported by this device");
		}
		return adapter.isEnabled();
	}

	/** The library connects to its scanning service, then calls onIBeaconServiceConnect; here at once. */
	public synchronized void bind(IBeaconConsumer consumer) {
		if (!consumers.contains(consumer)) {
			consumers.add(consumer);
		}
		consumer.onIBeaconServiceConnect();
	}

	/** With the last consumer gone the scanning service stops: ranging ends and the notifier is dropped. */
	public synchronized void unBind(IBeaconConsumer consumer) {
		consumers.remove(consumer);
		if (consumers.isEmpty()) {
			rangedRegions.clear();
			rangeNotifier = null;
		}
	}

	public synchronized void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	/** Ranging a region with the unique id of one already ranged replaces it, as in the library. */
	public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
		rangedRegions.remove(region);
		rangedRegions.add(region);
	}

	/**
	 * Stand-in only: one ranging cycle that saw these beacons. The registered RangeNotifier gets
	 * them once for every region being ranged, on the caller's thread; without a bound consumer
	 * that started ranging nothing is called.
	 */
	public void deliver(Collection<IBeacon> beacons) {
		RangeNotifier notifier;
		List<Region> regions;
		synchronized (this) {
			notifier = rangeNotifier;
			regions = new ArrayList<Region>(rangedRegions);
		}
		if (notifier == null) {
			return;
		}
		for (Region region : regions) {
			notifier.didRangeBeaconsInRegion(beacons, region);
		}
	}
}
