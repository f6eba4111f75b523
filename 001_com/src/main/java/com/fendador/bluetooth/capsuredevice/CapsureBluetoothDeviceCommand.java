package com.fendador.bluetooth.capsuredevice;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class handles all the low-level commands that can be sent to the Capsure
 * Bluetooth accessory device.
 */
class CapsureBluetoothDeviceCommand
{
	/**
	 * Sentinel value meaning a timeout; none of the shown methods use it.
	 */
	protected static final int TIMEOUT = -1;

  /** The command preamble */
  protected static final short COMMAND_PREAMBLE = 0x55AA;

  /** The message preamble */
	protected static final int MESSAGE_PREAMBLE = 0x55BB;

	/** 2 bytes for command code, always the case */
	protected static final int BYTES_IN_COMMAND = 2;
	/** 2 bytes for result code */
	protected static final int BYTE_IN_RESULT_CODE = 2;
	/** Invalid/not yet initialized message length */
	protected static final int INVALID_MESSAGE_LENGTH = -1;
  
	/**
	 * Shared by every command; these statics and dataBuffer assume one command is in flight at a
	 * time.
	 */
	private static int outgoingMessageLength;
	private static int incomingMessageLength;
	
  /** Queue used for commands/responses from the device. */
  protected static BlockingQueue<CapsureBluetoothDeviceGenericCommand> commandQueue =
      new LinkedBlockingQueue<CapsureBluetoothDeviceGenericCommand>();
  
	/** Used to transfer the data payload of a response to the caller */
  private static ByteBuffer dataBuffer;

	/**
	 * Sends a command without payload to the Capsure.
	 * 
	 * @param dataOutput The open output stream
	 * @param commandCode One of the CAPSURE_CMD_* defined values
	 * @param responseHandler A response handler
	 */
  private static void writeCommand(DataOutputStream dataOutput, short commandCode,
      CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
  {
		try 
		{
		  // Drop any stale responses before writing
			commandQueue.clear();
			
		  // Preamble, length, command code
			dataOutput.writeShort(COMMAND_PREAMBLE);
			// A command without payload carries only the 2-byte command code, so the length field
			// is always 2.
			outgoingMessageLength = BYTES_IN_COMMAND;
			dataOutput.writeInt(outgoingMessageLength);
			dataOutput.writeShort(commandCode);		
		} 
		catch (IOException e) 
		{
  		// The failure is reported through the handler only; callers still go on to write the
  		// payload and wait for a response, which then times out.
  		Log.e("CapsureError", "Generic IO error writing a command out to the device over the connected stream.");
			
			responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			responseHandler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			responseHandler.status.stackTrace = e.getMessage();
		}
	}

	/**
	 * Sends the header of a command with payload to the Capsure. The caller writes the payload.
	 * 
	 * @param dataOutput The open output stream
	 * @param commandCode One of the CAPSURE_CMD_* defined values
	 * @param messageLength The size of the data written to the output stream (not including the len in the message)
	 * @param responseHandler A response handler
	 */
  private static void writeCommand(DataOutputStream dataOutput, short commandCode, int messageLength, 
      CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
  {
		try 
		{
      // Drop any stale responses before writing
      commandQueue.clear();
		  
			// Preamble, length, command code
			dataOutput.writeShort(COMMAND_PREAMBLE);

			// The length field counts payload bytes plus the 2-byte command code but not the
			// preamble or the length field itself. Example: setTime sends 7 payload bytes, so the
			// field is 9.
			outgoingMessageLength = messageLength + BYTES_IN_COMMAND; // number of payload bytes + command
			dataOutput.writeInt(outgoingMessageLength);
			dataOutput.writeShort(commandCode);		
		} 
		catch (IOException e) 
		{
  		Log.e("CapsureError", "Generic IO error writing a command out to the device over the connected stream.");
			
		  responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			responseHandler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			responseHandler.status.stackTrace = e.getMessage();
		}
	}
		
	/**
	 * Waits for a return response from the device. Reports error status, error code,
	 * etc. if any. In general, it also does some rudimentary checking caller's can 
	 * count on to make sure this was a response to their request.
	 * 
	 * @param commandCode The one and only command code that this caller is written to expect
	 * @param timeout Time to wait until timing out
	 * @param timeUnit Units of time the timeout value is sent in 
	 * @param responseHandler	Your response handler.
	 * 
	 * @return The command result (error) code.
	 */
	private static CapsureBluetoothDeviceResultCode readCommand(short commandCode, 
	    int timeout, TimeUnit timeUnit, CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
	{
		// Set the message and result codes to a default error type value
		short resultCode = CapsureBluetoothDeviceResultCode.ERROR_UNDEFINED.getResultCode();
		// Reset before waiting so a timed-out read never leaves the length from an earlier
		// response in place for the payload-size calculations.
		incomingMessageLength = INVALID_MESSAGE_LENGTH;  
		short matchedCommandCode = commandCode;
		
		try 
		{		  
			// Waits up to the given time for the reader side to enqueue a parsed response; a null
			// result means nothing arrived and is treated like an interrupt.
			CapsureBluetoothDeviceGenericCommand response = commandQueue.poll(timeout, timeUnit);

      // Nothing arrived in time
      if(response == null)
      {
        // Just route it to the below failure case
        throw new InterruptedException();
      }
								        
			// Glean the info we need from the response.
			incomingMessageLength = response.commandMessageLength;
			// A response for a different command is kept but its result code is overwritten with
			// ERROR_UNKNOWN_CMD below, so callers see a failure instead of parsing a foreign
			// payload.
			matchedCommandCode = response.matchedCommand;
			resultCode = response.resultCode;		

			// Check the command code. This should be the command we sent. 
			if(matchedCommandCode != commandCode)
			{
				CapsureBluetoothDeviceResultCode.logError(CapsureBluetoothDeviceResultCode.ERROR_UNKNOWN_CMD.getResultCode());
				
				// We reset the result code.
				resultCode = CapsureBluetoothDeviceResultCode.ERROR_UNKNOWN_CMD.getResultCode();
			}
			
			// Any non-success code, including the ERROR_UNKNOWN_CMD substituted above, is logged;
			// the caller still receives the mapped enum.
			if(resultCode != CapsureBluetoothDeviceResultCode.SUCCESS.getResultCode())
			{
				// Capsure has reported an error back. Report it.
				CapsureBluetoothDeviceResultCode.logError(resultCode);
			}
			   			    			   			    			    			    						    			
      // Hand the payload over to the caller
		  dataBuffer = response.dataBuffer;
		}
		catch(InterruptedException ex)
		{
      // Reached on a real interrupt and on a poll timeout alike; both report COMMAND_TIMEOUT and
      // return ERROR_DATA_NOT_AVAILABLE, so callers never touch dataBuffer for this response.
      Log.e("CapsureCommand", "Bluetooth timeout occurred waiting for a command.");
		  ex.printStackTrace();
		  responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_TIMEOUT);
		  responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_TIMEOUT;
      responseHandler.status.stackTrace = ex.getMessage();
		  return CapsureBluetoothDeviceResultCode.ERROR_DATA_NOT_AVAILABLE;
		}		
				
		// Return the result code which the caller's need to analyze the data buffer
	  return CapsureBluetoothDeviceResultCode.getEnum(resultCode);
	}
	
	/**
	 * Request or release to receive interrupt IN messages for data updates.
	 * 
	 * @param dataOutput The open output stream
	 * @param activate true requests to receive interrupt IN messages and vice versa
	 * 
	 */
	protected static void setMessageInterrupts( 
	    DataOutputStream dataOutput, boolean activate, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler)
	{
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_ACTIVATE_INTERRUPT_PIPE.getCommandCode();
	  
	  // Length is just one 
	  final int messageLength = 1;
	 
	  // The header must go out first with the matching payload length; exactly one payload byte
	  // follows.
	  writeCommand(dataOutput, commandCode, messageLength, responseHandler);
    		
		// Write the data flag
    try 
    {
      if (activate)
        dataOutput.write(1);
      else
        dataOutput.write(0);
    } 
		catch (IOException e) 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
      responseHandler.status.stackTrace = e.getMessage();
    }    

    // One second is used for every request/response exchange in this class.
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure 
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
			  
		if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
		{
	    responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
		} 
		else 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			responseHandler.reportCapsureCommandErrorCode(responseCode);
			responseHandler.errorCode = responseCode;
		}
	}

