// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the device description sent with an access request.
package com.drarevio.mercury.data.model.access;

import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceAccessData {
    public final String model = Build.MODEL;
    public final String operator;
    public long lastPing;

    public DeviceAccessData(TelephonyManager tm) {
        operator = tm == null ? null : tm.getNetworkOperator();
    }

    public void setLastPing(long lastPing) {
        this.lastPing = lastPing;
    }
}
