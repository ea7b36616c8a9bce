/*
 * Carries one skin profile and the listener to notify. It only stores and returns both references;
 * it releases nothing itself.
 */
package com.htc.media.face.task;

import com.htc.media.face.CLSkinProfile;
import com.htc.media.face.FaceColorShifterListener;

public class ReleaseCLFaceProfileTask extends Task {

    private final CLSkinProfile mFaceProfile;
    private final FaceColorShifterListener mFaceColorShifterListener;

    public ReleaseCLFaceProfileTask(CLSkinProfile faceProfile, FaceColorShifterListener listener) {
        mFaceProfile = faceProfile;
        mFaceColorShifterListener = listener;
    }

    @Override
    public FaceColorShifterListener getListener() {
        return mFaceColorShifterListener;
    }

    public CLSkinProfile getFaceProfile() {
        return mFaceProfile;
    }

}
