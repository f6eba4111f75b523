/*
 * Drives a Bluetooth LE spectral sensor by writing command payloads to one characteristic and
 * tracking replies with a pendingCommand and a connectionState. Connecting initializes this
 * class's state. Service discovery queues the name, device-information and battery reads and
 * subscribes to the spectral service notifications; if a required characteristic is missing, it
 * raises a numbered Bluetooth error and disconnects. The device answers each command on a
 * scan-status or setting-status notification, which starts a batch of reads into pendingReads;
 * when the batch drains, finishPendingCommand delivers the result or starts the next step. An
 * unlock write and two queued setting reads come before onDeviceReady, and the scan, setting and
 * calibration commands throw unless the state is ready.
 */
package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Fields such as connectionState, service, handler, pendingReads, context and serialNumber are
 * inherited from the base class, which this class shares with its command state machine.
 */
public class NixSpectroDevice extends NixDeviceCommon {

    //region Constants
    /**
     * API Unlock payload
     */
    private final static byte[] UNLOCK_PAYLOAD = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final static String TAG = NixSpectroDevice.class.getSimpleName();
    /**
     * Indicates a field calibration completed successfully.
     */
    public static final int FIELD_CAL_SUCCESS = 0;     // Indicates a field calibration completed successfully.
    /**
     * Indicates a spectral scan failed
     */
    public static final int FIELD_CAL_SCAN_ERROR = 1;   // Indicates a spectral scan failed
    /**
     * Indicates a time sync error occurred during field calibration
     */
    public static final int FIELD_CAL_TIME_ERROR = 2;   // Indicates a time sync error occurred during field calibration
    /**
     * Indicates a setting sync error occurred during field calibration
     */
    public static final int FIELD_CAL_SYNC_ERROR = 3;   // Indicates a setting sync error occurred during field calibration
    /**
     * Indicates the field calibration scan failed because of low battery
     */
    public static final int FIELD_CAL_POWER_ERROR = 4;  // Indicates the field calibration scan failed because of low battery
    //endregion Constants

    //region Scan Status Codes

    /**
     * Device has started transferring spectral data
     */
    public static final int SCAN_STATUS_SPECTRAL_DATA_TRANSFER = 0;
    /**
     * Spectral data transfer completed; remaining queued scan commands will run
     */
    public static final int SCAN_STATUS_NEXT_SCAN = 1;
    /**
     * Scan did not complete due to low battery
     */
    public static final int SCAN_STATUS_LOW_POWER_ERROR = 3;
    /**
     * Scan finished with an unknown error according to the device
     */
    public static final int SCAN_STATUS_UNKNOWN_ERROR = 4;
    /**
     * Scan did not run as the given target is not supported by the hardware
     */
    public static final int SCAN_STATUS_MODE_ERROR = 5;
    /**
     * Scan did not run because no targets were specified
     */
    public static final int SCAN_STATUS_EMPTY_MODE_ERROR = 6;
    //endregion

    //region Properties
    /**
     * True when the device exposes separate M0/M1/M2 data characteristics
     */
    private boolean multiScanSupported;
    /**
     * Receives field calibration results; runFieldCalibration refuses to start without it, and
     * notifyBluetoothError also forwards errors here.
     */
    private ISpectroCalibrationListener calibrationListener;
    /**
     * Loaded from setting key 8195 by applySettingResponse during initialization, then increased
     * by one in onScanCompleted for each completed scan status.
     */
    private int scanCount;
    /**
     * Manages the setting keys queued for reading
     */
    private ArrayDeque<Short> settingQueue;
    /**
     * Scan modes still to run; startNextScan peeks and finishPendingCommand polls the tail, so
     * legacy devices run queued modes last-added first, while multi-scan devices hold a single na
     * entry.
     */
    private ArrayDeque<ScanModeCompat> scanModeQueue;
    /**
     * Optional; when set, receives every finished get or set setting and every Bluetooth error.
     */
    private ISpectroSettingListener settingListener;
    /**
     * The command awaiting a device reply; both status handlers switch on it to decide what a
     * notification means, and it returns to none when a command finishes or fails.
     */
    private CommandCode pendingCommand = CommandCode.none;
    /**
     * Used to read individual setting response characteristics
     */
    private ArrayList<String> settingCharacteristicUuids;
    /**
     * Characteristics read after a completed scan status; initSpectralBuffers rebuilds the list
     * and addScanModeCharacteristic extends it for each requested mode.
     */
    private ArrayList<String> spectralCharacteristicUuids;
    /**
     * A fresh object for each setting, calibration or sync command; the three setting reads fill
     * its key, value and index before finishPendingCommand hands it on.
     */
    private NixSpectroSetting pendingSetting;
    /**
     * Taken from the first byte of each battery read; an empty payload keeps the previous value
     * but still notifies the listener.
     */
    private int batteryStatus;
    /**
     * One result per requested mode, created in startScanModes; the temperature, white-tile,
     * compensation, scan-mode and reflectance handlers all write into these entries before
     * onScanComplete delivers them.
     */
    private EnumMap<ScanModeCompat, NixScannedSpectralData> spectralDataByMode;
    /**
     * Set by notifyDeviceReady; while it is false, an empty setting queue starts the note check,
     * so setting replies after initialization do not run the check again.
     */
    boolean deviceInitialized;
    /**
     * First step of the readiness check once the setting queue drains: a valid loadNoteAsync
     * result reports ready, otherwise the API lock is checked through initListener.
     */
    private final BooleanCallback fallbackInitListener = new BooleanCallback() {
        @Override
        public void onResult(boolean isValid) {
            if (isValid) {
                notifyDeviceReady();
            } else {
                checkApiLockAsync(initListener);
            }
        }
    };
    /**
     * Second step: a failed API lock check ends the connection through disconnectAndLock instead
     * of reporting ready.
     */
    private final BooleanCallback initListener = new BooleanCallback() {
        @Override
        public void onResult(boolean isValid) {
            if (isValid) {
                notifyDeviceReady();
            } else {
                disconnectAndLock();
            }
        }
    };
    //endregion Properties

    //region Device Metadata

