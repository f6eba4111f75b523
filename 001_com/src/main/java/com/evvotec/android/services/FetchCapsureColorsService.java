package com.evvotec.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.evvotec.android.R;
import com.evvotec.android.services.bean.CapsureDetails;
import com.evvotec.android.utils.LoggingFunctions;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDevice;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceCommandResponseHandler;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceCommandStatus;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceConnectionError;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceMeasurementListener;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceMeasurementRecord;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceMultiColorMeasurementRecord;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceOpenHandler;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceResultCode;

import java.nio.BufferUnderflowException;
import java.util.ArrayList;

/**
 * This service is responsible for making connection with the capsure device,
 * for fetching colors from capsure in multiple cases such as onDeleteRecord,
 * onMeasurementComplete and onCreate, and for sending messages to its
 * registered clients.
 * 
 */
public class FetchCapsureColorsService extends Service {

	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SET_VALUE = 3;
	public static final int MSG_CONNECT_WITH_DEVICE = 4;
	public static final int MSG_CONNECTION_STATUS = 5;
	public static final int MSG_COLOR_FOUND_FROM_HISTORY = 6;
	public static final int MSG_DEVICE_CONNECTED = 7;
	public static final int MSG_START_MEASURING = 8;
	public static final int MSG_FINISH_MEASURING = 9;
	public static final int MSG_NO_COLOR_FOUND = 10;
	public static final int MSG_COLOR_FOUND_RUNTIME = 11;
	public static final int MSG_ERROR_BT_VALUE = 12;
	public static final int MSG_REQUEST_DELETE_RECORD = 13;
	public static final int MSG_RESPONSE_RECORD_DELETED = 14;

	// Messenger Object which is waiting for messages
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	// An object that stores info about the connected capsure device
	CapsureBluetoothDevice capsureDevice;

	public String TAG = "FetchCapsureColorsService";

	// Contains list of all clients connected with the service
	ArrayList<Messenger> mClients = new ArrayList<Messenger>(); 
	// MeasureListener object which serve as the object for capsureDevices's
	// setMeasureListener API
	MeasureListener measureListener = new MeasureListener();
	// Values are being set to this field whenever any client request value to
	// be set
	int mValue = 0; 

	/**
	 * Called when the service is created
	 * 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		LoggingFunctions.syso(TAG + " : onCreate()");
		// The device object is created before the first connect, and every other method depends on
		// it; the connect starts here, so it can run before any client has registered and its
		// result then reaches no client.
		capsureDevice = new CapsureBluetoothDevice();
		connectWithDevice();
	}

	/**
	 * Called when the service is destroyed.
	 * 
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LoggingFunctions.syso(TAG + " : onDestroy()");
		// The link to the device and its measurement callbacks end with the service.
		capsureDevice.setMeasurementListener(null);
		capsureDevice.close();
	}

	/**
	 * Return the communication channel to the service.
	 * 
	 */
	@Override
	public IBinder onBind(Intent intent) {
		LoggingFunctions.syso(TAG + " : onBind()");
		return mMessenger.getBinder();
	}

	/**
	 * Sets the measure listener on the capsureDevice instance
	 * 
	 */
	private void initMeasureListner() {
		if (capsureDevice != null)
			capsureDevice.setMeasurementListener(measureListener);
	}

	/**
	 * Deletes color record at a given index.
	 * 
	 * @param index
	 */
	private void deleteRecord(int index) {
		CapsureBluetoothDeviceCommandResponseHandler commandResponseHandler = new CommandResponseHandler();
		// When the device is busy calibrating or measuring, the delete is not queued: the service
		// reconnects instead and no deleted message is sent, so the client's request gets no
		// reply.
		if (capsureDevice.isCalibrating(commandResponseHandler)
				|| capsureDevice.isMeasuring(commandResponseHandler)) {
			// Reconnecting with capsure device while it is calibrating or measuring
			connectWithDevice();
		} else {
			// Initializing the measure listener
			initMeasureListner();
			capsureDevice.deleteMeasurementRecord(index,
					commandResponseHandler);
			// Clients are told about the delete right after the command is issued, without waiting
			// for the device to confirm it through the response handler.
			notifyRecordDeleted(index);
		}
	}

