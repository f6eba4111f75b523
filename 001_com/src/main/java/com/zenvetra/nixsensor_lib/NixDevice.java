/*
 * Drives a color-sensing Bluetooth LE device. On service discovery it queues reads of device-info,
 * calibration and status characteristics and enables notifications. onDataRead caches each value
 * as it arrives, and the device is reported ready after an LED blink. A scan is a chain of
 * asynchronous GATT steps: set the LEDs, poll a ready characteristic until it reports FF, write
 * the scan-control characteristic, then receive a color-data notification that advanceScan turns
 * into the next step. calibrationSlots, scanData and scanTemps hold the progress of a scan, and
 * finished measurements become NixScannedColor results delivered to the listener on the handler.
 */
package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Relies on inherited state such as handler, service, deviceListener, connectionState, deviceType
 * and pendingReads, and reacts to GATT events through the inherited hooks overridden below.
 */
public class NixDevice extends NixDeviceCommon {

	/**
	 * Status codes passed as the first argument of onScanProgress. NEXT_SCAN and AMBIENT_OK report
	 * progress, codes 2 to 4 end a scan before any result is built, and DELTA_T is a warning sent
	 * while results are being built.
	 */
	public static final int SCAN_STATUS_NEXT_SCAN = 0;
	public static final int SCAN_STATUS_AMBIENT_OK = 1;
	public static final int SCAN_STATUS_ERROR_AMBIENT_LIGHT = 2;
	public static final int SCAN_STATUS_ERROR_CALIBRATION_UNAVAILABLE = 3;
	public static final int SCAN_STATUS_ERROR_CALIBRATION_INVALID = 4;
	public static final int SCAN_STATUS_WARNING_DELTA_T = 5;

	/**
	 * Calibration slot numbers 1 to 4. Each one selects a set of X, Y and Z coefficients and the
	 * integrationTimes entry at index slot minus one.
	 */
	public static final int SCAN_TYPE_D50 = 1;
	public static final int SCAN_TYPE_D65 = 2;
	public static final int SCAN_TYPE_SLOT3 = 3;
	public static final int SCAN_TYPE_SLOT4 = 4;

	/**
	 * Unit gain for the three channels. identifyDevice stores this same array instance in all four
	 * slots, and devices other than qc use it directly for every scan.
	 */
	public static final double[] CHANNEL_GAIN_DEFAULT = new double[]{1.0,1.0,1.0};

	private final static String TAG = "NixDevice";

	// Property variables
	private byte[] slot1XCoefficients;
	/**
	 * Raw coefficient bytes for each slot and axis, filled from characteristic reads in
	 * onDataRead. Slots 2 to 4 stay null when the device lacks their X characteristic, and canScan
	 * relies on that for mini2.
	 */
	private byte[] slot1YCoefficients;
	private byte[] slot1ZCoefficients;
	private byte[] slot2XCoefficients;
	private byte[] slot2YCoefficients;
	private byte[] slot2ZCoefficients;
	private byte[] slot3XCoefficients;
	private byte[] slot3YCoefficients;
	private byte[] slot3ZCoefficients;
	private byte[] slot4XCoefficients;
	private byte[] slot4YCoefficients;
	private byte[] slot4ZCoefficients;
	/**
	 * Recent battery readings, each capped at 100, which getBatteryStatus averages. The queue is
	 * created in connect with a size argument of 10.
	 */
	private LimitedQueue<Integer> batteryLevels;
	/**
	 * lastTemp is updated by notifications and copied into scanTemps as each measurement arrives.
	 * calibrationTemp comes from one read, and while it is 0, buildScannedColor turns compensation
	 * off.
	 */
	private int lastTemp;
	private int calibrationTemp;
	/**
	 * Integration time for each slot, indexed by slot minus one. The first two are fixed; the last
	 * two start at 65535 and are replaced when their characteristics are read.
	 */
	private final int[] integrationTimes = {4, 9, 65535, 65535};

	/**
	 * Per-scan state reset by startScan. calibrationSlots lists the slots in measuring order, and
	 * scanData and scanTemps gain one entry per measurement, so scanData.size() is both the count
	 * of finished measurements and the index of the next slot.
	 */
	private ArrayList<Integer> calibrationSlots;
	private ArrayList<int[]> scanData;
	private ArrayList<Integer> scanTemps;
	private ArrayList<double[]> rawChannelGains;
	/**
	 * Last answer from the ready characteristic. checkReadyState clears it before each read, so
	 * initScan never acts on an earlier answer.
	 */
	private boolean deviceReady;
	/**
	 * Highest raw channel value allowed in the ambient measurement. Any channel above it aborts
	 * the scan.
	 */
	private int ambientThreshold = 50;
	private boolean temperatureCompensation = false;
	/**
	 * True while a blink is running, so the LED writes it makes do not start a ready check in
	 * onDataWritten.
	 */
	private boolean blinking = false;

