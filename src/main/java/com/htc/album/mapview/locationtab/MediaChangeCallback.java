/*
 * Single callback through which MediaContentObserver reports batched media changes.
 */
package com.htc.album.mapview.locationtab;

public interface MediaChangeCallback {
    public void onMediaChange();
}
