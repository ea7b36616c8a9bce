package com.htc.album.mapview.locationtab;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;

import com.htc.album.mapview.locationtab.decoder.PhotoFactory;
import com.htc.album.mapview.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * LRU cache for the photo files.
 */
public class ImageFileLRUCache {
    /** TAG */
    private static final String TAG = ImageFileLRUCache.class.getSimpleName();

    /**
     * the facotry to decode photo file
     * @see PhotoFactory#decodeBitmapFrom(InputStream, DecodePhotoInfo)
     */
    private PhotoFactory mPhotoFactory = new PhotoFactory();

    /**
     * Update photo file cache.
     * 
     * @param context the context
     * @param decodePhotoInfo the decode photo info
     * @param bitmap the bitmap
     * @return true, if is process successfully
     */
    public boolean updatePhotoFileCache(Context context, DecodePhotoInfo decodePhotoInfo, Bitmap bitmap) {
        // A null context returns false before the bitmap or the provider is touched.
        return ((context != null) && updatePhotoFileCache(context, decodePhotoInfo, bitmap, false));
    }

    /**
     * <ul>
     * <li>Wrapper for {@link #updatePhotoFileCache(Context, DecodePhotoInfo, Bitmap)}</li>
     * <li>Update photo file cache with or without overwrite</li>
     * </ul>
     * 
     * @param context the context
     * @param decodePhotoInfo the decode photo info
     * @param bitmap the bitmap
     * @param isToOverwrite shall overwrite cache file
     * @return true, if is process successfully
     */
    private boolean updatePhotoFileCache(Context context, DecodePhotoInfo decodePhotoInfo, Bitmap bitmap, boolean isToOverwrite) {
        boolean result = true;

        if (bitmap == null) {
            Logger.logW(TAG, "bitmap is null");
            result = false;
        } else {
            // Without overwrite, an existing non-empty cache file is only touched, and the new
            // bitmap is written only when no usable file exists. Its content is therefore not
            // replaced.
            if (!isToOverwrite) {
                Logger.logD(TAG, "(Provider) put, but try to update file");
                boolean isUpdated = updateFileWithProvider(context, decodePhotoInfo);

                if (!isUpdated) {
                    Logger.logD(TAG, "(Provider) update failed, create a new one");
                    // Also prunes the folder before writing.
                    result = writeImageFileWithProvider(context, bitmap, decodePhotoInfo, Bitmap.CompressFormat.JPEG);
                } else {
                    Logger.logD(TAG, "(Provider) update successfully");
                }
            } else {
                Logger.logD(TAG, "(Provider) write a new file");
                result = writeImageFileWithProvider(context, bitmap, decodePhotoInfo, Bitmap.CompressFormat.JPEG);
            }

            if (result) {
                Logger.logD(TAG, "put successfully");
            } else {
                Logger.logD(TAG, "put failed");
            }
        }

        return result;
    }

    /**
     * <ul>
     * <li>Query photo file cache</li>
     * <li>Try to query cache with provider</li>
     * </ul>
     * 
     * @param context the context
     * @param decodePhotoInfo the decode photo info
     * @return cached bitmap
     */
    public Bitmap queryPhotoFileCache(Context context, DecodePhotoInfo decodePhotoInfo) {
        Bitmap cacheBitmap = null;

        if (context != null) {
            InputStream inputStream = null;
            try {
                // The provider's openFile creates an empty file for a missing entry, so a miss
                // usually shows up as an empty stream handed to the decoder rather than as this
                // exception.
                inputStream = context.getContentResolver().openInputStream(decodePhotoInfo.getPhotoFileCacheUri());
            } catch (FileNotFoundException e) {
                Logger.logW(TAG, e.getMessage());
                return cacheBitmap;
            }

            DecodeBitmap decodeBitmap = mPhotoFactory.decodeBitmapFrom(inputStream, decodePhotoInfo);
            if (decodeBitmap != null) {
                cacheBitmap = decodeBitmap.bitmap;
            } else {
                Logger.logD(TAG, "file cache not found");
            }
        }

        return cacheBitmap;
    }

    /**
     * Prune cache with provider.
     * 
     * @param context the context
     * @param decodePhotoInfo the decode photo info
     * @return true, if successful
     */
    private boolean pruneCacheWithProvider(Context context, DecodePhotoInfo decodePhotoInfo) {
        int counter = context.getContentResolver().delete(decodePhotoInfo.getPhotoFileCachePruneUri(), null, null);

        // A count of 0 is normal when the folder holds 60 files or fewer.
        return counter > 0;
    }

    /**
     * Update file with provider.
     * 
     * @param context the context
     * @param decodePhotoInfo the decode photo info
     * @return true, if is process successfully
     */
    private boolean updateFileWithProvider(Context context, DecodePhotoInfo decodePhotoInfo) {
        // The values are empty because the provider's update ignores them. It only refreshes the
        // file's modified time and reports 1 when a non-empty file exists.
        int counter = context.getContentResolver().update(
                decodePhotoInfo.getPhotoFileCacheUri(), 
                new ContentValues(), 
                null, 
                null);

        return counter > 0;
    }

    /**
     * Writes file with the desired bitmap file provider. The pruning task is also included
     * 
     * @param context the context
     * @param bitmap the bitmap
     * @param decodePhotoInfo the decode photo info
     * @param format the compress format
     * @return true, if is process successfully
     */
    private boolean writeImageFileWithProvider(Context context, Bitmap bitmap, DecodePhotoInfo decodePhotoInfo, Bitmap.CompressFormat format) {
        return writeImageFileWithProvider(context, bitmap, decodePhotoInfo, format, true);
    }

    /**
     * Write image file with provider.
     * 
     * @param context the context
     * @param bitmap the bitmap
     * @param decodePhotoInfo the decode photo info
     * @param format the compress format
     * @param isToPrune to prune or not
     * @return true, if is process successfully
     */
    private boolean writeImageFileWithProvider(Context context, Bitmap bitmap, DecodePhotoInfo decodePhotoInfo, Bitmap.CompressFormat format,
            boolean isToPrune) {
        boolean result = false;
        OutputStream outputStream = null;
        
        // Pruning runs before the output stream creates the new file, so this pass can never
        // delete it. A failed or skipped prune is only logged and the write still goes ahead.
        if (isToPrune && !pruneCacheWithProvider(context, decodePhotoInfo)) {
            Logger.logD(TAG, "prune failed");
        }

        try {
            // The provider opens the file read-write whatever mode is passed here.
            outputStream = context.getContentResolver().openOutputStream(decodePhotoInfo.getPhotoFileCacheUri(), "rw");
            if (outputStream == null) {
                return result;
            }

            // The bitmap is compressed fully in memory first, at quality 100, and then written in
            // one call.
            ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
            bitmap.compress(format, 100, tempStream);

            outputStream.write(tempStream.toByteArray());

            // True only after the whole byte array has been written. Any IOException leaves it
            // false.
            result = true;
        } catch (IOException e) {
            Logger.logW(TAG, e.getMessage());
        } finally {
            // The stream is closed on every path, including the early return when it is null.
            easyClose(outputStream);
        }

        return result;
    }

    /**
     * Safely close the closable object
     * 
     * @param closeable the closable object
     */
    private void easyClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.logW(TAG, e.getMessage());
            }
        }
    }
}
