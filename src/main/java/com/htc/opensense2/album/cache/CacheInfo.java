/*
 * Keeps per-storage thumbnail counts for one cache layout and decides when a storage's cache has
 * reached its limit. The constructors store the folder names and limits and allocate five zeroed
 * count arrays, one per storage kind. CreateCacheFolder builds each storage's folder tree once
 * through CacheCountMgr and raises mIsNeedDeletethumb when that folder was missing.
 * RecalculateFolder refills every count array through CacheInfoUtil, and it only does so when
 * forced or after ResetCalculateAll re-arms it. addFolderCount, IsCacheCountFull and the
 * delete-intent senders all work on the array that GetThumbnailCountArray picks for a storage.
 */
package com.htc.opensense2.album.cache;

import android.content.Context;

import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.File;

public class CacheInfo
{
	
	
	/**
	 * Starts true, so the first RecalculateFolder call scans even without force. RecalculateFolder
	 * clears it, and ResetCalculateAll sets it again.
	 */
	protected boolean mbResetCalculate = true;
	/**
	 * Per-storage flags that hold the result of CacheCountMgr.CreateThumbnailFolder. Once a flag
	 * is true, CreateCacheFolder skips that storage. A false result leaves the storage to be tried
	 * again on the next call.
	 */
	protected boolean mbInitExternalFolder = false;
	protected boolean mbInitRemoveableFolder = false;
	protected boolean mbInitUsblFolder = false;
	protected boolean mbInitPhoneFolder = false;
	protected boolean mbInitInternalFolder = false;
	/**
	 * ResetCalculateAll writes it together with mbResetCalculate.
	 */
	protected boolean mbReSendDelIntent = true;
	
	// init
	protected String ACTION_DELETE_THUMBS = null;
	protected String LOG_TAG = null;
	protected String[] ARR_FOLDER = null;
	
	/**
	 * Each array has folder_count slots, one per cache folder. IsCacheCountFull sums all the slots
	 * of one array.
	 */
	protected long[] EXTERNAL_COUNT = null;
	protected long[] REMOVALBE_COUNT = null;
	protected long[] USB_COUNT = null;
	protected long[] PHONE_COUNT = null;
	protected long[] INTERNAL_COUNT = null;
	
	/**
	 * Total across all folders of one storage at which IsCacheCountFull reports full. For example,
	 * with 1000 and counts {400, 600}, the sum 1000 counts as full.
	 */
	protected long MAX_THUMB_COUNT = 0;
	protected int MAX_DEL_THUMB_COUNT = 0;	
	protected int MSG_ID = 0;
	protected String THUMB_PREFIX = null;
	
	
	/**
	 * Set by CreateCacheFolder when a storage's cache path did not exist before creation. Nothing
	 * in this class clears it.
	 */
	protected boolean mIsNeedDeletethumb = false;
	
	int mCacheTaskCacheSet1=0;
	int mCacheTaskCacheSet2=0;
	
	/**
	 * arr_folder is kept by reference, not copied. The count arrays are sized from folder_count
	 * rather than from arr_folder.length.
	 */
	CacheInfo (String action_thumbs, String thumb_prefix, String log_tag, String [] arr_folder, int folder_count, long max_count, int max_del_count, int msgid, int cacheTaskCacheSet1, int cacheTaskCacheSet2 )
	{
		ACTION_DELETE_THUMBS = action_thumbs;
		THUMB_PREFIX = thumb_prefix;
		LOG_TAG = log_tag;
		
		ARR_FOLDER = arr_folder ;
		EXTERNAL_COUNT = new long[folder_count] ;
		REMOVALBE_COUNT = new long[folder_count] ;
		USB_COUNT = new long[folder_count] ;
		PHONE_COUNT = new long[folder_count] ;
		INTERNAL_COUNT = new long[folder_count] ;
				
		
		MAX_THUMB_COUNT = max_count;
		MAX_DEL_THUMB_COUNT = max_del_count;
		MSG_ID = msgid;
		mCacheTaskCacheSet1 = cacheTaskCacheSet1;
		mCacheTaskCacheSet2 = cacheTaskCacheSet2;
		
	} 
	
	/**
	 * Same as the full constructor, with cacheTaskCacheSet2 set to 0.
	 */
	CacheInfo (String action_thumbs, String thumb_prefix, String log_tag, String [] arr_folder, int folder_count, long max_count, int max_del_count, int msgid, int cacheTaskCacheSet1 ){
		this( action_thumbs,  thumb_prefix,  log_tag, arr_folder,  folder_count,  max_count,  max_del_count, msgid, cacheTaskCacheSet1, 0);
	
	}
	
