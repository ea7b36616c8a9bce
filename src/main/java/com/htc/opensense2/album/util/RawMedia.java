/*
 * Extends a gallery item with the sibling versions of one captured photo: an original JPEG, an
 * "_ENHANCED" JPEG and a ".dng" file, selected by quality 0, 1 and 2. Their paths are derived from
 * this item's own data path by string edits, and the two JPEG paths are cached in fields after
 * first use. getSubMedia returns a GalleryMedia for a requested quality. It reuses this item when
 * it already has that quality and otherwise resolves the sibling through a media provider query by
 * path. A sibling that is found is kept on the instance and reused by later calls, while a missing
 * one is looked up again.
 */
package com.htc.opensense2.album.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.lib1.mediamanager.MediaObject;

public class RawMedia extends GalleryMedia {
    /**
     * Sibling items for quality 0 and 1; null until found or created in getSubMedia.
     */
    private GalleryMedia mOriginalMedia = null;
    private GalleryMedia mEnhanceMedia = null;
    /**
     * Cached derived paths, where null means not computed yet; getSubMedia overwrites them with
     * the path of the media it finds.
     */
    protected String mOriginalPath = null;
    protected String mEnhancePath = null;
    protected String mRawPath = null;
    protected int mPLState = Integer.MIN_VALUE;

    public RawMedia(MediaObject mmMedia) {
        super(mmMedia);
    }

    public RawMedia(GalleryMedia gMedia) {
        super(gMedia);
    }

    public void setRawPath(String rawPath) {
        mRawPath = rawPath;
    }

    public void setPLState(int plState) {
        mPLState = plState;
    }

    /**
     * A quality equal to getRawQuality returns the item's own path. Otherwise the path comes from
     * getRawDataPath, cached for 0 and 1 but recomputed for 2, and any other quality yields null.
     */
    public String getDataPath(int quality) {
        final String rawPath = getDataPath();
        final int rawQuality = getRawQuality();

        String finalPath = rawPath;
        if (quality != rawQuality) {
            finalPath = null;
            if (quality == 0) {
                if (mOriginalPath == null) {
                    mOriginalPath = getRawDataPath(rawPath, 0);
                }
                finalPath = mOriginalPath;

            } else if (1 == quality) {
                if (mEnhancePath == null) {
                    mEnhancePath = getRawDataPath(rawPath, 1);
                }
                finalPath = mEnhancePath;

            } else if (2 == quality) {
                finalPath = getRawDataPath(rawPath, 2);
            }
        }

        return finalPath;
    }

    /**
     * Plain string replacement over the whole path: for "/d/IMG_ENHANCED.jpg", quality 0 gives
     * "/d/IMG.jpg", 1 gives "/d/IMG_ENHANCED.jpg" and 2 gives "/d/IMG.dng". Other qualities return
     * null, and a null rawPath throws.
     */
    public static final String getRawDataPath(String rawPath, int quality) {
        String finalPath = null;

        if (quality == 0) {
            finalPath = rawPath.replace("_ENHANCED", "");

        } else if (1 == quality) {
            // Starting from the stripped path keeps the suffix from being doubled when the input
            // is already enhanced.
            final String originPath = getRawDataPath(rawPath, 0);
            final String suffix = "_ENHANCED" + ".jpg";
            finalPath = originPath.replace(".jpg", suffix);

        } else if (2 == quality) {
            final String originPath = getRawDataPath(rawPath, 0);
            finalPath = originPath.replace(".jpg", ".dng");
        }

        return finalPath;
    }

    public GalleryMedia getSubMedia(Context context, int quality) {
        final int rawQuality = getRawQuality();

        // Put a substitutive Media instance into cache
        // Original
        if (rawQuality == 0) {
            // When this item already is the original, a copy of it serves as the original
            // sub-media, so quality 0 needs no query.
            if (mOriginalMedia == null) {
                mOriginalMedia = new GalleryMedia(this);
            }
            mOriginalPath = mOriginalMedia.getDataPath();
        }

        // Enhance Only
        if (1 == rawQuality) {
            if (mEnhanceMedia == null) {
                mEnhanceMedia = new GalleryMedia(this);
            }
            mEnhancePath = mEnhanceMedia.getDataPath();
        }

        GalleryMedia retMedia = null;
        if (quality == 0) {
            if (mOriginalMedia == null) {
                // A null from loadMedia leaves the field null, so the next call queries again.
                mOriginalMedia = loadMedia(context, 0);
            }
            if (mOriginalMedia != null) {
                mOriginalPath = mOriginalMedia.getDataPath();
            }
            retMedia = mOriginalMedia;

        } else if (1 == quality) {
            if (mEnhanceMedia == null) {
                final GalleryMedia tempMedia = loadMedia(context, 1);
                mEnhanceMedia = tempMedia;
            }
            if (mEnhanceMedia != null) {
                mEnhancePath = mEnhanceMedia.getDataPath();
            }
            retMedia = mEnhanceMedia;

        } else if (2 == quality) {
            // The DNG is matched by exact _data path in the native file table. Only the first
            // matching row is used, and the result carries just id, size and path.
            final String rawPath = getDataPath(2);
            GalleryMedia tempMedia = null;
            Cursor cursor = null;
            try {
                final String[] columns = new String[] {"_id", "_size"};
                final String selection = "_data = ?";
                final String[] selectionArgs = new String[] {rawPath};
                final ContentResolver resolver = context.getContentResolver();

                cursor = resolver.query(MediaProviderHelper.EXTERNAL_NATIVE_FILE_CONTENT_URI, columns, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        final long id = cursor.getLong(0);
                        final long fileSize = cursor.getLong(1);
                        tempMedia = new GalleryMedia();
                        tempMedia.setId(id);
                        tempMedia.setSize(fileSize);
                        tempMedia.setDataPath(rawPath);
                    }
                }
            } catch (Exception e) {
                // Any query failure is logged and leaves tempMedia null, so quality 2 then returns
                // null.
                Log.d2("RawMedia", "[getSubMedia] Failed to load DNG, path = ", rawPath, ", ex: ", e);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            retMedia = tempMedia;
        }

        return retMedia;
    }

