// Stand-in for the HTC DLNA library's renderer controller status (com.htc.lib3.medialinksharedmodule.htcdlnainterface),
// read from the DLNA service's Bundle.
package com.htc.lib3.medialinksharedmodule.htcdlnainterface;

import android.os.Bundle;

public class DLNAControllerStatus {
    private final Bundle mData;

    private DLNAControllerStatus(Bundle data) {
        mData = data;
    }

    /** Null when the service gave no status. */
    public static DLNAControllerStatus getDLNAControllerStatus(Bundle data) {
        return data == null ? null : new DLNAControllerStatus(data);
    }

    public int getRepeatState() { return mData.getInt("repeat"); }
    public boolean getShuffle() { return mData.getBoolean("shuffle"); }
    public int getVolumeValue() { return mData.getInt("volume"); }
    public long getDuration() { return mData.getLong("duration"); }
    public int getCurDMRPlayState() { return mData.getInt("play_state"); }
    public long getCurrentIndex() { return mData.getLong("index", -1); }
    public long getTotalCount() { return mData.getLong("total", -1); }
}
