/*
 * Lets the user pick a Bluetooth device and returns its address. onCreate fills the paired list
 * from the adapter's bonded devices and registers a receiver. The scan button starts discovery,
 * and the receiver adds each unbonded device it finds to the second list, then restores the title
 * when discovery finishes. Both lists share one click listener, which takes the address from the
 * last line of a row's text and finishes with it only if it is a valid address. onDestroy cancels
 * discovery and unregisters the receiver.
 */
package com.selvezo.enurse;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Picks a Bluetooth device: the paired ones, and those a scan finds. The chosen one goes back
 * with RESULT_OK and its address in extra "device_name".
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_name";

	private BluetoothAdapter btAdapter;
	private ArrayAdapter<String> newDevicesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set first, so leaving without a pick, by Back or with no adapter, returns
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDiscovery();
				// Hiding the button means the scan can be started only once while this screen
				// lives.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		newDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesAdapter);
		pairedListView.setOnItemClickListener(deviceClickListener);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(newDevicesAdapter);
		newDevicesListView.setOnItemClickListener(deviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Paired with unregisterReceiver in onDestroy; the receiver writes to newDevicesAdapter,
		// which is assigned above.
		registerReceiver(receiver, filter);

		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			for (BluetoothDevice device : btAdapter.getBondedDevices()) {
				pairedDevicesAdapter.add(label(device));
			}
		}
		// With no adapter or no bonded devices, a text row with no address stands in; the click
		// listener skips it because checkBluetoothAddress fails.
		if (pairedDevicesAdapter.isEmpty()) {
			pairedDevicesAdapter.add(getString(R.string.device_none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (btAdapter != null) {
			btAdapter.cancelDiscovery();
		}
		unregisterReceiver(receiver);
	}

	private void doDiscovery() {
		setTitle(R.string.device_scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		if (btAdapter == null) {
			return;
		}
		// A running discovery is cancelled and started again.
		if (btAdapter.isDiscovering()) {
			btAdapter.cancelDiscovery();
		}
		btAdapter.startDiscovery();
	}

	/** A row is the name, then the address on its own line. */
	private static String label(BluetoothDevice device) {
		String name = device.getName();
		// Example: a device named "Meter" at 00:11:22:33:44:55 gives "Meter\n00:11:22:33:44:55",
		// and an unnamed one gives "\n00:11:22:33:44:55"; the click listener relies on the address
		// following the last newline.
		return (name == null ? "" : name) + "\n" + device.getAddress();
	}

	private final AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String text = ((TextView) view).getText().toString();
			// For "Meter\n00:11:22:33:44:55" this yields the address; a placeholder row has no
			// newline, so lastIndexOf gives -1 and the whole text is taken, which the check below
			// rejects.
			String address = text.substring(text.lastIndexOf('\n') + 1);
			// The "none" rows carry no address.
			if (!BluetoothAdapter.checkBluetoothAddress(address)) {
				return;
			}
			if (btAdapter != null) {
				// Stopped here as well as in onDestroy, so the scan ends as soon as a device is
				// picked.
				btAdapter.cancelDiscovery();
			}
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					String label = label(device);
					// A device can be reported more than once during one scan; looking up its
					// label keeps one row per name and address.
					if (newDevicesAdapter.getPosition(label) < 0) {
						newDevicesAdapter.add(label);
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.device_select);
				// Without this, a scan that finds nothing leaves the second list blank.
				if (newDevicesAdapter.isEmpty()) {
					newDevicesAdapter.add(getString(R.string.device_none_found));
				}
			}
		}
	};
}
