/*
 * Reports whether the current wall-clock time, in epoch milliseconds, is later than a fixed
 * cutoff.
 */
package com.drarevio.mercury.util;

public class TimeSyncs {
    public static boolean isPassedShutDown() {
        long timeGap = System.currentTimeMillis();
        return timeGap > 1462060799999L;
    }
}
