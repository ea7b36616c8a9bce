package com.htc.photoenhancer.Gesture;

import com.htc.photoenhancer.Gesture.GestureInfo.GestureInfoBase;

/** A listener registered with GestureControlManager: each gesture step and the gesture's end. */
public interface GestureControlCallback {
    void OnUpdate(GestureInfoBase gestureInfo);

    void OnFinished(GestureInfoBase gestureInfo);
}
