package com.fendador.bluetooth.capsuredevice;

/**
 * Battery states, read from the flags of the battery state response.
 */
public enum CapsureBluetoothDeviceBatteryState {
  UNKNOWN,
  LOW,
  FULL,
  CHARGING,
  UNPLUGGED
}
