/*
 * Writes two AlbumCollection objects to the cache under a kind, a name and two numbers, then reads
 * them back with the same keys and compares their fields. The second write, under "timeline",
 * shows that the kind decides which class readCache rebuilds.
 */
package com.htc.album.ObjectWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumCacherTest {

    @Test
    public void collectionsWrittenToTheCacheComeBackWithTheirValues() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<AlbumCollection> albums = new ArrayList<AlbumCollection>();
        // The tab character inside the display name must come back unchanged.
        albums.add(new AlbumCollection(context, 2, "collection_regular_bucket", "-1739773001", "Camera\tRoll"));
        // This collection's null display name must come back as null, not as text.
        albums.add(new AlbumCollection(context, "collection_all_photos", "all", null));
        AlbumCacher.writeCache(context, "album", "main", albums, 6, 13);

        List<? extends ObjectFormatter> read = AlbumCacher.readCache(context, "album", "main", 6, 13);
        assertEquals(2, read.size());
        AlbumCollection first = (AlbumCollection) read.get(0);
        assertEquals(2, first.getSourceType());
        assertEquals("collection_regular_bucket", first.getType());
        assertEquals("-1739773001", first.getId());
        assertEquals("Camera\tRoll", first.getDisplayName());
        assertEquals(null, ((AlbumCollection) read.get(1)).getDisplayName());

        // the timeline service reads its own kind back
        AlbumCacher.writeCache(context, "timeline", "main", albums, 6, 13);
        // The same list written under "timeline" comes back as TimelineCollection, so the kind
        // argument picks the type of objects built on read.
        assertTrue(AlbumCacher.readCache(context, "timeline", "main", 6, 13).get(0) instanceof TimelineCollection);
    }
}
