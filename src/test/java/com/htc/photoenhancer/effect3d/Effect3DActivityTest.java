package com.htc.photoenhancer.effect3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;

import com.htc.mediamanager.MarkedPhoto;
import com.htc.photoenhancer.PhotoEnhancer;
import com.htc.photoenhancer.PhotoEnhancerTest;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.drawer.DrawerListData;
import com.htc.photoenhancer.widget.DimensionPlusSurfaceView;
import com.htc.photoenhancer.widget.Effect3DBaseSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The 3D effect screens on a dual-lens photo, from the gallery's edit through the editor's Effects. */
@RunWith(RobolectricTestRunner.class)
// the dual-lens and 3D engines' libraries load in the native graphics sandbox, as the editor's tests load them
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Effect3DActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File photo;

    /** The editor, opened from the gallery on a dual-lens photo, starts the 3D effect preset of its Effects. */
    private Effect3DActivity open(long preset, int effectType) throws Exception {
        photo = MarkedPhoto.write(folder.newFile("IMG_0020.jpg"), 160, 120, "DualCam=1 DualHasDepth=1");
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        MarkedPhoto.onTwoLensDevice();
        PhotoEnhancer editor = PhotoEnhancerTest.editFromGallery(photo);
        Intent intent = PhotoEnhancerTest.startedBy(editor, DrawerListData.Item.EFFECTS, preset);
        assertEquals(Effect3DActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(effectType, intent.getIntExtra("effect_type", -1));
        return Robolectric.buildActivity(Effect3DActivity.class, intent).setup().get();
    }

    private static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000); // the dual-lens engine and the depth map run on real threads
        }
    }

    @Test
    public void theForegroundEffectSavesItsPhotoBesideIt() throws Exception {
        Effect3DActivity screen = open(8002L, 0);
        View surface = screen.findViewById(R.id.background_filter_surfaceview);
        // shown once the depth map and the refocus engine's first strength map are in
        idleUntil(() -> surface.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // The GL thread's part, which the host does not run: the surface's renderer draws its frames.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 160, 120);
        renderer.onDrawFrame(null);
        ArrayList<View> save = new ArrayList<View>();
        screen.getActionBar().getCustomView().findViewsWithText(save, screen.getString(R.string.enhancer_comm_va_save),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        save.get(0).performClick();
        renderer.onDrawFrame(null);
        // written beside the photo and handed to the media scanner
        File saved = new File(folder.getRoot(), "IMG_0020_1.jpg");
        idleUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        Bitmap before = BitmapFactory.decodeFile(photo.getPath());
        Bitmap after = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(160, after.getWidth());
        assertEquals(120, after.getHeight());
        for (int x : new int[] {10, 150}) {
            assertEquals(Color.blue(before.getPixel(x, 60)), Color.blue(after.getPixel(x, 60)), 12);
        }
    }

    /** Its last step, the mesh's draw, runs on the GL thread, which this host never runs. */
    @Test
    public void dimensionPlusHandsThePhotoAndItsDepthToItsGlSurface() throws Exception {
        Effect3DActivity screen = open(8004L, 1);
        DimensionPlusSurfaceView surface = screen.findViewById(R.id.mesh_surfaceview);
        idleUntil(() -> surface.getEffectParam() != null);
        Effect3DBaseSurfaceView.EffectParam param = surface.getEffectParam();
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(160, param.getSrcBmpWidth());
        assertEquals(120, param.getSrcBmpHeight());
        // the dual-lens engine's fill depth map: a 10-bit sample (two bytes) a pixel
        assertEquals(160 * 120 * 2, param.getDepthMap().length);
        assertFalse(screen.isFinishing());
    }
}
