package com.htc.photoenhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.widget.BaseTwoWayGalleryAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The theme crop: the photo is shown with the filter list; Next goes on to the crop step, Back returns, Done crops. */
@RunWith(RobolectricTestRunner.class)
public class ThemeCropImageActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Next, then waits until the crop step is shown and its frame placed (Done enabled). */
    private static void next(ThemeCropImageActivity a) throws InterruptedException {
        a.findViewById(R.id.next).performClick();
        // the crop step detects faces on the editor's thread and posts its frame back, which enables Done: let that finish here
        for (int i = 0; i < 200 && !(a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof CropImageFragment
                && a.findViewById(R.id.done).isEnabled()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof CropImageFragment);
    }

    /** Opens the theme crop on a green 320x240 photo f, with the caller's extras. */
    private ThemeCropImageActivity open(File f, Intent intent) throws Exception {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        ThemeCropImageActivity a = Robolectric.buildActivity(ThemeCropImageActivity.class,
                intent.setDataAndType(Uri.fromFile(f), "image/jpeg")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void nextWithoutFilterCropsThePhotoBackReturnsAndDoneWritesTheCrop() throws Exception {
        File output = new File(Environment.getExternalStorageDirectory(), "crop.jpg");
        ShadowStatFs.registerStats(output.getParentFile(), 100000, 50000, 50000);
        ThemeCropImageActivity a = open(folder.newFile("IMG_0003.jpg"), new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)));
        assertNotNull(a.getFragmentManager().findFragmentById(R.id.category_container));

        next(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.done).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.next).getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.next).getVisibility());
        assertFalse(a.isFinishing());

        next(a);
        a.findViewById(R.id.done).performClick();
        for (int i = 0; i < 200 && !a.isFinishing(); i++) { // the crop is written on the crop's thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // the crop (the whole photo: the frame starts on all of it) is written where the caller asked, and named back
        assertEquals(Uri.fromFile(output).toString(), shadowOf(a).getResultIntent().getAction());
        assertEquals(320, BitmapFactory.decodeFile(output.getPath()).getWidth());
    }

    @Test
    public void nextWithFilterCropsTheFilteredCopy() throws Exception {
        File f = folder.newFile("IMG_0004.jpg");
        ThemeCropImageActivity a = open(f, new Intent());
        // a tap on a filter of the list (Noirin) renders it on the preview
        BaseTwoWayGalleryAdapter.BaseViewHolder holder = new BaseTwoWayGalleryAdapter.BaseViewHolder();
        holder.preset = new PresetStore.NoirinPreset(new ThemeCropImageActivity.FilterEditor());
        View item = new View(a);
        item.setTag(holder);
        a.onItemClick(null, item, 1, 1);

        // Next renders the filter on the original (its render hands back no result) and crops the saved copy
        next(a);
        String cropped = a.getFragmentManager().findFragmentById(R.id.fragment_container).getArguments().getString("tempFilePath");
        assertFalse(f.getPath().equals(cropped));
        assertTrue(new File(cropped).exists());
    }
}
