/*
 * Classifies album type strings by membership in fixed arrays and writes per-album visibility rows
 * to the album table of MediaCollectionProvider. The predicates are linear scans using exact,
 * case-sensitive equals, so a type matches only when spelled exactly as listed and a null type
 * matches nothing. setAlbumVisibility queries each collection's bucket row, updates the filter
 * column of existing rows and gathers new rows, which albumPathInfo fills with storage fields
 * taken from the cover path, for one bulk insert at the end.
 */
package com.htc.mediamanager.retriever.album;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;
import com.htc.mediamanager.retriever.utils.DeviceStorageManager;

import java.util.ArrayList;

public class AlbumUtils {
    /**
     * Single-service online album types; isOnlineAlbum and supportOnlineContent test against this
     * list.
     */
    private static final String[] ONLINE_ALBUM_ARRAY = {
        "collection_online_facebook",
        "collection_online_dropbox",
        "collection_online_flickr",
        "collection_online_googledrive"
    };
    /**
     * Album types not tied to one bucket; these also count as supporting online content and as
     * needing the hidden-album filter.
     */
    private static final String[] VIRTUAL_ALBUM_ARRAY = {
        "collection_all_media",
        "collection_all_photos",
        "collection_all_videos",
        "collection_highlight",
        "collection_album_selfie",
        "collection_album_white_board",
        "collection_album_photo_lab",
    };

    private static final String[] MULTIPLE_FOLDER_ALBUM_ARRAY = {
        "collection_all_downloads",
        "collection_camera_shots",
        "collection_album_music",
        "collection_album_screenshot",
        "collection_album_video_highlight",
        "collection_album_download_and_screenshots",
        "COLLECTION_ALBUM_MAGIC_THUMBS",
    };

    /**
     * Public and mutable, so any caller can change which types shouldPutInTop accepts.
     */
    public static String[] ALBUM_SORT_ORDER_IN_TOP = {
        "collection_camera_shots",
        "collection_all_photos",
        "collection_all_videos",
        "collection_all_downloads",
        "COLLECTION_ALBUM_MAGIC_THUMBS",
        "COLLECTION_ALBUM_RAW_PHOTOS",
        "collection_album_selfie",
        "collection_highlight",
        "collection_album_video_highlight",
        "collection_album_screenshot",
        "collection_album_white_board",
        "collection_album_music",
    };

    /**
     * Pure membership test; the array order is not used here.
     */
    public static boolean shouldPutInTop(String album_type){
        for(int i = 0; i < ALBUM_SORT_ORDER_IN_TOP.length; i++){
            if(ALBUM_SORT_ORDER_IN_TOP[i].equals(album_type))
                return true;
        }
        return false;
    }

    public static boolean isOnlineAlbum(String type) {
        for (String t : ONLINE_ALBUM_ARRAY) {
            if (t != null) {
                if (t.equals(type)) return true;
            }
        }
        return false;
    }

    private static boolean isVirtualAlbum(String type) {
        for (String t : VIRTUAL_ALBUM_ARRAY) {
            if (t != null) {
                if (t.equals(type)) return true;
            }
        }
        return false;
    }

    public static boolean isMultiFolderAlbum(String type){
        for(String t : MULTIPLE_FOLDER_ALBUM_ARRAY){
            if(t != null){
                if(t.equals(type)) return true;
            }
        }
        return false;
    }

