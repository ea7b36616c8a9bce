// Stand-in for the Morpho SDK's JPEG reader (com.morpho.app.utils.JpegIO): decodes with Android's
// BitmapFactory and writes the pixels in the asked format (YUV420_SEMIPLANAR is NV21: Y plane, then V/U pairs).
package com.morpho.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

public class JpegIO {
    /** Fills size with the JPEG's width and height; 0 on success, -1 when the file can't be read. */
    public static int getJPEGSize(String path, int[] size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return -1;
        }
        size[0] = opts.outWidth;
        size[1] = opts.outHeight;
        return 0;
    }

    /** Decodes the JPEG into out (width x height pixels in format); 0 on success, -1 on failure. */
    public static int readJPEG(ByteBuffer out, int width, int height, String path, String format) {
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null) {
            return -1;
        }
        if (bmp.getWidth() != width || bmp.getHeight() != height) {
            bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
        }
        int[] argb = new int[width * height];
        bmp.getPixels(argb, 0, width, 0, 0, width, height);
        out.clear();
        if ("YUV420_SEMIPLANAR".equals(format)) {
            if (out.capacity() < width * height * 3 / 2) return -1;
            int uv = width * height;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int c = argb[y * width + x];
                    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                    out.put(y * width + x, (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                    if ((y & 1) == 0 && (x & 1) == 0) {
                        int at = uv + (y / 2) * width + x;
                        out.put(at, (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                        out.put(at + 1, (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    }
                }
            }
            out.limit(width * height * 3 / 2);
        } else if ("RGBA8888".equals(format)) {
            for (int c : argb) {
                out.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
            }
            out.flip();
        } else {
            return -1;
        }
        return 0;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
