// Stand-in for the HTC device kit's lib0 utility (com.htc.lib0.HDKLib0Util): which HTC platform library level the device
// supports. This host is no HTC device.
package com.htc.lib0;

public class HDKLib0Util {
    /** The error an HTC platform call raises on a device without that library. */
    public static class HDKException extends RuntimeException {
        public HDKException(String message) {
            super(message);
        }
    }

    /** 3: the device has no HTC lib3 support. */
    public static int isHDKLib3SupportedInDevice() {
        return 3;
    }

    /** 0: the device has no HTC platform base (no HTC-only framework members to reflect on). */
    public static int getHDKBaseVersion() {
        return 0;
    }
}
