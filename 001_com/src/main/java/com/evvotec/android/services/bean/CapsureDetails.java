package com.evvotec.android.services.bean;

/**
 * One colour record read from the Capsure device, handed in-process to the screen in a Message.
 */
public class CapsureDetails {
    public String colorName;
    public String fandeckName;
    /** True when read from the device history, false when measured while connected. */
    public boolean fromHistory;
    /** Index of the record on the device. */
    public int index;
}
