// Stand-in for the HTC DLNA library's media server listener (com.htc.lib3.medialinksharedmodule): told of the media
// servers the DLNA service finds and of its browse answers.
package com.htc.lib3.medialinksharedmodule.medialinkhd;

import android.os.Bundle;

import java.util.List;

public interface HtcDLNAServerStatusListener {
    /** The servers found now, each a Bundle of "server_id" and "server_name". */
    void onServerListUpdate(List<Bundle> servers);

    /**
     * A container's entries, each a Bundle of "id", "name", "container" (a boolean), and for a medium its "type"
     * ("2" a picture, "4" a video) and "uri"; null when the browse failed.
     */
    void onBrowseResult(String serverId, String containerId, List<Bundle> entries);
}
