package com.htc.photoenhancer.Gesture;

import com.htc.photoenhancer.Gesture.GestureInfo.GestureInfoBase;

/** Told by GestureTrackingListener of each gesture step and of the gesture's end. */
public interface GestureTrackingCallback {
    void onMovingUpdate(GestureInfoBase gestureInfo);

    void onGestureFinished(GestureInfoBase gestureInfo);
}
