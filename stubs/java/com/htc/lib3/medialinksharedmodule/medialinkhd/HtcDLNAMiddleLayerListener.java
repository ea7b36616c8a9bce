// Stand-in for the HTC DLNA library's middle layer callback (com.htc.lib3.medialinksharedmodule): the binder its
// manager registers with the DLNA service, which hands the service's reports on to the listeners set on it.
package com.htc.lib3.medialinksharedmodule.medialinkhd;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class HtcDLNAMiddleLayerListener extends Binder implements IInterface {
    private final HtcDLNAServiceManager mManager;
    private HtcDLNARendererStatusListener mRendererListener;
    private HtcDLNAServerStatusListener mServerListener;
    private HtcDLNAControllerStatusListener mControllerListener;

    public HtcDLNAMiddleLayerListener(HtcDLNAServiceManager manager) {
        mManager = manager;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public void setHtcDLNARendererStatusListener(HtcDLNARendererStatusListener listener) { mRendererListener = listener; }
    public void setHtcDLNAServerStatusListener(HtcDLNAServerStatusListener listener) { mServerListener = listener; }
    public void setHtcDLNAControllerStatusListener(HtcDLNAControllerStatusListener listener) { mControllerListener = listener; }
    public HtcDLNAControllerStatusListener getHtcDLNAControllerStatusListener() { return mControllerListener; }

    /** A renderer's answer to a control request: errors (negative ids) go to the controller listener. */
    public void controllerResponseNotify(String rendererId, int id, String message) {
        if (mControllerListener != null && id < 0) {
            mControllerListener.onError(rendererId, id, message);
        }
    }

    /** The DLNA service's server list: to the server listener. */
    public void serverListNotify(java.util.List<android.os.Bundle> servers) {
        HtcDLNAServerStatusListener listener = mServerListener;
        if (listener != null) listener.onServerListUpdate(servers);
    }

    /** The DLNA service's answer to a browse: to the server listener. */
    public void browseResponseNotify(String serverId, String containerId, java.util.List<android.os.Bundle> entries) {
        HtcDLNAServerStatusListener listener = mServerListener;
        if (listener != null) listener.onBrowseResult(serverId, containerId, entries);
    }

    public void reset() {
        mRendererListener = null;
        mServerListener = null;
        mControllerListener = null;
    }
}
