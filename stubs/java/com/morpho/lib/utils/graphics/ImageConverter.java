// Stand-in for the Morpho SDK's image converter (com.morpho.lib.utils.graphics): RGBA 8888 <-> YUV420SP (NV21, BT.601).
package com.morpho.lib.utils.graphics;

import java.nio.ByteBuffer;

public class ImageConverter {
    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Returns 0, or -1 when a buffer is too small for width x height. */
    public int argb88882yuv420spByteBuffer(int width, int height, ByteBuffer argb, ByteBuffer yuv) {
        int frame = width * height;
        if (argb == null || yuv == null || argb.capacity() < frame * 4 || yuv.capacity() < frame * 3 / 2) return -1;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = (j * width + i) * 4;
                int r = argb.get(p) & 0xff, g = argb.get(p + 1) & 0xff, b = argb.get(p + 2) & 0xff;
                yuv.put(j * width + i, (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int uv = frame + (j >> 1) * width + (i & ~1);
                    yuv.put(uv, (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                    yuv.put(uv + 1, (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                }
            }
        }
        return 0;
    }

    /** Returns 0, or -1 when a buffer is too small for width x height. */
    public int yuv420sp2argb8888ByteBuffer(int width, int height, ByteBuffer yuv, ByteBuffer argb) {
        int frame = width * height;
        if (argb == null || yuv == null || argb.capacity() < frame * 4 || yuv.capacity() < frame * 3 / 2) return -1;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = Math.max(0, (yuv.get(j * width + i) & 0xff) - 16);
                int uv = frame + (j >> 1) * width + (i & ~1);
                int v = (yuv.get(uv) & 0xff) - 128, u = (yuv.get(uv + 1) & 0xff) - 128;
                int y1192 = 1192 * y;
                int p = (j * width + i) * 4;
                argb.put(p, (byte) clamp((y1192 + 1634 * v) >> 10));
                argb.put(p + 1, (byte) clamp((y1192 - 833 * v - 400 * u) >> 10));
                argb.put(p + 2, (byte) clamp((y1192 + 2066 * u) >> 10));
                argb.put(p + 3, (byte) 0xff);
            }
        }
        return 0;
    }
}
