/*
 * Version check that answers false for any version asked.
 */
package com.htc.videohighlight.contacts;

public class VHHtcSense {
    public static boolean isAboveOrEqualToVer(double ver) {
        return false;
    }
}
