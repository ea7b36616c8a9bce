// Stand-in for the HTC Media Link HD library check: this device does not hold the library.
package com.htc.lib3.medialinksharedmodule;

public class HDKLib3Util {
    /** 2: the library is not supported on this device. */
    public static int isHDKLib3SupportedInDevice() {
        return 2;
    }
}
