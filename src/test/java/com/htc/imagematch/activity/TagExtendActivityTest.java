/*
 * Robolectric tests of the tag entry screen, which reads a TAG_ID extra made of "tag" plus a
 * number, looks that tag up through AlbumTagHelper and starts the selection screen with the tag's
 * photos. Both tests set up the media manager's tables with MediaFixture. The first adds a real
 * tag holding media ids 5 and 6, and the second feeds values that cannot lead to any photos.
 */
package com.htc.imagematch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.htc.imagematch.database.AlbumTagHelper;
import com.htc.mediamanager.MediaFixture;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagExtendActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tagStartsTheSearchFromItsPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(app, folder.getRoot());
        // The returned row id is what the screen must recover from the extra, so the extra is
        // built as "tag" plus this id.
        long tagId = new AlbumTagHelper(app).addTagtoTable("Trip", new long[] {5, 6}, null, 0);

        TagExtendActivity activity = Robolectric.buildActivity(TagExtendActivity.class,
                new Intent().putExtra("TAG_ID", "tag" + tagId)).setup().get();

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageSelectActivity.class.getName(), search.getComponent().getClassName());
        // Each media id becomes a mediamanager file URI, in the order the ids were stored.
        assertEquals(Arrays.asList("content://mediamanager/media/external/file/5", "content://mediamanager/media/external/file/6"),
                search.getStringArrayListExtra("UriList"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tagWithoutPhotosOrANumberOnlyCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(app, folder.getRoot());
        // tag999 names no stored tag, tagX has no number after the prefix, and t is shorter than
        // the prefix; each must close the screen without starting anything.
        for (String tag : new String[] {"tag999", "tagX", "t"}) {
            TagExtendActivity activity = Robolectric.buildActivity(TagExtendActivity.class,
                    new Intent().putExtra("TAG_ID", tag)).setup().get();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
        }
    }
}
