package com.fendador.bluetooth.capsuredevice;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This runnable deals with incoming commands and messages from the Capsure.
 *
 */
class CapsureBluetoothDeviceConnectionRunnable implements Runnable {

  /**
   * Wire format is big-endian, since DataInputStream reads shorts and ints high byte first.
   */
  DataInputStream dataInputStream;
  Handler capsureDeviceConnectionHandler;
  short preamble;
  int incomingMessageLength;
  /**
   * Static, so one flag is shared by every instance. Building a new runnable sets it back to true,
   * and deactivating any instance stops all of their loops.
   */
  protected static boolean connectionActive = true;

  /**
   * Set only when this instance is deactivated, so its thread can stop without touching the shared
   * flag that a newer connection may be using.
   */
  private volatile boolean deactivated = false;

  protected static String tag = "CapsureConnectionRunnable";


  protected CapsureBluetoothDeviceConnectionRunnable(Handler handler, DataInputStream dataInputStream) {
    this.capsureDeviceConnectionHandler = handler;
    this.dataInputStream = dataInputStream;
    connectionActive = true;
  }

  /**
   * Clearing the flag alone would not wake a thread blocked in readShort. Closing the stream makes
   * that read throw, which ends the loop.
   */
  protected void deactivateRunnable() {
    try {
      deactivated = true;
      connectionActive = false;
      dataInputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void run() {
    while (connectionActive) {
      try {

        // Each frame starts with a two-byte preamble. An unknown value is skipped, and the next
        // two bytes are read as a new preamble, so the reader can lose alignment with the frames.
        preamble = dataInputStream.readShort();
        switch (preamble) {
          case CapsureBluetoothDeviceDefines.PREAMBLE_COMMAND:
            readCommandResponse(); //blocking
            break;
          case CapsureBluetoothDeviceDefines.PREAMBLE_MESSAGE:
            readMessageResponse(); //blocking
            break;
        }
      } catch (IOException e) {
        if (deactivated) {
          // This instance was deactivated on purpose; leave the shared flag to any newer connection.
          break;
        }
        // BT most likely was shut off.
        connectionActive = false;
        handleMessage(CapsureBluetoothDeviceMessageCode.MSG_BT_OFF.getCommandCode());
        e.printStackTrace();

      }
    }
  }

  /**
   * A command was sent. Now we need to wait for a response and setup
   * all the fields for that command accordingly.
   */
  private void readCommandResponse() {
    //read message length
    int commandMessageLength = -1;
    // These defaults survive when a read fails midway. A response is still queued with
    // CMD_INVALID_CMD, ERROR_UNDEFINED and length -1 so a waiting command is not left without one.
    short matchingCommand = CapsureBluetoothDeviceCommandCode.CMD_INVALID_CMD.commandCode;
    short resultCode = CapsureBluetoothDeviceResultCode.ERROR_UNDEFINED.resultCode;
    ByteBuffer dataBuffer = null;

    try {
      //read command response data
      commandMessageLength = dataInputStream.readInt();
      matchingCommand = dataInputStream.readShort();
      resultCode = dataInputStream.readShort();

      //data
      if (commandMessageLength < CapsureBluetoothDeviceDefines.SIZE_OF_COMMAND
          + CapsureBluetoothDeviceDefines.SIZE_OF_RESULT_CODE) {
        throw new IOException("Invalid command message length: " + commandMessageLength);
      }
      // Length covers command echo plus result code plus payload. For example, a length of 10
      // gives 10 - 2 - 2 = 6 payload bytes. A length of exactly 4 leaves no payload and a null
      // buffer.
      int dataLength = commandMessageLength
          - CapsureBluetoothDeviceDefines.SIZE_OF_COMMAND
          - CapsureBluetoothDeviceDefines.SIZE_OF_RESULT_CODE;

      if (dataLength > 0) {
        byte[] dataBytes = readData(dataLength);
        dataBuffer = ByteBuffer.allocate(dataLength);
        dataBuffer.put(dataBytes);
        // Rewinding to position 0 lets consumers read the payload from the start.
        dataBuffer.position(0);
      }

    } catch (IOException e) {
      e.printStackTrace();
    }
    CapsureBluetoothDeviceCommand.commandQueue.add(new CapsureBluetoothDeviceGenericCommand(matchingCommand,
        resultCode,
        commandMessageLength,
        dataBuffer)
    );

  }

  /*
   * Reads the given number of bytes, growing the buffer only as data arrives.
   */
  private byte[] readData(int length) throws IOException {
    // Reading in chunks of at most 8192 bytes means a bogus large length never allocates its full
    // size before the bytes actually arrive. For example, a length of 20000 is read as 8192 + 8192
    // + 3616.
    byte[] chunk = new byte[Math.min(length, 8192)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0) {
      int count = Math.min(remaining, chunk.length);
      dataInputStream.readFully(chunk, 0, count);
      out.write(chunk, 0, count);
      remaining -= count;
    }
    return out.toByteArray();
  }

  /**
   * A response was sent from the Capsure device.
   * Read the response and update UI.
   */
  private void readMessageResponse() {
    try {
      //skip message length, then read message
      dataInputStream.readInt();
      short messageCode = dataInputStream.readShort();
      if (messageCode == CapsureBluetoothDeviceMessageCode.MSG_DELETE_RECORD.getCommandCode()) {
        // Only MSG_DELETE_RECORD carries a payload, the two-byte record index. It must be consumed
        // here, or it would be taken as the next preamble.
        CapsureBluetoothDevice.deletionIndex = dataInputStream.readShort();
      }
      handleMessage(messageCode);
    } catch (IOException e) {
      e.printStackTrace();
    }

  }


  /*
   * Sends incoming message to the connection handler.
   */
  private void handleMessage(short messageCode) {
    // The message code becomes Message.what, and the handler dispatches on it.
    Message message = capsureDeviceConnectionHandler.obtainMessage(messageCode);
    capsureDeviceConnectionHandler.sendMessage(message);
  }


}
