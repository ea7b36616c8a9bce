/*
 * Car-mode picker scene that lists timeline event collections in a 2D grid, each cell showing the
 * collection's cover with its name and date. onNewAdapter builds the adapter from the scene
 * bundle. onCreateScene creates the grid together with a media cache manager that decodes covers
 * at two levels, and the scene acts as that cache's media source by mapping grid positions to
 * collection covers. Tapping a cell starts a child picker for that collection, and an OK result is
 * passed back as this activity's result before it finishes. Pause, resume, background and destroy
 * callbacks pause, resume or release the cache manager in step with the scene.
 */
package com.htc.album.addons.carmode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.StringResources;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.SceneLocalBase2D;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.album.helper.CollectionHelper;
import com.htc.album.modules.util.IMediaCacheSource;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.lib1.cc.widget.HtcGridItem;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;
import com.htc.sunny2.widget2d.base.IGridItem2D;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.gridview.GridView2D;

public class PickerGeoEventScene extends SceneLocalBase2D<GridView2D, PickerGeoEventAdapter> implements IMediaCacheSource<GalleryMedia>, ILayoutBinderPrototype {

    private static final String TAG = "PickerGeoEventScene";

    /**
     * Created lazily in onCreateScene and kept when the grid is re-created; onDestroyScene
     * releases it and sets it to null, so a later onCreateScene builds a new one.
     */
    protected MediaCacheManager<GalleryMedia> mCacheManager = null;
    /**
     * Forwards each grid cell bind to onGridItem2DDataBindMedia, which sets the cell's text
     * labels.
     */
    protected IGridItem2DDataBindListener<IGridItem2D> mIGridItem2DDataBindListener = new IGridItem2DDataBindListener<IGridItem2D>() {

        @Override
        public void onItemBindMediaData(int index, IGridItem2D mediaItem, GalleryMedia galleryMedia) {
            onGridItem2DDataBindMedia(index, mediaItem, galleryMedia);
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            onItemSelected(view, position);
        }
    };

    @Override
    public String sceneIdentity() {
        return "PickerGeoEventScene";
    }

    @Override
    public String adapterIdentity() {
        return "AdapterSmartEvent";
    }

    @Override
    public GridView2D onCreateScene() {
        Log.d(TAG, "[HTCAlbum][PickerGeoEventScene][onCreateScene]: ...");
        GridView2D gridView2d = null;
        Activity parentActivity = mSceneControl.activityReference();
        if(parentActivity == null){
            Log.w(TAG, "Activity is null");
            // Without an activity no grid is built, and null is returned.
            return gridView2d;
        }

        do {
            if (mCacheManager == null) {
                mCacheManager = new MediaCacheManager<GalleryMedia>(parentActivity, null, this);
                // The two cache sets registered here are the IDs that getCacheSetID returns for
                // decode levels 1 and 2. Both pools hold one screen of items times the scan page
                // count, for example 12 items (the fallback in getOnScreenItemSize) times
                // GRIDVIEW_CACHE_PAGE_SIZE.
                mCacheManager.addCacheSet(124);
                mCacheManager.addCacheSet(125);
                mCacheManager.setLQPoolSize(getOnScreenItemSize() * getScanPageSize());
                mCacheManager.setHQPoolSize(getOnScreenItemSize() * getScanPageSize());
            }

            gridView2d = new GridView2D(parentActivity, true);
            gridView2d.setCacheManagerReference(mCacheManager);
            // The grid listens for decoded bitmaps from the cache and reads from it, and
            // setLayoutBinder(this) makes onCreateViewItem the factory for its cells.
            mCacheManager.setOnBitmapRetrieverListener(gridView2d);
            gridView2d.setLayoutBinder(this);
            gridView2d.attach(mSceneControl, this);
            gridView2d.setOnItemClickListener(mOnItemClickListener);
            gridView2d.setBindMediaDataListener(mIGridItem2DDataBindListener);
        } while(false);

        return gridView2d;
    }

