/*
 * Exercises the fractal engines and screens under Robolectric. A GLES20 shadow tracks live texture
 * names, showing that each engine's mask loaders keep one texture after repeated loads. A shared
 * helper writes a flat blue JPEG and starts a screen on it. The screen tests cover the shape list,
 * the double-exposure pick flow and per-photo adjustments, the prismatic save, and elements
 * undo/redo.
 */
package com.htc.photoenhancer.fractal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.htc.fractal.ColorMaskEffect;
import com.htc.fractal.PhotoMaskEffect;
import com.htc.fractal.PrismEffect;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.widget.DoubleExposureRenderer;
import com.htc.photoenhancer.widget.ElementsDrawView;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

/** The fractal effect screens, started as the editor starts them (FilePath, temp_file_path, the photo's uri). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FractalEffectsTest.LiveTextures.class)
public class FractalEffectsTest {
    /** A GL driver's texture names: each lives from glGenTextures to glDeleteTextures (class-wide: one sandbox loads the fractal library). */
    @Implements(GLES20.class)
    public static class LiveTextures extends ShadowGLES20 {
        /**
         * Static, as the shadow methods are, so each measurement clears it before counting.
         */
        static final Set<Integer> live = new HashSet<Integer>();
        /**
         * Never reset, so names keep rising across tests and a deleted name is not handed out
         * again.
         */
        private static int last;

        @Implementation
        protected static void glGenTextures(int n, int[] names, int offset) {
            // Writes each new name into the caller's array at offset and marks it live; with n of
            // 2 after three earlier names, names 4 and 5 are produced.
            for (int i = 0; i < n; i++) live.add(names[offset + i] = ++last);
        }

        @Implementation
        protected static boolean glIsTexture(int name) {
            // A name counts as a texture only between its generation and its deletion.
            return live.contains(name);
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] names, int offset) {
            for (int i = 0; i < n; i++) live.remove(names[offset + i]);
        }
    }

    /** The textures left once the GL thread has drawn three masks, each handed to the engine by load. */
    private static int texturesAfterThreeMasks(Consumer<Bitmap> load, Runnable drawFrame) {
        // Names left by earlier engines or tests would skew the count, so the set is emptied
        // first.
        LiveTextures.live.clear();
        for (int i = 0; i < 3; i++) {
            load.accept(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            // A frame follows each mask; a texture that is never freed shows up as a count above
            // one.
            drawFrame.run();
        }
        return LiveTextures.live.size();
    }

    @Test
    public void photoMaskKeepsOneTextureForItsLatestTempMask() {
        PhotoMaskEffect engine = new PhotoMaskEffect(RuntimeEnvironment.getApplication());
        assertEquals(1, texturesAfterThreeMasks(engine::loadTempMask, engine::drawFrame));
    }

    @Test
    public void colorMaskKeepsOneTextureForItsLatestTempMask() {
        ColorMaskEffect engine = new ColorMaskEffect(RuntimeEnvironment.getApplication());
        assertEquals(1, texturesAfterThreeMasks(engine::loadTempMask, engine::drawFrame));
    }

    @Test
    public void prismKeepsOneTextureForItsLatestMask() {
        PrismEffect engine = new PrismEffect(RuntimeEnvironment.getApplication());
        assertEquals(1, texturesAfterThreeMasks(engine::loadTempMask, engine::drawFrame));
        // The set is cleared again, so textures left by the temp-mask pass do not count toward the
        // prism mask setter's result.
        assertEquals(1, texturesAfterThreeMasks(engine::setPrismMaskImage, engine::drawFrame));
    }
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File photo;

    /**
     * Returns the requested activity type without a cast and keeps the written file in photo for
     * later save-path checks.
     */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        File f = File.createTempFile("IMG_", ".jpg", folder.getRoot());
        photo = f;
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), screen)
                .putExtra("FilePath", f.getPath()).putExtra("temp_file_path", f.getPath()).setData(Uri.fromFile(f));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void colorMaskOffersEveryShapeOfTheMaskList() throws Exception {
        ColorMaskActivity screen = open(ColorMaskActivity.class);
        assertFalse(screen.isFinishing());
        TwoWayGallery shapes = screen.findViewById(R.id.shapes_gallery);
        // The expected count is read from the same resource array, so the test follows changes to
        // the shape list.
        int masks = screen.getResources().obtainTypedArray(R.array.photo_enhancer_shape_masks).length();
        assertEquals(masks, shapes.getAdapter().getCount());
    }

    @Test
    public void doubleExposureAsksForTheSecondPhoto() throws Exception {
        DoubleExposureActivity screen = open(DoubleExposureActivity.class);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    @Test
    public void doubleExposureClosesWhenThePickerHandsBackNoPhoto() throws Exception {
        DoubleExposureActivity screen = open(DoubleExposureActivity.class);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // An OK result whose intent carries no data is the picker returning without a photo.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertTrue(screen.isFinishing()); // no second photo, so no renderer to edit with
    }

    @Test
    public void doubleExposureSwitchKeepsEachPhotoItsOwnAdjustments() throws Exception {
        // as the screen does: adjust the foreground, then switch the photos and adjust again
        DoubleExposureRenderer renderer = new DoubleExposureRenderer(RuntimeEnvironment.getApplication());
        String untouched = renderer.getAdjustmentDisplayValue(1002, 3000);
        renderer.enterAdjustmentMode();
        renderer.onAdjustment(0.25f);
        String adjusted = renderer.getCurrentAdjustmentDisplayValue();
        renderer.leaveAdjustmentMode(false);
        // Both the edit target and the images are switched, as the screen swaps them. The current
        // adjustment then belongs to the other photo and must read untouched, while the first
        // photo keeps its adjusted value.
        renderer.toggleEditTarget();
        renderer.switchImages();
        renderer.enterAdjustmentMode();
        assertEquals(untouched, renderer.getCurrentAdjustmentDisplayValue());
        assertEquals(adjusted, renderer.getAdjustmentDisplayValue(1002, 3000));
    }

    @Test
    public void photoMaskPrismaticAndElementsOpenOnThePhoto() throws Exception {
        assertFalse(open(PhotoMaskActivity.class).isFinishing());
        assertFalse(open(PrismaticActivity.class).isFinishing());
        assertFalse(open(ElementsActivity.class).isFinishing());
    }

    @Test
    public void prismaticDoneSavesTheRenderedPhotoBesideIt() throws Exception {
        PrismaticActivity screen = open(PrismaticActivity.class);
        // The GL thread's part, which the host does not run: the surface's renderer draws its frames.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(screen.findViewById(R.id.surface), "mRenderer");
        // the photo is decoded in the background and handed to the renderer when that ends
        com.htc.mediamanager.MediaFixture.waitFor(() -> ReflectionHelpers.getField(renderer, "mSrcBitmap") != null);
        // Callbacks run in the order a GL thread would call them: create, size to the photo's 320
        // by 240, then one frame before Save.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 240);
        renderer.onDrawFrame(null);
        ArrayList<View> done = new ArrayList<View>();
        screen.getActionBar().getCustomView().findViewsWithText(done, screen.getString(R.string.enhancer_comm_va_save),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        done.get(0).performClick();
        renderer.onDrawFrame(null);
        // The expected name comes from the app's own save-path rule applied to the original path.
        File saved = new File(FileSaveUtils.getJPGSavePath(photo.getPath()));
        com.htc.mediamanager.MediaFixture.waitFor(() -> saved.length() > 0);
        Bitmap result = android.graphics.BitmapFactory.decodeFile(saved.getPath());
        assertEquals(320, result.getWidth());
        assertEquals(240, result.getHeight());
    }

    /**
     * Sends one vertical stroke at column x: down at y 20, move at y 60, up at y 100, all stamped
     * with the same time.
     */
    private static void stroke(View view, float x) {
        long t = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            // y is 20 plus 40 per step, so i of 0, 1 and 2 gives 20, 60 and 100; each event is
            // recycled after dispatch.
            MotionEvent e = MotionEvent.obtain(t, t, actions[i], x, 20 + 40 * i, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void elementsRedoAfterANewStrokeBringsBackNoUndoneStroke() throws Exception {
        ElementsActivity screen = open(ElementsActivity.class);
        screen.findViewById(R.id.pen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ElementsDrawView draw = screen.findViewById(R.id.draw);
        stroke(draw, 20);
        screen.findViewById(R.id.undo).performClick();
        // A stroke drawn after an undo should drop the undone stroke from the redo history,
        // leaving the next redo nothing to restore.
        stroke(draw, 60);
        screen.findViewById(R.id.redo).performClick();
        // only the new stroke is there to undo
        View undo = screen.findViewById(R.id.undo);
        undo.performClick();
        // One undo removes the new stroke; had redo revived the first stroke, undo would still be
        // enabled.
        assertFalse(undo.isEnabled());
    }
}
