/*
 * Runs the depth denoise kernel in plain Java. The bind_ methods copy the allocations into arrays,
 * the setters store the parameters, and forEach_root filters the bound depth and copies the result
 * into the output allocation. Each pixel's window is sampled with clamped coordinates.
 */
package com.htc.matrix;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import java.util.Arrays;

/**
 * The depth denoise kernel of res/raw/rsimagedenoise.rs, run on the CPU. Filter type 0 takes the
 * median, 1 the mean and 2 the mask-weighted sum of the (2 * size + 1)^2 window around each
 * pixel; the window is clipped at the borders.
 */
public class ScriptC_rsImageDenoise {
    private byte[] mDepthMapData;
    private float[] mMask;
    private int mDepthWidth;
    private int mDepthHeight;
    private int mFilterType;
    private int mFilterSize;

    /**
     * All three arguments are ignored, and nothing is loaded.
     */
    public ScriptC_rsImageDenoise(RenderScript rs, Resources resources, int id) {
    }

    public void bind_mDepthMapData(Allocation allocation) {
        // The bytes are copied now, so later changes to the allocation are not seen by
        // forEach_root.
        mDepthMapData = new byte[allocation.getBytesSize()];
        allocation.copyTo(mDepthMapData);
    }

    /** The mask is copied now, so the allocation may be destroyed after binding. */
    public void bind_mMask(Allocation allocation) {
        // A float is 4 bytes, so size 1 needs a 36-byte allocation for its 9 weights, stored row
        // by row.
        mMask = new float[allocation.getBytesSize() / 4];
        allocation.copyTo(mMask);
    }

    public void set_mDepthWidth(int value) {
        mDepthWidth = value;
    }

    public void set_mDepthHeight(int value) {
        mDepthHeight = value;
    }

    public void set_mFilterType(int value) {
        mFilterType = value;
    }

    public void set_mFilterSize(int value) {
        mFilterSize = value;
    }

    /**
     * The input allocation is unused, because the data comes from bind_mDepthMapData. Bind and set
     * everything first, and out must hold width * height bytes.
     */
    public void forEach_root(Allocation in, Allocation out) {
        out.copyFrom(filter(mDepthMapData, mDepthWidth, mDepthHeight, mFilterType, mFilterSize, mMask));
    }

    static byte[] filter(byte[] src, int width, int height, int type, int size, float[] mask) {
        byte[] dst = new byte[width * height];
        int window = 2 * size + 1;
        int[] values = new int[window * window];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int count = 0;
                float weighted = 0;
                for (int dy = -size; dy <= size; dy++) {
                    // Clamping repeats the edge pixels, so count is always window * window, even
                    // at the borders.
                    int yy = Math.min(height - 1, Math.max(0, y + dy));
                    for (int dx = -size; dx <= size; dx++) {
                        int xx = Math.min(width - 1, Math.max(0, x + dx));
                        int v = src[yy * width + xx] & 0xff;
                        if (type == 2 && mask != null) {
                            weighted += v * mask[(dy + size) * window + dx + size];
                        }
                        values[count++] = v;
                    }
                }
                int result;
                // The median is the middle value after sorting: size 1 gives 9 values and uses
                // index 4.
                if (type == 0) {
                    Arrays.sort(values, 0, count);
                    result = values[count / 2];
                } else if (type == 2 && mask != null) {
                    result = Math.round(weighted);
                } else {
                    int sum = 0;
                    for (int i = 0; i < count; i++) {
                        sum += values[i];
                    }
                    // Integer division truncates, so the values 1 and 2 average to 1.
                    result = sum / count;
                }
                // Clamping before the cast keeps a weighted sum of 300 at 255 instead of wrapping
                // it.
                dst[y * width + x] = (byte) Math.min(255, Math.max(0, result));
            }
        }
        return dst;
    }

    public void destroy() {
        mDepthMapData = null;
        mMask = null;
    }
}
