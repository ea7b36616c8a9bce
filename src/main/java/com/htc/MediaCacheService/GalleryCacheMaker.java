/*
 * Deletes gallery thumbnail cache folders on disk, working on the parent of a storage's thumbnail
 * cache path. removeGalleryThumbnail keeps the entry named 250, empties and removes selected
 * folders inside it, and deletes every other entry. removeUnlessGalleryStorages deletes the whole
 * parent folder. removeGalleryThumbnailWithoutCurrentStorage applies removeUnlessGalleryStorages
 * to each storage other than the current one, at most once while the class is loaded. Both delete
 * methods report E_NULL only when the parent cannot be listed and log any exception.
 */
package com.htc.MediaCacheService;

import android.content.Context;
import android.util.Log;

import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.cache.CacheCountDef;
import com.htc.opensense2.album.cache.CacheStorage;

import java.io.File;

/**
 * Gallery Cache remove part
 */
public class GalleryCacheMaker {
    /**
     * Static, so shared by every instance; once set it stays true, and later calls of
     * removeGalleryThumbnailWithoutCurrentStorage do nothing.
     */
    private static boolean mRemovedUnlessStorages = false;

    /**
     * The context is not kept or used.
     */
    public GalleryCacheMaker(Context context) {

    }

    /**
     * True when the name equals any entry in the seven folder-name arrays below; null gives false.
     */
    private boolean isNeedRemove(String folderName) {
        boolean isMatch = false;
        if (folderName == null) {
            return isMatch;
        }

        String mArr[][] = {
                CacheCountDef.EVENT_ARR_FOLDER,
                CacheCountDef.EVENTDETAIL_ARR_FOLDER,
                CacheCountDef.EVENTMAP_ARR_FOLDER,
                CacheCountDef.EVENTDETAIL_GRID_ARR_FOLDER,
                CacheCountDef.SENSEONTV_GRID_ARR_FOLDER,
                CacheCountDef.EVENTDETAIL_HIHGLIGHTS_LOW_ARR_FOLDER,
                CacheCountDef.FOLDER_VIEW_LOW_ARR_FOLDER
        };

        for (int i = 0; i < mArr.length; i++) {
            String[] tag = mArr[i];
            for (int j = 0; j < tag.length; j++) {
                if (true == tag[j].equals(folderName)) {
                    return true;
                }
            }
        }

        return isMatch;
    }

    public MediaCacheScanRes.Code removeGalleryThumbnail(Context context, CacheStorage.Storage whichStorage) {
        MediaCacheScanRes.Code res = MediaCacheScanRes.E_UNKNOWN;
        long startTime = System.currentTimeMillis();
        try {
            String root = CacheStorage.GetCachThumbnailPath(whichStorage);
            File froot = new File(root);
            // Work starts one level above the thumbnail path, so sibling folders of that path are
            // handled too.
            File flist = froot.getParentFile();
            File[] files = flist.listFiles();

            if (files == null) {
                return MediaCacheScanRes.E_NULL;
            }

            int rootCount = files.length;
            // Only the entry with exactly this name survives; its subfolders are filtered by
            // isNeedRemove.
            String versionDir = Integer.toString(250);

            for (int i = 0; i < rootCount; i++) {
                if (versionDir.equals(files[i].getName())) {
                    /*
                     * remove unless items
                     */
                    if (files[i].isDirectory()) {
                        File[] files2 = files[i].listFiles();
                        if (files2 != null) {
                            int subCount = files2.length;
                            for (int j = 0; j < subCount; j++) {
                                if (files2[j].isDirectory()
                                        && true == isNeedRemove(files2[j].getName())) {
                                    // Deletion here goes one level deep, unlike
                                    // deleteFileByRecursive.
                                    File[] files3 = files2[j].listFiles();
                                    if (files3 != null) {
                                        for (int k = 0; k < files3.length; k++) {
                                            files3[k].delete();
                                        }
                                    }
                                    files2[j].delete();
                                }
                            }
                        }
                    }

                } else {
                    /*
                     * remove folders of other versions
                     */
                    deleteFileByRecursive(files[i]);
                }
            }
        } catch (Exception ex) {
            res = MediaCacheScanRes.E_UNKNOWN;
            Log.e("GalleryCacheMaker", "[MediaCacheService][removeGalleryThumbnail][Exception]" , ex);
        } finally {
            // Runs on every exit, including the early E_NULL return, and looks the path up again
            // for the log.
            if (Constants.DEBUG) {
                String sPath = CacheStorage.GetCachThumbnailPath(whichStorage);
                Log.d("GalleryCacheMaker","CT:[MediaCacheService][removeGalleryThumbnail]-"
                        + (System.currentTimeMillis() - startTime) + "ms, " + sPath);

            }
        }

        return res;
    }

