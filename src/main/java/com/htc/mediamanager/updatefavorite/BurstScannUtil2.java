/*
 * Keeps the favorite bit flags of burst photos consistent in the media manager's files table for
 * one storage. doBrustDBUpdate2 decides whether a rescan is needed, either because a cover lacks
 * its flags or because the cover count changed. doBrustDBUpdate2_2 then walks every burst frame
 * and cover under the storage path in path order and groups rows by their name prefix. A group
 * with a cover gets bit 0x10 on its frames and bits 0x10 and 0x20 on the cover through
 * UpdateBurstDbValue_Burst2. A group without a cover has both bits removed from its frames through
 * ClearBurstDbValue_Burst2.
 */
package com.htc.mediamanager.updatefavorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.util.HashSet;
import java.util.Iterator;

public class BurstScannUtil2{
    protected static String LOG_TAG = "BurstScannUtil";
    
    
    /**
     * Scans at most once per call, either because some cover lacks its flags or because the cover
     * count differs from the stored one. The new count is stored afterwards even when no scan ran.
     * Returns the scan's result, false when no scan ran.
     */
    public static boolean doBrustDBUpdate2(Context context, GalleryCacheStorageSetting.CheckWhichStorage theStorage ) {
        boolean bRet = false;        
        try {
            // The storage path is used as a literal prefix in every glob below, so all queries
            // stay inside this storage's folders.
            String dcimpath = GalleryCacheStorageSetting.GetStoragePath(theStorage);
            boolean bScaned=false;
            // Checking flags first means a storage with unflagged covers is rescanned even when
            // its cover count is unchanged.
            if (isCoverBurstFlagNotReady2(context, theStorage, dcimpath, "_COVER.jpg" ) ){
                bScaned = true;
                bRet = doBrustDBUpdate2_1( context, theStorage, dcimpath );
            }
            
            int nCover = 0;
            // External storage uses a count call that takes no path; other storages pass dcimpath
            // so the count is limited to that folder.
            if(theStorage == GalleryCacheStorageSetting.CHECK_EXTERNALSTORAGE) {
                nCover = BurstScannUtil.queryExternalCoverCount2(context,"_COVER.jpg");
            }else{
                nCover = BurstScannUtil.queryCoverCount2(context, dcimpath, "_COVER.jpg");
            }
            
            String sTAG = MediaCacheSharePref.GetPrefrerenceTAG2(theStorage);    
            if (!bScaned && BurstScannUtil.isCoverCountChnage(context, nCover ,sTAG) ){
                bRet = doBrustDBUpdate2_1( context, theStorage, dcimpath );
            } 
    
            // Runs whether or not a scan ran or succeeded, so the next call compares against this
            // count.
            BurstScannUtil.writeCoverCount(context,nCover ,sTAG);
        } catch (Exception e) {
             LOG.E(LOG_TAG, "[MediaCacheService][doBrustDBUpdate2][excep]"+e.toString() );
        } finally {
             LOG.D(LOG_TAG, "[MediaCacheService][doBrustDBUpdate2]-");             
        }
        return bRet;
    }
    


    
    
