/*
 * Exercises CapsureBluetoothDevice under Robolectric, with ShadowRm200Device installed so that
 * Bluetooth connections reach the rm200 paired in setUp. Commands such as getTime or
 * getBatteryLevel are checked as soon as they return, with reports caught by a RecordingHandler.
 * Messages the device sends on its own (measurement, calibration and deletion events) reach the
 * listeners only when the main looper runs, which await drives. Each test opens the device,
 * changes rm200's state or makes it misbehave, then checks return values, handler reports and the
 * texts the listeners append to events. tearDown closes the device and joins its reader thread
 * between tests.
 */
package com.fendador.bluetooth.capsuredevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInRm200.ShadowRm200Device.class)
public class CapsureBluetoothDeviceTest {

    /**
     * A Sample holds fandeck, colour, page, row and column names, then two packed RGB values.
     * recordsAreReadOneAndAll reads 0x0E from the second as rgbD65.red, so the second value is the
     * D65 colour.
     */
    private static final StandInRm200.Sample BLUE = new StandInRm200.Sample("Classic", "RAL 5010", "12", "B", "3", 0x103070, 0x0E2D6E);
    private static final StandInRm200.Sample WHITE = new StandInRm200.Sample("Classic", "RAL 9010", "40", "A", "1", 0xF6F0E0, 0xF1ECE1);

    /**
     * Listener events in order of arrival; several tests compare the whole list, so a new callback
     * that appends here changes their expectations.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every result reported to openHandler, in order; open() checks the latest.
     */
    private final List<CapsureBluetoothDeviceConnectionError> opens = new ArrayList<>();
    /**
     * Latest single and multicolour records the measurement listener received; each stays null
     * until one arrives, which await polls for.
     */
    private CapsureBluetoothDeviceMeasurementRecord measured;
    private CapsureBluetoothDeviceMultiColorMeasurementRecord multicolor;
    private StandInRm200 rm200;
    private CapsureBluetoothDevice capsure;
    private RecordingHandler handler;

    /** Records what a command reported, as a caller's response handler does. */
    private static class RecordingHandler extends CapsureBluetoothDeviceCommandResponseHandler {
        /**
         * These lists keep every report, while the tests also read the handler's own status and
         * errorCode fields, which hold the latest one.
         */
        final List<CapsureBluetoothDeviceCommandStatus> statuses = new ArrayList<>();
        final List<CapsureBluetoothDeviceResultCode> results = new ArrayList<>();

        @Override
        public void reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus commandStatus) {
            statuses.add(commandStatus);
        }