    public void removeGalleryThumbnailWithoutCurrentStorage(CacheStorage.Storage whichStorage) {
        // The flag is set before any deletion starts.
        if (mRemovedUnlessStorages == false) {
            mRemovedUnlessStorages = true;
            long begin = System.currentTimeMillis();
            // Each of the five storages except the current one has its cache parent folder
            // deleted.
            if (whichStorage != CacheStorage.INTERNAL) {
                removeUnlessGalleryStorages(CacheStorage.INTERNAL);
            }

            if (whichStorage != CacheStorage.EXTERNAL) {
                removeUnlessGalleryStorages(CacheStorage.EXTERNAL);
            }

            if (whichStorage != CacheStorage.REMOVABLE) {
                removeUnlessGalleryStorages(CacheStorage.REMOVABLE);
            }

            if (whichStorage != CacheStorage.USB) {
                removeUnlessGalleryStorages(CacheStorage.USB);
            }

            if (whichStorage != CacheStorage.PHONE) {
                removeUnlessGalleryStorages(CacheStorage.PHONE);
            }

            if (Constants.DEBUG) {
                Log.d("GalleryCacheMaker",
                        "[MediaCacheService][removeGalleryThumbnailWithoutCurrentStorage] cost: "
                                + (System.currentTimeMillis() - begin) + "ms, current: "
                                + whichStorage.id);
            }
        }
    }

    public MediaCacheScanRes.Code removeUnlessGalleryStorages(CacheStorage.Storage whichStorage) {
        MediaCacheScanRes.Code res = MediaCacheScanRes.E_UNKNOWN;
        long startTime = System.currentTimeMillis();
        String root = null;
        try {
            root = CacheStorage.GetCachThumbnailPath(whichStorage);
            File froot = new File(root);
            // A path with no parent gives null here and a NullPointerException on the next line,
            // which the catch below logs.
            File flist = froot.getParentFile();

            File[] files = flist.listFiles();

            if (files == null) {
                return MediaCacheScanRes.E_NULL;
            }

            // Deletes the parent folder itself along with everything under it, not just its
            // contents.
            deleteFileByRecursive(flist);
        } catch (Exception ex) {
            res = MediaCacheScanRes.E_UNKNOWN;
            Log.w("GalleryCacheMaker","[MediaCacheService][removeUnlessGalleryStorages][Exception] ", ex);
        } finally {
            if (Constants.DEBUG) {
                Log.d("GalleryCacheMaker",
                        "[MediaCacheService][removeUnlessGalleryStorages]-"
                                + (System.currentTimeMillis() - startTime) + "ms, " + root);
            }
        }

        return res;
    }

    /**
     * Deletes children before their directory, because File.delete removes a directory only when
     * it is empty; a null argument returns at once, a directory whose contents can't be listed has
     * no children deleted, and delete results are ignored.
     */
    private void deleteFileByRecursive(File file) {
        if (null == file) {
            return;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                int fileSize = files.length;
                for (int i = 0; i < fileSize; i++) {
                    deleteFileByRecursive(files[i]);
                }
            }
        }

        file.delete();
    }

}
