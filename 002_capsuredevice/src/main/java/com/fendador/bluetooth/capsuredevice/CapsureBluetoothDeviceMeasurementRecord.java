package com.fendador.bluetooth.capsuredevice;

import java.util.Date;

/**
 * One measurement as the device stores it: when it was taken, its colour under two illuminants,
 * the matched fandeck colour with its place in the fandeck, six further texts of the record and
 * how it was measured.
 */
public class CapsureBluetoothDeviceMeasurementRecord {

  public short recordVersion;
  public Date capsureTime;
  public RGB_A10_deg rgbA10;
  public RGB_D65_10deg rgbD65;
  public String fandeckName;
  public String colorName;
  public String pageName;
  public String rowName;
  public String columnName;
  public String info1;
  public String info2;
  public String info3;
  public String info4;
  public String info5;
  public String info6;
  public CapsureBluetoothDeviceMeasurementMode measurmentMode;

  public CapsureBluetoothDeviceMeasurementRecord(short recordVersion, Date capsureTime, RGB_A10_deg rgbA10, RGB_D65_10deg rgbD65,
      String fandeckName, String colorName, String pageName, String rowName, String columnName,
      String info1, String info2, String info3, String info4, String info5, String info6,
      CapsureBluetoothDeviceMeasurementMode measurmentMode) {
    this.recordVersion = recordVersion;
    this.capsureTime = capsureTime;
    this.rgbA10 = rgbA10;
    this.rgbD65 = rgbD65;
    this.fandeckName = fandeckName;
    this.colorName = colorName;
    this.pageName = pageName;
    this.rowName = rowName;
    this.columnName = columnName;
    this.info1 = info1;
    this.info2 = info2;
    this.info3 = info3;
    this.info4 = info4;
    this.info5 = info5;
    this.info6 = info6;
    this.measurmentMode = measurmentMode;
  }

}
