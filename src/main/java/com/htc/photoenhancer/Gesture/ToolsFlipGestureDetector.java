/*
 * Turns one-finger drags into flip angles. The first clear drag direction locks the horizontal or
 * vertical axis, and later moves add to that axis's angle. On release, both angles snap to 0 or
 * 180 degrees. The angles carry over between gestures; only the locked direction resets on
 * release.
 */
package com.htc.photoenhancer.Gesture;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.htc.photoenhancer.Gesture.Gesture.IToolsFlipGesture;
import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;

class ToolsFlipGestureDetector extends ToolsGestureDetector<IToolsFlipGesture> implements IToolsFlipGesture {
    private Resources mResources;
    private FlipDirection mDirection = FlipDirection.FLIP_UNKNOWN;
    private float mAngleH, mAngleV;

    protected ToolsFlipGestureDetector(Context context, IGestureListener<IToolsFlipGesture> listener) {
        super(listener);
        mResources = context.getResources();
    }

    @Override
    public boolean isInProgress() {
        return super.isInProgress();
    }

    @Override
    public float getFlipAngleX() {
        return mAngleH;
    }

    @Override
    public float getFlipAngleY() {
        return mAngleV;
    }

    @Override
    protected void onActionDown(float x, float y) {
        // NOOP
    }

    @Override
    protected void onActionMove(float x, float y) {
        // These are deltas from the previous event's position, because the base class updates
        // mLastX and mLastY only after this method returns.
        float dx = x - mLastX;
        float dy = y - mLastY;

        // fix the shaking during the orientation judgment
        if (mDirection != FlipDirection.FLIP_UNKNOWN && (Math.abs(mAngleH) < 18.F || (mAngleH > 162.F && mAngleH < 198.F))) {
            if (Math.abs(mAngleV) < 18.F || (mAngleV > 162.F && mAngleV < 198.F)) {
                int noiseThreshold = 8;
                float tempX = Math.abs(x - mStartX);
                float tempY = Math.abs(y - mStartY);
                if (tempX > noiseThreshold || tempY > noiseThreshold) {
                    if (tempX > tempY && mDirection != FlipDirection.FLIP_HORIZONTAL) {
                        Log.d("ToolsFlipGestureDetector", "reset mFlipDirection; mAngleH: " + mAngleH + ", mAngleV: " + mAngleV);
                        mDirection = FlipDirection.FLIP_UNKNOWN;
                        if (Math.abs(mAngleV) <= 18.F) {
                            mAngleV = 0.F;
                        } else if (mAngleV >= 162.F && mAngleV < 198.F) {
                            mAngleV = 180.F;
                        }
                        endGesture(this);
                    }

                    if (mDirection == FlipDirection.FLIP_UNKNOWN) {
                        Log.d("ToolsFlipGestureDetector", "reset mFlipDirection; tempX: " + tempX + ", tempY: " + tempY + ", mAngleH:" + mAngleH + ", mAngleV:" + mAngleV);
                    }
                }
            }
        }

        switch (mDirection) {
        case FLIP_HORIZONTAL:
            // A drag across the full screen width adds 360 degrees; on a 1080-pixel-wide screen a
            // 30-pixel move adds 10.
            mAngleH += dx * 360.F / mResources.getDisplayMetrics().widthPixels;
            continueGesture(this);
            break;
        case FLIP_VERTICAL:
            mAngleV += dy * 360.F / mResources.getDisplayMetrics().heightPixels;
            continueGesture(this);
            break;
        default:
            dx = Math.abs(x - mStartX);
            dy = Math.abs(y - mStartY);

            int noiseThreshold = 8;
            // A direction locks only once the total displacements differ by more than 8 pixels;
            // for example, 20 and 5 differ by 15 and pick horizontal. The begin callback is sent
            // only at that point.
            if (Math.abs(dx - dy) <= noiseThreshold) {
                mDirection = FlipDirection.FLIP_UNKNOWN;
            } else {
                mDirection = (dx > dy ? FlipDirection.FLIP_HORIZONTAL : FlipDirection.FLIP_VERTICAL);
                beginGesture(this);
            }

            if (mDirection != FlipDirection.FLIP_UNKNOWN) {
                Log.d("ToolsFlipGestureDetector", "dx: " + dx + ", dy: " + dy + ", mDirection: " + mDirection);
            }
        }
    }

    @Override
    protected void onActionUp(float x, float y) {
        mAngleH = calLandingAngle(mAngleH);
        mAngleV = calLandingAngle(mAngleV);
        mDirection = FlipDirection.FLIP_UNKNOWN;
        endGesture(this);
    }

    /**
     * Truncates to int, rounds to the nearest multiple of 180 and then keeps its parity: 100 gives
     * 180, 370 gives 0 and -200 gives 180.
     */
    private float calLandingAngle(float anglef) {
        int angle = (int) anglef;
        int nrad = (angle / 180);
        if (Math.abs(angle % 180) > 90) {
            nrad++;
        }
        nrad = (nrad & 0x1);
        return (nrad == 0 ? 0 : 180);
    }
}
