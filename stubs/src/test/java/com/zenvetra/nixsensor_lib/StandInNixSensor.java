package com.zenvetra.nixsensor_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in Nix colour sensor for Robolectric's Bluetooth LE shadows (a device is not rebuilt here).
 * It advertises its name to LE scans and, once the library connects over GATT, offers the GAP,
 * battery, device-information and colour services that the library reads. The colour readings are
 * computed from the colour the run gives it: its calibration is linear (X, Y and Z are the counts
 * of the first, second and third channel over 10000, the same for every slot), so a scan with the
 * LEDs on reports the counts of that colour and a scan with them off reports the ambient light.
 */
public class StandInNixSensor {
    private static final String COLOR_SERVICE = "bebc4000-c4ba-e4a6-4422-dbb176d3a537";
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final double COUNTS_PER_UNIT = 10000;

    private final String address;
    private final String name;
    private final Handler main = new Handler(Looper.getMainLooper());
    private double[] xyz = {0, 0, 0};
    private int ambientCounts = 5;
    private final int batteryLevel = 85;
    // calibrated and scanning at the same temperature: temperature compensation leaves the counts as they are
    private final int calibrationTemperature = 2500;
    private final int temperature = 2500;
    private boolean ledsOn;
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic colorData;
    private BluetoothGattCharacteristic lastTemperature;

    public StandInNixSensor(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** The colour under the sensor, CIE XYZ with the white's Y = 1. */
    public void setColor(double x, double y, double z) {
        xyz = new double[] {x, y, z};
    }

    /** The counts each channel reads with the LEDs off. */
    public void setAmbientCounts(int counts) {
        ambientCounts = counts;
    }


    /**
     * Switches Bluetooth on, makes the sensor reachable at its address and binds the library's
     * BluetoothLeService (Robolectric connects no bound service by itself).
     */
    public BluetoothDevice install(Application app) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        return device;
    }

    /** Sends one advertisement to every running LE scan. */
    public void advertise(Application app, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, scanRecord());
        }
    }

    /** Flags, then the complete local name (AD type 0x09), padded to the 62 bytes of a scan record. */
    private byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(62);
        record.put(new byte[] {2, 0x01, 0x06});
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return record.array();
    }

    /** Connects like a device in range: connected, then its services are discoverable. */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        host = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Relay());
        // GAP is listed first, so the library reads the name last (after the hardware revision)
        shadowGatt.addDiscoverableService(service("00001800-0000-1000-8000-00805f9b34fb",
                text("00002a00", READ, name)));
        shadowGatt.addDiscoverableService(service("0000180f-0000-1000-8000-00805f9b34fb",
                characteristic("00002a19", READ | NOTIFY, new byte[] {(byte) batteryLevel})));
        shadowGatt.addDiscoverableService(service("0000180a-0000-1000-8000-00805f9b34fb",
                text("00002a27", READ, "H2.1.0"), text("00002a26", READ, "F1.0.0"),
                text("00002a28", READ, "S1.0.0"), text("00002a29", READ, "Stand-in")));
        colorData = nix("4002", NOTIFY, new byte[8]);
        lastTemperature = nix("4018", NOTIFY, uint16(temperature));
        shadowGatt.addDiscoverableService(service(COLOR_SERVICE,
                nix("4001", WRITE, new byte[1]), colorData, nix("4003", WRITE, new byte[1]),
                nix("4004", READ | NOTIFY, new byte[] {0}), nix("4005", READ, new byte[] {(byte) 0xFF}),
                nix("400b", READ, linearFor(0)), nix("400c", READ, linearFor(1)), nix("400d", READ, linearFor(2)),
                nix("400e", READ, new byte[] {0x12, 0x34, 0x56, 0x78}),
                nix("400f", READ, linearFor(0)), nix("4010", READ, linearFor(1)), nix("4011", READ, linearFor(2)),
                lastTemperature, nix("4019", READ, uint16(calibrationTemperature)),
                nix("401a", READ, new byte[4])));
        main.post(() -> host.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * Ten little-endian doubles for c0·gx² + c1·gx·gy + c2·gx·gz + c3·gx + c4·gy² + c5·gy·gz +
     * c6·gy + c7·gz² + c8·gz + c9, giving 100 × X, Y or Z: only the channel's own linear term is set.
     */
    private static byte[] linearFor(int channel) {
        ByteBuffer b = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        int[] linearTerm = {3, 6, 8};
        for (int i = 0; i < 10; i++) {
            b.putDouble(i == linearTerm[channel] ? 100 / COUNTS_PER_UNIT : 0);
        }
        return b.array();
    }

    private static byte[] uint16(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    /** One reading: 4 × uint16 LE, [unused, channel 0, channel 2, channel 1]. */
    private byte[] reading() {
        int[] counts = new int[3];
        for (int i = 0; i < 3; i++) {
            counts[i] = ledsOn ? (int) Math.round(xyz[i] * COUNTS_PER_UNIT) : ambientCounts;
        }
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0).putShort((short) counts[0]).putShort((short) counts[2]).putShort((short) counts[1])
                .array();
    }

    /** Passes every event on to the library's callback and acts on the writes it makes, as the sensor would. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            host.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            host.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            host.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            host.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String uuid = c.getUuid().toString();
            byte[] value = c.getValue();
            host.onCharacteristicWrite(g, c, status);
            if (uuid.startsWith("bebc4003")) {
                ledsOn = value[0] != 0;
            } else if (uuid.startsWith("bebc4001") && (value[0] & 0xFF) == 0xFF) {
                // the measurement ends a moment after the trigger
                final byte[] counts = reading();
                final byte[] temp = uint16(temperature);
                main.post(() -> {
                    lastTemperature.setValue(temp);
                    host.onCharacteristicChanged(gatt, lastTemperature, temp);
                    colorData.setValue(counts);
                    host.onCharacteristicChanged(gatt, colorData, counts);
                });
            }
        }
    }

    private BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
            if ((c.getProperties() & NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(String shortUuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                UUID.fromString(shortUuid + "-0000-1000-8000-00805f9b34fb"), properties, 0);
        c.setValue(value);
        return c;
    }

    private static BluetoothGattCharacteristic text(String shortUuid, int properties, String value) {
        return characteristic(shortUuid, properties, value.getBytes(StandardCharsets.UTF_8));
    }

    private static BluetoothGattCharacteristic nix(String shortUuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                UUID.fromString("bebc" + shortUuid + "-c4ba-e4a6-4422-dbb176d3a537"), properties, 0);
        c.setValue(value);
        return c;
    }
}