	/**
	 * Starts measuring a color.
	 * 
	 * @param fromHistory
	 *            If true the records are reported as read from history,
	 *            otherwise as found at runtime.
	 */
	private void startMeasuring(boolean fromHistory) {
		CommandResponseHandler commandResponseHandler = new CommandResponseHandler();
		// When the device is busy no records are read; the request is dropped after the reconnect
		// and has to be sent again.
		if (capsureDevice.isCalibrating(commandResponseHandler)
				|| capsureDevice.isMeasuring(commandResponseHandler)) {
			// Reconnecting with capsure device while it is calibrating or measuring
			connectWithDevice();
		} else {
			// Initializing the measure listener
			initMeasureListner();
			getColorFromHistory(commandResponseHandler, fromHistory);
		}
	}

	/**
	 * Reads all records from Capsure and sends them to the clients. If
	 * <code>fromHistory</code> is true the records are reported as read from
	 * history, otherwise as found at runtime.
	 * @param commandResponseHandler
	 * @param fromHistory
	 */
	private void getColorFromHistory(
			CapsureBluetoothDeviceCommandResponseHandler commandResponseHandler,
			boolean fromHistory) {
		// The count is read once before the loop, so records added or deleted on the device while
		// the loop runs are not picked up until the next read; a count of zero or below skips the
		// loop entirely.
		int recordCount = capsureDevice
				.getNumberOfMeasurementRecords(commandResponseHandler);
		
		for (int i = 0; i < recordCount; i++) {
			// A record that fails to parse with BufferUnderflowException is skipped and its index
			// is not reported, but the loop still goes on to the following indices.
			try {
				CapsureBluetoothDeviceMeasurementRecord capsureMeasurementRecord = capsureDevice
						.getMeasurementRecord(i, commandResponseHandler);
				LoggingFunctions.syso("index :" + i + " "
						+ capsureMeasurementRecord.colorName);

				updateCapsureDetails(capsureMeasurementRecord, i, fromHistory);
			} catch (BufferUnderflowException e) {
				e.printStackTrace();
			}
		}
		
		// The finish message is always sent, even when no record was read, so clients can end
		// their waiting state before they receive the no-color message that follows.
		notifyMeasuringFinish(fromHistory);
		// With zero records clients get MSG_FINISH_MEASURING first and then MSG_NO_COLOR_FOUND, in
		// that order.
		if (recordCount <= 0)
			notifyNoColorFound();
	}

