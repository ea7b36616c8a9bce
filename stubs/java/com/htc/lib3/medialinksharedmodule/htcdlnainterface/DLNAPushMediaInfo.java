// Stand-in for the HTC DLNA library's pushed media information (com.htc.lib3.medialinksharedmodule.htcdlnainterface),
// handed to the DLNA service as a Bundle.
package com.htc.lib3.medialinksharedmodule.htcdlnainterface;

import android.os.Bundle;

public class DLNAPushMediaInfo {
    private final Bundle mData = new Bundle();

    public Bundle getInternalDLNAPushMediaInfo() {
        return new Bundle(mData);
    }
}
