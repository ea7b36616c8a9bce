/*
 * Checks the dual-lens service end to end under Robolectric. The test binds with the connect
 * action and registers a depth-map callback for "Gallery". It then asks the engine to initialise
 * three files: a non-image path, a plain JPEG and a marked dual-lens photo. Callbacks arrive on
 * the service's own threads, so the test polls until two have been heard and sorts them before
 * comparing. It also checks that binding with any other action yields no binder.
 */
package com.htc.duallensservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.htc.mediamanager.MarkedPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DualserviceTest {
    private static final String CONNECT = "com.htc.duallensservice.ConnectRemoteService";

    @BeforeClass
    public static void dualLensDevice() {
        // the device's customization says it has two lenses
        System.setProperty("customization.System.support_dual_lens", "true");
    }

    @Test
    public void boundClientHearsTheDepthMapOfItsImage() throws Exception {
        File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "duo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            // Only the JPEG start-of-image and end-of-image markers, so the file is a JPEG with no
            // image data and no dual-lens marks.
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        Intent bind = new Intent(CONNECT);
        Dualservice service = Robolectric.buildService(Dualservice.class, bind).create().get();
        IDuallensService remote = IDuallensService.Stub.asInterface(service.onBind(bind));
        final List<String> heard = new ArrayList<String>();
        remote.regDepthMapCallback(new IDepthMapCallback.Stub() {
            @Override
            public void onDepthMapStatusNotification(String fileName, int status) {
                // Each notification is recorded as file path and status in hex; the list is shared
                // with the job threads.
                heard.add(fileName + ":" + Integer.toHexString(status));
            }
        }, "Gallery");

        File duo = MarkedPhoto.write(new File(jpg.getParentFile(), "duo2.jpg"), 32, 24, "DualCam=1");
        // The non-image path is expected to give no notification; the final assertion lists only
        // the other two files.
        remote.initalizeEngine("/not/an/image.png", "Gallery");
        remote.initalizeEngine(jpg.getPath(), "Gallery");
        remote.initalizeEngine(duo.getPath(), "Gallery");
        // Polls for up to 500 × 20 ms = 10 s until two notifications have arrived.
        for (int i = 0; i < 500 && heard.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // a plain photo has no depth map; the dual-lens one has (the service's job threads answer in either order)
        Collections.sort(heard);
        // After sorting, ".../duo.jpg:0" comes before ".../duo2.jpg:1000000", because '.' sorts
        // before '2'. The plain photo's status prints as 0 and the dual-lens one's as 1000000 in
        // hex.
        assertEquals("[" + jpg.getPath() + ":0, " + duo.getPath() + ":1000000]", heard.toString());
        assertNull("another action is not served", service.onBind(new Intent("other")));
    }
}
