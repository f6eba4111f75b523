package com.fendador.bluetooth.capsuredevice;

/**
 * Receives the outcome of an open; errorCode keeps it for later reads.
 */
public abstract class CapsureBluetoothDeviceOpenHandler {

  public CapsureBluetoothDeviceConnectionError errorCode;

  public abstract void openWithHandler(CapsureBluetoothDeviceConnectionError error);

}
