package com.htc.fractal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The prism effect driven as the prismatic editor's renderer drives it. */
@RunWith(RobolectricTestRunner.class)
public class PrismEffectTest {
    @Test
    public void prismRendersAndSavesAFrame() {
        PrismEffect effect = new PrismEffect(RuntimeEnvironment.getApplication());
        assertTrue(effect.setSrcImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(0, effect.startPrismEffect(1080, 1920));
        effect.setPrismMaskImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        effect.setImageSaturation(0.5f);
        effect.drawFrame();
        assertTrue(effect.moveImage(0.1f, 0.2f));
        ByteBuffer frame = ByteBuffer.allocateDirect(40 * 30 * 4);
        effect.saveFrame(frame, 40, 30);
        effect.finish();
    }

    @Test
    public void missingOrOversizedSourceAndBusyMaskAreRefused() {
        PrismEffect effect = new PrismEffect(RuntimeEnvironment.getApplication());
        assertEquals(-1, effect.startPrismEffect(100, 100));
        assertFalse(effect.setSrcImage(Bitmap.createBitmap(5000, 2, Bitmap.Config.ARGB_8888)));
        Bitmap mask = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertTrue(effect.loadTempMask(mask));
        assertFalse(effect.loadTempMask(mask));
    }
}
