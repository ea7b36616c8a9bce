package com.htc.duallensservice.dualEngine;

/**
 * Told by AutoKEngine's event handler when the engine reports on an image (what 16: its
 * calculation is done, extra the status, path the image).
 */
public interface OnInfoListener {
    void onInfo(AutoKEngine mp, int what, int extra, String path);
}