    protected void onGridItem2DDataBindMedia(int index, IGridItem2D mediaItem, GalleryMedia galleryMedia) {
        if (mAdapter != null) {
            // The collection is looked up in the adapter by index because the listener passes only
            // the cover media. Text is set only when the item is a TimelineCollection and the cell
            // is an HtcGridItem.
            AlbumCollection collection = mAdapter.getItem(index);
            if((collection instanceof TimelineCollection) && (mediaItem instanceof HtcGridItem)){
                ((HtcGridItem) mediaItem).setPrimaryText(((TimelineCollection) collection).getDisplayName());
                ((HtcGridItem) mediaItem).setSecondaryText(((TimelineCollection) collection).getDateDisplayName());
            }
        }
    }

    @Override
    public ILayoutBinder onCreateViewItem(final int index, int scene2dMediaType) {
        if ((mSceneControl == null) || (mSceneControl.activityReference() == null)) {
            return null;
        }
        final Context androidContext = mSceneControl.activityReference().getApplicationContext();
        return new GridItem4CarModeEvent2D(androidContext);
    }

    @Override
    public void onNewAdapter(Bundle data) {
        super.onNewAdapter(data);

        // The adapter is recreated on every call; if createAdapter returns null, mAdapter stays
        // null and nothing is loaded.
        mAdapter = createAdapter();
        if (mAdapter != null) {
            mAdapter.setSceneDisplayControl(mSceneControl);
            // Observer notification and this scene's registration are set up before onLoadData, so
            // they are in place when loading starts.
            mAdapter.enableObserverNotify();
            mAdapter.addSceneDataChangeNotify(this);
            mAdapter.onLoadData();
        }
    }

    private PickerGeoEventAdapter createAdapter() {
        // The lookup only checks that the bundle resolves to a collection; the adapter receives
        // the bundle itself, with the event separator flag forced off.
        if (CollectionHelper.getCollection(mSceneControl.activityReference(), mSceneBundle) == null) {
            Log.w(TAG, "[HTCAlbum][PickerGeoEventScene][createAdapter]: collection is null, skip");
            return null;
        }
        mSceneBundle.putBoolean("key_show_event_seperator", false);
        return new PickerGeoEventAdapter(mSceneControl.activityReference(), getHandler(), getAdapterServiceType(), getAdapterMediaType(), mSceneBundle, getFragmentCollectionManager());
    }

    protected int getAdapterServiceType() {
        return 1;
    }

    protected int getAdapterMediaType() {
        return 1023;
    }

    @Override
    public int getCacheSetID(int position, int level) {
        // Returns -1 when there is no cover at the position or the level is neither 1 nor 2. Level
        // 1 maps to cache set 124 and level 2 to 125, matching the sets added in onCreateScene.
        int cacheSetID = -1;
        if(getMediaAt(position) == null){
            return cacheSetID;
        }

        switch(level){
        case 1:
            cacheSetID = 124;
            break;
        case 2:
            cacheSetID = 125;
            break;
        default:
            Log.w(TAG, "getCacheSetID(), unkown decode level: " + level);
            break;
        }
        return cacheSetID;
    }

    @Override
    public int getCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    @Override
    public GalleryMedia getMediaAt(int index) {
        GalleryMedia galleryMedia = null;
        // A negative index or a missing adapter gives null; otherwise the grid's media at a
        // position is that collection's cover.
        if ((mAdapter != null) && (index >= 0)) {
            TimelineCollection collection = mAdapter.getItem(index);
            galleryMedia = (collection == null) ? null : collection.getCover();
        }
        return galleryMedia;
    }

    @Override
    public int getOnScreenItemSize() {
        // Falls back to 12 when the layout lookup throws, for example if no activity is reachable
        // yet.
        int itemSize = 12;
        try {
            itemSize = LayoutConstants.getOnScreenCarGridItemSize(mSceneControl.activityReference().getApplicationContext());
        } catch (Exception exp) {
            Log.w(TAG, "NG getOnScreenItemSize - ", exp);
        }
        return itemSize;
    }

