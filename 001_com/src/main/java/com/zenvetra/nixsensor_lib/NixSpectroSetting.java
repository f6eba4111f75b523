/*
 * Represents a single device setting as a key, an index and a raw little-endian byte value, and
 * decodes that value as a byte, boolean, short, int, long, float, date, UTF-8 string or hex text.
 * Each numeric getter checks the value length first and returns 0, or NaN for float, on a mismatch
 * instead of throwing. The getters expect a non-null value. Builder collects key, index and value
 * and produces an instance through the package-private constructor.
 */
package com.zenvetra.nixsensor_lib;

import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

@SuppressWarnings("unused")
public class NixSpectroSetting {
    public static final short SCAN_OPTION_WHITE_TILE_KEY = 0x2204;
    public static final short SCAN_OPTION_TEMP_COMP_MODE_KEY = 0x2208;
    public static final short RGB_ENABLED_KEY = 0x210E;
    public static final short HAPTIC_ENABLED_KEY = 0x210D;
    public static final short CALIBRATION_SERIAL_KEY = 0x2102;

    public static final short FACTORY_TICKS_KEY = (short) 0x2001;
    public static final short SCAN_COUNT_LIFETIME_KEY = (short) 0x2003;
    public static final short FACTORY_CAL_SCAN_INDEX_KEY = (short) 0x2004;
    public static final short FIELD_CAL_SCAN_INDEX_KEY = (short) 0x2005;
    public static final short FIELD_TICKS_KEY = (short) 0x2002;
    public static final short FACTORY_TEMPERATURE_KEY = (short) 0x0107;
    public static final short FIELD_TEMPERATURE_KEY = (short) 0x0207;

    NixSpectroSetting() {
        this.key = this.index = 0;
        this.value = null;
    }

    NixSpectroSetting(Short key, Short index, byte[] value) {
        this.key = key;
        this.index = index;
        this.value = value;
    }

    Short key;
    Short index;
    byte[] value;

    public boolean getBooleanValue() {
        // Only values 1 to 127 are true, because a signed byte of 0x80 or above is negative.
        return getByteValue() > 0;
    }

    public byte getByteValue() {
        // The value must be exactly one byte long; any other length gives 0.
        if (value.length != 1) {
            return 0;
        }
        return value[0];
    }

    public Date getDateValue() {
        // The eight-byte value is read as milliseconds for java.util.Date, and any other length
        // yields the Date for 0.
        return new Date(getLongValue());
    }

    public float getFloatValue() {
        if (value.length != 4) {
            return Float.NaN;
        }
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public String getHexStringValue() {
        return toHexString(value);
    }

    public short getIndex() {
        return index;
    }

    public int getIntValue() {
        if(value.length != 4) {
            return 0;
        }
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public short getKey() {
        return key;
    }

    public long getLongValue() {
        if(value.length != 8) {
            return 0L;
        }
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    public byte[] getRawValue() {
        return value;
    }

    public short getShortValue() {
        if(value.length != 2) {
            return 0;
        }
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    public String getStringValue() {
        String s;
        // StandardCharsets exists only from KitKat onward; both branches decode UTF-8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            s = new String(value, StandardCharsets.UTF_8);
        } else {
            s = new String(value, Charset.forName("UTF-8"));
        }
        // Removes NUL padding and the replacement characters that the decoder inserts for invalid
        // byte sequences.
        return s.replace("\0", "").replace("\uFFFD", "");
    }

    private final static char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Writes two uppercase digits per byte, high nibble first, so 0x3C becomes "3C" and an empty
     * array gives an empty string.
     */
    private static String toHexString(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        int c = 0;
        for (byte b: bytes) {
            result[c++] = hexDigits[(b & 0xF0) >>> 4];
            result[c++] = hexDigits[b & 0x0F];
        }
        return new String(result);
    }


    /**
     * Unset fields default to zero key, zero index and null value.
     */
    public static class Builder {

        private short key;
        private short index;
        private byte[] value;

        public NixSpectroSetting build () {
            return new NixSpectroSetting(key, index, value);
        }

        public Builder setIndex(short index) {
            this.index = index;
            return this;
        }

        public Builder setKey(short key) {
            this.key = key;
            return this;
        }

        public Builder setValue(byte[] value) {
            this.value = value;
            return this;
        }

    }
}
