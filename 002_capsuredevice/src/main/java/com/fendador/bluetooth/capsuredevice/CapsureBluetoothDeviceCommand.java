package com.fendador.bluetooth.capsuredevice;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <h2> Capsure commands </h2>
 * 
 * Writes Capsure device commands to the connected output stream and reads the
 * matching responses from the command queue.
 */
class CapsureBluetoothDeviceCommand {
	/**
	 * Varible for the command queue
	 */
	protected static BlockingQueue<CapsureBluetoothDeviceGenericCommand> commandQueue = new LinkedBlockingQueue<CapsureBluetoothDeviceGenericCommand>();

	/**
	 * Varibles used to calculate the size of messages
	 */
	private static int outgoingMessageLength;
	private static int incomingMessageLength;

	/**
	 * Data of the last response taken from the commandQueue.
	 */
	private static ByteBuffer dataBuffer;

	/**
	 * A sixteen bit word added to the beginning of each command message.
	 */
	protected static final short COMMAND_PREAMBLE = 0x55AA;

	/**
	 * Message Preamble is a sixteen bit word added to the beginning of
	 * each message.
	 */
	protected static final int MESSAGE_PREAMBLE = 0x55BB;

	/**
	 * The number of bytes in the command word preceding any optional parameter
	 * values.
	 */
	protected static final int BYTES_IN_COMMAND = 2;

	/**
	 * The number of bytes in the result code of a response.
	 */
	protected static final int BYTE_IN_RESULT_CODE = BYTES_IN_COMMAND;

	/**
	 * TIMEOUT the default timeout value
	 */
	protected static final int TIMEOUT = -1;
	
	/**
	 * INVALID_MESSAGE_LENGTH the initial state of the message length
	 */
	protected static final int INVALID_MESSAGE_LENGTH = -1;

	/**
	 * Number of payload bytes of the last response after the given header bytes,
	 * limited to the bytes actually left in the dataBuffer.
	 */
	private static int responseDataLength(int headerBytes) {
		int length = incomingMessageLength - headerBytes;
		return Math.max(0, Math.min(length, dataBuffer.remaining()));
	}

	private static void writeCommand(DataOutputStream dataOut, short commandCode, CapsureBluetoothDeviceCommandResponseHandler handler) {
		try {
			// Clear the comand Queue
			commandQueue.clear();

			// Write out the command preamble
			dataOut.writeShort(COMMAND_PREAMBLE);

			// Length does not include the header values (Command Preamble and
			// Message Size).
			outgoingMessageLength = BYTES_IN_COMMAND;

			dataOut.writeInt(outgoingMessageLength);

			dataOut.writeShort(commandCode);
			
		} catch (IOException e) {
			Log.e("CapsureError",
					"Generic IO error writing a command out to the device over the connected stream.");

			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			handler.status.stackTrace = e.getMessage();
		}

	}
	
	
	
	private static void writeCommand(DataOutputStream dataOut, short commandCode, int paramLength, CapsureBluetoothDeviceCommandResponseHandler handler) {
		try {
			// Clear the comand Queue
			commandQueue.clear();

			// Write out the command preamble
			dataOut.writeShort(COMMAND_PREAMBLE);

			// Length does not include the header values (Command Preamble and
			// Message Size).
			outgoingMessageLength = BYTES_IN_COMMAND + paramLength;

			dataOut.writeInt(outgoingMessageLength);

			dataOut.writeShort(commandCode);
		} catch (IOException e) {
			Log.e("CapsureError",
					"Generic IO error writing a command out to the device over the connected stream.");
			
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			handler.status.stackTrace = e.getMessage();
			
		}

	}
	