    @Override
    public int getScanPageSize() {
        return LayoutConstants.GRIDVIEW_CACHE_PAGE_SIZE;
    }

    @Override
    public boolean allowParallelDecodeAt(int index) {
        return false;
    }

    protected void onItemSelected(View view, int position) {
        TimelineCollection collection = mAdapter.getItem(position);
        if (collection == null || collection.getId() == null) {
            Log.w(TAG, "collection : " + collection);
            return;
        }

        Activity parentActivity = mSceneControl.activityReference();
        Intent parentIntent = parentActivity.getIntent();
        Intent childIntent = new Intent();
        // Values from the launching intent win, and the collection's own supported media and
        // service types serve only as defaults. The chosen values are written both into the
        // collection and into the child intent.
        int supportedMediaTypes = parentIntent.getIntExtra("key_int_supported_media_types", collection.getSupportedMediaTypes());
        int supportedServiceType = parentIntent.getIntExtra("key_int_supported_service_types", collection.getSupportedServiceType());
        String mimeTypeFilter = parentIntent.getStringExtra("MimeTypeFilter");
        collection.setSupportedMediaTypes(supportedMediaTypes);
        childIntent.putExtra("key_int_supported_media_types", supportedMediaTypes);
        childIntent.putExtra("key_int_supported_service_types", supportedServiceType);
        collection.setSupportedServiceType(supportedServiceType);
        collection.setFilter(mimeTypeFilter);
        Bundle bundle = new Bundle();
        // The collection is sent as a Parcelable under "collection_info", with the parent's MIME
        // type filter already set on it.
        bundle.putParcelable("collection_info", collection);
        childIntent.setAction("com.htc.album.ACTION_PICK_NF_GEO_PHOTO");
        childIntent.putExtras(bundle);
        try {
            // Request code 5221 is the one onActivityResult checks; a failure to start the
            // activity is only logged.
            parentActivity.startActivityForResult(childIntent, 5221);
        } catch (Exception exp) {
            Log.w(TAG, ("[onItemSelected] exception: " + exp));
        }
    }

    @Override
    protected void onConfigMainViewLayout(Configuration newConfig) {
        super.onConfigMainViewLayout(newConfig);

        // If the orientation has changed since the last layout, the columns are adjusted smoothly;
        // any other configuration change sets the column count directly.
        if (getOldOrientation() != newConfig.orientation) {
            onUpdateMainViewLayout(newConfig, true);
        } else {
            onUpdateMainViewLayout(newConfig, false);
        }

        if (mAdapter != null) {
            // The adapter's section columns use the general grid column count, while the grid
            // itself uses the car grid count from getNewColumnNum.
            mAdapter.setSectionColumnNumber(LayoutConstants.getGridViewNumColumns(newConfig));
        }
    }

    protected final void onUpdateMainViewLayout(Configuration newConfig, boolean smoothAdjust) {
        GridView2D grid2dView = mMainView;
        if (grid2dView == null || newConfig == null || mSceneControl == null) {
            return;
        }

        int columnNum = getNewColumnNum(newConfig);

        if (smoothAdjust) {
            grid2dView.onConfigMainViewLayout(columnNum);
        } else {
            grid2dView.setNumColumns(columnNum);
        }
    }

    protected int getNewColumnNum(Configuration newConfig) {
        return LayoutConstants.getCarGridViewNumColumns(newConfig);
    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        if (mMainView != null) {
            mMainView.setAdapter(mAdapter);
            int startPosition = getStartupIndex();
            // Re-selects the grid's own first visible position when an adapter is bound, then
            // starts decoding from there.
            mMainView.setSelection(startPosition);
        } else if (Constants.DEBUG) {
            Log.w(TAG, "[HTCAlbum][PickerGeoEventScene][onBindAdapter],no mainView");
        }
        trigger2DDecode();
    }

