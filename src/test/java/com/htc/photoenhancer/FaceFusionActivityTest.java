package com.htc.photoenhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Face fusion, started as the editor starts it (FilePath, temp_file_path, the photo's uri). */
@RunWith(RobolectricTestRunner.class)
public class FaceFusionActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPhotoWithoutAFaceIsRefused() throws Exception {
        File f = folder.newFile("IMG_0006.jpg");
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), FaceFusionActivity.class)
                .putExtra("FilePath", f.getPath()).putExtra("temp_file_path", f.getPath()).setData(Uri.fromFile(f));
        FaceFusionActivity screen = Robolectric.buildActivity(FaceFusionActivity.class, intent).setup().get();
        // Faces are looked for in the background; the detector finds none in a plain colour.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.photo_enhancer_face_fusion_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