	/**
	 * Asks the device whether it can take a measurement by reading the ready characteristic on the
	 * handler. The answer arrives later in onDataRead, which passes it on to initScan. A null
	 * service throws inside the try and is reported as error 15; a read that the service refuses
	 * is reported as error 255. Both cases disconnect.
	 */
	private void checkReadyState() {
		deviceReady = false;
		final UUID colorInfoServiceUUID = UUID.fromString("BEBC4000-C4BA-E4A6-4422-DBB176D3A537");
		final UUID readyCharUUID = UUID.fromString("BEBC4005-C4BA-E4A6-4422-DBB176D3A537");
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					BluetoothGattService colorInfoService = service.getGattService(colorInfoServiceUUID);
					BluetoothGattCharacteristic readyChar = colorInfoService.getCharacteristic(readyCharUUID);
					if(!service.readCharacteristic(readyChar)) {
						notifyBluetoothError(255, "Generic GATT error in BluetoothLeService.readCharacteristic() for ready state");
						disconnect();
					}
				} catch (Exception e) {
					Log.e(TAG, "Error in checkReadyCharacteristic()");
					notifyBluetoothError(15, "Error checking ready state");
					disconnect();
				}
			}
		});
	}

	/**
	 * Called after each color-data notification, with the new measurement already appended, and
	 * chooses the next step from connectionState. In the ambient state it judges the reading; in
	 * the color state it either starts the next slot or finishes the scan. Any other state does
	 * nothing.
	 */
	private void advanceScan() {
		switch(connectionState) {
			case scanningAmbient:
				int maxValue = 0;
				// Example with threshold 50: a reading of [12, 60, 30] has a maximum of 60, so the
				// scan stops with the ambient-light error, while [12, 40, 30] passes.
				final int[] lastScan = scanData.get(scanData.size() - 1);
				for(int i=0; i<lastScan.length; i++) if(lastScan[i] > maxValue) maxValue = lastScan[i];
				if(maxValue > ambientThreshold) {
					connectionState = ConnectionState.ready;
					handler.post(new Runnable() {
						@Override
						public void run() {
							deviceListener.onScanProgress(SCAN_STATUS_ERROR_AMBIENT_LIGHT, context.getString(R.string.scan_status_error_ambient_light));
						}
					});
				} else {
					// The ambient reading is discarded so that scanData lines up with
					// calibrationSlots again, and the first color scan then uses slot index 0.
					scanData.clear();
					scanTemps.clear();
					startColorScan();
					handler.post(new Runnable() {
						@Override
						public void run() {
							deviceListener.onScanProgress(SCAN_STATUS_AMBIENT_OK, context.getString(R.string.scan_status_ambient_ok));
						}
					});
				}
				break;
			case scanningColor:
				// Equal sizes mean every requested slot has been measured; in a dual scan that
				// happens after the second measurement.
				if(scanData.size() != calibrationSlots.size()) {
					// Start the next scan
					startColorScan();
					handler.post(new Runnable() {
						@Override
						public void run() {
							deviceListener.onScanProgress(SCAN_STATUS_NEXT_SCAN, context.getString(R.string.scan_status_next_scan));
						}
					});
					return;
				}

				// The scan is complete, turn off the LEDs
				setLeds((short) 0);
				// The state returns to ready before results are built, so a later startScan passes
				// its ready check.
				connectionState = ConnectionState.ready;

				final ArrayList<NixScannedColor> colors = new ArrayList<NixScannedColor>();
				// buildScannedColor returns null for a slot outside 1 to 4. Such entries are still
				// added to the list but are skipped for analytics.
				for(int i=0; i<scanData.size(); i++) {
					NixScannedColor color = buildScannedColor(i);
					colors.add(color);
					if(analyticsEnabled && color!=null)
						Analytics.logScan(context, analyticsTracker, color, this);
				}
				// Results reach the listener on the handler, together with an empty spectral list.
				handler.post(new Runnable() {
					@Override
					public void run() {
						deviceListener.onScanComplete(colors, new ArrayList<NixScannedSpectralData>());
					}
				});
				break;
		}
	}

	/**
	 * Last step of connecting. It lights the LEDs, turns them off after 750 ms, and only then
	 * calls onDeviceReady, so the listener learns of readiness after the blink. blinking stays
	 * true for the whole blink, so onDataWritten skips the ready check for these LED writes.
	 */
	private void handleDeviceReady() {
		// Provide visual feedback that the device is ready
		handler.post(new Runnable() {
			@Override
			public void run() {
				blinking = true;
				setLeds((short) 255);
			}
		});
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setLeds((short) 0);
				blinking = false;
				deviceListener.onDeviceReady();
			}
		}, 750);

		// Analytics is logged at once, before the delayed onDeviceReady callback runs.
		if(NixDeviceCommon.analyticsEnabled)
			Analytics.logDeviceConnected(context, NixDeviceCommon.analyticsTracker, this);
	}

	/**
	 * The ambient measurement writes no LED value first; it goes straight to the ready check and
	 * scan trigger.
	 */
	private void startAmbientScan() {
		connectionState = ConnectionState.scanningAmbient;

		// Check that the device is ready
		checkReadyState();
	}

	/**
	 * Reached from onDataRead each time the ready characteristic is read. If the device did not
	 * answer FF, it reads again at once, so the check repeats until the device is ready or a GATT
	 * error disconnects. Once the device is ready, it writes 255 to the scan-control
	 * characteristic, and the measurement then arrives as a color-data notification.
	 */
	private void initScan() {
		if(!deviceReady)
		{
			// Check that the device is ready
			checkReadyState();
		}
		else
		{
			final UUID colorInfoServiceUUID = UUID.fromString("BEBC4000-C4BA-E4A6-4422-DBB176D3A537");
			final UUID scanControlCharUUID = UUID.fromString("BEBC4001-C4BA-E4A6-4422-DBB176D3A537");
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothGattService colorInfoService = service.getGattService(colorInfoServiceUUID);
					if(colorInfoService == null) {
						notifyBluetoothError(255, "Error getting colorInfo BluetoothGattService");
						disconnect();
						return;
					}
					BluetoothGattCharacteristic scanControlChar = colorInfoService.getCharacteristic(scanControlCharUUID);
					// The value goes at offset 0. Write type 2 is the Android default type, a
					// write with response.
					scanControlChar.setValue(255, 0x11, 0);  // FORMAT_UINT8
					scanControlChar.setWriteType(2);
					if(!service.writeCharacteristic(scanControlChar)) {
						notifyBluetoothError(255, "Generic GATT error in BluetoothLeService.writeCharacteristic for init scan");
						disconnect();
					}
				}
			});
		}
	}

	/**
	 * Lights the LEDs for the slot at index scanData.size(), the next slot not yet measured;
	 * onDataWritten sees that write and starts the ready check. Example: in a dual scan after the
	 * first reading, scanData.size() is 1 and calibrationSlots.get(1) is the D65 slot, so pro2 and
	 * qc devices get 254 instead of 255.
	 */
	private void startColorScan() {
		connectionState = ConnectionState.scanningColor;

		short ledValue = 255;
		if(calibrationSlots.get(scanData.size()) == SCAN_TYPE_D65 && (deviceType==DeviceType.pro2 || deviceType==DeviceType.qc)) ledValue = 254;
		setLeds(ledValue);
	}

	/**
	 * Blinks for the default 500 ms.
	 */
	public void blinkLed() {
		blinkLed(500);
	}

	/**
	 * A delay outside 200 to 1000 ms is only logged and ignored, while a call made when the device
	 * is not ready throws at once. blinking is set before the on and off writes are queued, so
	 * neither write starts a ready check.
	 */
	public void blinkLed(int delayMs) {
		if(delayMs<200 || delayMs>1000) {
			Log.e(TAG, "LED delay must be between 200 ms and 1000 ms");
			return;
		}
		if(connectionState!=ConnectionState.ready)
			throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

		blinking = true;

		handler.post(new Runnable() {
			@Override
			public void run() {
				setLeds((short) 255);
			}
		});
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setLeds((short) 0);
				blinking = false;
			}
		}, delayMs);
	}

	/**
	 * Only pro2, qc and mini2 return true. setTemperatureCompensationEnabled uses this to refuse
	 * the setting on other types.
	 */
	public boolean canEnableTemperatureCompensation() {
		switch(deviceType) {
			case pro2:
			case qc:
			case mini2:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Slot 1 is allowed on every device type. Slots 2 to 4 are always allowed on pro2 and qc,
	 * allowed on mini2 only if that slot's X coefficients were read, and refused on any other
	 * type. Numbers outside 1 to 4 return false.
	 */
	public Boolean canScan(int slot) {
		Boolean canScan = false;
		switch(slot) {
			case SCAN_TYPE_D50:
				canScan = true;
				break;
			case SCAN_TYPE_D65:
				switch(deviceType) {
					case pro2:
					case qc:
						canScan = true;
						break;
					case mini2:
						canScan = (slot2XCoefficients != null);
						break;
				}
				break;
			case SCAN_TYPE_SLOT3:
				switch(deviceType) {
					case pro2:
					case qc:
						canScan = true;
						break;
					case mini2:
						canScan = (slot3XCoefficients != null);
						break;
				}
				break;
			case SCAN_TYPE_SLOT4:
				switch(deviceType) {
					case pro2:
					case qc:
						canScan = true;
						break;
					case mini2:
						canScan = (slot4XCoefficients != null);
						break;
				}
				break;
		}
		return canScan;
	}

	public int getAmbientThreshold() {
		return ambientThreshold;
	}

	/**
	 * Maps the average of the queued readings linearly from 40..100 onto 0..100 percent, clamps it
	 * and rounds half up; with no readings it returns 0. The average uses integer division before
	 * the subtraction: readings 70 and 71 sum to 141, giving an average of 70, and (70 - 40) / 0.6
	 * gives 50.
	 */
	public int getBatteryStatus() {
		if(batteryLevels.size()==0) return 0;
		int batteryInt = 0;
		for(Integer b : batteryLevels) batteryInt += b;
		double batteryPercent = (batteryInt/batteryLevels.size() - 40.0)/0.6;
		if(batteryPercent < 0) batteryPercent = 0;
		else if(batteryPercent > 100) batteryPercent = 100.0;
		return (int) (batteryPercent + 0.5);
	}

	public int getCalibrationTemp() {
		return this.calibrationTemp;
	}

	public int getLastTemp() {
		return this.lastTemp;
	}

	/**
	 * Returns the raw channel gain setting for the given calibration slot
	 * @param slot The desired calibration slot
	 * @return the raw channel gain setting
	 */
	public double[] getRawChannelGain(int slot) {
		// The list is created on demand, so an early call logs an error and returns null instead
		// of throwing. identifyDevice fills it with four entries.
		if(rawChannelGains==null) rawChannelGains = new ArrayList<double[]>();

		if(slot<1 || slot>rawChannelGains.size()) {
			Log.e(TAG, "getRawChannelGain(): invalid slot!");
			return null;
		}

		// Slot numbers start at 1 and map to list index slot minus one. The returned array is the
		// stored instance itself.
		return rawChannelGains.get(slot-1);
	}

	/**
	 * Returns the temperature compensation setting for the device
	 * @return TRUE if temperature compensation is enabled
	 */
	public boolean isTemperatureCompensationEnabled() {
		return this.temperatureCompensation;
	}

	/**
	 * Initiates a scan for D50 and D65
	 * @param withAmbient set to TRUE to enable an initial ambient light scan
	 */
	public void runDualScan(Boolean withAmbient) {
		// Slots are fixed to D50 then D65 and measured in that order. startScan runs on the
		// handler, so its not-ready exception is thrown there, not to this caller.
		final ArrayList<Integer> slots = new ArrayList<Integer>();
		slots.add(NixDevice.SCAN_TYPE_D50);
		slots.add(NixDevice.SCAN_TYPE_D65);
		handler.post(new Runnable() {
			@Override
			public void run() {
				startScan(slots, withAmbient);
			}
		});
	}

	/**
	 * @deprecated This method is deprecated in favor of the more explicit runSingleScan()
	 */
	@Deprecated
	public void runScan() {
		// Same as a D50 scan without the ambient check.
		runSingleScan(SCAN_TYPE_D50, false);
	}

	/**
	 * Initiates a scan of the specified calibration slot
	 * @param slot the desired calibration slot (1 to 4)
	 * @param withAmbient set to TRUE to enable an initial ambient light scan
	 */
	public void runSingleScan(int slot, Boolean withAmbient) {
		// The slot is not checked here; startScan reports a number outside 1 to 4 through
		// onScanProgress.
		final ArrayList<Integer> slots = new ArrayList<Integer>();
		slots.add(slot);
		handler.post(new Runnable() {
			@Override
			public void run() {
				startScan(slots, withAmbient);
			}
		});
	}

	/**
	 * Sets the ambient light threshold
	 * @param threshold the desired ambient light threshold
	 */
	public void setAmbientThreshold(int threshold) {
		// Not range-checked. It is compared with the largest channel of the ambient reading.
		ambientThreshold = threshold;
	}

	/**
	 * Sets the raw channel gain for the given calibration slot (QC only)
	 * @param slot The desired calibration slot
	 * @param gain The desired raw channel gain (three values)
	 * @return TRUE on success
	 */
	public boolean setRawChannelGain(int slot, double[] gain) {
		// Only qc devices accept a gain. It must have exactly three values, and the slot must fall
		// within the list built by identifyDevice, which is 1 to 4.
		if(deviceType!=DeviceType.qc) {
			Log.e(TAG, "setRawChannelGain(): not a Nix QC device!");
			return false;
		}
		if(gain==null || gain.length!=3) {
			Log.e(TAG, "setRawChannelGain(): invalid gain setting!");
			return false;
		}

		if(rawChannelGains==null) rawChannelGains = new ArrayList<double[]>();
		if(slot<1 || slot>rawChannelGains.size()) {
			Log.e(TAG, "setRawChannelGain(): invalid slot!");
			return false;
		}

		// The caller's array is stored as it is, so later changes to that array affect later scans
		// of this slot.
		rawChannelGains.set(slot - 1, gain);
		return true;
	}

	/**
	 * Enables or disables temperature compensation during measurement
	 * @param enable TRUE to enable temperature compensation
	 */
	public void setTemperatureCompensationEnabled(boolean enable) {
		// A request to enable becomes false on device types that cannot compensate.
		this.temperatureCompensation = enable && canEnableTemperatureCompensation();
	}

	/**
	 * Second-stage result, used after the note load fails. Success still completes the connection;
	 * failure disconnects and locks.
	 */
	private final BooleanCallback connectionListener = new BooleanCallback() {
		@Override
		public void onResult(boolean success) {
			if(success) {
				handleDeviceReady();
			} else {
				disconnectAndLock();
			}
		}
	};

	/**
	 * Result of the note load started in onReady. On failure, the API lock check decides whether
	 * connection goes ahead.
	 */
	private final BooleanCallback usbReadyListener = new BooleanCallback() {
		@Override
		public void onResult(boolean success) {
			if(success) {
				handleDeviceReady();
			} else {
				checkApiLockAsync(connectionListener);
			}
		}
	};

	/**
	 * Reads four 16-bit values from the first eight bytes through combineBytes, drops the first,
	 * and stores the rest at indexes 0, 2 and 1 in that order. With fewer than eight bytes,
	 * ByteBuffer.get throws BufferUnderflowException.
	 */
	private int[] parseTriplet(byte[] rawData) {
		ByteBuffer bb = ByteBuffer.wrap(rawData);
		int[] tripletData = new int[3];
		combineBytes(bb.get(), bb.get());  // First value is skipped
		tripletData[0] = combineBytes(bb.get(), bb.get());
		tripletData[2] = combineBytes(bb.get(), bb.get());
		tripletData[1] = combineBytes(bb.get(), bb.get());
		return tripletData;
	}

	@Override
	void onReady() {
		// The base class handling runs first, then the note load, whose result goes to
		// usbReadyListener.
		super.onReady();
		loadNoteAsync(usbReadyListener);
	}

	@Override
	void connect(Context context, String deviceAddress, IDeviceListener listener, boolean shouldLockForBackgroundUsage) {
		super.connect(context, deviceAddress, listener, shouldLockForBackgroundUsage);
		// The battery queue is created here, so each connect starts with no readings, and
		// getBatteryStatus returns 0 until a battery value is read.
		batteryLevels = new LimitedQueue<Integer>(10);
	}

	/**
	 * Watches LED writes. When the written hex contains FF or FE outside a blink, a ready check is
	 * scheduled 10 ms later, continuing the scan started by startColorScan. Writing 0 to turn the
	 * LEDs off gives 00 and schedules nothing. The delay uses a new Handler bound to the looper of
	 * the thread running this callback, not the shared handler field.
	 */
	@Override
	void onDataWritten(final String characteristicUuid, Intent intent) {
		super.onDataWritten(characteristicUuid, intent);

		switch(characteristicUuid) {
			case "bebc4003-c4ba-e4a6-4422-dbb176d3a537":
				if(!blinking) {
					// Formatting 255 and 254 as two hex digits gives FF and FE, which are matched
					// against the text of the value just written.
					String ledOnHex = String.format(Locale.CANADA, "%02X", (short) 255);
					String ledD65Hex = String.format(Locale.CANADA, "%02X", (short) 254);
					if(intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").contains(ledOnHex)
							|| intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").contains(ledD65Hex)) {
						// We just set the LEDs, so schedule a readyState check
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								checkReadyState();
							}
						}, 10);
					}
				}
				break;
		}
	}

	/**
	 * Dispatches each characteristic read or notification by its lower-case UUID string.
	 * Device-info and calibration values are cached in fields, the ready answer continues a scan
	 * through initScan, and color data drives the scan steps in advanceScan.
	 */
	@Override
	void onDataRead(String characteristicUuid, Intent intent) {
		super.onDataRead(characteristicUuid, intent);

		switch(characteristicUuid) {
			case "00002a19-0000-1000-8000-00805f9b34fb":
				// The battery level arrives as hex text and is parsed in base 16, so "64" becomes
				// 100. Values above 100 are capped before they are queued.
				int newValue = Integer.parseInt(intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX"), 16);
				if(newValue>100) newValue = 100;
				batteryLevels.add(newValue);
				handler.post(new Runnable() {
					@Override
					public void run() {
						deviceListener.onBatteryChanged();
					}
				});
				break;
			case "bebc4005-c4ba-e4a6-4422-dbb176d3a537":
				// Only the exact text FF counts as ready. Any other value, including FE, makes
				// initScan read again.
				deviceReady = (intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").compareTo("FF") == 0);
				initScan();
				break;
			case "bebc400f-c4ba-e4a6-4422-dbb176d3a537":
				slot2XCoefficients = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
				break;
			case "bebc4010-c4ba-e4a6-4422-dbb176d3a537":
				slot2YCoefficients = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
				break;
			case "bebc4011-c4ba-e4a6-4422-dbb176d3a537":
				slot2ZCoefficients = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
				break;
			case "bebc4012-c4ba-e4a6-4422-dbb176d3a537":
				slot3XCoefficients = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
				break;
			case "bebc4013-c4ba-e4a6-4422-dbb176d3a537":
				slot3YCoefficients = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
				break;
			case "bebc4014-c4ba-e4a6-4422-dbb176d3a537":
				slot3ZCoefficients = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
				break;
			case "bebc4015-c4ba-e4a6-4422-dbb176d3a537":
				slot4XCoefficients = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
				break;
			case "bebc4016-c4ba-e4a6-4422-dbb176d3a537":
				slot4YCoefficients = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
				break;
			case "bebc4017-c4ba-e4a6-4422-dbb176d3a537":
				slot4ZCoefficients = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
				break;
			case "bebc4020-c4ba-e4a6-4422-dbb176d3a537":
				// Integration times for slots 3 and 4, replacing the 65535 defaults.
				integrationTimes[2] = readUint16(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
				break;
			case "bebc4021-c4ba-e4a6-4422-dbb176d3a537":
				integrationTimes[3] = readUint16(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
				break;
			case "bebc400e-c4ba-e4a6-4422-dbb176d3a537":
				serialNumber = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX");
				break;
			case "bebc4002-c4ba-e4a6-4422-dbb176d3a537":
				// The lists are created on demand, so a notification that arrives before any
				// startScan does not throw; advanceScan then ignores it unless a scan state is
				// set.
				if(scanData==null) scanData = new ArrayList<int[]>();
				scanData.add(parseTriplet(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY")));
				if(scanTemps==null) scanTemps = new ArrayList<Integer>();
				// Records the latest notified temperature at the moment the reading arrives, which
				// keeps scanTemps index-aligned with scanData.
				scanTemps.add(lastTemp);
				advanceScan();
				break;
			case "bebc401c-c4ba-e4a6-4422-dbb176d3a537":
				parseTriplet(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));  // Parsed but not stored
				break;
			case "bebc401d-c4ba-e4a6-4422-dbb176d3a537":
				parseTriplet(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));  // Parsed but not stored
				break;
			case "bebc4018-c4ba-e4a6-4422-dbb176d3a537":
				lastTemp = readUint16(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
				break;
			case "bebc4019-c4ba-e4a6-4422-dbb176d3a537":
				calibrationTemp = readUint16(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
				break;
			case "bebc400b-c4ba-e4a6-4422-dbb176d3a537":
				slot1XCoefficients = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
				break;
			case "bebc400c-c4ba-e4a6-4422-dbb176d3a537":
				slot1YCoefficients = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
				break;
			case "bebc400d-c4ba-e4a6-4422-dbb176d3a537":
				slot1ZCoefficients = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
				break;
			case "00002a00-0000-1000-8000-00805f9b34fb":
				name = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
				// Reading the name identifies the device, and the override of identifyDevice below
				// also resets the channel gains and temperature compensation.
				identifyDevice(name);
				break;
			case "00002a27-0000-1000-8000-00805f9b34fb":
				hardwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
				break;
			case "00002a26-0000-1000-8000-00805f9b34fb":
				firmwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
				break;
			case "00002a28-0000-1000-8000-00805f9b34fb":
				softwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
				break;
			case "00002a29-0000-1000-8000-00805f9b34fb":
				manufacturer = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
				break;
			case "bebc4004-c4ba-e4a6-4422-dbb176d3a537":
				// FF means connected. While connecting, the flag is stored without notifying the
				// listener.
				usbConnected = (intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").compareTo("FF") == 0);
				if(connectionState!=ConnectionState.connecting)
					handler.post(new Runnable() {
						@Override
						public void run() {
							deviceListener.onUsbConnectionChanged();
						}
					});
				break;
			case "bebc401a-c4ba-e4a6-4422-dbb176d3a537":
				// NUL padding characters are stripped from the note text.
				note = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA").replace("\0", "");
				break;
		}
	}

	/**
	 * Builds the queue of characteristic reads, enables notifications for battery, USB, color data
	 * and temperature, and then starts reading with readNextCharacteristic. A missing required
	 * characteristic reports a numbered error, disconnects and returns at once, so later services
	 * are skipped and no read is started.
	 */
	@Override
	void onServicesDiscovered(List<BluetoothGattService> gattServices) {
		super.onServicesDiscovered(gattServices);

		// A null list returns before readNextCharacteristic as well.
		if (gattServices == null) return;

		// Loop through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			switch(gattService.getUuid().toString()) {
				case "00001800-0000-1000-8000-00805f9b34fb": {
					BluetoothGattCharacteristic deviceNameChar = gattService.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
					if (deviceNameChar != null) {
						pendingReads.add(deviceNameChar);
					} else {
						notifyBluetoothError(1, "Name characteristic not found");
						disconnect();
						return;
					}
					break;
				}
				case "0000180f-0000-1000-8000-00805f9b34fb": {
					BluetoothGattCharacteristic batteryLevelChar = gattService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
					if (batteryLevelChar != null) {
						enableCharacteristicNotification(batteryLevelChar);
						pendingReads.add(batteryLevelChar);
					} else {
						notifyBluetoothError(2, "Battery characteristic not found");
						disconnect();
						return;
					}
					break;
				}
				case "0000180a-0000-1000-8000-00805f9b34fb": {
					BluetoothGattCharacteristic hardwareRevisionChar = gattService.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
					if (hardwareRevisionChar != null) {
						pendingReads.add(hardwareRevisionChar);
					} else {
						notifyBluetoothError(3, "H/W revision characteristic not found");
						disconnect();
						return;
					}

					BluetoothGattCharacteristic firmwareRevisionChar = gattService.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
					if (firmwareRevisionChar != null) {
						pendingReads.add(firmwareRevisionChar);
					} else {
						notifyBluetoothError(4, "F/W revision characteristic not found");
						disconnect();
						return;
					}

					BluetoothGattCharacteristic softwareRevisionChar = gattService.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
					if (softwareRevisionChar != null) {
						pendingReads.add(softwareRevisionChar);
					} else {
						notifyBluetoothError(5, "S/W revision characteristic not found");
						disconnect();
						return;
					}

					BluetoothGattCharacteristic manufacturerChar = gattService.getCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"));
					if (manufacturerChar != null) {
						pendingReads.add(manufacturerChar);
					} else {
						notifyBluetoothError(6, "Manufacturer info characteristic not found");
						disconnect();
						return;
					}
					break;
				}
				case "bebc4000-c4ba-e4a6-4422-dbb176d3a537": {
					BluetoothGattCharacteristic usbChar = gattService.getCharacteristic(UUID.fromString("bebc4004-c4ba-e4a6-4422-dbb176d3a537"));
					if (usbChar != null) {
						enableCharacteristicNotification(usbChar);
						pendingReads.add(usbChar);
					} else {
						notifyBluetoothError(7, "Error registering USB notification");
						disconnect();
						return;
					}

					BluetoothGattCharacteristic colorDataChar = gattService.getCharacteristic(UUID.fromString("bebc4002-c4ba-e4a6-4422-dbb176d3a537"));
					if (colorDataChar != null) {
						enableCharacteristicNotification(colorDataChar);
					} else {
						notifyBluetoothError(8, "Error registering color data notification");
						disconnect();
						return;
					}

					BluetoothGattCharacteristic xCoeffChar1 = gattService.getCharacteristic(UUID.fromString("bebc400b-c4ba-e4a6-4422-dbb176d3a537"));
					if (xCoeffChar1 != null) {
						pendingReads.add(xCoeffChar1);
					} else {
						notifyBluetoothError(9, "X coefficients characteristic not found");
						disconnect();
						return;
					}

					BluetoothGattCharacteristic yCoeffChar1 = gattService.getCharacteristic(UUID.fromString("bebc400c-c4ba-e4a6-4422-dbb176d3a537"));
					if (yCoeffChar1 != null) {
						pendingReads.add(yCoeffChar1);
					} else {
						notifyBluetoothError(10, "Y coefficients characteristic not found");
						disconnect();
						return;
					}

					BluetoothGattCharacteristic zCoeffChar1 = gattService.getCharacteristic(UUID.fromString("bebc400d-c4ba-e4a6-4422-dbb176d3a537"));
					if (zCoeffChar1 != null) {
						pendingReads.add(zCoeffChar1);
					} else {
						notifyBluetoothError(11, "Z coefficients characteristic not found");
						disconnect();
						return;
					}

					BluetoothGattCharacteristic serial = gattService.getCharacteristic(UUID.fromString("bebc400e-c4ba-e4a6-4422-dbb176d3a537"));
					if (serial != null) {
						pendingReads.add(serial);
					} else {
						notifyBluetoothError(12, "Serial characteristic not found");
						disconnect();
						return;
					}

					// Slots 2 to 4 are optional. If a slot's X characteristic is absent, none of
					// its coefficients are queued and its fields stay null, which canScan treats
					// as unavailable on mini2.
					BluetoothGattCharacteristic xCoeffChar2 = gattService.getCharacteristic(UUID.fromString("bebc400f-c4ba-e4a6-4422-dbb176d3a537"));
					if (xCoeffChar2 != null) {
						pendingReads.add(xCoeffChar2);
						BluetoothGattCharacteristic yCoeffChar2 = gattService.getCharacteristic(UUID.fromString("bebc4010-c4ba-e4a6-4422-dbb176d3a537"));
						pendingReads.add(yCoeffChar2);
						BluetoothGattCharacteristic zCoeffChar2 = gattService.getCharacteristic(UUID.fromString("bebc4011-c4ba-e4a6-4422-dbb176d3a537"));
						pendingReads.add(zCoeffChar2);
					}

					BluetoothGattCharacteristic xCoeffChar3 = gattService.getCharacteristic(UUID.fromString("bebc4012-c4ba-e4a6-4422-dbb176d3a537"));
					if (xCoeffChar3 != null) {
						pendingReads.add(xCoeffChar3);
						BluetoothGattCharacteristic yCoeffChar3 = gattService.getCharacteristic(UUID.fromString("bebc4013-c4ba-e4a6-4422-dbb176d3a537"));
						pendingReads.add(yCoeffChar3);
						BluetoothGattCharacteristic zCoeffChar3 = gattService.getCharacteristic(UUID.fromString("bebc4014-c4ba-e4a6-4422-dbb176d3a537"));
						pendingReads.add(zCoeffChar3);
					}

					BluetoothGattCharacteristic xCoeffChar4 = gattService.getCharacteristic(UUID.fromString("bebc4015-c4ba-e4a6-4422-dbb176d3a537"));
					if (xCoeffChar4 != null) {
						pendingReads.add(xCoeffChar4);
						BluetoothGattCharacteristic yCoeffChar4 = gattService.getCharacteristic(UUID.fromString("bebc4016-c4ba-e4a6-4422-dbb176d3a537"));
						pendingReads.add(yCoeffChar4);
						BluetoothGattCharacteristic zCoeffChar4 = gattService.getCharacteristic(UUID.fromString("bebc4017-c4ba-e4a6-4422-dbb176d3a537"));
						pendingReads.add(zCoeffChar4);
					}

					// Both integration times are queued together when the first exists; otherwise
					// integrationTimes keeps 65535 for slots 3 and 4.
					BluetoothGattCharacteristic integrationTime2Char = gattService.getCharacteristic(UUID.fromString("bebc4020-c4ba-e4a6-4422-dbb176d3a537"));
					if (integrationTime2Char != null) {
						pendingReads.add(integrationTime2Char);
						BluetoothGattCharacteristic integrationTime3Char = gattService.getCharacteristic(UUID.fromString("bebc4021-c4ba-e4a6-4422-dbb176d3a537"));
						pendingReads.add(integrationTime3Char);
					}

					// The calibration temperature read and the last-temperature notification are
					// set up together. Without them, calibrationTemp stays 0 and buildScannedColor
					// turns compensation off.
					BluetoothGattCharacteristic calTempChar = gattService.getCharacteristic(UUID.fromString("bebc4019-c4ba-e4a6-4422-dbb176d3a537"));
					if (calTempChar != null) {
						pendingReads.add(calTempChar);
						BluetoothGattCharacteristic lastTempChar = gattService.getCharacteristic(UUID.fromString("bebc4018-c4ba-e4a6-4422-dbb176d3a537"));
						enableCharacteristicNotification(lastTempChar);
					}

					// Both of these values are queued only when the first one exists.
					BluetoothGattCharacteristic cct1Char = gattService.getCharacteristic(UUID.fromString("bebc401c-c4ba-e4a6-4422-dbb176d3a537"));
					if (cct1Char != null) {
						pendingReads.add(cct1Char);
						BluetoothGattCharacteristic cct2Char = gattService.getCharacteristic(UUID.fromString("bebc401d-c4ba-e4a6-4422-dbb176d3a537"));
						pendingReads.add(cct2Char);
					}

					BluetoothGattCharacteristic noteChar = gattService.getCharacteristic(UUID.fromString("bebc401a-c4ba-e4a6-4422-dbb176d3a537"));
					if (noteChar != null) pendingReads.add(noteChar);

					break;
				}
				// Other services are logged and ignored; they do not stop discovery.
				default:
					Log.e(TAG, "Unknown service " + gattService.getUuid().toString());
			}
		}

		// Reached only when every required characteristic was found.
		readNextCharacteristic();
	}

	/**
	 * Sets the on-board LEDs
	 * @param ledInfo the LED value to write
	 */
	private void setLeds(final short ledInfo) {
		// Writes one unsigned byte to the trigger characteristic on the handler, and onDataWritten
		// later sees the written value. Any failure, including a missing service, is reported as
		// error 14 and disconnects.
		final UUID colorInfoServiceUUID = UUID.fromString("BEBC4000-C4BA-E4A6-4422-DBB176D3A537");
		final UUID triggerCharUUID = UUID.fromString("BEBC4003-C4BA-E4A6-4422-DBB176D3A537");
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					BluetoothGattService colorInfoService = service.getGattService(colorInfoServiceUUID);
					BluetoothGattCharacteristic triggerChar = colorInfoService.getCharacteristic(triggerCharUUID);
					triggerChar.setValue(ledInfo, 0x11, 0);  // FORMAT_UINT8
					triggerChar.setWriteType(2);
					if(!service.writeCharacteristic(triggerChar)) throw new Exception();
				} catch (Exception e) {
					Log.e(TAG, "Error setting device LEDs");
					notifyBluetoothError(14, "Error setting device LEDs");
					disconnect();
				}
			}
		});
	}

	/**
	 * Combines the measurement at scanNum with its slot's coefficients and integration time.
	 * Temperature data is attached only when calibrationTemp is positive. A device temperature
	 * more than 100 units away from it sends the delta-T warning, which is called directly and so
	 * reaches the listener before the posted onScanComplete. Example: 2500 and 2380 differ by 120,
	 * so the warning is sent, yet the color is still returned.
	 */
	private NixScannedColor buildScannedColor(int scanNum) {

		int[] dataArray = scanData.get(scanNum);
		int slot = calibrationSlots.get(scanNum);
		// startScan has already limited slots to 1 to 4, which keeps this index in range.
		int intTime = integrationTimes[slot-1];

		NixScannedColor color = null;
		switch(slot) {
			case 1:
				color = new NixScannedColor(dataArray, slot1XCoefficients, slot1YCoefficients, slot1ZCoefficients, intTime, getSerialNumber(), getDeviceTypeString(), getHardwareRevision());
				break;
			case 2:
				color = new NixScannedColor(dataArray, slot2XCoefficients, slot2YCoefficients, slot2ZCoefficients, intTime, getSerialNumber(), getDeviceTypeString(), getHardwareRevision());
				break;
			case 3:
				color = new NixScannedColor(dataArray, slot3XCoefficients, slot3YCoefficients, slot3ZCoefficients, intTime, getSerialNumber(), getDeviceTypeString(), getHardwareRevision());
				break;
			case 4:
				color = new NixScannedColor(dataArray, slot4XCoefficients, slot4YCoefficients, slot4ZCoefficients, intTime, getSerialNumber(), getDeviceTypeString(), getHardwareRevision());
				break;
			default:
				return null;
		}

		// Enable or disable temperature compensation on the scan result
		if(calibrationTemp>0) {
			int deviceTemp = scanTemps.get(scanNum);
			color.setTemperatureData(deviceTemp, calibrationTemp);
			color.setTemperatureCompensationEnabled(temperatureCompensation);

			// Check that the temperature difference between the device and calibration is within acceptable limits
			if(Math.abs(deviceTemp-calibrationTemp)>100) {
				// Temperature delta is too large, send warning
				deviceListener.onScanProgress(SCAN_STATUS_WARNING_DELTA_T, "Device dT warning: temperature out of calibration range");
			}

		} else {
			color.setTemperatureCompensationEnabled(false);
		}

		// Set the raw channel gain
		if(deviceType.equals(DeviceType.qc)) {
			// qc devices use the per-slot gain from setRawChannelGain; other types always use unit
			// gain.
			color.setRawChannelGain(getRawChannelGain(slot));
		} else {
			color.setRawChannelGain(CHANNEL_GAIN_DEFAULT);
		}

		return color;
	}

	/**
	 * Initialize a callout to the on-board color sensor
	 * @param context the current context
	 * @param bluetoothDevice the Bluetooth device to connect to
	 */
	public NixDevice(Context context, BluetoothDevice bluetoothDevice, IDeviceListener deviceListener) {
		// Both constructors start connecting at once with background locking requested, and all
		// results arrive through deviceListener.
		connect(context, bluetoothDevice.getAddress(), deviceListener, true);
	}

	public NixDevice(Context context, String bluetoothAddress, IDeviceListener deviceListener) {
		connect(context, bluetoothAddress, deviceListener, true);
	}

	/**
	 * Runs when the name is read. Compensation is switched on where
	 * canEnableTemperatureCompensation allows it, and all four slot gains are reset to unit gain,
	 * which discards any earlier setRawChannelGain values.
	 */
	@Override
	void identifyDevice(String bluetoothName) {
		super.identifyDevice(bluetoothName);

		// Enable temperature compensation and reset the channel gains
		setTemperatureCompensationEnabled(true);
		rawChannelGains = new ArrayList<double[]>();
		rawChannelGains.add(CHANNEL_GAIN_DEFAULT);
		rawChannelGains.add(CHANNEL_GAIN_DEFAULT);
		rawChannelGains.add(CHANNEL_GAIN_DEFAULT);
		rawChannelGains.add(CHANNEL_GAIN_DEFAULT);
	}

	/**
	 * Starts a color scan (or sequence of color scans) according to the provided scan slot(s)
	 * @param scanSlots ArrayList of scan slots to use (1 to 4)
	 * @param withAmbient set to TRUE to enable an initial ambient light scan
	 */
	private void startScan(ArrayList<Integer> scanSlots, Boolean withAmbient) {
		// Requires the ready state and throws otherwise. It resets the per-scan lists and rejects
		// the whole request at the first slot that is outside 1 to 4 or refused by canScan. It
		// then starts with the ambient measurement, which advanceScan later discards, or with the
		// first color measurement.
		if(connectionState!=ConnectionState.ready)
			throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

		// Clear out the previous scans and set the slots to those requested
		scanData = new ArrayList<int[]>();
		calibrationSlots = new ArrayList<Integer>();
		scanTemps = new ArrayList<Integer>();

		// Make sure all of the requested calibration slots are ready
		for(Integer slot : scanSlots) {
			if(slot<1 || slot>4) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						deviceListener.onScanProgress(NixDevice.SCAN_STATUS_ERROR_CALIBRATION_INVALID, "Invalid calibration slot");
					}
				});
				// An early return leaves connectionState at ready, so a corrected request can be
				// made straight away.
				return;
			}

			if(!canScan(slot)) {
				final int slotNumber = slot;
				handler.post(new Runnable() {
					@Override
					public void run() {
						deviceListener.onScanProgress(NixDevice.SCAN_STATUS_ERROR_CALIBRATION_UNAVAILABLE, String.format(Locale.CANADA, "Calibration slot %d unavailable", slotNumber));
					}
				});
				return;
			}
			// Slots are kept in request order, which is the order in which they are measured.
			calibrationSlots.add(slot);
		}

		// Scan all requested slots or start with an ambient scan
		if(withAmbient) startAmbientScan();
		else startColorScan();

	}

}