	/**
	 * Notifies the clients that there is no color to be displayed
	 * 
	 */
	private void notifyNoColorFound() {
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				Message msg = Message.obtain(null, MSG_NO_COLOR_FOUND, 0, 0);
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list; we are going
				// through the list from back to front so this is safe to do
				// inside the loop.
				mClients.remove(i);
			}
		}
	}

	/**
	 * Connect with Capsure device and handles different responses
	 * 
	 */
	private void connectWithDevice() {

		LoggingFunctions.syso(TAG + "connectWithDevice()");
		try {
			capsureDevice
					.openWithHandler(new CapsureBluetoothDeviceOpenHandler() {

						@Override
						public void openWithHandler(
								final CapsureBluetoothDeviceConnectionError error) {

							// Handling each connection result and informing
							// the clients accordingly
							switch (error) {
							case SUCCESS:
								Toast.makeText(getApplicationContext(),
										"Successful Connection.",
										Toast.LENGTH_LONG).show();
								// Dead clients are dropped while walking back to front, so indices
								// not yet visited stay valid.
								for (int i = mClients.size() - 1; i >= 0; i--) {
									try {
										// Successful connection has been made
										// so this sends the message to the
										// client accordingly.
										mClients.get(i).send(
												Message.obtain(null,
														MSG_DEVICE_CONNECTED, 0,
														0));
									} catch (RemoteException e) {
										// The client is dead. Remove it from
										// the list; we are going through the
										// list from back to front so this is
										// safe to do inside the loop.
										mClients.remove(i);
									}
								}
								break;

							case BLUETOOTH_NOT_ENABLED:
								sendErrorMessage(getResources()
										.getString(
												R.string.alert_capsure_bluetooth_off));
								break;

							// An already open connection is reported to clients the same way as a
							// new one, so they need not tell the two apart.
							case BLUETOOTH_DEVICE_ALEADY_CONNECTED:
								Toast.makeText(getApplicationContext(),
										"Bluetooth device already connected",
										Toast.LENGTH_LONG).show();
								for (int i = mClients.size() - 1; i >= 0; i--) {
									try {

										mClients.get(i).send(
												Message.obtain(null,
														MSG_DEVICE_CONNECTED, 0,
														0));
									} catch (RemoteException e) {
										// The client is dead. Remove it from
										// the list; we are going through the
										// list from back to front so this is
										// safe to do inside the loop.
										mClients.remove(i);
									}
								}
								break;
							case BLUETOOTH_COULD_NOT_CONNECT_WITH_PAIRED_DEVICE:
								sendErrorMessage(getResources()
										.getString(
												R.string.alert_capsure_could_not_connect_with_paired_device));
								break;
							case BLUETOOTH_COULD_NOT_FIND_PAIRED_DEVICE:
								sendErrorMessage(getResources()
										.getString(
												R.string.alert_capsure_could_not_find_a_paired_device));
								break;
							case BLUETOOTH_NOT_DETECTED:
								sendErrorMessage(getResources()
										.getString(
												R.string.alert_capsure_bluetooth_not_detected_on_the_current_device));
								break;
							case BLUETOOTH_GENERIC_CONNECTION_ERROR:
								sendErrorMessage(getResources()
										.getString(
												R.string.alert_capsure_generic_iO_error));
								break;
							default:
								break;
							}
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Sends errors to all registered clients
	 * 
	 * @param error
	 */
	private void sendErrorMessage(String error) {
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				Message msg = Message
						.obtain(null, MSG_ERROR_BT_VALUE, 0, 0);
				// The error text is resolved from resources here, so clients receive a
				// ready-to-show string in msg.obj.
				msg.obj = error;
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				mClients.remove(i);
			}
		}
	}

	/**
	 * Sends details of a color to all registered clients
	 * 
	 * @param capsureMeasurementRecord
	 *            CapsureBluetoothDeviceMeasurementRecord object contains the
	 *            record which is to be sent
	 * @param index 
	 * 			  Index of the measurement record
	 * @param fromHistory
	 * 			  If this flag is true the color is reported as read from history,
	 * 			  otherwise as found at runtime
	 */
	private void updateCapsureDetails(
			CapsureBluetoothDeviceMeasurementRecord capsureMeasurementRecord,
			int index, boolean fromHistory) {
		CapsureDetails capsureDetails = new CapsureDetails();
		capsureDetails.colorName = capsureMeasurementRecord.colorName;
		capsureDetails.fandeckName = capsureMeasurementRecord.fandeckName;
		capsureDetails.fromHistory = fromHistory;
		capsureDetails.index = index;
		// Clients are walked from back to front, so removing a dead client at i does not shift the
		// indices still to be visited. All clients share the same CapsureDetails object.
		for (int i = mClients.size() - 1; i >= 0; i--) {
			int messageType = MSG_COLOR_FOUND_RUNTIME;
			if (fromHistory) {
				messageType = MSG_COLOR_FOUND_FROM_HISTORY;
			}
				
			try {
				Message msg = Message.obtain(null, messageType, 0, 0);
				// msg.obj holds a plain object, so this reaches only clients in the same process;
				// a Messenger cannot carry such an object across processes.
				msg.obj = capsureDetails;
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				mClients.remove(i);
			}
		}
	}

	private void updateCapsureDetails(
			CapsureBluetoothDeviceMeasurementRecord capsureMeasurementRecord) {
	}

	/**
	 * This method is called when measurement finishes 
	 * @param fromHistory If true the finished measurement is reported as read
	 * from history, otherwise as found at runtime.
	 */
	private void notifyMeasuringFinish(boolean fromHistory) {
		for (int i = mClients.size() - 1; i >= 0; i--) {
			int messageType = MSG_COLOR_FOUND_RUNTIME;
			if(fromHistory){
				messageType = MSG_COLOR_FOUND_FROM_HISTORY;
			}

			try {
				// arg1 carries which kind of color message came before this finish,
				// MSG_COLOR_FOUND_FROM_HISTORY or MSG_COLOR_FOUND_RUNTIME, so a client can tell a
				// history read from a runtime read. For example, a history read sends arg1 = 6.
				Message msg = Message.obtain(null, MSG_FINISH_MEASURING,messageType, 0);
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				mClients.remove(i);
			}
		}
	}
	
	private void notifyRecordDeleted(int index){
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				// The deleted index travels in arg1, and what is empty.
				Message msg = Message.obtain(null, MSG_RESPONSE_RECORD_DELETED);
				msg.arg1 = index;
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				mClients.remove(i);
			}
		}
	}

	/**
	 * Handler of incoming messages
	 * 
	 */
	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Registers the client
			case MSG_REGISTER_CLIENT:
				// The same replyTo is added again if a client registers twice, and it then
				// receives every broadcast twice; a single unregister removes only one copy.
				mClients.add(msg.replyTo);
				break;

			// Unregisters the client
			case MSG_UNREGISTER_CLIENT:
				// ArrayList.remove(Object) removes only the first matching Messenger.
				mClients.remove(msg.replyTo);
				break;

			// Calls the method to set the value
			case MSG_SET_VALUE:
				LoggingFunctions.syso(TAG + " : Got the message");
				// The value is echoed to every registered client, including the one that sent it.
				mValue = msg.arg1;
				for (int i = mClients.size() - 1; i >= 0; i--) {
					try {
						mClients.get(i).send(
								Message.obtain(null, MSG_SET_VALUE, mValue, 0));
					} catch (RemoteException e) {
						// The client is dead. Remove it from the list; we are
						// going through the list from back to front so this is
						// safe to do inside the loop.
						mClients.remove(i);
					}
				}
				break;
			// Connect with the Capsure device
			case MSG_CONNECT_WITH_DEVICE:
				connectWithDevice();
				break;
			case MSG_CONNECTION_STATUS:
				break;
			case MSG_START_MEASURING:
				startMeasuring(true);
				break;
				// Delete record
			case MSG_REQUEST_DELETE_RECORD:
				deleteRecord(msg.arg1);
				break;
			default:
				super.handleMessage(msg);
			}
		}

	}

	/**
	 * Class for interacting with the capsure device's commands responses.
	 * 
	 */
	private class CommandResponseHandler extends
			CapsureBluetoothDeviceCommandResponseHandler {

		@Override
		public void reportCapsureCommunicationResponseStatus(
				CapsureBluetoothDeviceCommandStatus status) {
			switch (status) {
			case TIMEOUT:
				break;
			case SUCCESS:
				break;
			default:
				break;

			}
		}

		@Override
		public void reportCapsureCommandErrorCode(
				CapsureBluetoothDeviceResultCode res) {

			switch (res) {
			// An expired calibration shows only a warning; the command result is not otherwise
			// acted upon.
			case ERROR_NOT_CALIBRATED:
				Toast.makeText(getApplicationContext(),
						"Warning: Calibration Expired." + res,
						Toast.LENGTH_SHORT).show();
				break;
			case SUCCESS:
				break;
			default:
				Toast.makeText(getApplicationContext(),
						"reportCapsureCommandErrorCode: " + res,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Listens to capsure device events and re-reads the records after a
	 * measurement completes or a record is deleted.
	 * 
	 */
	private class MeasureListener implements
			CapsureBluetoothDeviceMeasurementListener {

		@Override
		public void onAmbientLightChanged() {
		}

		@Override
		public void onApertureChanged() {
		}

		@Override
		public void onColorFromHistorySelected(
				CapsureBluetoothDeviceMeasurementRecord record) {
		}

		@Override
		public void onDeleteAllRecords() {
		}

		@Override
		public void onMeasurementComplete() {
			// Events from the device re-read every record and report them as runtime finds, in
			// contrast to the history read that MSG_START_MEASURING requests.
			startMeasuring(false);
		}

		@Override
		public void onDeleteRecord(short recordIndex) {
			// After a delete the whole list is read again, so clients receive fresh indices;
			// indices they held before the delete may now point to other records.
			startMeasuring(false);

		}

		@Override
		public void onMeasurementStart() {
		}

		@Override
		public void onModeChanged() {

		}

		@Override
		public void onNewColorFromNavigatorSelected(
				CapsureBluetoothDeviceMeasurementRecord record) {

		}

		@Override
		public void onNewColorFromPickerSelected(
				CapsureBluetoothDeviceMeasurementRecord record) {

		}

		@Override
		public void onNewMeasurement(CapsureBluetoothDeviceMeasurementRecord record) {
		}

		@Override
		public void onNewMeasurementData() {

		}

		@Override
		public void onNewMulticolorMeasurement(
				CapsureBluetoothDeviceMultiColorMeasurementRecord record) {

		}

		@Override
		public void onPreviewModeActive() {

		}

		@Override
		public void onPreviewModeStopped() {

		}

		@Override
		public void onWhiteTileNotOpen() {
		}

	}
}
