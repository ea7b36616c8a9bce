package com.htc.facefusion;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Face fusion looks for usable faces in each photo before it blends them. */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectionLibTest {
    @Test
    public void photoWithoutFacesHasNoValidFace() {
        FaceDetectionLib.FaceData data = FaceDetectionLib.getValidFaceDetectionResult(
                Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        assertEquals(0, data.mNumOfFace);
        assertEquals(FaceDetectionLib.NO_VALID_FACE, data.mImageErrorCode);
    }

    @Test
    public void missingPhotoFailsToOpen() {
        assertEquals(FaceDetectionLib.IMAGE_OPEN_FAIL, FaceDetectionLib.getFaceDetectionResult(null).mImageErrorCode);
    }
}
