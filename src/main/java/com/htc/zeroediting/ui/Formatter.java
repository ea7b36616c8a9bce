/*
 * Formats a millisecond time as [h:]mm:ss, dropping any fraction of a second.
 */
package com.htc.zeroediting.ui;

public class Formatter {

    /**
     * Minutes and seconds are zero-padded to two digits and hours are never padded. The hour field
     * appears when hours > 0, and bDurationMoreThanHour forces it as "0:". Example: 65000 ms gives
     * 01:05, or 0:01:05 with the flag; 3725000 ms gives 1:02:05 either way.
     */
    public static String stringForTime(int time, boolean bDurationMoreThanHour) {
        int totalSeconds = time / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        StringBuilder ret = new StringBuilder();
        if (bDurationMoreThanHour) {
            if (hours > 0) {
                ret.append(hours).append(":");
            } else {
                ret.append("0:");
            }
        } else {
            if (hours > 0) {
                ret.append(hours).append(":");
            }
        }

        if (minutes >= 10) {
            ret.append(minutes).append(":");
        } else {
            ret.append("0").append(minutes).append(":");
        }

        if (seconds >= 10) {
            ret.append(seconds);
        } else {
            ret.append("0").append(seconds);
        }

        return ret.toString();
    }
}
