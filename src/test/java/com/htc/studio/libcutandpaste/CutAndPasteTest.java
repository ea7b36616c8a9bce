package com.htc.studio.libcutandpaste;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stroke selects part of the photo, which is then cut out, as on the cut-and-paste screen. */
@RunWith(RobolectricTestRunner.class)
public class CutAndPasteTest {
    private static byte[] photo(int w, int h) {
        byte[] px = new byte[w * h * 4];
        for (int i = 0; i < w * h; i++) { px[i * 4] = (byte) 200; px[i * 4 + 3] = (byte) 255; }
        return px;
    }

    @Test
    public void strokeSelectionIsCutOut() {
        CutAndPaste engine = new CutAndPaste();
        engine.SetOriSource(photo(40, 20), 40, 20, null, 40, 20);
        engine.SetDisplayWH(20, 10);
        engine.DoSegmentation();
        assertEquals(0, engine.SelectionContrains(new Point[] { new Point(10, 5) }, CutAndPaste.OperationType.OP_ADD, 4f));
        engine.SetCutImageofRatioImage(true, false, false);
        ImageArray cut = engine.GetCutImage();
        assertEquals(5, cut.imgW);
        assertEquals(5, cut.imgH);
        assertEquals(8, cut.bBoxX0);
        assertEquals(3, cut.bBoxY0);
        assertEquals((byte) 200, cut.imgByte[(2 * 5 + 2) * 4]);
        assertEquals((byte) 255, cut.imgByte[(2 * 5 + 2) * 4 + 3]);
        assertEquals(0, cut.imgByte[3]);

        engine.SelectionContrains(new Point[] { new Point(10, 5) }, CutAndPaste.OperationType.OP_DELETE, 4f);
        engine.SetCutImageofRatioImage(true, false, false);
        assertEquals(0, engine.GetCutImage().imgW);
        engine.Release();
    }

    @Test
    public void strokeBeforeDisplaySizeFails() {
        CutAndPaste engine = new CutAndPaste();
        assertEquals(-1, engine.SelectionContrains(new Point[] { new Point(1, 1) }, CutAndPaste.OperationType.OP_ADD, 1f));
        engine.Release();
    }
}
