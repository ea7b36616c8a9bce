package com.htc.facefusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The face-fusion engine as the face fusion screen drives it: detect faces on both photos, then fuse. */
@RunWith(RobolectricTestRunner.class)
public class FaceFusionEngineTest {

    @Test
    public void photosWithoutFacesAreNotFused() {
        FaceFusionEngine engine = new FaceFusionEngine(RuntimeEnvironment.getApplication());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        assertNull(engine.setSrcImage(photo));
        assertNull(engine.setDstImage(photo));
        assertEquals(-1, engine.startFaceFusion(0, 0, 640, 480));
        engine.finish();
    }

    @Test
    public void missingAndOversizedPhotosAreRefused() {
        FaceFusionEngine engine = new FaceFusionEngine(RuntimeEnvironment.getApplication());
        FaceFusionEngine.FaceInfo none = engine.setSrcImage(null);
        assertEquals(none.FACE_FUSION_NULL_IMAGE, none.mErrorCode);
        FaceFusionEngine.FaceInfo tooWide = engine.setDstImage(Bitmap.createBitmap(4097, 1, Bitmap.Config.ARGB_8888));
        assertEquals(tooWide.FACE_FUSION_INVALID_SIZE, tooWide.mErrorCode);
    }
}
