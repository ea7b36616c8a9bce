/*
 * Drives the object-removal editor end to end under Robolectric. editBurst writes ten JPEG frames
 * to the cache folder and launches the entry activity with them. It then builds the editor from
 * the intent the entry started and waits until the editor's engine reports READY. One test presses
 * Done and checks the returned content URI, the saved pixels and the media-store album of the
 * saved file. The other test reads the engine's thumbnails by reflection and checks that none is
 * recycled.
 */
package com.htc.liveretouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.htc.liveretouch.objectremoval.ObjectRemovalEntry;
import com.htc.liveretouch.objectremoval.ObjectRemovalPortraitActivity;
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
import org.robolectric.util.ReflectionHelpers;

/** The object-removal editor, reached through its entry as the photo editor launches it. */
@RunWith(RobolectricTestRunner.class)
public class ObjectRemovalEditorTest {

    /** The editor on a tall burst of ten frames: a grey background with a dark object (a passer-by) moving down the frame. */
    private static ObjectRemovalPortraitActivity editBurst(int objectWidth, int objectHeight) throws Exception {
        // The media provider is registered under the media authority before any editor starts, so
        // the content URI the editor returns can be queried later.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ArrayList<String> files = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            Bitmap frame = Bitmap.createBitmap(40, 120, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.LTGRAY);
            // The object's top edge moves 11 rows a frame, so frame 0 starts at row 5 and frame 9
            // at row 104. For the heights 8 and 10 used here, squares of neighbouring frames never
            // overlap and the last ends by row 113, inside the 120-row frame.
            for (int y = 5 + i * 11; y < 5 + objectHeight + i * 11; y++)
                for (int x = 15; x < 15 + objectWidth; x++)
                    frame.setPixel(x, y, Color.BLACK);
            File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_BURST" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            files.add(jpg.getPath());
        }
        // The entry gets the burst in FilePath and the base frame in MustHave. Here the base frame
        // is the first one, whose object covers rows 5 to 12.
        Intent edit = new Intent("com.htc.liveretouch.EDIT_OBJECTREMOVAL")
                .putExtra("MustHave", files.get(0)).putStringArrayListExtra("FilePath", files);
        Activity entry = Robolectric.buildActivity(ObjectRemovalEntry.class, edit).setup().get();
        final ObjectRemovalPortraitActivity editor = Robolectric.buildActivity(ObjectRemovalPortraitActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        // The assertion after the wait makes the test fail if the engine is still not READY when
        // waitFor returns.
        MediaFixture.waitFor(() -> editor.getEngine().getState() == EngineState.READY);
        assertEquals(EngineState.READY, editor.getEngine().getState());
        return editor;
    }

    @Test
    public void movingObjectIsErasedAndThePhotoSaved() throws Exception {
        final ObjectRemovalPortraitActivity editor = editBurst(10, 8);

        editor.getDoneButtonView().performClick();
        // Saving may complete after the click, so the result is read only once the activity is
        // finishing.
        MediaFixture.waitFor(() -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // The result carries the new item's content URI as its action and the saved file's path in
        // the fileName extra.
        assertTrue(result.getAction().startsWith("content://"));
        Bitmap saved = BitmapFactory.decodeFile(result.getStringExtra("fileName"));
        // Pixel (20, 9) lies inside the base frame's black square, which covers columns 15 to 24
        // and rows 5 to 12. LTGRAY has red 204 and black has red 0, so a red value above 150 means
        // background has replaced the object.
        assertTrue(Color.red(saved.getPixel(20, 9)) > 150); // the square of the base frame is gone
        try (Cursor c = editor.getContentResolver().query(Uri.parse(result.getAction()),
                new String[] {"bucket_display_name"}, null, null, null)) {
            assertTrue(c.moveToFirst()); // the saved photo's album is its folder
            // The album name must equal the saved file's parent folder name. For example, a file
            // saved under a folder named Pictures must report Pictures.
            assertEquals(new File(result.getStringExtra("fileName")).getParentFile().getName(), c.getString(0));
        }
    }

    /** Each object's thumbnail is as wide as high, so on this host its crop is the scaled thumbnail itself. */
    @Test
    public void squareObjectsKeepTheirThumbnails() throws Exception {
        // getThumbnails is called by name through ReflectionHelpers, so renaming that method
        // breaks this test only at run time.
        Bitmap[] thumbnails = ReflectionHelpers.callInstanceMethod(editBurst(10, 10).getEngine(), "getThumbnails");
        // At least one object must be found, otherwise the loop below would pass with nothing
        // checked.
        assertTrue(thumbnails.length > 0);
        for (Bitmap thumbnail : thumbnails) {
            // Because each crop is the scaled thumbnail itself, recycling the source bitmap would
            // also recycle the returned one, which this check catches.
            assertFalse(thumbnail.isRecycled());
        }
    }
}
