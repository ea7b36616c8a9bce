package com.htc.album.base.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The older screens' bitmap drawable: it scales without filtering while any animation of a
 * ScaleFastType runs (its bit set in mUsingFastDrawble), and smoothly otherwise.
 */
public class ScaleFastBitmapDrawble extends com.htc.photoenhancer.ScaleFastBitmapDrawble {

    public enum ScaleFastType { FULLSCREEN, FULLSCREENRET, HIDEFILM, HIDEGRID, SCORLL, ZOOM }

    /** One bit per ScaleFastType whose animation runs now. */
    public static int mUsingFastDrawble = 0;

    public ScaleFastBitmapDrawble(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public static synchronized void EnableUsingFastDrawble(ScaleFastType type, boolean enable) {
        if (enable) {
            mUsingFastDrawble |= 1 << type.ordinal();
        } else {
            mUsingFastDrawble &= ~(1 << type.ordinal());
        }
    }

    public static boolean isInFlags(ScaleFastType type) {
        return (mUsingFastDrawble & (1 << type.ordinal())) != 0;
    }

    public static synchronized void ClearUsingFastDrawble() {
        mUsingFastDrawble = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        getPaint().setFilterBitmap(mUsingFastDrawble == 0);
        super.draw(canvas);
    }
}
