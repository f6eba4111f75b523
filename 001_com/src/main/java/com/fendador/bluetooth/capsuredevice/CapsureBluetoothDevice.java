/*
 * Connects to a paired Bluetooth colour-measurement device and exposes its queries and commands as
 * methods. It finds bonded devices whose name contains "RM200" and opens an insecure RFCOMM
 * serial-port socket. Every command follows the same steps: check the response handler, reset its
 * status to SUCCESS, and call checkConnection, which reopens the link through the stored open
 * handler when a break was recorded. It then writes through CapsureBluetoothDeviceCommand on the
 * socket's output stream. A background CapsureBluetoothDeviceConnectionRunnable reads the input
 * stream and posts message codes to an Android Handler. That Handler maps each code to a private
 * event method, which updates flags such as isMeasuring or isCalibrated and forwards the event to
 * whichever of three listeners is set. openWithHandler must succeed before commands can reach the
 * device. close, or a Bluetooth-off message, tears down the socket, the reader and the
 * DeviceManager registration.
 */
package com.fendador.bluetooth.capsuredevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.UUID;

/**
 * CapsureDevice object includes methods to get information from the device,
 * get measured color, setup device mode, and send various kind of commands
 * to the device, and monitor device.
 * A client code should register listeners to get notified when the
 * CapsureDevice object got data, status change, etc.
 */
public class CapsureBluetoothDevice extends CapsureDevice
{
    /**
     * Bluetooth Serial Port Profile UUID.
     */
    private static final UUID GENERIC_UUID_FOR_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    //--Capsure Communication Objects----
    BluetoothAdapter bluetoothAdapter;
    /**
     * Null means no open connection. openWithHandler only builds a socket while this is null, and
     * checkConnection treats any non-null socket as connected when no break is recorded.
     */
    BluetoothSocket bluetoothSocket;
    BluetoothDevice bluetoothDevice;
    /**
     * Every command writes through this stream. It is replaced each time a socket connects, so
     * commands always target the most recent connection.
     */
    DataOutputStream dataOutputStream;
    /**
     * Handed to the connection runnable when the reader thread starts. The command methods in this
     * class only write and never read from it.
     */
    DataInputStream dataInputStream;
    Socket commandSocket;
    /**
     * Refreshed from the adapter's bonded set on every connection attempt, so pairing changes made
     * between opens are picked up.
     */
    Set<BluetoothDevice> pairedDevices;

    //--Connectivity Objects--------------
    IntentFilter bluetoothFilter;
    BroadcastReceiver bluetoothBroadcastReceiver;

    //--Listeners and Threads-------------
    CapsureBluetoothDeviceListener capsureListener = null;
    /**
     * Receives calibration start, done, expired, failed and not-calibrated events. It may stay
     * null, because every calibration event method tests it before calling.
     */
    CapsureBluetoothDeviceCalibrationListener capsureCalibrationListener = null;
    /**
     * Receives measurement, preview, record-deletion, accessory and colour-selection events. Null
     * disables those callbacks without affecting the flag updates the event methods make.
     */
    CapsureBluetoothDeviceMeasurementListener capsureMeasurementListener = null;
    /**
     * One shared no-op response handler for queries made from event methods, such as fetching the
     * multicolour result. Because it ignores every report, those queries can signal failure only
     * through their return values.
     */
    CapsureBluetoothDeviceMeasurementHandler capsureMeasurementHandler;
    /**
     * Reads device messages on connectionThread and posts them to capsureDeviceHandler.
     * deactivateRunnable is the only stop signal this class gives it.
     */
    CapsureBluetoothDeviceConnectionRunnable capsureDeviceConnectionRunnable;
    Thread connectionThread;
    /**
     * A new one is created on each successful open and dropped by connectionBroken. It calls this
     * object's event methods for each message code.
     */
    CapsureBluetoothDeviceHandler capsureDeviceHandler;
    /**
     * The handler from the most recent open call. reconnect reuses it, so its openWithHandler
     * callback fires again after each automatic reopen, and enableMessageInterruptsByDefault may
     * downgrade its errorCode.
     */
    CapsureBluetoothDeviceOpenHandler capsureUserDefinedHandler;

    //--Device Properties-----------------
    String manufacturer;
    /**
     * Set by openWithHandler from the connected device's name, and used as the key when
     * registering with DeviceManager.
     */
    String deviceName;
    String serialNumber;
    String modelNumber;
    String firmwareRevision;
    String bootloaderRevision;
    String hardwareRevision;
    CapsureBluetoothDeviceMode deviceMode;
    CapsureBluetoothDeviceBatteryState batteryState;
    float batteryLevel;
    CapsureBluetoothDeviceAperture aperture;
    String chipdID;
    String calibrationExpirationDate;
    ArrayList<CapsureBluetoothDeviceFandeck> fandecks;
    int comBufferSize;
    int numberOfEntries;
    long diskSpaceTotal;
    long diskSpaceUsed;
    long diskSpaceFree;
    Date date;

    //--Runnable States-------------------
    boolean isConnectionBroken;
    /**
     * Set true when an open completes and false on every failed open and on close. checkConnection
     * reads it right after reconnect to tell whether the reopen worked.
     */
    boolean restartedSuccessfully;

    //--Device States---------------------
    boolean multicolorDetected;
    /**
     * The constructor starts this true. It is overwritten by the isMeasuring and isCalibrating
     * queries and by the calibration events.
     */
    boolean isCalibrated;
    boolean isCalibrating;
    /**
     * Set when a measure command is sent or a start event arrives. Cleared when measurement data
     * or a completed measurement arrives.
     */
    boolean isMeasuring;

    //
    CapsureBluetoothDeviceMultiColorMeasurementRecord multicolorMeasurement;
    String capsureDeviceErrorDomain;
    String capsureDeviceErrorStringKey;

    /**
     * Static and protected, so every instance shares it and package code or subclasses can reach
     * it. The delete-record message always reports this value; nothing shown here writes it after
     * its initial zero.
     */
    static protected short deletionIndex = 0;

    //-Ending of Member Variables----------------------------------------------------------------------------



    public CapsureBluetoothDevice() {

        // With neither flag set, checkConnection just tests the socket, which stays null until
        // openWithHandler succeeds. Any command sent before opening therefore reports
        // NOT_CONNECTED.
        isConnectionBroken = false;
        restartedSuccessfully = false;
        multicolorDetected = false;
        // Calibration is assumed until a calibration event or an isCalibrated query says
        // otherwise.
        isCalibrated = true;
        isCalibrating = false;
        // The no-op handler must exist before any event is handled, because onMeasurementComplete
        // and the colour-selection events pass it to their internal queries.
        capsureMeasurementHandler = new CapsureBluetoothDeviceMeasurementHandler();
    }

