// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the device's id for access requests.
package com.drarevio.mercury.util;

import android.os.Build;

public class Devices {
    public static String uniqueId() {
        return Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.ID;
    }
}
