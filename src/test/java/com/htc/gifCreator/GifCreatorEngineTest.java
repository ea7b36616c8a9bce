package com.htc.gifCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GIF maker saves the frames as the photo editor's GIF screen hands them over (RGBA). */
@RunWith(RobolectricTestRunner.class)
public class GifCreatorEngineTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] solid(int w, int h, int r, int g, int b) {
        byte[] px = new byte[w * h * 4];
        for (int i = 0; i < w * h; i++) {
            px[i * 4] = (byte) r; px[i * 4 + 1] = (byte) g; px[i * 4 + 2] = (byte) b; px[i * 4 + 3] = (byte) 255;
        }
        return px;
    }

    @Test
    public void framesBecomeAnAnimatedGif() throws Exception {
        File gif = new File(folder.getRoot(), "out.gif");
        byte[][] frames = { solid(300, 2, 255, 0, 0), solid(300, 2, 0, 0, 255) };
        assertTrue(new GifCreatorEngine().gifFileCreate(frames, 300, 2, 2, gif.getPath(), 0.1f));

        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
            assertEquals(0xFFFF0000, reader.read(0).getRGB(299, 1));
            assertEquals(0xFF0000FF, reader.read(1).getRGB(0, 0));
        }
    }

    @Test
    public void shortFrameOrBadPathFails() {
        GifCreatorEngine engine = new GifCreatorEngine();
        assertFalse(engine.gifFileCreate(new byte[][] { new byte[4] }, 2, 2, 1, folder.getRoot() + "/a.gif", 0.1f));
        assertFalse(engine.gifFileCreate(new byte[][] { solid(2, 2, 0, 0, 0) }, 2, 2, 1, "/no/such/dir/a.gif", 0.1f));
    }
}