	/**
	 * Same as the full constructor, with both cache-task values set to 0.
	 */
	CacheInfo (String action_thumbs, String thumb_prefix, String log_tag, String [] arr_folder, int folder_count, long max_count, int max_del_count, int msgid ){
		this( action_thumbs,  thumb_prefix,  log_tag, arr_folder,  folder_count,  max_count,  max_del_count, msgid, 0, 0);
	
	}
	
	/**
	 * Passing true makes the next RecalculateFolder call rescan without force.
	 */
	public final void ResetCalculateAll( boolean b )
	{
		mbResetCalculate = b;
		mbReSendDelIntent = b;		
	}
	
	
	
	/**
	 * Storages are compared by identity, so only the CacheStorage constants match a branch, and at
	 * most one branch runs. The method returns true whatever the creation outcome; success is
	 * recorded only in the per-storage flags.
	 */
	public final boolean CreateCacheFolder(CacheStorage.Storage type )
	{
		String strCachPath = CacheStorage.GetCachThumbnailPath( type );

		if( false == mbInitExternalFolder && CacheStorage.EXTERNAL == type )
		{
			// The existence check runs before creation, so the flag reflects a folder that was
			// absent at first use.
			if(false == isFolderExist(strCachPath))
			{
				 mIsNeedDeletethumb = true;
			}	
			
			mbInitExternalFolder = CacheCountMgr.CreateThumbnailFolder( strCachPath,  ARR_FOLDER  );				
		}

		if( false == mbInitRemoveableFolder && CacheStorage.REMOVABLE == type )
		{
			if(false == isFolderExist(strCachPath))
			{
				 mIsNeedDeletethumb = true;
			}	
			
			mbInitRemoveableFolder = CacheCountMgr.CreateThumbnailFolder(strCachPath,  ARR_FOLDER);
		}

		if( false == mbInitUsblFolder && CacheStorage.USB == type )
		{
			if(false == isFolderExist(strCachPath))
			{
				 mIsNeedDeletethumb = true;
			}	
			
			mbInitUsblFolder = CacheCountMgr.CreateThumbnailFolder(strCachPath,  ARR_FOLDER);
		}
		
		if( false == mbInitPhoneFolder && CacheStorage.PHONE == type )
		{
			if(false == isFolderExist(strCachPath))
			{
				 mIsNeedDeletethumb = true;
			}	
	
			mbInitPhoneFolder = CacheCountMgr.CreateThumbnailFolder(strCachPath,  ARR_FOLDER);			
		}
		
		
		if( false == mbInitInternalFolder && CacheStorage.INTERNAL == type )
		{
			if(false == isFolderExist(strCachPath))
			{
				 mIsNeedDeletethumb = true;
			}	
			
			
			// Uses getInternalThumbVersionPath directly, which is the same string that
			// GetCachThumbnailPath(INTERNAL) returned above.
			mbInitInternalFolder = CacheCountMgr.CreateThumbnailFolder(CacheStorage.getInternalThumbVersionPath(),  ARR_FOLDER);		
		}
		
			
		return true;
	}
	
	/**
	 * File.exists is true for a directory or a regular file at that path.
	 */
	public static final boolean isFolderExist(String strThumbnailPath)
	{
	
		File fileFolder = new File(strThumbnailPath);
        return (true == fileFolder.exists() );	
	}
	
	

	
	/**
	 * With several folders, the index is abs(hash_code) modulo the folder count. For example, 3
	 * folders and hash -7 give 7 % 3 = 1, so ARR_FOLDER[1]. An empty array yields "".
	 */
	public final String GetFolderName( long width, long hash_code )
	{
		String strReasultFolder = "";
		
		if( ARR_FOLDER.length <= 0 )
		{
			strReasultFolder = "";
		}
		else if( ARR_FOLDER.length == 1 )
		{			
			strReasultFolder= ARR_FOLDER[0];
		}
		else
		{
		
			long nFolderIndex = (Math
					.abs(hash_code) % ARR_FOLDER.length);
		
			strReasultFolder = ARR_FOLDER[(int) nFolderIndex];
	
		}	
		
		return strReasultFolder;		
	}
	
	
	
	
	/**
	 * Delegates to CacheInfoUtil with this instance's folder list.
	 */
	public final boolean isRightCache(String strCachFolder)
	{
		 return CacheInfoUtil.isRightCache(strCachFolder, ARR_FOLDER);
	}
	
	
	
