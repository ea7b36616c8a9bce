package com.htc.photoenhancer;

/**
 * Told when a filter bar of the old filter panel moves.
 */
public interface ProgressChangeListener {
    void onProgressChanged(int progress, boolean fromUser);
}
