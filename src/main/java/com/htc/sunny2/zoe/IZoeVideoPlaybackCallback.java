package com.htc.sunny2.zoe;

/**
 * Told when a Zoe player starts and stops playing.
 */
public interface IZoeVideoPlaybackCallback {
    void onZoeVideoStart();

    void onZoeVideoStopped();
}
