package com.htc.photoenhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.htc.album.helper.MenuManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The photo editor, started as the gallery's edit menu starts it (MenuManager.launchEnhancerMode). */
@RunWith(RobolectricTestRunner.class)
public class PhotoEnhancerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File photo(int width, int height) throws Exception {
        File f = folder.newFile("IMG_0001.jpg");
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private static PhotoEnhancer editFromGallery(File f) {
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        MenuManager.launchEnhancerMode(gallery, Uri.fromFile(f), "image/jpeg", f.getPath(), 0, null);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoEnhancer.class.getName(), intent.getComponent().getClassName());
        PhotoEnhancer editor = Robolectric.buildActivity(PhotoEnhancer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void editOpensThePhotoInTheEditor() throws Exception {
        PhotoEnhancer editor = editFromGallery(photo(320, 240));
        assertFalse(editor.isFinishing());
        ImageView preview = editor.findViewById(R.id.image1);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(320f / 240f, (float) shown.getWidth() / shown.getHeight(), 0.02f);
    }

    @Test
    public void aPhotoSmallerThan64PixelsIsRefused() throws Exception {
        PhotoEnhancer editor = editFromGallery(photo(64, 48));
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.warning_image_too_small), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingPhotoClosesTheEditor() {
        PhotoEnhancer editor = editFromGallery(new File(folder.getRoot(), "gone.jpg"));
        assertTrue(editor.isFinishing());
    }
}