    protected int getStartupIndex() {
        return mMainView == null ? 0 : mMainView.getFirstVisiblePosition();
    }

    @Override
    public void onSendToBackground(Bundle outState) {
        if (mCacheManager != null) {
            // The cache is paused before the base class handles going to the background and
            // resumed only after the base class handles coming to the foreground; onPause and
            // onResume keep the same order.
            mCacheManager.pause();
        }
        super.onSendToBackground(outState);
    }

    @Override
    public void onSendToForeground(Bundle prevSavedState) {
        super.onSendToForeground(prevSavedState);
        if (mCacheManager != null) {
            mCacheManager.resume();
        }
    }

    @Override
    public void onLeaveScene() {
        mMainView.setOnItemClickListener(null);
        super.onLeaveScene();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mCacheManager != null) {
            mCacheManager.resume();
        }
    }

    @Override
    public void onPause() {
        if (mCacheManager != null) {
            mCacheManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyScene() {
        if (mCacheManager != null) {
            // Releases the cache before the base teardown and clears the field, so later callbacks
            // here skip it.
            mCacheManager.release();
            mCacheManager = null;
        }
        super.onDestroyScene();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (mCacheManager != null) {
            // After the data changes, the cache's position index is reset because positions may
            // now refer to different collections, and precaching then restarts at the first
            // visible cell.
            mCacheManager.resetIndexTable();
        }
        trigger2DDecode();
    }

    @Override
    public void onNotifyUpdateComplete() {
        super.onNotifyUpdateComplete();
        if (mCacheManager != null) {
            mCacheManager.resetIndexTable();
        }
        trigger2DDecode();
    }

    private void trigger2DDecode() {
        // The instanceof check is also false when mCacheManager is null, so decoding starts only
        // once both the cache and the grid exist.
        if ((mCacheManager instanceof MediaCacheManager) && (mMainView != null)) {
            mCacheManager.startPrecacheAt(mMainView.getFirstVisiblePosition(), false);
        }
    }

    @Override
    public boolean onBroadcastMediaScanStarted(Context context, Intent intent) {
        Log.d(TAG, "[HTCAlbum][PickerGeoEventScene][onBroadcastMediaScanStarted]:... ");
        return false;
    }

    public boolean onEnableActionBarTouchEvent() {
        return true;
    }

    public boolean onActionBarFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        boolean isCarModeFling = SunnyActionBar.isCarModeActionBarFling(actionBar(), event1, event2, velocityX, velocityY);
        // A car-mode fling on the action bar acts like Back.
        if (isCarModeFling) {
            // capture car mode event back actionbar to leave this scene
            onActionBackPressedOverride();
        }
        return isCarModeFling;
    }

    public void onActionBarClicked(View view) {
        // capture car mode event back actionbar to leave this scene
        onActionBackPressedOverride();
    }

    @Override
    public boolean onActionBackPressedOverride() {
        boolean onActionBackPressedOverride = false;
        // Back is delegated to the activity; false is returned when no activity is reachable.
        if (mSceneControl != null && mSceneControl.activityReference() != null) {
            mSceneControl.activityReference().onBackPressed();
            onActionBackPressedOverride = true;
        }
        return onActionBackPressedOverride;
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return true;
    }

    @Override
    public String onUpdateActionBarTitle() {
        return mSceneControl.activityReference().getResources().getString(StringResources.timeline_events);
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "[onActivityResult]: " + resultCode + " : " + requestCode);
        // Only an OK result for request 5221 is handled. This activity returns the child's data
        // with OK, or CANCELED if the data is null, and then finishes; any other result leaves the
        // scene open.
        if (Activity.RESULT_OK == resultCode && requestCode == 5221) {
            Activity parentActivity = mSceneControl.activityReference();
            if (data != null) {
                parentActivity.setResult(Activity.RESULT_OK, data);
            } else {
                parentActivity.setResult(Activity.RESULT_CANCELED);
            }
            parentActivity.finish();
        }
    }
}
