/*
 * Looks up the SDK's user-facing texts in a fixed 64-slot table filled once when the class loads.
 * Slots that are not filled stay null, and getMessage returns them as null.
 */
package com.lanrevan.data;

import java.text.MessageFormat;

/**
 * The texts the SDK shows, by index.
 */
public class MessageTable {
    private static final String[] MESSAGES = new String[64];

    static {
        MESSAGES[0] = "Confirm";
        MESSAGES[1] = "Cancel";
        MESSAGES[3] = "Please enter your phone number";
        MESSAGES[6] = "Processing, please wait...";
        MESSAGES[8] = "Please fill in the card fields";
        MESSAGES[10] = "Sending the SMS ({0})...";
        MESSAGES[14] = "The code could not be sent, please try again";
        MESSAGES[17] = "The code has been sent";
        MESSAGES[33] = "Card number";
        MESSAGES[56] = "This is not a phone number";
        MESSAGES[57] = "This is not a {0} number";
        MESSAGES[58] = "Please enter the code";
        MESSAGES[59] = "Wrong code, please try again";
        MESSAGES[60] = "Your number is verified";
        MESSAGES[61] = "Pay at a bank with the payment code; the guide is at";
        MESSAGES[62] = "Go to the guide";
        MESSAGES[63] = "Serial number";
    }

    /**
     * A byte index: values 64 to 127 and negative values throw ArrayIndexOutOfBoundsException; an
     * unfilled index such as 2 returns null.
     */
    public static String getMessage(byte index) {
        return MESSAGES[index];
    }

    /**
     * Example: index 10 with a String argument "12345" gives "Sending the SMS (12345)..."; an
     * Integer 12345 is formatted by MessageFormat as "12,345".
     */
    public static String getMessage(byte index, Object[] args) {
        return MessageFormat.format(MESSAGES[index], args);
    }
}
