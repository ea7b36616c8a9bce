/*
 * Keeps burst-photo flag bits in the media provider's favorite column in step with the burst
 * folders under a storage's DCIM directory. doBrustDBUpdate is the entry point. It rescans when
 * some cover file lacks its flags, or when the count of cover files differs from the count saved
 * in shared preferences, and then saves the new count. A scan walks each burst folder, groups its
 * image rows by bucket and finds one cover per bucket. It then sets the member bit 0x10 on the
 * bucket's other images and both bits on the cover, or clears the bits when the bucket has no
 * cover.
 */
package com.htc.mediamanager.updatefavorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

public class BurstScannUtil {
	
	protected static String LOG_TAG = BurstScannUtil.class.getSimpleName();

	/**
	 * 0x30 is 48, the member bit 0x10 plus the cover bit 0x20; the provider queries below test
	 * this mask as the literal 48.
	 */
	public static int BURST_COVER_PHOTO = 0x00000030;
	
	
    /**
     * True only when the string has at least three characters and the first three are digits:
     * "001BURST" gives true, "AB1BURST" and "" give false; anything after the third character is
     * not checked.
     */
    public static boolean isXXXNumeric(String str)
	{
    	boolean bisnumric= false;
    	int len = str.length();
		if(len >= 3)
		{
			bisnumric = true;
			int i = 0;
			for(; i < len && i < 3; i++) {
				char c = str.charAt(i);
				if (!Character.isDigit(c)) {
					bisnumric = false;
					break;
				}
			}
		}
		return bisnumric; 	
	}
    
    /**
     * All favorite reads and updates in a scan go through the images table, while the cover counts
     * and readiness checks query the Files table.
     */
    private static final Uri IMAGE_URI = MediaManagerStore.Images.EXTERNAL_CONTENT_URI;			
	/**
	 * Returns the result of the last scan, or false when no scan ran or an exception was caught.
	 */
	public static boolean doBrustDBUpdate(Context context, GalleryCacheStorageSetting.CheckWhichStorage storage)
	{
		boolean bRet = false;
		try {
			String storagepath = GalleryCacheStorageSetting.GetStoragePath(storage); 
			final String	dcimpath = storagepath + "/DCIM";
			// Marks that a scan already ran in this call, so the count check below cannot start a
			// second one.
			boolean bScaned = false;
			if(isCoverBurstFlagNotReady(context, storage, dcimpath,  "_COVER.jpg")){
				bScaned = true;
				bRet = doBrustDBUpdate1(context, storage, dcimpath); 				          
			}				
		
			// For a DCIM path such as /x/DCIM, the pattern is /x/DCIM/%BURST/%_COVER.jpg, which
			// counts cover files under any folder ending in BURST.
			int nCover = queryCoverCount(context, storage, (dcimpath + "/%BURST/%"),"_COVER.jpg");
			final String TAG = MediaCacheSharePref.GetPrefrerenceTAG1(storage);
			if(!bScaned ) {				
				if(isCoverCountChnage(context, nCover,TAG)){
					bRet = doBrustDBUpdate1(context, storage, dcimpath);						
				}
			}		
				// Runs whether or not a scan happened, so the next call compares against the
				// current count; an exception thrown earlier in the try skips it.
				writeCoverCount(context, nCover,TAG); 
			  
		}catch (Exception e) { 
			LOG.E(LOG_TAG,"[MediaCacheService][doBrustDBUpdate][excep]" + e.toString());
		}
		finally {
			LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate]-");
		}
		
