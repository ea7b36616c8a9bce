/*
 * Runs the sequence-shot editor the way the photo editor reaches it. burst writes seven JPEG
 * frames, and the entry activity turns the edit intent into an editor intent. The editor is built
 * from that intent and polled until its engine is READY. The first test presses Done and checks
 * the returned content URI and a non-empty saved file. The second recreates the editor mid-session
 * and checks that the same engine instance survives and can still save. Each test registers the
 * media provider before starting the entry.
 */
package com.htc.liveretouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.htc.liveretouch.timebreakin.TimeBreakinEntry;
import com.htc.liveretouch.timebreakin.TimeBreakinPortraitActivity;
import com.htc.mediamanager.MediaFixture;

import host.media.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The sequence-shot editor, reached through its entry as the photo editor launches it. */
@RunWith(RobolectricTestRunner.class)
public class TimeBreakinEditorTest {

    /** A tall burst: a grey background with a dark square moving down the frame. */
    private static ArrayList<String> burst() throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            Bitmap frame = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.LTGRAY);
            // The square's top moves 10 rows a frame: it covers rows 5 to 12 in frame 0 and rows
            // 65 to 72 in frame 6. The seven squares therefore never overlap, and the last stays
            // inside the 80-row frame.
            for (int y = 5 + i * 10; y < 13 + i * 10; y++)
                for (int x = 15; x < 25; x++)
                    frame.setPixel(x, y, Color.BLACK);
            File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_BURST" + i + ".jpg");
            // try-with-resources closes each file before the next is written, so every frame is
            // complete on disk before the entry runs.
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            paths.add(jpg.getPath());
        }
        return paths;
    }

    @Test
    public void sequenceShotIsSavedAndItsUriReturned() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media"); // the host's media store, as the start registers it
        ArrayList<String> files = burst();
        Intent edit = new Intent("com.htc.liveretouch.EDIT_TIMEBREAKIN")
                .putExtra("MustHave", files.get(0)).putStringArrayListExtra("FilePath", files);
        Activity entry = Robolectric.buildActivity(TimeBreakinEntry.class, edit).setup().get();
        Intent editorIntent = shadowOf(entry).getNextStartedActivity();
        // The entry must pick the portrait editor for this 40 by 80 burst.
        assertEquals(TimeBreakinPortraitActivity.class.getName(), editorIntent.getComponent().getClassName());

        // setup drives the editor through create, start and resume before its engine is polled.
        ActivityController<TimeBreakinPortraitActivity> controller =
                Robolectric.buildActivity(TimeBreakinPortraitActivity.class, editorIntent).setup();
        final TimeBreakinPortraitActivity editor = controller.get();
        MediaFixture.waitFor(() -> editor.getEngine().getState() == EngineState.READY);
        // The assertion after the wait turns a wait that gave up into a test failure.
        assertEquals(EngineState.READY, editor.getEngine().getState());

        editor.getDoneButtonView().performClick();
        // Saving may complete after the click, so the result is read only once the editor is
        // finishing.
        MediaFixture.waitFor(() -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertTrue(result.getAction().startsWith("content://"));
        // A positive length shows that the image bytes were written to the path named in fileName.
        assertTrue(new File(result.getStringExtra("fileName")).length() > 0);
    }

    @Test
    public void recreatedEditorKeepsItsEngine() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ArrayList<String> files = burst();
        Intent edit = new Intent("com.htc.liveretouch.EDIT_TIMEBREAKIN")
                .putExtra("MustHave", files.get(0)).putStringArrayListExtra("FilePath", files);
        Activity entry = Robolectric.buildActivity(TimeBreakinEntry.class, edit).setup().get();
        ActivityController<TimeBreakinPortraitActivity> controller = Robolectric.buildActivity(
                TimeBreakinPortraitActivity.class, shadowOf(entry).getNextStartedActivity()).setup();
        MediaFixture.waitFor(() -> controller.get().getEngine().getState() == EngineState.READY);
        // The engine is captured after READY, so the recreated activity can be compared against
        // this exact instance.
        EngineBase engine = controller.get().getEngine();

        controller.recreate(); // as a theme change recreates the editor
        // assertSame demands the very same object, so a recreate that built a fresh engine, even
        // an equal one, fails here.
        assertSame(engine, controller.get().getEngine());
        // The kept engine must still be READY and not reset by the destroy half of the recreate.
        assertEquals(EngineState.READY, engine.getState());
        // controller.get() now returns the new activity instance, so the click goes to the
        // recreated editor.
        final TimeBreakinPortraitActivity editor = controller.get();
        editor.getDoneButtonView().performClick();
        MediaFixture.waitFor(() -> editor.isFinishing());
        // Saving must still succeed through the engine handed over from the destroyed instance.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }
}
