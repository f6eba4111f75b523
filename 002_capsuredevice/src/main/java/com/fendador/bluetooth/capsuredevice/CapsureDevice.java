package com.fendador.bluetooth.capsuredevice;

/**
 * Base class of a Capsure device: it is opened with a handler, and its subclass passes the open,
 * close and disconnect events on to its listener.
 */
public abstract class CapsureDevice {

  public abstract void openWithHandler(CapsureBluetoothDeviceOpenHandler handler);

  abstract void onDeviceDidOpen(CapsureBluetoothDevice device);

  abstract void onDeviceDidClose(CapsureBluetoothDevice device);

  abstract void onDeviceDidDisconnect(CapsureBluetoothDevice device);

}
