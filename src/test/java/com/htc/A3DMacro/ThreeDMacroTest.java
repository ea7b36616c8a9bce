package com.htc.A3DMacro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The exporter reads a macro photo's depth and writes it out as a mesh. */
@RunWith(RobolectricTestRunner.class)
public class ThreeDMacroTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private String merged(byte[] depth, int w, int h, boolean badChecksum) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9, 0x10, 0x00, 0, (byte) depth.length });
        byte[] md5 = MessageDigest.getInstance("MD5").digest(depth);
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

        float[] vertices = { 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 0, 1 };
        String obj = ThreeDMacro.exportDepthToObj(vertices, new short[] { 0, 1, 2 }, "photo.jpg", folder.getRoot().getPath() + "/");
        String text = new String(Files.readAllBytes(new File(obj).toPath()));
        assertTrue(text.contains("v 1.000000 -0.000000 -0.000000"));
        assertTrue(text.contains("f 1/1 2/2 3/3"));
    }

    @Test(expected = RuntimeException.class)
    public void wrongChecksumIsRejected() throws Exception {
        new ThreeDMacro(merged(new byte[] { 1, 2, 3, 4, 5, 6 }, 3, 2, true)).parseDepthData();
    }
}