	/**
	 * This methos is to recalculate cache folder. This might be a heavy
	 * operation, should be only invoked when AP starts.
	 * @param bForce Force to reset calculate.
	 * @return Return true if do real calculation.
	 */
	public final boolean RecalculateFolder(boolean bForce)
	{
		boolean bReturn = false;
		if( bForce || mbResetCalculate ) {
			
			// Cleared before scanning, so later unforced calls skip the work until
			// ResetCalculateAll re-arms it.
			mbResetCalculate = false;
			
			CacheInfoUtil.GetThumbnailCount( EXTERNAL_COUNT,
					CacheStorage.GetCachThumbnailPath(CacheStorage.EXTERNAL),  ARR_FOLDER  );
			CacheInfoUtil.GetThumbnailCount( REMOVALBE_COUNT,
					CacheStorage.GetCachThumbnailPath(CacheStorage.REMOVABLE),  ARR_FOLDER );
			
			CacheInfoUtil.GetThumbnailCount( USB_COUNT,
					CacheStorage.GetCachThumbnailPath(CacheStorage.USB),  ARR_FOLDER  );
			
			CacheInfoUtil.GetThumbnailCount( PHONE_COUNT,
					CacheStorage.GetCachThumbnailPath(CacheStorage.PHONE),  ARR_FOLDER  );
			
			CacheInfoUtil.GetThumbnailCount( INTERNAL_COUNT,
					CacheStorage.GetCachThumbnailPath(CacheStorage.INTERNAL),  ARR_FOLDER  );
			

			// Only the internal and external counts are logged.
			CacheCountMgr.LogIt( INTERNAL_COUNT, "", "[INTERNAL_DMCTHUMBNAIL_COUNT]=" ); 
			CacheCountMgr.LogIt( EXTERNAL_COUNT, "", "[EXTERNAL_DMCTHUMBNAIL_COUNT]=" );
			
			bReturn = true;
		}
		return bReturn;
	}
	
	/**
	 * Hands the matching storage's count array to CacheInfoUtil so the entry for sData can be
	 * counted there. Returns 0 if no array is available.
	 */
	public final long addFolderCount(String sData, CacheStorage.Storage type) {
		long[] thumbnail_count = GetThumbnailCountArray(type);
		if (thumbnail_count == null) {
			return 0;
		}
		return CacheInfoUtil.addFolderCount(thumbnail_count,sData,type,ARR_FOLDER,LOG_TAG);
	}
	

	/**
	 * EXTERNAL_COUNT is the default, so UNKNOW or any non-constant Storage falls back to the
	 * external counts.
	 */
	private long [] GetThumbnailCountArray( CacheStorage.Storage whichstorage  )
	{
		long[] check_count = EXTERNAL_COUNT;
		if( whichstorage == CacheStorage.REMOVABLE )
		{
			check_count = REMOVALBE_COUNT;
		}
		else if( whichstorage == CacheStorage.USB )
		{
			check_count = USB_COUNT;
		}
		
		else if( whichstorage == CacheStorage.PHONE )
		{
			check_count = PHONE_COUNT;
		}
		
		else if( whichstorage == CacheStorage.INTERNAL )
		{
			check_count = INTERNAL_COUNT;
		}
		
		return check_count;
		
	}
	
	/**
	 * Sums the storage's folder counts, logs them in debug builds, and compares the sum with
	 * MAX_THUMB_COUNT.
	 */
	public boolean IsCacheCountFull(CacheStorage.Storage whichstorage  ) {
		long total = 0;
		long[] check_count = GetThumbnailCountArray(whichstorage);
	
		for (int i = 0; i < check_count.length; i++) {
			total+= check_count[i];			
		}
			
		if(Constants.DEBUG){
			CacheCountMgr.LogIt(check_count, Long.toString(total), THUMB_PREFIX);		
		}
		
		return total >= MAX_THUMB_COUNT;
	}
	
	/**
	 * Passes this instance's MSG_ID along with the prefix, action, delete limit and folders.
	 */
	public void sendDelIntent(Context context, CacheStorage.Storage whichstorage ) {
		CacheInfoUtil.sendDeleteIntent(context,whichstorage,THUMB_PREFIX,ACTION_DELETE_THUMBS,MAX_DEL_THUMB_COUNT,ARR_FOLDER,MSG_ID);
	}
	/**
	 * Identical to sendDelIntent except that the literal 12000 is passed in place of MSG_ID.
	 */
	public void sendDelUselessThumbIntent(Context context, CacheStorage.Storage whichstorage ){
		CacheInfoUtil.sendDeleteIntent(context,whichstorage,THUMB_PREFIX,ACTION_DELETE_THUMBS,MAX_DEL_THUMB_COUNT,ARR_FOLDER,12000);
	}
	
	
	
}