	private static CapsureBluetoothDeviceResultCode readCommand(short commandCode, int timeValue, TimeUnit timeUnit, CapsureBluetoothDeviceCommandResponseHandler handler){
		CapsureBluetoothDeviceGenericCommand genericCommand = null;
		
		int matchedCommand = -1; 
		short resultCode = CapsureBluetoothDeviceResultCode.ERROR_UNDEFINED.resultCode;
		incomingMessageLength = INVALID_MESSAGE_LENGTH;
		try{
			// NOTE: If a timeout occurs a message will not be received.
			
			genericCommand = commandQueue.poll(timeValue, timeUnit);
			
			if (genericCommand == null) throw new InterruptedException();
			
			incomingMessageLength = genericCommand.commandMessageLength;
			
			matchedCommand = genericCommand.matchedCommand;
			resultCode = genericCommand.resultCode;

			// if the command code that was passed down into the function doesn't match the response we received then we know that the command queue was either
		    // filled incorrectly or read incorrectly.
			// Make sure that the command is the same as expected.
			
			if(matchedCommand != commandCode){
				CapsureBluetoothDeviceResultCode.logError(CapsureBluetoothDeviceResultCode.ERROR_UNKNOWN_CMD.resultCode);

				// Because the commands do not match
				// throw an unknown command error
				resultCode = CapsureBluetoothDeviceResultCode.ERROR_UNKNOWN_CMD.resultCode;
			}
			
			// Make sure a success occurred.
			if (resultCode != CapsureBluetoothDeviceResultCode.SUCCESS.getResultCode()) {
				// Are there any warnings/errors?  If so log them.
				CapsureBluetoothDeviceResultCode.logError(resultCode);
			}
			
			// Pass the GenericCommand into the dataBuffer;
			dataBuffer = genericCommand.dataBuffer;
			
		}catch(InterruptedException e) {
			Log.e("CapsureCommand", "Bluetooth timeout occurred waiting for a command.");
			
			e.printStackTrace();
			
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_TIMEOUT);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_TIMEOUT;
			handler.status.stackTrace = e.getMessage();
			return CapsureBluetoothDeviceResultCode.ERROR_DATA_NOT_AVAILABLE;
		}
		return CapsureBluetoothDeviceResultCode.getEnum(resultCode);
	}
	
	/**
	 * Sets whether messages are sent from the device or not.
	 * @param dataOutputStream -- The stream the command is sent on.
	 * @param enabling -- A boolean to enable or disable the messages
	 */
	protected static void setMessageInterrupts(DataOutputStream dataOutputStream, boolean enabling,  CapsureBluetoothDeviceCommandResponseHandler handler){
			
		
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_ACTIVATE_INTERRUPT_PIPE.getCommandCode();
		writeCommand(dataOutputStream, commandCode, 1, handler);

		// write out the data to the data output stream
		try {
			if (enabling) {
				dataOutputStream.write(0x1);
			} else {
				dataOutputStream.write(0x00);
			}
		} catch (IOException e) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			handler.status.stackTrace = e.getMessage();
		}
		
		// Read the output of the command and store it 	
		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
		
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
		}		
	}
	
	
	/*
	 * This command is for checking the firmware info
	 * @return -- the firmware info as a String, or null on error.
	 */
	protected static String getFirmwareInfo(DataOutputStream dataOutputStream, CapsureBluetoothDeviceCommandResponseHandler handler){
			
			byte[] firmwareInfo = new byte[1];
		
			short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_FW_INFO.getCommandCode();
			writeCommand(dataOutputStream, commandCode, handler);
			
			// Receiving result code is handled in readCommand.
			
			CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
			
			if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
				firmwareInfo = new byte[responseDataLength(BYTES_IN_COMMAND + BYTE_IN_RESULT_CODE)];
				dataBuffer.get(firmwareInfo);
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return new String(firmwareInfo);
			} else {
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
				handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
				handler.reportCapsureCommandErrorCode(resultCode);
				handler.errorCode = resultCode;
				return null;
			}
		}

	
	/*
	 * This command is for checking the bootloader info
	 * @return -- the bootloader info as a String, or null on error.
	 */
	protected static String getBootloaderInfo(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler){
			
			// This bootloaderInfo byte array is replaced once the response length is known
			byte[] bootloaderInfo = new byte[1];
		
			short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_BL_INFO.getCommandCode();
			writeCommand(dataOut, commandCode, handler);

			CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
			
			if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
				bootloaderInfo = new byte[responseDataLength(BYTES_IN_COMMAND + BYTE_IN_RESULT_CODE)];
				dataBuffer.get(bootloaderInfo);
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return new String(bootloaderInfo);
			} else {
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
				handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
				handler.reportCapsureCommandErrorCode(resultCode);
				handler.errorCode = resultCode;
				return null;
			}
		}
	
	
	/*
	 * This command is for getting the comm buffer size.
	 * @return -- an int corresponding to the buffer size, or -1 on error
	 */
	protected static int getCommBufferSize(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler){
			
			int bufferSize = -1;
			short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_COM_BUF_SIZE.getCommandCode();
			writeCommand(dataOut, commandCode, handler);
			
			CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
			
			if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
				bufferSize = dataBuffer.getInt();
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return bufferSize;
			} else {
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
				handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
				handler.reportCapsureCommandErrorCode(resultCode);
				handler.errorCode = resultCode;
				return -1;
			}
		}

	/**
	 * Checks the current battery level
	 * 
	 * @return Battery Level
	 */
	protected static int getBatteryLevel(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {

		int batteryLevel = -1;
		float batteryVoltage = -1;
		int operationMode = -1;
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_BATTERY_STATE.getCommandCode();

		writeCommand(dataOut, commandCode, handler);
		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);

		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			batteryLevel = dataBuffer.get();
			batteryVoltage = dataBuffer.getFloat();
			operationMode = dataBuffer.get();
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
			return batteryLevel;
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return -1;
		}
		
	}
	
	/**
	 * this command sends a bluetooth command out to check the battery state
	 * @return -- returns an ENUM containing the battery state of the capsure device
	 * @param dataOut
	 */
	protected static CapsureBluetoothDeviceBatteryState getBatteryState(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {
		

		int batteryLevel = -1;
		float batteryVoltage = -1;
		int operationMode = -1;
		CapsureBluetoothDeviceBatteryState batteryState = CapsureBluetoothDeviceBatteryState.UNKNOWN;

		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_BATTERY_STATE.getCommandCode();

		writeCommand(dataOut, commandCode, handler);
		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);

		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			batteryLevel = dataBuffer.get();
			batteryVoltage = dataBuffer.getFloat();
			operationMode = dataBuffer.get();
			
			// Determine the battery state from the operation mode flags
			if (((operationMode & 0x0001) == 1))
				batteryState = CapsureBluetoothDeviceBatteryState.LOW;
			else if (((operationMode & 0x0002) == 2))
				batteryState = CapsureBluetoothDeviceBatteryState.FULL;
			else if (((operationMode & 0x0004) == 4))
				batteryState = CapsureBluetoothDeviceBatteryState.CHARGING;
			else
				batteryState = CapsureBluetoothDeviceBatteryState.UNPLUGGED;

			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
			return batteryState;
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return null;
		}
	}

	/**
	 * Send the command to get the information on the Capsure Sensor
	 * 
	 * @return Chip ID information as a String
	 */
	protected static String getChipId(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {

		byte familyCode = 0;
		byte crc = 0;
		long chipId = -1;

		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_CHIP_ID.getCommandCode();

		writeCommand(dataOut, commandCode, handler);
		
		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);

		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {

			familyCode = dataBuffer.get();

			byte[] chipBytes = new byte[6];

			dataBuffer.get(chipBytes);

			ByteBuffer chipIdBuffer = ByteBuffer.allocate(8);
			chipIdBuffer.putShort((short) 0);
			chipIdBuffer.put(chipBytes);

			chipIdBuffer.position(0);

			chipId = chipIdBuffer.getLong();

			crc = dataBuffer.get();
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
			return "Family Code: " + familyCode + "\nChip Id: " + chipId + "\nCRC: " + crc + "";
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return null;
		}
	}

	/**
	 * Get the mode the capsure sensor is running in.
	 * 
	 * @return the device mode, or null on error
	 */
	protected static CapsureBluetoothDeviceMode getDeviceMode(DataOutputStream dataOutputStream, CapsureBluetoothDeviceCommandResponseHandler handler) {

		CapsureBluetoothDeviceMode deviceMode = CapsureBluetoothDeviceMode.UNKNOWN;
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_DEVICE_MODE.getCommandCode();
		
		writeCommand(dataOutputStream, commandCode, handler);

		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);

		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			byte deviceModeByte = dataBuffer.get();
			
			deviceMode = CapsureBluetoothDeviceMode.getEnum(deviceModeByte);			
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
			return deviceMode;
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return null;
		}
	}


	/**
	 * Triggers a measurement with the given aperture.
	 */
	protected static void measure(CapsureBluetoothDeviceAperture aperture, DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {

		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_TRIGGER_MEASUREMENT.getCommandCode();

		writeCommand(dataOut, commandCode, 1, handler);
		
		// Set the Aperture
		try {
			if (dataOut != null) {
				dataOut.write(aperture.getAperture());
			}
		} catch (IOException e) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			handler.status.stackTrace = e.getMessage();
		}

		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);

		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
		}
	}

	/**
	 * Send the full initialization command to the Capsure Sensor
	 */
	protected static void fullInitialize(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {
		
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_FULL_INIT.getCommandCode();
		
		writeCommand(dataOut, commandCode, handler);
	
	}
	
	/**
	 * Send the command to check the time until calibration will expire.
	 * 
	 * @return int representing the time until calibration expiration
	 */
	protected static int getCalibrationExpirationDate(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {
		
		int timeTillExpiration = -1;
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_TIME_TO_CALIB_EXPIRED.getCommandCode();

		writeCommand(dataOut, commandCode, handler);

		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);

		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			timeTillExpiration = dataBuffer.getInt();
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
			return timeTillExpiration;
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return -1;
		}
	}
	
	/**
	 * Check if the Capsure Sensor is calibrated
	 * 
	 * @return boolean calibraion state (true if calibrated)
	 */
	protected static boolean isCalibrated(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {
		
		boolean isCalibrated = false;
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_CALIBRATION_STATE.getCommandCode();

		writeCommand(dataOut, commandCode, handler);

		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);

		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			int calibration = dataBuffer.get();

			if (calibration == 0x00) {
				isCalibrated = false;
			} else {
				isCalibrated = true;
			}
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
			return isCalibrated;
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return false;
		}
	}
	

	
	/**
	 * This command sets the time on the device.
	 */
	protected static void setTime(GregorianCalendar calendar, DataOutputStream dataOutputStream, CapsureBluetoothDeviceCommandResponseHandler handler) {

		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_SET_TIME.getCommandCode();
		
		// Note: param length is 7: a 2 byte year followed by 5 single bytes.
		writeCommand(dataOutputStream, commandCode, 7, handler);
		
		try {
			dataOutputStream.writeShort(calendar.get(Calendar.YEAR));
			// the device counts months from 1
			dataOutputStream.write(calendar.get(Calendar.MONTH) + 1);
			dataOutputStream.write(calendar.get(Calendar.DATE));
			dataOutputStream.write(calendar.get(Calendar.HOUR_OF_DAY));
			dataOutputStream.write(calendar.get(Calendar.MINUTE));
			dataOutputStream.write(calendar.get(Calendar.SECOND));
		} catch (IOException e) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			handler.status.stackTrace = e.getMessage();
		}
		
		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
		}
	}
		

	/**
	 * This command is for getting the time set on the capsure sensor.
	 * @return -- returns the time as a gregorian date.
	 */
	protected static GregorianCalendar getTime(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {

		short year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0;
		short[] timeAttributes = new short[6];
		
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_TIME.getCommandCode();
		writeCommand(dataOut, commandCode, handler);
		
		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
		
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			timeAttributes[0] = dataBuffer.getShort();
			for (int i = 1; i < 6; i++)
				timeAttributes[i] = dataBuffer.get();

			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
			// subtract 1 from the month because Date and Gregorian use a zero
			// value for January and Capsure uses a 1 value
			return new GregorianCalendar(timeAttributes[0], timeAttributes[1] - 1, timeAttributes[2], timeAttributes[3],
					timeAttributes[4], timeAttributes[5]);
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return null;
		}
	}

	/**
	 * This command is for getting the number of measurements stored in storage.
	 * @return -- returns the number of measurements as an int.
	 */
	protected static int getNumMeasurements(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {

		int numEntries = -1;
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_NBR_OF_ENTRIES.getCommandCode();
		
		writeCommand(dataOut, commandCode, handler);
		
		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);

		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			numEntries = dataBuffer.getShort();
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
			return numEntries;
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return -1;
		}

	}
	
	
	/**
	 * This command gets the data for a multimode measurement on the device.
	 * @return - returns a MultiColorRecord object from the command
	 */
	protected static CapsureBluetoothDeviceMultiColorMeasurementRecord getMultiColor(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {

		CapsureBluetoothDeviceMeasurementRecord[] measurementRecords = new CapsureBluetoothDeviceMeasurementRecord[0];
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_MULTI_COLOR.getCommandCode();
		writeCommand(dataOut, commandCode, handler);
		
		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
		
		short recordVersion = 0;
		short numberOfColors = 0;
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			recordVersion = dataBuffer.getShort();
			numberOfColors = dataBuffer.getShort();
			if (numberOfColors < 0 || numberOfColors > dataBuffer.remaining()) {
				resultCode = CapsureBluetoothDeviceResultCode.ERROR_DATA_NOT_AVAILABLE;
			}
		}
		
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			
			measurementRecords = new CapsureBluetoothDeviceMeasurementRecord[numberOfColors];
			
			byte[] dataByteStrings = new byte[dataBuffer.remaining()];
			ByteBuffer bufferOfStrings = ByteBuffer.wrap(dataByteStrings);
			
			String[] infoStrings = new String[5];
			
			RGB_A10_deg rgbA10medium = new RGB_A10_deg(dataBuffer.get(), dataBuffer.get(), dataBuffer.get());
			RGB_D65_10deg rgbD65medium = new RGB_D65_10deg(dataBuffer.get(), dataBuffer.get(), dataBuffer.get());
			
			for (int j = 0; j < 5; j++){
				// Append UTF-16 characters until we hit the null terminator, and then move on to the next string
				int iterator = 0;
				char currentChar;
				while ((currentChar = dataBuffer.getChar()) != 0){
					iterator += 2;
					bufferOfStrings.putChar(currentChar);
				}
				// set the position to the beginning of the bufferOfStrings so we can get a string from it.
				bufferOfStrings.position(0);
				infoStrings[j] = new String(dataByteStrings, 0, iterator, CapsureBluetoothDeviceDefines.utf16LE);
				
				// Start the next string with a fresh array of the same size.
				dataByteStrings = new byte[dataByteStrings.length];
				
				bufferOfStrings = ByteBuffer.wrap(dataByteStrings);
				bufferOfStrings.clear();
			}
			String fandeckNameMedium = infoStrings[0];
			String colorNameMedium = infoStrings[1];
			String pageNumberMedium = infoStrings[2];
			String rowNameMedium = infoStrings[3];
			String columnNameMedium = infoStrings[4];

			// The measurement mode of the medium color is read but not used
			CapsureBluetoothDeviceMeasurementMode.getEnum(dataBuffer.get());
			
			for (int i = 0; i < numberOfColors; i++) {
				
				RGB_A10_deg rgbA10 = new RGB_A10_deg(dataBuffer.get(), dataBuffer.get(), dataBuffer.get());
				RGB_D65_10deg rgbD65 = new RGB_D65_10deg(dataBuffer.get(), dataBuffer.get(), dataBuffer.get());
				
				for (int j = 0; j < 5; j++){
					// Append UTF-16 characters until we hit the null terminator, and then move on to the next string
					int iterator = 0;
					char currentChar;
					while ((currentChar = dataBuffer.getChar()) != 0){
						iterator += 2;
						bufferOfStrings.putChar(currentChar);
					}
					// set the position to the beginning of the bufferOfStrings so we can get a string from it.
					bufferOfStrings.position(0);
					infoStrings[j] = new String(dataByteStrings, 0, iterator, CapsureBluetoothDeviceDefines.utf16LE);
					
					// Start the next string with a fresh array of the same size.
					dataByteStrings = new byte[dataByteStrings.length];
					bufferOfStrings = ByteBuffer.wrap(dataByteStrings);
					bufferOfStrings.clear();
				}

				CapsureBluetoothDeviceMeasurementMode measurementModeMulti = CapsureBluetoothDeviceMeasurementMode.getEnum(dataBuffer.get());

				measurementRecords[i] = new CapsureBluetoothDeviceMeasurementRecord(
						recordVersion, 
						new Date(), 
						rgbA10, 
						rgbD65, 
						infoStrings[0], 
						infoStrings[1], 
						infoStrings[2], 
						infoStrings[3], 
						infoStrings[4], "", "", "", "", "", "", 
						measurementModeMulti);
			}

			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
			return new CapsureBluetoothDeviceMultiColorMeasurementRecord(
					recordVersion, 
					numberOfColors, 
					rgbA10medium, 
					rgbD65medium, 
					fandeckNameMedium, 
					colorNameMedium, 
					pageNumberMedium, 
					rowNameMedium, 
					columnNameMedium, 
					measurementRecords);
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return null;
		}
	}

	/**
	 * Sends a fandeck name and its status to the device.
	 */
	protected static void setFandeckStatus(String fandeckName, CapsureBluetoothDeviceFandeckStatus fandeckStatus, DataOutputStream dataOut,
			CapsureBluetoothDeviceCommandResponseHandler handler) {
		
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_SET_FANDECKS.getCommandCode();
		writeCommand(dataOut, commandCode, fandeckName.length()*2+1, handler);
		
		// write out the data to the data output stream
		try {
			
			dataOut.write(fandeckName.getBytes(CapsureBluetoothDeviceDefines.utf16LE));
			// write the rest of the data
			dataOut.write(fandeckStatus.getStatus());
			
		} catch (IOException e) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			handler.status.stackTrace = e.getMessage();
		}
		
		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
		}
	}

	
	/**
	 * Get a list of the available fandeck objects from the device.
	 * @return -- returns the list of fandecks stored by the connected sensor.
	 */
	protected static ArrayList<CapsureBluetoothDeviceFandeck> getFandecks(DataOutputStream dataOut,
			CapsureBluetoothDeviceCommandResponseHandler handler) {
		

		ArrayList<CapsureBluetoothDeviceFandeck> capsureFandecks = new ArrayList<CapsureBluetoothDeviceFandeck>();
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_FANDECKS.getCommandCode();
		writeCommand(dataOut, commandCode, handler);
		
		 CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
		
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			
			dataBuffer.getShort();
			short numberOfFandecks = dataBuffer.getShort();
			
			byte[] dataByteStrings = new byte[dataBuffer.remaining()];
			ByteBuffer bufferOfStrings = ByteBuffer.wrap(dataByteStrings);
			
			short numberOfStrings = 7; // the number of info strings following each fandeck name and status
			String[] infoStrings = new String[numberOfStrings];
			
			short stringIndex = 0;
			for(int i = 0; i < numberOfFandecks; ++i){
				// Append UTF-16 characters until we hit the null terminator
				int iterator = 0;
				char currentChar;
				while ((currentChar = dataBuffer.getChar()) != 0){
					iterator += 2;
					bufferOfStrings.putChar(currentChar);
				}
				// set the position to the beginning of the bufferOfStrings so we can get a string from it.
				bufferOfStrings.position(0);
				String fandeckName = new String(dataByteStrings, 0, iterator, CapsureBluetoothDeviceDefines.utf16LE);
				
				// Start the next string with a fresh array of the same size.
				dataByteStrings = new byte[dataByteStrings.length];
				bufferOfStrings = ByteBuffer.wrap(dataByteStrings);
				bufferOfStrings.clear();
				
				byte statusByte = dataBuffer.get();
				CapsureBluetoothDeviceFandeckStatus fandeckStatus = CapsureBluetoothDeviceFandeckStatus.getEnum(statusByte);
				
				for (; stringIndex < numberOfStrings; ++stringIndex){
					// Append UTF-16 characters until we hit the null terminator, and then move on to the next string
					int iterator2 = 0;
					char currentbyte;
					while ((currentbyte = dataBuffer.getChar()) != 0){
						iterator2 += 2;
						bufferOfStrings.putChar(currentbyte);
					}
					
					// set the position to the beginning of the bufferOfStrings so we can get a string from it.
					bufferOfStrings.position(0);
					infoStrings[stringIndex] = new String(dataByteStrings, 0, iterator2, CapsureBluetoothDeviceDefines.utf16LE);
					
					// Start the next string with a fresh array of the same size.
					dataByteStrings = new byte[dataByteStrings.length];
					bufferOfStrings = ByteBuffer.wrap(dataByteStrings);
					bufferOfStrings.clear();
				}
				
				// skip the trailing four byte value of the fandeck entry
				dataBuffer.getInt();
				
				CapsureBluetoothDeviceFandeck currentFandeck = new CapsureBluetoothDeviceFandeck(fandeckName, fandeckStatus,
						infoStrings[0], infoStrings[1], infoStrings[2], infoStrings[3], infoStrings[4], infoStrings[5], infoStrings[6]);
				
				// fresh array for the next fandeck
				infoStrings = new String[numberOfStrings];
				stringIndex = 0;
				
				capsureFandecks.add(currentFandeck);
			}
			
		handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
		return capsureFandecks;
		
		}else{

			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return null;
		}
	}

	/**
	 * Get the data record from the Capsure sensor for the data at a certain index.
	 * @return -- returns the data from the measurement specified.
	 */
	protected static CapsureBluetoothDeviceMeasurementRecord getRecord(int index, DataOutputStream dataOut,
			CapsureBluetoothDeviceCommandResponseHandler handler) {

		// Setup the command
		CapsureBluetoothDeviceMeasurementRecord record = null;
		short numberOfStrings = 11; // the number of strings in a record
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_RECORD_DATA.getCommandCode();
		writeCommand(dataOut, commandCode, 2, handler);
		
		// write out the data to the data output stream
		try {
			dataOut.writeShort((short) (0x8000 | index));
		} catch (IOException e) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			handler.status.stackTrace = e.getMessage();
		}
		
		
		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			short recordVersion = dataBuffer.getShort();
			short year = dataBuffer.getShort();

			short month = (short)(dataBuffer.get() - 1);
			short day = dataBuffer.get();
			short hour = dataBuffer.get();
			short minute = dataBuffer.get();
			short second = dataBuffer.get();
			// Date expects the year as an offset from 1900
			@SuppressWarnings("deprecation")
			Date time = new Date(year - 1900, month, day, hour, minute, second);
			RGB_A10_deg rgbA10 = new RGB_A10_deg(dataBuffer.get(), dataBuffer.get(), dataBuffer.get());
			RGB_D65_10deg rgbD65 = new RGB_D65_10deg(dataBuffer.get(), dataBuffer.get(), dataBuffer.get());
			
			byte[] dataByteStrings = new byte[dataBuffer.remaining() - 1]; // removes measurementType
			ByteBuffer bufferOfStrings = ByteBuffer.wrap(dataByteStrings);
			
			String[] infoStrings = new String[numberOfStrings];
			
			for(short i = 0; i < numberOfStrings; ++i){
				// Append UTF-16 characters until we hit the null terminator, and then move on to the next string
				int iterator = 0;
				char currentChar;
				while (dataBuffer.remaining() >= 2 && ((currentChar = dataBuffer.getChar()) != 0)) {
					iterator += 2;
					bufferOfStrings.putChar(currentChar);
				}
				
				// because getChar is only for getting 2byte blocks,
				// when two bytes remain one of them is skipped so that only
				// the measurement mode byte is left
				if (dataBuffer.remaining()==2){
					currentChar = (char)dataBuffer.get();
				}
				// set the position to the beginning of the bufferOfStrings so we can get a string from it.
				bufferOfStrings.position(0);
				infoStrings[i] = new String(dataByteStrings, 0, iterator, CapsureBluetoothDeviceDefines.utf16LE).trim();
				
				// Start the next string with a fresh array of the same size.
				dataByteStrings = new byte[dataByteStrings.length];
				bufferOfStrings = ByteBuffer.wrap(dataByteStrings);
				bufferOfStrings.clear();
			}
			CapsureBluetoothDeviceMeasurementMode measurementMode = CapsureBluetoothDeviceMeasurementMode.getEnum(dataBuffer.get());
		
			record = new CapsureBluetoothDeviceMeasurementRecord(
					recordVersion, 
					time, rgbA10, rgbD65, 
					infoStrings[0], 
					infoStrings[1],
					infoStrings[2],
					infoStrings[3],
					infoStrings[4], 
					infoStrings[5], 
					infoStrings[6], 
					infoStrings[7], 
					infoStrings[8], 
					infoStrings[9], 
					infoStrings[10],
					measurementMode);
			
			
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
			return record;
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return null;
		}
	}
	
	protected static void deleteRecord(int index, DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {

		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_DELETE_RECORD_DATA.getCommandCode();
		writeCommand(dataOut, commandCode, 6, handler);
		
		try {
			dataOut.writeShort((short)index);
			dataOut.writeInt(0);
		} catch (IOException e) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			handler.status.stackTrace = e.getMessage();
		}

		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
		}
	}
	
	protected static void deleteAllRecords(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {

		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_DELETE_RECORD_DATA.getCommandCode();
		writeCommand(dataOut, commandCode, 6, handler);
		

		try {
			dataOut.writeShort((short)0);
			// magic value that asks the device to delete every record
			dataOut.writeInt(0xF498C682);
		} catch (IOException e) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			handler.status.stackTrace = e.getMessage();
		}

		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
		}
	}



	/**
	 * 
	 * Tells the sensor which aperture size to use to take measurements.
	 * 
	 * 
	 */
	protected static void setAperture(CapsureBluetoothDeviceAperture aperture, DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {
		byte apertureByte = -1;
		short paramLength = 1;
		
		switch (aperture) {
		case SMALL:
			apertureByte = 0;
			break;
		case MEDIUM:
			apertureByte = 1;
			break;
		case LARGE:
			apertureByte = 2;
			break;
		default:
			apertureByte = -1;
		}
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_SET_APERTURE.getCommandCode();
		writeCommand(dataOut, commandCode, paramLength, handler);
		
		try {
			dataOut.writeByte(apertureByte);
		} catch (IOException e) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			handler.status.stackTrace = e.getMessage();
		}

		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
		}
	}

	protected static CapsureBluetoothDeviceAperture getAperture(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {

		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_APERTURE.getCommandCode();
		writeCommand(dataOut, commandCode, handler);
		
		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			byte apertureByte = dataBuffer.get();

			switch (apertureByte) {
			case 0:
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceAperture.SMALL;

			case 1:
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceAperture.MEDIUM;

			case 2:
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceAperture.LARGE;

			default:
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceAperture.UNKNOWN;
			}
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return null;
		}

	}


	/**
	 * Gets the mode the capsure sensor is running in.
	 * 
	 * @return the measurement mode the channel is running in.
	 */
	protected static CapsureBluetoothDeviceMode getMeasurementMode(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {

		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_DEVICE_MODE.getCommandCode();
		writeCommand(dataOut, commandCode, handler);
		
		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);

		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS) {
			byte measurementByte = dataBuffer.get();

			switch (measurementByte) {
			case 0:
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceMode.UNKNOWN;
			case 1:
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceMode.GENERAL;
			case 2:
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceMode.BATTERY_ONLY;
			case 3:
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceMode.SYNC;
			case 4:
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceMode.REMOTE;
			case 5:
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceMode.TUKAN;
			case 6: 
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceMode.BATTERY_POWERED;
			case 7:
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceMode.STANDBY;
			case 8: 
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceMode.BOOTLOADER;
			default:
				handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
				return CapsureBluetoothDeviceMode.UNKNOWN;
			}
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return null;
		}
	}

	/**
	 * Reads the null terminated info strings of the device.
	 */
	protected static CapsureBluetoothDeviceInfo getInfo(DataOutputStream dataOut, CapsureBluetoothDeviceCommandResponseHandler handler) {

		// amountOfInfoBlocks will be changed when the command result comes back.
		int amountOfInfoBlocks = -1;
		String[] infoStrings = null;
		short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_INFO.getCommandCode();

		writeCommand(dataOut, commandCode, handler);

		CapsureBluetoothDeviceResultCode resultCode = readCommand(commandCode, 1000, TimeUnit.MILLISECONDS, handler);
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS){
			amountOfInfoBlocks = dataBuffer.getInt();
			if (amountOfInfoBlocks < 0 || amountOfInfoBlocks > dataBuffer.remaining()) {
				resultCode = CapsureBluetoothDeviceResultCode.ERROR_DATA_NOT_AVAILABLE;
			}
		}
		if (resultCode == CapsureBluetoothDeviceResultCode.SUCCESS){
			
			byte[] dataByteStrings = new byte[responseDataLength(BYTES_IN_COMMAND + BYTE_IN_RESULT_CODE + 4)];
			ByteBuffer bufferOfStrings = ByteBuffer.wrap(dataByteStrings);
			
			infoStrings = new String[amountOfInfoBlocks];
			byte currentbyte;
			for(short i = 0; i < amountOfInfoBlocks; ++i){
			// Append on until we hit '\0', and then move on to the next string
				while ((currentbyte = dataBuffer.get()) != 0){
					bufferOfStrings.put(currentbyte);
				}
				
				bufferOfStrings.put((byte)0);
				// set the position to the beginning of the bufferOfStrings so we can get a string from it.
				bufferOfStrings.position(0);
				infoStrings[i] = new String(bufferOfStrings.array()).trim();

				// Start the next string with a fresh array of the same size.
				dataByteStrings = new byte[dataByteStrings.length];
				bufferOfStrings = ByteBuffer.wrap(dataByteStrings);
				bufferOfStrings.clear();
			}
		
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
			return  new CapsureBluetoothDeviceInfo(infoStrings[0], infoStrings[1] , infoStrings[2], infoStrings[3] , infoStrings[4], infoStrings[5]);
		} else {
			handler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
			handler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			handler.reportCapsureCommandErrorCode(resultCode);
			handler.errorCode = resultCode;
			return null;
		}
	}
	
}
