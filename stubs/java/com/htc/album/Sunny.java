// Stand-in for the Sunny GL renderer's JNI bindings: a realized texture keeps a copy of its bitmap's pixels.
package com.htc.album;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class Sunny {
    private static final Map<Long, Bitmap> sTextures = new HashMap<>();

    /** Uploads the bitmap's pixels into the texture (a copy: the caller may recycle the bitmap). */
    public static synchronized void Texture_SetupByAndroidBitmapAndRealize(long textureHandler, Bitmap bitmap) {
        Bitmap old = sTextures.put(textureHandler, bitmap.copy(bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig(), false));
        if (old != null) old.recycle();
    }

    public static synchronized void Texture_Release(long textureHandler) {
        Bitmap old = sTextures.remove(textureHandler);
        if (old != null) old.recycle();
    }
}
