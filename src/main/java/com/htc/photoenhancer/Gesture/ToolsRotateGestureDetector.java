/*
 * Rotates the image by a drag around the screen centre. Each move takes the angle held at
 * touch-down, subtracts the signed angle swept from the down point to the current point about that
 * centre, and bounds the result. Release snaps the angle to a multiple of 90 degrees. Subclasses
 * change the bounding and the snapping through the two protected hooks.
 */
package com.htc.photoenhancer.Gesture;

import android.content.Context;

import com.htc.photoenhancer.Gesture.Gesture.IToolsRotateStraightenGesture;
import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;

class ToolsRotateGestureDetector extends ToolsGestureDetector<IToolsRotateStraightenGesture> implements IToolsRotateStraightenGesture {
    private float mAngleRotate = 0, mPrevAngleRotate = 0;
    private int mHalfWidth, mHalfHeight;

    ToolsRotateGestureDetector(Context context, IGestureListener<IToolsRotateStraightenGesture> actionListener) {
        super(actionListener);
        // The centre is half the display size, not half the view's size.
        mHalfWidth = context.getResources().getDisplayMetrics().widthPixels >> 1;
        mHalfHeight = context.getResources().getDisplayMetrics().heightPixels >> 1;
    }

    @Override
    public boolean isInProgress() {
        return super.isInProgress();
    }

    @Override
    public float getRotateAngle() {
        return mAngleRotate;
    }

    @Override
    protected void onActionDown(float x, float y) {
        mPrevAngleRotate = mAngleRotate;
        beginGesture(this);
    }

    @Override
    protected void onActionMove(float x, float y) {
        // The angle is measured against the down point, so each move recomputes the total rather
        // than adding a delta.
        mAngleRotate = mPrevAngleRotate - getAngle3pt(mStartX, mStartY, x, y, mHalfWidth, mHalfHeight);
        mAngleRotate = checkBoundary(mAngleRotate);
        continueGesture(this);
    }

    @Override
    protected void onActionUp(float x, float y) {
        updateLandingAngle();
        endGesture(this);
    }

    protected float checkBoundary(float angle) {
        // Java's remainder keeps the sign, so the result lies strictly between -360 and 360.
        return angle % 360.0f;
    }

    protected void updateLandingAngle() {
        mAngleRotate %= 360;
        if (mAngleRotate < 0) {
            mAngleRotate += 360;
        }
        // After normalising to 0..360, rounds to the nearest quarter turn. For example, -50
        // becomes 310, and (310 + 45) / 90 = 3 gives 270; 350 gives 360.
        int qrad = (((int) mAngleRotate + 45) / 90);
        mAngleRotate = qrad * 90;
    }

    /**
     * calculate the angle between 2 vectors(P1->O and P2->O) by computing its inner product and outer product. The result is then transformed into
     * degree and return the value.
     */
    private float getAngle3pt(float pt1_x, float pt1_y, float pt2_x, float pt2_y, float center_x, float center_y) {
        double vec1_x = (double) center_x - pt1_x;
        double vec1_y = (double) center_y - pt1_y;
        double vec2_x = (double) center_x - pt2_x;
        double vec2_y = (double) center_y - pt2_y;

        double s = vec1_x * vec2_x + vec1_y * vec2_y; // Dot product
        double t = vec1_x * vec2_y - vec1_y * vec2_x; // z-component of the cross
                                                      // product
        final double angle = Math.atan2(t, s) * 57.2957795130823208;
        return (float) angle;
    }
}
