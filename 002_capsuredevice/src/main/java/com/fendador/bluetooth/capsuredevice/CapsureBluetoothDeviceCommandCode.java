package com.fendador.bluetooth.capsuredevice;

/**
 * Command codes sent after the command preamble; the device echoes the code in its response.
 */
enum CapsureBluetoothDeviceCommandCode {
  /**
   * Never sent. The connection runnable queues it as the echo of a response it failed to read, so
   * it must differ from every real code.
   */
  CMD_INVALID_CMD((short) 0xFFFF),
  CMD_ACTIVATE_INTERRUPT_PIPE((short) 0x1101),
  CMD_GET_FW_INFO((short) 0x1102),
  CMD_GET_BL_INFO((short) 0x1103),
  CMD_GET_COM_BUF_SIZE((short) 0x1104),
  CMD_GET_BATTERY_STATE((short) 0x1105),
  CMD_GET_CHIP_ID((short) 0x1106),
  CMD_GET_DEVICE_MODE((short) 0x1107),
  CMD_TRIGGER_MEASUREMENT((short) 0x1108),
  CMD_FULL_INIT((short) 0x1109),
  CMD_GET_TIME_TO_CALIB_EXPIRED((short) 0x110A),
  CMD_GET_CALIBRATION_STATE((short) 0x110B),
  CMD_SET_TIME((short) 0x110C),
  CMD_GET_TIME((short) 0x110D),
  CMD_NBR_OF_ENTRIES((short) 0x110E),
  CMD_GET_MULTI_COLOR((short) 0x110F),
  CMD_SET_FANDECKS((short) 0x1110),
  CMD_GET_FANDECKS((short) 0x1111),
  CMD_GET_RECORD_DATA((short) 0x1112),
  CMD_DELETE_RECORD_DATA((short) 0x1113),
  CMD_SET_APERTURE((short) 0x1114),
  CMD_GET_APERTURE((short) 0x1115),
  CMD_GET_INFO((short) 0x1116);

  short commandCode;

  CapsureBluetoothDeviceCommandCode(short commandCode) {
    this.commandCode = commandCode;
  }

  protected short getCommandCode() {
    return commandCode;
  }

}
