/*
 * Holds the inputs for one face color mapping job: source and destination faces as FaceImageTask
 * entries, the skin profile for each, a flag asking for a mask bitmap, and the listener to notify.
 * All six fields are final and set once in the constructor. Getters return the stored references
 * as they are, so a profile or face changed elsewhere is seen here too.
 */
package com.htc.media.face.task;

import com.htc.media.face.CLSkinProfile;
import com.htc.media.face.FaceColorShifterListener;

public class CreateFaceColorMappingInfoTask extends Task {

    private final FaceImageTask mSourceFaceInfo;
    private final FaceImageTask mDestinationFaceInfo;
    private final FaceColorShifterListener mTaskListener;
    private final CLSkinProfile mSourceFaceProfile;
    private final CLSkinProfile mDestinationFaceProfile;
    private final boolean mCreateBitmap;

    public CreateFaceColorMappingInfoTask(FaceImageTask sourceFaceInfo, FaceImageTask destinationFaceInfo,
                                          CLSkinProfile srcFaceProfile, CLSkinProfile dstFaceProfile,
                                          boolean createBitmap, FaceColorShifterListener listener) {
        mSourceFaceInfo = sourceFaceInfo;
        mDestinationFaceInfo = destinationFaceInfo;
        mSourceFaceProfile = srcFaceProfile;
        mDestinationFaceProfile = dstFaceProfile;
        mCreateBitmap = createBitmap;
        mTaskListener = listener;
    }

    public FaceImageTask getSourceFaceInfo() {
        return mSourceFaceInfo;
    }

    @Override
    public FaceColorShifterListener getListener() {
        return mTaskListener;
    }

    public CLSkinProfile getSourceFaceProfile() {
        return mSourceFaceProfile;
    }

    public CLSkinProfile getDestinationFaceProfile() {
        return mDestinationFaceProfile;
    }

    /**
     * Returns the createBitmap constructor argument; the getter's name and the field's name
     * differ, but they hold the same value.
     */
    public boolean isCreateFaceMask() {
        return mCreateBitmap;
    }

}
