// Stand-in for the HTC video highlights proxy player (lib1.videohighlights): hands on to this app's own player (com.htc.zeroediting).
package com.htc.lib1.videohighlights;

import android.os.Bundle;
import android.view.TextureView;

import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV2;
import com.htc.zeroediting.ZeroEditingPreviewPlayerListener;

public class VideoHighlightsProxyPlayer {
    private final ZeroEditingPreviewPlayerInterfaceV2 mPlayer;

    VideoHighlightsProxyPlayer(ZeroEditingPreviewPlayerInterfaceV2 player) {
        mPlayer = player;
    }

    /** The player's events go to this listener (null: to none). */
    public void setListener(final a listener) {
        mPlayer.setListener(listener == null ? null : new ZeroEditingPreviewPlayerListener() {
            public void onLoad() { listener.onLoad(); }
            public void onSetAspectRatio(int ratio) { }
            public void onError(int errorCode) { listener.onError(errorCode); }
            public void onStart() { listener.onStart(); }
            public void onStop() { listener.onStop(); }
            public void onDurationFinished() { listener.onDurationFinished(); }
            public int onCallback(int type, Bundle args) { return listener.onCallback(type, args); }
        });
    }

    /** Loads the video the bundle names; 0 on success. */
    public int load(Bundle paras) {
        return mPlayer.load(paras);
    }

    public void releaseCurrentVideo() {
        mPlayer.releaseCurrentVideo();
    }

    /** How long a preview plays, in seconds. */
    public void setDuration(int seconds) {
        mPlayer.setDuration(seconds);
    }

    public void enableMute(boolean mute) {
        mPlayer.enableMute(mute);
    }

    public int startPreview(TextureView view, int startPosition) {
        return mPlayer.startPreview(view, startPosition);
    }

    public int stopPreview() {
        return mPlayer.stopPreview();
    }

    /** Counts the caller as a user of the player (init pairs with deInit); 0 on success. */
    public int init(a caller, android.content.Context context) {
        return v3().init(caller, context);
    }

    public void deInit(a caller) {
        v3().deInit(caller);
    }

    /** While locked, only a listener of this type is taken; unLockListenerType ends it. */
    public void lockListenerType(a caller, Class<? extends Object> listenerType) {
        v3().lockListenerType(caller, listenerType);
    }

    public void unLockListenerType() {
        v3().unLockListenerType();
    }

    /** Makes the calling thread the one the player's GL work runs on. */
    public void makeCurrentThread() {
        mPlayer.makeCurrentThread();
    }

    private com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV3 v3() {
        return (com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV3) mPlayer;
    }
}