    /**
     * Verifies the specified mode is supported by the spectral hardware.
     *
     * @param mode The scan mode to check.
     * @return True if the mode is supported, otherwise false
     */
    public boolean isScanModeSupported(ScanModeCompat mode) {
        // Only the spectro2 device type can scan: M0 and M1 always, M2 only when all three
        // per-mode data characteristics were found, and na never. Because this throws when the
        // device is not ready, runSpectralScan has the same precondition.
        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");
        switch (deviceType) {
            case spectro2:
                switch (mode) {
                    case M0:
                    case M1:
                        return true;
                    case M2:
                        return multiScanSupported;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Returns the device's scan count, read on connection and incremented after each completed scan.
     *
     * @return The scan count, represented in the device object.
     */
    public int getScanCount() {
        return scanCount;
    }

    /**
     * Must be set before runFieldCalibration, which throws a RuntimeException otherwise.
     */
    public void setSpectroCalibrationListener(ISpectroCalibrationListener spectroCalibrationListener) {
        this.calibrationListener = spectroCalibrationListener;
    }

    //endregion Device Metadata

    //region Device Commands

    public void setSpectroSettingListener(ISpectroSettingListener spectroSettingListener) {
        this.settingListener = spectroSettingListener;
    }

    //endregion Device Commands

    //region Public API

    public enum ScanModeCompat {
        /**
         * Each mode carries its value, stored in results, and the device code from LegacyScanMode,
         * which scan commands send and the scan-mode characteristic returns; for example, M0 has
         * value 0x00 but sends 0x02.
         */
        M0("M0", (byte) 0x00, LegacyScanMode.modeM0.legacyCode),
        M1("M1", (byte) 0x01, LegacyScanMode.modeM1.legacyCode),
        M2("M2", (byte) 0x02, LegacyScanMode.modeM2.legacyCode),
        /**
         * -1 in both fields equals LegacyScanMode.na's 0xFF as a signed byte; na is the single
         * multi-scan queue entry and selects the shared legacy data characteristic.
         */
        na("N/A", (byte) -1, (byte) -1);

        public final byte value;
        final byte legacyValue;
        public final String name;

        ScanModeCompat(String name, byte code, byte legacyValue) {
            this.name = name;
            this.value = code;
            this.legacyValue = legacyValue;
        }

        /**
         * Linear search that falls back to na for any unmatched byte; for example, 0x03 gives M2,
         * while 0x00 gives na because no mode here uses that code.
         */
        static public ScanModeCompat findByLegacyValue(byte value) {
            for (ScanModeCompat mode : ScanModeCompat.values()) {
                if (mode.legacyValue == value) {
                    return mode;
                }
            }
            return ScanModeCompat.na;
        }

        /**
         * Same search over value; any byte other than 0x00 to 0x02 gives na.
         */
        static public ScanModeCompat findByValue(byte value) {
            for (ScanModeCompat mode : ScanModeCompat.values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return ScanModeCompat.na;
        }
    }

    /**
     * Sends a scan command and attempts to retrieve the measurement data
     *
     * @param modes The scan modes to measure.
     * @return True if the scan command was sent; false if the command fails and the device remains in a ready state.
     */
    public boolean runSpectralScan(ScanModeCompat... modes) {
        // The empty check comes first because EnumSet.copyOf throws on an empty plain collection.
        // copyOf also drops duplicates and orders by declaration, so (M1, M0, M1) becomes {M0,
        // M1}, and a null element throws NullPointerException.
        if (modes == null || modes.length == 0) {
            reportEmptyModeError();
            return false;
        }
        return this.startScanModes(EnumSet.copyOf(Arrays.asList(modes)));
    }

    /**
     * Reads the specified setting, returning the result via ISpectroSettingListener.onSettingUpdated()
     */
    public boolean getSetting(Short characteristicIndex) {
        // Passes no length, so the command is three bytes: the getSetting code and the key's two
        // bytes.
        return sendGetSetting(characteristicIndex, null);
    }

    /**
     * Sets the specified setting to the given value. The result is sent to ISpectroSettingListener.onSettingUpdated()
     *
     * @param characteristicIndex Setting characteristic def/idx to write
     * @param value               The value to set
     */
    public boolean setSetting(Short characteristicIndex, short value) {
        // Payload order is the command code, the key's lowByte then highByte, two zero index
        // bytes, then the value's lowByte and highByte, seven bytes in all; the reply arrives on
        // the setting-status notification.
        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        pendingSetting = new NixSpectroSetting();
        pendingCommand = CommandCode.setSetting;
        // dataTransfer blocks other commands until the setting reads finish and
        // readNextCharacteristic sets ready again.
        connectionState = ConnectionState.dataTransfer;

        return writeCommand(new byte[]{
                pendingCommand.code,
                NixUtils.lowByte(characteristicIndex),
                NixUtils.highByte(characteristicIndex),
                0x00,
                0x00,
                NixUtils.lowByte(value),
                NixUtils.highByte(value)
        });
    }

    /**
     * Sets the specified setting to the given value. The result is sent to ISpectroSettingListener.onSettingUpdated()
     *
     * @param characteristicIndex The setting characteristic def/idx to write
     * @param value               The value to set
     */
    public boolean setSetting(Short characteristicIndex, boolean value) {
        // The (byte) cast selects the byte overload, so true is sent as one value byte 1 and false
        // as 0.
        return setSetting(characteristicIndex, (byte) (value ? 1 : 0));
    }

    /**
     * Sets the specified setting to the given value. The result is sent to ISpectroSettingListener.onSettingUpdated()
     *
     * @param characteristicIndex The setting characteristic def/idx to write
     * @param value               The value to set
     */
    public boolean setSetting(Short characteristicIndex, byte value) {
        // Same as the short overload but with a single value byte, so the payload is six bytes.
        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        pendingSetting = new NixSpectroSetting();
        pendingCommand = CommandCode.setSetting;
        connectionState = ConnectionState.dataTransfer;

        return writeCommand(new byte[]{
                pendingCommand.code,
                NixUtils.lowByte(characteristicIndex),
                NixUtils.highByte(characteristicIndex),
                0x00,
                0x00,
                value
        });
    }

    //endregion Public API

    /**
     * Runs a field calibration on the device
     *
     * @param cartridgeQrCodeContents Must match the last five characters of the device serial number
     * @return True if the command was sent; false if the command fails and the device remains in a ready state.
     */
    public boolean runFieldCalibration(String cartridgeQrCodeContents) {
        // Calibration takes three device round trips on the setting-status notification: this scan
        // command, then sendCalibrationTime, then sendSettingsSync, with connectionState telling
        // onSettingStatusCommand which step replied.
        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        if (calibrationListener == null)
            throw new RuntimeException("ISpectroCalibrationListener not set on device. Call NixSpectroDevice.setCalibrationListener() before calling NixSpectroDevice.runFieldCalibration()");

        // A mismatch returns false with no listener callback; the whole QR string must equal the
        // last five serial characters, so serial 0012345678 needs exactly 45678.
        if (!serialSuffixMatches(cartridgeQrCodeContents))
            return false;

        byte[] qrBytes;
        // StandardCharsets exists from API 19; older releases look the charset up by name, which
        // declares the checked exception.
        if (Build.VERSION.SDK_INT >= 19) {
            qrBytes = cartridgeQrCodeContents.getBytes(StandardCharsets.US_ASCII);
        } else {
            try {
                qrBytes = cartridgeQrCodeContents.getBytes("US-ASCII");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
        }

        pendingSetting = new NixSpectroSetting();
        pendingCommand = CommandCode.startFieldCalibration;
        // scanningColor marks the first step, so onSettingStatusCommand treats the next reply as
        // the calibration scan result.
        connectionState = ConnectionState.scanningColor;

        // The payload is the command code followed by the ASCII bytes; five characters give six
        // bytes.
        byte[] bytes = new byte[1 + qrBytes.length];
        bytes[0] = pendingCommand.code;
        System.arraycopy(qrBytes, 0, bytes, 1, qrBytes.length);
        return writeCommand(bytes);
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    /**
     * Handles a scan status notification for the pending command.
     */
    private void onScanStatusCommand(byte statusCode) {
        // Only a running scan expects this notification; any other pending command is logged and
        // cleared, and connectionState is left as it is.
        switch (pendingCommand) {

            case startScan:
                // A completed status starts the data reads; any other status ends the scan through
                // reportScanError.
                if (NixScannedSpectralData.wasScanCompleted(statusCode)) {
                    onScanCompleted(statusCode);
                } else {
                    reportScanError(statusCode);
                }
                break;

            default:
                Log.e(TAG, "Unhandled command: handleScanStatusNotification(" + pendingCommand.code + ")");
                pendingCommand = CommandCode.none;
                break;
        }
    }

    //region Initialization

    /**
     * Handles a setting status notification for the pending command.
     */
    private void onSettingStatusCommand(byte statusCode) {
        // One notification serves every setting-style command, so the status byte's meaning
        // depends on pendingCommand and, for calibration, on connectionState; each branch that
        // checks it treats 1 as success.
        switch (pendingCommand) {

            case syncSettings:
                // The sync is the last calibration step, so the state returns to ready before the
                // listener hears the outcome; a failure status appears in the message as two hex
                // digits, such as 0x05.
                pendingCommand = CommandCode.none;
                connectionState = ConnectionState.ready;
                if (statusCode == 1) {
                    if (calibrationListener != null) {
                        final String message = context.getString(R.string.field_cal_complete);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                calibrationListener.onFieldCalibrationStatus(FIELD_CAL_SUCCESS, message);
                            }
                        });
                    }
                } else {
                    if (calibrationListener != null) {
                        final String message = context.getString(R.string.field_cal_sync_error_2, String.format(Locale.CANADA, "0x%02X", statusCode));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                calibrationListener.onFieldCalibrationStatus(FIELD_CAL_SYNC_ERROR, message);
                            }
                        });
                    }
                }
                break;

            case getSetting:
            case setSetting:
                // On success the key, value and index characteristics are read back; on failure
                // nothing is read, so finishPendingCommand delivers the empty pendingSetting
                // straight away.
                if (statusCode == 1) {
                    subscribeSettingNotifications();
                } else {
                    connectionState = ConnectionState.ready;
                    finishPendingCommand();
                }
                break;

            case deviceUnlock:
                if (statusCode == 1) {
                    // A successful unlock starts the initialization setting reads on the handler;
                    // any other status drops the connection through disconnectAndLock. Either way
                    // the unlock stops being the pending command.
                    resumeSettingQueue();
                } else {
                    disconnectAndLock();
                }
                pendingCommand = CommandCode.none;
                break;

            case startFieldCalibration:
                // errorCode is final so the posted Runnable can capture it, which is why it is
                // only assigned in the branch that uses it.
                final int errorCode;
                // The state goes to ready before any follow-up because sendCalibrationTime and
                // sendSettingsSync throw unless ready; the saved previous state still tells which
                // step this reply answers.
                ConnectionState prevCxnState = connectionState;
                connectionState = ConnectionState.ready;
                switch (prevCxnState) {
                    case scanningColor:
                        // Scan accepted: the phone's current time is written next; if that command
                        // cannot be built, calibration ends with FIELD_CAL_TIME_ERROR.
                        if (statusCode == 0x01) {
                            if (!sendCalibrationTime()) {
                                final String error = context.getString(R.string.field_cal_time_error_1);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        calibrationListener.onFieldCalibrationStatus(FIELD_CAL_TIME_ERROR, error);
                                    }
                                });
                                pendingCommand = CommandCode.none;
                            }
                        } else {
                            final String error = context.getString(R.string.field_cal_scan_error, String.format(Locale.CANADA, "0x%02X", statusCode));
                            // A failed scan is reported as FIELD_CAL_POWER_ERROR when
                            // isPowerStateLow accepts the status byte, otherwise as
                            // FIELD_CAL_SCAN_ERROR.
                            errorCode = NixScannedSpectralData.isPowerStateLow(statusCode) ? FIELD_CAL_POWER_ERROR : FIELD_CAL_SCAN_ERROR;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    calibrationListener.onFieldCalibrationStatus(errorCode, error);
                                }
                            });
                            pendingCommand = CommandCode.none;
                        }
                        break;
                    case dataTransfer:
                        // Time write accepted: the settings sync follows, and its reply lands in
                        // the syncSettings case.
                        if (statusCode == 1) {
                            if (!sendSettingsSync()) {
                                final String error = context.getString(R.string.field_cal_sync_error_1);
                                if (calibrationListener != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            calibrationListener.onFieldCalibrationStatus(FIELD_CAL_SYNC_ERROR, error);
                                        }
                                    });
                                }
                                pendingCommand = CommandCode.none;
                            }
                        } else {
                            // The device rejected the time step, so the status byte goes into the
                            // message and calibration ends.
                            final String error = context.getString(R.string.field_cal_time_error_2, String.format(Locale.CANADA, "0x%02X", statusCode));
                            if (calibrationListener != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        calibrationListener.onFieldCalibrationStatus(FIELD_CAL_TIME_ERROR, error);
                                    }
                                });
                            }
                            pendingCommand = CommandCode.none;
                        }
                        break;
                }
                break;
            default:
                // A notification with no matching command is logged and clears pendingCommand.
                Log.e(TAG, "Unhandled command: handleSettingStatusNotification(" + pendingCommand.code + ")");
                pendingCommand = CommandCode.none;
                break;
        }
    }

    /**
     * Unlocks the device once the connection is ready.
     */
    @Override
    void onReady() {
        // The unlock write follows the base readiness handling; its reply on the setting-status
        // notification starts the initialization reads.
        super.onReady();
        sendUnlockCommand();
    }

    /**
     * Both constructors call this. The base connection starts first, then this class's
     * per-connection flags, setting characteristics and queues are set.
     */
    @Override
    void connect(Context context, String address, IDeviceListener listener, boolean autoConnect) {
        super.connect(context, address, listener, autoConnect);

        deviceInitialized = false;
        multiScanSupported = false;
        // onDataRead maps these three characteristics to the pending setting's key, value and
        // index, and subscribeSettingNotifications reads them in this order.
        settingCharacteristicUuids = new ArrayList<>();
        settingCharacteristicUuids.add("72d51301-b0da-4368-952f-dd2a64db5b61");
        settingCharacteristicUuids.add("72d51302-b0da-4368-952f-dd2a64db5b61");
        settingCharacteristicUuids.add("72d51303-b0da-4368-952f-dd2a64db5b61");
        settingQueue = new ArrayDeque<>();
        // Initialization reads these keys first in, first out: 8451, which applySettingResponse
        // stores as note, then 8195, stored as scanCount.
        settingQueue.add((short) 8451);
        settingQueue.add((short) 8195);
        scanModeQueue = new ArrayDeque<>();
    }

    /**
     * Interpret services and stores them for consumption.
     */
    @Override
    void onServicesDiscovered(List<BluetoothGattService> services) {
        // Each required characteristic is queued for reading or registered for notification; a
        // missing one raises its numbered Bluetooth error, disconnects and returns before any read
        // starts.
        super.onServicesDiscovered(services);
        if (services == null) {
            return;
        }

        for (BluetoothGattService service : services) {
            String uuid = service.getUuid().toString();
            switch (uuid) {
                // Standard Generic Access service; only the device name is read.
                case "00001800-0000-1000-8000-00805f9b34fb": {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        pendingReads.add(characteristic);
                    } else {
                        notifyBluetoothError(1, "Name characteristic not found");
                        disconnect();
                        return;
                    }
                }
                break;
                // Standard Device Information service: the hardware, firmware and software
                // revisions, manufacturer and serial number are all required, each with its own
                // error code.
                case "0000180a-0000-1000-8000-00805f9b34fb": {
                    BluetoothGattCharacteristic sHardwareRevision = service.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                    if (sHardwareRevision != null) {
                        pendingReads.add(sHardwareRevision);
                    } else {
                        notifyBluetoothError(3, "H/W revision characteristic not found");
                        disconnect();
                        return;
                    }
                    BluetoothGattCharacteristic sFirmwareRevision = service.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
                    if (sFirmwareRevision != null) {
                        pendingReads.add(sFirmwareRevision);
                    } else {
                        notifyBluetoothError(4, "F/W revision characteristic not found");
                        disconnect();
                        return;
                    }
                    BluetoothGattCharacteristic sSoftwareRevision = service.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                    if (sSoftwareRevision != null) {
                        pendingReads.add(sSoftwareRevision);
                    } else {
                        notifyBluetoothError(5, "S/W revision characteristic not found");
                        disconnect();
                        return;
                    }
                    BluetoothGattCharacteristic sManufacturerName = service.getCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"));
                    if (sManufacturerName != null) {
                        pendingReads.add(sManufacturerName);
                    } else {
                        notifyBluetoothError(6, "Manufacturer info characteristic not found");
                        disconnect();
                        return;
                    }
                    BluetoothGattCharacteristic sSerialNumber = service.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
                    if (sSerialNumber != null) {
                        pendingReads.add(sSerialNumber);
                    } else {
                        notifyBluetoothError(12, "Serial number characteristic not found");
                        disconnect();
                        return;
                    }
                }
                break;
                // Standard Battery service: the level is both subscribed and read, so onDataRead
                // gets the first value as well as later changes.
                case "0000180f-0000-1000-8000-00805f9b34fb": {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        enableCharacteristicNotification(characteristic);
                        pendingReads.add(characteristic);
                    } else {
                        notifyBluetoothError(2, "Battery characteristic not found");
                        disconnect();
                        return;
                    }
                }
                break;
                // In the spectral service, the first characteristic carries the USB state and is
                // read now; the scan-status, color-data and setting-status characteristics are
                // only subscribed, since their values come in reply to commands.
                case "72d51000-b0da-4368-952f-dd2a64db5b61": {
                    final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("72d51001-b0da-4368-952f-dd2a64db5b61"));
                    if (characteristic != null) {
                        enableCharacteristicNotification(characteristic);
                        pendingReads.add(characteristic);
                        final BluetoothGattCharacteristic sNotifyIrridiance = service.getCharacteristic(UUID.fromString("72d511fe-b0da-4368-952f-dd2a64db5b61"));
                        if (sNotifyIrridiance != null) {
                            enableCharacteristicNotification(sNotifyIrridiance);
                            final BluetoothGattCharacteristic sNotifyColorData = service.getCharacteristic(UUID.fromString("72d512ff-b0da-4368-952f-dd2a64db5b61"));
                            if (sNotifyColorData != null) {
                                enableCharacteristicNotification(sNotifyColorData);
                                final BluetoothGattCharacteristic SETTING_STATUS = service.getCharacteristic(UUID.fromString("72d513ff-b0da-4368-952f-dd2a64db5b61"));
                                if (SETTING_STATUS != null) {
                                    this.enableCharacteristicNotification(SETTING_STATUS);
                                    // Multi-scan needs all three per-mode data characteristics; if
                                    // any one is absent, the device is driven in legacy mode, one
                                    // scan per mode.
                                    multiScanSupported = service.getCharacteristic(UUID.fromString("72d51106-b0da-4368-952f-dd2a64db5b61")) != null
                                            && service.getCharacteristic(UUID.fromString("72d51107-b0da-4368-952f-dd2a64db5b61")) != null
                                            && service.getCharacteristic(UUID.fromString("72d51108-b0da-4368-952f-dd2a64db5b61")) != null;
                                    if (multiScanSupported) {
                                        Log.i(TAG, "Device supports fast multi-scan mode");
                                    } else {
                                        Log.i(TAG, "Device supports legacy scan mode only");
                                    }
                                } else {
                                    notifyBluetoothError(17, "Error registering setting status notification");
                                    disconnect();
                                    return;
                                }
                            } else {
                                notifyBluetoothError(8, "Error registering color data notification");
                                disconnect();
                                return;
                            }
                        } else {
                            notifyBluetoothError(16, "Error registering spectral data notification");
                            disconnect();
                            return;
                        }
                    } else {
                        notifyBluetoothError(7, "Error registering USB notification");
                        disconnect();
                        return;
                    }
                }
                break;
                // Services not listed here are logged and ignored.
                default:
                    Log.i(TAG, "Found, but did not read service " + service.getUuid().toString());
                    break;
            }
        }
        // Starts draining pendingReads; when it is empty, readNextCharacteristic sets the state to
        // ready.
        readNextCharacteristic();
    }

    //endregion Initialization

    //region Serial Numbers

    private boolean serialSuffixMatches(String sn) {
        // A null, empty or shorter-than-five serial is rejected before the suffix is taken, so
        // substring never gets a negative start; a ten-character serial compares characters 5 to
        // 9.
        return serialNumber != null && !serialNumber.isEmpty() && serialNumber.length() >= 5
                && sn.contentEquals(serialNumber.substring(serialNumber.length() - 5));
    }

    /**
     * Parses the QR text as a JSON object and prefers p_serial over serial, returning an empty
     * string when neither exists; for example, {"serial":"X1"} gives X1. Malformed JSON or a
     * non-object still throws from Gson, and a missing Gson library is rethrown as a
     * RuntimeException.
     */
    public static String serialNumberForQrCode(String qrCodeContents) {
        try {
            JsonObject json = JsonParser.parseString(qrCodeContents).getAsJsonObject();
            JsonElement serial = json.get("p_serial");
            if (serial == null) {
                serial = json.get("serial");
            }
            return serial != null ? serial.getAsString() : "";
        } catch (NoClassDefFoundError e) {
            throw new RuntimeException("Unable to resolve Gson dependency. Make sure to declare this dependency in the app level build.gradle file");
        }
    }

    //endregion Serial Numbers

    //region NixDeviceCommon Communication

    @Override
    void onDataRead(String characteristicUuid, Intent intent) {
        // Dispatches each received value by characteristic UUID; the status-style characteristics
        // treat a missing or empty payload as 0.
        super.onDataRead(characteristicUuid, intent);

        final byte[] data = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
        switch (characteristicUuid) {
            case "00002a00-0000-1000-8000-00805f9b34fb":
                // A missing name becomes an empty string, so identifyDevice always gets a non-null
                // value.
                name = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                if (name == null) {
                    name = "";
                }
                identifyDevice(name);
                break;
            case "00002a19-0000-1000-8000-00805f9b34fb":
                // Only the first byte is used, and the listener is notified even when the payload
                // is empty.
                if (data != null && data.length > 0) {
                    batteryStatus = data[0];
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deviceListener.onBatteryChanged();
                    }
                });
                break;
            case "72d51001-b0da-4368-952f-dd2a64db5b61":
                if (data == null || data.length == 0) {
                    return;
                }

                // Any non-zero first byte means USB is connected; the listener is not told while
                // still connecting, so the initial read during setup stays silent.
                usbConnected = data[0] != 0;
                if (connectionState != ConnectionState.connecting) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deviceListener.onUsbConnectionChanged();
                        }
                    });
                }
                break;
            case "00002a25-0000-1000-8000-00805f9b34fb":
                serialNumber = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a26-0000-1000-8000-00805f9b34fb":
                firmwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a28-0000-1000-8000-00805f9b34fb":
                softwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a27-0000-1000-8000-00805f9b34fb":
                hardwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a29-0000-1000-8000-00805f9b34fb":
                manufacturer = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            // Spectral Data
            case "72d51103-b0da-4368-952f-dd2a64db5b61":
                appendSpectralData(data);
                break;
            case "72d51101-b0da-4368-952f-dd2a64db5b61":
                handleSpectralData(ScanModeCompat.na, data);
                break;
            case "72d511fe-b0da-4368-952f-dd2a64db5b61":
                // An empty status is passed on as 0.
                onScanStatusCommand(data == null || data.length <= 0 ? 0 : data[0]);
                break;
            // These are the per-mode data characteristics on multi-scan devices; 1101 is the
            // single legacy one, where handleSpectralData takes the mode from the queue instead.
            case "72d51106-b0da-4368-952f-dd2a64db5b61":
                handleSpectralData(ScanModeCompat.M0, data);
                break;
            case "72d51107-b0da-4368-952f-dd2a64db5b61":
                handleSpectralData(ScanModeCompat.M1, data);
                break;
            case "72d51108-b0da-4368-952f-dd2a64db5b61":
                handleSpectralData(ScanModeCompat.M2, data);
                break;
            case "72d513ff-b0da-4368-952f-dd2a64db5b61":
                onSettingStatusCommand(data == null || data.length <= 0 ? 0 : data[0]);
                break;
            case "72d51102-b0da-4368-952f-dd2a64db5b61":
                storeScanMode(data == null || data.length <= 0 ? 0 : data[0]);
                break;
            case "72d51104-b0da-4368-952f-dd2a64db5b61":
                // For the white-tile and temperature-compensation flags, any non-zero first byte
                // enables the flag on every current result.
                setWhiteTileEnabled(data != null && data.length > 0 && data[0] != 0x00);
                break;
            case "72d51105-b0da-4368-952f-dd2a64db5b61":
                setTemperatureCompensation(data != null && data.length > 0 && data[0] != 0x00);
                break;
            // The three setting characteristics fill the pending setting; a value that arrives
            // with no setting pending is dropped.
            case "72d51301-b0da-4368-952f-dd2a64db5b61":
                if (pendingSetting != null) {
                    pendingSetting.key = NixUtils.bytesToShort(data);
                }
                break;
            case "72d51302-b0da-4368-952f-dd2a64db5b61":
                if (pendingSetting != null) {
                    pendingSetting.value = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                }
                break;
            case "72d51303-b0da-4368-952f-dd2a64db5b61":
                if (pendingSetting != null) {
                    pendingSetting.index = NixUtils.bytesToShort(data);
                }
                break;
            default:
                Log.d(TAG, "Read, but discarding data for uuid = " + characteristicUuid);
                break;
        }
    }

    /**
     * Once all queued reads are done, completes the pending command
     */
    @Override
    void readNextCharacteristic() {
        // An empty queue after the base step means the batch (discovery, setting reads or spectral
        // reads) is complete, so the state returns to ready and the pending command is finished.
        super.readNextCharacteristic();
        if (pendingReads.isEmpty()) {
            connectionState = ConnectionState.ready;
            finishPendingCommand();
        }
    }
    //endregion NixDeviceCommon Communication

    //region Commands

    public NixSpectroDevice(Context context, BluetoothDevice device, IDeviceListener listener) {
        // Both constructors connect with autoConnect set to true.
        connect(context, device.getAddress(), listener, true);
    }

    public NixSpectroDevice(Context context, String address, IDeviceListener listener) {
        connect(context, address, listener, true);
    }

    /**
     * Given a length, the command grows from three to five bytes, with the length written lowByte
     * then highByte after the key.
     */
    private boolean sendGetSetting(Short characteristicIndex, Short length) {
        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        // The null check runs after the state check, so a null key on a busy device still throws
        // the not-ready error.
        Objects.requireNonNull(characteristicIndex, "Cannot write to a setting with a null key");

        pendingSetting = new NixSpectroSetting();
        pendingCommand = CommandCode.getSetting;
        connectionState = ConnectionState.dataTransfer;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(pendingCommand.code);
        stream.write(NixUtils.lowByte(characteristicIndex));
        stream.write(NixUtils.highByte(characteristicIndex));
        if (length != null) {
            stream.write(NixUtils.lowByte(length));
            stream.write(NixUtils.highByte(length));
        }

        return writeCommand(stream.toByteArray());
    }

    /**
     * Builds a setSetting command for key 8194 with index 0 and the current epoch time in
     * milliseconds as an 8-byte little-endian long, 13 bytes in all.
     */
    private boolean sendCalibrationTime() {
        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        //  System time in ms
        final int INT64_BYTES = 8;

        ByteBuffer utc = ByteBuffer.allocate(INT64_BYTES);
        utc.order(ByteOrder.LITTLE_ENDIAN)
                .putLong(System.currentTimeMillis());
        ByteArrayOutputStream timeCommand = new ByteArrayOutputStream();
        timeCommand.write(CommandCode.setSetting.code);
        timeCommand.write(NixUtils.lowByte((short) 8194));
        timeCommand.write(NixUtils.highByte((short) 8194));
        // The catch is required because write(byte[]) declares IOException; it turns the exception
        // into a false return.
        try {
            timeCommand.write(new byte[]{
                    0x00, // Index l
                    0x00  // Index h
            });
            timeCommand.write(utc.array());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // pendingCommand stays startFieldCalibration and the state becomes dataTransfer, so
        // onSettingStatusCommand recognizes the reply as the time step.
        connectionState = ConnectionState.dataTransfer;
        pendingCommand = CommandCode.startFieldCalibration;

        return writeCommand(timeCommand.toByteArray());
    }

    /**
     * Sends the settings sync command that finishes a field calibration.
     */
    private boolean sendSettingsSync() {
        // A one-byte command; its reply arrives under syncSettings, which reports the final
        // calibration outcome.
        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        connectionState = ConnectionState.dataTransfer;
        pendingSetting = new NixSpectroSetting();
        pendingCommand = CommandCode.syncSettings;
        return writeCommand(new byte[]{
                pendingCommand.code
        });
    }

    /**
     * Sends one scan for the mode at the tail of the queue. The mode stays queued until
     * finishPendingCommand removes it after its data is read, and an empty queue returns false
     * without sending.
     */
    private boolean startNextScan() {
        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        if (scanModeQueue == null || scanModeQueue.isEmpty()) {
            Log.i(TAG, "No remaining queued operations");
            return false;
        }

        ScanModeCompat peekLast = scanModeQueue.peekLast();

        ByteArrayOutputStream scanCommand = new ByteArrayOutputStream();
        pendingCommand = CommandCode.startScan;
        scanCommand.write(pendingCommand.code);
        // A mode scan adds that mode's device code, so M2 sends 0x03; the multi-scan na entry
        // sends only the scan code.
        switch (peekLast) {
            case M0:
            case M1:
            case M2:
                scanCommand.write(peekLast.legacyValue);
                break;
            default:
                break;
        }
        // scanningColor holds off other commands until the scan status arrives.
        connectionState = ConnectionState.scanningColor;
        return writeCommand(scanCommand.toByteArray());
    }

    /**
     * Every mode is validated before any buffer is reset, so a rejected request leaves the
     * previous results and queue untouched.
     */
    private boolean startScanModes(EnumSet<ScanModeCompat> modes) {
        if (modes.isEmpty()) {
            reportEmptyModeError();
            return false;
        }

        for (ScanModeCompat mode : modes) {
            if (!isScanModeSupported(mode)) {
                reportModeError(mode);
                return false;
            }
        }

        // Replaces the previous scan's characteristic list, results and queue.
        initSpectralBuffers();
        // In multi-scan, each mode adds its own data characteristic and result, and one na entry
        // yields one scan command. In legacy mode, all modes share one data characteristic, with
        // one queue entry per mode; {M0, M1} queues M0 then M1, and M1 is scanned first.
        if (multiScanSupported) {
            for (ScanModeCompat mode : modes) {
                addScanModeCharacteristic(mode);
                spectralDataByMode.put(mode, new NixScannedSpectralData(mode));
            }
            // A single scan command covers all modes
            scanModeQueue.add(ScanModeCompat.na);
        } else {
            // Legacy devices scan one queued mode at a time
            addScanModeCharacteristic(ScanModeCompat.na);
            for (ScanModeCompat mode : modes) {
                scanModeQueue.add(mode);
                spectralDataByMode.put(mode, new NixScannedSpectralData(mode));
            }
        }
        // Returns false only if the queue is empty; otherwise true once the write is posted.
        return startNextScan();
    }
    //endregion Commands

    //region NixSpectroCommands

    private void addScanModeCharacteristic(ScanModeCompat mode) {
        // Creates the list and map if needed, then adds the mode's data characteristic at most
        // once; na and any unlisted mode map to the legacy characteristic.
        if (spectralCharacteristicUuids == null || spectralCharacteristicUuids.isEmpty()) {
            initSpectralBuffers();
        }
        if (spectralDataByMode == null) {
            spectralDataByMode = new EnumMap<>(ScanModeCompat.class);
        }
        switch (mode) {
            case M0:
                if (!spectralCharacteristicUuids.contains("72d51106-b0da-4368-952f-dd2a64db5b61")) {
                    spectralCharacteristicUuids.add("72d51106-b0da-4368-952f-dd2a64db5b61");
                }
                return;
            case M1:
                if (!spectralCharacteristicUuids.contains("72d51107-b0da-4368-952f-dd2a64db5b61")) {
                    spectralCharacteristicUuids.add("72d51107-b0da-4368-952f-dd2a64db5b61");
                }
                return;
            case M2:
                if (!spectralCharacteristicUuids.contains("72d51108-b0da-4368-952f-dd2a64db5b61")) {
                    spectralCharacteristicUuids.add("72d51108-b0da-4368-952f-dd2a64db5b61");
                }
                return;
            default:
                if (!spectralCharacteristicUuids.contains("72d51101-b0da-4368-952f-dd2a64db5b61")) {
                    spectralCharacteristicUuids.add("72d51101-b0da-4368-952f-dd2a64db5b61");
                }
        }
    }

    /**
     * Records which scan mode produced the stored data
     */
    private void storeScanMode(byte scanMode) {
        // Converts the device code back to a mode and records that mode's value on its result;
        // 0x02 marks the M0 result with 0x00, while an unknown code maps to na, which has no
        // result, so nothing changes.
        ScanModeCompat mode = ScanModeCompat.findByLegacyValue(scanMode);
        if (spectralDataByMode != null) {
            NixScannedSpectralData result = spectralDataByMode.get(mode);
            if (result != null) {
                result.scanMode = mode.value;
            }
        }
    }

    /**
     * The temperature, white-tile and temperature-compensation characteristics are read after
     * every scan, whatever modes were requested.
     */
    private void initSpectralBuffers() {
        if (spectralCharacteristicUuids == null) {
            spectralCharacteristicUuids = new ArrayList<>();
        }
        spectralCharacteristicUuids.clear();
        spectralCharacteristicUuids.add("72d51103-b0da-4368-952f-dd2a64db5b61");
        spectralCharacteristicUuids.add("72d51104-b0da-4368-952f-dd2a64db5b61");
        spectralCharacteristicUuids.add("72d51105-b0da-4368-952f-dd2a64db5b61");
        spectralDataByMode = new EnumMap<>(ScanModeCompat.class);
        scanModeQueue = new ArrayDeque<>();
    }

    /**
     * Counts the scan, stamps the status byte on every result and starts the data reads; legacy
     * devices run this once per mode, so scanCount grows by the number of modes scanned.
     */
    private void onScanCompleted(byte statusCode) {
        scanCount++;
        if (spectralDataByMode != null) {
            for (NixScannedSpectralData result : spectralDataByMode.values()) {
                result.status = statusCode;
            }
        }
        subscribeSpectralNotifications();
    }

    /**
     * Called when a read batch ends; only setting and scan commands produce output here, and any
     * other pending command is simply cleared.
     */
    private void finishPendingCommand() {
        switch (pendingCommand) {
            case getSetting:
            case setSetting:
                // The setting is captured in a final local because the next command can replace
                // pendingSetting before the posted Runnables run.
                final NixSpectroSetting completedSetting = pendingSetting;
                // applySettingResponse is posted before the listener callback, so the stored note
                // or scan count and the next queue step come first on the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applySettingResponse(completedSetting);
                    }
                });
                if (settingListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            settingListener.onSettingUpdated(completedSetting);
                        }
                    });
                }
                break;

            case startScan:
                // The finished mode is removed from the tail; when the queue is empty, all results
                // go to onScanComplete with an empty first list, and each result is passed to scan
                // tracking.
                scanModeQueue.pollLast();
                if (scanModeQueue.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deviceListener.onScanComplete(new ArrayList<>(), new ArrayList<>(spectralDataByMode.values()));
                        }
                    });
                    for (NixScannedSpectralData result : new ArrayList<>(spectralDataByMode.values())) {
                        NixUtils.trackScan(context, analyticsTracker, result, this);
                    }
                } else {
                    // Otherwise the next legacy mode is scanned at once; the early return skips
                    // clearing pendingCommand, which stays startScan.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deviceListener.onScanProgress(SCAN_STATUS_NEXT_SCAN, context.getString(R.string.scan_status_next_scan));
                        }
                    });
                    startNextScan();
                    return;
                }
                break;

            default:
                break;
        }
        pendingCommand = CommandCode.none;
    }

    /**
     * Sets the flag on every current result, whatever its mode.
     */
    private void setTemperatureCompensation(boolean enabled) {
        if (spectralDataByMode != null) {
            for (NixScannedSpectralData result : spectralDataByMode.values()) {
                if (result != null) {
                    result.temperatureCompensationEnabled = enabled;
                }
            }
        }
    }

    private void setWhiteTileEnabled(boolean enabled) {
        if (spectralDataByMode != null) {
            for (NixScannedSpectralData result : spectralDataByMode.values()) {
                if (result != null) {
                    result.whiteTileEnabled = enabled;
                }
            }
        }
    }

    /**
     * Ends the scan with the state back to ready and the command cleared before the listener gets
     * the low-power (3) or unknown (4) code. Queued legacy modes stay in the queue until the next
     * scan request rebuilds it.
     */
    private void reportScanError(byte scanStatus) {
        final int code = NixScannedSpectralData.isPowerStateLow(scanStatus)
                ? SCAN_STATUS_LOW_POWER_ERROR
                : SCAN_STATUS_UNKNOWN_ERROR;
        final String message = context.getString(R.string.scan_error, String.format(Locale.CANADA, "0x%02X", scanStatus));
        connectionState = ConnectionState.ready;
        pendingCommand = CommandCode.none;
        handler.post(new Runnable() {
            @Override
            public void run() {
                deviceListener.onScanProgress(code, message);
            }
        });
    }

    /**
     * Reports SCAN_STATUS_MODE_ERROR with the mode's display name; no state changes because
     * nothing was sent.
     */
    private void reportModeError(final ScanModeCompat mode) {
        final String message = context.getString(R.string.scan_status_mode_error, mode.name);
        Log.e(TAG, message);
        handler.post(new Runnable() {
            @Override
            public void run() {
                deviceListener.onScanProgress(SCAN_STATUS_MODE_ERROR, message);
            }
        });
    }

    /**
     * Reports SCAN_STATUS_EMPTY_MODE_ERROR; runSpectralScan reaches it before any ready check,
     * because it tests for empty input first.
     */
    private void reportEmptyModeError() {
        final String message = context.getString(R.string.scan_status_empty_mode_error);
        Log.e(TAG, message);
        handler.post(new Runnable() {
            @Override
            public void run() {
                deviceListener.onScanProgress(SCAN_STATUS_EMPTY_MODE_ERROR, message);
            }
        });
    }

    //endregion NixSpectroCommands

    //region Interfaces

    /**
     * Stores received spectral data for the given mode; legacy devices store it for the mode
     * at the end of the scan queue.
     *
     * @param scanMode    the mode as sent from the device
     * @param byteDataExt byte array of received spectral data
     */
    private void handleSpectralData(ScanModeCompat scanMode, byte[] byteDataExt) {

        // Legacy devices have a single data characteristic, so the mode is taken from the queue
        // tail, the scan now running; data for a mode with no result, or a null payload, is
        // ignored.
        ScanModeCompat lastMode = scanModeQueue.peekLast();
        if (!multiScanSupported) {
            scanMode = lastMode;
        }
        if (spectralDataByMode != null) {

            NixScannedSpectralData result = spectralDataByMode.get(scanMode);
            if (result != null && byteDataExt != null) {
                result.parseReflectance(byteDataExt);
            }
        }
    }

    /**
     * On multi-scan devices one temperature payload is applied to every result; on legacy devices
     * it goes only to the result of the mode being scanned.
     */
    private void appendSpectralData(byte[] data) {
        if (spectralDataByMode != null) {
            if (multiScanSupported) {
                for (NixScannedSpectralData result : spectralDataByMode.values()) {
                    if (result != null) {
                        result.parseTemperature(data);
                    }
                }
            } else {
                ScanModeCompat lastMode = scanModeQueue.peekLast();
                NixScannedSpectralData result = spectralDataByMode.get(lastMode);
                if (result != null && data != null) {
                    result.parseTemperature(data);
                }
            }
        }
    }

    /**
     * Writes UNLOCK_PAYLOAD on the handler thread; a missing service or characteristic throws
     * inside the try and, like a refused write, is reported as Bluetooth error 18 followed by a
     * disconnect.
     */
    private void sendUnlockCommand() {
        final UUID SERVICE_SPECTRO = UUID.fromString("72d51000-b0da-4368-952f-dd2a64db5b61");
        final UUID CHARACTERISTIC_API_UNLOCK = UUID.fromString("72d51f01-b0da-4368-952f-dd2a64db5b61");

        // Set before posting so that onSettingStatusCommand matches the device's reply to the
        // unlock.
        pendingCommand = CommandCode.deviceUnlock;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothGattCharacteristic characteristic
                            = service.getService(SERVICE_SPECTRO).getCharacteristic(CHARACTERISTIC_API_UNLOCK);
                    characteristic.setValue(UNLOCK_PAYLOAD);
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    if (!service.writeCharacteristic(characteristic)) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error sending unlock command");
                    notifyBluetoothError(18, "Error sending unlock command");
                    disconnect();
                }
            }
        });
    }

    /**
     * Returns true as soon as the write is posted, so true does not mean the device received it. A
     * later failure on the handler reports error 18 with the command byte in hex, as in Error
     * setting command 0xA0, and disconnects.
     */
    private boolean writeCommand(final byte[] payload) {
        // Only a null or empty payload returns false.
        if (payload == null || payload.length == 0) {
            return false;
        }

        final UUID SERVICE_SPECTRO = UUID.fromString("72d51000-b0da-4368-952f-dd2a64db5b61");
        final UUID CHARACTERISTIC_OPS
                = UUID.fromString("72d51f01-b0da-4368-952f-dd2a64db5b61");

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothGattCharacteristic characteristic
                            = service.getService(SERVICE_SPECTRO).getCharacteristic(CHARACTERISTIC_OPS);
                    characteristic.setValue(payload);
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    if (!service.writeCharacteristic(characteristic)) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error setting command");
                    String err = String.format(Locale.CANADA, "Error setting command 0x%02X", payload[0]);
                    notifyBluetoothError(18, err);
                    disconnect();
                }
            }
        });
        return true;
    }

    /**
     * Replaces whatever pendingReads held with reads of the key, value and index characteristics
     * in that order; the drained queue then triggers finishPendingCommand.
     */
    private void subscribeSettingNotifications() {
        connectionState = ConnectionState.dataTransfer;
        final UUID SERVICE_SPECTRO = UUID.fromString("72d51000-b0da-4368-952f-dd2a64db5b61");

        pendingReads.clear();
        for (String uuid : settingCharacteristicUuids) {
            BluetoothGattCharacteristic characteristic
                    = service.getService(SERVICE_SPECTRO).getCharacteristic(UUID.fromString(uuid));
            pendingReads.add(characteristic);
        }
        readNextCharacteristic();
    }

    /**
     * Tells the listener the data transfer has begun, then queues reads of every characteristic
     * chosen in startScanModes.
     */
    private void subscribeSpectralNotifications() {
        connectionState = ConnectionState.dataTransfer;
        handler.post(new Runnable() {
            @Override
            public void run() {
                deviceListener.onScanProgress(SCAN_STATUS_SPECTRAL_DATA_TRANSFER, context.getString(R.string.scan_status_spectral_data_transfer));
            }
        });
        final UUID SERVICE_SPECTRO = UUID.fromString("72d51000-b0da-4368-952f-dd2a64db5b61");

        pendingReads.clear();
        for (String uuid : spectralCharacteristicUuids) {
            BluetoothGattCharacteristic characteristic
                    = service.getService(SERVICE_SPECTRO).getCharacteristic(UUID.fromString(uuid));
            pendingReads.add(characteristic);
        }
        readNextCharacteristic();
    }

    /**
     * A direct call would set pendingCommand to getSetting, only for onSettingStatusCommand to
     * overwrite it with none right after; posting runs the queue step later, outside that handler.
     */
    private void resumeSettingQueue() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                processSettingQueue();
            }
        });
    }

    /**
     * Takes one key per call, and each finished setting calls back here through
     * applySettingResponse, so the keys are read one after another; when the queue is empty and
     * the device is not yet initialized, the note check decides readiness.
     */
    private void processSettingQueue() {
        if (settingQueue == null) {
            return;
        }
        if (settingQueue.isEmpty()) {
            if (!deviceInitialized) {
                loadNoteAsync(fallbackInitListener);
            }
        } else {
            Short setting = settingQueue.removeFirst();
            getSetting(setting);
        }
    }

    /**
     * Only the two initialization keys are stored; other keys, such as settings the app requested,
     * just advance the queue, which does nothing once initialized.
     */
    private void applySettingResponse(NixSpectroSetting setting) {
        switch (setting.key) {
            case 8451:
                this.note = setting.getStringValue();
                break;
            case 8195:
                this.scanCount = setting.getIntValue();
                break;
        }
        processSettingQueue();
    }

    /**
     * Marks initialization done before posting onDeviceReady; device analytics are tracked only
     * when enabled.
     */
    private void notifyDeviceReady() {
        deviceInitialized = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                deviceListener.onDeviceReady();
            }
        });
        if (analyticsEnabled) {
            NixUtils.trackDevice(context, analyticsTracker, this);
        }
    }

    /**
     * After the base handling, the calibration and setting listeners are called directly on the
     * current thread, not through the handler.
     */
    @Override
    void notifyBluetoothError(int error, String message) {
        super.notifyBluetoothError(error, message);
        if (calibrationListener != null) {
            calibrationListener.onBluetoothError(error, message);
        }
        if (settingListener != null) {
            settingListener.onBluetoothError(error, message);
        }
    }


    /**
     * Used to track the last command from the app to the device.
     */
    private enum CommandCode {
        /**
         * Each code is the first byte written for its command and the value the status handlers
         * switch on; none means no command is pending.
         */
        getSetting((byte) 0xA0),
        setSetting((byte) 0xA1),
        syncSettings((byte) 0xA2),

        startScan((byte) 0xB0),
        getColorData((byte) 0xB2),

        startFieldCalibration((byte) 0xB7),

        deviceUnlock((byte) 0xF0),
        feedbackTest((byte) 0xF1),

        none((byte) 0x00);

        final byte code;

        CommandCode(byte ordinal) {
            code = ordinal;
        }
    }

    /**
     * onSettingUpdated is posted on the handler; onBluetoothError comes straight from
     * notifyBluetoothError.
     */
    public interface ISpectroSettingListener {
        void onSettingUpdated(NixSpectroSetting setting);

        void onBluetoothError(int bluetoothError, String message);
    }

    /**
     * onFieldCalibrationStatus receives one of the FIELD_CAL_ codes with a localized message;
     * onBluetoothError is called directly from notifyBluetoothError.
     */
    public interface ISpectroCalibrationListener {
        void onFieldCalibrationStatus(int error, String description);

        void onBluetoothError(int bluetoothError, String message);
    }

    //endregion Interfaces

    //region Classes

    private enum LegacyScanMode {
        /**
         * Device codes for the scan modes: M1 is 0x01 in both numberings, while M0 (0x00 against
         * 0x02) and M2 (0x02 against 0x03) differ from their ScanModeCompat values. The default
         * code 0x00 matches no ScanModeCompat mode.
         */
        userDefault((byte) 0x00, "Default"),
        modeM1((byte) 0x01, "M1"),
        modeM0((byte) 0x02, "M0"),
        modeM2((byte) 0x03, "M2"),
        na((byte) 0xFF, "N/A");

        public final byte legacyCode;

        @Deprecated
        LegacyScanMode(byte code, String name) {
            legacyCode = code;
        }
    }

    //endregion Classes
}
