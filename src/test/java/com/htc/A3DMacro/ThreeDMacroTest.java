/*
 * Tests ThreeDMacro and Mesh3DRender against photo files made on the fly. A small JPEG is followed
 * by a depth block with an MD5 digest and by the depth map's size. The tests check that parsing
 * gives back the depth bytes and size, that the OBJ export writes vertices and 1-based faces, and
 * that the renderer builds a mesh and draws a frame. A bad digest must make parsing fail.
 */
package com.htc.A3DMacro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.htc.A3DMacro.macrorender.InputSurface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The exporter reads a macro photo's depth and writes it out as a mesh. */
@RunWith(RobolectricTestRunner.class)
public class ThreeDMacroTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The file is the JPEG, then six header bytes ending in the depth length as one byte (so only
     * depth arrays under 256 bytes fit), the MD5 of the depth, the depth bytes, width and height
     * as four-byte big-endian ints, and an eight-byte trailer.
     */
    private String merged(byte[] depth, int w, int h, boolean badChecksum) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap photo = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.write(new byte[] { (byte) 0xFF, (byte) 0xD9, 0x10, 0x00, 0, (byte) depth.length });
        byte[] md5 = MessageDigest.getInstance("MD5").digest(depth);
        // Flips one bit of the digest so it no longer matches the depth bytes;
        // wrongChecksumIsRejected relies on this.
        if (badChecksum) md5[3] ^= 1;
        out.write(md5);
        out.write(depth);
        out.write(new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 0x68, 0x74, 0x63, 0x00, 0x74, 0x77, 0x74, 0x70 });
        File f = folder.newFile();
        try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(out.toByteArray()); }
        return f.getPath();
    }

    @Test
    public void depthIsReadAndExportedAsObj() throws Exception {
        byte[] depth = { 1, 2, 3, 4, 5, 6 };
        ThreeDMacro macro = new ThreeDMacro(merged(depth, 3, 2, false));
        macro.parseDepthData();
        assertEquals(3, macro.getDepthWidth());
        assertEquals(2, macro.getDepthHeight());
        assertArrayEquals(depth, macro.getRawDepthData());

        // Three vertices of six floats each; the second begins 1, 0, 0, which gives the checked
        // "v" line.
        float[] vertices = { 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 0, 1 };
        String obj = ThreeDMacro.exportDepthToObj(vertices, new short[] { 0, 1, 2 }, "photo.jpg", folder.getRoot().getPath() + "/");
        String text = new String(Files.readAllBytes(new File(obj).toPath()));
        // x stays as it is and y and z are negated, so the zeros print as -0.000000.
        assertTrue(text.contains("v 1.000000 -0.000000 -0.000000"));
        // The 0-based indices 0, 1, 2 are written 1-based, each with a texture index equal to its
        // vertex index.
        assertTrue(text.contains("f 1/1 2/2 3/3"));
    }

    @Test
    public void macroPhotoIsRenderedAsMeshFromMovingCamera() throws Exception {
        String path = merged(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, 4, 3, false);
        // Gives the renderer a current GL context on an off-screen surface before it is created.
        InputSurface surface = new InputSurface(new Surface(new SurfaceTexture(16)));
        surface.makeCurrent();
        Mesh3DRender render = new Mesh3DRender(path);
        Mesh3DRender.DepthData mesh = render.getExportDepthData();
        // A 4 by 3 depth map gives 12 vertices of six floats: 72.
        assertEquals(4 * 3 * 6, mesh.vertexBuffer.length);
        // A 4 by 3 grid has 3 by 2 cells, each with two triangles of three indices: 36.
        assertEquals(3 * 2 * 2 * 3, mesh.indexBuffer.length);
        render.transform(0.2f, 0f);
        Bitmap frame = surface.readPixels(8, 6);
        assertEquals(8, frame.getWidth());
        assertTrue(surface.swapBuffers());
        surface.release();
    }

    @Test(expected = RuntimeException.class)
    public void wrongChecksumIsRejected() throws Exception {
        new ThreeDMacro(merged(new byte[] { 1, 2, 3, 4, 5, 6 }, 3, 2, true)).parseDepthData();
    }
}