    /**
     * Closes the connection with the device and releases the Bluetooth resources.
     */
    public void close() {
        // kill threads
        if (capsureDeviceConnectionRunnable != null)
            capsureDeviceConnectionRunnable.deactivateRunnable();
        // Dropping the reference does not interrupt the thread. The deactivateRunnable call above
        // is the only signal that ends its reading.
        if (connectionThread != null)
            connectionThread = null;

        // disable Bluetooth Adapter
        if (bluetoothSocket != null) {
            // Closing the socket ends the streams used by the reader and by commands. The
            // reference is cleared only when close succeeds, so a failed close leaves it non-null.
            try {
                bluetoothSocket.close();    // close the bluetooth socket
                bluetoothSocket = null;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }


        if (bluetoothAdapter != null)
            bluetoothAdapter = null;
        // Both flags are reset before onDeviceDidClose. That method then sees no recorded break,
        // reports a disconnect and runs connectionBroken, which sets isConnectionBroken back to
        // true. As a result, the next command after close tries to reconnect with the stored open
        // handler.
        restartedSuccessfully = false;
        isConnectionBroken = false;

        onDeviceDidClose(this);
    }

    //---Device Interface------------------------------------------------------------------------------
    //---Device Connection Interface-------------------------------------------------------------------
    /**
     * Looks for and returns a list of paired Capsure devices.
     * @return ArrayList of BluetoothDevice objects, empty if none is found or Bluetooth is not available.
     *
     * The CapsureDevice SDK looks for devices whose name contains the substring 'RM200'.
     */
    public ArrayList<BluetoothDevice> getPairedDevices() {
        ArrayList<BluetoothDevice> capsureBluetoothDevices = new ArrayList<BluetoothDevice>();
        // bluetoothExists also refreshes the bluetoothAdapter field, which the bonded-device query
        // on the next line relies on.
        if ( !bluetoothExists() )
            return capsureBluetoothDevices;

        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();            // get paired devices
        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {
                String capsureName = device.getName();
                if (capsureName == null)
                    continue;
                // Every known bonded name is logged at warning level, including names that do not match.
                Log.w("CapsureDeviceName", capsureName);
                // Matching is a case-sensitive substring test. For example, "XRM200B" matches,
                // while "rm200" does not.
                if(capsureName.contains("RM200"))
                    capsureBluetoothDevices.add(device);
            }
            return capsureBluetoothDevices;
        }
        else {
            return capsureBluetoothDevices;
        }
    }

    /**
     * Opens a connection with the given Capsure Bluetooth device, or with the first available paired
     * Capsure device if the given device is null.
     *
     * The result is reported through the handler's errorCode and its openWithHandler callback.
     * SUCCESS_BUT_COULDNT_ENABLE_MESSAGES signifies that the connection was established, though
     * the device could not be instructed to send message interrupts.
     *
     * @param bluetoothDevice a paired BluetoothDevice, or null.
     * @param handlerDelegate receives the result of the open operation.
     */
    public void openWithHandler(BluetoothDevice bluetoothDevice, CapsureBluetoothDeviceOpenHandler handlerDelegate) {
        // The handler's errorCode is the only result channel. It starts at SUCCESS, and each
        // failing branch overwrites it before calling back once and returning.
        handlerDelegate.errorCode = CapsureBluetoothDeviceConnectionError.SUCCESS; // start with a success until open fails

        // Stored before any check, so reconnect can reuse it even when this open fails.
        capsureUserDefinedHandler = handlerDelegate;   // keep a reference to user receiver, use it to restart when connection broken, etc.


        // Each early exit calls the handler's openWithHandler exactly once and clears
        // restartedSuccessfully, so a reconnect attempt through checkConnection reports failure.
        if ( !bluetoothExists() ) {
            capsureUserDefinedHandler.errorCode = CapsureBluetoothDeviceConnectionError.BLUETOOTH_NOT_DETECTED;
            capsureUserDefinedHandler.openWithHandler(capsureUserDefinedHandler.errorCode);
            restartedSuccessfully = false;
            return;
        }

        // An adapter that exists but is switched off is reported separately from a missing
        // adapter. Nothing here tries to switch it on.
        if ( !bluetoothAdapter.isEnabled() ) {
            capsureUserDefinedHandler.errorCode = CapsureBluetoothDeviceConnectionError.BLUETOOTH_NOT_ENABLED;
            capsureUserDefinedHandler.openWithHandler(capsureUserDefinedHandler.errorCode);
            restartedSuccessfully = false;
            return;
        }


        // An existing socket means a link is already open. That case yields
        // BLUETOOTH_DEVICE_ALEADY_CONNECTED, which the check below treats like any other failure,
        // so no second reader thread is started.
        if (bluetoothSocket==null) {
            capsureUserDefinedHandler.errorCode = createBluetoothSocket(bluetoothDevice);     // get the connection rolling
        } else
            capsureUserDefinedHandler.errorCode = CapsureBluetoothDeviceConnectionError.BLUETOOTH_DEVICE_ALEADY_CONNECTED;

        // check for Any failure
        if ( capsureUserDefinedHandler.errorCode != CapsureBluetoothDeviceConnectionError.SUCCESS ) {
            capsureUserDefinedHandler.openWithHandler(capsureUserDefinedHandler.errorCode);
            restartedSuccessfully = false;
            return;
        }

        // Registration happens only after a successful connect. connectionBroken removes it again.
        deviceName = this.bluetoothDevice.getName();
        DeviceManager.registerDevice(this, deviceName);     // put device in device list
        // The Handler is built with the no-argument constructor, so it binds to the calling
        // thread's Looper. openWithHandler must therefore run on a thread that has one, such as
        // the main thread, and all events are handled on that thread.
        capsureDeviceHandler = new CapsureBluetoothDeviceHandler(this);
        // A fresh reader is made on each open with the new input stream, so it never reads a
        // stream left over from an earlier socket.
        capsureDeviceConnectionRunnable = new CapsureBluetoothDeviceConnectionRunnable(capsureDeviceHandler, dataInputStream);
        connectionThread = new Thread(capsureDeviceConnectionRunnable);
        connectionThread.start();

        // Flags are set before interrupts are enabled, because enableMessageInterrupts goes
        // through checkConnection. That check needs isConnectionBroken false and a non-null socket
        // to send the command.
        onDeviceDidOpen(this);
        restartedSuccessfully = true;
        isConnectionBroken = false;
        // This may set errorCode to SUCCESS_BUT_COULDNT_ENABLE_MESSAGES. The final callback comes
        // after it, so it reports that value when the interrupt command fails.
        enableMessageInterruptsByDefault();
        capsureUserDefinedHandler.openWithHandler(capsureUserDefinedHandler.errorCode);
    }

