/*
 * Draws the bitmap centered and scaled to fit with a matrix built from the current angle and
 * flips, and edits those values from touches according to the mode set by init. Touch down records
 * a start point, move adjusts the tilt in straighten mode, and up turns or flips in rotate and
 * flip modes. After every release it tells the handler, through PEUtils.enableDoneBtn, whether the
 * result differs from the untouched image. init resets angle and flips, so it must be called for
 * each new bitmap or mode.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the preview while it is rotated, flipped or straightened by touch: in rotate mode a tap
 * turns it a quarter counter-clockwise, in flip mode a tap on the left or right half flips it
 * horizontally and one on the top or bottom quarter vertically, in straighten mode a horizontal
 * drag tilts it up to 45 degrees either way.
 */
public class GLView extends View {
    /**
     * Touches change nothing in UNKNOWN and MANUAL_CROP modes, though release still reports the
     * done state.
     */
    public enum EnumGLViewMode { UNKNOWN, ROTATE, FLIP, STRAIGHTEN, MANUAL_CROP }

    private EnumGLViewMode mMode = EnumGLViewMode.UNKNOWN;
    private Bitmap mBitmap;
    private float mAngle;
    private boolean mFlipH, mFlipV;
    private float mDownX;
    /**
     * The angle at touch down, so a drag tilts relative to where it started.
     */
    private float mDownAngle;
    private final Matrix mMatrix = new Matrix();
    private Handler mHandler;

    public GLView(Context context) {
        super(context);
    }

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EnumGLViewMode mode, Bitmap bitmap, Handler handler) {
        mMode = mode;
        mBitmap = bitmap;
        mHandler = handler;
        mAngle = 0;
        mFlipH = mFlipV = false;
        invalidate();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public float getRotateAngle() {
        return mAngle;
    }

    public boolean isHorizontalFlip() {
        return mFlipH;
    }

    public boolean isVerticalFlip() {
        return mFlipV;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownAngle = mAngle;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A zero width would divide by zero, so the drag is ignored until laid out.
                if (mMode == EnumGLViewMode.STRAIGHTEN && getWidth() > 0) {
                    // A full-width drag is 90 degrees, clamped to 45 either way, e.g. width 1000
                    // and +250 px from 30 gives 52.5, clamped to 45.
                    mAngle = Math.max(-45f, Math.min(45f, mDownAngle + 90f * (event.getX() - mDownX) / getWidth()));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mMode == EnumGLViewMode.ROTATE) {
                    // Grows without bound; onDraw negates it so each tap turns counter-clockwise.
                    mAngle += 90;
                } else if (mMode == EnumGLViewMode.FLIP) {
                    float y = event.getY();
                    // For height 800, taps above 200 or below 600 flip vertically, the middle half
                    // horizontally.
                    if (y < getHeight() / 4f || y > getHeight() * 3 / 4f) {
                        mFlipV = !mFlipV;
                    } else {
                        mFlipH = !mFlipH;
                    }
                }
                // After four rotate taps the angle is 360, so done turns off again; in straighten
                // mode any nonzero tilt turns it on.
                PEUtils.enableDoneBtn(mHandler, mAngle % 360 != 0 || mFlipH || mFlipV);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || mBitmap.isRecycled() || getWidth() == 0) return;
        float bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
        // An odd number of quarter turns swaps width and height for the fit, e.g. 90 gives 1, 180
        // gives 2.
        boolean quarter = ((int) mAngle / 90) % 2 != 0 && mMode == EnumGLViewMode.ROTATE;
        float scale = quarter ? Math.min(getWidth() / bh, getHeight() / bw) : Math.min(getWidth() / bw, getHeight() / bh);
        mMatrix.reset();
        // Centers the bitmap on the origin so the scale, flip and rotate act around its middle,
        // then moves it to the view's center.
        mMatrix.postTranslate(-bw / 2, -bh / 2);
        mMatrix.postScale(mFlipH ? -scale : scale, mFlipV ? -scale : scale);
        mMatrix.postRotate(mMode == EnumGLViewMode.ROTATE ? -mAngle : mAngle); // a turn's angle counts counter-clockwise
        mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(mBitmap, mMatrix, null);
    }
}
