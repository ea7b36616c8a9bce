package com.htc.matrix;

import android.graphics.Bitmap;

/** Bitmaps handed to the matrix renderer as textures. */
public class TextureLoader {

    /** A width x height bitmap of one colour (e.g. a 1 x 1 fill for a coloured block). */
    public static Bitmap createColorBitmap(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
