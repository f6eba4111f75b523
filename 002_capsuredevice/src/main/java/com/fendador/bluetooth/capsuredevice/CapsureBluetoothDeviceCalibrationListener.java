package com.fendador.bluetooth.capsuredevice;

/**
 * Callbacks for calibration events the device reports. The connection's message handler turns the
 * matching MSG_CALIBRATION_* and MSG_NOT_CALIBRATED codes into these calls, so implementations
 * should hand UI work back to the main thread themselves.
 */
public interface CapsureBluetoothDeviceCalibrationListener {

  /**
   * Indicates a calibration will start.
   *
   * <p><i><b>Note: </b> Use this only if you are automating calibration!. It requires accessing the
   * {@link CapsureBluetoothDeviceCalibration} class<br> This method is called from a separate
   * thread in order to avoid blocking the main thread from its tasks.</i>
   */
  public void onCalibrationStart();

  /**
   * Indicates calibration passed.
   *
   * <p><i><b>Note: </b><br> This method is called from a separate thread in order to avoid
   * blocking the main thread from its tasks.</i>
   */
  public void onCalibrationDone();

  /**
   * Indicates calibration expired.
   *
   * <p><i><b>Note: </b><br> This method is called from a separate thread in order to avoid
   * blocking the main thread from its tasks.</i>
   */
  public void onCalibrationExpired();

  /**
   * Indicates calibration failed.
   *
   * <p><i><b>Note: </b><br> This method is called from a separate thread in order to avoid
   * blocking the main thread from its tasks.</i>
   */
  public void onCalibrationFailed();

  /**
   * Indicates the Capusure is not calibrated or some other error occurred that requires
   * calibration.
   *
   * <p><i><b>Note: </b><br> This method is called from a separate thread in order to avoid
   * blocking the main thread from its tasks.</i>
   */
  public void onNotCalibrated();

}
