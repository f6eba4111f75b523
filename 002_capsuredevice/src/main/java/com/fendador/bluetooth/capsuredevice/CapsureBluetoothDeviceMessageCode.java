/*
 * Two-byte codes for unsolicited Capsure messages. The connection runnable reads a code after the
 * message preamble and posts it as the what field of an Android Handler message, and getEnum turns
 * a code back into a constant. The runnable also posts MSG_BT_OFF itself when a read fails, so
 * that constant never has to arrive from the device.
 */
package com.fendador.bluetooth.capsuredevice;

/*
 * Defines the different message the Capsure device uses.
 */
enum CapsureBluetoothDeviceMessageCode {
  MSG_TEST((short) 0x2201),
  MSG_MEASUREMENT_START((short) 0x2203),
  MSG_NEW_MEASUREMENT_DATA((short) 0x2204),
  MSG_NEW_MULTI_COLOR_DATA((short) 0x2205),
  MSG_PREVIEW_MODE_ACTIVE((short) 0x2206),
  MSG_PREVIEW_MODE_STOPPED((short) 0x2207),
  MSG_MEASUREMENT_COMPLETE((short) 0x2208),
  MSG_NEW_COLOR_FROM_PICKER((short) 0x2209),
  MSG_NEW_COLOR_FROM_NAVIGATOR((short) 0x220A),
  MSG_COLOR_FROM_HISTORY((short) 0x220B),
  /**
   * Only this message carries a payload the runnable reads: one short record index, read right
   * after the code and stored in CapsureBluetoothDevice.deletionIndex before the code is posted.
   */
  MSG_DELETE_RECORD((short) 0x225A),
  MSG_DELETE_ALL_RECORDS((short) 0x225B),
  MSG_APERATURE_CHANGED((short) 0x2250),
  MSG_MODE_CHANGED((short) 0x2251),
  MSG_CALIBRATION_START((short) 0x2252),
  MSG_CALIBRATION_DONE((short) 0x2253),
  MSG_CALIBRATION_EXPIRED((short) 0x2254),
  MSG_CALIBRATION_FAILED((short) 0x2255),
  MSG_NOT_CALIBRATED((short) 0x2256),
  MSG_AMBIENT_LIGHT((short) 0x2257),
  MSG_WHITE_TILE_NOT_OPEN((short) 0x2258),
  MSG_BT_OFF((short) 0x2259); //There is actually no message for this. This is needed anyway.


  /**
   * Returned by getCommandCode; the runnable compares that value with the short it has just read.
   */
  short messageCode;

  CapsureBluetoothDeviceMessageCode(short messageCode) {
    this.messageCode = messageCode;
  }

  protected short getCommandCode() {
    return messageCode;
  }

  /**
   * Lookup is a switch rather than a scan of values(), so each constant is decoded only if it has
   * its own case here.
   */
  protected static CapsureBluetoothDeviceMessageCode getEnum(short messageCode) {
    CapsureBluetoothDeviceMessageCode messageEnum = null;
    switch (messageCode) {
      case (short) 0x2203:
        messageEnum = MSG_MEASUREMENT_START;
        break;
      case (short) 0x2204:
        messageEnum = MSG_NEW_MEASUREMENT_DATA;
        break;
      case (short) 0x2205:
        messageEnum = MSG_NEW_MULTI_COLOR_DATA;
        break;
      case (short) 0x2206:
        messageEnum = MSG_PREVIEW_MODE_ACTIVE;
        break;
      case (short) 0x2207:
        messageEnum = MSG_PREVIEW_MODE_STOPPED;
        break;
      case (short) 0x2208:
        messageEnum = MSG_MEASUREMENT_COMPLETE;
        break;

      case (short) 0x2209:
        messageEnum = MSG_NEW_COLOR_FROM_PICKER;
        break;

      case (short) 0x220A:
        messageEnum = MSG_NEW_COLOR_FROM_NAVIGATOR;
        break;
      case (short) 0x220B:
        messageEnum = MSG_COLOR_FROM_HISTORY;
        break;
      case (short) 0x2250:
        messageEnum = MSG_APERATURE_CHANGED;
        break;
      case (short) 0x2251:
        messageEnum = MSG_MODE_CHANGED;
        break;
      case (short) 0x2252:
        messageEnum = MSG_CALIBRATION_START;
        break;
      case (short) 0x2253:
        messageEnum = MSG_CALIBRATION_DONE;
        break;
      case (short) 0x2254:
        messageEnum = MSG_CALIBRATION_EXPIRED;
        break;
      case (short) 0x2255:
        messageEnum = MSG_CALIBRATION_FAILED;
        break;
      case (short) 0x2256:
        messageEnum = MSG_NOT_CALIBRATED;
        break;
      case (short) 0x2257:
        messageEnum = MSG_AMBIENT_LIGHT;
        break;
      case (short) 0x2258:
        messageEnum = MSG_WHITE_TILE_NOT_OPEN;
        break;
      case (short) 0x2259:
        messageEnum = MSG_BT_OFF;
        break;
      case (short) 0x225A:
        messageEnum = MSG_DELETE_RECORD;
        break;
      case (short) 0x225B:
        messageEnum = MSG_DELETE_ALL_RECORDS;
        break;
      // Any code without a case, including MSG_TEST's 0x2201, yields null, so callers must check
      // the result before using it.
      default:
        messageEnum = null;
    }
    return messageEnum;
  }
}