    /**
     * True for every virtual album type plus the download-and-screenshots and raw-photos types;
     * all other types, including regular buckets, skip the hidden-album filter.
     */
    public static boolean shouldFilterOutHidedAlbum(String type) {
        boolean ret = false;
        for (String t : VIRTUAL_ALBUM_ARRAY) {
            if (t != null) {
                if (t.equals(type)) {
                    ret = true;
                    return ret;
                }
            }
        }
        if (!ret) {
            /* 1. DOWNLOAD + SCREENSHOT
             * 2. RAW PHOTOS */
            if ("collection_album_download_and_screenshots".equals(type) ||
                    "COLLECTION_ALBUM_RAW_PHOTOS".equals(type)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * True for virtual albums and online albums, false for everything else.
     */
    public static boolean supportOnlineContent(String type){
    	boolean ret = isVirtualAlbum(type);
    	if(!ret)
    		ret = isOnlineAlbum(type);
    	return ret;
    }

    /**
     * Returns the number of rows updated plus rows bulk-inserted; 0 for a null resolver or null or
     * empty list. filter is written as 0 when visible and 1 when hidden.
     */
    public static int setAlbumVisibility(ContentResolver cr, ArrayList<Collection> visibledList, boolean isVisible) {

        int count = 0;

        if (null == cr || null == visibledList || visibledList.size() <= 0) {
            return count;
        }

        final ArrayList<ContentValues> insertRow = new ArrayList<ContentValues>();

        for (int idx = 0; idx < visibledList.size(); idx++) {
            final Collection c = visibledList.get(idx);
            if (null == c) {
                continue;
            }

            Cursor cursor = null;
            // Each collection is matched in the album table by its id as bucket_id.
            final String cWhere = "bucket_id = ?";
            final String[] cWhereArgs = new String[] {String.valueOf(c.getId())};
            try {
                // get table info with bucket filter
                cursor = cr.query(MediaCollectionProvider.Albums.getContentUri(), null, cWhere, cWhereArgs, null);

                // No existing row means a new record is queued; it is inserted later in one batch
                // rather than per item.
                if (null == cursor || 0 == cursor.getCount()) {
                    final ContentValues cv = new ContentValues();

                    // insert new album record into album table
                    cv.put("bucket_id", c.getId());
                    cv.put("type", c.getCollectionType());
                    final CoverImage ci = c.getCover();
                    // A row without a cover or with an empty cover path is skipped, since the
                    // storage fields cannot be derived.
                    if (ci == null || !AlbumUtils.albumPathInfo(c.getCover().getDataPath(), cv)) {
                        final StringBuilder logMsg = new StringBuilder("can't analysis path info, skip this record");
                        logMsg.append("\n type = " + c.getCollectionType());
                        logMsg.append("\n id = " + c.getId());
                        logMsg.append("\n Cover = " + (ci == null ? "null" : ci.getDataPath()));
                        LOG.W("AlbumUtils", logMsg.toString());
                        continue;
                    }
                    cv.put("media_type", c.getMediaType());

                    if (isVisible) {
                        cv.put("filter", 0);
                    } else {
                        cv.put("filter", 1);
                    }

                    insertRow.add(cv);
                } else {
                    // modify, update record
                    // set filter
                    final ContentValues updateRowCV = new ContentValues();
                    if (isVisible) {
                        updateRowCV.put("filter", 0);
                    } else {
                        updateRowCV.put("filter", 1);
                    }

                    // Existing rows only get their filter column changed; other columns stay as
                    // stored.
                    count += cr.update(MediaCollectionProvider.Albums.getContentUri(), updateRowCV, cWhere, cWhereArgs);
                }
            } catch (Exception e) {
                LOG.W("AlbumUtils", "[setAlbumVisibility], exception.");
                e.printStackTrace();
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

        // Rows queued before an exception are still inserted here; a bulk insert failure adds
        // nothing to the count.
        if (insertRow.size() > 0) {
            final ContentValues[] cvArray = insertRow.toArray(new ContentValues[0]);
            try {
                count += cr.bulkInsert(MediaCollectionProvider.Albums.getContentUri(), cvArray);
            } catch (Exception e) {
                LOG.W("AlbumUtils", "[setAlbumVisibility], exception in bulkInsert.");
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Fills storage_type, storage_root and bucket_path from a file path and returns true, or
     * returns false without touching cvs when the path is null or empty.
     */
    private static boolean albumPathInfo(String path, ContentValues cvs) {
        boolean isFormatPath = false;
        if (path != null && path.length() > 0) {
            final String[] STORAGE_PATH = {DeviceStorageManager.getExternalStoragePath(),
                DeviceStorageManager.getUsbStoragePath(),
                DeviceStorageManager.getRemovableStoragePath(),
                DeviceStorageManager.getPhoneStoragePath()};
            final String[] STORAGE_SIGN = {"external:","usb:","removable:","phone:"};

            String storageType = "unknown";
            String storageRoot = null;
            String bucketPath = null;
            // Starting at the array length marks "no storage matched"; the first matching check in
            // external, USB, removable, phone order wins.
            int storageIndex = STORAGE_SIGN.length;

            if (DeviceStorageManager.isFileOnExternalStorage(path)) {
                storageIndex = 0;
            } else if (DeviceStorageManager.isFileOnUsbStorage(path)) {
                storageIndex = 1;
            } else if (DeviceStorageManager.isFileOnRemovableStorage(path)) {
                storageIndex = 2;
            } else if (DeviceStorageManager.isFileOnPhoneStorage(path)) {
                storageIndex = 3;
            }else{
                LOG.D("AlbumUtils", "[setAlbumVisibility] unknown storage type, it should be a non-htc device");
            }

            if (storageIndex < STORAGE_SIGN.length) {
                storageType = STORAGE_SIGN[storageIndex];
                storageRoot = STORAGE_PATH[storageIndex];
                // bucket_path is the directory part after the storage root. Example: root
                // "/storage/x" and path "/storage/x/DCIM/a.jpg" give "/DCIM".
                bucketPath = path.substring(storageRoot.length(), path.lastIndexOf("/"));
            } else {
                // With no known storage the root stays null, the type stays "unknown" and the
                // whole parent directory becomes the bucket path.
                bucketPath = path.substring(0, path.lastIndexOf("/"));
            }

            cvs.put("storage_type", storageType);
            cvs.put("storage_root", storageRoot);
            cvs.put("bucket_path", bucketPath);

            isFormatPath = true;
        }

        return isFormatPath;
    }
}