    /**
     * Returns a copy of this item when it already has the requested quality; otherwise it returns
     * a new item for the sibling file in the same folder, or null when the provider has no match.
     */
    private GalleryMedia loadMedia(Context context, int quality) {
        // Check if the requested quality is the same as current
        final int rawQuality = getRawQuality();

        GalleryMedia tempMedia = null;
        if (quality == rawQuality) {
            tempMedia = new GalleryMedia(this);
        } else {
            // Search the file path by using cursor and check if it is exist
            final String path = getDataPath();
            final String bucketPath = FileOperationHelper.getFileParent(path);
            String fileName = FileOperationHelper.getFileName(path);

            // Quality 2 or any other value leaves the file name unchanged, so the query then
            // targets this item's own name.
            if (quality == 0) { // Original Media
                fileName = fileName.replace("_ENHANCED", "");

            } else if (1 == quality) { // Enhance Only Media
                // The contains check keeps "IMG_ENHANCED.jpg" from becoming
                // "IMG_ENHANCED_ENHANCED.jpg".
                if (!fileName.contains("_ENHANCED")) {
                    fileName = fileName.replace(".jpg", "_ENHANCED" + ".jpg");
                }
            }
            final String targetPath = bucketPath + fileName;
            Log.d2("RawMedia", "[loadMedia] quality = ", quality, ", targetPath = ", targetPath);

            // Load via MediaStore, find target id and size
            final String bucketID = String.valueOf(FileOperationHelper.genBucketID(bucketPath));
            // Query condition: htcType has the given flag && bucketID == current && targetPath
            final String selection = "(" + "htc_type" + " & ?" + " != 0)"
                    + " AND " + "bucket_id" + " = ?"
                    + " AND " + "_data" + " = ?";
            // The first argument feeds the bitwise test on htc_type, so a row matches only if it
            // has that flag set as well as the bucket and path.
            final String[] selectionArgs = new String[] {String.valueOf(262144L),
                    bucketID, targetPath};
            // Get id and size
            long id = -1;
            long htcType = -1;
            String dataPath = null;
            long fileSize = -1;
            Cursor cursor = null;

            try {
                final String[] columns = new String[] {"_id", "htc_type",
                        "_data", "_size"};
                final ContentResolver resolver = context.getContentResolver();

                cursor = resolver.query(MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, columns, selection, selectionArgs, null);
                if (cursor == null) {
                    // A null cursor returns at once; the finally block still runs but has nothing
                    // to close.
                    return null;
                }
                if (cursor.moveToNext()) {
                    id = cursor.getLong(0);
                    htcType = cursor.getLong(1);
                    dataPath = cursor.getString(2);
                    fileSize = cursor.getLong(3);
                }
            } catch (Exception e) {
                Log.d2("RawMedia", "[loadMedia] Failed to load media, quality = ", quality, ", targetPath = ", targetPath, ", ex: ", e);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // id stays -1 when no row matched or the query threw, and both cases end in null.
            if (id < 0) {
                return null;
            }

            // New a MediaObject, set as Enhance Only Item
            String title = fileName.replace(".jpg", "");
            String displayName = fileName;
            MediaObject orgMMObj = getData();
            final MediaObject mmObj = new MediaObject(id, orgMMObj.getFavorite(), (int)htcType, orgMMObj.getMediaType(),
                    orgMMObj.getDegreeRotated(), orgMMObj.getDateTime(), fileSize, dataPath, orgMMObj.getMimeType(),
                    orgMMObj.getServiceType(), orgMMObj.getThumbnailPath(), -1, -1, // width, height
                    orgMMObj.getLatitude(), orgMMObj.getLongitude(), title, displayName, orgMMObj.getDuraction(), orgMMObj.getDocId(),
                    orgMMObj.getDBDateTaken(), orgMMObj.getDBDateModify(), orgMMObj.getDBDateAdded(), orgMMObj.getDBDateUser());
            tempMedia = new GalleryMedia(mmObj);
        }

        return tempMedia;
    }
}
