/*
 * Subclasses receive a command's communication status and device result code through two
 * callbacks; the public fields can hold them.
 */
package com.fendador.bluetooth.capsuredevice;

public abstract class CapsureBluetoothDeviceCommandResponseHandler {

  public CapsureBluetoothDeviceCommandStatus status;
  public CapsureBluetoothDeviceResultCode errorCode;

  public abstract void reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus commandStatus);

  public abstract void reportCapsureCommandErrorCode(CapsureBluetoothDeviceResultCode resultCode);

}
