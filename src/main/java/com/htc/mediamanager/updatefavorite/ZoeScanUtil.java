/*
 * Keeps media-provider rows for ZOE burst captures consistent. doZeoDBUpdateV2 reconciles the
 * htc_type column under a scan path: it pairs type-2 photos with rows that have bit 1 set by
 * lowercased base name, promotes matching .jpg/.jpeg files to type 2, and resets unpaired photos
 * to 0. doZeoDBUpdate drives the favorite-flag pass for one storage: it checks for covers missing
 * flags and compares a cover count with the count saved in preferences, runs doZoeDBUpdate2 at
 * most once, then saves the new count. doZoeDBUpdate2 walks ZOE files sorted by path, groups them
 * with GetZoePrefix, and passes each group to UpdateZoeDbValue when it has a _SHOT cover or to
 * ClearZoeDbValue when it does not.
 */
package com.htc.mediamanager.updatefavorite;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Only static methods; the favorite bits used here are 64, set on every frame and video of a group
 * that has a cover, and 128, set in addition on the cover itself.
 */
@TargetApi(11)
public class ZoeScanUtil
{
	protected static String LOG_TAG = "ZoeScanUtil"; 
	
    public static void doZeoDBUpdateV2(Context context, String scanPath)
    {
        String lookForPath = null;

        try
        {
            LOG.D(LOG_TAG, "[updateImage]+");
            // htc_type of a zoe photo
            long mediaType = 2L;
            // The trailing % makes scanPath a plain prefix match, so with no separator appended
            // "/x/DCIM" also matches rows under "/x/DCIMX".
            lookForPath = scanPath + "%";

            // pre load zoe photo list to hash table
            String selection = "htc_type = ?" + " AND " + "_data LIKE ?";
            String[] selArgs = new String[2];
            selArgs[0] = String.valueOf(mediaType);
            selArgs[1] = lookForPath;

            // Key is the lowercased path with its extension cut off and value is the row _id;
            // entries still here after the second query are photos with no partner row. A
            // duplicate key keeps the later row's id.
            HashMap<String, Long> photoPathTable = new HashMap<String, Long>();
            Cursor photoCursor = null;
            try
            {
                photoCursor = context.getContentResolver().query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, new String[] { "_id", "_data" },
                        selection, selArgs, null);
                if (null != photoCursor && 0 < photoCursor.getCount())
                {
                    while (photoCursor.moveToNext())
                    {
                        String path = photoCursor.getString(1);
                        if (null != path)
                        {
                            int lastIndex = path.lastIndexOf('.');
                            // Example: "/x/DCIM/IMAG0001.JPG" becomes key "/x/dcim/imag0001", so a
                            // partner that differs only in case or extension maps to the same key.
                            photoPathTable.put(path.substring(0, lastIndex).toLowerCase(), photoCursor.getLong(0));
                        }
                    }
                    LOG.D(LOG_TAG, "[updateImage] Photo: " + photoPathTable.size());

                }
            }
            finally
            {
                if (photoCursor != null)
                {
                    photoCursor.close();
                    photoCursor = null;
                }
            }

            int updateCount = 0;
            // The htc_type&1 test selects rows with the low bit set; a type-2 photo has that bit
            // clear, so rows from the first query do not come back here.
            selection = "htc_type&1 = 1" + " AND " + "_data LIKE ?";
            selArgs = new String[1];
            selArgs[0] = lookForPath;
            ContentValues map = new ContentValues();

            // find out zoepic without htc attribute, update htc_type
            List< String > updateRows = new ArrayList< String >();
            Cursor cur = null;
            try
            {
                cur = context.getContentResolver().query  (MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
                                            new String[]{"_data"},
                                            selection,
                                            selArgs,
                                            null);
                if (null != cur && 0 < cur.getCount())
                {
                    StringBuilder where = new StringBuilder();
                    while (cur.moveToNext())
                    {
                        String path = cur.getString(0);
                        if (null != path)
                        {
                            int lastIndex = path.lastIndexOf('.');
                            final String key = path.substring(0, lastIndex).toLowerCase();
                            // A hit means the pair is already linked; a miss means no type-2 photo
                            // exists for this base name, so a JPEG beside it on disk is looked for
                            // instead.
                            Long photoId = photoPathTable.get(key);
                            if (null == photoId)
                            {
                                // The check goes to the filesystem, not the provider, and tries
                                // ".jpg" before ".jpeg" on the lowercased base path.
                                String tmpFilePath = path.substring(0, lastIndex).toLowerCase() + ".jpg";
                                File f = new File(tmpFilePath);
                                boolean exist = f.exists();
                                if (exist == false) {
                                    tmpFilePath = path.substring(0, lastIndex).toLowerCase() + ".jpeg";
                                    f = new File(tmpFilePath);
                                    exist = f.exists();
                                }
                                if (exist) {
                                    LOG.D(LOG_TAG, "[updateImage] jpg path exist, update record: " + tmpFilePath);
                                    // One "?" is added per entry in updateRows, keeping the IN
                                    // list and its argument array the same length.
                                    if (where.length() != 0) {
                                        where.append(",");
                                    }
                                    where.append("?");
                                    updateRows.add(tmpFilePath.toLowerCase());
                                }
                            }
                            else
                            {
                                // Removing the key marks the photo as paired so the reset pass
                                // skips it; a later row with the same key then misses and goes
                                // through the file check.
                                photoPathTable.remove(key);
                            }
                        }
                    }

                    if( !updateRows.isEmpty() ){
                        map.clear();
                        map.put("htc_type", mediaType);
                        selArgs = new String[updateRows.size()];
                        // LOWER(_data) is compared because every argument was lowercased; all rows
                        // whose path matches a collected name get htc_type 2 in one update call.
                        updateCount += context.getContentResolver().update(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, map, "LOWER(_data) IN(" + where.toString() + ")", updateRows.toArray(selArgs));
                    }
                }
            }
            finally
            {
                if (cur != null)
                {
                    cur.close();
                    cur = null;
                }
            }

            // find out zoepic which is deleted and clear attribute
            StringBuilder where = new StringBuilder();
            // The list is reused for ids while the StringBuilder is new, so the placeholder list
            // starts empty.
            updateRows.clear();
            // Keys left here are type-2 photos for which no row with bit 1 had the same base name.
            Iterator<String> it = photoPathTable.keySet().iterator();
            while (it.hasNext())
            {
                String key = it.next();
                Long id = photoPathTable.get(key);
                if (where.length() != 0)
                {
                    where.append(",");
                }
                where.append("?");
                updateRows.add(String.valueOf(id));
                LOG.D(LOG_TAG, "[updateImage] id: " + id);
            }
            if( !updateRows.isEmpty() ){
                map.clear();
                map.put("htc_type", 0);
                selArgs = new String[updateRows.size()];
                // Orphaned photos are addressed by _id, so their path case does not matter for
                // this reset to 0.
                updateCount += context.getContentResolver().update(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, map, "_id IN(" + where.toString() + ")", updateRows.toArray(selArgs));
            }
            LOG.D(LOG_TAG, "[updateImage]-" + updateCount);

        }
        catch (Exception e)
        {
            LOG.W(LOG_TAG, "failed during doZeoDBUpdateV2");
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true only when a doZoeDBUpdate2 call finished without throwing; false when no pass
     * ran or when anything in the try block threw.
     */
    public static boolean doZeoDBUpdate(Context ctx, GalleryCacheStorageSetting.CheckWhichStorage nWhichStorage)
    {
        boolean bDbUpdated = false;

        try
        {
            String sDcimPath = GalleryCacheStorageSetting.GetStoragePath(nWhichStorage);
            final String sZoeCover = "_SHOT.jpg";
            
            boolean bScaned = false;
            int nCover;

            // First trigger: at least one cover under this storage lacks one of the two flag bits,
            // so a full pass runs at once.
            if (isCoverZoeFlagNotReady(ctx, nWhichStorage, sDcimPath, sZoeCover))
            {
                bScaned = true;
                bDbUpdated = doZoeDBUpdate2(ctx, nWhichStorage, sDcimPath);
            }

            // External storage is counted with rows under the removable and USB paths excluded;
            // other storages count under their own path only.
            if(nWhichStorage == GalleryCacheStorageSetting.CHECK_EXTERNALSTORAGE)
            {
                nCover = queryExternalCoverCount2(ctx, sZoeCover);
            }
            else
            {    
                nCover = queryCoverCount2(ctx, sDcimPath, sZoeCover);
            }
            
            String sTAG = MediaCacheSharePref.GetZoePrefrerenceTAG(nWhichStorage);
            int  nPrevious = MediaCacheSharePref.GetCoverCount(ctx, sTAG);
            // bScaned stops a second full pass in one call. Example: saved count 5, current count
            // 6, all flags ready, so one pass runs here.
            if (!bScaned && nCover != nPrevious)
            {
                bDbUpdated = doZoeDBUpdate2(ctx, nWhichStorage, sDcimPath);
            }
            // The count is saved even when no pass ran, so the next call compares against the
            // current value.
            MediaCacheSharePref.SetCoverCount(ctx, nCover, sTAG);
            
        } catch (Exception e)
        {
            LOG.E(LOG_TAG, "[MediaCacheService][doZeoDBUpdate]" + "[excep]" + e.toString());
        } finally
        {
            LOG.D(LOG_TAG, "[MediaCacheService][doZeoDBUpdate]" + "-");
        }

        return bDbUpdated;
    }
    
    /**
     * Counts _SHOT cover rows under external storage; returns 0 on a null cursor or on an
     * exception from the query.
     */
    public static int queryExternalCoverCount2(Context ctx, String sSuffix)
    {
        Cursor cur = null;
        int nRes = 0;
        
        final String sExternalPath = GalleryCacheStorageSetting.GetStoragePath(GalleryCacheStorageSetting.CHECK_EXTERNALSTORAGE);
        final String sRemovablePath  = GalleryCacheStorageSetting.GetStoragePath(GalleryCacheStorageSetting.CHECK_REMOVALBESTORAGE);
        final String sUSBPath  = GalleryCacheStorageSetting.GetStoragePath(GalleryCacheStorageSetting.CHECK_USBSTORAGE);

        // GLOB is case-sensitive and its * also matches '/', so covers in any subfolder match,
        // e.g. ".../100MEDIA/IMAG0012_ZOE001_SHOT.jpg" but not "..._shot.JPG".
        final String sWhere = " _data glob " +  " '" + sExternalPath + "*/IMAG[0-9][0-9][0-9][0-9]*_ZOE[0-9][0-9][0-9]_SHOT.jpg'" + 
                               " and _data not like ? " +
                               " and _data not like ?" ;

        // Each removable or USB path gets "/%" so only rows inside those folders are excluded by
        // the NOT LIKE terms.
        final String[] sWhereclause = {sRemovablePath + "/%", sUSBPath + "/%"};

        Uri tUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;

        long t1 = System.currentTimeMillis();
        
        try {
            final String[] project = new String[]{"_id"};
            cur = ctx.getContentResolver().query(tUri, project, sWhere, sWhereclause, null);

            // The return inside try still runs the finally block, so the log line is written for
            // this case too.
            if (null == cur)
            {
                return 0;
            }

            // Only the number of rows is used; the _id projection keeps the query result small.
            nRes = cur.getCount();
            
        } catch (Exception e) {
            LOG.E(LOG_TAG, "[MediaCacheService][queryExternalCoverCount2]" + e.toString());
        } finally {
            if (cur != null) {
                cur.close();
            }
            LOG.D(LOG_TAG, "[MediaCacheService][queryExternalCoverCount2]-" + (System.currentTimeMillis() - t1) + "," + nRes + "," + sWhereclause[0]);
        }
        
        return nRes;            
    }    

    /**
     * Same cover count as queryExternalCoverCount2 but restricted to sDcimPath with no exclusions,
     * for the non-external storages.
     */
    private static int queryCoverCount2(Context ctx, String sDcimPath, String sSuffix)
    {
        Cursor cur = null;
        int nRes = 0;
        
        final String sWhere = " _data glob " +  " '" + sDcimPath + "*/IMAG[0-9][0-9][0-9][0-9]*_ZOE[0-9][0-9][0-9]_SHOT.jpg'";

        Uri tUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;

        long t1 = System.currentTimeMillis();
        
        try {
            final String[] project = new String[]{"_id"};
            cur = ctx.getContentResolver().query(tUri, project, sWhere, null, null);

            if (null == cur)
            {
                return 0;
            }

            nRes =  cur.getCount();
            
        } catch (Exception e) {
            LOG.E(LOG_TAG, "[MediaCacheService][queryCoverCount1]" + e.toString());
        } finally {
            if (cur != null) {
                cur.close();
            }
            LOG.D(LOG_TAG, "[MediaCacheService][queryCoverCount2]-" + (System.currentTimeMillis() - t1) + "," + nRes);
        }

        return nRes;            
    }    

    /**
     * Returns true when at least one cover under sDcimPath lacks bit 64 or bit 128 in favorite,
     * false when none does, the cursor is null, or the query throws.
     */
    private static boolean isCoverZoeFlagNotReady(Context ctx, GalleryCacheStorageSetting.CheckWhichStorage nWhichStorage, String sDcimPath, String sSuffix)
    {
        Cursor cur = null;
        boolean bRes = false;
        long t = System.currentTimeMillis();
        String sData = null;
        
        try
        {
            final String[] project = new String[]
            { "_id", "favorite", "_data", "bucket_id" };
            // 192 is 64 plus 128, so a cover is ready only with both bits set; e.g. favorite 64
            // gives 64 & 192 = 64, not 192, so it counts as not ready, and a null favorite counts
            // as not ready too.
            final String sWhere = "((favorite is null) OR " + "((favorite & "
                                   + 192 + ") != "
                                   + 192 + " )) " + "AND " 
                                   + " (_data glob '" + sDcimPath + "*/IMAG[0-9][0-9][0-9][0-9]*_ZOE[0-9][0-9][0-9]_SHOT.jpg')";

            Uri tUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
            // "limit 0, 1" is appended to the sort order to cap the result at one row, since only
            // existence matters.
            cur = ctx.getContentResolver().query(tUri, project, sWhere, null, "_id " + "limit 0, 1");
            if (null == cur)
            {
                return false;
            }

            if (cur.moveToNext())
            {
                cur.getLong(1);
                // Only the path of the first hit is kept, for the log line in the finally block.
                sData = cur.getString(2);
                cur.getLong(3);
                bRes = true;
            }

        } catch (Exception e)
        {
            LOG.E(LOG_TAG, "[MediaCacheService][isCoverZoeFlagNotReady]" + e.toString());
        } finally
        {
            if (cur != null)
            {
                cur.close();
            }
            LOG.D(LOG_TAG, "[MediaCacheService][isCoverZoeFlagNotReady]" + "-" + bRes + "," + (System.currentTimeMillis() - t) + ","
                    + sDcimPath + "," + sData);
        }

        return bRes;
    }
    
    /**
     * Returns the text up to and including the last "ZOE". Examples: "IMAG0012_ZOE001.jpg",
     * "IMAG0012_ZOE001_SHOT.jpg" and "IMAG0012_ZOEVIDEO.mp4" all give "IMAG0012_ZOE", so frames,
     * cover and video of one capture share a prefix.
     */
    private static String GetZoePrefix(String sDisplayName)
    {
        int nIndex = sDisplayName.lastIndexOf("ZOE");
        
        // An index of -1 or 0 gives null; rows from doZoeDBUpdate2's query always have "IMAG"
        // before "ZOE", so they reach the substring branch.
        if (nIndex <= 0)
        {
            return null;
        }
        else
        {
            return sDisplayName.substring(0, nIndex + "ZOE".length());
        }
    }    

    /**
     * Returns true when the whole cursor was walked and every group flushed; false on a null
     * cursor or an exception.
     */
    private static boolean doZoeDBUpdate2(Context ctx, GalleryCacheStorageSetting.CheckWhichStorage nWhichStorage, String sZoePath)
    {
        Cursor cur = null;
        boolean bRes = false;

        try
        {
            final String[] project = new String[]
            { "_id", "_data", "favorite" };
            // Three patterns pick the frame JPEGs, the _SHOT cover and the ZOEVIDEO clip of every
            // capture under sZoePath.
            final String sWhere = "(_data glob '" + sZoePath + "*/IMAG[0-9][0-9][0-9][0-9]*_ZOE[0-9][0-9][0-9].jpg') "
                                  + " or " + " (_data glob '" + sZoePath + "*/IMAG[0-9][0-9][0-9][0-9]*_ZOE[0-9][0-9][0-9]_SHOT.jpg')"
                                  + " or " + " (_data glob '" + sZoePath + "*/IMAG[0-9][0-9][0-9][0-9]*_ZOEVIDEO.mp4')";

            Uri tUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
            // Ascending path order keeps all rows with one prefix next to each other, which the
            // single-pass grouping below relies on.
            cur = ctx.getContentResolver().query(tUri, project, sWhere, null, "_data" + " ASC");
            if (null == cur)
            {
                return false;
            }

            String sZoePrefix = null;
            String sTargetZoe = null;
            String sDataCol = null;
            // Holds the distinct favorite values seen in the current group, not row ids; each
            // value becomes one update call later.
            HashSet<Long> arrFavorite = new HashSet<Long>();
            long nCoverId = 0;
            long nCoverFavorite = 0;
            String sCoverPath = null;
            
            while (cur.moveToNext())
            {
                long nId = cur.getLong(0);
                sDataCol = cur.getString(1);
                long nFavorite = cur.getLong(2);

                sZoePrefix = GetZoePrefix(sDataCol);

                // A prefix change ends the previous group, which is flushed before the current row
                // starts a new one.
                if (null != sTargetZoe && !sTargetZoe.equalsIgnoreCase(sZoePrefix))
                {
                    if(nCoverId != 0)
                    {
                        UpdateZoeDbValue(ctx, arrFavorite, nCoverId, nCoverFavorite, sTargetZoe, sCoverPath);
                    }
                    else
                    {
                        ClearZoeDbValue(ctx, arrFavorite, sTargetZoe);
                    }
                    
                    // reset values
                    nCoverId = 0;
                    // Cover fields are cleared so a cover from the previous group is never applied
                    // to the next.
                    nCoverFavorite = 0;
                    sCoverPath = null;

                    arrFavorite.clear();
                    sTargetZoe = sZoePrefix;
                    // The current row is the first member of the new group, so its favorite value
                    // and a possible cover are recorded here.
                    arrFavorite.add(nFavorite);
                    if (0 == nCoverId)
                    {
                        if (sDataCol.endsWith("_SHOT.jpg"))
                        {
                            nCoverId = nId;
                            nCoverFavorite = nFavorite;
                            sCoverPath = sDataCol;
                            LOG.D(LOG_TAG, "[MediaCacheService][doZoeDBUpdate2]" + "cover1:" + sCoverPath);
                        }
                    }
                    
                }
                else
                {
                    // Only the first row of the cursor reaches this with sTargetZoe still null.
                    if (null == sTargetZoe)
                    {
                        sTargetZoe = sZoePrefix;
                    }
                    if (!arrFavorite.contains(nFavorite))
                    {
                        arrFavorite.add(nFavorite);
                    }
                    
                    if (0 == nCoverId)
                    {
                        if (sDataCol.endsWith("_SHOT.jpg"))
                        {
                            nCoverId = nId;
                            nCoverFavorite = nFavorite;
                            sCoverPath = sDataCol;
                            LOG.D(LOG_TAG, "[MediaCacheService][doBrustDBUpdate2]" + "cover1:" + sCoverPath);
                        }
                    }
                }
            } 
            
            // The last group has no following row to trigger a flush, so it is flushed here; with
            // an empty cursor the set is empty and ClearZoeDbValue changes nothing.
            if (nCoverId != 0)
            {
                UpdateZoeDbValue(ctx, arrFavorite, nCoverId, nCoverFavorite, sTargetZoe, sCoverPath);
                arrFavorite.clear();
            }
            else
            {
                ClearZoeDbValue(ctx, arrFavorite, sTargetZoe);
            }
            bRes = true;

        } catch (Exception e)
        {
            LOG.E(LOG_TAG, "[MediaCacheService][doZoeDBUpdate2]" + e);
        } finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }

        return bRes;
    }

