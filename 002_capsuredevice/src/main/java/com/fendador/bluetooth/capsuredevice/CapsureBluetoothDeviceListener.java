package com.fendador.bluetooth.capsuredevice;

/**
 * CapsureDeviceDelegate is a protocol that is used to alert the client and send commands to the
 * Capsure device
 */
public interface CapsureBluetoothDeviceListener {

  /**
   * Indicates the Capsure device was opened.
   *
   * <p><i><b>Note: </b> This is the time you'll want to gather information from
   * {@link CapsureBluetoothDevice} to present to the consumer. (i.e. {@link
   * CapsureBluetoothDevice#getBatteryLevel()}, {@link CapsureBluetoothDevice#getSerialNumber()},
   * {@link CapsureBluetoothDevice#getCalibrationStatus()} ...etc).</i><br> <p>This method is called
   * from the main LP, so if this method does extra work it may block the UI.
   */
  void onDeviceDidOpen(CapsureBluetoothDevice capsureBluetoothDevice);

  /**
   * Indicates the Capsure device was closed.
   *
   * <p>This method is called from the main LP, so if this method does extra work it may block the
   * UI.
   */
  void onDeviceDidClose(CapsureBluetoothDevice capsureBluetoothDevice);

  /**
   * Indicates an error connecting to the device. Use {@link CapsureBluetoothDevice#getErrorMessage}
   * and {@link CapsureBluetoothDevice#getErrorCode()} for more information.
   * <p>This method is called from the main LP, so if this method does extra work it may block the
   * UI.</i>
   */
  void onDeviceDidDisconnect(CapsureBluetoothDevice capsureBluetoothDevice);

  /**
   * onDeviceTurningOffBluetooth is called to alert the delegate to know a call to {@link
   * com.fendador.bluetooth.FendaDorBluetoothPreferenceManager#disableAppBluetooth()} was made by the
   * consumer. <p>This method is called from the main LP, so if this method does extra work it may
   * block the UI.
   */
  void onDeviceTurningOffBluetooth(CapsureBluetoothDevice capsureBluetoothDevice);

}
