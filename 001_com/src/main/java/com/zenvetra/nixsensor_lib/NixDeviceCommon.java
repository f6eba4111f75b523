/*
 * Drives one BLE sensor connection from binding a local Bluetooth service to a ready state, and
 * keeps the device details read along the way. connect stores the context, address and listener,
 * binds BluetoothLeService and registers gattUpdateReceiver. Once the service is bound it is told
 * to connect, and from then on its local broadcasts drive the setup. Discovered services go to
 * onServicesDiscovered, and queued characteristic reads are drained one at a time. Queued
 * notification descriptors are then written one at a time, after which the state becomes ready and
 * onReady runs. GATT calls and listener callbacks are posted to a main-looper handler, and
 * disconnect tears everything down and tells the listener.
 */
package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

public class NixDeviceCommon {
    private static final String logTag = NixDeviceCommon.class.getSimpleName();


    /**
     * These codes reach IDeviceListener.onBluetoothError through notifyBluetoothError.
     * GATT_ERROR_RECONNECTING is sent when a reconnect is about to be tried. GATT_ERROR_UNKNOWN
     * (0xff = 255) sits apart from the 0–20 run.
     */
    public static final int GATT_ERROR_RECONNECTING = 0;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_NAME = 1;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_BATTERY = 2;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_HW_REV = 3;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_FW_REV = 4;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_SW_REV = 5;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_MFG_INFO = 6;
    public static final int GATT_ERROR_CHARACTERISTIC_USB = 7;
    public static final int GATT_ERROR_CHARACTERISTIC_COLOR_DATA = 8;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_CAL_X = 9;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_CAL_Y = 10;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_CAL_Z = 11;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_SERIAL = 12;
    public static final int GATT_ERROR_DISCOVERY = 13;
    public static final int GATT_ERROR_SET_LED = 14;
    public static final int GATT_ERROR_CHECK_READY = 15;
    public static final int GATT_ERROR_REGISTER_SPECTRAL_STATUS = 16;
    public static final int GATT_ERROR_REGISTER_SETTING_STATUS = 17;
    public static final int GATT_ERROR_CHARACTERISTIC_WRITE_COMMAND = 18;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_UNKNOWN = 19;
    public static final int GATT_ERROR_CHARACTERISTIC_WRITE_UNKNOWN = 20;
    public static final int GATT_ERROR_UNKNOWN = 0xff;

    /**
     * Holds the object that connected most recently, weakly. A new connect first disconnects
     * whatever this still points to, and disconnect sets it to null.
     */
    static WeakReference<NixDeviceCommon> instance;

    DeviceType deviceType;
    String address;
    String name;
    String firmwareRevision;
    String hardwareRevision;
    String softwareRevision;
    String serialNumber;
    String manufacturer;
    String note;

    boolean usbConnected;

    /**
     * connect moves the state to connecting, writeNextDescriptor moves it to ready and disconnect
     * returns it to disconnected. The data-read case also keeps queued reads flowing while the
     * state is dataTransfer.
     */
    enum ConnectionState {
        disconnected,
        connecting,
        ready,
        scanningAmbient,
        scanningColor,
        dataTransfer
    }

    Context context;
    BluetoothLeService service;
    Handler handler;
    IDeviceListener deviceListener;
    ConnectionState connectionState;

    static Tracker analyticsTracker;
    static boolean analyticsEnabled;

    /**
     * Starts disconnected, with an unknown type and an empty note. Most methods need the context,
     * handler and listener that connect supplies.
     */
    public NixDeviceCommon() {
        this.note = "";
        this.deviceType = DeviceType.unknown;
        connectionState = ConnectionState.disconnected;
    }

    /**
     * Lists each action that gattUpdateReceiver handles. An action left out here never reaches
     * onReceive, even if the switch has a case for it.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_RECONNECT");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_READ");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHANGED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_ADAPTER_OFF");
        return intentFilter;
    }

    /**
     * Receives the results of the background checks in checkApiLockAsync and loadNoteAsync. It is
     * called on their worker thread, not the main thread.
     */
    interface BooleanCallback {
        void onResult(boolean result);
    }

