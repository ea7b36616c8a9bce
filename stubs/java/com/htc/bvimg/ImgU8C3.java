// Stand-in for the HTC image matrix library (bvimg): an 8-bit, 3-channel image decoded from a file and scaled to a width.
package com.htc.bvimg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImgU8C3 {
    private static long sNextAddr = 1;
    private Bitmap mBitmap;
    private final long mNativeObjAddr;

    public ImgU8C3(String path, int width) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null && width > 0 && bitmap.getWidth() > 0) {
            int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        mBitmap = bitmap;
        synchronized (ImgU8C3.class) {
            mNativeObjAddr = sNextAddr++;
        }
    }

    public boolean empty() {
        return mBitmap == null;
    }

    public long getNativeObjAddr() {
        return mNativeObjAddr;
    }

    public void release() {
        mBitmap = null;
    }
}
