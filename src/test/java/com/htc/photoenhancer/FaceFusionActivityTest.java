package com.htc.photoenhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.htc.photoenhancer.widget.FaceFusionSurfaceView;

import host.media.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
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

    /** A green photo with a skin-tone face at x. */
    private static File facePhoto(File dir, String name, int x) throws Exception {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(100, 140, 100));
        for (int y = 60; y < 170; y++)
            for (int i = x; i < x + 80; i++)
                b.setPixel(i, y, Color.rgb(220, 170, 140));
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs the main thread's work until done holds, for at most 30 s: on a busy 2-core run the fusion surface has
     * taken 9 s to appear.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** The gallery picker's answer: the photo of that name in the media folder. */
    private static void pick(Activity screen, String name) {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Uri picked;
        try (Cursor c = screen.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_display_name=?", new String[] {name}, null)) {
            c.moveToFirst();
            picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
        }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The edited photo's face fused with a second photo's, picked from the gallery (IMG_0009 has no face). */
    private ActivityController<FaceFusionActivity> fusion() throws Exception {
        File media = folder.newFolder("media");
        File src = facePhoto(media, "IMG_0007.jpg", 40);
        facePhoto(media, "IMG_0008.jpg", 200);
        try (FileOutputStream out = new FileOutputStream(new File(media, "IMG_0009.jpg"))) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.setProperty("media", media.getPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), FaceFusionActivity.class)
                .putExtra("FilePath", src.getPath()).putExtra("temp_file_path", src.getPath()).setData(Uri.fromFile(src));
        ActivityController<FaceFusionActivity> fusion = Robolectric.buildActivity(FaceFusionActivity.class, intent).setup();
        FaceFusionActivity screen = fusion.get();
        View controls = screen.findViewById(R.id.control_container);
        idleUntil(() -> controls.getVisibility() == View.VISIBLE); // the one face is taken at once

        screen.findViewById(R.id.dst_thumb).performClick();
        pick(screen, "IMG_0008.jpg");
        idleUntil(() -> find(screen.getWindow().getDecorView(), FaceFusionSurfaceView.class) != null);
        return fusion;
    }

    /**
     * The face of the edited photo and the face of a second photo picked from the gallery reach the fusion's
     * surface; the fusion itself draws in the surface's GL callback, which this host never runs.
     */
    @Test
    public void theFacesOfTwoPhotosReachTheFusionSurface() throws Exception {
        FaceFusionActivity screen = fusion().get();
        assertTrue(find(screen.getWindow().getDecorView(), FaceFusionSurfaceView.class) != null);
    }

    /** A repick of a photo without a face, then cancelled: the screen is left while the kept photo goes back. */
    @Test
    public void leavingWhileACancelledRepickIsUndoneIsQuiet() throws Exception {
        ActivityController<FaceFusionActivity> fusion = fusion();
        FaceFusionActivity screen = fusion.get();
        screen.findViewById(R.id.dst_thumb).performClick();
        pick(screen, "IMG_0009.jpg");
        ShadowActivity.IntentForResult[] again = new ShadowActivity.IntentForResult[1];
        idleUntil(() -> (again[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
        shadowOf(screen).receiveResult(again[0].intent, Activity.RESULT_CANCELED, null);
        Thread.sleep(500); // the engine takes the kept photo back in the background
        fusion.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
