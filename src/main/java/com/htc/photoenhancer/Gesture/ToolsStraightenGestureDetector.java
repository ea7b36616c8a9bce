/*
 * Reuses the rotation drag but clamps the angle to -30..30 degrees and leaves it where released,
 * because the landing hook is empty.
 */
package com.htc.photoenhancer.Gesture;

import android.content.Context;

import com.htc.photoenhancer.Gesture.Gesture.IToolsRotateStraightenGesture;
import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;

class ToolsStraightenGestureDetector extends ToolsRotateGestureDetector {

    ToolsStraightenGestureDetector(Context context,
        IGestureListener<IToolsRotateStraightenGesture> actionListener) {
        super(context, actionListener);
    }

    @Override
    protected float checkBoundary(float angle) {
        // A drag past the limit pins the angle; for example, 42 becomes 30.
        if (angle > 30) {
            angle = 30.f;
        } else if (angle < -30) {
            angle = -30.f;
        }
        return angle;
    }

    @Override
    protected void updateLandingAngle() {
    }
}
