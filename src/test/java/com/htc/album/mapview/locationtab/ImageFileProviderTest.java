/*
 * Exercises the location file cache provider through a content resolver: writing, reading,
 * checking and deleting a cover, an empty cloud entry, and pruning of a folder of grid files. The
 * built URIs map to cache folders by their two flags. The first picks location (false) or
 * cloud_location (true), and the second picks list_item (true) or grid_item (false).
 */
package com.htc.album.mapview.locationtab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageFileProviderTest {
    private ContentResolver mResolver;
    private File mCacheDir;

    @Before
    public void setUp() {
        // Registers the provider under location_file_cache, the authority the built URIs use.
        Robolectric.setupContentProvider(ImageFileProvider.class, "location_file_cache");
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        mCacheDir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    private void write(Uri uri, byte[] data) throws Exception {
        try (OutputStream out = mResolver.openOutputStream(uri)) {
            out.write(data);
        }
    }

    @Test
    public void coverFileIsWrittenReadBackAndDeleted() throws Exception {
        Uri uri = ImageFileProvider.constructPhotoFileCacheUri(false, true, 42);
        assertEquals("content://location_file_cache/local/list_item/42", uri.toString());
        byte[] cover = {1, 2, 3, 4, 5};
        write(uri, cover);

        try (InputStream in = mResolver.openInputStream(uri)) {
            assertArrayEquals(cover, in.readAllBytes());
        }
        assertTrue(new File(mCacheDir, "location/list_item/42").isFile());
        // a cached, non-empty file counts as present
        assertEquals(1, mResolver.update(uri, new ContentValues(), null, null));
        assertEquals(1, mResolver.delete(uri, null, null));
        // The file is gone after the first delete, so the second finds nothing and returns 0.
        assertEquals(0, mResolver.delete(uri, null, null));
    }

    @Test
    public void emptyEntryCountsAsAbsentAndCloudFilesLiveApart() throws Exception {
        Uri cloud = ImageFileProvider.constructPhotoFileCacheUri(true, false, 7);
        mResolver.openInputStream(cloud).close();
        // After the stream is opened and closed without writing, update reports the entry as
        // absent with 0.
        assertEquals(0, mResolver.update(cloud, new ContentValues(), null, null));
        write(cloud, new byte[] {9});
        assertTrue(new File(mCacheDir, "cloud_location/grid_item/7").isFile());
        // The same id under the local flag has no file, because cloud and local entries are kept
        // in separate folders.
        assertFalse(new File(mCacheDir, "location/grid_item/7").exists());
    }

    @Test
    public void pruningRemovesTheTwelveOldestOnlyAboveSixty() throws Exception {
        File folder = new File(mCacheDir, "location/grid_item");
        folder.mkdirs();
        for (int i = 1; i <= 61; i++) {
            File f = new File(folder, String.valueOf(i));
            f.createNewFile();
            // File i gets a modification time of i million ms, so files 1 to 12 are the oldest.
            f.setLastModified(1_000_000L * i);
        }
        Uri prune = ImageFileProvider.constructPhotoFileCacheUri(false, false, 0);
        // Id 0 in the local grid URI prunes its folder: with 61 files, above sixty, the 12 oldest
        // go (1 through 12), leaving 49.
        assertEquals(12, mResolver.delete(prune, null, null));
        assertFalse(new File(folder, "12").exists());
        assertTrue(new File(folder, "13").exists());
        // 49 files left: below the limit, nothing more goes
        assertEquals(0, mResolver.delete(prune, null, null));
    }
}
