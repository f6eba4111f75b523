/*
 * Decodes the device's operating-mode byte into an enum constant; getMode gives the byte back.
 */
package com.fendador.bluetooth.capsuredevice;

enum CapsureBluetoothDeviceMode{
    UNKNOWN((byte)0x00),
    GENERAL((byte)0x01),
    BATTERY_ONLY((byte)0x02),
    SYNC((byte)0x03),
    REMOTE((byte)0x04),
    TUKAN((byte)0x05),
    BATTERY_POWERED((byte)0x06),
    STANDBY((byte)0x07),
    BOOTLOADER((byte)0x08);

    byte mode;

    CapsureBluetoothDeviceMode(byte mode) {
        this.mode=mode;
    }

    protected byte getMode(){
        return mode;
    }

    /**
     * Byte 0x00 and every byte outside 0x00 to 0x08, such as 0x09 or any negative value, return
     * UNKNOWN, so a reported 0x00 cannot be told from an unrecognized value; null is never
     * returned.
     */
    protected static CapsureBluetoothDeviceMode getEnum(byte mode) {
        switch (mode) {
            case 0x00:
                return UNKNOWN;
            case 0x01:
                return GENERAL;
            case 0x02:
                return BATTERY_ONLY;
            case 0x03:
                return SYNC;
            case 0x04:
                return REMOTE;
            case 0x05:
                return TUKAN;
            case 0x06:
                return BATTERY_POWERED;
            case 0x07:
                return STANDBY;
            case 0x08:
                return BOOTLOADER;

        }
        return UNKNOWN;
    }


}
