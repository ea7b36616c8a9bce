/*
 * Reconciles a raw-file flag bit in htc_type with whether a matching .dng file actually sits
 * beside each image. It first queries the media-manager files table for images whose htc_type has
 * bit 32768 set, and for each row id where the flag and the disk disagree it collects a corrected
 * htc_type. It then applies those changes through ContentProviderOperation batches. Only rows that
 * differ are written, and the scan and update phases are timed separately.
 */
package com.htc.mediamanager.updatefavorite;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

import java.io.File;
import java.util.ArrayList;

public class RawPhotoRecovery {

    public static void doRawPhotoRecovery(Context ctx) {

        if (ctx == null) {
            LOG.W("RawPhotoRecovery", "input context is null");
            return;
        }

        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = null;
        // Keyed by row id, so a repeated id keeps only its last correction. All corrections are
        // collected and the cursor is closed before any batch runs.
        LongSparseArray<ContentValues> updateArray = new LongSparseArray<ContentValues>();
        long timeQuery = System.currentTimeMillis();
        try {
            String where = MPSQLDescriptions.AND(new String[] { "media_type=1", "IFNULL(htc_type,0)&32768>0" });
            cursor = resolver.query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, new String[] {
                    "_id", "_data", "htc_type", }, where, null, null);
            LOG.D("RawPhotoRecovery", "cursor count = " + (cursor != null ? cursor.getCount() : "null"));
            while (cursor.moveToNext()) {
                try {
                    long id = cursor.getLong(0);
                    String filePath = cursor.getString(1);
                    int htcType = cursor.getInt(2);
                    // raw (DNG) existence flag stored in htc_type
                    boolean flag = (htcType & 0x80000) > 0;
                    String rawFilePath = null;
                    // Derives the raw path by swapping the last extension, so
                    // "/sdcard/DCIM/IMG_1.jpg" becomes "/sdcard/DCIM/IMG_1.dng". A path with no
                    // dot, or only a leading one, leaves rawFilePath null and is logged below.
                    final int index = filePath.lastIndexOf(".");
                    if (index > 0) {
                        rawFilePath = new String(filePath.substring(0, index));
                    }

                    if (!TextUtils.isEmpty(rawFilePath)) {
                        rawFilePath += ".dng";
                        final boolean isExistDng = new File(rawFilePath).exists();
                        // Only mismatches are recorded: a set flag with no .dng clears bit
                        // 0x80000, and a clear flag with a .dng present sets it. Every other bit
                        // of htc_type is kept.
                        if (flag != isExistDng) {
							if (isExistDng) {
								htcType |= 0x80000;
							} else {
								htcType &= ~0x80000;
							}
                            LOG.I("RawPhotoRecovery", "find difference, file path: " + filePath + ", raw existed = "
                                    + isExistDng);
							// Reads the column again because htcType has already been changed
							// above.
							LOG.D("RawPhotoRecovery", "\toriginal htcType = " + cursor.getInt(2));
							LOG.D("RawPhotoRecovery", "\tnew htcType = " + htcType);
							
							ContentValues values = new ContentValues();
							values.put("htc_type", htcType);
							updateArray.put(id, values);
                        }
                    } else {
                        LOG.W("RawPhotoRecovery", "cant analyse DNG path, file path = " + filePath);
                    }
                } catch (Exception e) {
                    // do not interrupt
                    LOG.W("RawPhotoRecovery", "Exception BUT CONTINUE: " + e.getMessage());
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
            // A failed query or cursor read ends the scan here. Corrections gathered before the
            // failure are still applied by the update phase below.
            LOG.W("RawPhotoRecovery", "Exception: " + e.getMessage());
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        timeQuery = System.currentTimeMillis() - timeQuery;
        LOG.V("RawPhotoRecovery", "query and prepare date cost: " + timeQuery);

        long timeUpdate = System.currentTimeMillis();
        LOG.D("RawPhotoRecovery", "do update: size = " + updateArray.size());
        // batch update
        if (updateArray.size() > 0) {
            // Flushes every ten operations, so 23 corrections give two full batches inside the
            // loop and a final batch of three after it.
            final int BATCH_MAX_COUNT = 10;
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (int i = 0; i < updateArray.size(); i++) {
                long id = updateArray.keyAt(i);
                ContentValues values = updateArray.get(id, null);
                if (values != null) {
                    operations.add(ContentProviderOperation.newUpdate(MediaManagerStore.Files.EXTERNAL_CONTENT_URI)
                            .withSelection("_id=" + id, null)
                            .withValues(values).build());
                }

                if (operations.size() >= BATCH_MAX_COUNT) {
                    try {
                        // The finally clears the list even when applyBatch throws, so a failed
                        // batch's ten updates are dropped and the next batch starts empty.
                        resolver.applyBatch("mediamanager", operations);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        operations.clear();
                    }
                }
            }// end of for

            // update left data
            if (operations.size() > 0) {
                try {
                    // Sends whatever is left after the loop, at most nine operations, since full
                    // batches were already flushed.
                    resolver.applyBatch("mediamanager", operations);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        timeUpdate = System.currentTimeMillis() - timeUpdate;
        LOG.V("RawPhotoRecovery", "update database cost: " + timeUpdate);
        LOG.V("RawPhotoRecovery", "total cost: " + (timeQuery + timeUpdate));
    }

}
