/*
 * Owns at most one BluetoothGatt at a time: connect closes any earlier one and opens a new
 * connection, and unbinding or destroying the service closes it. The GATT callback and the
 * adapter-state receiver turn each outcome into a local broadcast. The connected flag, shared by
 * connect and the callback, decides whether a drop counts as a disconnect or a failed connect.
 * Service lookups need the services-discovered broadcast first. Before connect, or after close,
 * reads, writes and lookups return false or null.
 */
package com.zenvetra.nixsensor_lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Bound service over Android's GATT API for one sensor. Every GATT event is passed on as a local
 * broadcast (com.zenvetra.sensorlib.ACTION_*) that NixDeviceCommon listens for; data broadcasts
 * carry the characteristic's lower-case UUID and its value as text, as upper-case hex and as
 * bytes.
 */
public class BluetoothLeService extends Service {

    /**
     * Action names are built by appending to this prefix, so "ACTION_DATA_READ" is sent as
     * "com.zenvetra.sensorlib.ACTION_DATA_READ".
     */
    private static final String ACTION = "com.zenvetra.sensorlib.";
    static final String EXTRA_UUID = "com.zenvetra.sensorlib.EXTRA_UUID";
    static final String EXTRA_DATA = "com.zenvetra.sensorlib.EXTRA_DATA";
    static final String EXTRA_DATA_HEX = "com.zenvetra.sensorlib.EXTRA_DATA_HEX";
    static final String EXTRA_DATA_BYTE_ARRAY = "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY";

    /**
     * The same binder is returned on every bind, and getService hands back this instance, so
     * clients in the same process call its methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothGatt bluetoothGatt;
    /** False until the current connect reaches the connected state: a drop before that is a failed connect. */
    private boolean connected;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the switch to STATE_OFF is reported. Other states, and an intent without the
            // extra (read as ERROR), are ignored.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
                broadcast("ACTION_ADAPTER_OFF");
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                broadcast("ACTION_GATT_CONNECTED");
                // Connection alone is not enough to use the device: discovery runs next, and its
                // result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A first connect that fails (e.g. status 133) is retried by the listener
                broadcast(connected ? "ACTION_GATT_DISCONNECTED" : "ACTION_GATT_RECONNECT");
                // Cleared after the broadcast, so the choice above still sees the state that held
                // during this connection.
                connected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so listeners get no services-discovered event for
            // that connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        // Before API 33 the value is read from the characteristic; from API 33 on it is handed in.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Delegates so that one method builds the read broadcast for both callback forms.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic,
                                         @NonNull byte[] value, int status) {
            // Failed reads are dropped without a broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData("ACTION_DATA_READ", characteristic.getUuid(), value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic,
                                            @NonNull byte[] value) {
            // Notifications come with no status, so every change is broadcast.
            broadcastData("ACTION_DATA_CHANGED", characteristic.getUuid(), value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The value sent is whatever the local characteristic object holds, which is the
                // value set on it before writeCharacteristic.
                broadcastData("ACTION_DATA_CHARACTERISTIC_WRITE", characteristic.getUuid(), characteristic.getValue());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Carries the UUID of the descriptor's characteristic, not the descriptor's own,
                // so listeners can match the write to the characteristic whose notifications it
                // configured.
                broadcastData("ACTION_DATA_DESCRIPTOR_WRITE", descriptor.getCharacteristic().getUuid(), descriptor.getValue());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A system broadcast, so it is registered on the service context rather than through
        // LocalBroadcastManager.
        registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(adapterStateReceiver);
        // Unregisters first and then closes the GATT connection, so no adapter event is handled
        // while the service is torn down.
        close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The GATT connection lives only while a client is bound; after a new bind, connect must
        // be called again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Starts a GATT connection; the result arrives as ACTION_GATT_CONNECTED (then
     * ACTION_GATT_SERVICES_DISCOVERED), ACTION_GATT_RECONNECT or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(String address) {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Returns false without a Bluetooth adapter or address. Because this check comes before
        // close, any existing connection is left untouched.
        if (adapter == null || address == null) {
            return false;
        }
        // Closing first keeps a single open BluetoothGatt. Resetting the flag makes a drop before
        // the new connection succeeds count as a failed connect.
        close();
        connected = false;
        // With autoConnect false this is one direct attempt. True only means the attempt started;
        // the outcome comes later as a broadcast.
        bluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    public void close() {
        // Safe to call repeatedly. Afterwards every method that needs the connection returns false
        // or null.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null without a connection. Until discovery has completed, the list holds no
        // services.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public BluetoothGattService getGattService(UUID uuid) {
        return bluetoothGatt == null ? null : bluetoothGatt.getService(uuid);
    }

    public BluetoothGattService getService(UUID uuid) {
        return getGattService(uuid);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // A false result means no read broadcast will follow.
        return bluetoothGatt != null && bluetoothGatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Sends the value already set on the characteristic; the result arrives as
        // ACTION_DATA_CHARACTERISTIC_WRITE.
        return bluetoothGatt != null && bluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return bluetoothGatt != null && bluetoothGatt.writeDescriptor(descriptor);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Enables delivery on the phone only. The device also needs its client configuration
        // descriptor written through writeDescriptor before it sends changes.
        return bluetoothGatt != null && bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    public boolean requestConnectionPriority(int priority) {
        return bluetoothGatt != null && bluetoothGatt.requestConnectionPriority(priority);
    }

    private void broadcast(String action) {
        // Local broadcasts stay inside the app process and reach receivers asynchronously on the
        // main thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION + action));
    }

    private void broadcastData(String action, UUID uuid, byte[] value) {
        // A null value becomes an empty array, so all data extras are always present. Each byte is
        // formatted as unsigned two-digit hex; for example, bytes 0x0A and 0xFF give "0AFF".
        byte[] data = value == null ? new byte[0] : value;
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format(Locale.US, "%02X", b));
        }
        Intent intent = new Intent(ACTION + action);
        // Listeners compare this extra against lower-case UUID strings.
        intent.putExtra(EXTRA_UUID, uuid.toString().toLowerCase(Locale.US));
        // Bytes that are not valid UTF-8 turn into replacement characters here, so binary values
        // should be read from the hex or byte-array extras.
        intent.putExtra(EXTRA_DATA, new String(data, StandardCharsets.UTF_8));
        intent.putExtra(EXTRA_DATA_HEX, hex.toString());
        intent.putExtra(EXTRA_DATA_BYTE_ARRAY, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
