/*
 * Loads local albums for the picker on top of AdapterLocalFolder2D, with separators for virtual
 * albums. Its preload cache is kept under the "picker_local" service, keyed by the requested media
 * types. When that cache is empty it falls back to the base album cache and drops collections that
 * hold none of those types. The full cache is neither read nor written, and preload writes are
 * skipped when an album filter is set or the extras disable the file-list cache. When the latest
 * load ends with no albums, it posts a message to the message queue.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.TabPluginDevice.AdapterLocalFolder2D;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

import java.util.ArrayList;

public class PickerFolderAdapter extends AdapterLocalFolder2D
{
	private static final String TAG = "PickerFolderAdapter";
	
	@Override
	public String getIdentity(){ return TAG; }
	
	public PickerFolderAdapter(Activity context, Handler message_queue, int nAdaptorID, int nTypeFlag, Bundle extras, CollectionManager<? extends com.htc.album.TabPluginDevice.AlbumCollection> iCollectionManager )
	{	
		super(context, message_queue, nAdaptorID, nTypeFlag, extras, iCollectionManager );
	}
    @Override
	protected boolean enableVirtualAlbumsSeparator(){
    	return true;
    }
	@Override
	protected void onLoadDataEnd(Integer result){		
		// Read before super.onLoadDataEnd. The empty-list message is posted only after a
		// LATEST-mode load, so empty results in other modes post nothing.
		SceneAdapter.RETRIEVER_MODE nLoadState = this.getLastLoadState();
		if(Constants.DEBUG) Log.d2(TAG, "[onLoadDataEnd] mList = ", mList!=null,", LoadState = ", nLoadState, ", mList.size = ", mList != null ? mList.size() : mList);
		
		super.onLoadDataEnd(result);
		if( mList!=null && mList.size()==0 && SceneAdapter.RETRIEVER_MODE.LATEST == nLoadState)
		{	
			onPostMessage(5026, mList.size(), 0);
			Log.d(TAG, "mList = 0, pop up folder dialog.");
		}
	}   
    
    @Override
	public synchronized void onBackgroundListReadyNotify(ArrayList<AlbumCollection> list) {
    	super.onBackgroundListReadyNotify(list);
    	// Filter value 1 removes virtual albums from the list in place; 0, the default, and other
    	// values leave it whole. Matches are gathered first and removed after the loop, since
    	// removing while iterating the same list would throw.
    	if(list!=null && mExtras!=null){
    		int filter = mExtras.getInt("KEY_INTEGER_ALBUMS_FILTER",0);
    		if(filter==1){// Filter: ignore virtual albums.
    			ArrayList<AlbumCollection> temp_remove_list = new ArrayList<AlbumCollection>(list.size());
    			for (AlbumCollection tempc : list) {
    				if (tempc != null && tempc.isVirtual()) {
    					temp_remove_list.add(tempc);
    				}
    			}
    			if(temp_remove_list.size()>0){
    				list.removeAll(temp_remove_list);
    			}
    		}
    	}
    }   
	
	@Override
	protected ArrayList<AlbumCollection> onLoadPreloadCache( Context context, AlbumCacher.IFileCacheHeader pCacheHeader )
	{
		if( PickerUtil.isDisableFileListCache(mExtras) )
		{
			// file list cache is disabled for this request.
			Log.d2(TAG, "[onLoadPreloadCache] ignore read file cache.");
			return null;
		}else{			
			// Load picker's cache..
			String service = "picker_local";
			String uid = PickerFolderHelper.getCacheUID(mMediaTypes);
			// The two numeric arguments are the same ones onWritePreloadCache passes, so reads
			// match what writes store.
			@SuppressWarnings("unchecked") ArrayList<AlbumCollection> returnList = (ArrayList<AlbumCollection>) AlbumCacher.readCache(mContext, service, uid, 6, 13, true, null);
			if(Constants.DEBUG) Log.d2(TAG, "[onLoadPreloadCache] Load picker's cache. service = ", service, ", uid = ", uid, ", sizeof(list) = ", returnList == null ? null : returnList.size());
			
			// An empty picker cache is treated like a missing one.
			if(returnList == null || returnList.size() == 0){
				// Load album's cache if picker's cache doesn't exist. 
				returnList = super.onLoadPreloadCache(context, pCacheHeader);
				
				// Remove collections that contain none of the requested media types.
				if(returnList == null){
					return returnList;
				}
				
				ArrayList<AlbumCollection> _deleteList = new ArrayList<AlbumCollection>();
				for(AlbumCollection c:returnList){
					// mMediaTypes and each collection's types are bit sets. A collection is
					// dropped only when they share no bit: for example, requested 0b01 against
					// contained 0b10 gives 0. Null entries are kept.
					int nSupportMediatypes = c==null?0:c.getContainedMediaTypes();
					if(c != null && (nSupportMediatypes&mMediaTypes)==0){
						_deleteList.add(c);
						if(Constants.DEBUG) Log.d2(TAG, "[onLoadPreloadCache][remove] ", c.getDisplayName(), ", ", c.getContainedMediaTypes(), ", mMediaTypes = ", mMediaTypes);
					}
				}
				if(_deleteList.size() != 0){
					returnList.removeAll(_deleteList);
				}
			}
			
			if(Constants.DEBUG) Log.d2(TAG, "[onLoadPreloadCache] Load album's cache. sizeof(list) = ", returnList == null ? null : returnList.size());
			
			return returnList;
		}
		
	}
	
	@Override
	protected ArrayList<AlbumCollection> onLoadFullCache(Context context){
		// Return null to avoid read and write full cache in Picker Folder.
		return null;
	}
	
    @Override
	protected synchronized boolean requestWriteCache(ArrayList<AlbumCollection> list) 
    {
    	// Null extras allow the write. Any nonzero filter, not only 1, blocks it, as does a
    	// disabled file-list cache, and a blocked write returns false.
    	boolean bCanWriteCache = true;
    	if( bCanWriteCache && mExtras != null )
    	{
    		// Skip writing cache when an album filter is set or the file list cache is disabled.
    		int nFilter = mExtras.getInt("KEY_INTEGER_ALBUMS_FILTER", 0);
    		if( 0 != nFilter || PickerUtil.isDisableFileListCache(mExtras) )
    		{
    			bCanWriteCache = false;
    		}
    	}
    	
    	boolean bWriteCache = false;
    	if( bCanWriteCache )
    		bWriteCache = super.requestWriteCache(list);
    	else
    		Log.d2(TAG, "[requestWriteCache] ignore");
    	
    	return bWriteCache;
    }
	
	@Override
	protected void onWritePreloadCache( Context context, ArrayList<AlbumCollection> list, int nCachePriority)
	{
		if( list != null )
		{			
			// Separator entries are removed from the caller's list itself before writing, so they
			// never reach the picker cache.
			removeSeparatorFromList(list);
			
			// write picker's cache.
			String service = "picker_local";
			String uid = PickerFolderHelper.getCacheUID(mMediaTypes);
			if(Constants.DEBUG) Log.d2(TAG, "[onWritePreloadCache] service = ", service, ", uid = ", uid, ", sizeof(list) = ", list == null ? null : list.size() );
			
			AlbumCacher.writeCache(mContext, service, uid, list, 6, 13, this.getPreloadCacheSize());
		}
	}
	
	@Override
	protected void onWriteFullCache( Context context, ArrayList<AlbumCollection> list)
	{}
	
    @Override
    protected boolean showSceneLoadingDialog() { return false; }
	
}
