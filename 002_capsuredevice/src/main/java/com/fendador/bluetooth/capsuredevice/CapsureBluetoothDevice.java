/*
 * Keeps a Bluetooth RFCOMM link to a paired device whose name contains "RM200", sends commands to
 * it through CapsureBluetoothDeviceCommand over the socket's output stream, and turns device
 * messages into listener callbacks. openWithHandler picks or checks a bonded device and opens the
 * socket and streams. It then registers with DeviceManager and starts a thread running
 * CapsureBluetoothDeviceConnectionRunnable, which is given the inner Handler and the input stream.
 * Every command method uses the same guard: a null response handler throws, the status is preset
 * to SUCCESS, and checkConnection runs; on failure it reports NOT_CONNECTED and returns a fallback
 * value. The flags isConnectionBroken and restartedSuccessfully tie teardown in connectionBroken
 * to the lazy reconnect in checkConnection. The Handler routes message codes to private callbacks
 * that update the cached measuring and calibration flags and notify the three optional listeners.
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

public class CapsureBluetoothDevice extends CapsureDevice{	
	/**
	 * Service UUID that both connect paths pass to createInsecureRfcommSocketToServiceRecord, so
	 * every socket this class opens targets the same service record.
	 */
	private static final UUID GENERIC_UUID_FOR_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Reassigned by every bluetoothExists call and set to null by close, so code that uses it must
	 * run bluetoothExists first; connectWithAvailableDevices relies on openWithHandler having done
	 * that.
	 */
	BluetoothAdapter bluetoothAdapter;
	BroadcastReceiver bluetoothBroadcastReceiver;
	IntentFilter bluetoothFilter;
	
	/**
	 * Snapshot of the bonded set taken during the most recent connect attempt; it is not refreshed
	 * between attempts.
	 */
	Set<BluetoothDevice> pairedDevices;
	BluetoothDevice bluetoothDevice;
	/**
	 * checkConnection treats a non-null socket as a live link, and openWithHandler refuses a
	 * second open while it is set; close, connectionBroken and every failed connect set it back to
	 * null.
	 */
	BluetoothSocket bluetoothSocket;
	Socket commandSocket;
	/**
	 * Both streams wrap the current socket and are replaced on each successful connect; the output
	 * stream goes to every command and the input stream is handed to the connection runnable.
	 */
	DataOutputStream dataOutputStream;
	DataInputStream dataInputStream;
	/**
	 * Holds the handler from the last open so that reconnect can reuse it and the default
	 * message-enable callback can downgrade its errorCode.
	 */
	CapsureBluetoothDeviceOpenHandler capsureUserDefinedHandler;
	/**
	 * The Handler, runnable and thread are created on each successful open and cleared by
	 * connectionBroken.
	 */
	CapsureBluetoothDeviceHandler capsureDeviceHandler;
	CapsureBluetoothDeviceConnectionRunnable capsureDeviceConnectionRunnable;
	Thread connectionThread;
	
	/**
	 * Listeners start as null, and every callback checks for null before calling one, so any of
	 * them can be left unset.
	 */
	CapsureBluetoothDeviceListener capsureListener = null;
	CapsureBluetoothDeviceCalibrationListener capsureCalibrationListener = null;
	CapsureBluetoothDeviceMeasurementListener capsureMeasurementListener = null;
	CapsureBluetoothDeviceMeasurementHandler capsureMeasurementHandler;
	
	/**
	 * Static, so all instances share it; this class only reads it, passing the stored value to
	 * onDeleteRecord when MSG_DELETE_RECORD arrives.
	 */
	protected static short deletionIndex = 0;
	
	/**
	 * Set true when the link is torn down; the next checkConnection sees it and attempts a
	 * reconnect.
	 */
	boolean isConnectionBroken = false;
	/**
	 * Becomes true only when openWithHandler reaches its end; checkConnection reads it right after
	 * a reconnect to decide the result.
	 */
	boolean restartedSuccessfully = false;
	
	/**
	 * Raised by MSG_NEW_MULTI_COLOR_DATA and cleared by the next onMeasurementComplete that
	 * successfully fetches a multicolor record.
	 */
	boolean multicolorDetected = false;
	
	/**
	 * connectWithAvailableDevices overwrites this with each bonded device's name in turn, and
	 * openWithHandler passes it to DeviceManager.registerDevice; the requested-device path leaves
	 * it unchanged.
	 */
	String deviceName;
	String chipdID;
	String serialNumber;
	String manufacturer;
	String modelNumber;
	String capsureDeviceErrorDomain;
	String capsureDeviceErrorStringKey;
	String firmwareRevision;
	String hardwareRevision;
	String bootloaderRevision;
	CapsureBluetoothDeviceMode deviceMode;
	CapsureBluetoothDeviceAperture aperture;
	int comBufferSize;
	long diskSpaceTotal;
	long diskSpaceUsed;
	long diskSpaceFree;
	float batteryLevel;
	CapsureBluetoothDeviceBatteryState batteryState;
	int numberOfEntries;
	/**
	 * These cached flags change through command methods and event callbacks; reading the fields
	 * never queries the device.
	 */
	boolean isMeasuring;
	String calibrationExpirationDate;
	/**
	 * Starts true and only falls through an isCalibrated query or an expired, failed or
	 * not-calibrated event.
	 */
	boolean isCalibrated = true;
	boolean isCalibrating = false;
	Date date;
	ArrayList<CapsureBluetoothDeviceFandeck> fandecks;
	CapsureBluetoothDeviceMultiColorMeasurementRecord multicolorMeasurement;
	
	/**
	* Default constructor.
	*/
	public CapsureBluetoothDevice(){
		super();
		// One silent response handler per instance, shared by getAllMeasurementRecords and the
		// event callbacks that fetch data, so each call overwrites the status left by the previous
		// one.
		capsureMeasurementHandler = new CapsureBluetoothDeviceMeasurementHandler();
	}
		
	/**
	* Closes the Bluetooth connection with Capsure device and broadcasts this event to any listeners.
	*/
	public void close(){
        // The runnable is deactivated before the socket closes; the thread reference is only
        // cleared, with no join or interrupt here.
        if(capsureDeviceConnectionRunnable != null){
		capsureDeviceConnectionRunnable.deactivateRunnable();
        }
        if(connectionThread != null){
			connectionThread = null;
		}
		// If close throws, the stack trace is printed, the field keeps the old socket, and
		// teardown continues.
		if(bluetoothSocket != null){
			try{
				bluetoothSocket.close();
				bluetoothSocket = null;
			} 
			catch (IOException e){
				e.printStackTrace();
			}
		}	
		if(bluetoothAdapter != null){
			bluetoothAdapter = null;	
		}
		// Both flags are cleared before onDeviceDidClose, so its not-broken branch always runs.
		// Listeners hear turning-off, disconnect and close, connectionBroken unregisters the
		// device, and isConnectionBroken ends up true, so the next command method's
		// checkConnection tries to reconnect.
		restartedSuccessfully = false;
		isConnectionBroken = false;
		onDeviceDidClose(this);
	}
	
	/**
	* Enumerates paired Capsure devices from the host device.
	@return an ArrayList <BluetoothDevice> containing all paired bluetooth devices whose name contains "RM200".
	*/
	public ArrayList<BluetoothDevice> getPairedDevices(){
        // bluetoothExists also refreshes the adapter field. Without an adapter or any bonded
        // device the list is empty. The filter is a substring match: bonded names "Phone" and "A
        // RM200 B" yield a single entry.
        ArrayList<BluetoothDevice> capsureDevices = new ArrayList<BluetoothDevice>();
		if(!bluetoothExists()){
			return capsureDevices;
		}
		Set<BluetoothDevice> bluetoothPairedDevices = bluetoothAdapter.getBondedDevices();
		// If there are paired devices
		if (bluetoothPairedDevices.size() > 0) {
			// Loop through the paired devices
			for (BluetoothDevice device : bluetoothPairedDevices) {
				String bluetoothDeviceName = device.getName();
				Log.w("CapsureDeviceName", bluetoothDeviceName);
				if(bluetoothDeviceName.contains("RM200")){
					capsureDevices.add(device);	
				}
			}
			return capsureDevices;
		}
		return capsureDevices;
	}
	
	/**
	* Establishes a connection with the specific requested Capsure device and reports the result to its handler.
	* If no device is requested, this method connects to the first Capsure device that it can reach on the host device. 
	@param requestedDevice the specific Capsure device that the user requests to connect with.
	@param handler the CapsureBluetoothDeviceOpenHandler used by the user to keep a track on their communication(s) with the Capsure device.
	@see android.bluetooth.BluetoothDevice
	*/
	public void openWithHandler(BluetoothDevice requestedDevice, CapsureBluetoothDeviceOpenHandler handler){
		// errorCode is preset to SUCCESS so later steps only overwrite it on failure, and the
		// handler is stored before any check so reconnect can reuse it even after a failed open.
		// Each path reports to the handler exactly once.
		handler.errorCode = CapsureBluetoothDeviceConnectionError.SUCCESS;
		capsureUserDefinedHandler = handler;
		// A missing adapter and a disabled adapter are reported with different codes; both clear
		// restartedSuccessfully so a pending checkConnection reports failure.
		if(!bluetoothExists()){
			handler.errorCode = CapsureBluetoothDeviceConnectionError.BLUETOOTH_NOT_DETECTED;
			capsureUserDefinedHandler.openWithHandler(handler.errorCode);
			restartedSuccessfully = false;
			return;
		}
	 	else if(!bluetoothAdapter.isEnabled()){
	 		handler.errorCode = CapsureBluetoothDeviceConnectionError.BLUETOOTH_NOT_ENABLED;
	 		capsureUserDefinedHandler.openWithHandler(handler.errorCode);
	 		restartedSuccessfully = false;
	 		return;
	 	}
		
		// A socket that is still set means a link is already open; this is reported as a
		// non-success code and ends the open without touching the existing connection.
		if(bluetoothSocket == null){
			handler.errorCode =  createBluetoothSocket(requestedDevice);
		}
		else{
			handler.errorCode = CapsureBluetoothDeviceConnectionError.BLUETOOTH_DEVICE_ALEADY_CONNECTED;
		}
		
		if(handler.errorCode != CapsureBluetoothDeviceConnectionError.SUCCESS){
			capsureUserDefinedHandler.openWithHandler(handler.errorCode);
			restartedSuccessfully = false;
			return;
		}
		
		// The Handler uses the no-argument constructor, so it binds to the Looper of the thread
		// calling openWithHandler; that thread must have a Looper. The Handler must exist before
		// the runnable that receives it is built.
		DeviceManager.registerDevice(this, deviceName);
		capsureDeviceHandler = new CapsureBluetoothDeviceHandler(this);
		capsureDeviceConnectionRunnable = new CapsureBluetoothDeviceConnectionRunnable(capsureDeviceHandler, dataInputStream);
		connectionThread = new Thread(capsureDeviceConnectionRunnable);
		connectionThread.start();
		
		// Listeners hear onDeviceDidOpen before restartedSuccessfully and isConnectionBroken are
		// updated.
		onDeviceDidOpen(this);
		restartedSuccessfully = true;
		// This must be false before the messages are enabled: enableMessageInterrupts runs
		// checkConnection, and a true flag there would start another reconnect inside this open.
		isConnectionBroken = false;
        enableMessageInterruptsByDefault();
		// handler and capsureUserDefinedHandler are the same object, so if the default
		// message-enable callback ran during setMessageInterrupts, the code reported here is
		// SUCCESS_BUT_COULDNT_ENABLE_MESSAGES instead of SUCCESS.
		capsureUserDefinedHandler.openWithHandler(handler.errorCode);
	}
	
	/**
	* Establishes a connection with the first Capsure device found on the host device and reports the result to its handler.
	* This method will automatically connect to the first Capsure device that it can reach on the host device. 
	@param handler the CapsureBluetoothDeviceOpenHandler used by the user to keep a track on their communication(s) with the Capsure device.
	@see android.bluetooth.BluetoothDevice
	*/
	@Override
	public void openWithHandler(CapsureBluetoothDeviceOpenHandler handler){
		// A null device selects connectWithAvailableDevices, which takes the first bonded RM200
		// device that accepts a connection.
		openWithHandler(null, handler);
	}
	
	/**
	* Reopens a Capsure device using the previously supplied open handler. 
	*/
	private void reconnect(){
		// Goes through the null-device overload, so a reconnect picks the first reachable RM200
		// device, not necessarily the one requested earlier; the stored handler is told the result
		// again.
		openWithHandler(capsureUserDefinedHandler);
		// Cleared on failure as well, so after one failed reconnect later checkConnection calls
		// find a null socket and return false without retrying, until connectionBroken sets the
		// flag again.
		isConnectionBroken = false;
	}
	
	/**
	* Verifies if a device is communicating with Capsure, reconnecting first if the connection was broken.
	@return a boolean TRUE if the device is communicating with the Capsure and FALSE if it isn't.
	*/
	private boolean checkConnection(){
		// No I/O is done to test the link. A broken link leads to one reconnect whose outcome
		// decides the result; otherwise a non-null socket means stable. For example, after
		// MSG_BT_OFF the flag is true, reconnect succeeds, and the method returns true.
		final boolean CONNECTION_STABLE = true, CONNECTION_NOT_ESTABLISHED = false;
		
		if(isConnectionBroken){
			reconnect();
			if(restartedSuccessfully){
				return CONNECTION_STABLE;
			}
			else{
				return CONNECTION_NOT_ESTABLISHED;
			}
		}
		
		if(bluetoothSocket == null){
			return CONNECTION_NOT_ESTABLISHED;
		}
		return CONNECTION_STABLE;
	}
	
	/**
	* Sets the Capsure Device Listener to listen and broadcast Capsure Device specific event based messages.
	@param capsureListener the CapsureBluetoothDeviceListener(Listener) used by the user to keep a track on various device specific events on the Capsure device.
	@see com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceListener
	*/
	public void setCapsureBluetoothDeviceListener(CapsureBluetoothDeviceListener capsureListener){
		// Listeners are read when each event fires, so they can be swapped at any time, and
		// passing null silences that group of callbacks.
		this.capsureListener = capsureListener;
	}
	
	/**
	* Sets the Capsure Device Calibration Listener to listen and broadcast Capsure Device specific event based messages.
	@param capsureCalibrationListener the CapsureBluetoothDeviceCalibrationListener(Listener) used by the user to keep track of various calibration specific events on the Capsure device.
	@see com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceCalibrationListener
	*/
	public void setCalibrationListener(CapsureBluetoothDeviceCalibrationListener capsureCalibrationListener){
		this.capsureCalibrationListener = capsureCalibrationListener;
	}
	
	/**
	* Sets the Capsure Device Measurement Listener to listen and broadcast Capsure Device specific event based messages.
	@param capsureMeasurementListener the CapsureBluetoothDeviceMeasurementListener(Listener) used by the user to keep track of various measurment specific events on the Capsure device.
	@see com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceMeasurementListener
	*/
	public void setMeasurementListener(CapsureBluetoothDeviceMeasurementListener capsureMeasurementListener){
		this.capsureMeasurementListener = capsureMeasurementListener;
	}
	
	// Checks if Bluetooth exists on the host device. Returns true if bluetooth exists false if it doesn't.
	private boolean bluetoothExists(){
		// Assigns the adapter field on every call; getDefaultAdapter returns null on hardware
		// without Bluetooth, which becomes BLUETOOTH_NOT_DETECTED in callers.
		final boolean NONEXISTENT = false, EXISTS = true;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null){
			return NONEXISTENT;
		}
		return EXISTS;
	}
	
	/**
	 * Chooses between connecting to the given device and searching the bonded RM200 devices; both
	 * return a connection error code instead of throwing.
	 */
	private CapsureBluetoothDeviceConnectionError createBluetoothSocket(BluetoothDevice requestedDevice){
		if(requestedDevice == null){
			return connectWithAvailableDevices();
		}
		else{
			return connectWithRequestedDevice(requestedDevice);
		}
	}
	
	private CapsureBluetoothDeviceConnectionError connectWithRequestedDevice(BluetoothDevice requestedDevice){
		// Checks run in order: adapter present, device bonded, name contains "RM200". A bonded
		// device with another name gets COULD_NOT_CONNECT rather than COULD_NOT_FIND.
		try{
			if(!bluetoothExists()){
				return CapsureBluetoothDeviceConnectionError.BLUETOOTH_NOT_DETECTED;
			}

			pairedDevices = bluetoothAdapter.getBondedDevices();
			if(!pairedDevices.contains(requestedDevice)){
				return CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_FIND_PAIRED_DEVICE;
			}

			if(!requestedDevice.getName().contains("RM200")){
				return CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_CONNECT_WITH_PAIRED_DEVICE;
			}

			bluetoothDevice = requestedDevice;
			// Discovery is cancelled before connecting because an active scan slows RFCOMM
			// connection setup on Android.
			bluetoothAdapter.cancelDiscovery();
			// The looked-up Method is not used; if the lookup fails, NoSuchMethodException ends
			// the attempt with the generic error before any socket is created.
			bluetoothDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
			bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(GENERIC_UUID_FOR_SPP);
			if(bluetoothSocket != null){
				// connect blocks until the link is up or throws IOException; the streams are
				// wrapped only after it succeeds.
				bluetoothSocket.connect();
				dataInputStream = new DataInputStream(bluetoothSocket.getInputStream());
				dataOutputStream = new DataOutputStream(bluetoothSocket.getOutputStream());
			}
			else{
				return CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_CONNECT_WITH_PAIRED_DEVICE;
			}
		}
		catch (SecurityException e) {
			bluetoothSocket =  null;
			e.printStackTrace();
			return CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
		} 
		catch (NoSuchMethodException e) {
			bluetoothSocket =  null;
			e.printStackTrace();
			return CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
		}
		catch (IllegalArgumentException e) {
			bluetoothSocket =  null;
			e.printStackTrace();
			return CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
		} 
		catch (IOException e) {
			bluetoothSocket =  null;
			e.printStackTrace();
			return CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
		}
		return CapsureBluetoothDeviceConnectionError.SUCCESS;
	}
	
	// Creates a Bluetooth socket to the first paired Capsure device that accepts a connection.
	private CapsureBluetoothDeviceConnectionError connectWithAvailableDevices(){
		// Uses bluetoothAdapter without calling bluetoothExists, so it depends on openWithHandler
		// having just set the field.
		ArrayList<BluetoothDevice> capsureDevices = new ArrayList<BluetoothDevice>();
		boolean connectionEstablished = false;
		try {		 	
		 	pairedDevices = bluetoothAdapter.getBondedDevices();
		 	if(pairedDevices.size() > 0){
		 		for(BluetoothDevice device : pairedDevices){
					// The name is logged and stored for every bonded device, matching or not,
					// before the "RM200" filter is applied.
					deviceName = device.getName();
					Log.w("CapsureDeviceName", deviceName);
					if(deviceName.contains("RM200")){
						bluetoothDevice = device;
						capsureDevices.add(bluetoothDevice);	
					}
		 		}
		 		if(bluetoothDevice == null){
					return CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_FIND_PAIRED_DEVICE;

		 		}
		 	}
		 	else{ 
		 		return CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_FIND_PAIRED_DEVICE;	
		 	}
		 	
		 	// Discovery is cancelled and the reflection lookup is checked once, before any
		 	// candidate is tried, as in connectWithRequestedDevice.
		 	bluetoothAdapter.cancelDiscovery();
		 	bluetoothDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
		 	// Candidates are tried in the iteration order of the bonded set and removed from the
		 	// front. For example, with [A, B], if A's connect throws and B connects, the method
		 	// returns SUCCESS with B's socket and streams.
		 	while(capsureDevices.size() > 0){
		 		bluetoothDevice = capsureDevices.remove(0);
		 		bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(GENERIC_UUID_FOR_SPP);
			 		// A null socket ends the whole search with COULD_NOT_CONNECT instead of moving
			 		// on to the next candidate.
			 		if(bluetoothSocket != null){
			 			try{
			 				bluetoothSocket.connect();
							dataInputStream = new DataInputStream(bluetoothSocket.getInputStream());
							dataOutputStream = new DataOutputStream(bluetoothSocket.getOutputStream());
							connectionEstablished = true;
							break;
						}
						catch (IOException exception){
							// A failed connect is only logged, and the loop moves on to the next
							// candidate.
							Log.w("Capsure:", "Could not connect to Capsure device name " + bluetoothDevice.getName());
							continue;
						}
			 		}
			 		else{
			 			return CapsureBluetoothDeviceConnectionError.BLUETOOTH_COULD_NOT_CONNECT_WITH_PAIRED_DEVICE;
			 		}
		 	}
		 	// When every candidate has failed, an IOException is thrown so that the shared catch
		 	// below sets the socket to null and returns the generic error.
		 	if(!connectionEstablished){
		 		throw new IOException("Connection could not be established.");
		 	}
		}
		catch (SecurityException e) {
			bluetoothSocket =  null;
			e.printStackTrace();
			return CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
		} 
		catch (NoSuchMethodException e) {
			bluetoothSocket =  null;
			e.printStackTrace();
			return CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
		}
		catch (IllegalArgumentException e) {
			bluetoothSocket =  null;
			e.printStackTrace();
			return CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
		} 
		catch (IOException e) {
			bluetoothSocket =  null;
			e.printStackTrace();
			return CapsureBluetoothDeviceConnectionError.BLUETOOTH_GENERIC_CONNECTION_ERROR;
		}
		return CapsureBluetoothDeviceConnectionError.SUCCESS;
	}
	
	/**
	* Retrieves information of the Capsure Device. 
	@return a CapsureBluetoothDeviceInfo object corresponding to the connected Capsure device. 
	* 
	* @see com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceInfo
	*/

	public CapsureBluetoothDeviceInfo getDeviceInfo(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Shared guard: a null handler throws at once. The status is preset to SUCCESS so the
		// command helper can overwrite it. When checkConnection fails, NOT_CONNECTED is both
		// reported and stored, and the method returns null.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}	
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return null;
		}
		
		return CapsureBluetoothDeviceCommand.getInfo(dataOutputStream, handler);
	}
	private CapsureBluetoothDeviceMode getMeasurementMode(CapsureBluetoothDeviceCommandResponseHandler handler){
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return null;
		}

		return CapsureBluetoothDeviceCommand.getMeasurementMode(dataOutputStream, handler);
	}
	
	/**
	 * Returns a Capsure Measurement Record at a specified index. 
	 * Returns null if the device is not connected.
	 @param index integer value which corresponds to the record to be accessed/retrieved. 
	 * @return a valid measurement from the history on  the Capsure Device
	 * 
	 * @see com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceMeasurementRecord
	 */
	public CapsureBluetoothDeviceMeasurementRecord getMeasurementRecord(int index, CapsureBluetoothDeviceCommandResponseHandler handler){
		// The index is passed to the device unchanged, with no range check here; the result is
		// null when not connected.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return null;
		}

		return CapsureBluetoothDeviceCommand.getRecord(index, dataOutputStream, handler);
	}
	
	/**
	 * Returns a list of measurements from the history on a Capsure device.<br><b>Warning:</B> This method could be slow or time consuming depending upon the no of measurements being retrieved and the BUFFER size that's being used for Bluetooth communicaion with Capsure.
	 @return a list of all the measurements in the history on a Capsure Device.
	 * 
	 * @see com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceMeasurementRecord
	 */
	public ArrayList<CapsureBluetoothDeviceMeasurementRecord> getAllMeasurementRecords(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Both the count and each record go through capsureMeasurementHandler, so the caller's
		// handler gets no status from this method.
		ArrayList<CapsureBluetoothDeviceMeasurementRecord> measurementRecords = new ArrayList<CapsureBluetoothDeviceMeasurementRecord>();
		CapsureBluetoothDeviceMeasurementRecord measurementRecord;
		int numberOfMeasurements = getNumberOfMeasurementRecords(capsureMeasurementHandler);
		// A count of 3 gives three getRecord round trips, for indices 0, 1 and 2. When not
		// connected the count is -1, the loop never runs, and the list is empty. Any null record
		// returned by a fetch is still added.
		for(int index = 0; index < numberOfMeasurements; index++){
			measurementRecord = getMeasurementRecord(index, capsureMeasurementHandler);
			measurementRecords.add(measurementRecord);
		}
		return measurementRecords;
	}
	
	public CapsureBluetoothDeviceMultiColorMeasurementRecord getMultiColorMeasurement(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Also called internally by onMeasurementComplete and by the history and picker callbacks,
		// using the silent handler.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return null;
		}

		return CapsureBluetoothDeviceCommand.getMultiColor(dataOutputStream, handler);
	}
	
	/* Deletes a record at the given index from the Capsure history. */
	public void deleteMeasurementRecord(int index, CapsureBluetoothDeviceCommandResponseHandler handler){
		// Returns nothing, so the outcome reaches the caller only through handler.status and the
		// handler's callbacks.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return;
		}
		
		CapsureBluetoothDeviceCommand.deleteRecord(index, dataOutputStream, handler);
	}
	
	/**
	 * Deletes all the measurements from the history on a Capsure device.
	 @return a boolean TRUE if the command was sent and FALSE if the device is not connected.
	 * 
	 * @see com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceMeasurementRecord
	 */
	public boolean deleteAllMeasurementRecords(CapsureBluetoothDeviceCommandResponseHandler handler){
		// true only means the command was sent on a connected link; the device's result arrives
		// through the handler.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return false;
		}
		
		CapsureBluetoothDeviceCommand.deleteAllRecords(dataOutputStream, handler);
		return true;
	}
	
	private String getErrorDomain(){
		return capsureDeviceErrorDomain;
	}
	
	private String getErrorStringKey(){
		return capsureDeviceErrorStringKey;
	}
	
	/*
	* Retrieves the Bootloader revision number from the Capsure device as a string.
	* @return a string value representing the bootloader revision number.
	*
	 * @see #getDeviceInfo(CapsureBluetoothDeviceCommandResponseHandler)
	*/
	public String getBootloaderRevision(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Returns null when not connected; otherwise the command helper supplies the string.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return null;
		}
		
		return CapsureBluetoothDeviceCommand.getBootloaderInfo(dataOutputStream, handler);
	}
	
	/*
	* Retrieves the Firmware revision number of the Capsure device as a string.
	* @return a string value representing the firmware revision number.
	*
	 * @see #getDeviceInfo(CapsureBluetoothDeviceCommandResponseHandler)
	*/
	public String getFirmwareRevision(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Same guard as the other queries; null when not connected.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return null;
		}
		
		return CapsureBluetoothDeviceCommand.getFirmwareInfo(dataOutputStream, handler);
	}
	
	public GregorianCalendar getTime(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Returns null when not connected; otherwise the device time comes from
		// CapsureBluetoothDeviceCommand.getTime.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return null;
		}
		
		return CapsureBluetoothDeviceCommand.getTime(dataOutputStream, handler);
	}
	
	public void setTime(GregorianCalendar time, CapsureBluetoothDeviceCommandResponseHandler handler){
		// The calendar is passed through unchanged; when not connected nothing is sent and only
		// the handler learns why.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return;
		}
		
		CapsureBluetoothDeviceCommand.setTime(time, dataOutputStream, handler);
	}
	
	
	public int getComBufferSize(CapsureBluetoothDeviceCommandResponseHandler handler){
		// -1 marks the not-connected case, since a valid buffer size is never negative.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return -1;
		}
		
		return CapsureBluetoothDeviceCommand.getCommBufferSize(dataOutputStream, handler);
	}

    // Any failure while enabling messages is reported through the open handler's error code.
    private void enableMessageInterruptsByDefault(){
        // The connection stays open whatever happens here; only the stored open handler's
        // errorCode is downgraded.
        enableMessageInterrupts(new CapsureBluetoothDeviceCommandResponseHandler() {
            @Override
            public void reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus response) {
                // Any of these four transport statuses marks the open as successful without device
                // messages; other statuses leave the code as it is.
                switch (response) {
                    case NOT_CONNECTED:
                    case CONNECTION_ERROR:
                    case COMMAND_ERROR:
                    case COMMAND_TIMEOUT:
                        capsureUserDefinedHandler.errorCode = CapsureBluetoothDeviceConnectionError.SUCCESS_BUT_COULDNT_ENABLE_MESSAGES;
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void reportCapsureCommandErrorCode(CapsureBluetoothDeviceResultCode errorCode) {
                // Every device result code other than SUCCESS causes the same downgrade.
                switch (errorCode) {
                    case SUCCESS:
                        break;
                    default:
                        capsureUserDefinedHandler.errorCode = CapsureBluetoothDeviceConnectionError.SUCCESS_BUT_COULDNT_ENABLE_MESSAGES;
                }
            }
        });
    }

	public boolean enableMessageInterrupts(CapsureBluetoothDeviceCommandResponseHandler handler){
		// true means the enable command was sent, not that the device accepted it; openWithHandler
		// runs this through enableMessageInterruptsByDefault.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return false;
		}
		
		CapsureBluetoothDeviceCommand.setMessageInterrupts(dataOutputStream, true, handler);
		return true;
	}
	
	public boolean disableMessageInterrupts(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Mirrors enableMessageInterrupts with false, which turns off the unsolicited messages
		// that feed the Handler.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return false;
		}
		
		CapsureBluetoothDeviceCommand.setMessageInterrupts(dataOutputStream, false, handler);
		return true;
	}
	
	
	/*
	* Retrieves the Chip ID of the Capsure device as a string.
	* @return a string value representing the chip ID of the Capsure device.
	*/
	public String getChipdID(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Returns null when not connected; the chip ID string comes from the command helper.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return null;
		}
		
		return CapsureBluetoothDeviceCommand.getChipId(dataOutputStream, handler);
	}
	
	
	protected CapsureBluetoothDeviceMode getDeviceMode(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Same guard, returning null when not connected; protected, so it is visible to subclasses
		// and the package.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return null;
		}
		
		return CapsureBluetoothDeviceCommand.getDeviceMode(dataOutputStream, handler);
	}
	
	public CapsureBluetoothDeviceAperture getAperture(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Returns null when not connected; otherwise the device's current aperture.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return null;
		}
		
		return CapsureBluetoothDeviceCommand.getAperture(dataOutputStream, handler);
	}
	
	public void setAperture(CapsureBluetoothDeviceAperture aperture, CapsureBluetoothDeviceCommandResponseHandler handler){
		// The aperture is forwarded as given; a disconnected link means nothing is sent.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return;
		}
		
		CapsureBluetoothDeviceCommand.setAperture(aperture, dataOutputStream, handler);
	}
	
	/*
	* Retrieves the total disk space of the Capsure device.
	@return a long value representing total disk space.
	*
	 * @see #getDeviceInfo(CapsureBluetoothDeviceCommandResponseHandler)
	*/
	public long getDiskSpaceTotal(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Runs a full info query and parses one field from it, so it costs the same round trip as
		// getDeviceInfo; -1 marks not connected.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return -1;
		}
		
		CapsureBluetoothDeviceInfo capsureInfo = CapsureBluetoothDeviceCommand.getInfo(dataOutputStream, handler);
		String diskSpaceTotalString = capsureInfo.diskSpaceTotal;
		// Requires getInfo to return an info object whose field holds a decimal integer: "1048576"
		// gives 1048576L, while a non-numeric string throws NumberFormatException.
		long diskSpaceTotal = Long.parseLong(diskSpaceTotalString);
		return diskSpaceTotal;
	}
	
	/*
	* Retrieves the total disk space used in the Capsure device.
	@return a long value representing the used disk space.
	*
	 * @see #getDeviceInfo(CapsureBluetoothDeviceCommandResponseHandler)
	*/
	public long getDiskSpaceUsed(CapsureBluetoothDeviceCommandResponseHandler handler){
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return -1;
		}
		
		// Same info round trip as getDiskSpaceTotal, parsing the used-space field instead.
		CapsureBluetoothDeviceInfo capsureInfo = CapsureBluetoothDeviceCommand.getInfo(dataOutputStream, handler);
		String diskSpaceUsedString = capsureInfo.diskSpaceUsed;
		long diskSpaceUsed = Long.parseLong(diskSpaceUsedString);
		return diskSpaceUsed;
	}
	
	/*
	* Retrieves the free disk space in the Capsure device.
	@return a long value representing the free disk space.
	*
	 * @see #getDeviceInfo(CapsureBluetoothDeviceCommandResponseHandler)
	*/
	public long getDiskSpaceFree(CapsureBluetoothDeviceCommandResponseHandler handler){
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return -1;
		}
		
		// Same info round trip again, parsing the free-space field; each of the three disk getters
		// sends its own query.
		CapsureBluetoothDeviceInfo capsureInfo = CapsureBluetoothDeviceCommand.getInfo(dataOutputStream, handler);
		String diskSpaceFreeString = capsureInfo.diskSpaceFree;
		long diskSpaceFree = Long.parseLong(diskSpaceFreeString);
		return diskSpaceFree;
	}
	
	/*
	* Retrieves the battery level of the Capsure device.
	@return an integer value representing the battery level.
	*/
	public int getBatteryLevel(CapsureBluetoothDeviceCommandResponseHandler handler){
		// -1 marks not connected; the level is returned as the command helper's int.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return -1;
		}
		
		return CapsureBluetoothDeviceCommand.getBatteryLevel(dataOutputStream, handler);
	}
	
	/*
	* Retrieves the battery state of the Capsure device.
	@return a CapsureBluetoothDeviceBatteryState object representing the battery state of the Capsure device.
	*/
	public CapsureBluetoothDeviceBatteryState getBatteryState(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Returns null when not connected.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return null;
		}
		
		return CapsureBluetoothDeviceCommand.getBatteryState(dataOutputStream, handler);
	}
	
	/*
	* Retrieves the number of entries(measurements in the records) in the Capsure history.
	@return a integer value representing the number of measurements in the history.
	*/
	public int getNumberOfMeasurementRecords(CapsureBluetoothDeviceCommandResponseHandler handler){
		// -1 marks not connected; getAllMeasurementRecords treats this as zero records.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return -1;
		}
		
		return CapsureBluetoothDeviceCommand.getNumMeasurements(dataOutputStream, handler);
	}
	
	/*
	* Checks if the Capsure Device is measuring or not.
	* The answer is derived from the status of a calibration query.
	@return a boolean value TRUE OR FALSE representing the if the device is measuring or not .
	*/
	public boolean isMeasuring(CapsureBluetoothDeviceCommandResponseHandler handler){
		// The handler must not be null, since isCalibrated throws on null and the status is read
		// afterwards. The query also refreshes the cached isCalibrated field.
		isCalibrated = isCalibrated(handler);
		
		// Only the status decides the result: SUCCESS gives false; NOT_CONNECTED, an error or a
		// timeout gives true, so a disconnected device reports that it is measuring.
		if(handler.status == CapsureBluetoothDeviceCommandStatus.SUCCESS){
			isMeasuring = false;
			return false;
		}
		else{
			isMeasuring = true;
			return true;
		}
	}
	
	public int getCalibrationExpirationDate(CapsureBluetoothDeviceCommandResponseHandler handler){
		// -1 marks not connected; the expiration value is returned as the helper's int.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return -1;
		}
		
		return CapsureBluetoothDeviceCommand.getCalibrationExpirationDate(dataOutputStream, handler);
	}
	
	public boolean isCalibrated(CapsureBluetoothDeviceCommandResponseHandler handler){
		// false is returned both when not connected and when the device is uncalibrated; only
		// handler.status separates the two.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return false;
		}
		
		return CapsureBluetoothDeviceCommand.isCalibrated(dataOutputStream, handler);
	}
	
	// The answer is derived from the status of a calibration query.
	public boolean isCalibrating(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Same scheme as isMeasuring: a SUCCESS status on the calibration query means not
		// calibrating, and any other status, including NOT_CONNECTED, means calibrating.
		isCalibrated = isCalibrated(handler);
		
		if(handler.status == CapsureBluetoothDeviceCommandStatus.SUCCESS){
			isCalibrating = false;
			return false;
		}
		else{
			isCalibrating = true;
			return true;
		}
	}
	
	/**
	 * Retrieves the installed fan-decks on the device.
	 @return a list of installed fan-decks on the Capsure device.
	 * 
	 * @see com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceFandeck
	 */
	public ArrayList<CapsureBluetoothDeviceFandeck> getFandecks(CapsureBluetoothDeviceCommandResponseHandler handler){
		// Returns null when not connected, which differs from an empty list returned by a
		// connected device.
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return null;
		}
		
		return CapsureBluetoothDeviceCommand.getFandecks(dataOutputStream, handler);	
	}
	
	public void measureWithAperture(CapsureBluetoothDeviceAperture aperture, CapsureBluetoothDeviceCommandResponseHandler handler){
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return;
		}
		// Set before the command is sent; onNewMeasurementDataReceived or a completed
		// onMeasurementComplete clears it.
		isMeasuring = true;
		CapsureBluetoothDeviceCommand.measure(aperture, dataOutputStream, handler);
	}
	
	public void calibrateDevice(CapsureBluetoothDeviceCommandResponseHandler handler){
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return;
		}
		
		// Set before fullInitialize is sent; onCalibrationDone clears it.
		isCalibrating = true;
		CapsureBluetoothDeviceCommand.fullInitialize(dataOutputStream, handler);
	}
	
	public void setFandeckStatus(CapsureBluetoothDeviceFandeckStatus fandeckStatus, CapsureBluetoothDeviceFandeck fandeck, CapsureBluetoothDeviceCommandResponseHandler handler){
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return;
		}
		
		// fandeck.name is read only after the connection check, so a null fandeck throws only when
		// the link is up.
		CapsureBluetoothDeviceCommand.setFandeckStatus(fandeck.name, fandeckStatus, dataOutputStream, handler);
	}
	
	public void setFandeckStatus(CapsureBluetoothDeviceFandeckStatus fandeckStatus, String fandeckName, CapsureBluetoothDeviceCommandResponseHandler handler){
		if(handler != null){
			handler.status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
		}
		else{
			throw new NullPointerException("CapsureCommandResponseHandler is NULL.");
		}
		if(!checkConnection()){
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED);
			handler.status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
			return;
		}
		
		// Same as the object overload, but the name is sent exactly as given.
		CapsureBluetoothDeviceCommand.setFandeckStatus(fandeckName, fandeckStatus, dataOutputStream, handler);
	}
	
	protected static String capsureFandeckNameFromPantoneFandeckName(String pantoneFandeckName){
		String fandeckName = "";
		return fandeckName;
	}
	
	protected static String pantoneFandeckNameFromCapsureFandeckName(String capsureFandeckName){
		String fandeckName = "";
		return fandeckName;
	}
	
	/**
	 * Ignores both callbacks, so internal queries learn their outcome only from the return value
	 * and the status field.
	 */
	private class CapsureBluetoothDeviceMeasurementHandler extends CapsureBluetoothDeviceCommandResponseHandler{
		@Override
		public void reportCapsureCommandErrorCode(CapsureBluetoothDeviceResultCode errorCode) {	
			
		}

		@Override
		public void reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus response) {
			
		}	
	}
	
	@Override
	void onDeviceDidOpen(CapsureBluetoothDevice device){
		// Only forwards to the listener; openWithHandler updates the connection flags after this
		// returns.
		if(capsureListener != null)
				capsureListener.onDeviceDidOpen(device);
	}
	
	@Override
	void onDeviceDidClose(CapsureBluetoothDevice device){
		// Listeners always hear turning-off first. The disconnect and teardown branch runs only
		// when the link is not already marked broken, so a second call gives only the turning-off
		// and close events.
		onDeviceTurningOffBluetooth(device);
		if(!isConnectionBroken){
			isConnectionBroken = true;
			onDeviceDidDisconnect(device);
			device.connectionBroken();
		}
		if(capsureListener != null)		
			capsureListener.onDeviceDidClose(device);
	}	
	
	@Override
	void onDeviceDidDisconnect(CapsureBluetoothDevice device){
		if(capsureListener != null)
				capsureListener.onDeviceDidDisconnect(device);
	}
	
	/**
	* Callback when the Bluetooth connection with Capsure device is turned off or abruptly terminated.
	@param device the Capsure device whose Bluetooth connection is being turned off.
	*/
	void onDeviceTurningOffBluetooth(CapsureBluetoothDevice device){
		if(capsureListener != null)
				capsureListener.onDeviceTurningOffBluetooth(device);
	}
	
	/**
	 * The flag is raised before the listener runs, so a listener that reads it sees true.
	 */
	private void onMeasurementStart(){
		isMeasuring = true;
		if(capsureMeasurementListener != null)
			capsureMeasurementListener.onMeasurementStart();
	}
	
	private void onNewMeasurementDataReceived(){
		// The listener runs before isMeasuring is cleared.
		if(capsureMeasurementListener != null)
			capsureMeasurementListener.onNewMeasurementData();
		isMeasuring = false;
	}
	
	private void onNewMulticolorMeasurement(){
		multicolorDetected = true;
	}
	
	/**
	 * Relies on multicolorMeasurement being non-null with at least one element, which holds
	 * because onMeasurementComplete, its only caller, checks for null first.
	 */
	private void onNewMeasurement(){
		if(capsureMeasurementListener != null)
				capsureMeasurementListener.onNewMeasurement(multicolorMeasurement.deviceMeasurements[0]);
	}
	
	private void onPreviewModeActive(){
		if(capsureMeasurementListener != null)
			capsureMeasurementListener.onPreviewModeActive();
	}
	
	private void onPreviewModeStopped(){
		if(capsureMeasurementListener != null)
			capsureMeasurementListener.onPreviewModeStopped();
	}
	
	private void onMeasurementComplete(){
		// A failed fetch returns early: no onMeasurementComplete callback, isMeasuring stays set,
		// and multicolorDetected is kept for the next completion.
		multicolorMeasurement =  getMultiColorMeasurement(capsureMeasurementHandler);
		if(multicolorMeasurement == null){ 
			return;
		}
		// If MSG_NEW_MULTI_COLOR_DATA arrived since the last completion, the listener gets the
		// whole multicolor record and the flag is cleared; otherwise it gets only the first
		// measurement.
		if(multicolorDetected){
			if(capsureMeasurementListener != null)
					capsureMeasurementListener.onNewMulticolorMeasurement(multicolorMeasurement);
			multicolorDetected = false;
		}
		else{
			onNewMeasurement();
		}
		if(capsureMeasurementListener != null)
			capsureMeasurementListener.onMeasurementComplete();
		isMeasuring = false;
	}
	
	private void onAmbientLightChanged(){
		if(capsureMeasurementListener != null)
			capsureMeasurementListener.onAmbientLightChanged();
	}
	
	private void onWhiteTileNotOpen(){
		if(capsureMeasurementListener != null)
			capsureMeasurementListener.onWhiteTileNotOpen();
	}
	
	private void onApertureChanged(){
		if(capsureMeasurementListener != null)
			capsureMeasurementListener.onApertureChanged();
	}
	
	private void onModeChanged(){
		if(capsureMeasurementListener != null)
			capsureMeasurementListener.onModeChanged();
	}
	
	private void onCalibrationStart(){
		// The flag is raised before the listener is called.
		isCalibrating = true;
		if(capsureCalibrationListener != null)
			capsureCalibrationListener.onCalibrationStart();
	}
	
	private void onCalibrationDone(){
		// The listener runs before the flags change, so within the callback isCalibrating still
		// reads true.
		if(capsureCalibrationListener != null)
				capsureCalibrationListener.onCalibrationDone();
		isCalibrated = true;
		isCalibrating = false;
	}
	
	private void onCalibrationExpired(){
		// The listener is notified before isCalibrated is lowered.
		if(capsureCalibrationListener != null)
				capsureCalibrationListener.onCalibrationExpired();
		isCalibrated = false;
	}
	
	private void onCalibrationFailed(){
		// As with expiry, the flag is lowered after the listener returns.
		if(capsureCalibrationListener != null)
				capsureCalibrationListener.onCalibrationFailed();
		isCalibrated = false;
	}
	
	private void onNotCalibrated(){
		// The listener runs first, then isCalibrated is lowered.
		if(capsureCalibrationListener != null)
				capsureCalibrationListener.onNotCalibrated();
		isCalibrated = false;
	}
	
	private void connectionBroken(){
		try{
			// The flag is raised first so checkConnection will reconnect even if a later step
			// throws.
			isConnectionBroken = true;
			connectionThread =  null;
			if(capsureDeviceConnectionRunnable != null){
				capsureDeviceConnectionRunnable.deactivateRunnable();
			}
			capsureDeviceConnectionRunnable = null;
			if(bluetoothSocket != null){
				bluetoothSocket.close();
				bluetoothSocket = null;
			}
			// Reached only when the socket was already null or closed without error; if close
			// throws, unregistering and clearing the handler are skipped.
			DeviceManager.unregisterDevice(this);
			capsureDeviceHandler = null;
		}
		catch (IOException e){
			// Closing the socket can fail once the device has gone to sleep.
			Log.e("Capsure:", "Bluetooth socket issue while closing its connection when device has gone into a sleep mode.");
			e.printStackTrace();
		}
	}
	
	private void onDeleteRecord(short deletionIndex){
		// Forwards the shared static deletionIndex, whose value this class never changes.
		if(capsureMeasurementListener != null)
			capsureMeasurementListener.onDeleteRecord(deletionIndex);
	}
	
	private void onDeleteAllRecords(){
		if(capsureMeasurementListener != null)
			capsureMeasurementListener.onDeleteAllRecords();
	}
	
	private void onColorFromHistorySelected(){
		if(capsureMeasurementListener != null){
			// If the fetch fails, the listener still runs and receives null.
			CapsureBluetoothDeviceMeasurementRecord measurementRecord = null;
			CapsureBluetoothDeviceMultiColorMeasurementRecord multiColorMeas = getMultiColorMeasurement(capsureMeasurementHandler);
			if(multiColorMeas != null){
				measurementRecord = multiColorMeas.deviceMeasurements[0];
			}
			capsureMeasurementListener.onColorFromHistorySelected(measurementRecord);
		} 
	}
	
	private void onNewColorFromPickerSelected(){
		if(capsureMeasurementListener != null){
			CapsureBluetoothDeviceMeasurementRecord measurementRecord = null;
			// Unlike the history case, the listener is called only when the fetch succeeds.
			CapsureBluetoothDeviceMultiColorMeasurementRecord multiColorMeas = getMultiColorMeasurement(capsureMeasurementHandler);
			if(multiColorMeas != null){
			// Builds a single-color record from the multicolor record's shared fields and its
			// first measurement's time and mode, with empty strings for the remaining six text
			// fields.
			measurementRecord = new CapsureBluetoothDeviceMeasurementRecord(multiColorMeas.recordVersion, multiColorMeas.deviceMeasurements[0].capsureTime, multiColorMeas.rgbA10, multiColorMeas.rgbD65,
					multiColorMeas.fandeckName, multiColorMeas.colorName, multiColorMeas.pageName, multiColorMeas.rowName, multiColorMeas.columnName, "", "", "", "", "", "", multiColorMeas.deviceMeasurements[0].measurmentMode);
			capsureMeasurementListener.onNewColorFromPickerSelected(measurementRecord);
			}
		}
	}
	
	private void onNewColorFromNavigatorSelected(){
		if(capsureMeasurementListener != null){
			// Always reads the record at index 0; it can be null if that fetch fails.
			CapsureBluetoothDeviceMeasurementRecord measurementRecord = getMeasurementRecord(0,capsureMeasurementHandler);
			capsureMeasurementListener.onNewColorFromNavigatorSelected(measurementRecord);
		}
	}
	
	/**
	 * Inner class extending android.os.Handler, so its methods run on the Looper of the thread
	 * that built it in openWithHandler.
	 */
	private class CapsureBluetoothDeviceHandler extends Handler{
		public static final String tag = "CapsureDeviceHandler";
		/**
		 * The outer instance passed in by openWithHandler; every callback is invoked on it.
		 */
		private CapsureBluetoothDevice capsureDevice = null;
		
		public CapsureBluetoothDeviceHandler(CapsureBluetoothDevice capsureDevice){
			super();
			this.capsureDevice = capsureDevice;
		}
		
		@Override 
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// msg.what is narrowed to short before lookup, so only its low 16 bits select the
			// message code.
			CapsureBluetoothDeviceMessageCode messageCode = CapsureBluetoothDeviceMessageCode.getEnum((short) msg.what);
			if(messageCode == null){
				return;
			}
			switch(messageCode){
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
                // The flag guard means only the first Bluetooth-off message tears the link down.
                // Listeners hear turning-off and disconnect but not close, and connectionBroken
                // leaves isConnectionBroken true for the next checkConnection.
                if(!isConnectionBroken){
                    onDeviceTurningOffBluetooth(capsureDevice);
                    onDeviceDidDisconnect(capsureDevice);
                    capsureDevice.connectionBroken();
                }
				break;
			// Codes without a case are ignored.
			default:
				break;
			}
		}
	}
}
