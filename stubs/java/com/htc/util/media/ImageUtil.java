// Stand-in for the HTC platform media utilities (com.htc.util.media): image sizes and scaled decoding.
package com.htc.util.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {
    /** Returns {width, height} of the image file, {0, 0} when it cannot be read. */
    public static int[] getOriginalSize(String fileName) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, o);
        return new int[] { Math.max(o.outWidth, 0), Math.max(o.outHeight, 0) };
    }

    /** Decodes the file (originally width x height) to about targetWidth x targetHeight. */
    public static Bitmap loadBitmap(String fileName, int width, int height, int targetWidth, int targetHeight) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 1;
        while (targetWidth > 0 && targetHeight > 0
                && width / (o.inSampleSize * 2) >= targetWidth && height / (o.inSampleSize * 2) >= targetHeight) {
            o.inSampleSize *= 2;
        }
        Bitmap b = BitmapFactory.decodeFile(fileName, o);
        if (b == null || targetWidth <= 0 || targetHeight <= 0
                || (b.getWidth() == targetWidth && b.getHeight() == targetHeight)) {
            return b;
        }
        return Bitmap.createScaledBitmap(b, targetWidth, targetHeight, true);
    }

    /** The size of a width x height image fitted inside maxWidth x maxHeight, aspect kept; at least 1 x 1. */
    public static int[] countNewSize(int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0) return new int[] { 1, 1 };
        double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
        return new int[] { Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)) };
    }
}
