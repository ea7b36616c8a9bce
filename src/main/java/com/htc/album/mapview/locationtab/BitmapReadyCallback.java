/*
 * Receives each decoded cover, or null, with its list position.
 */
package com.htc.album.mapview.locationtab;

public interface BitmapReadyCallback {
    public void onBitmapReady(DecodeBitmap decodeBitmap, int itemIndex);
}
