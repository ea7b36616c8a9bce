package com.htc.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Dimension Plus screen cleans the camera's depth map before building its 3D mesh. */
@RunWith(RobolectricTestRunner.class)
public class DepthPreprocessingTest {
    @Test
    public void depthMapIsDownsampledAndFiltered() {
        // 10-bit depth, two bytes a pixel (low byte first), rising from left to right
        byte[] depth = new byte[1280 * 720 * 2];
        for (int i = 0; i < 1280 * 720; i++) depth[2 * i] = (byte) (i % 1280 / 5);
        DepthPreprocessing pre = new DepthPreprocessing(RuntimeEnvironment.getApplication(), depth);
        pre.setInputDimension(1280, 720);
        byte[] fine = pre.run(0);
        assertNotNull(fine);
        assertEquals(320 * 180, fine.length);
        int row = 90 * 320;
        assertTrue((fine[row + 10] & 0xff) != (fine[row + 300] & 0xff));
    }
}
