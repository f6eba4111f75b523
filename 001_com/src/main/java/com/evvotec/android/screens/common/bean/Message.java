package com.evvotec.android.screens.common.bean;

/**
 * Filename: Message
 * Description: MessageScreen | This class is for holding messages
 */

public class Message {

    /**
     * Either field may stay null; the adapter hides that line.
     */
    public String message1 = null;
    public String message2 = null;

}
