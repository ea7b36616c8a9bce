/*
 * Holds one effect's thumbnail bitmap; EffectUiDataList keeps one holder per effect id.
 */
package com.htc.photoenhancer.utility;

import android.graphics.Bitmap;

class EffectUiData {
    private Bitmap mThumbnail;

    EffectUiData() {}

    final Bitmap getThumbnail() {
        return this.mThumbnail;
    }

    final void setThumbnail(Bitmap thumb) {
        this.mThumbnail = thumb;
    }
}
