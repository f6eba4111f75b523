package com.fendador.bluetooth.capsuredevice;

/**
 * A fandeck installed on the device, its status there and the seven texts that follow its name
 * in the fandeck list.
 */
public class CapsureBluetoothDeviceFandeck {

  public String name;
  public CapsureBluetoothDeviceFandeckStatus status;
  public String info1;
  public String info2;
  public String info3;
  public String info4;
  public String info5;
  public String info6;
  public String info7;

  public CapsureBluetoothDeviceFandeck(String name, CapsureBluetoothDeviceFandeckStatus status,
      String info1, String info2, String info3, String info4, String info5, String info6, String info7) {
    this.name = name;
    this.status = status;
    this.info1 = info1;
    this.info2 = info2;
    this.info3 = info3;
    this.info4 = info4;
    this.info5 = info5;
    this.info6 = info6;
    this.info7 = info7;
  }

}
