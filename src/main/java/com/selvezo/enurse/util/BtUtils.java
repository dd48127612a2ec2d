package com.selvezo.enurse.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.selvezo.common.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The link to the Bluetooth health meter: an RFCOMM serial-port socket, connected and read on a
 * background thread. Reports to the handler: what 1 = connected (obj = the address), 2 = failed
 * or lost, 3 = a reading (obj = hb, bo, sp, dp, bt, bg, pg, cc or wt; arg1 = the value, in tenths
 * for bt, bg and pg). Built with no Context; without a Bluetooth adapter nothing connects.
 */
public class BtUtils {

	/** The Serial Port Profile. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler handler;
	private final BluetoothAdapter adapter;
	/** The thread of the latest connect; null after stop(). */
	private Thread worker;
	private BluetoothSocket socket;

	public BtUtils(Handler handler) {
		this.handler = handler;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public boolean isBtAvailable() {
		return adapter != null;
	}

	public boolean isBtEnabled() {
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Whether a saved address (null when none was saved) can be connected directly.
	 */
	public boolean isPreferredDevice(String address) {
		return adapter != null && address != null && BluetoothAdapter.checkBluetoothAddress(address);
	}

	/**
	 * Drops any connection, then connects to the device and reads it until stop().
	 */
	public void connect(final String address) {
		stop();
		Thread thread = new Thread("BtUtils") {
			@Override
			public void run() {
				BluetoothSocket s = null;
				try {
					BluetoothDevice device = adapter.getRemoteDevice(address);
					s = device.createRfcommSocketToServiceRecord(SPP_UUID);
					adapter.cancelDiscovery();
					s.connect();
				} catch (Exception e) {
					Logger.w(e, "BtUtils.connect", address);
					close(s);
					synchronized (BtUtils.this) {
						if (worker == this) {
							worker = null;
							handler.obtainMessage(2).sendToTarget();
						}
					}
					return;
				}
				synchronized (BtUtils.this) {
					// stop() or another connect came while connecting.
					if (worker != this) {
						close(s);
						return;
					}
					socket = s;
				}
				handler.obtainMessage(1, address).sendToTarget();
				read(s);
			}
		};
		synchronized (this) {
			worker = thread;
		}
		thread.start();
	}

	/**
	 * Sends the meter its start or stop command; nothing when not connected.
	 */
	public void measure(boolean start) {
		BluetoothSocket s;
		synchronized (this) {
			s = socket;
		}
		if (s == null) {
			return;
		}
		try {
			OutputStream out = s.getOutputStream();
			out.write(command(start));
			out.flush();
		} catch (IOException e) {
			Logger.w(e, "BtUtils.measure");
		}
	}

	/**
	 * Closes the connection, if any; its reader ends without a message.
	 */
	public void stop() {
		BluetoothSocket s;
		synchronized (this) {
			s = socket;
			socket = null;
			worker = null;
		}
		close(s);
	}

	private void read(BluetoothSocket s) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(),
					StandardCharsets.US_ASCII));
			String line;
			while ((line = reader.readLine()) != null) {
				if (!isCurrent(s)) {
					return;
				}
				parse(line);
			}
		} catch (IOException e) {
			Logger.w(e, "BtUtils.read");
		}
		// The connection ended without stop(): lost.
		if (isCurrent(s)) {
			stop();
			handler.obtainMessage(2).sendToTarget();
		}
	}

	private synchronized boolean isCurrent(BluetoothSocket s) {
		return socket == s;
	}

	private static void close(BluetoothSocket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Logger.w(e, "BtUtils.close");
			}
		}
	}

	// The meter's wire format, all of it here: ASCII lines. To the meter "start" or "stop"; from
	// it one reading a line, "key=value", the key one of the nine below and the value a decimal
	// number in the key's unit (bt °C, bg and pg mmol/L, each sent on as tenths). Other lines are
	// ignored.

	private static final List<String> KEYS = Arrays.asList("hb", "bo", "sp", "dp", "bt", "bg", "pg", "cc", "wt");
	private static final List<String> TENTHS_KEYS = Arrays.asList("bt", "bg", "pg");

	private static byte[] command(boolean start) {
		return ((start ? "start" : "stop") + "\n").getBytes(StandardCharsets.US_ASCII);
	}

	private void parse(String line) {
		int eq = line.indexOf('=');
		if (eq <= 0) {
			return;
		}
		String key = line.substring(0, eq).trim();
		if (!KEYS.contains(key)) {
			return;
		}
		double value;
		try {
			value = Double.parseDouble(line.substring(eq + 1).trim());
		} catch (NumberFormatException e) {
			return;
		}
		if (TENTHS_KEYS.contains(key)) {
			value *= 10;
		}
		handler.obtainMessage(3, (int) Math.round(value), 0, key).sendToTarget();
	}
}