		return bRet;
		
	}
	
	/**
	 * True only when the saved count differs from nCover; if reading the preference throws, the
	 * result is false and no rescan is triggered.
	 */
	public static boolean isCoverCountChnage(Context context,int nCover, String TAG)
	{
		boolean bRes = false;
		int nPrefCount = 0;
		try{
			nPrefCount = MediaCacheSharePref.GetCoverCount(context, TAG);
			if(nCover != nPrefCount){
				bRes = true;						
			}
		}
		catch(Exception e){
			LOG.E(LOG_TAG,"[MediaCacheService][isCoverCountChnage]"+e);
		}
		finally{
			LOG.D(LOG_TAG,"[MediaCacheService][isCoverCountChnage]-" + bRes + "," + nPrefCount+ "," + nCover);
		}
		return bRes;
	}
	
	
	/**
	 * Always returns true; a failed preference write is only logged.
	 */
	public static boolean writeCoverCount(Context context,int nCover, String TAG)
	{
		try{
			MediaCacheSharePref.SetCoverCount(context,  nCover,TAG);
		}
		catch(Exception e){
			LOG.E(LOG_TAG,"[MediaCacheService][writeCoverCount]"+e);
		}finally{
			LOG.D(LOG_TAG,"[MediaCacheService][writeCoverCount]-");
		}
		
		return true;
	}
	
	
	/**
	 * Counts the rows in the Files table whose path matches the burst cover glob under the
	 * external storage root, leaving out paths under the removable and USB roots.
	 */
	static public int queryExternalCoverCount2(Context context, String suffix)
	{
		Cursor cur = null;
		int nRes = 0;
		String external_path = GalleryCacheStorageSetting.GetStoragePath(GalleryCacheStorageSetting.CHECK_EXTERNALSTORAGE); 
		String removable_path = GalleryCacheStorageSetting.GetStoragePath(GalleryCacheStorageSetting.CHECK_REMOVALBESTORAGE); 
		String usb_path = GalleryCacheStorageSetting.GetStoragePath(GalleryCacheStorageSetting.CHECK_USBSTORAGE); 
		// GLOB is case-sensitive, and each [0-9] matches exactly one digit, so a path ending in
		// IMAG0012_BURST003_COVER.jpg matches while a lowercase .JPG variant or a five-digit
		// number does not.
		String where = " _data glob  '" + external_path + "*/IMAG[0-9][0-9][0-9][0-9]_BURST[0-9][0-9][0-9]_COVER.jpg'" + " and _data not like ?  and _data not like ?";  
		
		String[] wheres = new String[] { removable_path + "/%", usb_path + "/%"}; 
		Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
		long t1 = System.currentTimeMillis();	
			try {
				String[] project = new String[] {"_id"};					
					cur = context.getContentResolver().query(uri,  project, where, wheres, null);
					// Returning from inside the try still runs the finally block, which logs the
					// timing.
					if( cur == null){
						return 0;
					}
					nRes = cur.getCount();					
				
				
			} catch (Exception e) {
				LOG.E(LOG_TAG,"[MediaCacheService][queryCoverCount1]"+e.toString());
			} finally{
				if(cur != null){
					cur.close();
				}
				LOG.D(LOG_TAG,"[MediaCacheService][queryCoverCount1]-" + (System.currentTimeMillis() - t1 ) + "," + nRes + "," + wheres[0]);
			}
		
		return nRes;
		
	}
	
	/**
	 * Same GLOB count as queryExternalCoverCount2, but rooted at burstfolder and without the
	 * removable and USB exclusions.
	 */
	static public int queryCoverCount2(Context context, String burstfolder, String suffix)
	{
		Cursor cur = null;
		int nRes = 0;
		String where = " _data glob  '" + burstfolder + "*/IMAG[0-9][0-9][0-9][0-9]_BURST[0-9][0-9][0-9]_COVER.jpg" + "'";  
		Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
		long t1 = System.currentTimeMillis();	
			try {
				String[] project = new String[] {"_id"};					
					cur = context.getContentResolver().query(uri,  project, where, null, null);
					if( cur == null){
						return 0;
					}
					nRes = cur.getCount();					
				
				
			} catch (Exception e) {
				LOG.E(LOG_TAG,"[MediaCacheService][queryCoverCount1]"+e.toString());
			} finally{
				if(cur != null){
					cur.close();
				}
				LOG.D(LOG_TAG,"[MediaCacheService][queryCoverCount2]-" + (System.currentTimeMillis() - t1 ) + "," + nRes );
			}
		
		return nRes;
		
	}
	
	
	/**
	 * Counts the Files rows whose path matches burstfolder + suffix as a LIKE pattern, so % in
	 * either part acts as a wildcard; returns 0 on a null cursor or on an exception.
	 */
	static public int queryCoverCount(Context context, GalleryCacheStorageSetting.CheckWhichStorage storage, String burstfolder, String suffix)
	{
		
		Cursor cur = null;
		int nRes = 0;
		
		String[] wheres = new String[] { burstfolder + suffix }; 
		Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
		long t1 = System.currentTimeMillis();	
			try {
				String[] project = new String[] {"_id"};					
					cur = context.getContentResolver().query(uri,  project, " _data like  ?", wheres, null);
					if( cur == null){
						return 0;
					}
					nRes = cur.getCount();					
				
				
			} catch (Exception e) {
				LOG.E(LOG_TAG,"[MediaCacheService][queryCoverCount1]"+e.toString());
			} finally{
				if(cur != null){
					cur.close();
				}
				LOG.D(LOG_TAG,"[MediaCacheService][queryCoverCount1]-" + (System.currentTimeMillis() - t1 ) + "," + nRes + "," + wheres[0]);
			}
		
		return nRes;
		
	}
	
	
	
	/**
	 * Lists the DCIM directory and scans each burst folder in it. Returns true when DCIM is
	 * missing or empty, false when no entry qualifies, and otherwise the result of the last folder
	 * scanned.
	 */
	private static boolean doBrustDBUpdate1(Context context, GalleryCacheStorageSetting.CheckWhichStorage storage, String dcimpath)
	{
		boolean bRet = false;
		try{		
			File dcimFolder = new File(dcimpath);
			if(!dcimFolder.exists()) {
				LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate] dcimFolder not exist" + dcimpath);
				return true;
			}else {
				
				String[] arrDcimSub = dcimFolder.list(); 
				if(arrDcimSub == null || arrDcimSub.length == 0)
				{
					LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate] arrDcimSub is null or 0" + arrDcimSub);						
					return true;					
				}
				else{
					// burst folders are named like "001BURST"
					for(int i=0; i < arrDcimSub.length; i++){
						// Only eight-character names that end in BURST and start with three digits
						// qualify, for example "001BURST"; "1BURST" and "0001BURST" are skipped.
						if(arrDcimSub[i] != null && arrDcimSub[i].endsWith("BURST") 
								&& arrDcimSub[i].length() == 8
								&& isXXXNumeric(arrDcimSub[i])){
							  // Each folder overwrites bRet, so an earlier failed folder is hidden
							  // by a later success.
							  bRet = doBrustDBUpdate2(context, storage, dcimpath + "/" + arrDcimSub[i]);	
						}
					}
				}
				
			}
	
		}catch(Exception e)
		{
			LOG.E(LOG_TAG,"[MediaCacheService][doBrustDBUpdate][excep]" + e);
		}
		finally{
			LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate]-");
		}
		return bRet;
	}
	
	/**
	 * Reads the image rows under burstpath and processes them in groups of consecutive rows that
	 * share a bucket_id. For each group it calls UpdateBurstDbValue_Burst when a _COVER.jpg row
	 * was found, and ClearBurstDbValue_Burst1 otherwise.
	 */
	private static boolean doBrustDBUpdate2(Context context, GalleryCacheStorageSetting.CheckWhichStorage storage, String burstpath)
	{
		Cursor cur = null;
		boolean bRes = false;	
		try{			
			String[] project = 
				new String[] {
				"_id",
				"_data",
				"favorite",
				"bucket_id",
				"bucket_display_name"
				};
			// Sorting by bucket_id DESC keeps all rows of one bucket next to each other, which the
			// group-change test in the loop depends on.
			String where = "bucket_id is not null AND _data like ? ";
			String[] wheres = new String[] { burstpath + "/%"}; 
			cur = context.getContentResolver().query(IMAGE_URI, project, where, 
					wheres,					 
					 "bucket_id DESC");
			
			if (cur == null) { 				
				return false;
			}

			String path = null;
			// A value of 0 means no group has started yet; coverId likewise uses 0 for no cover
			// found.
			long targebucket = 0;
			long id, favorite,coverId = 0,coverFavorite = 0,  bucket;
			// Holds each distinct favorite value seen in the current group, so the updates run
			// once per value rather than once per row.
			HashSet<Long> arrFavorite = new HashSet<Long>();
			String bucketName = "";
			final int bid_index = 0;
			final int int_idx_data = 1;
			final int int_idx_favorite = 2;
			final int int_idx_bucketid = 3;
			final int int_idx_bucketName = 4; 
			// rows are sorted by bucket; flush the collected flags whenever the bucket changes
			while(cur.moveToNext()){
				id =  cur.getLong(bid_index);
				 favorite =  cur.getLong(int_idx_favorite);
				 bucket = cur.getLong(int_idx_bucketid);
				// The bucket changed, so the finished group is flushed before the state is reset.
				if(targebucket != 0 && targebucket != bucket ){
					
					if(coverId != 0){
						UpdateBurstDbValue_Burst(context, arrFavorite, coverId,coverFavorite,    targebucket, bucketName );
					}else{
						ClearBurstDbValue_Burst1(context, arrFavorite, coverId,coverFavorite,    targebucket, bucketName );								
						
					}						
					
					coverId = 0;
					coverFavorite = 0;					
					arrFavorite.clear();

					// The current row becomes the first member of the new group here, because the
					// continue below skips the shared code at the end of the loop.
					arrFavorite.add(favorite);
						
					targebucket = bucket;
					bucketName = cur.getString(int_idx_bucketName);					
					
					if(coverId == 0){
						path = cur.getString(int_idx_data);
						if(path.endsWith("_COVER.jpg")){
							coverId = id;
							coverFavorite = favorite;
						}
						LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate2]cover3:" + path);
					}
					continue;						
				}
				else if(targebucket == 0){
					targebucket = bucket;
					bucketName = cur.getString(int_idx_bucketName);
				}
				if(!arrFavorite.contains(favorite)){
					arrFavorite.add(favorite);
				}

				// Only the first _COVER.jpg row of a group becomes its cover; later ones are
				// handled like ordinary members.
				if(coverId == 0){
					path = cur.getString(1);
					if(path.endsWith("_COVER.jpg")){
						coverId = id;	
						coverFavorite = favorite;
						LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate2]cover1:" + path);
					}
				}
			}
			// Flushes the last group. On an empty cursor this reaches the clear path with an empty
			// set, which updates nothing.
			if( coverId != 0){

				UpdateBurstDbValue_Burst(context, arrFavorite,coverId,coverFavorite,    targebucket, bucketName );
				arrFavorite.clear();
			}
			else{				
				ClearBurstDbValue_Burst1(context, arrFavorite, coverId,coverFavorite,    targebucket, bucketName );
			}
				
			
			bRes = true;
		}	catch(Exception e){
			LOG.E(LOG_TAG,"[MediaCacheService][doBrustDBUpdateXXX]"+ e);
		} finally {
			if(cur != null)	{
				cur.close();
			}
		}
		
		return bRes;
	}
	
	
	// favorite bit 0x10 marks a burst member, bit 0x20 the burst cover
	private static boolean UpdateBurstDbValue_Burst(Context context,HashSet<Long> arrFavorite, long coverId,long coverFavorite ,   long buckid, String buckName )
	{
		try{
			
			Iterator<Long> iterator =   arrFavorite.iterator();
			long favorite;
			if (iterator != null) {					
				while (iterator.hasNext()) {
					favorite = iterator.next();
					// Values that already carry the member bit need no update.
					if((favorite &  0x10L) != 0)
						continue;
					
					String where = "(bucket_id"
					+ " = " + Long.toString(buckid) + ")"
					+ " AND (_id" + " is not " + Long.toString(coverId) + ")";	

						
					// A value of 0 also matches rows whose favorite is NULL, since both collect
					// into the set as 0.
					if(favorite == 0)
						where += " AND ((favorite is 0) OR (favorite is null))";
					else
						where += " AND (favorite = " +  favorite + ")";
					where += " AND (_display_name GLOB \'IMAG[0-9][0-9][0-9][0-9].[Jj][Pp][Gg]\')"; 
					// Adds the member bit to the matched value: 0 becomes 16, and 1 becomes 17.
					if((favorite &  0x10L) == 0)
						favorite += 16L;
					
					ContentValues cv = new ContentValues();
					cv.put("favorite", favorite);			
					int n = context.getContentResolver().update(IMAGE_URI,  cv,where, null);
					LOG.D(LOG_TAG,"[MediaCacheService][UpdateBurstDbValue_Burst][Burst]-" + buckName + "," + buckid  + "," + n + "," + favorite);		
				}					
				
			}
			
			// The cover ends with both bits: 0, 16 and 32 all become 48.
			boolean bHasCoverFlag = (coverFavorite & 0x10L) != 0 ;
			boolean bHasCoverPhto = (coverFavorite & 0x20L) != 0 ;
			if( !bHasCoverFlag || !bHasCoverPhto){
				String[] whereArgs;			
					String where = "bucket_id =?" + " AND " 
						+ "_id = ? ";
					whereArgs =  new String[] { Long.toString(buckid) ,
						 Long.toString(coverId) };
				if((coverFavorite & 0x10L) == 0)
					coverFavorite += 16L;
				if((coverFavorite & 0x20L) == 0)
					coverFavorite += 32L;
				
				ContentValues cv = new ContentValues();
				cv.put("favorite", coverFavorite);			
				int n = context.getContentResolver().update(IMAGE_URI,  cv,where, whereArgs);
				LOG.D(LOG_TAG,"[MediaCacheService][UpdateBurstDbValue_Burst][cover]-" + buckName + "," + buckid  + "," + n + "," + coverId + "," + coverFavorite);
			
			}
		

			
		}catch(Exception e){
			LOG.E(LOG_TAG,"[MediaCacheService][UpdateBurstDbValue_Burst]"+e);
		}
		// Always returns true; an exception stops any remaining updates and is only logged.
		return true;
		
	}
	
	/**
	 * Clears both burst bits from each bucket row whose favorite value in the set carries either
	 * bit. The cover arguments are not read.
	 */
	private static boolean ClearBurstDbValue_Burst1(Context context, HashSet<Long> arrFavorite,long coverId,long coverFavorite,  long buckid, String buckName )
	{
		String where = null;
		long favorite;
		try{
			Iterator<Long> iterator =  arrFavorite.iterator();
			if (iterator != null) {					
				while (iterator.hasNext()) {
					favorite	= iterator.next();
					if(((favorite & 0x10L) != 0)
							|| ((favorite & 0x20L) != 0)){
						where = "(bucket_id = "
								+ Long.toString(buckid) + ")";
						
						where += " AND ("
								+ "favorite = "
								+ favorite + ")";
						where += " AND ("
								+ "_display_name"
								+ " GLOB \'IMAG[0-9][0-9][0-9][0-9].[Jj][Pp][Gg]\')";
						// Removes whichever bits are set: 48 becomes 0, 17 becomes 1, and 33
						// becomes 1.
						if((favorite & 0x10L) != 0)
							favorite -= 16L;
						if((favorite & 0x20L) != 0)
							favorite -= 32L;
						
						ContentValues cv = new ContentValues();

						cv.put("favorite",
								favorite);

						// The where clause matches the old value exactly, so rows whose name fails
						// the IMAG glob keep their bits.
						int n = context.getContentResolver().update(
								IMAGE_URI, cv, where, null);
						LOG.D(LOG_TAG,
								"[MediaCacheService][UpdateBurstDbValue_Burst][Burst]-"
										+ buckName + "," + buckid + ","
										+ n + "," + favorite);
					}
				}					
				
			}
			
		}catch(Exception e){
			LOG.E(LOG_TAG,"[MediaCacheService][ClearBurstDbValue_Burst1]"+e);
		}
		
		return true;
		
	}
	
    /**
     * True when the bucket holds at least one burst-folder file matching the suffix with both bits
     * set; false otherwise or on any exception.
     */
    private static boolean isBucketIdHasCover(Context context,
			GalleryCacheStorageSetting.CheckWhichStorage storage, String dcimpath, String suffix,
			long bucketid) {
    	Cursor cur2 = null;
		boolean bRes = false;
		String data = null;
	   long t = System.currentTimeMillis();		
		try {
			Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
			String[] project = new String[] {
							"_id",
							"favorite","_data", };
			String[] wheres = new String[] { Long.toString(bucketid),
					dcimpath + "/%BURST/%" + suffix };
			// The sort order string ends in a LIMIT clause, so at most one row is fetched.
			cur2 = context.getContentResolver().query(uri, project,
					"((favorite & 48) == 48 )" +  
					" AND ( bucket_id =  ?)"  +  " AND ( _data like  ?) ",
					wheres, 
					"_id limit 0, 1");
		
			if (cur2.moveToNext()) {
				bRes = true;
				data = cur2.getString(2);
			}

		} catch (Exception e) {
			LOG.E(LOG_TAG, "[MediaCacheService][isBucketIdHasCover]"+e.toString());
		} finally {
			LOG.D(LOG_TAG, "[MediaCacheService][isBucketIdHasCover]-" + bRes
					+ "," +(System.currentTimeMillis() - t) + "," + bucketid + ","+ data );
			if (cur2 != null) {
				cur2.close();
			}
			
		}
		return bRes;
	}
    
    
    /**
     * Looks for one cover file under a burst folder whose favorite is NULL or lacks either bit.
     * Returns false when none exists, when the cursor is null, or on an exception.
     */
    private static boolean isCoverBurstFlagNotReady(Context context, GalleryCacheStorageSetting.CheckWhichStorage storage, String dcimpath, String suffix)
	{
		Cursor cur = null;
		boolean bRes = false;
		long t = System.currentTimeMillis();
		String data = null;
			try {
				String[] project = new String[] {
						"_id",
						"favorite","_data", "bucket_id" };
				String[] wheres = new String[] { dcimpath + "/%BURST/%" + suffix };																								
				
				Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI; 
				// Fetches at most one row through the LIMIT appended to the sort order, so only
				// the first incomplete cover is judged.
				cur = context
						.getContentResolver()
						.query(uri,
								project,			
								"((favorite is null) OR ((favorite & 48) != 48 ))" + " AND ( _data like  ?)",
								wheres,  
								"_id limit 0, 1");
			
				if (cur == null) {
					return false;
				}
				
				if(cur.moveToNext()){					
					long favorite = cur.getLong(1);
					data = cur.getString(2);
					long bucketid = cur.getLong(3);
					// only the member flag is set: ready if the bucket already has a flagged cover
					if((favorite & 0x30L) == 16L){ 
						boolean b = isBucketIdHasCover(context, storage, dcimpath, suffix, bucketid);
						if(!b)
							bRes = true;						
					}else{
						bRes = true;						
					}				
					
				}
				
			} catch (Exception e) {
				LOG.E(LOG_TAG,"[MediaCacheService][isCoverImageDBNotReady]"+e.toString());
			} finally{
				if(cur != null){
					cur.close();
				}
				LOG.D(LOG_TAG,"[MediaCacheService][isCoverImageDBNotReady]-" + bRes + "," + (System.currentTimeMillis() - t) + "," + dcimpath + ","+ data);
			}
		
		return bRes;
		
	}
	
}
