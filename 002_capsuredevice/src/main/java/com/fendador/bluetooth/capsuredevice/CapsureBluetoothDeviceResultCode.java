package com.fendador.bluetooth.capsuredevice;

import android.util.Log;

/**
 * Result codes the device returns after the echoed command code of a response.
 */
public enum CapsureBluetoothDeviceResultCode {
  SUCCESS((short) 0x0000),
  ERROR_UNDEFINED((short) 0x0001),
  ERROR_UNKNOWN_CMD((short) 0x0002),
  ERROR_DATA_NOT_AVAILABLE((short) 0x0003),
  ERROR_NOT_CALIBRATED((short) 0x0004);

  short resultCode;

  CapsureBluetoothDeviceResultCode(short resultCode) {
    this.resultCode = resultCode;
  }

  protected short getResultCode() {
    return resultCode;
  }

  /**
   * Never returns null, since callers switch on the result: an unlisted code is ERROR_UNDEFINED.
   */
  protected static CapsureBluetoothDeviceResultCode getEnum(short resultCode) {
    for (CapsureBluetoothDeviceResultCode code : values()) {
      if (code.resultCode == resultCode) {
        return code;
      }
    }
    return ERROR_UNDEFINED;
  }

  protected static void logError(short resultCode) {
    Log.e("CapsureResultCode", getEnum(resultCode) + " (0x" + Integer.toHexString(resultCode & 0xFFFF) + ")");
  }

}
