package com.ixdadex.okao;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Face and face-parts detection on a gray frame, in the order the engine is driven. */
@RunWith(RobolectricTestRunner.class) // the JNI library is loaded once per JVM, by the sandbox that other tests load it in
public class FaceDetectionTest {
    @Test
    public void blankFrameHasNoFaceAndNoParts() {
        FaceDetection detection = FaceDetection.createFaceDetection();
        FaceDetectionResult result = FaceDetectionResult.createFaceDetectionResult(10, 0);
        assertEquals(0, detection.setFaceSizeRange(20, 200));
        assertEquals(0, detection.faceDetection(new byte[64 * 48], 64, 48, 0, result));
        Int count = new Int();
        count.setIntValue(-1);
        assertEquals(0, result.getFaceCount(count));
        assertEquals(0, count.getIntValue());

        FacePartsDetection parts = FacePartsDetection.createFacePartDetection();
        FacePartsDetectionResult partsResult = FacePartsDetectionResult.createFacePartsDetectionResult();
        assertEquals(-4, parts.setPtPosition(result, 0));
        assertEquals(-4, parts.PT_DetectPoint(new byte[64 * 48], 64, 48, partsResult));
        Point eye = new Point();
        assertEquals(0, partsResult.getPoint(FacePartsDetection.PT_POINT_LEFT_EYE, eye, new Int()));
        assertEquals(FacePartsDetection.FEATURE_NO_POINT, eye.x);

        assertEquals(0, partsResult.deleteFacePartsDetectionResult());
        assertEquals(0, parts.PT_DeleteHandle());
        assertEquals(0, result.deleteFaceDetectionResult());
        assertEquals(0, detection.deleteDetection());
    }

    @Test
    public void deletedOrMissingObjectsAreRefused() {
        FaceDetection detection = FaceDetection.createFaceDetection();
        assertEquals(-7, detection.faceDetection(new byte[16], 4, 4, 0, null));
        assertEquals(-3, detection.setFaceSizeRange(50, 10));
        assertEquals(0, detection.deleteDetection());
        assertEquals(-7, detection.deleteDetection());
        FaceDetectionResult result = FaceDetectionResult.createFaceDetectionResult(1, 0);
        assertEquals(0, result.deleteFaceDetectionResult());
        assertEquals(-7, result.deleteFaceDetectionResult());
    }
}
