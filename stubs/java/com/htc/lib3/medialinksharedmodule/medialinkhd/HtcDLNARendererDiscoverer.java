// Stand-in for the HTC DLNA library's renderer discoverer (com.htc.lib3.medialinksharedmodule): it times renderer
// searches for its manager; without the DLNA service no search runs, so there is no timer to cancel.
package com.htc.lib3.medialinksharedmodule.medialinkhd;

public class HtcDLNARendererDiscoverer {
    private final HtcDLNAServiceManager mManager;

    public HtcDLNARendererDiscoverer(HtcDLNAServiceManager manager) {
        mManager = manager;
    }

    public void cancelTimer() {
    }
}
