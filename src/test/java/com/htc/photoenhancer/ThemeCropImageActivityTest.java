package com.htc.photoenhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The theme crop: the photo is shown with the filter list; Next goes on to the crop step, Back returns. */
@RunWith(RobolectricTestRunner.class)
public class ThemeCropImageActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void nextWithoutFilterCropsThePhotoAndBackReturns() throws Exception {
        File f = folder.newFile("IMG_0003.jpg");
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent().setDataAndType(Uri.fromFile(f), "image/jpeg");
        ThemeCropImageActivity a = Robolectric.buildActivity(ThemeCropImageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getFragmentManager().findFragmentById(R.id.category_container));

        a.findViewById(R.id.next).performClick();
        // the crop step detects faces on the editor's thread and posts its frame back, which enables Done: let that finish here
        for (int i = 0; i < 200 && !(a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof CropImageFragment
                && a.findViewById(R.id.done).isEnabled()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof CropImageFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.done).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.next).getVisibility());

        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.next).getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
