/*
 * Finds nearby BLE devices whose advertised name is in a fixed set, using the adapter's LE scan
 * for a limited time. The advertising bytes of each result are parsed for a local name, and
 * results that don't match are dropped. Matches are passed on the main looper to a caller callback
 * that is held only weakly. A CountDownTimer ends each scan, and starting again replaces both the
 * timer and the callback.
 */
package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class NixDeviceScanner {

	private final Reference<Context> contextRef;
	private final BluetoothAdapter bluetoothAdapter;
	private Reference<BluetoothAdapter.LeScanCallback> callbackRef;
	private boolean scanning;
	private CountDownTimer timer;

	/**
	 * The name match ignores case under a fixed locale. The caller's callback is held weakly, so
	 * the caller must keep its own reference or results are silently dropped.
	 */
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Only get Nix devices
			String name = NixDeviceScanner.parseAdvertisementDataToName(scanRecord);
			if (name == null) { return; }
			boolean nixDevice = false;
			String[] deviceNames = new String[] {
					"nix mini",
					"nix mini 2",
					"nix pro",
					"nix pro 2",
					"nix qc",
					"nix spectro 2"
			};
			for (String s : deviceNames) {
				try {
					nixDevice = nixDevice || name.toLowerCase(Locale.US).equals(s);
				}
				catch (NullPointerException e) {
					e.printStackTrace();
					return;
				}
			}
			if (!nixDevice) { return; }

			if (contextRef.get() != null) {
				new Handler(contextRef.get().getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (callbackRef.get() != null) {
							callbackRef.get().onLeScan(device, rssi, scanRecord);
						}
					}
				});
			}
		}
	};

	/**
	 * Walks length-type-value records, where each length counts the type byte plus the data:
	 * {0x05, 0x09, 'a','b','c','d'} yields "abcd". Types 0x08 and 0x09 are the shortened and
	 * complete local name, and the first one found wins. A zero length, an overrunning record or
	 * no name gives null.
	 */
	public static String parseAdvertisementDataToName(byte[] advertisedData) {
		int offset = 0;
		while (offset < (advertisedData.length - 2)) {
			int len = advertisedData[offset++] & 0xFF;
			if (len == 0)
				break;

			int type = advertisedData[offset++] & 0xFF;
			switch (type) {
				case 0x09:
				case 0x08:
					if (len - 1 > advertisedData.length - offset) {
						return null;
					}
					byte[] nameChar = new byte[len - 1];
					int p = 0;
					for (int i = 0; i < len - 1; i++) {
						nameChar[p++] = advertisedData[offset++];
					}
					return new String(nameChar);
				default:
					offset += (len - 1);
					break;
			}
		}
		return null;
	}

	public NixDeviceScanner(final Context context) {
		contextRef = new WeakReference<Context>(context);
		bluetoothAdapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}
	public boolean isScanning() {
		return scanning;
	}

	public void startDevicesScan(final BluetoothAdapter.LeScanCallback callback) {
		startDevicesScan(callback, 20000L);
	}

	/**
	 * The timer is cancelled even if no scan is running. The adapter is told to stop only when it
	 * exists and is enabled.
	 */
	public void stopDevicesScan() {
		if (timer != null) { timer.cancel(); }
		scanning = false;
		// The adapter may be null
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
	}

	/**
	 * With no adapter or with Bluetooth off, this asks the user to enable it and returns without
	 * scanning. NEW_TASK lets a non-activity context start that request.
	 */
	public void startDevicesScan(final BluetoothAdapter.LeScanCallback callback, long durationMs) {
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (contextRef.get() != null) {
				contextRef.get().startActivity(intent);
			}
			return;
		}

		callbackRef = new WeakReference<BluetoothAdapter.LeScanCallback>(callback);

		if (timer != null) { timer.cancel(); }
		// The interval equals the duration, so onFinish stops the scan after durationMs (20000 ms
		// by default).
		timer = new CountDownTimer(durationMs, durationMs) {
			public void onTick(long millisUntilFinished) {}
			public void onFinish() {
				stopDevicesScan();
			}
		}.start();

		scanning = true;
		bluetoothAdapter.startLeScan(leScanCallback);
	}
}
