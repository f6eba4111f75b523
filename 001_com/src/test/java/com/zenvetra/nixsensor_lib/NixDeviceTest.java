/*
 * Drives NixDevice and NixDeviceScanner under Robolectric against the StandInNixSensor installed
 * for ADDRESS, and checks what reaches an IDeviceListener whose callbacks each append a short text
 * to events. Connection and scan work posts to the main looper, so tests poll with waitFor, which
 * advances the looper's clock between checks. One test follows a full connect until the API lock
 * refuses it. The scan tests start from readyDevice, whose setup skips the lock, and compare the
 * colours collected in scanned with those set on the sensor.
 */
package com.zenvetra.nixsensor_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NixDeviceTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    /**
     * Entries are the texts the assertions match: for example, "complete 1 0" means one colour and
     * no spectral data, and "progress 2 " is followed by the status message.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<NixScannedColor> scanned = new ArrayList<>();
    private Application app;
    private StandInNixSensor sensor;
    private BluetoothDevice device;

    private final IDeviceListener listener = new IDeviceListener() {
        public void onDeviceDisconnected() { events.add("disconnected"); }
        public void onApiLocked(String serial) { events.add("locked " + serial); }
        public void onConnectingStarted() { events.add("connecting"); }
        public void onDeviceReady() { events.add("ready"); }
        public void onBatteryChanged() { events.add("battery"); }
        public void onUsbConnectionChanged() { events.add("usb"); }
        public void onBluetoothError(int errorCode, String text) { events.add("error " + errorCode); }
        public void onScanProgress(int status, String msg) { events.add("progress " + status + " " + msg); }
        public void onScanComplete(ArrayList<NixScannedColor> colors, ArrayList<NixScannedSpectralData> spectralData) {
            scanned.addAll(colors);
            events.add("complete " + colors.size() + " " + spectralData.size());
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        sensor = new StandInNixSensor(ADDRESS, "Nix Mini 2");
        device = sensor.install(app);
    }

    /** Runs the main looper (and its clock) until the condition holds; worker threads post to it. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms of looper time, about 5 s on the simulated clock. Each
        // round sleeps 2 ms for real so other threads can run. After that the assertion fails and
        // lists the events seen so far.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue("timed out; events " + events, condition.getAsBoolean());
    }

    /**
     * Scans and colours lie behind the API lock, which always refuses: these runs begin behind it,
     * with a device whose setup ends in the ready state without the lock check.
     */
    private NixDevice readyDevice() throws InterruptedException {
        // The empty onReady neither checks the lock nor calls onDeviceReady, unlike
        // NixDeviceBehindLock. No "ready" event arrives, so readiness is awaited on
        // connectionState instead.
        NixDevice nix = new NixDevice(app, device, listener) {
            @Override
            void onReady() {
            }
        };
        waitFor(() -> nix.connectionState == NixDeviceCommon.ConnectionState.ready);
        return nix;
    }

    @Test
    public void scanFindsOnlyNixSensorsByAdvertisedName() throws Exception {
        List<String> found = new ArrayList<>();
        NixDeviceScanner scanner = new NixDeviceScanner(app);
        BluetoothAdapter.LeScanCallback callback = (d, rssi, record) ->
                found.add(d.getAddress() + " " + NixDeviceScanner.parseAdvertisementDataToName(record));
        scanner.startDevicesScan(callback);
        assertTrue(scanner.isScanning());

        // Only this advertiser carries the sensor's name; the scanner must drop the one named
        // Headphones, so found ends with a single entry.
        sensor.advertise(app, -60);
        new StandInNixSensor("C0:FF:EE:00:00:02", "Headphones").advertise(app, -40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(ADDRESS + " Nix Mini 2"), found);

        // 21 seconds of looper time is enough for the scanner to have stopped scanning by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(scanner.isScanning());
    }

    @Test
    public void advertisementNameRunningPastTheRecordIsNoName() {
        // In the first array, the second record's length byte claims more bytes than remain, so
        // the parser yields null rather than a partial name. In the second, length byte 7 covers
        // the type byte and the six name characters, and the trailing zero ends the data.
        assertNull(NixDeviceScanner.parseAdvertisementDataToName(new byte[] {2, 1, 6, 11, 9, 'N', 'i', 'x'}));
        assertEquals("Nix QC", NixDeviceScanner.parseAdvertisementDataToName(new byte[] {7, 8, 'N', 'i', 'x', ' ', 'Q', 'C', 0}));
    }

    @Test
    public void connectReadsTheSensorAndIsRefusedByTheApiLock() throws Exception {
        // This constructor runs the full setup, lock check included. The listener hears connecting
        // and battery before the lock refuses serial 12345678 and the link is dropped.
        NixDevice nix = new NixDevice(app, device, listener);
        // onApiLocked is posted once the worker thread's disconnect has returned
        waitFor(() -> events.contains("disconnected") && events.contains("locked 12345678"));

        assertTrue(events.toString(), events.contains("connecting"));
        assertTrue(events.contains("battery"));
        assertTrue(events.contains("locked 12345678"));
        // The lock's refusal ends setup before the ready state is reported.
        assertFalse(events.contains("ready"));
        assertEquals("Nix Mini 2", nix.getName());
        assertEquals("H2.1.0", nix.getHardwareRevision());
        assertEquals("F1.0.0", nix.getFirmwareRevision());
        assertEquals("12345678", nix.getSerialNumber());
        assertEquals(75, nix.getBatteryStatus());
        assertEquals(2500, nix.getCalibrationTemp());
        // After the refusal the device type stays unknown, while the device from readyDevice
        // reports mini2.
        assertEquals(NixDeviceCommon.DeviceType.unknown, nix.getDeviceType());
        // The one GATT this connection opened is closed after the refusal.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void singleScanGivesTheColourUnderTheSensor() throws Exception {
        NixDevice nix = readyDevice();
        assertEquals(NixDeviceCommon.DeviceType.mini2, nix.getDeviceType());
        sensor.setColor(0.4820, 0.5000, 0.4130);

        nix.runSingleScan(NixDevice.SCAN_TYPE_D50, true);
        waitFor(() -> !scanned.isEmpty());

        NixScannedColor color = scanned.get(0);
        assertEquals(ReferenceWhite.ID_D50_2, color.referenceId);
        double[] xyz = color.getXyzColorData();
        assertEquals(0.4820, xyz[0], 1e-9);
        assertEquals(0.5000, xyz[1], 1e-9);
        assertEquals(0.4130, xyz[2], 1e-9);
        // With white Y of 1, L* = 116·cbrt(0.5) − 16: cbrt(0.5) ≈ 0.7937, so L* ≈ 76.07.
        assertEquals(116 * Math.cbrt(0.5) - 16, color.toLabValue()[0], 1e-9);
        // half the D50 white: a neutral grey of linear 0.5, i.e. sRGB 188
        for (short channel : color.tosRgbValue()) {
            // Linear 0.5 encodes as 1.055·0.5^(1/2.4) − 0.055 ≈ 0.735. Times 255 that is ≈ 187.5,
            // so the tolerance of 1 allows rounding either way.
            assertEquals(188, channel, 1);
        }
        assertTrue(events.contains("complete 1 0"));
    }

    @Test
    public void ambientLightAboveTheThresholdStopsTheScan() throws Exception {
        NixDevice nix = readyDevice();
        // Per the test's name, 51 ambient counts exceed the threshold. The scan stops with
        // progress status 2 and the ambient-light message.
        sensor.setAmbientCounts(51);

        nix.runSingleScan(NixDevice.SCAN_TYPE_D50, true);
        waitFor(() -> events.contains("progress 2 " + app.getString(R.string.scan_status_error_ambient_light)));

        assertTrue(scanned.isEmpty());
        // A stopped scan delivers no colour and leaves the connection ready for another scan.
        assertEquals(NixDeviceCommon.ConnectionState.ready, nix.connectionState);
    }

    @Test
    public void dualScanGivesD50AndD65Colours() throws Exception {
        NixDevice nix = readyDevice();
        sensor.setColor(0.2000, 0.1000, 0.0500);

        nix.runDualScan(false);
        waitFor(() -> scanned.size() == 2);

        // The D50 colour comes first, then D65. Y keeps the set 0.1000 in the second as well.
        assertEquals(ReferenceWhite.ID_D50_2, scanned.get(0).referenceId);
        assertEquals(ReferenceWhite.ID_D65_10, scanned.get(1).referenceId);
        assertEquals(0.1000, scanned.get(1).getXyzColorData()[1], 1e-9);
        // Between the two scans a progress status 0 with the next-scan message is reported.
        assertTrue(events.contains("progress 0 " + app.getString(R.string.scan_status_next_scan)));
    }
}
