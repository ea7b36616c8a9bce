/*
 * Covers two depth paths of the Dimension Plus screen. DepthPreprocessing turns a raw 1280 by 720
 * depth buffer into a smaller, filtered one-byte-a-pixel map. MatrixImageMergeSplit splits a saved
 * 3D photo into its JPEG and depth block. dimensionPlusFile builds such a file byte by byte, and
 * the split test uses it to show that a 100-byte depth block is accepted with a stored size of 10
 * by 10 and refused with 8 by 8.
 */
package com.htc.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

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
        // Only the low bytes are set, so column x gets x / 5. That gives 0 at the left edge,
        // rising to 255 at column 1279.
        for (int i = 0; i < 1280 * 720; i++) depth[2 * i] = (byte) (i % 1280 / 5);
        DepthPreprocessing pre = new DepthPreprocessing(RuntimeEnvironment.getApplication(), depth);
        // The input size is set before run, since the byte buffer alone carries no width or
        // height.
        pre.setInputDimension(1280, 720);
        byte[] fine = pre.run(0);
        assertNotNull(fine);
        // 1280 by 720 comes out as 320 by 180, a quarter in each direction, at one byte a pixel.
        assertEquals(320 * 180, fine.length);
        // Row 90 is the middle row of the 180-row output.
        int row = 90 * 320;
        // Output columns 10 and 300 map back to input columns near 40 and 1200, with depths about
        // 8 and 240. A filter that flattened the ramp would make them equal.
        assertTrue((fine[row + 10] & 0xff) != (fine[row + 300] & 0xff));
    }

    /** A 3D photo as the editor saves it: JPEG, depth tag, length, MD5 and plain depth, the stored depth size, signature. */
    public static File dimensionPlusFile(String name, int depthLength, int width, int height) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The image part is a blank 32 by 18 JPEG compressed at quality 90.
        Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] depth = new byte[depthLength];
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.write(jpeg.toByteArray());
            out.write(new byte[] {0x10, 0});
            // writeShort stores the length big-endian in two bytes, so depthLength has to fit in
            // 16 bits.
            out.writeShort(depth.length);
            // The MD5 is computed over exactly the depth bytes written right after it, so digest
            // and data agree.
            out.write(MessageDigest.getInstance("MD5").digest(depth));
            out.write(depth);
            // Width and then height follow the depth data as big-endian 32-bit values.
            out.writeInt(width);
            out.writeInt(height);
            out.write("htc\0twtp".getBytes("US-ASCII"));
        }
        return f;
    }

    @Test
    public void aDepthBlockThatFitsNeitherTheStoredNorTheDefaultSizeIsRefused() throws Exception {
        MatrixImageMergeSplit split = new MatrixImageMergeSplit();
        // The split succeeds because the 100 depth bytes match the stored 10 by 10 size.
        assertEquals(MatrixImageMergeSplit.ErrorMessage.NO_ERROR,
                split.splitImage(dimensionPlusFile("3d.jpg", 100, 10, 10).getPath(), null));
        // The depth width reported is the stored width, 10.
        assertEquals(10, split.getDepthWidth());
        // 8 by 8 is 64 pixels, which 100 bytes do not match, so the same layout is refused as a
        // read error.
        assertEquals(MatrixImageMergeSplit.ErrorMessage.READFILE_ERROR,
                new MatrixImageMergeSplit().splitImage(dimensionPlusFile("3d.jpg", 100, 8, 8).getPath(), null));
    }
}