    //
    //  there is a "xxx_COVER.jpg" whose burst flag is not ready
    //
    private static boolean isCoverBurstFlagNotReady2(Context context, GalleryCacheStorageSetting.CheckWhichStorage theStorage, String dcimpath, String sCoverPattern ){
        Cursor cur = null;
        boolean bRes = false;
        long lB = System.currentTimeMillis();
        String dbgstr = null;
        try {
            final String[] test_item = new String[] {
                "_id",
                "favorite",
                "_data",
                "bucket_id"
            };       

            // 48 is 0x10 | 0x20, so a cover matches when its favorite is null or lacks either bit;
            // the glob limits matches to names like IMAG0001_BURST002_COVER.jpg in any folder
            // below dcimpath.
            String  where = "((favorite is null) OR ((favorite & 48) != 48 ))"+
                        " AND  (_data glob '"+dcimpath+"*/IMAG[0-9][0-9][0-9][0-9]*_BURST[0-9][0-9][0-9]_COVER.jpg')";                                                              
            Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
            // The limit clause is appended to the sort order so the provider returns at most one
            // row; only existence is needed.
            cur  = context.getContentResolver().query(uri, test_item, where, null, "_id limit 0, 1");
            // A null cursor is treated as nothing to fix.
            if (cur == null) {
                 return false;
            }
            // Only the first row matters; its path is kept for the log line in finally.
            while (cur.moveToNext()) {
                long tmp_id = cur.getLong(0); 
                long tmp_f5 = cur.getLong(1);
                String sFile = cur.getString(2);     
                long tmp_f6 = cur.getLong(3);                                                               
                dbgstr =sFile;
                bRes = true;
                break;                        
            }
        } catch (Exception e) {
            LOG.E(LOG_TAG, "[MediaCacheService][isCoverBurstFlagNotReady2]"+e.toString() );
        } finally {
            if (cur != null) {
                cur.close();
            }
            // The elapsed query time is logged together with the result and the matched path.
            long lE = System.currentTimeMillis();                
            LOG.D(LOG_TAG, "[MediaCacheService][isCoverBurstFlagNotReady2]-"+bRes+","+(lE-lB)+","+dcimpath+","+dbgstr);
        }
        return bRes;
    }
    
    
    /**
     * Runs the full scan and turns any escaping exception into a false result with a log line.
     */
    private static boolean doBrustDBUpdate2_1(Context context,GalleryCacheStorageSetting.CheckWhichStorage theStorage, String dcimpath) {
        boolean bRet = false;
        try {
            bRet = doBrustDBUpdate2_2( context, theStorage, dcimpath );
        } catch (Exception e) {
             LOG.E(LOG_TAG, "[MediaCacheService][doBrustDBUpdate][excep]"+e);
        } finally {
             LOG.D(LOG_TAG, "[MediaCacheService][doBrustDBUpdate]-");             
        }
        return bRet;
    }
    
    
    
    
    
    /**
     * Cuts the path just after its last "BURST", so "/x/IMAG0001_BURST002.jpg" and
     * "/x/IMAG0001_BURST002_COVER.jpg" both give "/x/IMAG0001_BURST" and fall in one group.
     * Returns null when "BURST" is missing or at index 0.
     */
    private static String GetBurstPrefix(String sDisplayName) {
        int unBurstPt = sDisplayName.lastIndexOf("BURST");
        if( unBurstPt <= 0 ) {
             return null;
        }
        return sDisplayName.substring(0,unBurstPt+"BURST".length());
    }
    
    
    
