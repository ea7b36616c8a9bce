package com.htc.photoenhancer.cutpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.htc.mediamanager.MarkedPhoto;
import com.htc.photoenhancer.PhotoEnhancer;
import com.htc.photoenhancer.PhotoEnhancerTest;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.drawer.DrawerListData;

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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Joint capture on a joint capture photo, from the gallery's edit through the editor's Photo Booth. */
@RunWith(RobolectricTestRunner.class)
// the joint engine's library loads in the native graphics sandbox, as the editor's tests load theirs
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JointCaptureActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theSubImageIsSavedOverTheMainImage() throws Exception {
        // the photo is the main image, its right half the sub image (README, the joint engine stand-in)
        File f = MarkedPhoto.write(folder.newFile("IMG_0020.jpg"), 320, 120, "DualCam=2");
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        // the editor, opened from the gallery, offers joint capture in its Photo Booth for a joint capture photo
        PhotoEnhancer editor = PhotoEnhancerTest.editFromGallery(f);
        Intent intent = PhotoEnhancerTest.startedBy(editor, DrawerListData.Item.PHOTO_BOOTH, 10003L);
        assertEquals(JointCaptureActivity.class.getName(), intent.getComponent().getClassName());
        JointCaptureActivity joint = Robolectric.buildActivity(JointCaptureActivity.class, intent).setup().get();
        // the engine's images are on screen once the photo's own view gives way to them
        for (int i = 0; i < 1000 && joint.findViewById(R.id.src).getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        // the screen draws, as a phone's does before Save can be tapped (Robolectric draws no frame itself)
        View screen = joint.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        ArrayList<View> save = new ArrayList<View>();
        joint.getActionBarContainer().findViewsWithText(save, joint.getString(R.string.enhancer_comm_va_save),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        save.get(0).performClick();
        for (int i = 0; i < 1000 && !joint.getString(R.string.refocus_save_success).equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000); // composited and written on the engine's thread
        }
        // saved beside the photo at the main image's size; the sub image, scaled down, covers the lower right
        // corner: at its left edge it shows the photo's middle (darker), at its right edge the photo's right edge
        Bitmap before = BitmapFactory.decodeFile(f.getPath());
        Bitmap saved = BitmapFactory.decodeFile(new File(folder.getRoot(), "IMG_0020_1.jpg").getPath());
        assertEquals(320, saved.getWidth());
        assertEquals(120, saved.getHeight());
        assertEquals(meanGreen(before, 0, 0, 160, 120), meanGreen(saved, 0, 0, 160, 120), 2);
        assertEquals(meanGreen(before, 220, 0, 320, 30), meanGreen(saved, 220, 0, 320, 30), 2);
        assertTrue(meanGreen(before, 220, 80, 228, 120) - meanGreen(saved, 220, 80, 228, 120) > 15);
        assertEquals(meanGreen(before, 308, 80, 316, 120), meanGreen(saved, 308, 80, 316, 120), 6);
    }

    private static float meanGreen(Bitmap b, int left, int top, int right, int bottom) {
        float sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                sum += Color.green(b.getPixel(x, y));
            }
        }
        return sum / ((right - left) * (bottom - top));
    }
}