    /**
     * Gives every frame and video of a group bit 64 and the cover bits 64 and 128; always returns
     * true, even after a caught exception.
     */
    private static boolean UpdateZoeDbValue(Context ctx, HashSet<Long> arrFavorite, long nCoverId, long nCoverFavorite, String sBucket, String sCover)
    {
        try
        {
            // update the other files of the group
            Iterator< Long > iter = arrFavorite.iterator();
            if (null != iter)
            {
                while (iter.hasNext())
                {
                    long nFavorite = iter.next();
                    
                    // Rows already carrying bit 64 need no change, so their value is skipped.
                    if (0 != (nFavorite & 64L))
                    {
                        continue;
                    }

                    // for zoe
                    final String selection = "(_data like ? )" + " AND (" + "_id" + " is not "
                            + Long.toString(nCoverId) + ")";

                    final String[] selectArgs = { sBucket + "%" };
                    Uri tUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;

                    String where;
                    // A value of 0 also matches null favorites, since both mean no flags were set.
                    if (0 == nFavorite)
                    {
                        where = selection + " AND ((favorite is 0) OR (favorite is null))";
                    } else
                    {
                        where = selection + " AND (favorite = " + nFavorite + ")";
                    }

                    where += " AND (_display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_ZOE[0-9][0-9][0-9].[Jj][Pp][Gg]' "
                            + "OR _display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_ZOEVIDEO.[Mm][Pp]4')";

                    if (0 == (nFavorite & 64L))
                    {
                        // Example: 0 becomes 64, and 1 becomes 65, keeping the other bits of the
                        // value.
                        nFavorite += 64L;
                    }

                    ContentValues cv = new ContentValues();

                    cv.put("favorite", Long.valueOf(nFavorite));

                    int nCount = ctx.getContentResolver().update(tUri, cv, where, selectArgs);

                    LOG.D(LOG_TAG, "[MediaCacheService][UpdateZoeDbValue][ZOE]" + "-" + sBucket + "," + nCount + "," + nFavorite);
                }
            }
            
            // ** Update Invisible **
            if (0 == (nCoverFavorite & 64L) || 0 == (nCoverFavorite & 128L)) 
            {
                String where = "_id" + " = ? ";

                final String[] selectArgs = { Long.toString(nCoverId) };

                Uri tUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;

                if (0 == (nCoverFavorite & 64L))
                {
                    nCoverFavorite += 64L;
                }

                if (0 == (nCoverFavorite & 128L)) 
                {
                    nCoverFavorite += 128L;
                }

                ContentValues cv = new ContentValues();
                cv.put("favorite", Long.valueOf(nCoverFavorite));
                int nCount = ctx.getContentResolver().update(tUri, cv, where, selectArgs);    

                LOG.D(LOG_TAG, "[MediaCacheService][UpdateZoeDbValue][cover]" + "-" + sCover + "," + nCount + "," + nCoverId + "," + nCoverFavorite);
            }
        } catch (Exception e)
        {
            LOG.E(LOG_TAG, "[MediaCacheService][UpdateZoeDbValue]" + e);
        }
        
        return true;
    }

