package com.htc.zeroediting;

/**
 * Adds the play position and the chosen music range to the player callbacks.
 */
public interface ZeroEditingPreviewPlayerListenerV2 extends ZeroEditingPreviewPlayerListener {
    void onProgress(long ms);

    void onMusicTime(long musicStartMs, long musicEndMs);
}
