package com.fendador.bluetooth.capsuredevice;

/**
 * This is a listener interface used to listen for events related to the measuring capabilities of
 * the Capsure
 *
 */
public interface CapsureBluetoothDeviceMeasurementListener {

  /**
   * Indicates preview mode has started.
   * <p> This method is called from a separate thread in order to avoid blocking the main thread
   * from its tasks.</i>
   */
  void onPreviewModeActive();

  /**
   * Indicates preview mode has ended.
   * <p> This method is called from a separate thread in order to avoid blocking the main thread
   * from its tasks.</i>
   */
  void onPreviewModeStopped();

  /**
   * Indicates a measurement is about to begin soon.
   * <p> This method is called from a separate thread in order to avoid blocking the main thread
   * from its tasks.</i>
   */
  void onMeasurementStart();

  /**
   * Indicates a measurement intended to be shown are arriving soon.
   * <p> This method is called from a separate thread in order to avoid blocking the main thread
   * from its tasks.</i>
   */
  void onNewMeasurementData();

  /**
   * Notify the listener when a multi color measurement has been received.
   *
   * <p>A multi color measurement is indicated to be in an intermediate state. This means if you
   * want to get data from the received measurement, you need to use {@link
   * CapsureBluetoothDeviceMultiColorMeasurementRecord#getMeasurementType()} to verify the type
   * before using the appropriate getter. </i>
   *
   * * <p> This method is called from a separate thread in order to avoid blocking the main thread
   * from its tasks.</i>
   */
  void onNewMulticolorMeasurement(CapsureBluetoothDeviceMultiColorMeasurementRecord multiColorMeasurementRecord);

  /**
   * Notify the listener when a measurement has been received.
   *
   *  <p> This method is called from a separate thread in order to avoid blocking the main thread
   * from its tasks.</i>
   */
  void onNewMeasurement(CapsureBluetoothDeviceMeasurementRecord measurementRecord);

  /**
   * Indicates the measurement has completed.
   *  <p> This method is called from a separate thread in order to avoid blocking the main thread
   * from its tasks.</i>
   */
  void onMeasurementComplete();

  /**
   * Notify the listener a color was selected from the fandecks and measured
   *
   */
  void onNewColorFromPickerSelected(CapsureBluetoothDeviceMeasurementRecord measurementRecord);

  /**
   * Notify the listener a color was selected from the navigator and measured
   *
   */
  void onNewColorFromNavigatorSelected(CapsureBluetoothDeviceMeasurementRecord measurementRecord);

  /**
   * Notify the listener a color was selected from the history.
   *
   */
  void onColorFromHistorySelected(CapsureBluetoothDeviceMeasurementRecord measurementRecord);


  /**
   * Notify the listener a measurement has been deleted
   */
  void onDeleteRecord(short measurementDeleted);

  /**
   * Notify the listener all museasurements are being deleted
   */
  void onDeleteAllRecords();

  /**
   * Notify the listener the ambient light level has changed.
   */
  void onAmbientLightChanged();

  /**
   * Notify the listener the white tile was not open during calibration.
   *
   * <i>You'll want to ask the consumer to hold the device, open the tile and calibrate again
   */
  void onWhiteTileNotOpen();

  /**
   * Notify the listener the aperture has changed via hardware.
   */
  void onApertureChanged();

  /**
   * Notify the listener the Mode has changed via hardware.
   */
  void onModeChanged();

}