	/**
	 * Retrieves the firmware info as a sequence of bytes.
	 * 
	 * @param dataOutput The open output stream
	 * 
	 * @return The firmware info as a string or null on failure.
	 */
	protected static String getFirmwareInfo( 
	    DataOutputStream dataOutput, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler)
	{
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_FW_INFO.getCommandCode();
    
    // Clearing the queue inside writeCommand happens before the request leaves, so only responses
    // that arrive after this write can be matched.
    writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
			  
		// Now, the data buffer will point to the firmware info byte array.
		if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
		{
		  // Create a firmware info buffer of the correct size
	    final byte[] byteArray = new byte[Math.max(0, Math.min(incomingMessageLength - BYTES_IN_COMMAND - BYTE_IN_RESULT_CODE, dataBuffer.remaining()))];
		  dataBuffer.get(byteArray);
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
		  // Bytes are decoded with the platform default charset.
		  return new String(byteArray);		    
		} 
		else 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
			return null;
		}
	}
	
  /**
   * Retrieves the bootloader info as a sequence of bytes.
   * 
   * @param dataOutput The open output stream
   * 
   * @return The bootloader info as a string or null on failure.
   */
  protected static String getBootloaderInfo( 
      DataOutputStream dataOutput, 
      CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
  {
    // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_BL_INFO.getCommandCode();
    
    writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
    
    // Now, the data buffer will point to the bootloader info byte array.
    if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
    {
      // Create a bootloader info buffer of the correct size
      final byte[] byteArray = new byte[Math.max(0, Math.min(incomingMessageLength - BYTES_IN_COMMAND - BYTE_IN_RESULT_CODE, dataBuffer.remaining()))];
      dataBuffer.get(byteArray);
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
      return new String(byteArray);
    } 
    else 
    {
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
      return null;
    }
  }
  
	/**
	 * Retrieves the communication buffer (packet) size.
	 * 
	 * @param dataOutput The open output stream
	 * 
	 * @return The communication buffer (packet) size, or -1 on failure.
	 */
	protected static int getCommBufferSize( 
      DataOutputStream dataOutput, 
      CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
  {
    // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_COM_BUF_SIZE.getCommandCode();
    
    writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
    
    if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
    {
      // Reads a 4-byte big-endian value, which ByteBuffer uses by default unless the order was
      // changed on the received buffer.
      final int commSize = dataBuffer.getInt();
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
      return commSize;
    } 
    else 
    {
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
      return -1;
    } 		
	}  
	  
	/**
	 * The power source battery level.
	 * 
	 * @param dataOutput The open output stream
	 * 
	 * @return	The power source battery level, or -1 on failure.
	 */
	protected static int getBatteryLevel( 
      DataOutputStream dataOutput, 
      CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
  {
    // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_BATTERY_STATE.getCommandCode();
    
    writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
    
    if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
    {
      // The battery response has a fixed layout of a percentage byte, a 4-byte float voltage and a
      // flags byte; this method and getBatteryState parse the same command.
      final byte percentCharged = dataBuffer.get();
      
      // Skip the voltage - we don't use it
      dataBuffer.getFloat();
      
      // Skip the state flags
      dataBuffer.get();
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
      // The byte is signed, so a value above 127 would come back negative.
      return percentCharged;
    } 
    else 
    {
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
      return -1;
    } 		
	}
	
  /**
   * The power source battery state.
   * 
   * @param dataOutput The open output stream
   * 
   * @return CapsureBluetoothDeviceBatteryState, or null on failure.
   */
  protected static CapsureBluetoothDeviceBatteryState getBatteryState( 
      DataOutputStream dataOutput, 
      CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
  {
    // Only returned as the initial value; a successful read always replaces it, and failure
    // returns null.
    CapsureBluetoothDeviceBatteryState batteryState = CapsureBluetoothDeviceBatteryState.UNKNOWN;
    
    // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_BATTERY_STATE.getCommandCode();
    
    writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
    
    if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
    {
      // Skip the percent charge
      dataBuffer.get();
      
      // Skip the voltage - we don't use it
      dataBuffer.getFloat();
      
      byte batteryStateFlags = dataBuffer.get();
      // Good time for bit-twiddling
      if((batteryStateFlags & 0x01) == 0x01)
      {
        batteryState = CapsureBluetoothDeviceBatteryState.LOW;
      }
      else if ((batteryStateFlags & 0x02) == 0x02)
      {
        batteryState = CapsureBluetoothDeviceBatteryState.FULL;
      }
      else if((batteryStateFlags & 0x04) == 0x04)
      {
        batteryState = CapsureBluetoothDeviceBatteryState.CHARGING;
      }
      else
      {
        batteryState = CapsureBluetoothDeviceBatteryState.UNPLUGGED;
      }      
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
      return batteryState;
    } 
    else 
    {
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
      return null;
    }     
  }

	/**
	 * The chip (or microprocessor) ID.
	 * 
	 * @param dataOutput The open output stream
	 * 
	 * @return The chip ID.
	 */
	protected static String getChipId( 
      DataOutputStream dataOutput, 
      CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
  {
    // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_CHIP_ID.getCommandCode();
    
    writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
    
    if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
    {
      // Family code
      byte familyCode = dataBuffer.get();

      // The chip ID is a 48-bit (6-byte) value. Prefix it with two
      // zero bytes so it can be read back as a long.
      byte[] bytes = new byte[6];
      dataBuffer.get(bytes);
      ByteBuffer buf = ByteBuffer.allocate(8);
      final short empty = 0;
      buf.putShort(empty);  // Put 2 filler bytes up front
      buf.put(bytes);       // Put the actual chip ID in the remaining 6 bytes
      buf.position(0);      // Back to the start to read the whole long
      long chipId = buf.getLong();
      
      // CRC
      byte crc = dataBuffer.get();
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
      return new String("Family Code: " + familyCode + "\nChip Id: " + chipId + "\nCRC: " + crc);
    } 
    else 
    {
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
      return null;
    } 		
	}
	
  /**
   * Retrieves the current Capsure device mode
   * 
   * @param dataOutput The open output stream
   * 
   * @return The current Capsure device mode
   */
  protected static CapsureBluetoothDeviceMode getDeviceMode( 
      DataOutputStream dataOutput, 
      CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
  {
    CapsureBluetoothDeviceMode deviceMode = CapsureBluetoothDeviceMode.UNKNOWN;
    
    // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_DEVICE_MODE.getCommandCode();
    
    writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
    
    if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
    {
      // Mode byte
      deviceMode = CapsureBluetoothDeviceMode.getEnum(dataBuffer.get());
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
      return deviceMode;
    } 
    else 
    {
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
      return null;
    }
  }
    
	/**
	 * Starts a measurement with the given aperture.
	 *            
	 * @param aperture            The aperture to measure with.
	 * @param dataOutput          The open output stream
	 * @param responseHandler     Response hander that will be notified of status and data replies
	 *                            from packet traffic.   
	 */
	protected static void measure(            
		  CapsureBluetoothDeviceAperture aperture,
	    DataOutputStream dataOutput, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler)
	{
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_TRIGGER_MEASUREMENT.getCommandCode();
	  
	  // Length is just one
	  final int messageLength = 1; 
	 
	  writeCommand(dataOutput, commandCode, messageLength, responseHandler);
		
		// Write the "selected aperture" flag
		if (dataOutput != null) 
		{
			try 
			{
        dataOutput.write(aperture.getAperture());
      } 
			catch (IOException e) 
			{
	      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
				responseHandler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
				responseHandler.status.stackTrace = e.getMessage();
      }			
    }

    final int readTimeout = 1000;  // wait no longer than 1000ms for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
				
		if(responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
		{
  		// The measurement has started. There's no data to parse.
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
		} 
		else 
		{
       responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
       responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
       responseHandler.reportCapsureCommandErrorCode(responseCode);
       responseHandler.errorCode = responseCode;
		}
	}
	
  /**
   * Starts a full initialization. No response is awaited.
   * 
   * @param dataOutput The open output stream
   */
  protected static void fullInitialize( 
      DataOutputStream dataOutput, 
      CapsureBluetoothDeviceCommandResponseHandler responseHandler) {
    // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_FULL_INIT.getCommandCode();

    // The header is written without reading a response, so any reply stays in the queue until the
    // next command clears it.
    writeCommand(dataOutput, commandCode, responseHandler);   
  }
	  
  /**
   * The time left till line/dark calibration expires.
   * 
   * @param dataOutput The open output stream
   * 
   * @return	The time left till line/dark calibration expires, or -1 on failure.
   */
  protected static int getCalibrationExpirationDate( 
      DataOutputStream dataOutput, 
      CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
  {
    // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_TIME_TO_CALIB_EXPIRED.getCommandCode();
    
    writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
    
    if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
    {
      // Returned as the raw signed 4-byte value; -1 from the device cannot be told apart from the
      // failure value.
      int expire = dataBuffer.getInt();
      
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
      return expire;
    } 
    else 
    {
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
      return -1;
    }     
  }
  
  /**
   * Returns the line/dark calibration status.
   * 
   * @param dataOutput The open output stream
   * 
   * @return True if the device is calibrated and false otherwise.
   */
  protected static boolean isCalibrated( 
      DataOutputStream dataOutput, 
      CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
  {
    // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_CALIBRATION_STATE.getCommandCode();
    
    writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
    
    if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
    {
      // Evaluate the calibration result
      final boolean isCalibrated = (dataBuffer.get() != 0) ? true : false;
      
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
      return isCalibrated;
    } 
    else 
    {
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
      // A failure also returns false, so callers must check the handler status to tell an error
      // from an uncalibrated device.
      return false;
    }     
  }
  
	/**
	 * Sets the current time on the device.
	 * 
	 * @param gregorianCalendar The calendar used for the current time.  
	 * @param dataOutput        The open output stream
	 * 
	 */
	protected static void setTime(
	    GregorianCalendar gregorianCalendar, DataOutputStream dataOutput, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler )
	{
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_SET_TIME.getCommandCode();
	  
	  // Year (2 bytes) plus one byte each for month, day, hour, minute, second
	  final int messageLength = 7; 
	 
	  writeCommand(dataOutput, commandCode, messageLength, responseHandler);
	  // Write the data to the stream
	  try 
		{
	    dataOutput.writeShort(gregorianCalendar.get(GregorianCalendar.YEAR));
	    // Example: March is 2 in Calendar and goes out as 3.
	    dataOutput.write(gregorianCalendar.get(GregorianCalendar.MONTH) + 1); // Calendar months are 0-based
	    dataOutput.write(gregorianCalendar.get(GregorianCalendar.DAY_OF_MONTH));
	    dataOutput.write(gregorianCalendar.get(GregorianCalendar.HOUR_OF_DAY));
	    dataOutput.write(gregorianCalendar.get(GregorianCalendar.MINUTE));
	    dataOutput.write(gregorianCalendar.get(GregorianCalendar.SECOND));
    } 
		catch (IOException e) 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
      responseHandler.status.stackTrace = e.getMessage();
    }    

    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
		if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
		{
		  responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);		  
		} 
		else 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
		}
	}
	
	/**
	 * Used to retrieve the current time from the Capsure device.
	 * 
	 * @param dataOutput The open output stream
	 * 
	 * @return The GregorianCalendar if the device responds and set to null on error.
	 */
	protected static GregorianCalendar getTime( 
	    DataOutputStream dataOutput, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler)
	{
	  // Shorts keep the 2-byte year; the single-byte fields are sign-extended, which only matters
	  // for values above 127.
	  short[] time = new short[6]; // Year Month Day Hour Minute Second

	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_TIME.getCommandCode();
        
	  writeCommand(dataOutput, commandCode, responseHandler);
	  
	  final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
		
		if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
		{
		  // Year
	   	time[0] = dataBuffer.getShort();
	    // Month (1-based), day, hour, minute, second
	    time[1] = dataBuffer.get(); 
	    time[2] = dataBuffer.get();
	    time[3] = dataBuffer.get();
	    time[4] = dataBuffer.get();
	    time[5] = dataBuffer.get();
	    responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
	  	// Return the time as a GregorianCalendar
	  	return new GregorianCalendar(time[0], time[1]-1, time[2], time[3], time[4], time[5]);
		} 
		else 
		{
	    responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
	    responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
	    responseHandler.reportCapsureCommandErrorCode(responseCode);
	    responseHandler.errorCode = responseCode;
			return null;
		}
	}
	
	/**
	 * The number of measurement records stored in the non-volatile memory.
	 * 
	 * @param dataOutput		The open output stream
	 * @param responseHandler
	 * 
	 * @return	The number of results stored in the NVRAM, or -1 on failure.
	 */
	protected static int getNumMeasurements( 
	    DataOutputStream dataOutput, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
	{
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_NBR_OF_ENTRIES.getCommandCode();
                
	  writeCommand(dataOutput, commandCode, responseHandler);
		
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);		
		if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
		{
	    // The 2-byte count is signed, so counts above 32767 read as negative.
	    final short numberOfEntries = dataBuffer.getShort();
	    responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
    	return numberOfEntries;
		} 
		else 
		{
		  responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
		  responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
		  responseHandler.reportCapsureCommandErrorCode(responseCode);
		  responseHandler.errorCode = responseCode;
			return -1;
		}
	}
	
	/**
	 * Retrieves a multicolor record together with the individual colors belonging to it.
	 * 
	 * @param dataOutput The open output stream
	 * @param responseHandler The response handler to use
	 * 
	 * @return The multicolor measurement record
	 */
	protected static CapsureBluetoothDeviceMultiColorMeasurementRecord getMultiColor( 
	    DataOutputStream dataOutput, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
	{
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_MULTI_COLOR.getCommandCode();
                
	  writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000; // wait no longer than 1s for a response from Capsure 
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);			
		if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
		{
		  // Record ID
      final short recordId = dataBuffer.getShort();

      // Number of color units
      final short numberOfUnits = dataBuffer.getShort();
      // A negative unit count from the device gives an empty array instead of an exception.
      final CapsureBluetoothDeviceMeasurementRecord[] individualColorRecords =
          new CapsureBluetoothDeviceMeasurementRecord[Math.max(0, numberOfUnits)];

      // Scratch buffer for collecting string bytes
      byte[] stringBytes = new byte[dataBuffer.remaining()];
      ByteBuffer strbb = ByteBuffer.wrap(stringBytes);
      
      String multiColorStrings[] = new String[5];
      // The arguments are evaluated left to right, so the three bytes go to the constructor in
      // wire order.
      final RGB_A10_deg multiColorSpectral_A10_deg = new RGB_A10_deg(dataBuffer.get(), dataBuffer.get(), dataBuffer.get());
      final RGB_D65_10deg multiColorSpectral_D65_10deg = new RGB_D65_10deg(dataBuffer.get(), dataBuffer.get(), dataBuffer.get());

      // Five strings, each a run of 2-byte chars terminated by \0
      char c;
      int j;
      // Each string ends at a 2-byte zero char; the collected bytes are decoded as UTF-16LE even
      // though getChar reads them big-endian, and putChar writes them back in the same order, so
      // the original byte pairs are preserved.
      for (int i = 0; i < 5; i++)
      {
        j = 0;
        while ((c = dataBuffer.getChar()) != 0)
        {
          strbb.putChar(c); // Instead of holding state, pile 'em up
          j += 2;           // total length in bytes for creating the string
        }
        strbb.position(0);
        multiColorStrings[i] = new String(stringBytes, 0, j, CapsureBluetoothDeviceDefines.utf16LE); 
        // A new scratch array per string prevents leftover bytes of a longer earlier string from
        // reaching the next one.
        stringBytes = new byte[stringBytes.length];
        strbb = ByteBuffer.wrap(stringBytes);
        strbb.clear(); 
      }
          
      final String multiColorDocumentTitle = multiColorStrings[0];
      final String multiColorProductDescription = multiColorStrings[1];
      final String multiColorManufacturer = multiColorStrings[2];
      final String multiColorBatchNumber = multiColorStrings[3];
      final String multiColorPartNumber = multiColorStrings[4];

      // Measurement mode of the multicolor itself; not used
      CapsureBluetoothDeviceMeasurementMode.getEnum(dataBuffer.get());

      // Individual colors follow
      for (int unit = 0; unit < numberOfUnits; unit++)
      {
        final RGB_A10_deg individualColorSpectral_A10_deg = new RGB_A10_deg(dataBuffer.get(), dataBuffer.get(), dataBuffer.get());
        final RGB_D65_10deg individualColorSpectral_D65_10deg = new RGB_D65_10deg(dataBuffer.get(), dataBuffer.get(), dataBuffer.get());

        String individualColorStrings[] = new String[5];
        for (int i = 0; i < 5; i++)
        {
          j = 0;
          while ((c = dataBuffer.getChar()) != 0)
          {
            j += 2;
            strbb.putChar(c);
          }
          strbb.position(0);
          individualColorStrings[i] = new String(stringBytes, 0, j, CapsureBluetoothDeviceDefines.utf16LE); 
          stringBytes = new byte[stringBytes.length];
          strbb = ByteBuffer.wrap(stringBytes);
          strbb.clear(); 
        }
       
        final CapsureBluetoothDeviceMeasurementMode individualColorMode = CapsureBluetoothDeviceMeasurementMode.getEnum(dataBuffer.get());

        // All individual colors share the parent record ID and the time of parsing, since the wire
        // format carries no time stamp for them.
        individualColorRecords[unit] = new CapsureBluetoothDeviceMeasurementRecord(
            recordId,             
            new Date(),
            individualColorSpectral_A10_deg,
            individualColorSpectral_D65_10deg,
            individualColorStrings[0],
            individualColorStrings[1],
            individualColorStrings[2],
            individualColorStrings[3],
            individualColorStrings[4],
            "",
            "",
            "",
            "",
            "",
            "",
            individualColorMode);                                       
      }
      
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);     
      return new CapsureBluetoothDeviceMultiColorMeasurementRecord(
          recordId,
          numberOfUnits,
          multiColorSpectral_A10_deg,
          multiColorSpectral_D65_10deg,
          multiColorDocumentTitle,
          multiColorProductDescription,
          multiColorManufacturer,
          multiColorBatchNumber,
          multiColorPartNumber,
          individualColorRecords); 
		} 
		else 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
			return null;
		}
	}
		
	/**
	 * Sets or modifies the status of a fandeck on the device.
	 * 
	 * @param fandeckName            The original fandeck name.  
	 * @param fandeckStatus          The fandeck status.
	 * @param dataOutput The open output stream
	 * @param responseHandler
	 */
	protected static void setFandeckStatus(
	    String fandeckName, 
			CapsureBluetoothDeviceFandeckStatus fandeckStatus, 
			DataOutputStream dataOutput,
			CapsureBluetoothDeviceCommandResponseHandler responseHandler)
	{
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_SET_FANDECKS.getCommandCode();
	  
	  // Length is the 2-byte Unicode string + the byte-constant. So,
	  // the name string's length times two + 1 (byte)
	  final int messageLength = (fandeckName.length() * 2) + 1;
    
	  writeCommand(dataOutput, commandCode, messageLength, responseHandler);
		
		// Write the data to the stream
		try 
		{
      // Write the fandeck name as UTF-16LE
		  dataOutput.write(fandeckName.getBytes(CapsureBluetoothDeviceDefines.utf16LE));
      // The status byte follows the name directly, with no terminator between them.
      dataOutput.write(fandeckStatus.getStatus());
    } 
		catch (IOException e) 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			responseHandler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			responseHandler.status.stackTrace = e.getMessage();
    }    

    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure 
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
			  
		if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
		{
	    responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
    	return;
		} 
		else 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			responseHandler.reportCapsureCommandErrorCode(responseCode);
			responseHandler.errorCode = responseCode;
		}
	}
	
	/**
	 * Returns all the fandecks the device has.
	 * 
	 * @param dataOutput The open output stream
	 * 
	 * @return The list of CapsureBluetoothDeviceFandeck records or null on failure.
	 */
	protected static ArrayList<CapsureBluetoothDeviceFandeck> getFandecks( 
	    DataOutputStream dataOutput, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
	{
	  ArrayList<CapsureBluetoothDeviceFandeck> fandecks = new ArrayList<CapsureBluetoothDeviceFandeck>();
	  
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_FANDECKS.getCommandCode();
                
	  writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure 
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);			
		// Layout: an unused short, a fandeck count, then per fandeck a name, a status byte, seven
		// strings and four trailing bytes.
		if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
		{
			// First 16 bits are not used
		  dataBuffer.getShort();

      // Number of fandecks that follow
      final short numberOfFandecks = dataBuffer.getShort();

      // Scratch buffer for collecting string bytes
      byte[] stringBytes = new byte[dataBuffer.remaining()];
      ByteBuffer strbb = ByteBuffer.wrap(stringBytes);
      
      // Each fandeck: name, status byte, 7 strings and 4 trailing bytes.
      // Strings are runs of 2-byte chars terminated by \0
      char c;
      int j;
      String fandeckStrings[] = new String[7];
      // A zero or negative count leaves the list empty and still reports success.
      for (int i = 0; i < numberOfFandecks; i++)
      {
        // Fandeck name
        j = 0;
        while ((c = dataBuffer.getChar()) != 0)
        {
          strbb.putChar(c); // Instead of holding state, pile 'em up
          j += 2;           // total length in bytes for creating the string
        }
        strbb.position(0);
        final String fandeckName = new String(stringBytes, 0, j, CapsureBluetoothDeviceDefines.utf16LE); 
        stringBytes = new byte[stringBytes.length];
        strbb = ByteBuffer.wrap(stringBytes);
        strbb.clear(); 

        final CapsureBluetoothDeviceFandeckStatus fandeckStatus = CapsureBluetoothDeviceFandeckStatus.getEnum(dataBuffer.get());

        for (int k = 0; k < 7; k++)
        {
          j = 0;
          while ((c = dataBuffer.getChar()) != 0)
          {
            strbb.putChar(c);
            j += 2;
          }
          strbb.position(0);
          fandeckStrings[k] = new String(stringBytes, 0, j, CapsureBluetoothDeviceDefines.utf16LE); 
          stringBytes = new byte[stringBytes.length];
          strbb = ByteBuffer.wrap(stringBytes);
          strbb.clear(); 
        }
          
        // Four trailing bytes are not used
        dataBuffer.getInt();
                       
        final CapsureBluetoothDeviceFandeck fandeckEntity = new CapsureBluetoothDeviceFandeck(fandeckName, 
            fandeckStatus,
            fandeckStrings[0], 
            fandeckStrings[1], 
            fandeckStrings[2], 
            fandeckStrings[3], 
            fandeckStrings[4], 
            fandeckStrings[5], 
            fandeckStrings[6]);
        
        // Clear out the string array so we can use is again for the next fandeck
        fandeckStrings = new String[7];
        fandecks.add(fandeckEntity);
      }
      
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
      return fandecks;
		} 
		else 
		{
		  responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
		  responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
		  responseHandler.reportCapsureCommandErrorCode(responseCode);
		  responseHandler.errorCode = responseCode;
			return null;
		}
	}

	/**
	 * Retrieves a measurement record from the specified slot in the known record range
	 * returned by getNumMeasurements.
	 * 
	 * @param recordIndex The record index
	 * @param dataOutput The open output stream
	 * @param responseHandler The response handler to use
	 * 
	 * @return The measurement record
	 */
	protected static CapsureBluetoothDeviceMeasurementRecord getRecord(
			int recordIndex, 
			DataOutputStream dataOutput, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler ) 
	{
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_RECORD_DATA.getCommandCode();
     
	  // The message length is only the two bytes for the index sent
	  final int messageLength = BYTES_IN_COMMAND;
			  
	  writeCommand(dataOutput, commandCode, messageLength, responseHandler);

	  // The index is sent with the high bit set
	  recordIndex |= 0x8000;
	  
		// Write the data to the stream
		try 
		{
	    dataOutput.writeShort((short) recordIndex);
    } 
		catch (IOException e) 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			responseHandler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			responseHandler.status.stackTrace = e.getMessage();
    }    

    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure 
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);

	  // Now, the dataBuffer will point to the record.
		if (responseCode != CapsureBluetoothDeviceResultCode.SUCCESS)
		{
		  responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
		  responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
		  responseHandler.reportCapsureCommandErrorCode(responseCode);
		  responseHandler.errorCode = responseCode;
		  return null;
		} 

		// Record ID
	  final short recordId = dataBuffer.getShort();

	  // Time stamp: 2-byte year followed by one byte each for month, day, hour, minute, second
    final short year = dataBuffer.getShort();

    // Month arrives 1-based, Date expects 0-based
    final short month = (short) (dataBuffer.get()-1); 

    final byte day = dataBuffer.get();
    final byte hour = dataBuffer.get();
    final byte minute = dataBuffer.get();
    final byte second = dataBuffer.get();

    // Date expects the year as an offset from 1900
    final Date dateTime = new Date(year - 1900, month, day, hour, minute, second);
		final RGB_A10_deg spectrals_A10_deg = new RGB_A10_deg(dataBuffer.get(), dataBuffer.get(), dataBuffer.get());
		final RGB_D65_10deg spectrals_D65_10deg = new RGB_D65_10deg(dataBuffer.get(), dataBuffer.get(), dataBuffer.get());
    
		// Scratch buffer for collecting string bytes; the last byte of the payload is the mode
    byte[] stringBytes = new byte[dataBuffer.remaining() - 1];
    ByteBuffer strbb = ByteBuffer.wrap(stringBytes);
    
      // There are 11 strings to read, each a run of 2-byte chars terminated by \0
      int i = 0, j = 0;
      String allMeasurementDataStrings[] = new String[11];
      do 
      {
        // Reset a loop dependent index counter to use as we clear the string to read again
        j = 0;
        // Stops when fewer than two bytes remain, so a string left unterminated at the end of the
        // payload ends here instead of overrunning the buffer; the last byte of the payload is the
        // measurement mode and is never consumed as part of a character.
        while (dataBuffer.remaining() >= BYTES_IN_COMMAND)
        {
          // Get the next two bytes
          final char twoBytes = dataBuffer.getChar();          
          if(twoBytes == 0)
          {
            break;
          }
          strbb.putChar(twoBytes); 
          j += 2;
        }

        // With exactly two bytes left after a string, one byte is dropped so that the single
        // remaining byte read below is the measurement mode.
        if(dataBuffer.remaining() == 2) // there's one extra byte left we have to eat to clear
        {
          dataBuffer.get();
        }
        
        strbb.position(0);

        // Create the string from offset 0 with the length we filled up, which came to be j
        allMeasurementDataStrings[i] = new String(stringBytes, 0, j, CapsureBluetoothDeviceDefines.utf16LE).trim(); 
        stringBytes = new byte[stringBytes.length];
        strbb = ByteBuffer.wrap(stringBytes);
        strbb.clear(); 
        i++;
      } 
      while (i < 11);
      
    final byte measurement_mode = dataBuffer.get();
    final CapsureBluetoothDeviceMeasurementRecord record = new CapsureBluetoothDeviceMeasurementRecord(              
            recordId,                       // recordId
            dateTime,                       // dateTime;
            spectrals_A10_deg,              // spectralValues
            spectrals_D65_10deg,            // spectralValues
            allMeasurementDataStrings[0],
            allMeasurementDataStrings[1],
            allMeasurementDataStrings[2],
            allMeasurementDataStrings[3],
            allMeasurementDataStrings[4],
            allMeasurementDataStrings[5],
            allMeasurementDataStrings[6],
            allMeasurementDataStrings[7],
            allMeasurementDataStrings[8],
            allMeasurementDataStrings[9],
            allMeasurementDataStrings[10],
            CapsureBluetoothDeviceMeasurementMode.getEnum(measurement_mode));                                      

    responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);	  
    return record;
  }
	  
	/**
	 * Deletes a measurement record at a certain index.
	 * 
	 * @param recordIndex The record index
	 * @param dataOutput The open output stream
	 * @param responseHandler The response handler to use
	 */
	protected static void deleteRecord(
	    int recordIndex, 
			DataOutputStream dataOutput, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler ) 
	{
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_DELETE_RECORD_DATA.getCommandCode();
	  
	  // The message length is the two bytes for the index plus 4 bytes for the magic word.
	  final int messageLength = BYTES_IN_COMMAND + 4;
			  
	  writeCommand(dataOutput, commandCode, messageLength, responseHandler);
	  
		// Write the data to the stream
		try 
		{
	    dataOutput.writeShort(recordIndex);
	    dataOutput.writeInt(0);
    } 
		catch (IOException e) 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			responseHandler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			responseHandler.status.stackTrace = e.getMessage();
    }    

    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure 
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
			  
		if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
		{
	    responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
    	return;
		} 
		else 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			responseHandler.reportCapsureCommandErrorCode(responseCode);
			responseHandler.errorCode = responseCode;
		}
	}
	
	/**
	 * Deletes all the records.
	 * 
	 * @param dataOutput The open output stream
	 * @param responseHandler The response handler to use
	 */
	protected static void deleteAllRecords( 
	    DataOutputStream dataOutput, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler ) 
	{
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_DELETE_RECORD_DATA.getCommandCode();
	  
	  // The message length is the 2 bytes for the index plus 4 bytes for the magic word.
	  final int messageLength = BYTES_IN_COMMAND + 4;
			  
	  writeCommand(dataOutput, commandCode, messageLength, responseHandler);
	  
		// Write the data to the stream
		try 
		{
	    // Index 0 together with the word below turns the delete command into a delete-all.
	    dataOutput.writeShort(0);

	    final int secretKey = 0xF498C682; // magic word for deleting all records
	    dataOutput.writeInt(secretKey);
    } 
		catch (IOException e) 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			responseHandler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			responseHandler.status.stackTrace = e.getMessage();
    }    

    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure 
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
			  
		if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
		{
	    responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
    	return;
		} 
		else 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			responseHandler.reportCapsureCommandErrorCode(responseCode);
			responseHandler.errorCode = responseCode;
		}
	}
  
	/**
   * Sets the aperture property of the Capsure device. Aperture value of UNKNOWN is invalid.
   * 
	 * @param aperture			  The aperture size.
	 * @param dataOutput			The open output stream
	 * @param responseHandler
	 */
	protected static void setAperture( 
		  CapsureBluetoothDeviceAperture aperture, 
			DataOutputStream dataOutput, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
	{
	  // UNKNOWN or any unmapped aperture sends 0xFF as the byte, since writeByte keeps only the
	  // low 8 bits of -1.
	  int capsureCode = -1;
	  switch(aperture)
	  {
      case LARGE:
        capsureCode = 2;
        break;
      case MEDIUM:
        capsureCode = 1;
        break;
      case SMALL:
        capsureCode = 0;
        break;
      default:
        capsureCode = -1; 
        break;
	  }
    
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_SET_APERTURE.getCommandCode();
    
	  // Length is just one
	  final int messageLength = 1; 
	 
	  writeCommand(dataOutput, commandCode, messageLength, responseHandler);
    
		// Write the data to the stream
		try 
		{
	    dataOutput.writeByte(capsureCode);
	  } 
		catch (IOException e) 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR);
			responseHandler.status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
			responseHandler.status.stackTrace = e.getMessage();
    }    

    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure 
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
		
    if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
    {
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
      return;
    } 
    else 
    {
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
    }     
	}
  
	/**
	 * Returns the current aperture property of the Capsure device.
	 * 
   * @param dataOutput The open output stream
   * 
   * @return The current aperture mode.
	 */
	protected static CapsureBluetoothDeviceAperture getAperture( 
      DataOutputStream dataOutput, 
      CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
  {   
    // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_APERTURE.getCommandCode();
    
    writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure 
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
    
    if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
    {
      // Pull out the byte and return the Java Enum mapping it directly
      final byte apertureMode = dataBuffer.get();
      // The wire mapping 0 small, 1 medium, 2 large mirrors the one in setAperture; an unmapped
      // byte still counts as a successful exchange.
      switch(apertureMode)
      {
        case 0:   
                  responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
                  return CapsureBluetoothDeviceAperture.SMALL;
        case 1:
                  responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
                  return CapsureBluetoothDeviceAperture.MEDIUM;
        case 2:
                  responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
                  return CapsureBluetoothDeviceAperture.LARGE;
        default:  // Any other value is unknown
                  responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
                  return CapsureBluetoothDeviceAperture.UNKNOWN;
      }
    } 
    else 
    {
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
    }     
    // Reached only on failure, because every success branch of the switch returns.
    return null;  
	}
	
	/**
	 * Retrieves the current mode of the device.
	 * 
	 * @param dataOutput The open output stream
	 * @param responseHandler
	 * 
	 * @return The device mode, or null on failure.
	 */
	protected static CapsureBluetoothDeviceMode getMeasurementMode( 
			DataOutputStream dataOutput, 
			CapsureBluetoothDeviceCommandResponseHandler responseHandler) 
	{
	  // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_DEVICE_MODE.getCommandCode();
	  
	  writeCommand(dataOutput, commandCode, responseHandler);
		
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure 
		final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
			  
		if (responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
		{
			CapsureBluetoothDeviceMode deviceMode = CapsureBluetoothDeviceMode.UNKNOWN;
			// The mode byte is mapped explicitly here; 0 and any unrecognized value both give
			// UNKNOWN.
			switch (dataBuffer.get())
			{
			  case 0:
		      deviceMode = CapsureBluetoothDeviceMode.UNKNOWN;
		      break;
			  case 1:
			    deviceMode = CapsureBluetoothDeviceMode.GENERAL;
		      break;
			  case 2:
			    deviceMode = CapsureBluetoothDeviceMode.BATTERY_ONLY;
		      break;
			  case 3:
			    deviceMode = CapsureBluetoothDeviceMode.SYNC;
		      break;
			  case 4:
			    deviceMode = CapsureBluetoothDeviceMode.REMOTE;
		      break;
			  case 5:
			    deviceMode = CapsureBluetoothDeviceMode.TUKAN;
		      break;
			  case 6:
			    deviceMode = CapsureBluetoothDeviceMode.BATTERY_POWERED;
		      break;
			  case 7:
			    deviceMode = CapsureBluetoothDeviceMode.STANDBY;
		      break;
			  case 8:
			    deviceMode = CapsureBluetoothDeviceMode.BOOTLOADER;
		      break;
  		  default:
  		    deviceMode = CapsureBluetoothDeviceMode.UNKNOWN;		    // unrecognized value from the device
  		    break;
			}
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
    	return deviceMode;
		} 
		else 
		{
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
			responseHandler.reportCapsureCommandErrorCode(responseCode);
			responseHandler.errorCode = responseCode;
			return null;
		}
	}		

  /** 
   * Returns device serial and model information.
   * 
   * @param dataOutput          The open output stream
   * 
   * @return The device information or null on failure.
   */
  protected static CapsureBluetoothDeviceInfo getInfo( 
      DataOutputStream dataOutput, 
      CapsureBluetoothDeviceCommandResponseHandler responseHandler)
{
    // Set the command
    final short commandCode = CapsureBluetoothDeviceCommandCode.CMD_GET_INFO.getCommandCode();
    
    writeCommand(dataOutput, commandCode, responseHandler);
    
    final int readTimeout = 1000;  // wait no longer than 1s for a response from Capsure
    final CapsureBluetoothDeviceResultCode responseCode = readCommand(commandCode, readTimeout, TimeUnit.MILLISECONDS, responseHandler);
  
    if(responseCode == CapsureBluetoothDeviceResultCode.SUCCESS)
    {
      // Number of strings that follow
      final int numberOfEntries = dataBuffer.getInt();

      // Every entry takes at least its terminating byte
      if (numberOfEntries < 0 || numberOfEntries > dataBuffer.remaining())
      {
        responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
        responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
        responseHandler.reportCapsureCommandErrorCode(CapsureBluetoothDeviceResultCode.ERROR_DATA_NOT_AVAILABLE);
        responseHandler.errorCode = CapsureBluetoothDeviceResultCode.ERROR_DATA_NOT_AVAILABLE;
        return null;
      }

      // Scratch buffer sized to the payload after command, result code and count
      byte[] stringBytes = new byte[dataBuffer.remaining()];
      ByteBuffer strbb = ByteBuffer.wrap(stringBytes);
    	String[] deviceInfoStrings = new String[numberOfEntries];

      // Each entry is a single-byte string terminated by \0
      byte b;
      for(int i = 0; i < numberOfEntries; i++)
      {
        while((b = dataBuffer.get()) != 0)
        {
          strbb.put(b);
        }
        // The scratch array starts zeroed, so the extra zero only marks the end of the string for
        // the decode below.
        strbb.put((byte) 0);
        strbb.position(0);

        // The whole scratch array is used; trim() drops the trailing zero bytes
        deviceInfoStrings[i] = new String(strbb.array()).trim();
        stringBytes = new byte[stringBytes.length];
        strbb = ByteBuffer.wrap(stringBytes);
        strbb.clear();
      }
      
      // Six entries are read from the array, so a count below six makes this throw.
      final CapsureBluetoothDeviceInfo capsureInfo = new CapsureBluetoothDeviceInfo(deviceInfoStrings[0],
                                                                                    deviceInfoStrings[1],
                                                                                    deviceInfoStrings[2],
                                                                                    deviceInfoStrings[3],
                                                                                    deviceInfoStrings[4],
                                                                                    deviceInfoStrings[5]);
      
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.SUCCESS);
      return capsureInfo;
    } 
    else 
    {
      responseHandler.reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR);
      responseHandler.status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
      responseHandler.reportCapsureCommandErrorCode(responseCode);
      responseHandler.errorCode = responseCode;
      return null;
    }     
}    
  
}
