/*
 * Moves media to a date the user picks by writing a new date_user value. This is done either for
 * every item a collection loads or for an explicit array of media objects. Each updateUserTime
 * entry point computes a new timestamp per item, keeps only items whose new time is not after the
 * current time as UpdateSet pairs, and hands them to updateToDB. updateToDB writes local rows and
 * cloud rows in two batches and also clears v_folder; for changed cloud rows it pushes the new
 * times through PPSyncBackHelper and broadcasts a collection change. Both entry points return true
 * only when no batch threw, at least one item was kept, and every counted item was kept.
 */
package com.htc.mediamanager.retriever.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.MMService;
import com.htc.mediamanager.cloud.PPSyncBackHelper;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.retriever.album.AlbumCollection;
import com.htc.mediamanager.retriever.timeline.TimelineCollection;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumCollection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class UserTimeHelper {

    private static final String TAG = UserTimeHelper.class.getSimpleName();
    /**
     * Pairs a media object with the timestamp it will be given. updateToDB skips entries whose
     * timestamp is 0 or less or whose object is null.
     */
    private static class UpdateSet {
        private long mTimeStamp = 0;
        private MediaObject mMediaObject = null;
        UpdateSet(long timeStamp, MediaObject mo) {
            mTimeStamp = timeStamp;
            mMediaObject = mo;
        }

        public long getTimeStamp() {
            return mTimeStamp;
        }

        public MediaObject getMediaObject() {
            return mMediaObject;
        }
    }

    /**
     * Logs an item that was left out because its new time lies after the current time.
     */
    private static void printUpdateTimeDebuglog(MediaObject mo, long curTime, long updateTime) {
        LOG.D(TAG, "[printUpdateTimeDebuglog] ==================== ");
        LOG.D(TAG, "[printUpdateTimeDebuglog] mo.getDateTime(): " + mo.getDateTime());
        LOG.W(TAG, "[printUpdateTimeDebuglog] curTimeMillis: " + curTime);
        LOG.W(TAG, "[printUpdateTimeDebuglog] newTimeMillis: " + updateTime);
        LOG.D(TAG, "[printUpdateTimeDebuglog] ==================== ");
    }

    /**
     * Builds a loader over a collection's local files and its online items, choosing the query
     * helpers by source type. It returns null only for a null context or collection; otherwise it
     * returns a loader with whichever parts could be set up.
     */
    private static MediaLoader getMediaLoader(Context context, Collection collection) {

        MediaLoader loader = null;

        if (collection != null && context != null) {

            loader = new MediaLoader(context);

            Bundle bundle = null;
            int sourceType = collection.getSourceType();
            // source types: 0 = album, 1 = timeline, 4 = virtual album
            if (sourceType == 0) {
                bundle = AlbumCollection.getWhereParams(context, collection, 1023, null);
            } else if (sourceType == 1) {
                bundle = TimelineCollection.getWhereParams(context, collection, 1023, null);
            } else if (sourceType == 4) {
                bundle = VirtualAlbumCollection.getWhereParams(context, collection, 1023, null);
            } else {
                LOG.W(TAG, "[updateUserTime], not implement this source type(local) : " + sourceType);
            }

            if (bundle != null) {

                Uri uri = bundle.getParcelable("key_files_uri");
                String where = bundle.getString("key_files_where");
                String[] args = bundle.getStringArray("key_files_args");
                // Local loading is skipped only when both uri and where are missing. A where
                // clause with no uri is still passed on.
                if (uri == null && where == null) {
                    LOG.W(TAG, "[updateUserTime] uri or where is null. skip load local media...");
                } else {
                    loader.initLocalLoader(uri, where, args);
                }

            } else {
                LOG.W(TAG, "[updateUserTime] bundle is null, skip load local media...");
            }

            Object[] searchParam = null;
            if (sourceType == 0) {
                searchParam = AlbumCollection.getOnlineSearchPattern(context,
                        collection.getCollectionType(), 1023, 31);

            } else if (sourceType == 1) {
                searchParam = TimelineCollection.getOnlineSearchPattern(context, collection, 1023, 31);
            } else if (sourceType == 4) {
                searchParam = VirtualAlbumCollection.getOnlineSearchPattern(context, collection, 1023, 31);
            } else {
                LOG.W(TAG, "[updateUserTime], not implement this source type(online) : " + sourceType);
            }

            // Online loading is set up only when the source type produced a search pattern. Source
            // types other than 0, 1 and 4 get neither a local nor an online part.
            if (searchParam != null) {
                loader.initOnlineLoader(searchParam);
            } else {
                LOG.W(TAG, "[updateUserTime], searchParam is null, skip load online media...");
            }
        }

        return loader;

    }

    /**
     * Shifts every item of the collection by the same offset, so their spacing in time is kept
     * while the collection moves to the given day.
     */
    public static boolean updateUserTime(Context context, Collection collection, int year, int month, int day, Bundle extras) {

        boolean bRet = false;
        int nTotalCount = 0;
        int nUpdateCount = 0;
        MediaLoader loader = getMediaLoader(context, collection);
        if (loader != null) {


            ArrayList<UpdateSet> setList = new ArrayList<UpdateSet>();
            Calendar calendar = Calendar.getInstance();
            // set calendar for get the year and month and day of collection
            calendar.setTimeInMillis(collection.getTime());
            // Only the date fields are replaced, so the collection's time of day stays. month goes
            // straight to Calendar.set, so it is zero-based.
            calendar.set(year, month, day);
            nTotalCount = collection.getTotalCount();
            LOG.D(TAG, "[updateUserTime], count of collection = " + nTotalCount);

            // Offset to subtract from each item. If the collection is at 10:00 on day D and the
            // target is day D-3, the calendar reads D-3 10:00 and timeDiff is three days, so an
            // item at D 11:30 becomes D-3 11:30.
            long timeDiff =  collection.getTime() - calendar.getTimeInMillis();
            LOG.D(TAG, "[updateUserTime], count of loader[local] = " + loader.getLocalTotalMediaCount());
            LOG.D(TAG, "[updateUserTime], count of loader[online] = " + loader.getCloudTotalMediaCount());

            try {
                // The current time is read once, so every item is compared with the same instant.
                long curTimeMillis = Calendar.getInstance().getTimeInMillis();
                while (true) {
                    MediaObject mo = loader.next();
                    if (mo == null) {
                        break;
                    }
                    long newTimeMillis = mo.getDateTime() - timeDiff;
                    // Items whose shifted time would lie in the future are logged and left out.
                    // That makes the counts differ later, so the result is false.
                    if (curTimeMillis >= newTimeMillis) {
                        setList.add(new UpdateSet(newTimeMillis, mo));
                    } else {
                        printUpdateTimeDebuglog(mo, curTimeMillis, newTimeMillis);
                    }
                }

                nUpdateCount = setList.size();
                LOG.D(TAG, "[updateUserTime], count of update = " + nUpdateCount);

            } catch (Exception ex) {
                LOG.W(TAG, "[updateUserTime]: exception = " + ex.getMessage());
                ex.printStackTrace();
            } finally {
                if (loader != null) {
                    loader.close();
                }
            }

            // nTotalCount comes from the collection, not the loader. A true result therefore needs
            // the loader to yield exactly that many items, all kept and written without an
            // exception.
            bRet = updateToDB(context, setList) && nUpdateCount == nTotalCount && nUpdateCount > 0;
        } else {
            LOG.W(TAG, "[updateUserTime], medialoader is null");
        }

        return bRet;
    }

    /**
     * Moves each object to the given day while keeping its own displayed hour, minute and second.
     * A null array writes nothing and returns false.
     */
    public static boolean updateUserTime(Context context, MediaObject[] moList, int year, int month, int day, Bundle extras) {

        ArrayList<UpdateSet> setList = null;
        int nTotalCount = 0;
        int nUpdateCount = 0;
        boolean bRet;

        if (moList != null) {
            nTotalCount = moList.length;
            LOG.D(TAG, "[updateUserTime], count of MOs = " + nTotalCount);
            Calendar curCalendar = Calendar.getInstance();

            for (MediaObject mo : moList) {
                int originalHourOfDay , originalMinute, originalSecond;


                originalHourOfDay = mo.getDisplayCalendar().get(Calendar.HOUR_OF_DAY);
                originalMinute = mo.getDisplayCalendar().get(Calendar.MINUTE);
                originalSecond = mo.getDisplayCalendar().get(Calendar.SECOND);

                Calendar updateCalendar = Calendar.getInstance();
                updateCalendar.set(year, month, day, originalHourOfDay, originalMinute, originalSecond);
                long lTime = updateCalendar.getTimeInMillis();
                if( setList == null ){
                    setList = new ArrayList<UpdateSet>();
                }
                // curCalendar is taken once before the loop. An object goes into the list only if
                // its new time is not after that instant.
                if (curCalendar.compareTo(updateCalendar) >= 0) {
                    ++nUpdateCount;
                    setList.add(new UpdateSet(lTime, mo));
                } else {
                    printUpdateTimeDebuglog(mo, curCalendar.getTimeInMillis(), updateCalendar.getTimeInMillis());
                }
            }
        }
        LOG.D(TAG, "[updateUserTime], count of update = " + nUpdateCount);
        // A true result needs every object kept, at least one object, and no batch exception. An
        // empty array leaves setList null, so updateToDB returns false.
        bRet = updateToDB(context, setList) && nUpdateCount == nTotalCount && nUpdateCount > 0;

        return bRet;
    }

    /**
     * Debug helper that logs date_user and v_folder for each object's row. Local media are queried
     * by _id and cloud media by _docid.
     */
    private static void printDBInfo(Context context, ArrayList<UpdateSet> setList) {

        if (setList != null) {
            ContentResolver cr = context.getContentResolver();
            for (int i = 0; i < setList.size(); ++i) {
                // Each row is queried in its own try, so a failed query only drops that row's log
                // line and the loop goes on.
                try {
                    MediaObject mo = setList.get(i).getMediaObject();
                    if (mo != null) {
                        Uri uri;
                        String[] proj;
                        String where;
                        String[] whereArgs;
                        Cursor cursor;
                        String type;
                        // service type 1 is local media
                        if (mo.getServiceType() == 1) {
                            uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
                            proj = new String[] {
                                    "_id",
                                    "date_user",
                                    "v_folder"
                            };
                            where = "_id is " + mo.getId();
                            whereArgs = null;
                            type = "[Local]";
                        } else {
                            uri = MediaManagerStore.MediaManagerCloudContract.Files.getContentUri();
                            proj = new String[] {
                                    "_id",
                                    "date_user",
                                    "v_folder"
                            };
                            where = "_docid is ?";
                            whereArgs = new String[] { mo.getDocId() };
                            type = "[Cloud]";
                        }
                        cursor = cr.query(uri, proj, where, whereArgs, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            long id = cursor.getLong(0);
                            long dateUser = cursor.getLong(1);
                            String vfolder = cursor.getString(2);
                            LOG.D(TAG, "[printDBInfo] " + type + "[" + id + "]: \t"
                                    + "dateUser = " + dateUser + ", \t"
                                    + "vFolder = " + vfolder);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } catch (Exception ex) {

                }

            }
        }
    }

    /**
     * Returns false for a null context or list. Batch failures are logged and make the result
     * false. Local and cloud rows go in separate batches, so a cloud failure does not undo
     * the local writes.
     */
    private static boolean updateToDB(Context context, ArrayList<UpdateSet> setList) {

        boolean bRet = true;

        if (context == null || setList == null) {
            LOG.W(TAG, "[updateToDB], input hash map is null or input Context is null");
            bRet = false;
        } else {

            ArrayList<ContentProviderOperation> oplist_local = new ArrayList<ContentProviderOperation>();
            ArrayList<ContentProviderOperation> oplist_online = new ArrayList<ContentProviderOperation>();
            HashMap<String, Long> syncBackMap = null;

            // With debug logging on, the rows are logged before and after the batches, so the
            // changed date_user and the cleared v_folder can be compared.
            if (LOG.isDebug()) {
                LOG.I(TAG, "-----------------------Before Setting------------------------");
                printDBInfo(context, setList);
                LOG.I(TAG, "--------------------------Print End--------------------------");
            }
            for (int i = 0; i < setList.size(); ++i) {

                long timeStamp = (setList != null) ? setList.get(i).getTimeStamp() : -1;
                MediaObject mo  = (setList != null) ? setList.get(i).getMediaObject() : null;
                // Entries with a timestamp of 0 or less, or with no object, are logged and left
                // out of both batches. They still count toward the caller's totals.
                if (timeStamp > 0 && mo != null) {

                    // Every service type other than 1 goes to the cloud files table and is matched
                    // there by _docid.
                    ContentProviderOperation.Builder builder;
                    // service type 1 is local media
                    if (mo.getServiceType() == 1) {
                        ContentValues cv = new ContentValues();
                        cv.put("date_user", timeStamp);
                        // Both kinds of row get v_folder set to null along with the new date_user.
                        cv.putNull("v_folder");
                        builder = ContentProviderOperation.newUpdate(MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
                        builder.withSelection("_id=" + mo.getId(), null);
                        builder.withValues(cv);
                        oplist_local.add(builder.build());
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("date_user", timeStamp);
                        cv.putNull("v_folder");
                        builder = ContentProviderOperation.newUpdate(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri());
                        builder.withSelection("_docid is ?", new String[] {
                            mo.getDocId()
                        });
                        builder.withValues(cv);
                        oplist_online.add(builder.build());
                        if( syncBackMap == null ){
                            syncBackMap = new HashMap<String, Long>();
                        }
                        // If a docid appears twice, the map keeps the last timestamp.
                        syncBackMap.put(mo.getDocId(), timeStamp);
                    }
                } else {
                    LOG.D(TAG, "[updateToDB] skip once, timeStamp = " + timeStamp + ", mo = " + mo);
                }
            }

            LOG.D(TAG, "[updateToDB] oplist_local size = " + oplist_local.size());
            // An empty batch is not applied. An exception from the local batch makes the result
            // false, but the cloud batch is still tried.
            if (oplist_local.size() > 0) {
                try {
                    // Each batch is sent to the "mediamanager" authority in a single applyBatch
                    // call.
                    ContentProviderResult[] resultArray = context.getContentResolver().applyBatch("mediamanager",
                            oplist_local);
                    int successCount = 0;
                    if (resultArray != null) {
                        for (int i = 0; i < resultArray.length; ++i) {
                            // successCount adds up the rows each update affected. For the local
                            // batch it is only logged.
                            successCount += resultArray[i].count.intValue();
                        }
                    }
                    LOG.D(TAG, "[updateToDB] success count (local) : = " + successCount);
                } catch (Exception ex) {
                    LOG.W(TAG, "[updateToDB]: exception = " + ex.getMessage());
                    bRet = false;
                    ex.printStackTrace();
                }
            }

            LOG.D(TAG, "[updateToDB] oplist_onlie size = " + oplist_online.size());
            if (oplist_online.size() > 0) {
                try {
                    ContentProviderResult[] resultArray = context.getContentResolver().applyBatch("mediamanager",
                            oplist_online);
                    int successCount = 0;
                    if (resultArray != null) {
                        for (int i = 0; i < resultArray.length; ++i) {
                            successCount += resultArray[i].count.intValue();
                        }
                    }
                    LOG.D(TAG, "[updateToDB] success count (online) : = " + successCount);
                    // Sync-back and the change broadcast happen only when the cloud batch touched
                    // at least one row, so local-only updates send neither.
                    if (successCount != 0) {
                        if (syncBackMap != null && syncBackMap.size() > 0) {
                            PPSyncBackHelper syncBackHelper = new PPSyncBackHelper(context);
                            syncBackHelper.updateDateTime(syncBackMap);
                        }
                        MMService.sendCollectionChangeBroadcast(context);
                    }
                } catch (Exception ex) {
                    LOG.W(TAG, "[updateToDB]: exception = " + ex.getMessage());
                    bRet = false;
                    ex.printStackTrace();
                }
            }


            if (LOG.isDebug()) {
                LOG.I(TAG, "------------------------After Setting------------------------");
                printDBInfo(context, setList);
                LOG.I(TAG, "--------------------------Print End--------------------------");
            }


        }

        return bRet;
    }

}
