/*
 * Gives the clock that BlueManager stamps its URL cache with, in whole hours.
 */
package com.lanrevan.pay;

/**
 * The clock that BlueManager stamps its URL cache with.
 */
public class ClientHelper {
    /** Hours since the epoch. */
    public static int generateSystemTime() {
        // Integer division rounds down: 7,199,999 ms gives 1 and 7,200,000 ms gives 2.
        return (int) (System.currentTimeMillis() / 3600000L);
    }
}
