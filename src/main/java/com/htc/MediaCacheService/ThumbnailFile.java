package com.htc.MediaCacheService;

import com.htc.opensense2.album.cache.CacheStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The thumbnail files of a storage's cache, one folder per view ("00", "11", "carmode" ...).
 */
public class ThumbnailFile {

    /**
     * Deletes the max oldest thumbnails (by modification time) of the named folders of the
     * storage's cache, taken together. E_NULL when the storage has no cache path.
     */
    public static MediaCacheScanRes.Code RemoveMAXThumbnails(CacheStorage.Storage storage, String[] folders, int max) {
        String root = CacheStorage.GetCachThumbnailPath(storage);
        if (root == null || folders == null) {
            return MediaCacheScanRes.E_NULL;
        }
        ArrayList<File> thumbs = new ArrayList<File>();
        for (String folder : folders) {
            if (folder == null || folder.length() == 0) continue;
            File[] files = new File(root, folder).listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (f.isFile()) thumbs.add(f);
            }
        }
        Collections.sort(thumbs, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < Math.min(max, thumbs.size()); i++) {
            thumbs.get(i).delete();
        }
        return MediaCacheScanRes.S_OK;
    }
}
