package com.fendador.bluetooth.capsuredevice;

/**
 * Measuring apertures of the device, with the byte that stands for each in a command.
 */
public enum CapsureBluetoothDeviceAperture {
  SMALL((byte) 0x00),
  MEDIUM((byte) 0x01),
  LARGE((byte) 0x02),
  UNKNOWN((byte) 0xFF);

  byte aperture;

  CapsureBluetoothDeviceAperture(byte aperture) {
    this.aperture = aperture;
  }

  protected byte getAperture() {
    return aperture;
  }

}
