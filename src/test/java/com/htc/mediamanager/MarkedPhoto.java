package com.htc.mediamanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.htc.duallensservice.Dualservice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** A JPEG photo carrying HTC marks where the HtcExifInterface stand-in reads them (README: ImageDescription). */
public class MarkedPhoto {
    /**
     * Writes a width x height photo, dark on the left and light on the right in a fine checker, with the marks ("DualCam=1 ...")
     * as its EXIF ImageDescription, as exiftool writes it. The JVM's encoder writes the JPEG, so it is a real
     * one in either graphics mode.
     */
    public static File write(File f, int width, int height, String marks) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int v = 40 + 160 * x / width + ((x / 4 + y / 4) % 2) * 30;
                image.setRGB(x, y, (v << 16) | (v << 8) | (255 - v));
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] text = (marks + "\0").getBytes(StandardCharsets.US_ASCII);
        // APP1 "Exif": a big-endian TIFF header and one IFD with the one ASCII entry ImageDescription (0x010E)
        ByteBuffer app1 = ByteBuffer.allocate(2 + 2 + 6 + 8 + 2 + 12 + 4 + text.length);
        app1.putShort((short) 0xFFE1).putShort((short) (app1.capacity() - 2)).put("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        app1.put(new byte[] {'M', 'M', 0, 42}).putInt(8).putShort((short) 1);
        app1.putShort((short) 0x010E).putShort((short) 2).putInt(text.length).putInt(8 + 2 + 12 + 4);
        app1.putInt(0).put(text);
        byte[] all = jpeg.toByteArray();
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(all, 0, 2); // SOI, then the EXIF, then the rest
            out.write(app1.array());
            out.write(all, 2, all.length - 2);
        }
        return f;
    }

    /** A device with two lenses, whose host lets the editor's binding reach the dual-lens service. */
    public static void onTwoLensDevice() {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("customization.System.support_dual_lens", "true");
        Intent bind = new Intent("com.htc.duallensservice.ConnectRemoteService").setClass(app, Dualservice.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, Dualservice.class),
                Robolectric.buildService(Dualservice.class, bind).create().get().onBind(bind));
    }
}
