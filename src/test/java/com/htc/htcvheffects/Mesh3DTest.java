/*
 * Checks Mesh3D.resolveDepth against files built by mergedFile. A checked block holds a JPEG, a
 * tag, a two-byte length, the MD5 of the depth bytes, the depth itself, width, height and a
 * trailing signature. A block whose checksum matches gives a grid mesh. A corrupted checksum gives
 * a flat quad.
 */
package com.htc.htcvheffects;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 3D cut reads the depth a macro photo carries and builds its mesh from it. */
@RunWith(RobolectricTestRunner.class)
public class Mesh3DTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A JPEG followed by FF D9, tag 10 00, length, MD5, depth, width, height and signature. */
    private String mergedFile(byte[] depth, int w, int h, boolean badChecksum) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length is written as two big-endian bytes, so 12 depth bytes give 0x00 0x0C, and
        // more than 65535 bytes would not fit.
        out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9, 0x10, 0x00,
                (byte) (depth.length >> 8), (byte) depth.length });
        byte[] md5 = MessageDigest.getInstance("MD5").digest(depth);
        // Flipping the lowest bit of the first digest byte is enough to break the match.
        if (badChecksum) md5[0] ^= 1;
        out.write(md5);
        out.write(depth);
        // Width and height are four big-endian bytes with only the low byte set, so values above
        // 255 would be cut.
        out.write(new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h });
        out.write(new byte[] { 0x68, 0x74, 0x63, 0x00, 0x74, 0x77, 0x74, 0x70 });
        File f = folder.newFile();
        try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(out.toByteArray()); }
        return f.getPath();
    }

    @Test
    public void depthOfMacroPhotoBecomesMesh() throws Exception {
        byte[] depth = { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120 };
        Mesh3D.MeshDepthData mesh = Mesh3D.resolveDepth(mergedFile(depth, 4, 3, false));
        assertEquals(1.0f, mesh.depthQuality, 0f);
        // A 4 × 3 grid has 12 vertices at 6 values each, so the buffer holds 72.
        assertEquals(4 * 3 * 6, mesh.vertexBuffer.capacity());
        // 3 × 2 cells, 2 triangles per cell and 3 indices per triangle give 36 indices.
        assertEquals(3 * 2 * 2 * 3, mesh.indexBuffer.capacity());
    }

    @Test
    public void depthWithWrongChecksumFallsBackToFlatQuad() throws Exception {
        byte[] depth = { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120 };
        Mesh3D.MeshDepthData mesh = Mesh3D.resolveDepth(mergedFile(depth, 4, 3, true));
        // The fallback quad has 4 vertices of 6 values each (24) and 2 triangles (6 indices).
        assertEquals(4 * 6, mesh.vertexBuffer.capacity());
        assertEquals(6, mesh.indexBuffer.capacity());
    }
}
