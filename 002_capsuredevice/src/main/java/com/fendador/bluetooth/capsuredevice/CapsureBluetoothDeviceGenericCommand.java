package com.fendador.bluetooth.capsuredevice;

import java.nio.ByteBuffer;

/**
 * A response read from the device: its echoed command code, result code, length and payload
 * (null when the response has none).
 */
class CapsureBluetoothDeviceGenericCommand {

  short matchedCommand;
  short resultCode;
  int commandMessageLength;
  ByteBuffer dataBuffer;

  CapsureBluetoothDeviceGenericCommand(short matchedCommand, short resultCode, int commandMessageLength, ByteBuffer dataBuffer) {
    this.matchedCommand = matchedCommand;
    this.resultCode = resultCode;
    this.commandMessageLength = commandMessageLength;
    this.dataBuffer = dataBuffer;
  }

}
