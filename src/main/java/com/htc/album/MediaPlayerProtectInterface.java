/*
 * Callbacks for guarded playback: a check on whether playback may start, MediaPlayer info and
 * error handlers, and configuration changes.
 */
package com.htc.album;

import android.content.res.Configuration;
import android.media.MediaPlayer;

public interface MediaPlayerProtectInterface {
    /**
     * Returns whether playback is permitted.
     */
    public boolean isPermissionToPlay();

    public boolean onInfo(MediaPlayer mp, int what, int extra);

    public boolean onError(MediaPlayer mp, int what, int extra);

    public void onConfigurationChanged(Configuration newConfig);
}
