/*
 * Shows a grid of local media thumbnails in a HeaderGridView, with an optional header item at
 * pseudo-index -1 that previews the list's first item and can play it. onCreateScene builds the
 * grid, the header if enabled, and then a cache manager. The scene then serves as that manager's
 * data provider (count, media, cache-set IDs, pool sizes) and as its bitmap listener, sending
 * decoded bitmaps to the header or to the grid. Lifecycle callbacks pause, resume and release the
 * manager, and the private mTriggerStopVH latch ends header playback for good once it is set.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.addons.zeroediting.ZeroEditingPreviewPlayerHelper;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.player.IPlayer;
import com.htc.album.modules.player.gifpreview.GifPreviewPlayer;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.IMediaCacheManager;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.album.modules.util.ThumbnailHeaderWrapMediaCacheManager;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;

import java.util.ArrayList;

public abstract class LocalThumbnailBaseScene2D extends CollectionBaseScene2D<HeaderGridView> implements MediaCacheManager.CacheDataProvider<GalleryMedia>, MediaCacheManager.IBitmapRetrieverListener, ILayoutBinderPrototype {
    /**
     * Pseudo-index for the header, placed before grid position 0; code that maps it to media uses
     * THUMBNAIL_HEADER_INDEX + 1, so the header always stands for adapter item 0.
     */
    protected final int THUMBNAIL_HEADER_INDEX = -1;
    protected IMediaCacheManager mCacheManager = null;
    /**
     * Non-null only when the header is enabled; most branches on index -1 also test this field, so
     * without a header, -1 is treated as an ordinary index.
     */
    protected ThumbnailHeaderViewItem mHeaderView = null;
    /**
     * Once true, onCreatePlayer returns no player for indices whose mode has bit 1, and
     * getPlayList stops adding the header. It is set when the header scrolls off, when such a
     * player stops with type 1, or in onStop; being private and only ever assigned true, it never
     * clears.
     */
    private boolean mTriggerStopVH = false;
    /**
     * Ensures the landscape header cache sets 112 and 113 are added to a given cache manager only
     * once; reset when that manager is released so a new one can receive them.
     */
    private boolean mAddHeaderLandCacheset = false;
    /**
     * Stays -1 until the first scroll-state message arrives.
     */
    protected int mScrollState = -1;

    @Override
    public boolean onMessage(final Message msg) {
        // Message 20601 goes to an empty handler, 20303 updates the scroll state, and any other
        // goes to the superclass; the result is false on every path.
        switch (msg.what) {
            case 20601:
                onLoadingOrDecodingThumbnails(msg.arg1);
                break;
            case 20303:
                onScrollStateChanged(msg);
                break;
            default:
                super.onMessage(msg);
                break;
        }
        return false;
    }

    private void onLoadingOrDecodingThumbnails(final int state) {
    }

    private void onScrollStateChanged(final Message msg) {
        // msg.obj is expected to carry the new state as an Integer.
        Integer state = (Integer) msg.obj;
        if (mScrollState != state) {
            mScrollState = state.intValue();
        }
    }

    private void trigger2DDecode() {
        if (null != mMainView && mCacheManager != null) {
            // Called after the data set changes, so the decode window restarts from the first
            // visible grid position rather than from a stale one.
            int curr = mMainView.getFirstVisiblePosition();
            // start pre-cache data
            mCacheManager.startPrecacheAt(curr, false);
        }
    }

    @Override
    public void onControlButtonClick(final ControlButton<?> btn) {
    }

    /**
     * Steps are ordered: listeners are bound first, the header is created before
     * onCreateCacheManager because that method picks the header-wrapping manager only when
     * mHeaderView is set, and the grid is attached last. Returns null when no activity is
     * available.
     */
    @Override
    public HeaderGridView onCreateScene() {
        Log.d("LocalThumbnailBaseScene2D", "[HTCAlbum][LocalThumbnailBaseScene2D][onCreateScene]: ...");
        final Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("LocalThumbnailBaseScene2D", "Activity is null");
            return null;
        }
        final HeaderGridView gridView = createMainView(activity);
        // Bind event after main view was created.
        gridView.setLayoutBinder(this);
        gridView.setOnItemClickListener(mOnItemClickListener);
        gridView.setBindMediaDataListener(mIGridItem2DDataBindListener);

        // Both the header and the intro animation depend on the enableHeaderGridView feature flag.
        if (CustFeatureItem.enableHeaderGridView()) {
            if (isShowHeaderView()) {
                // An existing header is reused; its click opens the video highlight activity for
                // the adapter's collection using the header's own orientation.
                if (mHeaderView == null) {
                    mHeaderView = new ThumbnailHeaderViewItem(activity, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final GalleryCollection collection = ((MediaListAdapter) mAdapter).getCollection();
                            ZeroEditingPreviewPlayerHelper.launchVideoHighlightActivity(activity, mHeaderView.getConfigOrientation(), collection);
                        }
                    });
                }
                gridView.setHeader(mHeaderView);
                // While the header is visible its bitmap is pre-cached at index -1; the first time
                // it becomes hidden, the latch is set and the playback player reset, so the
                // preview stops and is not restarted.
                gridView.setHeaderScrollListener(new HeaderGridView.OnHeaderScrollListener() {
                    @Override
                    public void onHeaderScroll(boolean visible) {
                        if (visible && mCacheManager != null) {
                            mCacheManager.startPrecacheAt(THUMBNAIL_HEADER_INDEX, true);
                        }

                        if (!mTriggerStopVH && !visible) {
                            mTriggerStopVH = true;
                            resetPlaybackPlayer();
                        }
                    }
                });
            }
            // The intro animation is requested through the scene bundle flag
            // start_intro_animation.
            if (mSceneBundle != null && mSceneBundle.getBoolean("start_intro_animation", false)) {
                gridView.enableIntroAnimation();
            }
        }
        // Create cache manager
        onCreateCacheManager(activity);
        // Binding is repeated in onBindAdapter, so the grid holds the current manager reference
        // before an adapter is set.
        bindCacheManager();
        gridView.attach(mSceneControl, this);

        return gridView;
    }

    /**
     * Does nothing when there is no main view.
     */
    private void bindCacheManager() {
        final HeaderGridView grid = getMainView();
        if (grid != null) {
            grid.setCacheManagerReference(mCacheManager);
        }
    }

    /**
     * Forwards each item's media binding to onGridItem2DDataBindMedia, which is empty here and
     * meant for subclasses.
     */
    protected IGridItem2DDataBindListener<IItemLayoutBinder> mIGridItem2DDataBindListener = new IGridItem2DDataBindListener<IItemLayoutBinder>() {
        @Override
        public void onItemBindMediaData(int index, IItemLayoutBinder object2D, GalleryMedia mediaData) {
            onGridItem2DDataBindMedia(index, object2D, mediaData);
        }
    };

    protected void onGridItem2DDataBindMedia(int index, IItemLayoutBinder object2D, GalleryMedia data) {

    }

    /**
     * Clicks are passed on to the abstract onItemSelected with the grid position.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onItemSelected(view, position);
        }
    };

    /**
     * Subclasses may override this to supply another grid instance.
     */
    protected HeaderGridView createMainView(final Activity activity) {
        return new HeaderGridView(activity);
    }

    /**
     * The manager is built only once. With a header it wraps header handling and gets portrait
     * header sets 114 and 115, plus 112 and 113 if the scene starts in landscape; without a header
     * a plain MediaCacheManager is used. Both get grid sets 117 and 123, the IDs getCacheSetID
     * returns for levels 1 and 2.
     */
    protected void onCreateCacheManager(Activity activity) {
        // Create cache manager
        if (mCacheManager == null) {
            if (mHeaderView != null) {
                mCacheManager = new ThumbnailHeaderWrapMediaCacheManager<GalleryMedia>(activity, this, this);
                mCacheManager.addCacheSet(114);
                mCacheManager.addCacheSet(115);

                // in case the initial configuration is landscape
                final Configuration config = LayoutConstants.getConfig(activity);
                if (config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    addHeaderLandCacheset();
            } else {
                mCacheManager = new MediaCacheManager<GalleryMedia>(activity, this, this);
            }
            mCacheManager.addCacheSet(117);
            mCacheManager.addCacheSet(123);

            // Pool sizes are on-screen items times scan page size; for example 20 visible
            // thumbnails and a page size of 3 allow 60 bitmaps per pool.
            mCacheManager.setLQPoolSize(getOnScreenItemSize() * getScanPageSize());
            mCacheManager.setHQPoolSize(getOnScreenItemSize() * getScanPageSize());
        }

        // catch decoding failed event when access token is expired
        mCacheManager.catchAccessTokenExpiredError(true);
    }

    @Override
    public void onPlayerStopped(int index, IPlayer player, int stoppedType) {

        // Only indices whose mode has bit 1 (the header index and -2) can set the latch here, and
        // only for stop type 1; the superclass still handles every stop.
        int enableMode = getEnablePlayerMode(index);
        if (1 == (enableMode & 1)) {
            if (!mTriggerStopVH && 1 == stoppedType) {
                mTriggerStopVH = true;
            }
        }

        super.onPlayerStopped(index, player, stoppedType);
    }

    /**
     * Requires both a manager and a header, so landscape header sets are never added to a plain
     * grid manager.
     */
    private void addHeaderLandCacheset() {
        if (mCacheManager != null && mHeaderView != null && !mAddHeaderLandCacheset) {
            mCacheManager.addCacheSet(112);
            mCacheManager.addCacheSet(113);
            mAddHeaderLandCacheset = true;
        }
    }

    /**
     * The context may be null when there is no scene control. getEnablePlayerMode(-1) returns 1 in
     * this class, so the last term matters only if a subclass overrides it.
     */
    protected boolean isShowHeaderView() {
        final ISceneDisplayControl sceneControl = mSceneControl;
        final Context context = (sceneControl != null) ? sceneControl.activityReference() : null;
        return !CustFeatureItem.enableChinaSenseCustomization() && CustFeatureItem.enableZeroEditing(context) && (1 == (getEnablePlayerMode(THUMBNAIL_HEADER_INDEX) & 1));
    }

    /**
     * The grid is detached before the manager is released, and the landscape guard is reset
     * together with the manager so a later manager can receive those sets again.
     */
    @Override
    public void onDestroyScene() {
        if (null != mMainView) {
            mMainView.setOnCreateContextMenuListener(null);
            mMainView.detach();
            mMainView = null;
        }
        if (null != mCacheManager) {
            mCacheManager.release();
            mCacheManager = null;
            mAddHeaderLandCacheset = false;
        }

        if (mHeaderView != null) {
            mHeaderView.release();
            mHeaderView = null;
        }

        super.onDestroyScene();
    }

    /**
     * After the adapter is set, the startup selection is applied only when inside the adapter's
     * range; for example index 5 with 3 items is skipped. The header bitmap is then loaded.
     */
    @Override
    public void onBindAdapter() {
        bindCacheManager();
        super.onBindAdapter();

        if (null != mMainView) {
            mMainView.setAdapter(mAdapter);
            int index = getStartupIndex();
            if (index >= 0 && index < ((MediaListAdapter) mAdapter).getCount())
                mMainView.setSelection(index);

            getBitmapForHeaderView();
        } else if (Constants.DEBUG) {
            Log.w("LocalThumbnailBaseScene2D", "[HTCAlbum][LocalThumbnailBaseScene2D][onBindAdapter],no mainView");
        }
    }

    /**
     * Uses the header's cached bitmap if present; otherwise starts pre-caching index -1 and the
     * bitmap later arrives through onBitmapUpdate. Nothing happens when the adapter has no item 0.
     */
    private void getBitmapForHeaderView() {
        if (mHeaderView != null && mCacheManager != null && mAdapter != null) {
            final GalleryMedia media = ((MediaListAdapter) mAdapter).getItem(THUMBNAIL_HEADER_INDEX + 1);
            if (media != null) {
                GalleryBitmapDrawable gbd = mCacheManager.getBitmap(THUMBNAIL_HEADER_INDEX);
                if (gbd != null) {
                    mHeaderView.onBitmapUpdate(media, gbd);
                } else {
                    mCacheManager.startPrecacheAt(THUMBNAIL_HEADER_INDEX, false);
                }
            }
        }
    }

    /**
     * Keeps the current scroll position when the adapter is rebound; 0 when there is no grid.
     */
    protected int getStartupIndex() {
        return (null == mMainView) ? 0 : mMainView.getFirstVisiblePosition();
    }

    /**
     * The manager is paused after the superclass has run, matching onPause, which pauses it before
     * the superclass.
     */
    @Override
    public void onSendToBackground(Bundle bundle) {
        super.onSendToBackground(bundle);
        if (mCacheManager != null)
            mCacheManager.pause();
    }

    @Override
    public void onSendToForeground(Bundle bundle) {
        // The manager is resumed after the superclass has run, as in onResume.
        super.onSendToForeground(bundle);
        if (mCacheManager != null)
            mCacheManager.resume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape header sets are added lazily the first time the device turns to landscape
        // after a portrait start.
        if (!mAddHeaderLandCacheset && newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            addHeaderLandCacheset();
    }

    @Override
    protected void onConfigMainViewLayout(Configuration newConfig) {
        super.onConfigMainViewLayout(newConfig);
        // A changed orientation triggers a full grid relayout; otherwise only the column count is
        // set.
        if (getOldOrientation() != newConfig.orientation) {
            onUpdateMainViewLayout(newConfig, true);
        } else {
            onUpdateMainViewLayout(newConfig, false);
        }
        ((MediaListAdapter) mAdapter).setSectionColumnNumber(LayoutConstants.getGridViewNumColumns(newConfig));
        // The header bitmap is refreshed because getCacheSetID picks its cache set by orientation,
        // so the cached one may belong to the other orientation.
        if (mCacheManager != null && mHeaderView != null) {
            mCacheManager.refresh(THUMBNAIL_HEADER_INDEX, true);
        }

        if (mHeaderView != null) {
            mHeaderView.onNotifyConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCacheManager != null)
            mCacheManager.resume();
    }

    @Override
    public void onPause() {
        if (mCacheManager != null)
            mCacheManager.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Stopping the scene ends header playback permanently through the latch.
        if (!mTriggerStopVH)
            mTriggerStopVH = true;
        super.onStop();
    }

    @Override
    public String adapterIdentity() {
        return "MediaListAdapter";
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Grid positions may now map to other media, so the manager's index table is rebuilt
        // before pre-caching resumes.
        if (mCacheManager != null)
            mCacheManager.resetIndexTable();
        trigger2DDecode();
    }

    @Override
    public boolean enableContextMenu() {
        return true;
    }

    /**
     * Does nothing when the grid, configuration or scene control is missing; isConfigChanged
     * selects a full relayout over a column change.
     */
    protected final void onUpdateMainViewLayout(Configuration newConfig, boolean isConfigChanged) {
        final HeaderGridView gridView = mMainView;
        if ((gridView != null) && (newConfig != null) && (mSceneControl != null)) {
            int newColumnNum = getNewColumnNum(newConfig);
            if (isConfigChanged) {
                gridView.onConfigMainViewLayout(newConfig, newColumnNum);
            } else {
                gridView.setNumColumns(newColumnNum);
            }
        }
    }

    protected int getNewColumnNum(final Configuration config) {
        return LayoutConstants.getGridViewNumColumns(config);
    }

    @Override
    public boolean onBroadcastMediaScanStarted(Context in_context, Intent in_intent) {
        Log.d("LocalThumbnailBaseScene2D", "[HTCAlbum][LocalThumbnailBaseScene2D][onBroadcastMediaScanStarted]:... ");
        return false;
    }

    @Override
    public boolean onBroadcastReceive(Context in_context, Intent in_intent) {
        // Only screenshot-saved intents get work: the cache entries for the file in the
        // file_location extra are refreshed. Every other intent still returns true; false is
        // returned only when a screenshot intent arrives with no cache manager.
        boolean consumed = true;

        if (HelperUtil.isScreenshotSaved(in_intent)) {
            Log.d("LocalThumbnailBaseScene2D", "[HTCAlbum][LocalThumbnailBaseScene2D][onBroadcastReceive] ACTION_SCREENSHOT_SAVED");
            if (in_intent != null && mCacheManager != null) {
                String filePath = in_intent.getStringExtra("file_location");
                mCacheManager.refresh(filePath, true);
            } else {
                consumed = false;
            }
        }

        return consumed;
    }

    /**
     * Header cache sets depend on the activity's orientation, defaulting to portrait: level 1
     * gives 114 in portrait or 112 in landscape, and level 2 gives 115 or 113. Grid items get 117
     * for level 1 and 123 for level 2. Any other level, an undefined orientation, or a missing
     * media item gives -1; for example, index -1 at level 2 in landscape yields 113.
     */
    @Override
    public int getCacheSetID(final int index, final int level) {
        int cache_set_id = -1;
        if (index == THUMBNAIL_HEADER_INDEX && mHeaderView != null) {
            int orientation = Configuration.ORIENTATION_PORTRAIT;
            ISceneDisplayControl sceneControl = mSceneControl;
            if (sceneControl != null) {
                final Configuration config = LayoutConstants.getConfig(sceneControl.activityReference());
                if (config != null) {
                    orientation = config.orientation;
                }
            }
            switch (level) {
                case 1:
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        cache_set_id = 114;
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        cache_set_id = 112;
                    }
                    break;
                case 2:
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        cache_set_id = 115;
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        cache_set_id = 113;
                    }
                    break;
                default:
                    break;
            }
        } else {
            final GalleryMedia media = getMediaAt(index);
            if (null != media) {
                switch (level) {
                    case 1:
                        cache_set_id = 117;
                        break;
                    case 2:
                        cache_set_id = 123;
                        break;
                    default:
                        break;
                }
            }
        }

        return cache_set_id;
    }

    @Override
    public int getCount() {
        int size = 0;
        // The count comes from the adapter alone, so the header adds no entry; it is 0 without an
        // adapter.
        final MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (null != adapter) {
            size = adapter.getCount();
        }
        return size;
    }

    @Override
    public GalleryMedia getMediaAt(int index) {
        final MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        // With a header, index -1 resolves to adapter item 0, so the header and grid position 0
        // share the same media.
        return (null == adapter) ? null : ((index == THUMBNAIL_HEADER_INDEX && mHeaderView != null) ? adapter.getItem(THUMBNAIL_HEADER_INDEX + 1) : adapter.getItem(index));
    }

    @Override
    public int getOnScreenItemSize() {
        return LayoutConstants.getThumbnailOnScreenItemSize();
    }

    @Override
    public int getScanPageSize() {
        return LayoutConstants.GRIDVIEW_CACHE_PAGE_SIZE;
    }

    @Override
    public boolean allowParallelDecodeAt(final int index) {
        // Only the header view is decoded in parallel.
        if (index == THUMBNAIL_HEADER_INDEX && mHeaderView != null) {
            return true;
        }
        return false;
    }

    /**
     * Position and item type are ignored; each view item is a new LocalThumbnailsItem2D.
     */
    @Override
    public ILayoutBinder onCreateViewItem(int position, int itemType) {
        final Activity activity = mSceneControl.activityReference();
        return new LocalThumbnailsItem2D(activity);
    }

    @Override
    public void onBitmapUpdate(int index, GalleryBitmapDrawable gbd, int width, int height, int decode_quality) {
        // Header bitmaps are paired with item 0's media before delivery; other bitmaps go to the
        // grid and are dropped when no grid exists.
        if (index == THUMBNAIL_HEADER_INDEX && mHeaderView != null) {
            final GalleryMedia media = ((MediaListAdapter) mAdapter).getItem(THUMBNAIL_HEADER_INDEX + 1);
            if (media != null) {
                mHeaderView.onBitmapUpdate(media, gbd);
            }
        } else if (mMainView != null) {
            mMainView.onBitmapUpdate(index, gbd, width, height, decode_quality);
        }
    }

    @Override
    public void onBitmapReleased(int index, int decode_quality) {
        // Releases are routed in the same way as updates.
        if (index == THUMBNAIL_HEADER_INDEX && mHeaderView != null) {
            mHeaderView.onBitmapReleased(index, decode_quality);
        } else if (mMainView != null) {
            mMainView.onBitmapReleased(index, decode_quality);
        }
    }

    @Override
    public AlbumCollection getCollectionAt(int index) {

        // The index is ignored; the adapter's collection is returned only when the header is shown
        // and the collection is an AlbumCollection, otherwise null.
        if (isShowHeaderView()) {
            final MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            if (adapter != null) {
                final GalleryCollection col = adapter.getCollection();
                if ((null != col) && (col instanceof AlbumCollection)) {
                    return (AlbumCollection) col;
                }
            }
        }

        return null;
    }

    protected abstract void onItemSelected(View v, int index);

    @Override
    public ViewGroup getZoeViewGroup(int index, int playMode, IPlayer player) {
        ViewGroup viewGroup = null;
        // The header's player renders into its thumbnail_texture view; with no header the result
        // is null.
        if (index == THUMBNAIL_HEADER_INDEX) { // header view
            if (mHeaderView != null) {
                viewGroup = (ViewGroup) mHeaderView.findViewById(R.id.thumbnail_texture);
            }
        } else { // list view
            viewGroup = super.getZoeViewGroup(index, playMode, player);
        }
        return viewGroup;
    }

    @Override
    protected int getEnablePlayerMode(int index) {
        // Bit 1 is header-style playback and bit 2 is grid playback gated by enablePlayZOE. Index
        // -2 gets 1, or 3 when that flag is on; other negative indices get 0, and so do grid
        // positions when the flag is off.
        int enableMode = 0;
        if (index == THUMBNAIL_HEADER_INDEX) { // header
            enableMode = 1;
        } else if (index >= 0 && true == CustFeatureItem.enablePlayZOE()) { // listview
            enableMode = 2;
        } else if (-2 == index) {
            enableMode = 1;
            if (true == CustFeatureItem.enablePlayZOE()) {
                enableMode |= 2;
            }
        }
        return enableMode;
    }

    @Override
    public IPlayer onCreatePlayer(int index, IPlayer freePlayer) {
        IPlayer player = null;
        int enableMode = getEnablePlayerMode(index);
        // After the latch is set, no player is created for bit-1 indices, which is what keeps the
        // header from restarting.
        if (1 == (enableMode & 1) && mTriggerStopVH) {
            if (Constants.DEBUG) {
                Log.d("LocalThumbnailBaseScene2D", "[onCreatePlayer] GIF play completed: " + index);
            }
        } else {
            player = super.onCreatePlayer(index, freePlayer);
        }
        return player;
    }

    @Override
    public void getPlayList(int[] out_visibleRange, ArrayList<Integer> out_playlist) {
        super.getPlayList(out_visibleRange, out_playlist);
        // While the header is on screen and the latch is unset, -1 becomes the start of the
        // visible range and the head of the playlist, so the header plays first.
        if (false == mTriggerStopVH) {
            if (mMainView.isHeaderViewOnScreen()) { // header view is on screen
                out_visibleRange[0] = THUMBNAIL_HEADER_INDEX;
                out_playlist.add(0, THUMBNAIL_HEADER_INDEX);
            }
        }
    }

    @Override
    protected boolean prepareGifPreviewData(GifPreviewPlayer player, GalleryCollection collection) {
        boolean ret = false;
        if (player != null && collection != null && collection.getData() != null) {
            // Passes 100 to getMediaObjectList; the result is false when the player, the
            // collection, its data or the returned list is missing.
            ArrayList<MediaObject> mediaList = collection.getMediaObjectList(100);
            if (mediaList != null) {
                player.bindExpandList(mediaList);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected int getCacheSetIdForGifPreview() {
        int cacheSetId;
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        ISceneDisplayControl sceneControl = mSceneControl;
        if (sceneControl != null) {
            final Configuration config = LayoutConstants.getConfig(sceneControl.activityReference());
            if (config != null) {
                orientation = config.orientation;
            }
        }
        // Any orientation other than portrait, including undefined, gets 138 here, whereas
        // getCacheSetID returns -1 for an undefined orientation.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            cacheSetId = 140;
        } else {
            cacheSetId = 138;
        }

        return cacheSetId;
    }

    @Override
    protected boolean enableGifPreparingTimeout() {
        return false;
    }

    @Override
    public void onImageRotated(Bundle data) {
        if (data != null) {
            String path = data.getString("key_notify_image_rotated_path");
            if (path != null) {
                MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                IMediaCacheManager ca = mCacheManager;
                if (ca != null && adapter != null) {
                    // Each cache index that holds the rotated file is updated; the header index is
                    // mapped to adapter item 0, whose rotation is set and change notified, so item
                    // 0 is notified twice when both the header and grid position 0 are listed.
                    ArrayList<Integer> indexList = ca.getIndexMap(path);
                    if (indexList != null) {
                        int orientation = data.getInt("key_notify_image_rotated_orientation");
                        for (Integer index : indexList) {
                            if (index != null) {
                                if (index == THUMBNAIL_HEADER_INDEX && mHeaderView != null) {
                                    index = 0;
                                }
                                final GalleryMedia media = adapter.getItem(index);
                                if (media != null) {
                                    media.setDegreesRotated(orientation);
                                }
                                adapter.notifyDataChangedAt(index);
                            }
                        }
                    }
                }
            }
        }
    }
}
