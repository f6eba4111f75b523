package com.fendador.bluetooth.capsuredevice;

/**
 * Outcome of opening a Capsure device, reported once to the open handler.
 */
public enum CapsureBluetoothDeviceConnectionError {
  SUCCESS,
  BLUETOOTH_NOT_DETECTED,
  BLUETOOTH_NOT_ENABLED,
  BLUETOOTH_DEVICE_ALEADY_CONNECTED,
  BLUETOOTH_COULD_NOT_FIND_PAIRED_DEVICE,
  BLUETOOTH_COULD_NOT_CONNECT_WITH_PAIRED_DEVICE,
  BLUETOOTH_GENERIC_CONNECTION_ERROR,
  SUCCESS_BUT_COULDNT_ENABLE_MESSAGES
}
