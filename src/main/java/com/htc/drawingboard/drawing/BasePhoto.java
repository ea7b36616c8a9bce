/*
 * Eagerly created singleton that holds one shared bitmap, so one screen can store a decoded image
 * for another screen to read later; clearData drops the reference.
 */
package com.htc.drawingboard.drawing;

import android.graphics.Bitmap;

public class BasePhoto {

    private static BasePhoto basePhoto = new BasePhoto();
    private Bitmap mBmp = null;

    private BasePhoto() { }

    public static BasePhoto getInstance() {
        return basePhoto;
    }

    public void setBitmap(Bitmap bmp) {
        this.mBmp = bmp;
    }

    public Bitmap getBitmap() {
        return this.mBmp;
    }

    public void clearData() {
        if (mBmp != null) {
            this.mBmp = null;
        }
    }
}
