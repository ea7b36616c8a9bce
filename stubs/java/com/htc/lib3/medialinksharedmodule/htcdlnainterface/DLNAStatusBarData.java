// Stand-in for the HTC DLNA library's status bar data (com.htc.lib3.medialinksharedmodule.htcdlnainterface): what the
// DLNA service shows in its notification while it controls a renderer, handed over as a Bundle.
package com.htc.lib3.medialinksharedmodule.htcdlnainterface;

import android.os.Bundle;

public class DLNAStatusBarData {
    private final Bundle mData = new Bundle();

    public Bundle getInternalDLNAStatusBarData() {
        return new Bundle(mData);
    }
}
