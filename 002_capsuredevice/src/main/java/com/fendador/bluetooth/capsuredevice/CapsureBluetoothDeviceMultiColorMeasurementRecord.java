package com.fendador.bluetooth.capsuredevice;

/**
 * A measurement of several colours: the colour of the whole sample with its fandeck match, and
 * one record for each colour found in it.
 */
public class CapsureBluetoothDeviceMultiColorMeasurementRecord {

  public short recordVersion;
  public short numberOfColors;
  public RGB_A10_deg rgbA10;
  public RGB_D65_10deg rgbD65;
  public String fandeckName;
  public String colorName;
  public String pageName;
  public String rowName;
  public String columnName;
  public CapsureBluetoothDeviceMeasurementRecord[] deviceMeasurements;

  public CapsureBluetoothDeviceMultiColorMeasurementRecord(short recordVersion, short numberOfColors, RGB_A10_deg rgbA10, RGB_D65_10deg rgbD65,
      String fandeckName, String colorName, String pageName, String rowName, String columnName,
      CapsureBluetoothDeviceMeasurementRecord[] deviceMeasurements) {
    this.recordVersion = recordVersion;
    this.numberOfColors = numberOfColors;
    this.rgbA10 = rgbA10;
    this.rgbD65 = rgbD65;
    this.fandeckName = fandeckName;
    this.colorName = colorName;
    this.pageName = pageName;
    this.rowName = rowName;
    this.columnName = columnName;
    this.deviceMeasurements = deviceMeasurements;
  }

}