    @Override
    public void openWithHandler(CapsureBluetoothDeviceOpenHandler handlerDelegate) {
        // A null device makes createBluetoothSocket scan the bonded set for every matching device
        // instead of using a specific one.
        openWithHandler(null, handlerDelegate);    // defaults to first paired Capsure device found with name "RM200"
        return;
    }

    /**
     * Always reopens with a null device. It therefore scans for the first connectable "RM200"
     * device rather than the one used before, and the stored handler's callback fires with the new
     * result.
     */
    private void reconnect() {
        // try to reconnect
            openWithHandler(capsureUserDefinedHandler);     // defaults to first paired Capsure device found with name "RM200"
            // Cleared whatever the outcome. checkConnection uses restartedSuccessfully, not this
            // flag, to decide whether the reopen worked.
            isConnectionBroken = false;
    }

    /**
     * Reconnects the device if the connection was broken.
     * @return true if the connection was broken and has been reopened successfully,
     * or if it was not broken and a socket is in place; false otherwise.
     */
    private boolean checkConnection() {
        // A recorded break triggers a full reopen inside whichever command is running. Any command
        // may then block on a socket connect and cause the open handler's callback to fire.
        if (isConnectionBroken) {      // socket broke earlier
            reconnect();
            if (restartedSuccessfully)
                return true;
            else
                return false;
        }
        else
            return (bluetoothSocket != null);
    }

    //---Initialization Methods------------------------------------------------------------------------
    public void setCapsureBluetoothDeviceListener(CapsureBluetoothDeviceListener listener) {
        // Listeners may be set or replaced at any time. The event methods read these fields when
        // each event fires, and null simply disables the callbacks.
        capsureListener = listener;
    }
    public void setCalibrationListener(CapsureBluetoothDeviceCalibrationListener listener) {
        capsureCalibrationListener = listener;
    }
    public void setMeasurementListener(CapsureBluetoothDeviceMeasurementListener listener) {
        capsureMeasurementListener = listener;
    }

    //---Open Helpers------------------------------------------------------------------------------
    private boolean bluetoothExists() {
        // Every call refreshes the field from the platform's default adapter. On a device without
        // Bluetooth hardware this stores null, replacing any earlier reference.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();        // get a handle on the default bluetooth adapter for the device
        if (bluetoothAdapter == null) {
            return false;
        }
        else
            return true;
    }

    /**
     * Establishes a connection with the given Bluetooth device, or with the first available paired
     * Capsure device if none is given.
     *
     * @param bluetoothDevice
     * @return CapsureBluetoothDeviceConnectionError object
     */
    private CapsureBluetoothDeviceConnectionError createBluetoothSocket(BluetoothDevice bluetoothDevice) {

        // Tries to connect with the passed in bluetoothDevice, if it is null, it goes and finds first available on pairedDevices

        if (bluetoothDevice == null)
            return connectWithAvailableDevices();       // No valid device was specified by user, let's find first one available
        else
            return connectWithRequestedDevice(bluetoothDevice);         // tries to connect with specified device only
    }

    /**
     * Connects only to the given device, and only if it is in the adapter's bonded set and its
     * name contains "RM200". On success it leaves bluetoothDevice, bluetoothSocket and both data
     * streams set. Any caught exception clears the socket and returns
     * BLUETOOTH_GENERIC_CONNECTION_ERROR. Like the scanning path, this path never sets
     * deviceName.
     */
    private CapsureBluetoothDeviceConnectionError connectWithRequestedDevice(BluetoothDevice bluetoothDevice) {
        try {

            if (!bluetoothExists())
                return CapsureBluetoothDeviceConnectionError.BLUETOOTH_NOT_DETECTED;

            // Membership is tested with BluetoothDevice equality, which compares hardware
            // addresses, so a device object obtained elsewhere still matches its bonded entry.
            pairedDevices = bluetoothAdapter.getBondedDevices();
            if (!pairedDevices.contains(bluetoothDevice))
                return CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_FIND_PAIRED_DEVICE;

            // A bonded device that does not match is refused with a connect error rather than a
            // not-found error.
            if (!bluetoothDevice.getName().contains("RM200"))  // illegal Device Access
                return CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_CONNECT_WITH_PAIRED_DEVICE;

            this.bluetoothDevice = bluetoothDevice;
            bluetoothAdapter.cancelDiscovery(); // disallow simultaneous scanning for devices

            // The reflective lookup only checks that createInsecureRfcommSocket(int) exists, and
            // its result is discarded. If the method is missing, NoSuchMethodException aborts the
            // connect with the generic error.
            this.bluetoothDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);
            // The insecure variant needs no authenticated link key. The serial-port UUID has the
            // platform look up the device's RFCOMM channel through a service discovery query.
            bluetoothSocket = this.bluetoothDevice.createInsecureRfcommSocketToServiceRecord(GENERIC_UUID_FOR_SPP);

            if (bluetoothSocket == null)
                return CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_CONNECT_WITH_PAIRED_DEVICE ;

            // connect blocks the calling thread until the link is up, or throws IOException, which
            // the catch below turns into the generic error.
            bluetoothSocket.connect();      // open the RF Channel to desired device

            // get the communication streams from the bluetooth socket
            dataInputStream = new DataInputStream(bluetoothSocket.getInputStream());
            dataOutputStream = new DataOutputStream(bluetoothSocket.getOutputStream());

        } catch (SecurityException se) {
            bluetoothSocket = null;
            se.printStackTrace();
            return  CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
        } catch (NoSuchMethodException nsme) {
            bluetoothSocket = null;
            nsme.printStackTrace();
            return  CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
        } catch (IllegalArgumentException ia) {
            bluetoothSocket = null;
            ia.printStackTrace();
            return  CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
        } catch (IOException ioe) {
            bluetoothSocket = null;
            ioe.printStackTrace();
            return  CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
        }

