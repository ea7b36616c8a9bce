/*
 * Checks how the retouch entry activities route a burst by the shape of its frames. A tall burst
 * goes to the portrait object-removal editor, which gets the file list and a forwarded result, and
 * the entry then finishes. A wide burst goes to the landscape group-retouch editor. A third test
 * shows the object-removal entry refusing a lone Zoe video: it starts nothing, returns code 3 and
 * finishes.
 */
package com.htc.liveretouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.htc.liveretouch.groupretouch.GroupRetouchEntry;
import com.htc.liveretouch.groupretouch.GroupRetouchLandscapeActivity;
import com.htc.liveretouch.objectremoval.ObjectRemovalEntry;
import com.htc.liveretouch.objectremoval.ObjectRemovalPortraitActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetouchEntryTest {

    /**
     * Writes three blank JPEGs of the given size into the cache folder. Every call reuses the same
     * names, so each call overwrites the frames of the one before.
     */
    private static ArrayList<String> burst(int width, int height) throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_BURST" + i + ".jpg");
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
            paths.add(jpg.getPath());
        }
        return paths;
    }

    @Test
    public void tallBurstGoesToThePortraitObjectRemovalEditor() throws Exception {
        // 30 wide by 60 high is taller than wide, which must select the portrait editor.
        ArrayList<String> files = burst(30, 60);
        Intent edit = new Intent("com.htc.liveretouch.EDIT_OBJECTREMOVAL")
                .putExtra("MustHave", files.get(0)).putStringArrayListExtra("FilePath", files);
        Activity entry = Robolectric.buildActivity(ObjectRemovalEntry.class, edit).setup().get();

        Intent editor = shadowOf(entry).getNextStartedActivity();
        assertEquals("com.htc.liveretouch.EDIT_OBJECTREMOVAL_PORTRAIT", editor.getAction());
        assertEquals(ObjectRemovalPortraitActivity.class.getName(), editor.getComponent().getClassName());
        // The flags must equal FORWARD_RESULT alone, so the editor's result goes past the entry to
        // the original caller. Any extra flag fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, editor.getFlags());
        assertEquals(files, editor.getStringArrayListExtra("FilePath"));
        // The entry must finish after handing off; with the result forwarded, it has nothing left
        // to return itself.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void wideBurstGoesToTheLandscapeGroupRetouchEditor() throws Exception {
        // 60 by 30 is wider than high, so the group-retouch entry must choose its landscape
        // editor.
        ArrayList<String> files = burst(60, 30);
        // No MustHave extra is given, and the routing is still expected to succeed without it.
        Intent edit = new Intent("com.htc.liveretouch.EDIT_GROUPRETOUCH").putStringArrayListExtra("FilePath", files);
        Activity entry = Robolectric.buildActivity(GroupRetouchEntry.class, edit).setup().get();

        Intent editor = shadowOf(entry).getNextStartedActivity();
        assertEquals("com.htc.liveretouch.EDIT_GROUPRETOUCH_LANDSCAPE", editor.getAction());
        assertEquals(GroupRetouchLandscapeActivity.class.getName(), editor.getComponent().getClassName());
    }

    @Test
    public void zoeVideoWithoutItsVideoIsRefused() {
        ArrayList<String> files = new ArrayList<String>();
        // Only a path is built and no file is written, so the entry sees a Zoe item whose video
        // cannot be found.
        files.add(new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_ZOE.mp4").getPath());
        Activity entry = Robolectric.buildActivity(ObjectRemovalEntry.class,
                new Intent("com.htc.liveretouch.EDIT_OBJECTREMOVAL").putStringArrayListExtra("FilePath", files))
                .setup().get();

        assertNull(shadowOf(entry).getNextStartedActivity());
        // The refusal is reported as result code 3, with no editor intent fired.
        assertEquals(3, shadowOf(entry).getResultCode());
        assertTrue(entry.isFinishing());
    }
}
