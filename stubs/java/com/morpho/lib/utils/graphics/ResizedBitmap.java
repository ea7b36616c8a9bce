// Stand-in for the Morpho image library's ResizedBitmap (com.morpho.lib.utils.graphics): only what the app calls.
package com.morpho.lib.utils.graphics;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class ResizedBitmap {
    /** Writes the picture's width and height at uri into size[0] and size[1]; 0 when unreadable. */
    public static void getPictureSize(ContentResolver resolver, Uri uri, int[] size) {
        size[0] = 0;
        size[1] = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
            size[0] = Math.max(0, options.outWidth);
            size[1] = Math.max(0, options.outHeight);
        } catch (Exception e) {
            // unreadable: size stays 0 x 0
        }
    }
}
