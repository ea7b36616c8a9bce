package com.htc.photoenhancer.refocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.htc.mediamanager.MarkedPhoto;
import com.htc.photoenhancer.PhotoEnhancer;
import com.htc.photoenhancer.PhotoEnhancerTest;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.drawer.DrawerListData;
import com.htc.photoenhancer.dualLens.DualLensController;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Refocus (UFocus) on a dual-lens photo, from the gallery's edit through the editor's Effects. */
@RunWith(RobolectricTestRunner.class)
// the dual-lens engine's library loads in the native graphics sandbox, as the editor's tests load it
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefocusActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aDualLensPhotoIsRefocusedAndSavedBesideIt() throws Exception {
        File f = MarkedPhoto.write(folder.newFile("IMG_0010.jpg"), 160, 120, "DualCam=1 DualHasDepth=1");
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        MarkedPhoto.onTwoLensDevice();
        // the editor, opened from the gallery, offers refocus in its Effects for a dual-lens photo
        PhotoEnhancer editor = PhotoEnhancerTest.editFromGallery(f);
        Intent intent = PhotoEnhancerTest.startedBy(editor, DrawerListData.Item.EFFECTS, 8001L);
        assertEquals(RefocusActivity.class.getName(), intent.getComponent().getClassName());
        String key = intent.getStringExtra("DualLenControllerKey");
        RefocusActivity refocus = Robolectric.buildActivity(RefocusActivity.class, intent).setup().get();
        // the dual-lens engine and the service's depth map are ready once the progress dialog goes
        for (int i = 0; i < 1000 && (!DualLensController.getInstance(key).isDualLens()
                || ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        assertTrue(DualLensController.getInstance(key).isDualLens());
        // the screen shows the photo: its picture view has a height and holds the photo, dark on the left, light on the right
        Bitmap before = BitmapFactory.decodeFile(f.getPath());
        ImageView picture = refocus.findViewById(R.id.refocus_frame);
        assertTrue(picture.getHeight() > 0);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(160f / 120f, (float) shown.getWidth() / shown.getHeight(), 0.02f);
        for (int x = 8; x < 160; x += 72) { // mean green of an 8x8 block at the left, the middle and the right
            int photo = 0, screen = 0;
            for (int i = 0; i < 64; i++) {
                photo += Color.green(before.getPixel(x + i % 8, 56 + i / 8));
                screen += Color.green(shown.getPixel((x + i % 8) * shown.getWidth() / 160, (56 + i / 8) * shown.getHeight() / 120));
            }
            assertEquals(photo / 64, screen / 64, 12);
        }

        ArrayList<View> save = new ArrayList<View>();
        refocus.getWindow().getDecorView().findViewsWithText(save, refocus.getString(R.string.enhancer_comm_va_save),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        save.get(0).performClick();
        for (int i = 0; i < 1000 && !refocus.getString(R.string.refocus_save_success).equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000); // rendered and written on the refocus thread
        }
        // saved beside the photo, fitted to the editor's 2688x1520 save size; focused in the middle, blurred at the far (dark) left edge
        Bitmap saved = BitmapFactory.decodeFile(new File(folder.getRoot(), "IMG_0010_1.jpg").getPath());
        assertEquals(1520, saved.getHeight());
        assertEquals(160 * 1520 / 120, saved.getWidth(), 1);
        float scale = saved.getHeight() / 120f;
        assertTrue(Math.abs(Color.green(saved.getPixel((int) (81 * scale), (int) (61 * scale))) - Color.green(before.getPixel(81, 61))) < 12);
        int blurred = 0;
        for (int x = 0; x < 8; x++) {
            blurred = Math.max(blurred, Math.abs(Color.green(saved.getPixel((int) ((x + 0.5f) * scale), (int) (61.5f * scale)))
                    - Color.green(before.getPixel(x, 61))));
        }
        assertTrue(blurred > 8);
    }
}
