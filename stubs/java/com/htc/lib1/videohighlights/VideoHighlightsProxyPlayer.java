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
}
