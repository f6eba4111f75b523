/*
 * Translates the Capsure's mode byte into an aperture size or a selection source (navigator or
 * color picker), and getMode gives the byte back.
 */
package com.fendador.bluetooth.capsuredevice;

/**
 * What mode the Capsure is currently in
 *
 */
enum CapsureBluetoothDeviceMeasurementMode {
  UNKNOWN((byte) 0xFF),
  WITH_SMALL_APERTURE((byte) 0x00),  // small aperture
  WITH_MEDIUM_APERTURE((byte) 0x01),  // medium aperture
  WITH_LARGE_APERTURE((byte) 0x02),  // large aperture
  FROM_NAVIGATOR((byte) 0x0A),
  FROM_COLOR_PICKER((byte) 0x14);

  byte mode;

  CapsureBluetoothDeviceMeasurementMode(byte mode) {
    this.mode = mode;
  }

  protected byte getMode() {
    return mode;
  }

  /**
   * Unlisted bytes such as 0x03 fall to default and return UNKNOWN, the same result as 0xFF, so
   * the two cannot be told apart after decoding.
   */
  protected static CapsureBluetoothDeviceMeasurementMode getEnum(byte mode) {
    switch (mode) {
      case (byte) 0xff:
        return UNKNOWN;
      case 0x00:
        return WITH_SMALL_APERTURE;
      case 0x01:
        return WITH_MEDIUM_APERTURE;
      case 0x02:
        return WITH_LARGE_APERTURE;
      case 0x0A:
        return FROM_NAVIGATOR;
      case 0x14:
        return FROM_COLOR_PICKER;
      default:
        return UNKNOWN;

    }
  }

}
