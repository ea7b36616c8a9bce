/*
 * Declares the HDMI plug callback interface; InitInstance and DeInitInstance only return false and
 * register nothing.
 */
package com.htc.album;

import android.app.Activity;

public class HdmiPlugReceiver {

    public interface IHdmiPlugReceiver {
        void OnHdmiPlugReceiver(HdmiPlugReceiver receiver, int nFlag);
    };

    public boolean InitInstance(Activity act, IHdmiPlugReceiver hdmiReceiver) {
        return false;
    }

    public boolean DeInitInstance() {
        return false;
    }
}
