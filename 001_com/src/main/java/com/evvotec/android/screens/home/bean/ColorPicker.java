package com.evvotec.android.screens.home.bean;

import com.evvotec.android.application.Config;

import java.io.Serializable;
import java.util.Objects;

/**
 * One catalogue colour as the screens pass it around (in Intents, and as JSON for the active
 * colour). Two colours are equal when their RGB values are.
 */
public class ColorPicker implements Serializable {
    public int color_id;
    public String color_name;
    public String color_code;
    /** RGB as 0x00RRGGBB, without alpha. */
    public Integer color_value = 0;
    public int fandeck_id;
    public String fandeck_name;
    public String strip_name;
    /** The colour's XYZ values (the database keeps them in the lab columns). */
    public float color_lab_l;
    public float color_lab_a;
    public float color_lab_b;
    /** Colour difference to a measured colour. */
    public Float delta;
    public boolean isSelected;
    /** Index of the record on the Capsure device the colour was read from. */
    public Integer capsureDeviceIndexId;

    public ColorPicker() {
    }

    /**
     * True for a colour of the virtual fandeck named by R.string.virtual_fandeck_id; an id of 0 or
     * less names none (as in ColorLoader).
     */
    public boolean isFromVirtualFandeck() {
        int virtualFandeckId = Config.getVirtualFandeckId();
        return virtualFandeckId > 0 && fandeck_id == virtualFandeckId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColorPicker && Objects.equals(color_value, ((ColorPicker) o).color_value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(color_value);
    }
}
