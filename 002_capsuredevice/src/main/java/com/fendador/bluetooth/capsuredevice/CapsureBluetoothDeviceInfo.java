package com.fendador.bluetooth.capsuredevice;

/**
 * The device's info texts, in the order the device sends them. The disk space texts are decimal
 * byte counts.
 */
public class CapsureBluetoothDeviceInfo {

  public String serialNumber;
  public String modelNumber;
  public String manufacturer;
  public String diskSpaceTotal;
  public String diskSpaceUsed;
  public String diskSpaceFree;

  public CapsureBluetoothDeviceInfo(String serialNumber, String modelNumber, String manufacturer,
      String diskSpaceTotal, String diskSpaceUsed, String diskSpaceFree) {
    this.serialNumber = serialNumber;
    this.modelNumber = modelNumber;
    this.manufacturer = manufacturer;
    this.diskSpaceTotal = diskSpaceTotal;
    this.diskSpaceUsed = diskSpaceUsed;
    this.diskSpaceFree = diskSpaceFree;
  }

}