        @Override
        public void reportCapsureCommandErrorCode(CapsureBluetoothDeviceResultCode resultCode) {
            results.add(resultCode);
        }
    }

    private final CapsureBluetoothDeviceOpenHandler openHandler = new CapsureBluetoothDeviceOpenHandler() {
        @Override
        public void openWithHandler(CapsureBluetoothDeviceConnectionError error) {
            opens.add(error);
        }
    };

    @Before
    public void setUp() {
        // The adapter is enabled and holds a bonded device under another name. opensThePairedRm200
        // then expects getPairedDevices to list only rm200's device.
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:0D:18:00:00:FF")));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()).setName("Headset");
        rm200 = StandInRm200.pair("RM200-0042");
        capsure = new CapsureBluetoothDevice();
        handler = new RecordingHandler();
        capsure.setCapsureBluetoothDeviceListener(new CapsureBluetoothDeviceListener() {
            public void onDeviceDidOpen(CapsureBluetoothDevice device) { events.add("open"); }
            public void onDeviceDidClose(CapsureBluetoothDevice device) { events.add("close"); }
            public void onDeviceDidDisconnect(CapsureBluetoothDevice device) { events.add("disconnect"); }
            public void onDeviceTurningOffBluetooth(CapsureBluetoothDevice device) { events.add("off"); }
        });
        capsure.setCalibrationListener(new CapsureBluetoothDeviceCalibrationListener() {
            public void onCalibrationStart() { events.add("calibration start"); }
            public void onCalibrationDone() { events.add("calibration done"); }
            public void onCalibrationExpired() { events.add("calibration expired"); }
            public void onCalibrationFailed() { events.add("calibration failed"); }
            public void onNotCalibrated() { events.add("not calibrated"); }
        });
        capsure.setMeasurementListener(new CapsureBluetoothDeviceMeasurementListener() {
            public void onPreviewModeActive() { }
            public void onPreviewModeStopped() { }
            public void onMeasurementStart() { events.add("measurement start"); }
            public void onNewMeasurementData() { events.add("measurement data"); }
            public void onNewMulticolorMeasurement(CapsureBluetoothDeviceMultiColorMeasurementRecord record) { multicolor = record; }
            public void onNewMeasurement(CapsureBluetoothDeviceMeasurementRecord record) { measured = record; }
            public void onMeasurementComplete() { events.add("measurement complete"); }
            public void onNewColorFromPickerSelected(CapsureBluetoothDeviceMeasurementRecord record) { }
            public void onNewColorFromNavigatorSelected(CapsureBluetoothDeviceMeasurementRecord record) { }
            public void onColorFromHistorySelected(CapsureBluetoothDeviceMeasurementRecord record) { }
            public void onDeleteRecord(short index) { events.add("deleted " + index); }
            public void onDeleteAllRecords() { events.add("deleted all"); }
            public void onAmbientLightChanged() { }
            public void onWhiteTileNotOpen() { }
            public void onApertureChanged() { }
            public void onModeChanged() { }
        });
    }

    @After
    public void tearDown() throws Exception {
        // the reader thread must end before the next test, as its stop flag is shared
        Thread reader = capsure.connectionThread;
        capsure.close();
        if (reader != null) {
            // Joined only after close, waiting at most 3 s, so a reader that fails to end cannot
            // hang the run.
            reader.join(3000);
        }
    }

    private void open() {
        capsure.openWithHandler(openHandler);
        // openWithHandler has reported by the time it returns, so the last entry is this open's
        // result.
        assertEquals(CapsureBluetoothDeviceConnectionError.SUCCESS, opens.get(opens.size() - 1));
    }

    /** Runs the main looper until the device's messages have done what is awaited. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds: a 10 ms sleep gives the reader thread time, then an idle of the
        // main looper delivers what was posted. After about 3 s the assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void opensThePairedRm200() {
        List<BluetoothDevice> paired = capsure.getPairedDevices();
        assertEquals(1, paired.size());
        assertEquals(rm200.device(), paired.get(0));
        open();
        // Opening tells the listener once and nothing more.
        assertEquals(List.of("open"), events);
    }

    @Test
    public void openReportsEachError() {
        // The support flag is static on the shadow, so it is reset right after this one open to
        // keep it from reaching later opens and tests.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        capsure.openWithHandler(openHandler);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        capsure.openWithHandler(openHandler);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A connection that rm200 refuses comes back as the generic error.
        rm200.refuseConnections(true);
        capsure.openWithHandler(openHandler);
        rm200.refuseConnections(false);
        // Opening the given device succeeds; the open after it finds the link already up.
        capsure.openWithHandler(rm200.device(), openHandler);
        capsure.openWithHandler(openHandler);
        assertEquals(List.of(CapsureBluetoothDeviceConnectionError.BLUETOOTH_NOT_DETECTED,
                CapsureBluetoothDeviceConnectionError.BLUETOOTH_NOT_ENABLED,
                CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR,
                CapsureBluetoothDeviceConnectionError.SUCCESS,
                CapsureBluetoothDeviceConnectionError.BLUETOOTH_DEVICE_ALEADY_CONNECTED), opens);

        // A second CapsureBluetoothDevice, with no bonded devices at all, gets the sixth report,
        // at index 5.
        CapsureBluetoothDevice other = new CapsureBluetoothDevice();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        other.openWithHandler(openHandler);
        assertEquals(CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_FIND_PAIRED_DEVICE, opens.get(5));
    }

    @Test
    public void timeIsSetAndReadBack() {
        open();
        // Only the date and hour are compared after the round trip.
        capsure.setTime(new GregorianCalendar(2031, Calendar.MARCH, 15, 10, 30, 0), handler);
        GregorianCalendar time = capsure.getTime(handler);
        assertEquals(2031, time.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, time.get(Calendar.MONTH));
        assertEquals(15, time.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, time.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void batteryLevelAndState() {
        open();
        // Level and charging flag choose the state together: 64 while charging is CHARGING, 100 is
        // FULL despite the flag, 8 unplugged is LOW and 50 unplugged is UNPLUGGED.
        rm200.setBattery(64, true);
        assertEquals(64, capsure.getBatteryLevel(handler));
        assertEquals(CapsureBluetoothDeviceBatteryState.CHARGING, capsure.getBatteryState(handler));
        rm200.setBattery(100, true);
        assertEquals(CapsureBluetoothDeviceBatteryState.FULL, capsure.getBatteryState(handler));
        rm200.setBattery(8, false);
        assertEquals(CapsureBluetoothDeviceBatteryState.LOW, capsure.getBatteryState(handler));
        rm200.setBattery(50, false);
        assertEquals(CapsureBluetoothDeviceBatteryState.UNPLUGGED, capsure.getBatteryState(handler));
    }

    @Test
    public void measurementWithAnApertureReachesTheListener() throws Exception {
        open();
        // Calibrated first. The measurement's events arrive as device messages, hence the await.
        capsure.calibrateDevice(handler);
        rm200.placeOn(BLUE);
        capsure.measureWithAperture(CapsureBluetoothDeviceAperture.LARGE, handler);
        await(() -> events.contains("measurement complete"));
        assertEquals("RAL 5010", measured.colorName);
        assertEquals("Classic", measured.fandeckName);
        // The aperture passed to the measurement shows up as the record's measurement mode.
        assertEquals(CapsureBluetoothDeviceMeasurementMode.WITH_LARGE_APERTURE, measured.measurmentMode);
        assertTrue(events.containsAll(List.of("measurement start", "measurement data")));
        // The measurement is also stored on the device, as its only record.
        assertEquals(1, capsure.getNumberOfMeasurementRecords(handler));
    }

    @Test
    public void recordsAreReadOneAndAll() {
        open();
        // The byte passed to store becomes the measurement mode. Here 0 reads back as
        // WITH_SMALL_APERTURE, matching SMALL's code 0x00.
        rm200.store(BLUE, (byte) 1);
        rm200.store(WHITE, (byte) 0);
        // Index 1 gives BLUE, stored first, and getAllMeasurementRecords lists WHITE first, so
        // records are numbered newest first.
        CapsureBluetoothDeviceMeasurementRecord record = capsure.getMeasurementRecord(1, handler);
        assertEquals("RAL 5010", record.colorName);
        assertEquals("12", record.pageName);
        assertEquals("3", record.columnName);
        // 0x0E is the top byte of BLUE's 0x0E2D6E, its red part.
        assertEquals(0x0E, record.rgbD65.red);
        Calendar taken = Calendar.getInstance();
        taken.setTime(record.capsureTime);
        // The record's time is taken when rm200 stores it, so only the current year is checked.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), taken.get(Calendar.YEAR));

        List<CapsureBluetoothDeviceMeasurementRecord> all = capsure.getAllMeasurementRecords(handler);
        assertEquals(2, all.size());
        assertEquals("RAL 9010", all.get(0).colorName);
        assertEquals(CapsureBluetoothDeviceMeasurementMode.WITH_SMALL_APERTURE, all.get(0).measurmentMode);
    }

    @Test
    public void recordsAreDeletedOneAndAll() throws Exception {
        open();
        rm200.store(BLUE, (byte) 1);
        rm200.store(WHITE, (byte) 1);
        rm200.store(BLUE, (byte) 1);
        // With BLUE, WHITE, BLUE stored and newest first, index 1 is WHITE. After deleting it,
        // both remaining records are BLUE.
        capsure.deleteMeasurementRecord(1, handler);
        assertEquals(2, capsure.getNumberOfMeasurementRecords(handler));
        assertEquals("RAL 5010", capsure.getMeasurementRecord(1, handler).colorName);
        // The delete events reach the listener as device messages, so they are awaited after the
        // count has dropped to 0.
        assertTrue(capsure.deleteAllMeasurementRecords(handler));
        assertEquals(0, capsure.getNumberOfMeasurementRecords(handler));
        await(() -> events.contains("deleted all"));
        assertTrue(events.contains("deleted 1"));
    }

    @Test
    public void multicolourMeasurementHoldsEachColour() throws Exception {
        open();
        capsure.calibrateDevice(handler);
        // Two samples lie under the sensor and the device's own button is pressed. The result
        // arrives unrequested as a multicolour record, with one entry per sample in the given
        // order.
        rm200.placeOn(WHITE, BLUE);
        rm200.pressMeasureButton();
        await(() -> multicolor != null);
        assertEquals(2, multicolor.deviceMeasurements.length);
        assertEquals("RAL 9010", multicolor.deviceMeasurements[0].colorName);
        assertEquals("RAL 5010", multicolor.deviceMeasurements[1].colorName);

        // Reading the multicolour measurement back gives the same content; its overall match here
        // is the first sample.
        CapsureBluetoothDeviceMultiColorMeasurementRecord read = capsure.getMultiColorMeasurement(handler);
        assertEquals("RAL 9010", read.colorName);
        assertEquals("B", read.deviceMeasurements[1].rowName);
    }

    @Test
    public void calibrationIsRunAndItsEventsHeard() throws Exception {
        open();
        // Before calibration, isCalibrated is false and the expiry reads -1. Across these two
        // calls only one ERROR_NOT_CALIBRATED reaches the handler's result list.
        assertFalse(capsure.isCalibrated(handler));
        assertEquals(-1, capsure.getCalibrationExpirationDate(handler));
        assertEquals(List.of(CapsureBluetoothDeviceResultCode.ERROR_NOT_CALIBRATED), handler.results);

        capsure.calibrateDevice(handler);
        await(() -> events.contains("calibration done"));
        assertTrue(capsure.isCalibrated(handler));
        assertTrue(capsure.getCalibrationExpirationDate(handler) > 0);
        // Expiry arrives as a device message and also clears the isCalibrated field, which is read
        // directly at the end.
        rm200.expireCalibration();
        await(() -> events.contains("calibration expired"));
        // The exact list shows that no other listener event, not-calibrated included, came between
        // open and expiry.
        assertEquals(List.of("open", "calibration start", "calibration done", "calibration expired"), events);
        assertFalse(capsure.isCalibrated);
    }

    @Test
    public void fandecksAreListedAndTheirStatusSet() {
        open();
        List<CapsureBluetoothDeviceFandeck> fandecks = capsure.getFandecks(handler);
        assertEquals(2, fandecks.size());
        // The second fandeck starts INACTIVE. Once its status is set, a fresh list shows the new
        // status with the name kept.
        assertEquals(CapsureBluetoothDeviceFandeckStatus.INACTIVE, fandecks.get(1).status);
        capsure.setFandeckStatus(CapsureBluetoothDeviceFandeckStatus.PREFERED, fandecks.get(1), handler);
        assertEquals(CapsureBluetoothDeviceFandeckStatus.PREFERED, capsure.getFandecks(handler).get(1).status);
        assertEquals("Natural", capsure.getFandecks(handler).get(1).name);
    }

    @Test
    public void apertureIsSetAndRead() {
        open();
        // MEDIUM is rm200's aperture before any set.
        assertEquals(CapsureBluetoothDeviceAperture.MEDIUM, capsure.getAperture(handler));
        capsure.setAperture(CapsureBluetoothDeviceAperture.SMALL, handler);
        assertEquals(CapsureBluetoothDeviceAperture.SMALL, capsure.getAperture(handler));
    }

    @Test
    public void messagesStopWhenInterruptsAreOff() throws Exception {
        open();
        capsure.calibrateDevice(handler);
        await(() -> events.contains("calibration done"));
        // With interrupts off, the following button press must raise no listener event.
        assertTrue(capsure.disableMessageInterrupts(handler));
        rm200.pressMeasureButton();
        // a later answer comes after any message the device sent before it
        assertEquals(1, capsure.getNumberOfMeasurementRecords(handler));
        // Idling delivers whatever was already posted; none of it may be a measurement start.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("measurement start"));

        // With interrupts back on, the same press reaches the listener.
        assertTrue(capsure.enableMessageInterrupts(handler));
        rm200.pressMeasureButton();
        await(() -> events.contains("measurement complete"));
    }

    @Test
    public void closeTellsTheListener() {
        open();
        capsure.close();
        // close reports turning off Bluetooth, then disconnect, then close, and leaves the socket
        // null.
        assertEquals(List.of("open", "off", "disconnect", "close"), events);
        assertNull(capsure.bluetoothSocket);
    }

    @Test
    public void brokenLinkIsReopenedByTheNextCommand() throws Exception {
        open();
        // The link drops from the device's side; the listener hears disconnect without a close.
        rm200.dropLink();
        await(() -> events.contains("disconnect"));
        rm200.setBattery(55, false);
        // The next command reopens the link by itself, which shows as a second SUCCESS in opens.
        assertEquals(55, capsure.getBatteryLevel(handler));
        assertEquals(List.of(CapsureBluetoothDeviceConnectionError.SUCCESS, CapsureBluetoothDeviceConnectionError.SUCCESS), opens);
    }

    @Test
    public void unknownMessageIsIgnored() throws Exception {
        // Stored before open so that record 0 exists for the deletion below.
        rm200.store(BLUE, (byte) 1);
        open();
        // An unknown message must not stop the reader; the delete message sent after it still
        // arrives.
        rm200.sendTestMessage();
        rm200.deleteOnDevice(0);
        await(() -> events.contains("deleted 0"));
    }

    @Test
    public void unansweredCommandTimesOut() {
        open();
        // rm200 leaves the next command unanswered. getComBufferSize gives -1, the handler hears
        // COMMAND_TIMEOUT then COMMAND_ERROR, and the error code is ERROR_DATA_NOT_AVAILABLE.
        rm200.ignoreNextCommand();
        assertEquals(-1, capsure.getComBufferSize(handler));
        assertEquals(List.of(CapsureBluetoothDeviceCommandStatus.COMMAND_TIMEOUT, CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR),
                handler.statuses);
        assertEquals(CapsureBluetoothDeviceResultCode.ERROR_DATA_NOT_AVAILABLE, handler.errorCode);
        // The next call gets its own answer, 1024, so the unanswered command does not shift later
        // answers.
        assertEquals(1024, capsure.getComBufferSize(handler));
    }

    @Test
    public void errorResultIsReported() {
        open();
        // No record 3 exists, so the device's error result gives null, with COMMAND_ERROR and
        // ERROR_DATA_NOT_AVAILABLE left in the handler's fields.
        assertNull(capsure.getMeasurementRecord(3, handler));
        assertEquals(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR, handler.status);
        assertEquals(CapsureBluetoothDeviceResultCode.ERROR_DATA_NOT_AVAILABLE, handler.errorCode);
    }

    @Test
    public void answerWithTheWrongEchoIsRefused() {
        open();
        // The reply echoes CMD_GET_TIME instead of the firmware command, so it is refused: null
        // comes back and ERROR_UNKNOWN_CMD is reported.
        rm200.echoNextAs(CapsureBluetoothDeviceCommandCode.CMD_GET_TIME);
        assertNull(capsure.getFirmwareRevision(handler));
        assertEquals(CapsureBluetoothDeviceResultCode.ERROR_UNKNOWN_CMD, handler.errorCode);
    }
}
