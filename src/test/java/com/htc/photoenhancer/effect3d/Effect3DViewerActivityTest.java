/*
 * Follows the gallery's 3D macro launch into the viewer. A plain gray JPEG is wrapped as a gallery
 * media item and handed to launch3DMacroViewer, and the intent it starts must resolve to
 * Effect3DViewerActivity. That viewer, built from the same intent, must end up showing its refusal
 * toast.
 */
package com.htc.photoenhancer.effect3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.htc.album.helper.MenuManager;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.photoenhancer.R;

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

/** The 3D macro viewer, opened as the gallery's photo viewer opens a 3D macro photo (MenuManager.launch3DMacroViewer). */
@RunWith(RobolectricTestRunner.class)
public class Effect3DViewerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theGallerysViewIntentOpensTheViewerWhichRefusesAPhotoWithoutDepth() throws Exception {
        File f = folder.newFile("IMG_0009.jpg");
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The media object carries the file's real path, length and 320 by 240 size, so the viewer
        // opens this file.
        MediaObject macro = new MediaObject(0, 0, 0x40, MediaObject.MediaType.IMAGE, 0, 0, f.length(), f.getPath(),
                "image/jpeg", 0, null, 320, 240, 0, 0, "IMG_0009", "IMG_0009.jpg", 0, null, 0, 0, 0, 0);
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        MenuManager.launch3DMacroViewer(gallery, new GalleryMedia(macro));
        // The gallery activity only records the started intent; the package manager then resolves
        // it against the manifest.
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Effect3DViewerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);

        // the depth is read from the file; a plain photo holds none (a dual-lens 3D macro photo does)
        Effect3DViewerActivity viewer = Robolectric.buildActivity(Effect3DViewerActivity.class, view).setup().get();
        String refused = viewer.getString(R.string.photo_enhancer_status_others_nontips);
        // The refusal arrives after background work, so each round idles the main looper and
        // sleeps 10 ms. After 1000 rounds (about ten seconds) the loop gives up, and the assert
        // reports the miss.
        for (int i = 0; i < 1000 && !refused.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
    }
}
