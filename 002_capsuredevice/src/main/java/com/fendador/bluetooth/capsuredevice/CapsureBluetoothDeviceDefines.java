/*
 * Constants for framing Capsure traffic: preambles, field sizes, error sentinels, a UTF-16LE
 * charset and keys for protected operations.
 */
package com.fendador.bluetooth.capsuredevice;

import java.nio.charset.Charset;

/**
 * Constants and defines useful for packaging info.
 *
 */
class CapsureBluetoothDeviceDefines {

  public static Charset utf16LE = Charset.forName("UTF-16LE");

  //define commands, responses, messages, etc...
  public static final short PREAMBLE_COMMAND = (short) 0x55AA;
  /**
   * The connection loop reads the first big-endian short of each frame and parses a command
   * response or a message only for these two values; any other short is skipped.
   */
  public static final short PREAMBLE_MESSAGE = (short) 0x55BB;

  public static final int SIZE_OF_COMMAND = 2;
  public static final int SIZE_OF_COMMAND_ECHO = 2;
  /**
   * A command response's length field counts the command plus this result code, so a length of 10
   * leaves 6 data bytes, and a length under 4 is rejected.
   */
  public static final int SIZE_OF_RESULT_CODE = 2;
  public static final int SIZE_OF_INFO = 4;

  public static final int ERROR_RESPONSE_BYTE=0x00;
  public static final int ERROR_RESPONSE_INT=-1;

  //keys for protected device operations
  protected static final int KEY_BOOT_LOADER = -2014365158;
  protected static final int KEY_FORMAT_DISK = -1496765814;
  protected static final int KEY_DEL_ALL_RECORDS = -191314302;
  protected static final int KEY_RESET = -1131990877;

}
