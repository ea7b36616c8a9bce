package com.htc.studio.libtimebreakin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A burst of a moving subject becomes one picture with the chosen moments, as in TimeBreakin. */
@RunWith(RobolectricTestRunner.class)
public class TimeBreakinTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A white 8x8 frame with a black dot at column x. */
    private String frame(int x) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(x, 4, Color.BLACK);
        File f = folder.newFile("burst" + x + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    @Test
    public void selectedMomentsAreCompositedOverTheBackground() throws Exception {
        TimeBreakin engine = new TimeBreakin(false);
        int session = engine.initialize(8, 8);
        engine.useGPUWarping(false);
        engine.setThresholdForAlignemnet(20.0, 50.0);
        List<String> burst = Arrays.asList(frame(1), frame(4), frame(6));
        FrameInfo candidates = engine.setFrames(session, burst, Arrays.asList(0, 1, 2), new ArrayList<Integer>());
        assertEquals(StudioErrorCode.NO_ERROR, candidates.error);
        assertEquals(Arrays.asList(0, 1), candidates.frames);

        Bitmap result = engine.timeBreakin(session, Arrays.asList(0, 1), false);
        assertNotEquals(Color.WHITE, result.getPixel(1, 4));
        assertNotEquals(Color.WHITE, result.getPixel(4, 4));
        assertEquals(Color.WHITE, result.getPixel(6, 4));
        assertEquals(Color.WHITE, result.getPixel(0, 0));
        assertEquals(Arrays.asList(0, 1), engine.estimateBestChoice(session).bestChoise);
        engine.finish(session);
    }

    @Test
    public void mustHaveFrameThatCannotBeReadIsReported() throws Exception {
        TimeBreakin engine = new TimeBreakin(false);
        int session = engine.initialize(8, 8);
        List<String> burst = Arrays.asList(frame(1), folder.getRoot() + "/missing.png");
        assertEquals(StudioErrorCode.ALIGNMENT_FAIL, engine.setFrames(session, burst, null, Arrays.asList(1)).error);
        engine.finish(session);
    }
}