    /**
     * Strips bits 64 and 128 from frames and videos of a group that has no cover; always returns
     * true, even after a caught exception.
     */
    private static boolean ClearZoeDbValue(Context ctx, HashSet<Long> arrFavorite, String sBucket)
    {
        try
        {
            Iterator< Long > iter = arrFavorite.iterator();
            if (null != iter)
            {
                while (iter.hasNext())
                {
                    long nFavorite = iter.next();
                    
                    // Values with neither bit need no change; each remaining distinct value gets
                    // its own update limited to rows holding exactly that value.
                    if ((0 != (nFavorite & 64L)) 
                            || (0 != (nFavorite & 128L)))
                    {
                        final String selection = "(_data like ? )";
                        final String[] selectArgs = { sBucket + "%" };
                        Uri tUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
                        String where = selection + " AND (favorite = " + nFavorite + ")";
                        where += " AND (_display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_ZOE[0-9][0-9][0-9].[Jj][Pp][Gg]' "
                                + "OR _display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_ZOEVIDEO.[Mm][Pp]4')";

                        if (0 != (nFavorite & 64L)) 
                        {
                            // Subtraction is used only after the bit test, so it never underflows.
                            // Examples: 65 becomes 1, 192 becomes 0, 130 becomes 2.
                            nFavorite -= 64L;
                        }

                        if (0 != (nFavorite & 128L)) 
                        {
                            nFavorite -= 128L;
                        }

                        ContentValues cv = new ContentValues();

                        cv.put("favorite", Long.valueOf(nFavorite));
                        int nCount = ctx.getContentResolver().update(tUri, cv, where, selectArgs);
                        LOG.D(LOG_TAG, "[MediaCacheService][ClearZoeDbValue][Zoe]" + "-" + sBucket + "," + nCount + "," + nFavorite);
                    }    
                }
            }

        } catch (Exception e)
        {
            LOG.E(LOG_TAG, "[MediaCacheService][ClearZoeDbValue]" + e);
        }
        
        return true;
    }
}
