/*
 * A RelativeLayout that measures, lays out, draws and routes input for its children as if turned
 * by a multiple of 90 degrees against the screen.
 * OrientationConfig.diffOrientationWithScreen_Inverse turns mCurrentOrientation into a
 * quarter-turn count, and counts 0 to 3 are handled. When that count mod 2 is positive, width and
 * height are swapped for measure and layout. After each measure, rotateMeasureMent rebuilds
 * rotMatrix (screen to child frame) and invMatrix (child frame to screen). Touch and trackball
 * coordinates, drawing and invalidation rects are passed through these matrices.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class RotateRelativeLayout extends RelativeLayout {
    private int mCurrentOrientation = 0;
    /**
     * A pending orientation applied at the end of an animation; -1 means none is pending, and
     * setOrientation ignores -1.
     */
    private int mTempOrientation = -1;
    /**
     * Touches strictly inside the box from (0,0) to these bounds reach children unmapped; while
     * both are 0, the test in dispatchTouchEvent cannot pass and every touch is mapped.
     */
    private int mNoRotateRegionRight = 0;
    private int mNoRotateRegionDown = 0;
    /**
     * Maps on-screen points to the children's rotated frame.
     */
    private Matrix rotMatrix = new Matrix();
    /**
     * Inverse of rotMatrix: maps child-frame points and rects back to the screen.
     */
    private Matrix invMatrix = new Matrix();
    private RectF newRectF = new RectF();

    public RotateRelativeLayout(Context context) {
        super(context);
    }

    public RotateRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int diff = OrientationConfig.diffOrientationWithScreen_Inverse(mCurrentOrientation);

        // Odd quarter turns lay children out in a frame whose axes are swapped, so the bounds are
        // passed with x and y exchanged.
        if (diff % 2 > 0) {
            super.onLayout(changed, top, left, bottom, right);
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diff = OrientationConfig.diffOrientationWithScreen_Inverse(mCurrentOrientation);
        if (diff % 2 > 0) {
            // Children are measured against swapped specs, so they see the turned width and
            // height.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // Must follow super.onMeasure, because the matrices use the final measured size.
        rotateMeasureMent();
    }

    protected void rotateMeasureMent() {
        int diff = OrientationConfig.diffOrientationWithScreen_Inverse(mCurrentOrientation);

        if (diff % 2 > 0) {
            // Swaps the measured size back to on-screen size, so getMeasuredWidth and
            // getMeasuredHeight below are the screen width and height.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }

        rotMatrix.reset();
        switch (diff) {
            case 0:
                rotMatrix.setRotate(0);
                rotMatrix.postTranslate(0, 0);
                break;
            case 1:
                // Maps (x, y) to (H - y, x); on a 1080x1920 screen, the top-left (0, 0) lands at
                // (1920, 0) in a 1920x1080 child frame.
                rotMatrix.setRotate(90);
                rotMatrix.postTranslate(getMeasuredHeight(), 0);
                break;
            case 2:
                rotMatrix.setRotate(180);
                // Maps (x, y) to (W - x, H - y).
                rotMatrix.postTranslate(getMeasuredWidth(), getMeasuredHeight());
                break;
            case 3:
                rotMatrix.setRotate(270);
                // Maps (x, y) to (y, W - x).
                rotMatrix.postTranslate(0, getMeasuredWidth());
                break;
            // Any other count leaves the identity from reset.
            default:
                break;
        }

        // A fresh Matrix is assigned after each measure, and invert then overwrites it with the
        // inverse.
        invMatrix = new Matrix(rotMatrix);
        rotMatrix.invert(invMatrix);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // save and restore keep the inverse transform limited to the children's drawing.
        canvas.save();
        canvas.concat(this.invMatrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        boolean result = false;
        if (y > 0 && y < mNoRotateRegionDown && x > 0 && x < mNoRotateRegionRight) {
            result = super.dispatchTouchEvent(event);
        } else {
            float[] TouchPoint = new float[] { event.getX(), event.getY() };
            float originalX = event.getX();
            float originalY = event.getY();
            // Converts the screen point into the children's frame.
            rotMatrix.mapPoints(TouchPoint);
            // The event is changed in place for the children, then given back its original
            // location before this returns.
            event.setLocation(TouchPoint[0], TouchPoint[1]);
            result = super.dispatchTouchEvent(event);
            event.setLocation(originalX, originalY);
        }

        return result;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        int diff = OrientationConfig.diffOrientationWithScreen_Inverse(mCurrentOrientation);

        // Trackball values are relative motion, so they are only rotated, with no translation, and
        // the event keeps the rotated values.
        switch (diff) {
            case 0:
                event.setLocation(event.getX(), event.getY());
                break;
            case 1:
                event.setLocation(-event.getY(), event.getX());
                break;
            case 2:
                event.setLocation(-event.getX(), -event.getY());
                break;
            case 3:
                event.setLocation(event.getY(), -event.getX());
                break;
            default:
                break;
        }

        return super.dispatchTrackballEvent(event);
    }

    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect rect) {
        // Shifts the child's dirty rect by the offset in location, then maps it to the screen
        // frame, rounding outward so no partly covered pixel is missed.
        rect.offset(location[0], location[1]);

        newRectF.set(rect);
        invMatrix.mapRect(this.newRectF);
        this.newRectF.roundOut(rect);
        invalidate(rect);
        return super.invalidateChildInParent(location, rect);
    }

    /**
     * Stores the value only; it takes effect in onAnimationEnd.
     */
    public void setOrientationDelay(int val) {
        mTempOrientation = val;
    }

    public void setOrientation(int val) {
        // An unchanged value or -1 causes no relayout.
        if (mCurrentOrientation == val || val == -1) {
            return;
        }
        mCurrentOrientation = val;

        requestLayout();
        invalidate();
    }

    public int getOrientation() {
        return mCurrentOrientation;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // When nothing is pending this passes -1, which setOrientation ignores, yet a relayout and
        // redraw still follow.
        setOrientation(mTempOrientation);
        mTempOrientation = -1;
        requestLayout();
        invalidate();
    }
}
