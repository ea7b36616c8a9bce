/*
 * Lays out, draws and routes input for its children as if they sat in a frame turned by a multiple
 * of 90 degrees, the turn coming from OrientationConfig applied to mCurrentOrientation. Measuring
 * and layout swap the axes for odd turns. rotateMeasureMent then builds a forward matrix for
 * touches and its inverse for drawing and dirty regions. A new orientation applies at once through
 * setOrientation, or through setOrientationDelay once the view animation ends.
 */
package com.htc.drawingboard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.htc.drawingboard.util.OrientationConfig;

/*
 * This class will do the rotation itself
 * and return the correct X and Y when querying getX and getY
 */

public class RotateRelativeLayout extends RelativeLayout {
    private int mCurrentOrientation=0;
    /**
     * -1 means no orientation is waiting for onAnimationEnd.
     */
    private int mTempOrientation=-1;

    /**
     * Touches strictly inside the box from (0,0) to these bounds skip mapping; at zero no point is
     * inside.
     */
    private int mNoRotateRegionRight=0;
    private int mNoRotateRegionDown=0;

    /**
     * rotMatrix maps this view's coordinates into the children's turned frame; invMatrix maps
     * back. Both are rebuilt on each measure.
     */
    private Matrix rotMatrix=new Matrix();
    private Matrix invMatrix=new Matrix();
    private RectF newRectF = new RectF();

    public RotateRelativeLayout(Context context) {
        super(context);

    }

    public RotateRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int orientation = OrientationConfig.diffOrientationWithScreen_Inverse(mCurrentOrientation);
        // An odd turn lays the children out in a box with swapped axes: l=0, t=0, r=1080, b=1920
        // becomes a 1920-wide, 1080-tall box.
        if(orientation %2>0)
            super.onLayout(changed,t,l,b,r);
        else
            super.onLayout(changed,l,t,r,b);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int orientation = OrientationConfig.diffOrientationWithScreen_Inverse(mCurrentOrientation);
        if(orientation %2>0)
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children were measured against the swapped specs; this swaps the measured size back and
        // rebuilds both matrices from it.
        rotateMeasureMent();
    }

    protected void rotateMeasureMent()
    {
        int orientation = OrientationConfig.diffOrientationWithScreen_Inverse(mCurrentOrientation);
        if(orientation %2>0)
           setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth() );

        rotMatrix.reset();
        // A turn outside 0–3 leaves rotMatrix at the identity set by reset.
        switch(orientation) {
        case 0:
            rotMatrix.setRotate(0);
            rotMatrix.postTranslate(0, 0);
            break;
        case 1:
            rotMatrix.setRotate(90);
            // Rotating 90 sends (x,y) to (-y,x), and adding the height brings x back into range:
            // with a measured size of 1080x1920, the point (100,200) becomes (1720,100).
            rotMatrix.postTranslate(getMeasuredHeight(), 0);
            break;
        case 2:
            rotMatrix.setRotate(180);
            rotMatrix.postTranslate(getMeasuredWidth(), getMeasuredHeight());
            break;
        case 3:
            rotMatrix.setRotate(270);
            // Rotating 270 sends (x,y) to (y,-x), so the width shift gives (y, width-x).
            rotMatrix.postTranslate(0, getMeasuredWidth());
            break;
        }
        // Copying first gives invMatrix a fresh object; invert then overwrites it with the inverse
        // that dispatchDraw and invalidateChildInParent read.
        invMatrix = new Matrix(rotMatrix);
        rotMatrix.invert(invMatrix);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Children draw in the turned frame; the inverse brings their output onto this view's
        // canvas, and save/restore keeps it off later drawing.
        canvas.concat(invMatrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        if(y>0 && y<mNoRotateRegionDown && x>0 && x<mNoRotateRegionRight)
            return super.dispatchTouchEvent(ev);
        else {
            float[] points = {ev.getX(), ev.getY()};
            // Moves the view-space touch into the children's frame before they hit-test it.
            rotMatrix.mapPoints(points);
            float x0 = ev.getX(), y0 = ev.getY();
            ev.setLocation(points[0], points[1]);
            boolean result = super.dispatchTouchEvent(ev);
            // The parent gets the event back at its own location.
            ev.setLocation(x0, y0);
            return result;
        }
    }


    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        // Trackball motion is relative, so only the rotation part is applied, with no translation.
        int orientation = OrientationConfig.diffOrientationWithScreen_Inverse(mCurrentOrientation);
        switch(orientation) {
        case 0:
            ev.setLocation(ev.getX(), ev.getY());
            break;
        case 1:
            ev.setLocation(-ev.getY(), ev.getX());
            break;
        case 2:
            ev.setLocation(-ev.getX(), -ev.getY());
            break;
        case 3:
            ev.setLocation(ev.getY(), -ev.getX());
            break;
        }
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
        // The dirty rect arrives relative to the child at location; after offsetting, it is mapped
        // through invMatrix into this view's space and rounded outward so partly covered pixels
        // redraw.
        dirty.offset(location[0], location[1]);
        newRectF.set(dirty);
        invMatrix.mapRect(newRectF);
        newRectF.roundOut(dirty);
        invalidate(dirty);
        return super.invalidateChildInParent(location, dirty);
    }

    public void setOrientationDelay(int orientation) {
        mTempOrientation = orientation;
    }

    public void setOrientation(int orientation) {
        // -1 means the orientation is unspecified
        if(mCurrentOrientation != orientation && orientation != -1) {
            // -1 and the current value are both ignored; requestLayout reruns onMeasure, which
            // rebuilds the matrices.
            mCurrentOrientation = orientation;
            requestLayout();
            invalidate();
        }
    }

    public int getOrientation() {
        return mCurrentOrientation;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // With nothing pending, mTempOrientation is -1, which setOrientation ignores; layout and
        // redraw are still requested.
        setOrientation(mTempOrientation);
        mTempOrientation = -1;
        requestLayout();
        invalidate();
    }

}