    /**
     * Sorting by _data ascending makes rows that share a prefix from GetBurstPrefix arrive
     * together. Each group is then handled once, when the prefix changes, and the last group once
     * more after the loop. Returns true once the walk ends without exception, whatever the
     * individual updates did.
     */
    private static boolean doBrustDBUpdate2_2(Context context, GalleryCacheStorageSetting.CheckWhichStorage theStorage, String burstpath  ){
        boolean bRet = false;
        Cursor cur = null;
        try {
            String[] test_item = new String[] {
                "_id",
                "_data",
                "favorite"                  
            };            
            // Matches frames such as IMAG0001_BURST002.jpg and covers such as
            // IMAG0001_BURST002_COVER.jpg; no other file is read.
            String  where = 
                            "(_data glob '"+burstpath+"*/IMAG[0-9][0-9][0-9][0-9]*_BURST[0-9][0-9][0-9].jpg')" + 
                            "  or  (_data glob '"+burstpath+"*/IMAG[0-9][0-9][0-9][0-9]*_BURST[0-9][0-9][0-9]_COVER.jpg')";                                     
            Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
            cur  = context.getContentResolver().query(uri, test_item, where, null, "_data ASC");
            if(cur == null) {
                return false;
            }

            // Cover state of the current group; an id of 0 means no cover has been seen yet.
            long      CoverId= 0;
            long      CoverFavorite= 0;            
            String  CoverFile = null; 

            
            // Distinct favorite values seen in the current group, cover included; the update and
            // clear steps issue one statement per value rather than one per row.
            HashSet<Long> arrFavorite = new HashSet<Long>();
            String    lastCheckStr= null;
            while(cur.moveToNext()) {
                long tmp_id = cur.getLong(0);  
                String sFile = cur.getString(1);
                long tmp_f5 = cur.getLong(2);                                
                String sValue = GetBurstPrefix(sFile); 
                // a new burst group starts: flush the previous one
                if ( (lastCheckStr != null) && (!lastCheckStr.equalsIgnoreCase(sValue)) ){

                    // A group that had a cover is flagged; one without a cover has its flags
                    // removed.
                    if ( CoverId != 0 ) {
                        UpdateBurstDbValue_Burst2(context, arrFavorite, CoverId, CoverFavorite, lastCheckStr, CoverFile );                                                
                    } else {
                        ClearBurstDbValue_Burst2(context, arrFavorite, lastCheckStr );                                                
                    }                                                            
                    // After the reset, the current row is recorded as the first of the new group,
                    // and continue skips the rest of the loop body for it.
                    CoverId=0;                        
                    CoverFavorite=0;
                    CoverFile=null;
                    arrFavorite.clear();
                    lastCheckStr = sValue;
                    arrFavorite.add(tmp_f5);
                    if(CoverId == 0 && sFile.endsWith("_COVER.jpg") ) {                            
                        CoverId = tmp_id;
                        CoverFavorite = tmp_f5;
                        CoverFile = sFile; 
                        LOG.D(LOG_TAG, "[MediaCacheService][doBrustDBUpdate2_1]cover1:"+CoverFile);
                    }                                
                    continue;
                } 
                
                // Only true on the very first row.
                if(lastCheckStr == null )
                    lastCheckStr = sValue;   
                                
                if (!arrFavorite.contains(tmp_f5)){
                    arrFavorite.add(tmp_f5);
                }                

                if( CoverId == 0 && sFile.endsWith("_COVER.jpg") ){                    
                    CoverId = tmp_id;
                    CoverFavorite = tmp_f5;
                    CoverFile = sFile;  
                    LOG.D(LOG_TAG, "[MediaCacheService][doBrustDBUpdate2_1]cover1:"+CoverFile);
                }
            }   
            
            // Flushes the final group, which never sees a prefix change; with no rows at all the
            // set is empty, so the clear call iterates nothing.
            if ( CoverId != 0 ) {
                UpdateBurstDbValue_Burst2(context, arrFavorite, CoverId, CoverFavorite, lastCheckStr, CoverFile );                                                                
                arrFavorite.clear();
            } else {
                ClearBurstDbValue_Burst2(context, arrFavorite, lastCheckStr );                                                
            }
            bRet = true;
        } catch (Exception e) {
            LOG.E(LOG_TAG, "[MediaCacheService][doBrustDBUpdate2_1]"+e);
        } finally {
            if(cur != null) {
                cur.close();
            }
        }
        return bRet;
    }              
    

    
    /**
     * For each distinct favorite value lacking bit 0x10, adds 16 to every frame row under the
     * group prefix holding exactly that value, e.g. 0 becomes 16 and 5 becomes 21. Values already
     * carrying 0x10 are left alone. The cover is excluded by id and handled afterwards. Always
     * returns true; exceptions are only logged.
     */
    private static boolean UpdateBurstDbValue_Burst2(Context context, HashSet<Long> arrFavorite, long CoverId , long CoverFavorite, String lastCheckStr, String CoverFile ){
        try {
            Iterator<Long> iterator = arrFavorite.iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    long tmpFavorite = iterator.next();
                    if( (tmpFavorite & 0x10) ==0 ){
                        // lastCheckStr + "%" makes a LIKE prefix match on the full path, so only
                        // this group's files are touched.
                        String clause = "(_data like ? )"+ " AND (_id is not "+Long.toString(CoverId)+")";
                        String[] selection = new String[] {   lastCheckStr + "%" };                    
                        Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
                        // A value of 0 must also match rows whose favorite is null, which an
                        // equality test in SQL would not.
                        if(tmpFavorite == 0) {
                            clause = clause + " AND ((favorite is 0) OR (favorite is null))";                        
                        } else {
                            clause = clause + " AND (favorite = " + tmpFavorite + ")";                        
                        }
                        // The display-name glob has no _COVER suffix, so covers sharing the prefix
                        // never receive the frame-only value.
                        clause = clause +" AND (_display_name GLOB "+"'"+"IMAG[0-9][0-9][0-9][0-9]*_BURST[0-9][0-9][0-9].[Jj][Pp][Gg]"+"'"+")";
                            
                        if( (tmpFavorite & 0x10) ==0 ) {
                            tmpFavorite += 16;
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("favorite", tmpFavorite); 
                        int n = context.getContentResolver().update(uri, cv, clause, selection);  
                        LOG.D(LOG_TAG, "[MediaCacheService][UpdateBurstDbValue_Burst2][Burst]-"+lastCheckStr+","+n+","+tmpFavorite);
                    }                
                }
            }

            // The cover gets both bits, adding only the missing ones, e.g. 0 becomes 48 and 16
            // becomes 48; a cover already holding both is not written.
            if( ((CoverFavorite & 0x10) ==0) || ((CoverFavorite & 0x20) ==0) ) {
                String[] selection = new String[] { Long.toString(CoverId) };
                Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;                
                if( (CoverFavorite & 0x10) ==0) {                
                    CoverFavorite += 16;
                }
                if( (CoverFavorite & 0x20) ==0) {                                        
                    CoverFavorite += 32;
                }
                ContentValues cv = new ContentValues();
                cv.put("favorite", CoverFavorite);                     
                int n = context.getContentResolver().update(uri, cv, "_id = ? ",selection);
                LOG.D(LOG_TAG, "[MediaCacheService][UpdateBurstDbValue_Burst2][cover]-"+CoverFile+","+n+","+CoverId+","+CoverFavorite);
            } 
        } catch (Exception e) {
            LOG.E(LOG_TAG, "[MediaCacheService][UpdateBurstDbValue_Burst2]"+e );
        }
        return true;
    }

    
    /**
     * Used for groups with no cover: for each distinct value holding 0x10 or 0x20, removes both
     * bits from frame rows under the prefix with exactly that value, e.g. 48 becomes 0 and 21
     * becomes 5. Values with neither bit need no write. Always returns true.
     */
    private static boolean ClearBurstDbValue_Burst2(Context context, HashSet<Long> arrFavorite, String lastCheckStr ){
        try {
            Iterator<Long> iterator = arrFavorite.iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    long tmpFavorite = iterator.next();          
                    if( ((tmpFavorite & 0x10) ==16) || ((tmpFavorite & 0x20) ==32) ) {
                        String clause = "(_data like ? )";
                        String[] selection = new String[] { lastCheckStr  + "%" };                    
                        Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
                        clause = clause + " AND (favorite = " + tmpFavorite + ")";                                                    
                        // As in the update path, only frame names match this glob.
                        clause = clause +" AND (_display_name GLOB "+"'"+"IMAG[0-9][0-9][0-9][0-9]*_BURST[0-9][0-9][0-9].[Jj][Pp][Gg]"+"'"+")";
    
                        if( (tmpFavorite & 0x10) ==16) {
                            tmpFavorite-=16;
                        }
                        if( (tmpFavorite & 0x20) ==32) {
                            tmpFavorite-=32;
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("favorite", tmpFavorite); 
                        int n = context.getContentResolver().update(uri, cv, clause, selection);  
                        LOG.D(LOG_TAG, "[MediaCacheService][ClearBurstDbValue_Burst2][Burst]-"+lastCheckStr+","+n+","+tmpFavorite);
                    }                
                }
            }            
        } catch (Exception e) {
            LOG.E(LOG_TAG, "[MediaCacheService][ClearBurstDbValue_Burst2]"+e );
        }
        return true;
    }
    
    
}
