package com.htc.liveretouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.htc.liveretouch.groupretouch.GroupRetouchEntry;
import com.htc.liveretouch.groupretouch.GroupRetouchPortraitActivity;

import host.media.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The group-retouch editor, reached through its entry as the photo editor launches it. The face engine
 * (com.htc.PhotoEffect) is a device library kept as a plain stand-in that finds no faces, so the job ends in
 * its "no faces" error: the editor says so and returns no result.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupRetouchEditorTest {

    private static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void burstWithoutFacesEndsInTheNoFacesError() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ArrayList<String> files = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            Bitmap frame = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.LTGRAY);
            File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_GROUP" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            files.add(jpg.getPath());
        }
        Intent edit = new Intent("com.htc.liveretouch.EDIT_GROUPRETOUCH")
                .putExtra("MustHave", files.get(0)).putStringArrayListExtra("FilePath", files);
        Activity entry = Robolectric.buildActivity(GroupRetouchEntry.class, edit).setup().get();
        final GroupRetouchPortraitActivity editor = Robolectric.buildActivity(GroupRetouchPortraitActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        runUntil(() -> editor.isFinishing());

        assertEquals(90003, editor.getEngine().getErrorCode());
        assertEquals("No faces found.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, shadowOf(editor).getResultCode());
        assertNull(shadowOf(editor).getResultIntent());
    }
}
