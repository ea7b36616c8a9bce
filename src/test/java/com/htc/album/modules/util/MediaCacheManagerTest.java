/*
 * Builds two real PNG files in the app cache directory and feeds them to a MediaCacheManager
 * through an anonymous data provider and a listener that records every bitmap update and release
 * as "index/quality". The provider maps level 1 to cache set 117 and any other level to set 123.
 * After both sets are registered and set 117 is cut to one slot, precaching starts at index 0 and
 * the main looper is pumped until four updates arrive. The test then checks the quality levels,
 * the eviction count, the path-to-index map and the static sample size helper.
 */
package com.htc.album.modules.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.util.GalleryMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheManagerTest {

    /**
     * Writes an actual 400x300 PNG so the decoder has real bytes to read, then wraps it in a
     * GalleryMedia whose file length, path, MIME type and 400x300 size match the file; the
     * remaining constructor arguments are zero or null.
     */
    private static GalleryMedia photoFile(File dir, String name, int id) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new GalleryMedia(new MediaObject(id, 0, 0, MediaObject.MediaType.IMAGE, 0, 0, f.length(), f.getPath(),
                "image/png", 0, null, 400, 300, 0, 0, name, name, 0, null, 0, 0, 0, 0));
    }

    @Test
    public void precachingDecodesTheWindowPerLevelAndDropsBeyondThePool() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        final List<GalleryMedia> items = new ArrayList<GalleryMedia>();
        items.add(photoFile(dir, "a.png", 1));
        items.add(photoFile(dir, "b.png", 2));
        final List<String> updates = new ArrayList<String>();
        final List<String> released = new ArrayList<String>();
        MediaCacheManager<GalleryMedia> cache = new MediaCacheManager<GalleryMedia>(RuntimeEnvironment.getApplication(),
                new MediaCacheManager.IBitmapRetrieverListener() {
                    // Updates and releases are recorded as strings so the assertions can look for
                    // pairs such as "0/1" without holding the drawables.
                    public void onBitmapUpdate(int index, GalleryBitmapDrawable d, int width, int height, int quality) {
                        updates.add(index + "/" + quality);
                    }

                    public void onBitmapReleased(int index, int quality) {
                        released.add(index + "/" + quality);
                    }
                }, new MediaCacheManager.CacheDataProvider<GalleryMedia>() {
                    // Level 1 goes to set 117 and every other level to set 123, so two items over
                    // two levels should give four updates.
                    public int getCacheSetID(int index, int level) { return level == 1 ? 117 : 123; }
                    public int getCount() { return items.size(); }
                    public GalleryMedia getMediaAt(int index) { return index >= 0 && index < items.size() ? items.get(index) : null; }
                    // The on-screen size of 2 covers both items, so index 0 and index 1 both fall
                    // inside the precache window.
                    public int getOnScreenItemSize() { return 2; }
                    public boolean allowParallelDecodeAt(int index) { return true; }
                    public int getScanPageSize() { return 1; }
                });
        // Both sets must be registered before precaching; set 117 is then limited to one bitmap,
        // so the second low quality decode has to evict the first.
        cache.addCacheSet(117);
        cache.addCacheSet(123);
        cache.setCacheSetSize(117, 1);

        cache.startPrecacheAt(0, false);
        // Polls up to 1000 times at 10 ms each, about 10 seconds; the sleep lets background
        // decodes progress, and idling the main looper delivers their callbacks. The loop stops as
        // soon as four updates are in.
        for (int i = 0; i < 1000 && updates.size() < 4; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(updates.toString(), 4, updates.size());
        assertTrue(updates.contains("0/1") && updates.contains("1/2"));
        // the low quality set holds one bitmap: the first one made room for the second
        assertEquals(1, released.size());
        // Index 0 still answers with a quality 2 bitmap after its quality 1 copy made room in set
        // 117.
        assertEquals(2, cache.getBitmap(0).getQuality());
        // The second item's data path maps to exactly one index entry.
        assertNotNull(cache.getIndexMap(items.get(1).getDataPath()));
        assertEquals(1, cache.getIndexMap(items.get(1).getDataPath()).size());
        // a 400x300 picture for a 96x96 set decodes at half its size: a quarter would be 75 high
        assertEquals(2, MediaCacheManager.sampleSize(400, 300, 96, 96));
        cache.release();
    }
}
