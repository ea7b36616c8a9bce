/*
 * Exercises the landing page's two ways in, gallery and camera. Each click starts an activity for
 * a result, the test sends a result back through the shadow activity, and then checks that the
 * editor, PhotoEnhancer, was started with it. The gallery test goes further: it builds the editor
 * from that intent and waits for its preview and the end of its start. The page is torn down after
 * every test, because its page-turning timer keeps running while it is shown.
 */
package com.htc.photoenhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import host.media.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The editor's landing page: take or pick a photo, then it opens in the editor. */
@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {
    /**
     * A fixed media uri returned as the capture result; no row is inserted for it, and the camera
     * test checks only that the editor is started.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/12");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<LandingPage> landing;

    /** The page is closed after each test: while it is shown, its timer turns its pages every 3 s. */
    @After
    public void close() {
        // Every test has to assign landing, since this teardown uses it.
        landing.pause().stop().destroy();
    }

    @Test
    public void aPickedPhotoOpensInTheEditor() throws Exception {
        File f = folder.newFile("IMG_0004.jpg");
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Installs MediaStoreProvider so the inserted row yields a content uri that the editor can
        // resolve back to the JPEG file.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, f.getPath());
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picked = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // Kept in the field so the teardown can close the page.
        landing = Robolectric.buildActivity(LandingPage.class).setup();
        LandingPage page = landing.get();
        ShadowActivity shadow = shadowOf(page);
        page.findViewById(R.id.gallery_container).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // Clears the pick request from the queue, so the next started activity read is the one the
        // result causes.
        shadow.clearNextStartedActivities();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(PhotoEnhancer.class.getName(), edit.getComponent().getClassName());
        // the editor opens the picked photo: its preview is loaded on the editor's effect thread
        PhotoEnhancer editor = Robolectric.buildActivity(PhotoEnhancer.class, edit).setup().get();
        ImageView preview = editor.findViewById(R.id.image1);
        // and the editor's start ends on the main thread after its presets load, which can come later
        for (int i = 0; i < 1000 && (preview.getDrawable() == null
                || org.robolectric.util.ReflectionHelpers.getField(editor, "mTipsHelp") == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(preview.getDrawable());
    }

    @Test
    public void aCapturedPhotoOpensInTheEditorAndACancelledOneDoesNot() {
        landing = Robolectric.buildActivity(LandingPage.class).setup();
        LandingPage page = landing.get();
        ShadowActivity shadow = shadowOf(page);
        page.findViewById(R.id.camera_container).performClick();
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        shadow.clearNextStartedActivities();
        shadow.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture starts nothing.
        assertEquals(null, shadow.getNextStartedActivity());
        // The same request answered with OK then starts the editor.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        assertEquals(PhotoEnhancer.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
