/*
 * Shows DLNA media items in a 2D grid whose thumbnails come from a MediaCacheManager that this
 * scene creates and feeds. onCreateScene builds the cache manager once and wires it to a
 * GridView2D. The grid then asks this class, as CacheDataProvider, for item counts and media, and,
 * as layout binder prototype, for item views. Item clicks and layout-ready events become posted
 * messages, so selections reach onItemSelected and idle scroll states reach onScrollStateChanged
 * through the scene's message loop. Data-set changes reset the cache's index table and restart
 * precaching from the first visible position.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.widget2d.gridview.GridView2D;
import com.htc.sunny2.widget2d.gridview.GridViewBase;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;

public abstract class SceneDlnaGridviewBase2D extends SceneDlnaMediaItem<GridView2D> implements
		MediaCacheManager.CacheDataProvider<GalleryMedia>,
        ILayoutBinderPrototype {
	private final String LOG_TAG = SceneDlnaGridviewBase2D.class.getSimpleName();

	/**
	 * Starts at -1, which matches no OnScrollListener constant, so the first reported state is
	 * always stored.
	 */
	protected int mScrollState = -1;
    /**
     * Set only in onCreateScene when an activity exists, and cleared in onDestroyScene; the
     * lifecycle callbacks check it for null before use.
     */
    protected MediaCacheManager<GalleryMedia> mCacheManager = null;

	@Override
	public boolean onMessage(Message msg) {
		boolean bResult = false;
		switch (msg.what) {
            // Posted by mOnItemSelectedListener with the clicked position; this case leaves
            // bResult false.
            case 5020:
                int nContextID = (Integer) msg.obj;
                onItemSelected(nContextID);
                break;
			default:
				bResult = super.onMessage(msg);
				break;
		}
		return bResult;
	}

	@Override
	protected void onScrollStateChanged(int scrollState) {
        if( mScrollState != scrollState ) {
		    mScrollState = scrollState;
        }
	}

	@Override
	public GridView2D onCreateScene() {
		GridView2D gridview = null;

        if( Constants.DEBUG ) {
            Log.d2(LOG_TAG,"[", LOG_TAG, "][onCreateScene][DLNAFlow]: +++");
        }
    	Activity activity = null;
    	if (mSceneControl != null) {
    	  	activity = mSceneControl.activityReference();
    	}
    	if (activity != null)
    	{
            // Reused across repeated onCreateScene calls; the LQ pool holds on-screen items times
            // scan pages, e.g. 20 items × 3 pages = 60 entries.
            if( mCacheManager == null ) {
                	mCacheManager = new MediaCacheManager<GalleryMedia>(activity, null, this);
                	mCacheManager.addCacheSet(121);
                	mCacheManager.setLQPoolSize(getOnScreenItemSize() * getScanPageSize());
            }
        	// Binder and cache reference are set before attach, and the cache manager reports
        	// retrieved bitmaps back to this grid.
        	gridview = new GridView2D(activity);
        	gridview.setLayoutBinder(this);
        	gridview.setCacheManagerReference(mCacheManager);
        	mCacheManager.setOnBitmapRetrieverListener(gridview);
        	gridview.attach(mSceneControl, this);
        	gridview.setOnItemClickListener(mOnItemSelectedListener);
        	gridview.setOnSizeChangedLayoutListener(new DLNAGridviewSizeChangedLayoutListener());

            if( Constants.DEBUG ) {
                Log.d2(LOG_TAG,"[", LOG_TAG, "][onCreateScene][DLNAFlow]: ---");
            }
            return gridview;
        }
	
		// Reached when there is no scene control or it has no activity; the caller then gets null.
		Log.d2(LOG_TAG,"[", LOG_TAG, "][onCreateScene][NG] mSceneControl = ", mSceneControl, ", activity = ", activity);
	    
		return gridview;
	}
	
	@Override
	public void onDestroyScene() {
		// Listeners are cleared before detach so the detached grid no longer calls back into this
		// scene.
		if( mMainView != null ) {
            mMainView.setOnSizeChangedLayoutListener(null);
		    mMainView.setOnCreateContextMenuListener(null);
		    mMainView.detach();
		    mMainView = null;
		} else {
			Log.w(LOG_TAG, "[" + LOG_TAG + "][onDestroyScene][NG] mMainView = " + String.valueOf((Object) mMainView));
		}
        if (mCacheManager != null )
        {
            mCacheManager.release();
            mCacheManager = null;
        }

        super.onDestroyScene();
	}
	
	@Override
	public void onSendToForeground( Bundle data ) {
		// Resume runs after super, and pause in onSendToBackground runs before super, so decoding
		// brackets the base scene's foreground time.
		super.onSendToForeground(data);
		if( mCacheManager != null ) {
           mCacheManager.resume();
        }
	}
	 
	@Override
	public void onSendToBackground( Bundle data ) {
        if( mCacheManager != null ) {
		    mCacheManager.pause();
        }
		super.onSendToBackground(data);
	}
	
	@Override
	protected void onConfigMainViewLayout(Configuration newConfig) {
		super.onConfigMainViewLayout(newConfig);

		// An orientation change takes the full relayout path; the same orientation only updates
		// the column count.
		if (getOldOrientation() != newConfig.orientation) {
			onUpdateMainViewLayout(newConfig, true);
        } else {
			onUpdateMainViewLayout(newConfig, false);
		}
	}
	
	/**
	 * Column count comes from LayoutConstants for the new configuration; nothing happens without a
	 * main view, configuration and activity.
	 */
	private void onUpdateMainViewLayout(Configuration newConfig, boolean isConfigChanged) {
        GridView2D mainView = mMainView;

		if (mainView != null && newConfig != null) {
			Activity activity = null;
			if (mSceneControl != null) {
				activity = mSceneControl.activityReference();
			}
			if( activity != null ) {
                int newColumnNum = LayoutConstants.getGridViewNumColumns(newConfig);
				if (isConfigChanged) {
					mainView.onConfigMainViewLayout(newColumnNum);
				} else {
					mainView.setNumColumns(newColumnNum);
				}
				// Keeps left and top padding but forces right and bottom padding to zero after
				// each relayout.
				mainView.setPadding(mainView.getPaddingLeft(), mainView.getPaddingTop(), 0, 0);
            } else {
				Log.d2(LOG_TAG, "[", LOG_TAG, "][onUpdateMainViewLayout][NG] mainView = ", mainView, ", mSceneControl = ", mSceneControl,
						", activity = ", activity);
            }
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if( mCacheManager != null ) {
            mCacheManager.resume();
        }	}
	
	@Override
	public void onPause() {
        if( mCacheManager != null ) {
		    mCacheManager.pause();
        }

		super.onPause();
	}

	/** Force trigger 2D decoder. */
	protected void trigger2DDecode() {
        MediaCacheManager<GalleryMedia> cacheMedia = mCacheManager;
		// The instanceof test also rejects a null cache manager.
		if( (cacheMedia instanceof MediaCacheManager) 
			&& ( mMainView != null )
		){
            int firstVisiblePosition = (mMainView).getFirstVisiblePosition();
            cacheMedia.startPrecacheAt(firstVisiblePosition, false);

            if( Constants.DEBUG ) {
				IMediaData data = mAdapter.getItem(firstVisiblePosition);
                DLNAMediumInfo item = null;
                if( data != null && data instanceof DLNAMediumInfo )
				{
                    item = (DLNAMediumInfo) data;
				}
				Log.d2(LOG_TAG, "[trigger2DDecode][DLNAFlow] pos = ", firstVisiblePosition,
                    ", item = ", (item != null)?item.getDisplayName():null);
			}
        }
	}

	/**
	 * Scans from the first visible position to the end and returns the first index holding a
	 * DLNAMediumInfo, skipping other item types; e.g. items [page, page, medium] with first
	 * visible 0 give 2. Returns -1 with no adapter, no items, no first visible position or no
	 * match.
	 */
	@Override
	protected int getDLNAOutputIndex() {
		int nResult = -1;
        if( mAdapter != null ) {
            int itemCount = mAdapter.getCount();
            if( itemCount > 0 ) {
                int firstVisibleItem = (mMainView).getFirstVisiblePosition();
                if (-1 == firstVisibleItem) return nResult;
                int startPos = firstVisibleItem;
				for (int i = startPos; i < itemCount; i++) {
		            IMediaData obj = mAdapter.getItem(i);
                    if( obj != null && obj instanceof DLNAMediumInfo ) {
                        nResult = i;
                        break;
                    }
                }
            }
        }
		return nResult;
	}

	@Override
	public void notifyDataChangedAt(int nIndex) {
		super.notifyDataChangedAt(nIndex);
        if( mCacheManager != null ) {
            // Fetches the bitmap at the index, then refreshes that entry so the changed item is
            // redrawn.
            mCacheManager.getBitmap(nIndex);
            mCacheManager.refresh(nIndex, false);
        }
	}

    @Override
    public void notifyDataSetInvalidated(){
		super.notifyDataSetInvalidated();
        // Indexes may have shifted, so the table is reset before precaching restarts, and an idle
        // scroll state follows after 2000 ms.
        mCacheManager.resetIndexTable();
		trigger2DDecode();
		sendIDLEScrollState(2000);
        Log.i(LOG_TAG,"[HTCAlbum][SceneDlnaGridview2D][notifyDataSetInvalidated][DLNAFlow]...");
    }
	
	@Override
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
        // Same sequence as notifyDataSetInvalidated: reset, precache from the first visible
        // position, delayed idle state.
        mCacheManager.resetIndexTable();
        trigger2DDecode();
		sendIDLEScrollState(2000);
        Log.d2(LOG_TAG, "[DLNAFlow][notifyDataSetChanged]" );
	}
	
	/**
	 * Forwards every scroll state change as message 20303, which SceneDlnaMediaItem.onMessage
	 * passes to onScrollStateChanged.
	 */
	protected class GridView2DScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if( Constants.DEBUG )
            {
                Log.d2(LOG_TAG, "[GridView2DScrollListener][onScrollStateChanged][DLNAFlow]");
            }
            onPostMessage(20303, scrollState, 0);
        }
	}

	/**
	 * Every index and decode level maps to set 121, the only set registered in onCreateScene.
	 */
	@Override
	public int getCacheSetID(int index, int decodeLevel) {
		return 121;
	}

	@Override
	public int getCount() {
		int ret = 0;
		if(mAdapter != null) {
			ret = mAdapter.getCount();
		}
		return ret;
	}

	@Override
	public GalleryMedia getMediaAt(int index) {
		GalleryMedia ret = null;
		if(0 <= index && index < getCount()){
            IMediaData item = mAdapter.getItem(index);
            if( item instanceof DLNAMediumInfo ) {
                ret = ((DLNAMediumInfo)item).getGalleryMedia();
            } else if( item instanceof DLNAPageInfo ) {
                ret = ((DLNAPageInfo)item).getGalleryMedia();
            } else {
                Log.w(LOG_TAG, "[GridViewDLNA2D][getMediaAt][NG] item is unknown type.");
            }
		}else{
			Log.e(LOG_TAG, "[" + LOG_TAG + "][getMediaAt][NG] " + index);
		}
		return ret;
	}

	@Override
	public int getOnScreenItemSize() {
		return LayoutConstants.getThumbnailOnScreenItemSize();
	}

	@Override
	public boolean allowParallelDecodeAt(int index) {
		return false;
	}

	@Override
	public int getScanPageSize() {
		return LayoutConstants.GRIDVIEW_CACHE_PAGE_SIZE;
	}

    @Override
    public ILayoutBinder onCreateViewItem(int index, int layoutResId) {
        // Ignores index and layoutResId and builds a new DLNAGridViewItem2D for each call.
        Activity activity = mSceneControl.activityReference();
        return new DLNAGridViewItem2D(activity);
    }

    /**
     * When the grid's layout is ready, an idle scroll state is posted with no delay.
     */
    protected class DLNAGridviewSizeChangedLayoutListener implements GridViewBase.ISizeChangedLayoutListener {
        @Override
        public void onLayoutReady() {
            sendIDLEScrollState(0);
		    if( Constants.DEBUG )
                Log.d2(LOG_TAG,"[DLNAGridviewSizeChangedLayoutListener][DLNAFlow]");
		}
	}
	
	protected abstract void onItemSelected(int nContextID);
	/**
	 * Posts the position as message 5020 so onItemSelected runs from onMessage.
	 */
	private 
		AdapterView.OnItemClickListener mOnItemSelectedListener = 
				new AdapterView.OnItemClickListener() {
			
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int nPosition, long rowId) {
                Log.d(LOG_TAG, "[" + LOG_TAG + "][OnItemClickListener][onItemClick] " + nPosition);
                onPostMessage(5020, nPosition, 0);
            }
		};
}