        return CapsureBluetoothDeviceConnectionError.SUCCESS;
    }

    /**
     * Tries every bonded "RM200" device in bonded-set iteration order and stops at the first that
     * connects. It returns BLUETOOTH_COULD_NOT_FIND_PAIRED_DEVICE when no device is bonded or none
     * matches.
     */
    private CapsureBluetoothDeviceConnectionError connectWithAvailableDevices() {
        ArrayList<BluetoothDevice> capsureBluetoothDevices = new ArrayList<BluetoothDevice>();

        try {
            // This path does not refresh the adapter. It relies on the bluetoothExists call that
            // openWithHandler made just before.
            pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for(BluetoothDevice device : pairedDevices) {
                    // Devices whose name is not yet known are skipped.
                    String capsureName = device.getName();
                    if (capsureName == null)
                        continue;
                    Log.w("CapsureDeviceName", capsureName);
                    if(capsureName.contains("RM200")) {
                        // The last match is left in the field, and the test below reads the field
                        // to decide whether any match was found. The loop further down replaces it
                        // with each candidate it tries.
                        this.bluetoothDevice = device;
                        capsureBluetoothDevices.add(device);
                    }
                }
            } else
                return CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_FIND_PAIRED_DEVICE;   // could not find paired CapsureDevice

            if (bluetoothDevice == null)   // no paired Capsure device found
                return CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_FIND_PAIRED_DEVICE;

            bluetoothAdapter.cancelDiscovery(); // disallow simultaneous scanning for devices

            // The same reflective probe as the single-device path. A missing method skips every
            // candidate and returns the generic error.
            bluetoothDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);

            Boolean connected = false;

            // try each paired Capsure device until one connects
            while(capsureBluetoothDevices.size() > 0) {
                // Removing from the front tries candidates in iteration order. For example, with
                // matches A and B, A is tried first and B only if A's connect or stream setup
                // throws IOException.
                bluetoothDevice = capsureBluetoothDevices.remove(0);

                bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(GENERIC_UUID_FOR_SPP);

                // A null socket ends the whole search with a connect error instead of moving on to
                // the next candidate.
                if (bluetoothSocket == null)
                    return CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_CONNECT_WITH_PAIRED_DEVICE;

                try {
                    // Only IOException is caught per candidate, and it is just logged. Any other
                    // exception leaves the loop for the outer catches.
                    bluetoothSocket.connect();      // open the RF Channel to desired device

                    // get the communication streams from the bluetooth socket
                    dataInputStream = new DataInputStream(bluetoothSocket.getInputStream());
                    dataOutputStream = new DataOutputStream(bluetoothSocket.getOutputStream());

                    // On success bluetoothDevice, bluetoothSocket and both streams all belong to
                    // the same candidate.
                    connected = true;
                    break;
                } catch (IOException ioe) {
                    Log.w("Capsure:", "Could not connect to Capsure device name "+bluetoothDevice.getName());
                    try {
                        bluetoothSocket.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
            }

            // When every candidate fails, this IOException sends control to the outer catch, so
            // the caller gets BLUETOOTH_GENERIC_CONNECTION_ERROR with the socket cleared.
            if (connected == false)
                throw new IOException("Connection could not be established.");

        } catch (SecurityException se) {
            bluetoothSocket = null;
            se.printStackTrace();
            return  CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
        } catch (NoSuchMethodException nsme) {
            bluetoothSocket = null;
            nsme.printStackTrace();
            return  CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
        } catch (IllegalArgumentException ia) {
            bluetoothSocket = null;
            ia.printStackTrace();
            return  CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
        } catch (IOException ioe) {
            bluetoothSocket = null;
            ioe.printStackTrace();
            return  CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
        }

        return CapsureBluetoothDeviceConnectionError.SUCCESS;
    }

    //---Communication--------------------------------------------------------------------------------------
    /**
     * Gets the firmware, model number, manufacturer, etc. informations of the device.
     * @return the device info, or null if not connected.
     */
    public CapsureBluetoothDeviceInfo getDeviceInfo(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        // A null handler is a programming error and throws at once, before any connection check or
        // reconnect attempt.
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        // Status is reset on every call, so afterwards the caller can read handlerDelegate.status
        // to see the outcome of this call alone.
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        // checkConnection may reopen the link first. If it still fails, the handler learns
        // NOT_CONNECTED both through the callback and through status, nothing is written to the
        // device, and null is returned.
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return null;
        }

        // The request is written on the current output stream. Status and error codes from the
        // exchange arrive through the same handler.
        return CapsureBluetoothDeviceCommand.getInfo(dataOutputStream, handlerDelegate);        // get the Info from the current CapsureDevice
    }

    /**
     * Same guard steps as the public queries, then asks the command layer for the measurement
     * mode. Returns null when not connected.
     */
    private CapsureBluetoothDeviceMode getMeasurementMode(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");

        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
            return null;
        }

        return CapsureBluetoothDeviceCommand.getMeasurementMode(dataOutputStream, handlerDelegate);     // ask the current CapsureDevice for its Mode
    }

    /**
     * Uses the shared guard steps and passes recordIndex through unchecked. Valid indexes run from
     * 0 to one below the count from getNumberOfMeasurementRecords, and null is returned when not
     * connected.
     */
    public CapsureBluetoothDeviceMeasurementRecord getMeasurementRecord(int recordIndex, CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return null;
        }

        // get the indexed measurement record
        return CapsureBluetoothDeviceCommand.getRecord(recordIndex, dataOutputStream, handlerDelegate);
    }

    // gets all the recorded measurements on the device
    public ArrayList<CapsureBluetoothDeviceMeasurementRecord> getAllMeasurementRecords(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        ArrayList<CapsureBluetoothDeviceMeasurementRecord> results = new ArrayList<CapsureBluetoothDeviceMeasurementRecord>();
        // Both the count and the record reads use the internal no-op handler instead of
        // handlerDelegate, so the caller's handler gets no callbacks or status from this method.
        int numRecords = getNumberOfMeasurementRecords(capsureMeasurementHandler); // may return -1 if not connected
        // A count of -1 or 0 means the loop never runs, and an empty list is returned, not null.
        // For example, a count of 3 reads records 0, 1 and 2 in order; a null record from a link
        // lost mid-loop is still added.
        for (int i = 0; i < numRecords; i++) {
            results.add(getMeasurementRecord(i, capsureMeasurementHandler));// Get the the records from the CapsureDevice
        }

        return results;
    }

    /**
     * Same guard steps. The event methods also call this with the no-op handler to fetch the
     * latest multicolour result.
     */
    public CapsureBluetoothDeviceMultiColorMeasurementRecord getMultiColorMeasurement(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return null;
        }

        return CapsureBluetoothDeviceCommand.getMultiColor(dataOutputStream, handlerDelegate);
    }

    /**
     * Sends a single delete for recordIndex. The outcome reaches the caller only through the
     * handler.
     */
    public void deleteMeasurementRecord(int recordIndex, CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return;
        }

        // Deletes one measurement record
        CapsureBluetoothDeviceCommand.deleteRecord(recordIndex, dataOutputStream, handlerDelegate);
    }

    // Deletes all the measurement records on the device
    public boolean deleteAllMeasurementRecords(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return false;
        }

        // A true result only means the command was sent. The device's answer arrives through the
        // handler.
        CapsureBluetoothDeviceCommand.deleteAllRecords(dataOutputStream, handlerDelegate);
        return true;
    }

    private String getErrorDomain() {
        return capsureDeviceErrorDomain;
    }

    private String getErrorStringKey() {
        return capsureDeviceErrorStringKey;
    }

    /**
     * Same guard steps as the other queries. Returns null when not connected, otherwise the string
     * from the command layer.
     */
    public String getBootloaderRevision(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return null;
        }

        return CapsureBluetoothDeviceCommand.getBootloaderInfo(dataOutputStream, handlerDelegate);
    }
    /**
     * Same guard steps as getBootloaderRevision, but asks for the firmware string.
     */
    public String getFirmwareRevision(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return null;
        }

        return CapsureBluetoothDeviceCommand.getFirmwareInfo(dataOutputStream, handlerDelegate);
    }

    /**
     * Gets current time from the device.
     * @param handlerDelegate Class that describes what happens in different scenarios for communication with the CapsureDevice.
     * @return the device time, or null if not connected.
     */
    public GregorianCalendar getTime(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return null;
        }

        // get the time from the current CapsureDevice
        return CapsureBluetoothDeviceCommand.getTime(dataOutputStream, handlerDelegate);
    }

    /**
     * Passes the caller's calendar to the command layer as is. Like every setter here, it returns
     * nothing and reports only through the handler.
     */
    public void setTime(GregorianCalendar date, CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return;
        }

        // set the time on the current CapsureDevice
        CapsureBluetoothDeviceCommand.setTime(date, dataOutputStream, handlerDelegate);
    }

    // Get the current CapsureDevice com buffer size
    public int getComBufferSize(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            // -1 is the not-connected value for the int-returning queries, so callers must check
            // for it before using the result as a size.
            return -1;
        }

        return CapsureBluetoothDeviceCommand.getCommBufferSize(dataOutputStream, handlerDelegate);
    }

    /**
     * Enables the device message interrupts after opening. On failure the open handler's
     * errorCode is set to SUCCESS_BUT_COULDNT_ENABLE_MESSAGES.
     */
    private void enableMessageInterruptsByDefault() {
        // This anonymous handler exists because the call happens during openWithHandler. A
        // non-SUCCESS device result code or a failing communication status downgrades the open
        // handler's errorCode, and the caller reports that value right after this returns.
        enableMessageInterrupts(new CapsureBluetoothDeviceCommandResponseHandler() {
            @Override
            public void reportCapsureCommandErrorCode(CapsureBluetoothDeviceResultCode errorCode) {
                // Any result code other than SUCCESS counts as a failure to enable messages, while
                // the connection itself stays open.
                if (errorCode != CapsureBluetoothDeviceResultCode.SUCCESS) {
                    capsureUserDefinedHandler.errorCode = CapsureBluetoothDeviceConnectionError.SUCCESS_BUT_COULDNT_ENABLE_MESSAGES;
                }
            }

            @Override
            public void reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus capsureDeviceCommandStatus) {
                // The four failing statuses share one assignment and then fall through into the
                // default break. SUCCESS and any other status leave errorCode unchanged.
                switch (capsureDeviceCommandStatus) {
                    case SUCCESS:
                        break;
                    case NOT_CONNECTED:
                    case CONNECTION_ERROR:
                    case COMMAND_ERROR:
                    case COMMAND_TIMEOUT:
                        capsureUserDefinedHandler.errorCode = CapsureBluetoothDeviceConnectionError.SUCCESS_BUT_COULDNT_ENABLE_MESSAGES;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Makes the CapsureDevice send message interrupts to the application.
     * Call this method once the device connection has been completed.
     * @param handlerDelegate must not be null.
     * @return false if not connected, true otherwise.
     */
    public boolean enableMessageInterrupts(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return false;
        }

        // true asks the device to start sending the event messages that the reader thread posts to
        // the Handler, which then drives the listeners. disableMessageInterrupts sends the same
        // command with false.
        CapsureBluetoothDeviceCommand.setMessageInterrupts(dataOutputStream, true, handlerDelegate);
        // true means the command was written, not that the device accepted it. The device's answer
        // comes through the handler.
        return true;
    }

    public boolean disableMessageInterrupts(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return false;
        }

        CapsureBluetoothDeviceCommand.setMessageInterrupts(dataOutputStream, false, handlerDelegate);
        return true;
    }

    // returns the chip id of the CapsureDevice
    public String getChipdID(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return null;
        }

        return CapsureBluetoothDeviceCommand.getChipId(dataOutputStream, handlerDelegate);
    }

    /**
     * Protected, so it is visible to subclasses and the package but not to outside clients. Same
     * guard steps, and null when not connected.
     */
    protected CapsureBluetoothDeviceMode getDeviceMode(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return null;
        }

        return CapsureBluetoothDeviceCommand.getDeviceMode(dataOutputStream, handlerDelegate);
    }

    public CapsureBluetoothDeviceAperture getAperture(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return null;
        }

        return CapsureBluetoothDeviceCommand.getAperture(dataOutputStream, handlerDelegate);
    }

    /**
     * Sends the chosen aperture to the device. The result reaches the caller only through the
     * handler, and nothing is returned.
     */
    public void setAperture(CapsureBluetoothDeviceAperture apertureType, CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return;
        }

        CapsureBluetoothDeviceCommand.setAperture(apertureType, dataOutputStream, handlerDelegate);
    }


    /**
     * Fetches the whole info record and parses one of its strings as a long, so "1048576" becomes
     * 1048576L. A string that is not a decimal number makes Long.parseLong throw
     * NumberFormatException, which reaches the caller.
     */
    public long getDiskSpaceTotal(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return -1;
        }

        CapsureBluetoothDeviceInfo capInfo = CapsureBluetoothDeviceCommand.getInfo(dataOutputStream, handlerDelegate);     // Get the Info from the current CapsureDevice

        return Long.parseLong(capInfo.diskSpaceTotal);
    }
    /**
     * Same as getDiskSpaceTotal but parses the used-space field. Each of the three disk-space
     * calls sends its own info request.
     */
    public long getDiskSpaceUsed(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return -1;
        }

        // get the Info from the current CapsureDevice
        CapsureBluetoothDeviceInfo capInfo = CapsureBluetoothDeviceCommand.getInfo(dataOutputStream, handlerDelegate);
        return Long.parseLong(capInfo.diskSpaceUsed);
    }
    /**
     * Same as getDiskSpaceTotal but parses the free-space field, with its own info request.
     */
    public long getDiskSpaceFree(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return -1;
        }

        CapsureBluetoothDeviceInfo capInfo = CapsureBluetoothDeviceCommand.getInfo(dataOutputStream, handlerDelegate);     // Get the Info from the current CapsureDevice
        return Long.parseLong(capInfo.diskSpaceFree);
    }

    public int getBatteryLevel(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return -1;
        }

        return CapsureBluetoothDeviceCommand.getBatteryLevel(dataOutputStream, handlerDelegate);
    }

    public CapsureBluetoothDeviceBatteryState getBatteryState(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return null;
        }

        return CapsureBluetoothDeviceCommand.getBatteryState(dataOutputStream, handlerDelegate);
    }

    // get the number of measurement records on the device
    public int getNumberOfMeasurementRecords(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return -1;
        }

        // getAllMeasurementRecords uses this count as the exclusive upper bound for record
        // indexes.
        return CapsureBluetoothDeviceCommand.getNumMeasurements(dataOutputStream, handlerDelegate);
    }



    /**
     * Checks whether the device is busy measuring by querying its calibration state.
     * Also sets the instance property to hold the return value.
     * @return false if the device answered the query successfully, true otherwise.
     */
    public boolean isMeasuring(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        // Runs the calibration query, which also overwrites isCalibrated with its answer. A null
        // handler throws inside that query.
        isCalibrated = isCalibrated(handlerDelegate);
        // The result depends only on the query's status. For example, a connected device that
        // answers normally leaves status SUCCESS and gives false, while NOT_CONNECTED or any other
        // status set by the command layer gives true.
        if (handlerDelegate.status == CapsureBluetoothDeviceCommandStatus.SUCCESS) {
            isMeasuring = false;
            return false;
        }
        else
            isMeasuring = true;
        return true;
    }


    /**
     * Returns the calibration expiration date reported by the device, or -1 if not connected.
     */
    public int getCalibrationExpirationDate(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return -1;
        }

        // The int is returned exactly as the command layer produces it, and -1 is reserved for not
        // connected.
        return CapsureBluetoothDeviceCommand.getCalibrationExpirationDate(dataOutputStream, handlerDelegate);
    }

    /**
     * Returns false when not connected, the same value as a real not-calibrated answer. Only
     * handlerDelegate.status tells the two cases apart.
     */
    public boolean isCalibrated(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return false;
        }

        // check the CapsureDevice calibration states
        return CapsureBluetoothDeviceCommand.isCalibrated(dataOutputStream, handlerDelegate);
    }


    /**
     * Checks whether the device is busy calibrating by querying its calibration state.
     * @return false if the device answered the query successfully, true otherwise.
     */
    public boolean isCalibrating(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        // Same status-based test as isMeasuring, and it also refreshes isCalibrated. A SUCCESS
        // status gives false, and anything else gives true and sets isCalibrating.
        isCalibrated = isCalibrated(handlerDelegate);
        if (handlerDelegate.status == CapsureBluetoothDeviceCommandStatus.SUCCESS) {
            isCalibrating = false;
            return false;
        }
        else
            isCalibrating = true;
        return true;
    }

    /**
     * Returns null when not connected, otherwise the list produced by the command layer. The
     * fandecks field is not updated.
     */
    public ArrayList<CapsureBluetoothDeviceFandeck> getFandecks(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return null;
        }


        return CapsureBluetoothDeviceCommand.getFandecks(dataOutputStream, handlerDelegate);    // get collection of all the registered fandecks on the device
    }

    /**
     * Instructs the CapsureDevice to perform a measurement with the given aperture.
     * The CapsureBluetoothDeviceMeasurementListener can be set to listen to events triggered during measurement.
     */
    public void measureWithAperture(CapsureBluetoothDeviceAperture aperture, CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return;
        }

        // The flag is set before the command is written, so it reads true even if the command then
        // fails. onNewMeasurementDataReceived or a completed measurement clears it.
        isMeasuring = true;
        CapsureBluetoothDeviceCommand.measure(aperture, dataOutputStream, handlerDelegate);
    }

    /**
     * Instructs the CapsureDevice to perform calibration.
     */
    public void calibrateDevice(CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return;
        }

        // Likewise set before the full initialisation command is sent. onCalibrationDone clears it
        // once the device reports success.
        isCalibrating = true;
        CapsureBluetoothDeviceCommand.fullInitialize(dataOutputStream, handlerDelegate);
    }

    /**
     * Only the fandeck's name is sent. A null fandeck therefore throws NullPointerException after
     * the connection check has already run.
     */
    public void setFandeckStatus(CapsureBluetoothDeviceFandeckStatus status, CapsureBluetoothDeviceFandeck capsureFandeck, CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return;
        }

        CapsureBluetoothDeviceCommand.setFandeckStatus(capsureFandeck.name, status, dataOutputStream, handlerDelegate);
    }

    /**
     * Same command, addressed by the fandeck name s, which is passed through unchanged.
     */
    public void setFandeckStatus(CapsureBluetoothDeviceFandeckStatus status, String s, CapsureBluetoothDeviceCommandResponseHandler handlerDelegate) {
        if (handlerDelegate == null)
            throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
        handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
        if (!checkConnection()) {
            handlerDelegate.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
            handlerDelegate.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED; // update
            return;
        }

        CapsureBluetoothDeviceCommand.setFandeckStatus(s, status, dataOutputStream, handlerDelegate);
    }


    //---Event Handling Interface-------------------------------------------------------------------------

    //---Listener Communications------------------------------------------CONNECTIVITY_STATE
    /**
     * The device has been opened.
     * @param device the opened device.
     */
    @Override
    void onDeviceDidOpen(CapsureBluetoothDevice device) {
        // Called from openWithHandler after the reader thread has started and before interrupts
        // are enabled. A listener that sends commands here still works, because the socket is
        // already set.
        if (capsureListener != null)
            capsureListener.onDeviceDidOpen(device);
    }

    @Override
    void onDeviceDidClose(CapsureBluetoothDevice device) {
        // Order of notifications: turning-off first; then, only if no break was recorded yet,
        // disconnect plus teardown; then close. The guard stops a break already handled by the
        // Bluetooth-off message from being torn down twice.
        onDeviceTurningOffBluetooth(device);
        if (!isConnectionBroken) {
            isConnectionBroken = true;
            onDeviceDidDisconnect(device);
            // connectionBroken sets isConnectionBroken, unregisters the device and drops the
            // Handler, so the next command will try to reconnect.
            device.connectionBroken();
        }

        if(capsureListener != null)
            capsureListener.onDeviceDidClose(device);
    }

    /**
     * The device has been disconnected.
     * @param device the disconnected device.
     */
    @Override
    void onDeviceDidDisconnect(CapsureBluetoothDevice device) {
        if (capsureListener != null)
            capsureListener.onDeviceDidDisconnect(device);
    }

    /**
     * The device is turning off its Bluetooth connection.
     * @param device this CapsureDevice device that received the notification.
     */
    void onDeviceTurningOffBluetooth(CapsureBluetoothDevice device) {
        if (capsureListener != null)
            capsureListener.onDeviceTurningOffBluetooth(device);
    }

    //---Listener Communications------------------------------------------MEASUREMENT
    // measurement has just started
    private void onMeasurementStart() {
        // Events are handled on the Handler's Looper thread, so flag updates like this one happen
        // there and not on the thread that sent the command.
        isMeasuring = true;
        if ( capsureMeasurementListener != null)
            capsureMeasurementListener.onMeasurementStart();
    }

    // new measurement data has been received on the device
    private void onNewMeasurementDataReceived() {
        // The listener runs before the flag clears, so during the callback isMeasuring still reads
        // true.
        if (capsureMeasurementListener != null)
            capsureMeasurementListener.onNewMeasurementData();
        isMeasuring = false;
    }

    // on new multicolor session event received
    private void onNewMulticolorMeasurement() {
        // the multicolor data is fetched when the measurement completes
        multicolorDetected = true;
    }

    // new color detected event received
    private void onNewMeasurement() {
        // Reports only the first entry of the stored multicolour record. onMeasurementComplete
        // stores that record just before calling this and returns early when it is null.
        if (capsureMeasurementListener != null) {
            capsureMeasurementListener.onNewMeasurement(multicolorMeasurement.deviceMeasurements[0]);
        }
    }

    // Preview mode has just been activated
    private void onPreviewModeActive() {
        if ( capsureMeasurementListener != null)
            capsureMeasurementListener.onPreviewModeActive();
    }

    // Preview mode has just been stopped
    private void onPreviewModeStopped() {
        if ( capsureMeasurementListener != null )
            capsureMeasurementListener.onPreviewModeStopped();
    }

    // measurement complete event received
    private void onMeasurementComplete() {
        // Fetched synchronously on the Handler's thread through the no-op handler, so a failed
        // read shows up only as a null return.
        multicolorMeasurement = getMultiColorMeasurement(capsureMeasurementHandler);

        if(multicolorMeasurement == null)
            return;     // usually, invalid read


        // A multicolour-data message earlier in the same measurement selects the multicolour
        // callback; otherwise only the first colour is reported. For example,
        // MSG_NEW_MULTI_COLOR_DATA then MSG_MEASUREMENT_COMPLETE gives onNewMulticolorMeasurement,
        // while MSG_MEASUREMENT_COMPLETE alone gives onNewMeasurement.
        if(multicolorDetected) {
            if(capsureMeasurementListener != null)
                capsureMeasurementListener.onNewMulticolorMeasurement(multicolorMeasurement);

            multicolorDetected = false; // reset multicolor detected condition

        } else {
            onNewMeasurement();
        }

        // Completion is announced after the colour callbacks. On the early null return neither
        // this callback nor the flag reset happens, so isMeasuring stays as it was.
        if(capsureMeasurementListener != null) capsureMeasurementListener.onMeasurementComplete();
        isMeasuring = false;
        return;
    }

    // ambient light has changed
    private void onAmbientLightChanged() {
        if ( capsureMeasurementListener != null)
            capsureMeasurementListener.onAmbientLightChanged();
    }


    // the white tile is not open
    private void onWhiteTileNotOpen() {
        if ( capsureMeasurementListener != null)
            capsureMeasurementListener.onWhiteTileNotOpen();
    }

    //---Listener Communications------------------------------------------ACCESSORIES_STATE
    // aperture has just changed
    private void onApertureChanged() {
        if ( capsureMeasurementListener != null)
            capsureMeasurementListener.onApertureChanged();
    }

    // mode has just changed
    private void onModeChanged() {
        if ( capsureMeasurementListener != null)
            capsureMeasurementListener.onModeChanged();
    }

    //---Listener Communications------------------------------------------CALIBRATION
    // calibration sequence has just started
    private void onCalibrationStart() {
        // Set before notifying, so the listener already sees the calibrating state.
        isCalibrating = true;
        if ( capsureCalibrationListener != null)
            capsureCalibrationListener.onCalibrationStart();
    }

    // calibration sequence has just succeeded
    private void onCalibrationDone() {
        // The listener is notified before the flags change, so during the callback isCalibrating
        // still reads true.
        if ( capsureCalibrationListener != null)
            capsureCalibrationListener.onCalibrationDone();
        isCalibrated = true;
        isCalibrating = false;
    }

    // calibration has expired
    private void onCalibrationExpired() {
        if ( capsureCalibrationListener != null)
            capsureCalibrationListener.onCalibrationExpired();
        // Cleared after notifying, as in the other failure events, so the listener sees the
        // previous value.
        isCalibrated = false;
    }

    // calibration did not succeed
    private void onCalibrationFailed() {
        if ( capsureCalibrationListener != null)
            capsureCalibrationListener.onCalibrationFailed();
        isCalibrated = false;
    }

    // device is not calibrated
    private void onNotCalibrated() {
        if ( capsureCalibrationListener != null)
            capsureCalibrationListener.onNotCalibrated();
        isCalibrated = false;
    }

    /**
     * Tears down a lost link. It marks the break so the next command reconnects, stops and
     * releases the reader runnable and the Handler, closes the socket and removes the device from
     * DeviceManager. Called from onDeviceDidClose and from the Bluetooth-off message.
     */
    private void connectionBroken() {
        try {
            // Set first, so the break stays recorded even if closing the socket throws below.
            isConnectionBroken = true;

            // kill handlerProcess
            connectionThread = null;
            // The runnable is told to stop before the socket closes, so its reading is already
            // marked inactive when the stream ends.
            if (capsureDeviceConnectionRunnable != null)
                capsureDeviceConnectionRunnable.deactivateRunnable();
            capsureDeviceConnectionRunnable = null;

            // close the bluetooth
            if (bluetoothSocket != null) {
                // Even if close throws, the finally block clears the socket reference, the
                // DeviceManager registration and the Handler.
                bluetoothSocket.close();
            }
        } catch (IOException ioException) {
            Log.e("Capsure:", "Bluetooth socket issue while closing its connection when device has gone into a sleep mode.");
            ioException.printStackTrace();
        } finally {
            bluetoothSocket = null;
            DeviceManager.unregisterDevice(this);
            capsureDeviceHandler = null;
        }
    }

    // a record has just been deleted from the device records
    private void onDeleteRecord(short index) {
        // The index passed here is always the shared deletionIndex, never a value taken from the
        // message.
        if ( capsureMeasurementListener != null)
            capsureMeasurementListener.onDeleteRecord(index);
    }

    // all records have just been deleted from the device records
    private void onDeleteAllRecords() {
        if ( capsureMeasurementListener != null)
            capsureMeasurementListener.onDeleteAllRecords();
    }

    // a color has just been selected in the history screen
    private void onColorFromHistorySelected() {
        // ask if there's an interested client
        if (capsureMeasurementListener != null) {
            // Fetches the current multicolour record with the no-op handler. A failed read passes
            // null to the listener instead of skipping the callback.
            CapsureBluetoothDeviceMultiColorMeasurementRecord multiColorMeasurementRecord = getMultiColorMeasurement(capsureMeasurementHandler);
            CapsureBluetoothDeviceMeasurementRecord deviceMeasurementRecord = multiColorMeasurementRecord != null
                    ? multiColorMeasurementRecord.deviceMeasurements[0] : null;

            capsureMeasurementListener.onColorFromHistorySelected(deviceMeasurementRecord);
        }
    }

    // a new color has just arrived from the color picker screen
    private void onNewColorFromPickerSelected() {
        // ask if there's an interested client
        if (capsureMeasurementListener != null) {
            // Builds a single-colour record from the multicolour record's own colour and fandeck
            // fields, plus the first measurement's time and mode. The six empty strings fill the
            // remaining constructor fields, and a null read skips the callback.
            CapsureBluetoothDeviceMultiColorMeasurementRecord mcLastRecord = getMultiColorMeasurement(capsureMeasurementHandler);
            if (mcLastRecord != null) {
                CapsureBluetoothDeviceMeasurementRecord measurementRecord =
                        new CapsureBluetoothDeviceMeasurementRecord(
                                mcLastRecord.recordVersion,
                                mcLastRecord.deviceMeasurements[0].capsureTime,
                                mcLastRecord.rgbA10,
                                mcLastRecord.rgbD65,
                                mcLastRecord.fandeckName,
                                mcLastRecord.colorName,
                                mcLastRecord.pageName,
                                mcLastRecord.rowName,
                                mcLastRecord.columnName,
                                "", "", "", "", "", "",
                                mcLastRecord.deviceMeasurements[0].measurmentMode);

                capsureMeasurementListener.onNewColorFromPickerSelected(measurementRecord);
            }
        }
    }

    // a new color has just been selected from the navigator
    private void onNewColorFromNavigatorSelected() {
        if (capsureMeasurementListener != null) {// ask if there's an interested client
            // Reads record 0 with the no-op handler. The result may be null when the read fails,
            // and the listener receives it either way.
            CapsureBluetoothDeviceMeasurementRecord measurementRecord = getMeasurementRecord(0, capsureMeasurementHandler);// first measurement record
            capsureMeasurementListener.onNewColorFromNavigatorSelected(measurementRecord);
        }
    }

    protected static String capsureFandeckNameFromPantoneFandeckName(String fandeckName)
    {
        return "";
    }

    protected static String pantoneFandeckNameFromCapsureFandeckName(String fandeckName)
    {
        return "";
    }


    // No-op response handler used for internal device queries
    private class CapsureBluetoothDeviceMeasurementHandler extends CapsureBluetoothDeviceCommandResponseHandler {

        /**
         * Both reports are discarded, so an internal query signals failure only through its return
         * value.
         */
        @Override
        public void reportCapsureCommandErrorCode(CapsureBluetoothDeviceResultCode errorCode) {}

        @Override
        public void reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus capsureDeviceCommandStatus) {}
    }


    // this private class is reponsible for notifying the listeners and client code about whats going on with the device
    // using the messages sent in by the CapsureDeviceConnectionRunnable which in turn listens to the incoming messages from the CapsureDevice.
    private class CapsureBluetoothDeviceHandler extends Handler {
        public final static String tag = "CapsureDeviceHandler";
        /**
         * The outer device whose event methods this Handler calls. It is set once at construction
         * and is the same instance whose flags the cases read.
         */
        private CapsureBluetoothDevice capsureDevice = null;

        public CapsureBluetoothDeviceHandler(CapsureBluetoothDevice capsureDevice) {
            this.capsureDevice = capsureDevice;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The message code is narrowed to a short before lookup. For example, a what of
            // 0x10005 is looked up as 5.
            CapsureBluetoothDeviceMessageCode messageCode = CapsureBluetoothDeviceMessageCode.getEnum((short) msg.what);    // static conversion to strong enum type
            // Each case only forwards to the device's event method, which runs on this Handler's
            // Looper thread.
            switch (messageCode) {

                case MSG_MEASUREMENT_START:
                    capsureDevice.onMeasurementStart();
                    break;

                case MSG_NEW_MEASUREMENT_DATA:
                    capsureDevice.onNewMeasurementDataReceived();
                    break;

                case MSG_NEW_MULTI_COLOR_DATA:
                    capsureDevice.onNewMulticolorMeasurement();
                    break;

                case MSG_PREVIEW_MODE_ACTIVE:
                    capsureDevice.onPreviewModeActive();
                    break;

                case MSG_PREVIEW_MODE_STOPPED:
                    capsureDevice.onPreviewModeStopped();
                    break;

                case MSG_MEASUREMENT_COMPLETE:
                    capsureDevice.onMeasurementComplete();
                    break;

                case MSG_NEW_COLOR_FROM_PICKER:
                    capsureDevice.onNewColorFromPickerSelected();
                    break;

                case MSG_NEW_COLOR_FROM_NAVIGATOR:
                    capsureDevice.onNewColorFromNavigatorSelected();
                    break;

                case MSG_COLOR_FROM_HISTORY:
                    capsureDevice.onColorFromHistorySelected();
                    break;

                case MSG_DELETE_RECORD:
                    // The index comes from the shared static deletionIndex, not from msg.arg1 or
                    // any other message field.
                    capsureDevice.onDeleteRecord(deletionIndex);
                    break;

                case MSG_DELETE_ALL_RECORDS:
                    capsureDevice.onDeleteAllRecords();
                    break;

                case MSG_APERATURE_CHANGED:
                    capsureDevice.onApertureChanged();
                    break;

                case MSG_MODE_CHANGED:
                    capsureDevice.onModeChanged();
                    break;

                case MSG_CALIBRATION_START:
                    capsureDevice.onCalibrationStart();
                    break;

                case MSG_CALIBRATION_DONE:
                    capsureDevice.onCalibrationDone();
                    break;

                case MSG_CALIBRATION_EXPIRED:
                    capsureDevice.onCalibrationExpired();
                    break;

                case MSG_CALIBRATION_FAILED:
                    capsureDevice.onCalibrationFailed();
                    break;

                case MSG_NOT_CALIBRATED:
                    capsureDevice.onNotCalibrated();
                    break;

                case MSG_AMBIENT_LIGHT:
                    capsureDevice.onAmbientLightChanged();
                    break;

                case MSG_WHITE_TILE_NOT_OPEN:
                    capsureDevice.onWhiteTileNotOpen();
                    break;

                case MSG_BT_OFF:
                    // Checked against the outer instance's flag, so a Bluetooth-off message after
                    // an earlier close or break does not repeat the teardown. It notifies in the
                    // same order as onDeviceDidClose but sends no close callback.
                    if (!isConnectionBroken) {
                        onDeviceTurningOffBluetooth(capsureDevice);
                        onDeviceDidDisconnect(capsureDevice);
                        capsureDevice.connectionBroken();
                    }
                    break;

                // Codes without a case here are ignored.
                default:
                    break;
            }
        }
    }
}
