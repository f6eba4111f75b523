package com.fendador.bluetooth.capsuredevice;

/**
 * How a command went on the link. stackTrace keeps the message of the last I/O error or timeout.
 */
public enum CapsureBluetoothDeviceCommandStatus {
  SUCCESS,
  NOT_CONNECTED,
  CONNECTION_ERROR,
  COMMAND_ERROR,
  COMMAND_TIMEOUT,
  TIMEOUT;

  public String stackTrace;

}
