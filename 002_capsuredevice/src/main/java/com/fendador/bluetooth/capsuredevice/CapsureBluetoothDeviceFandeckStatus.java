/*
 * Maps fan deck status bytes to enum values and back; any byte without a listed case decodes to
 * UNKNOWN, so getEnum never returns null.
 */
package com.fendador.bluetooth.capsuredevice;

/**
 * Possible Fan Deck Status values
 *
 */
public enum CapsureBluetoothDeviceFandeckStatus {
  INACTIVE((byte) 0x00),
  ACTIVE((byte) 0x01),
  PREFERED((byte) 0x02),
  UNKNOWN((byte) 0xFF);

  byte status;

  CapsureBluetoothDeviceFandeckStatus(byte status) {
    this.status = status;
  }

  protected byte getStatus() {
    return status;
  }

  protected static CapsureBluetoothDeviceFandeckStatus getEnum(byte status) {
    switch (status) {
      case 0x00:
        return INACTIVE;
      case 0x01:
        return ACTIVE;
      case 0x02:
        return PREFERED;
      // The cast is required because 0xFF as an int is outside byte range; as a byte it equals -1.
      case (byte) 0xFF:
        return UNKNOWN;


    }
    return UNKNOWN;
  }
}
