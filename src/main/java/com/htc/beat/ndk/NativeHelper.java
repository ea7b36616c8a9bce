/*
 * Declares static native calls that allocate and free a native buffer and prepare and apply a
 * mask-driven transform to RGBA data.
 */
package com.htc.beat.ndk;

import android.util.Log;

import java.nio.ByteBuffer;

public class NativeHelper {
    public static native int allocate(int capacity_kb);
    public static native int free();
    public static native int prepareTransform(ByteBuffer maskBuffer, int maskWidth, int maskHeight, int capacity_kb);
    public static native int performTransform(ByteBuffer rgba);

    static {
        try {
            // A load failure is only logged, so the class still initializes and each later native
            // call fails with UnsatisfiedLinkError.
            System.loadLibrary("HMSZero_beat");
        } catch (Throwable t) {
            Log.w("NativeHelper", t);
        }
    }
}