    // Code to manage Service lifecycle.
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Later GATT calls use this reference mostly without a null check.
            // requestConnectionPriority, however, skips its work until this has been set.
            service = ((BluetoothLeService.LocalBinder) binder).getService();

            // Automatically connects to the device upon successful start-up initialization.
            handler.post (new Runnable() {
                @Override
                public void run() {
                    // Call connect in BluetoothLeService, this will receive status events in gattUpdateReceiver
                    service.connect(address);
                    deviceListener.onConnectingStarted();
                }
            });
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * disconnect runs on a fresh thread and queues onDeviceDisconnected before this onApiLocked
     * post on the same handler. The listener therefore sees the disconnect first.
     */
    void disconnectAndLock() {
        new Thread(new Runnable() {
            public void run() {
                disconnect();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deviceListener.onApiLocked(serialNumber);
                    }
                });
            }
        }).start();
    }

    /**
     * Each teardown step has its own catch, so one failure (receiver not registered, service not
     * bound or null) does not skip the later steps. handler and deviceListener must already be set
     * by connect.
     */
    public void disconnect() {
        try { LocalBroadcastManager.getInstance(context).unregisterReceiver(gattUpdateReceiver); } catch (Exception e) {/*Ignored*/}
        try { service.close(); } catch (Exception e) {/*Ignored*/}
        try { context.unbindService(serviceConnection); } catch (Exception e) {/*Ignored*/}
        try { connectionState = ConnectionState.disconnected; } catch (Exception e) {/*Ignored*/}
        try { instance = null; } catch (Exception e) {/*Ignored*/}

        handler.post(new Runnable() {
            public void run() {
                deviceListener.onDeviceDisconnected();
            }
        });
    }


    /**
     * Setup work queues. Both are Stacks popped from the top, so items run in reverse order of
     * adding: reads added A, B, C are read C, B, A.
     */
    Stack<BluetoothGattCharacteristic> pendingNotifications = new Stack<BluetoothGattCharacteristic>();
    Stack<BluetoothGattCharacteristic> pendingReads = new Stack<BluetoothGattCharacteristic>();

    /**
     * Has an empty body here. It receives the discovered services on the main looper, and any
     * exception it throws is reported as GATT_ERROR_DISCOVERY.
     */
    void onServicesDiscovered(List<BluetoothGattService> gattServices) {};

    /**
     * Issues one queued read per call; the next call comes from the ACTION_DATA_READ case after
     * that result is broadcast. An empty queue while connecting moves setup on to the descriptor
     * writes.
     */
    void readNextCharacteristic() {
        if (pendingReads.isEmpty() ) {

            if (connectionState == ConnectionState.connecting) {
                writeNextDescriptor();
            }
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The queue is popped inside the posted task, so it changes on the main looper. A
                // read that the service refuses is reported and ends the connection.
                BluetoothGattCharacteristic characteristic = pendingReads.pop();
                if (!service.readCharacteristic(characteristic)) {
                    notifyBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_UNKNOWN,
                            "Generic GATT read error in BluetoothLeService.readCharacteristic()");
                    disconnect();
                }
            }
        });
    }

    /**
     * Follows the same one-at-a-time pattern as the reads, advanced by
     * ACTION_DATA_DESCRIPTOR_WRITE. An empty queue marks the connection ready, runs onReady and
     * drops the priority from high back to balanced.
     */
    private void writeNextDescriptor() {
        if (pendingNotifications.isEmpty()) {
            connectionState = ConnectionState.ready;
            onReady();
            requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            return;
        }
        // Notifications are enabled by writing ENABLE_NOTIFICATION_VALUE into this fixed-UUID
        // descriptor of the popped characteristic. The characteristic must carry that descriptor.
        final BluetoothGattDescriptor descriptor = pendingNotifications.pop().getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!service.writeDescriptor(descriptor)) {
                    notifyBluetoothError(GATT_ERROR_CHARACTERISTIC_WRITE_UNKNOWN,
                            "Generic GATT write error in BluetoothLeService.writeDescriptor()");
                    disconnect();
                }
            }
        });
    }

    /**
     * Has an empty body here. It gets both read results and change notifications, along with the
     * EXTRA_UUID string, which may be null.
     */
    void onDataRead(String uuid, Intent intent) {
    }

    /**
     * Has an empty body here. It gets characteristic-write confirmations with their EXTRA_UUID
     * string.
     */
    void onDataWritten(String uuid, Intent intent) {
    }

    /**
     * Runs once, at the end of setup: after the state becomes ready and before the balanced
     * priority request is posted.
     */
    void onReady() {
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Read before the null-action check. Only the data cases use it.
            final String uuid = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_UUID");

            if (action == null) {
                Log.e(logTag, "Error getting action in mGattUpdateReceiver");
                return;
            }

            switch (action) {
                case "com.zenvetra.sensorlib.ACTION_ADAPTER_OFF":
                    Log.i(logTag, "Bluetooth adapter was turned OFF");
                    disconnect();
                    break;

                case "com.zenvetra.sensorlib.ACTION_GATT_CONNECTED":
                    // Try to set a high connection priority
                    try {
                        // High priority is requested only while the link is being set up.
                        // writeNextDescriptor and the disconnect case set it back to balanced.
                        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    } catch (Exception e) {
                        Log.e(logTag, "Error setting high connection priority");
                    }
                    break;

                case "com.zenvetra.sensorlib.ACTION_GATT_RECONNECT":
                    Log.d(logTag, "Reconnecting...");
                    // The close task and the delayed connect go to the same handler. The old GATT
                    // is therefore closed and the listener warned before connect runs about 100 ms
                    // later.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                service.close();
                                notifyBluetoothError(GATT_ERROR_RECONNECTING, "Connection failed, retrying...");
                            } catch (Exception e) {
                                Log.e(logTag,"Error closing GATT before attempting to reconnect");
                            }
                        }
                    });
                    // Delay a bit before attempting to reconnect
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                service.connect(address);
                            } catch (Exception e) {
                                Log.e(logTag,"Error while attempting to reconnect");
                            }
                        }
                    }, 100);
                    break;

                case "com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED":
                    // Reset the connection priority
                    try  {
                        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                    } catch (Exception e) {
                        Log.e(logTag, "Error resetting connection priority");
                    }
                    disconnect();
                    break;

                case "com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED":
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                onServicesDiscovered(service.getSupportedGattServices());
                            } catch (Exception e) {
                                Log.e(logTag, "Error while reading discovered services");
                                notifyBluetoothError(GATT_ERROR_DISCOVERY, "Error while reading " +
                                        "discovered services");
                            }
                        }
                    });
                    break;

                case "com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE":
                    // Each confirmed descriptor write triggers the next one, ending in the ready
                    // state.
                    writeNextDescriptor();
                    break;

                case "com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE":
                    onDataWritten(uuid, intent);
                    break;

                case "com.zenvetra.sensorlib.ACTION_DATA_READ":
                    onDataRead(uuid, intent);
                    // Reads are advanced only during setup or dataTransfer. In other states a read
                    // result is passed on and the queue is left alone.
                    if (connectionState == ConnectionState.connecting
                            || connectionState == ConnectionState.dataTransfer) {
                        readNextCharacteristic();
                    }
                    break;

                case "com.zenvetra.sensorlib.ACTION_DATA_CHANGED":
                    // Notifications share onDataRead with reads but never advance the read queue.
                    onDataRead(uuid, intent);
                    break;
            }
        }
    };

    /**
     * Registers with LocalBroadcastManager, so only broadcasts sent in this process through that
     * manager arrive.
     */
    void registerReceiver2() {
        LocalBroadcastManager.getInstance(context).registerReceiver(gattUpdateReceiver, createIntentFilter());
    }

    public String getAddress() {
        return address;
    }

    /**
     * While disconnected or connecting this reports unknown, whatever deviceType holds. Only after
     * setup does the stored type show.
     */
    public DeviceType getDeviceType() {
        if (connectionState == ConnectionState.disconnected) { return DeviceType.unknown; }
        if (connectionState == ConnectionState.connecting) { return DeviceType.unknown; }
        return deviceType;
    }

    public String getDeviceTypeString() {
        // Returns null rather than a short name until setup is past connecting.
        if (connectionState == ConnectionState.disconnected) { return null; }
        if (connectionState == ConnectionState.connecting) { return null; }
        return deviceType.shortName;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }

    /**
     * Never returns null: a null note becomes the empty string.
     */
    public String getNote() {
        return note == null ? "" : note;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public boolean isUsbConnected() {
        return usbConnected;
    }

    public void setDeviceListener(IDeviceListener listener) {
        this.deviceListener = listener;
    }

    /**
     * The state, context, address, listener and handler are set before anything can post work. An
     * older live object is disconnected before this one takes over, and the receiver is registered
     * after binding. Missing analytics classes surface as a RuntimeException, and a failed bind
     * throws too.
     */
    void connect(Context context, String address, IDeviceListener deviceListener, boolean analyticsEnabled) {
        // This flag is static, so the latest connect decides analytics for every object.
        NixDeviceCommon.analyticsEnabled = analyticsEnabled;
        if (analyticsEnabled) {
            try {
                //Initialize analytics tracker
                analyticsTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.nix_sdk_tracker);
                analyticsTracker.setAppVersion("3.2.4");
            } catch (NoClassDefFoundError e) {
                throw new RuntimeException("Unable to resolve Google Analytics dependency. Make sure to declare dependency in app level build.gradle");
            }
        }

        connectionState = ConnectionState.connecting;
        this.context = context;
        this.address = address;
        this.deviceListener = deviceListener;
        handler = new Handler(this.context.getMainLooper());

        // Disconnecting the older object also posts onDeviceDisconnected to that object's own
        // listener.
        if (instance != null && instance.get() != null) {
            instance.get().disconnect();
        }
        instance = new WeakReference<>(this);

        bindService(context);
        registerReceiver2();
    }

    /**
     * Runs the check on a new thread, using serialNumber as it is when the thread runs. A null
     * callback skips the check, and the result is delivered on the worker thread.
     */
    void checkApiLockAsync(BooleanCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onResult(ApiLockChecker.checkSerialNumber(context, serialNumber));
                }
            }
        }).start();
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. A false result is turned into a
     * RuntimeException instead of a silent wait for onServiceConnected.
     */
    void bindService(Context context) {
        final Intent intent = new Intent(context, BluetoothLeService.class);
        boolean bindResult = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bindResult) {
            throw new RuntimeException("Can't start " + BluetoothLeService.class.getSimpleName() + ". Did you forget to declare it in manifest?");
        }
    }

    /**
     * Enables local notification delivery now, and queues the characteristic so
     * writeNextDescriptor writes its descriptor later. A refusal is reported as GATT_ERROR_UNKNOWN
     * and ends the connection.
     */
    void enableCharacteristicNotification(final BluetoothGattCharacteristic characteristic) {
        pendingNotifications.add(characteristic);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!service.setCharacteristicNotification(characteristic, true)) {
                    notifyBluetoothError(GATT_ERROR_UNKNOWN,
                            "Generic GATT error in BluetoothLeService.setCharacteristicNotification()");
                    disconnect();
                }
            }
        });
    }

    /**
     * deviceListener must be set. It is called on whichever thread reports the error.
     */
    void notifyBluetoothError(int errorCode, String description) {
        deviceListener.onBluetoothError(errorCode, description);
    }

    /**
     * Matches the name lowercased in the default locale, and any unlisted name gives unknown. The
     * mini case reads hardwareRevision, which must already be set: a revision containing H1 gives
     * mini, anything else mini2.
     */
    void identifyDevice(String deviceName) {
        switch (deviceName.toLowerCase()) {

            case "nix pro":
                Log.d(logTag, "Nix Pro connected!");
                deviceType = DeviceType.pro;
                break;
            case "nix pro 2":
                Log.d(logTag, "Nix Pro 2 connected!");
                deviceType = DeviceType.pro2;
                break;
            case "nix mini":
                // Figure out if we're an H1 or a mini 2
                if (hardwareRevision.contains("H1")) {
                    Log.d(logTag, "Nix Mini connected!");
                    deviceType = DeviceType.mini;
                } else {
                    Log.d(logTag, "Nix Mini 2 connected!");
                    deviceType = DeviceType.mini2;
                }
                break;
            case "nix mini 2":
                Log.d(logTag, "Nix Mini 2 connected!");
                deviceType = DeviceType.mini2;
                break;
            case "nix qc":
                Log.d(logTag, "Nix QC connected!");
                deviceType = DeviceType.qc;
                break;
            case "nix spectro 2":
                Log.d(logTag, "Nix Spectro 2 connected!");
                deviceType = DeviceType.spectro2;
                break;

            default:
                Log.d(logTag, "UNKNOWN device connected!");
                deviceType = DeviceType.unknown;
                break;

        }
    }

    /**
     * value is a numeric code for each type, 0xFFFF (65535) for unknown. fullName is what
     * findByAdvertisingName matches, and shortName is what getDeviceTypeString returns.
     */
    public enum DeviceType {
        mini(0, "Nix Mini", "mini"),
        mini2(1, "Nix Mini 2", "mini2"),
        pro(2, "Nix Pro", "pro"),
        pro2(3, "Nix Pro 2", "pro2"),
        qc(4, "Nix QC", "qc"),
        spectro2(5, "Nix Spectro 2", "spectro2"),
        unknown(0xFFFF, "N/A", "other");

        public final int value;
        public final String fullName;
        public final String shortName;

        DeviceType(int value, String fullName, String shortName) {
            this.value = value;
            this.fullName = fullName;
            this.shortName = shortName;
        }

        /**
         * Looks for an exact, case-insensitive match on fullName, lowercasing both sides with one
         * fixed locale, so upper-cased full names still match. A null or unmatched name gives
         * unknown.
         */
        public static DeviceType findByAdvertisingName(String name) {
            if (name == null) {
                return DeviceType.unknown;
            }
            for (DeviceType t : DeviceType.values()) {
                if (t.fullName.toLowerCase(Locale.CANADA).contentEquals(name.toLowerCase(Locale.CANADA))) {
                    return t;
                }
            }
            return DeviceType.unknown;
        }
    }

    // Helper functions
    int readUint16(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        return combineBytes(bb.get(), bb.get());
    }

    /**
     * Masks off sign extension, so byte -1 becomes 255.
     */
    int toUnsigned(byte b) {
        return (b & 0xFF);
    }

    int combineBytes(byte first, byte second) {
        return toUnsigned(first) + (toUnsigned(second) << 8);
    }

    /**
     * Uses the same worker-thread pattern as checkApiLockAsync, but checks the current note.
     */
    void loadNoteAsync(BooleanCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onResult(ApiLockChecker.checkNote(context, note));
                }
            }
        }).start();
    }

    /**
     * Does nothing before the service is bound. Otherwise the request is posted so it runs on the
     * main looper after already queued GATT work.
     */
    private void requestConnectionPriority(final int priority) {
        if (service == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                service.requestConnectionPriority(priority);
            }
        });
    }
}
