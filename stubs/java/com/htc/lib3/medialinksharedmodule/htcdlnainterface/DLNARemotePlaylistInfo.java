// Stand-in for the HTC DLNA library's remote play list (com.htc.lib3.medialinksharedmodule.htcdlnainterface): a
// server container to play on a renderer, handed to the DLNA service as a Bundle.
package com.htc.lib3.medialinksharedmodule.htcdlnainterface;

import android.os.Bundle;

public class DLNARemotePlaylistInfo {
    private final Bundle mData = new Bundle();

    public void setServerID(String serverId) { mData.putString("server_id", serverId); }
    public String getServerID() { return mData.getString("server_id"); }
    public void setContentID(String contentId) { mData.putString("content_id", contentId); }
    public String getContentID() { return mData.getString("content_id"); }
    public void setContainerID(String containerId) { mData.putString("container_id", containerId); }
    public void setFilterCapability(int filter) { mData.putInt("filter", filter); }
    public void setDurationMillis(int millis) { mData.putInt("duration", millis); }
    public void setStartIndex(long index) { mData.putLong("start_index", index); }
    public void setEndIndex(long index) { mData.putLong("end_index", index); }
    public void setDirection(int direction) { mData.putInt("direction", direction); }

    public Bundle getInternalDLNARemotePlaylistInfo() {
        return new Bundle(mData);
    }

    @Override
    public String toString() {
        return mData.toString();
    }
}
