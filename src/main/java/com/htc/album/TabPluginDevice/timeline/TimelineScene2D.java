/*
 * Drives a timeline gallery scene. It builds a TimelineView whose rows are TimelineItemRow objects
 * and binds the adapter, layout manager and media cache manager together. It also serves as the
 * cache manager's data provider, mapping flat cell indexes to list rows and thumbnail slots.
 * Subclasses supply the group level, pool sizes and overridable thumbnail hooks, which have fixed
 * defaults here. onBindData must run before the base binds the adapter, so the cache is sized and
 * resumed first. Scroll position passes between timeline scenes as a saved collection time in
 * scene bundles, and a share intent is kept across activity results and instance-state saves to
 * finish multi-step sharing.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumMainChinaSense.ChinaSenseControlButtonHelper;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetTierOne;
import com.htc.album.Animation.pinchAnimationHelper;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.CollectionSelectorActivity;
import com.htc.album.TabPluginDevice.SceneLocalTierOneBase;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.UIPlugin.PhotoSuitPluginHelper;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.SocialNetwork.ComparableRI;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.TimelineThumbnailItemUtil;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneLevel;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.view.animation.SAnimationController;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IRemoteSelector;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

import java.util.ArrayList;

/**
 * Abstract scene base shared by the timeline group levels. It is the scene, the data provider
 * handed to the media cache manager in onBindData, and the receiver of pinch gestures,
 * tips-setting changes and remote selection callbacks. The cache addresses cells by a flat index
 * whose row start is the list row times TOTAL_CELL_COUNT, as getCount and trigger2DDecode show;
 * TimelineLayoutManager converts it back with convertToListItemIndex and convertToThumbnailIndex.
 */
public abstract class TimelineScene2D extends SceneLocalTierOneBase<TimelineView, TimelineCollection, TimelineAdapter> implements
        TimelineTipsManager.OnSettingChangeListener, ScaleGestureManager.IFingerGestureCallback, ISceneLevel, IRemoteSelector
{
    private static final String TAG = "TimelineScene2D";

    /**
     * Created in onCreateScene only if absent, and released in onLeaveScene. Its CELL_COUNT,
     * TOTAL_CELL_COUNT, header count and VH-item flag drive the index conversions and cache sizing
     * below.
     */
    protected TimelineLayoutManager mLayoutManager = null;
    /**
     * Guards showDialogFirstLaunchTips so the tips are shown at most once per scene instance;
     * nothing in this class resets it.
     */
    private boolean mIsAddrRetrieveDialogShowed = false;
    /**
     * Set in onBindData and cleared by the first scroll away from idle or the first level-2 cache
     * request. While set, level-1 requests for thumbnails in the first visible row get the
     * low-quality cache set, so that row fills early.
     */
    private boolean mQuickDecodeFirstItemThumbnail = false;
    /**
     * The host fragment when it implements IStickyMenuCallback, otherwise null. It offsets the
     * restored scroll position by the menu height and is handed to the view and to each created
     * row.
     */
    protected IStickyMenuCallback mStickyMenuCallback = null;
    private ShareMenuManager mShareManager = new ShareMenuManager();
    /**
     * Intent of the share in progress, built by the share-introduction path or from the chosen
     * share target. Later activity results (8704, 21760) read it again, which is why it is saved
     * in onSaveInstanceState and restored afterwards.
     */
    private Intent mShareIntent = null;
    /**
     * Created in onCreateScene. The pinch callbacks and onAnimationEnd dereference it, so they
     * rely on the scene having been created first.
     */
    private pinchAnimationHelper mPinchAnimHelper = null;

    /**
     * Group level of this timeline scene; levels 0 and 3 have secondary titles in
     * onUpdateActionBarSecondaryTitle. It is also passed to the layout manager's group range, the
     * sticky menu focus and the footer scene-switch button.
     */
    public abstract int getGroupLevel();

    /**
     * Used as both the low- and high-quality pool size of the cache manager, and as the total
     * split between the highlight and thumbnail cache sets in onBindData.
     */
    protected abstract int getMaxBitmapPoolSize();

    protected abstract int getMaxDecodeLevel();

    @Override
    public TimelineView onCreateScene()
    {
        // Reuse an existing layout manager, so a repeated onCreateScene does not replace the
        // instance that onBindData and the rows refer to.
        if (null == mLayoutManager)
        {
            mLayoutManager = new TimelineLayoutManager();
        }

        TimelineThumbnailItemUtil.resetAllText();
        Fragment fragment = mSceneControl.mfragmentReference();
        if (fragment instanceof IStickyMenuCallback)
        {
            mStickyMenuCallback = (IStickyMenuCallback) fragment;
        }

        Activity activity = mSceneControl.activityReference();
        TimelineView mainView = new TimelineView(activity, this);

        // mCacheManager may still be null here; onBindData fetches it from the host fragment and
        // sets it on the view again.
        mainView.setCacheManagerReference(mCacheManager);
        mainView.setStickyMenuBarCallback(mStickyMenuCallback);
        mainView.setSceneDisplayControl(mSceneControl);
        mainView.setTimelineLayoutManagerReference(mLayoutManager);
        mainView.attach(mSceneControl, this);
        // set DividerControllerListener
        mainView.setDividerController(mDividerControllerListener);
        mainView.setBindMediaDataListener(mIGridItem2DDataBindListener);
        mPinchAnimHelper = new pinchAnimationHelper(mSceneControl, this);

        return mainView;
    }

    @Override
    public void onSendToForeground(Bundle savedBundle)
    {
        // Read bit 8 of the scene state before the base call runs, so the decision uses the state
        // the scene had on entry. If that bit was set and a load is still running, the adapter's
        // intermediate data bundle is dropped.
        boolean needReleaseIntermediateBundle = (sceneState() & 8) != 0;
        super.onSendToForeground(savedBundle);
        if (needReleaseIntermediateBundle && mAdapter.isLoadingInProgress())
        {
            mAdapter.setIntermediateDataBundle(null);
        }
    }

    /**
     * Hook passed as the third argument to setGroupRange in onBindData; the default is true.
     */
    protected boolean saveGroupRange()
    {
        return true;
    }

    /**
     * Returns the cache manager owned by the host fragment when it implements
     * IMediaCacheManagerHost. Returns null when there is no scene control or the host does not
     * provide one.
     */
    protected MediaCacheManager<GalleryMedia> getCacheManager()
    {
        MediaCacheManager<GalleryMedia> cacheMedia = null;
        if (mSceneControl != null)
        {
            Fragment ftr = mSceneControl.mfragmentReference();
            if ((ftr instanceof MediaCacheManager.IMediaCacheManagerHost))
            {
                cacheMedia = ((MediaCacheManager.IMediaCacheManagerHost) ftr).getMediaCacheManager();
            }
        }

        return cacheMedia;
    }

    /**
     * Rows counted per screen. It is multiplied by the page size for the highlight cache sets in
     * onBindData and by the per-row cell count in getOnScreenItemSize.
     */
    protected int getMaxItemRowSize()
    {
        return 3;
    }

    /**
     * Scrolls to the row whose collection matches the time saved under timeline_collection_time.
     * The key is removed only after a row is found. A call made before the data arrives (index
     * below 0) therefore leaves it in place for a later retry from onBindAdapter or message 5038.
     * A missing key or a stored 0 does nothing. When the sticky menu is visible, the row is placed
     * below it by the menu's height instead of at the top.
     */
    private void restoreVisibleFocusItem()
    {
        if (null == mSceneBundle || null == mAdapter || null == mMainView)
        {
            return;
        }

        final String key = "timeline_collection_time";
        long time = mSceneBundle.getLong(key, 0);
        if (time > 0)
        {
            int index = mAdapter.getPositionForTime(time);

            if (Constants.DEBUG)
            {
                Log.d2(TAG, "[TimelineScene2D][restoreVisibleFocusItem]: index: ", index, " : ", sceneIdentity());
            }

            if (index >= 0)
            {
                mSceneBundle.remove(key);

                if (mStickyMenuCallback != null && mStickyMenuCallback.getVisibility() == View.VISIBLE)
                {
                    mMainView.setSelectionFromTop(index, mStickyMenuCallback.getMenuHeight());
                }
                else
                {
                    mMainView.setSelection(index);
                }
            }
        }
    }

    /**
     * Stores the focused collection's time, and whether its row index lies inside the adapter's
     * preload cache, under the keys restoreVisibleFocusItem reads. With cloneNew a copy is written
     * and the source bundle stays untouched; otherwise the given bundle is changed and returned.
     * The default getFocusCollection returns null, so nothing is written unless a subclass
     * overrides it. Example: focus row 4 with a preload size of 10 stores true for the preload
     * flag.
     */
    private Bundle saveVisibleFocusItem(Bundle bundle, boolean cloneNew)
    {
        bundle = (cloneNew) ? new Bundle(bundle) : bundle;

        if (mMainView != null && mAdapter != null)
        {
            int index = mMainView.getFocusItemIndex();
            TimelineCollection collection = mAdapter.getItem(index);
            collection = getFocusCollection(collection);
            if (null != collection)
            {
                if (Constants.DEBUG)
                {
                    Log.d2(TAG, "[TimelineScene2D][saveVisibleFocusItem]: index: ", index, ", save time: ", collection.getTime());
                }
                bundle.putLong("timeline_collection_time", collection.getTime());
                bundle.putBoolean("timeline_collection_in_preload_range", mAdapter.getPreloadCacheSize() > index);
            }
        }

        return bundle;
    }

    @Override
    public void onLeaveScene()
    {
        // release src
        if (mLayoutManager != null)
        {
            mLayoutManager.release();
        }

        super.onLeaveScene();
    }

    /**
     * Asks the fragment's collection manager to refresh names for the adapter's level, and does
     * nothing when either is missing. Called on resume and when the tips setting turns auto
     * retrieve on.
     */
    private void updateCollectionName()
    {
        CollectionManager<? extends AlbumCollection> manager = getFragmentCollectionManager();

        if (manager != null && mAdapter != null)
        {
            manager.requestUpdateCollectionName(mAdapter.getLevel(), null);
        }
    }

    @Override
    public void onNewAdapter(Bundle oldBundle)
    {
        super.onNewAdapter(oldBundle);
        // Posts message 10020 with a 600 ms delay. onBindAdapter removes it, so it is delivered
        // only if binding has not happened within that time.
        onPostMessage(10020, null, 600);
    }

    @Override
    public void onBindAdapter()
    {
        // layout manager, adapter and cache manager are bound before the base class binds the adapter
        onBindData();
        // After the base binds the adapter, the pending 10020 message is cancelled and the saved
        // scroll position restored; the restore needs the adapter's data to map a time to a row.
        super.onBindAdapter();
        onRemoveMessage(10020);
        restoreVisibleFocusItem();

        if (mStickyMenuCallback != null)
        {
            mStickyMenuCallback.setFocusMenu(getGroupLevel());
        }
    }

    /**
     * Prepares what the cache depends on. It sets the group range, binds the adapter to its
     * collection manager, and fetches the host's cache manager. The cache manager then gets the
     * decode level, this scene as data provider and equal low/high pool sizes, and is resumed.
     * With a VH item the pool is split: highlight sets 127 and 129 (the level-2 ids in
     * getCacheSetID) each get pageSize times max rows, and the high thumbnail set gets the rest.
     * Example: pool 60, page 5 and 3 rows give 15 per highlight set and 45 for thumbnails.
     */
    private void onBindData()
    {
        if (mLayoutManager != null)
        {
            mLayoutManager.setGroupRange(mSceneControl.activityReference(), getGroupLevel(), saveGroupRange());
        }

        if (mAdapter != null)
        {
            mAdapter.onBindCollectionMgr();
        }

        // cache
        mCacheManager = getCacheManager();

        if (null != mCacheManager)
        {
            int cacheSize = getMaxBitmapPoolSize();
            mCacheManager.setMaxDecodeLevel(getMaxDecodeLevel());
            mCacheManager.setDataProvider(this);
            mCacheManager.setLQPoolSize(cacheSize);
            mCacheManager.setHQPoolSize(cacheSize);
            if (mLayoutManager != null && mLayoutManager.hasVHItem())
            {
                final int pageSize = getScanPageSize();
                final int highlightsItemSize = pageSize * getMaxItemRowSize();
                final int thumbnailItemSize = cacheSize - highlightsItemSize;
                // A non-positive result, such as a pool smaller than the highlight share, only
                // logs a warning and keeps whatever set sizes the cache manager already had.
                if (pageSize <= 0 || highlightsItemSize <= 0 || thumbnailItemSize <= 0)
                    Log.w(TAG, "[onBindData] size is abnormal. pageSize: " + pageSize + ", highlightsItemSize: " + highlightsItemSize
                            + ", thumbnailItemSize: " + thumbnailItemSize);
                else
                {// highlightItem
                    mCacheManager.setCacheSetSize(127, highlightsItemSize);
                    mCacheManager.setCacheSetSize(129, highlightsItemSize);
                    // thumbnailItem
                    mCacheManager.setCacheSetSize(getHighThumbnailCacheSetId(), thumbnailItemSize);
                }
            }
            mCacheManager.resume();
        }
        // Re-arm quick decode of the first visible row for the newly bound data.
        mQuickDecodeFirstItemThumbnail = true;
        TimelineView mainView = getMainView();
        // getMainView() is used without a null check, so this method expects the view to exist
        // already.
        mainView.setCacheManagerReference(mCacheManager);
    }

    /**
     * With the navigation drawer enabled, the title is the customizable timeline alias; otherwise
     * the base title is used.
     */
    @Override
    public String onUpdateActionBarTitle()
    {
        ISunnyActionBar actionbar = actionBar();
        String menuTitle = null;
        if (null != actionbar && true == actionbar.isDrawerEnabled())
        {
            Activity activity = mSceneControl.activityReference();
            Resources res = activity.getResources();
            menuTitle = res.getString(CustFeatureItem.textAliasTimeline());
        }
        else
        {
            menuTitle = super.onUpdateActionBarTitle();
        }
        return menuTitle;
    }

    /**
     * Secondary title by group level: 0 shows the events string and 3 the year string. Any other
     * level, or a missing or finishing activity, yields null.
     */
    @Override
    public String onUpdateActionBarSecondaryTitle()
    {
        String grouplable = null;
        if (null != mSceneControl)
        {
            Activity activity = mSceneControl.activityReference();
            if (null != activity && !activity.isFinishing())
            {
                int range = getGroupLevel();
                int rid = -1;
                switch (range)
                {
                case 0:
                    rid = R.string.timeline_events;
                    break;
                case 3:
                    rid = R.string.timeline_year;
                    break;
                default:
                    break;
                }

                if (rid > 0)
                {
                    Resources res = activity.getResources();
                    grouplable = res.getString(rid);
                }
            }
        }
        return grouplable;
    }

    /**
     * Starts precaching at the first cell of the first visible row. It is skipped when the
     * activity is missing or finishing, or when the layout manager, cache manager or view is
     * missing. Example: first visible row 4 with TOTAL_CELL_COUNT 8 starts at cell 32.
     */
    @Override
    protected void trigger2DDecode()
    {
        boolean skip = true;
        if (null != mSceneControl)
        {
            Activity activity = mSceneControl.activityReference();
            if (null != activity && !activity.isFinishing())
            {
                skip = false;
            }
        }

        // Local copy, so the null check and the use below see the same reference.
        TimelineLayoutManager layoutManager = mLayoutManager;
        if (!skip && null != layoutManager && null != mCacheManager && null != mMainView)
        {
            int cell_index = mMainView.getFirstVisiblePosition() * layoutManager.TOTAL_CELL_COUNT;
            mCacheManager.startPrecacheAt(cell_index, false);
            if (Constants.DEBUG)
            {
                View child = mMainView.getChildAt(0);
                if (child instanceof TimelineItemRow)
                {
                    Log.d2(TAG, "[trigger2DDecode] main view top : ", mMainView.getTop(), " left ", mMainView.getLeft(), " child view top : ",
                            child.getTop(), " left : ", child.getLeft());
                }
            }
        }
    }

    /**
     * Drops each message while the activity is missing or finishing. Message 5038 retries
     * restoring the saved scroll position, and the others go to the base class. The method returns
     * false whatever the base returns.
     */
    @Override
    public boolean onMessage(Message msg)
    {
        boolean skip = true;
        if (null != mSceneControl)
        {
            Activity activity = mSceneControl.activityReference();
            if (null != activity && !activity.isFinishing())
            {
                skip = false;
            }
        }

        if (!skip)
        {
            switch (msg.what)
            {
            case 5038:
                restoreVisibleFocusItem();
                break;
            default:
                super.onMessage(msg);
                break;
            }
        }
        return false;
    }

    @Override
    protected String getThumbnailSceneId()
    {
        return "TimelineThumbnail2D";
    }

    /**
     * Adds the number of cover thumbnails for the next fragment, capped at the layout manager's
     * CELL_COUNT. Example: with CELL_COUNT 6, 12 thumbnails store 6 and 4 store 4. With the
     * default getThumbnailCount the value is 0.
     */
    @Override
    protected Bundle getBundleForNextFragment(TimelineCollection anAlbum)
    {
        Bundle bundle = super.getBundleForNextFragment(anAlbum);
        if (null != mLayoutManager && null != anAlbum)
        {
            int MAX_THUMB_COUNT = mLayoutManager.CELL_COUNT;
            int listSize = getThumbnailCount(anAlbum);
            bundle.putInt("collection_timeline_cover_size", listSize > MAX_THUMB_COUNT ? MAX_THUMB_COUNT : listSize);
        }

        return bundle;
    }

    /**
     * Default reports no thumbnails, which makes the cover size in getBundleForNextFragment 0.
     */
    protected int getThumbnailCount(TimelineCollection collection)
    {
        return 0;
    }

    /**
     * Returns the media for a slot counted after the header cells; getMediaAt and onImageRotated
     * use it. The default null leaves those slots without media.
     */
    protected CoverMedia getSubMediaAt(int index, TimelineCollection anAlbum)
    {
        return null;
    }

    /**
     * Maps the focused row's collection to the one whose time is saved. The default null turns off
     * saving in saveVisibleFocusItem.
     */
    protected TimelineCollection getFocusCollection(TimelineCollection collection)
    {
        return null;
    }

    /**
     * A child inside a TimelineItemRow reports its top relative to that row, so the row's own top
     * is added to get a position in the list. Example: a cell at 20 inside a row at 300 gives 320.
     */
    @Override
    protected int getChildViewTop(View child)
    {
        int top = 0;

        if (null != child)
        {
            ViewParent parent = child.getParent();
            if (parent instanceof TimelineItemRow)
            {
                top = child.getTop() + ((View) parent).getTop();
            }
            else
            {
                top = child.getTop();
            }
        }

        return top;
    }

    @Override
    public String sceneIdentity()
    {
        return "TimelineScene2D";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        TimelineThumbnailItemUtil.resetTextLayout();
    }

    /**
     * After the base relayout, precaching restarts from the first visible row's first cell, the
     * same index as trigger2DDecode, and the fast scroller is marked dirty.
     */
    @Override
    protected void onConfigMainViewLayout(Configuration orientation)
    {
        super.onConfigMainViewLayout(orientation);
        MediaCacheManager<GalleryMedia> mediaCache = mCacheManager;
        TimelineLayoutManager lm = mLayoutManager;
        if (mediaCache != null && null != lm && mMainView != null)
        {
            int cell_index = mMainView.getFirstVisiblePosition() * lm.TOTAL_CELL_COUNT;
            mediaCache.startPrecacheAt(cell_index, false);

            mMainView.setFastScrollerDirty();
        }
    }

    /**
     * Collection names are refreshed before the base resume runs.
     */
    @Override
    public void onResume()
    {
        updateCollectionName();
        super.onResume();
    }

    /**
     * Shows the first-time tips at most once per instance, skipped when scene control is missing
     * or its lifecycle value is 4 or more. The flag is set before the activity check, so a missing
     * activity still counts as shown.
     */
    protected void showDialogFirstLaunchTips()
    {
        if (mSceneControl == null || mSceneControl.activityLifeCycle() >= 4 || mIsAddrRetrieveDialogShowed)
        {
            return;
        }

        mIsAddrRetrieveDialogShowed = true;

        Activity activity = mSceneControl.activityReference();
        if (activity != null)
        {
            TimelineTipsManager.showFirstTimeTips(activity, this);
        }
    }

    /**
     * Rebuilds the menu from scratch. Under China Sense customization the menu stays empty and
     * true is returned. Otherwise the do/while(false) block lets a missing scene control or
     * activity break out early with false. It then adds print studio (when enabled and text
     * exists), show/hide albums, and DLNA when enabled and storage is fine. The cloud item is
     * added when isVZWSku holds and an icon exists. Share (id 1) and search (id 99) are always
     * shown.
     */
    @Override
    protected boolean onUpdateOptionsMenu(Menu menu)
    {
        boolean bResult = true;

        menu.clear();

        if (CustFeatureItem.enableChinaSenseCustomization())
        {
            // Do nothing...
        }
        else
        {
            Activity activity = null;
            do
            {
                if (mSceneControl == null)
                {
                    bResult = false;
                    break;
                }

                activity = mSceneControl.activityReference();
                if (activity == null)
                {
                    bResult = false;
                    break;
                }

                if (isShowPrintStudioPage())
                {
                    String text = PhotoSuitPluginHelper.getPrintStudioEntryText(activity);
                    if (text != null)
                    {
                        menu.add(Menu.NONE, CommonLocalMenuID.PRINT_STUDIO, 0, text);
                    }
                }
                menu.add(Menu.NONE, CommonLocalMenuID.SHOW_HIDE_ALBUMS, 0, R.string.menu_show_hide_album);
                if (!CustFeatureItem.isDisableDLNA(mSceneControl.activityReference()) && !DeviceStorageManager.isInternalStorageStateError())
                {
                    menu.add(Menu.NONE, CommonLocalMenuID.LANDING_MEDIA_SERVER, 2, R.string.landing_page_DLNA);
                }
                if (CustFeatureItem.enableChinaSenseCustomization())
                {
                    menu.add(Menu.NONE, 100, 3, R.string.footer_bar_show_on_map);
                }
                if (CustFeatureItem.isVZWSku())
                {
                    Drawable icon = CustFeatureItem.getVZWCloudIcon(activity);
                    if (icon != null)
                    {
                        MenuItem menuItem = menu.add(Menu.NONE, 15, 0, CustFeatureItem.getVZWCloudLabel());
                        menuItem.setIcon(icon);
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }

                {
                    MenuItem menuItem = menu.add(Menu.NONE, 1, 0, R.string.footer_bar_share);
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(CustSkinnable.getDrawable_Share_Dark_Rest());
                }

                {
                    MenuItem menuItem = menu.add(Menu.NONE, 99, 0, R.string.gallery_actionbar_search_hint);
                    menuItem.setIcon(CustSkinnable.getDrawable_Search_Dark_Rest());
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            while (false);
        }

        return bResult;
    }

    /**
     * Falls back to the base handler when scene control or the activity is missing, the activity
     * is finishing, or the lifecycle value is 7. Items in group 1 also go to the base. Id 1 starts
     * sharing and SHOW_HIDE_ALBUMS opens the album selector; both return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        do
        {
            if (mSceneControl == null)
            {
                if (Constants.DEBUG)
                {
                    Log.w(TAG, "[onOptionsItemSelected] can't get SceneControl");
                }

                result = super.onOptionsItemSelected(item);
                break;
            }

            Activity activity = mSceneControl.activityReference();
            if (activity == null)
            {
                if (Constants.DEBUG)
                {
                    Log.w(TAG, "[onOptionsItemSelected] can't get activity");
                }

                result = super.onOptionsItemSelected(item);
                break;
            }

            if (activity.isFinishing() || mSceneControl.activityLifeCycle() == 7)
            {
                if (Constants.DEBUG)
                {
                    Log.w(TAG, "[onOptionsItemSelected] the activity is Finishing or destroyed");
                }

                result = super.onOptionsItemSelected(item);
                break;
            }

            int id = item.getItemId();
            switch (item.getGroupId())
            {
            case 1:
            {
                Log.w(TAG, "[onOptionsItemSelected] should use share via activity");
                result = super.onOptionsItemSelected(item);
                break;
            }

            default:
            {
                // When the introduction should be shown, an introduction intent carrying the
                // timeline's exported media bundle is built and kept in mShareIntent. It is
                // launched with request code 30464 only if it exists. If it fails to launch, or is
                // not shown, the share UI opens directly. A cancelled 30464 result also falls back
                // to showShare in onActivityResult.
                if (1 == id)
                {
                    boolean isMenuShown = false;
                    boolean isShowIntroduction = ShoeboxHelper.isShowShareIntroduction(activity);

                    if (isShowIntroduction)
                    {
                        mShareIntent = new Intent("com.htc.zero.LAUNCH_INTRODUCTION");
                        mShareIntent.putExtra("key_bundle_collection", mAdapter.getTimelineMediaExportedBundle());
                        isMenuShown = ShoeboxHelper.checkShareIntroductionExist(activity, mShareIntent);
                    }

                    if (isMenuShown && isShowIntroduction)
                    {
                        boolean result2 = ShoeboxHelper.showShareIntroduction(activity, mShareIntent, 30464);
                        if (!result2)
                        {
                            showShare(null);
                        }
                    }
                    else
                    {
                        showShare(null);
                    }
                    result = true;
                }
                else if (CommonLocalMenuID.SHOW_HIDE_ALBUMS == id)
                {
                    onShowHideAlbums(activity);
                    result = true;
                }
                else
                {
                    result = super.onOptionsItemSelected(item);
                }

                break;
            }
            }
        }
        while (false);

        return result;
    }

    /**
     * Opens CollectionSelectorActivity for result 5025, excluding non-physical albums. A null
     * activity does nothing, and launch errors are only logged.
     */
    protected void onShowHideAlbums(Activity activity)
    {
        do
        {
            if (activity == null)
            {
                break;
            }
            Intent intent = new Intent();
            intent.setClass(activity, CollectionSelectorActivity.class);
            intent.putExtra("key_exclude_non_physical_albums", true);
            try
            {
                activity.startActivityForResult(intent, 5025);
            }
            catch (Exception e)
            {
                Log.w(TAG, "[onShowHideAlbums] exception: " + e);
            }
        }
        while (false);
    }

    /**
     * Default false keeps the print studio entry out of both the options menu and the more bubble.
     */
    protected boolean isShowPrintStudioPage()
    {
        return false;
    }

    /**
     * Selection ignores hw and selectedType and forwards only the position.
     */
    @Override
    public void onViewSelected(int position, int hw, int selectedType)
    {
        onItemSelected(position);
    }

    /**
     * Each row is built with the current layout manager and cache manager references and the
     * sticky menu callback.
     */
    @Override
    public ILayoutBinder onCreateViewItem(int mainIndex, int viewType)
    {
        Activity context = mSceneControl.activityReference();
        TimelineItemRow itemView = new TimelineItemRow(context, this, mLayoutManager, mCacheManager);
        itemView.setStickyMenuCallback(mStickyMenuCallback);

        return itemView;
    }

    /**
     * Pinch callbacks are handed to the pinch animation helper, which decides the result.
     */
    @Override
    public boolean onPinchIn(int state, float dist, float diff)
    {
        return mPinchAnimHelper.onPinchIn(state, dist, diff);
    }

    @Override
    public boolean onPinchOut(int state, float dist, float diff)
    {
        return mPinchAnimHelper.onPinchOut(state, dist, diff);
    }

    /**
     * Reports true only when a target scene id is given.
     */
    @Override
    public boolean onPinch(String sceneId)
    {
        mPinchAnimHelper.onPinch(sceneId);
        return sceneId != null;
    }

    @Override
    public void onPinchEnd(int state, ScaleGestureManager.PINCH_STATE pinchState, float dist, float diff)
    {
        mPinchAnimHelper.onPinchEnd(state, pinchState, dist, diff);
    }

    /**
     * Switches to another scene after a pinch. The cache manager is first detached, paused and
     * dropped so it stops asking this scene for media, and the view forgets it. The focused
     * collection's time is written into the target scene's own data bundle when that scene exists,
     * or into a copy of this scene's bundle otherwise. The next timeline scene can then restore
     * the position. A null id or this scene's own id does nothing.
     */
    @Override
    public void onDoSceneChange(String sceneId)
    {
        // implement pinch
        if ((sceneId != null) && !sceneId.equals(sceneIdentity()))
        {
            if (null != mCacheManager)
            {
                mCacheManager.setDataProvider(null);
                mCacheManager.pause();
                mCacheManager = null;
            }

            if (null != mMainView)
            {
                mMainView.setCacheManagerReference(null);
            }

            ISunnyScene nxtScene = mSceneControl.getScene(sceneId);
            Bundle bundle = null;

            if (nxtScene != null)
            {
                bundle = saveVisibleFocusItem(nxtScene.getData(), false);
            }
            else
            {
                bundle = saveVisibleFocusItem(mSceneBundle, true);
            }
            gotoScene(bundle, sceneId, false);
        }
    }

    /**
     * The tier-one animation set runs over the main view, which must be a ViewGroup for this cast.
     */
    @Override
    public ISceneAnimation onCreateSceneAnimation()
    {
        return new animationSetTierOne((ViewGroup) mMainView);
    }

    /**
     * Animation is prepared only while the host fragment reports a finger gesture in progress.
     * Otherwise false is returned and the base is not consulted.
     */
    @Override
    public boolean onPrepareAnimation(int aniType)
    {
        boolean bResult = false;

        {
            Fragment ftrHost = mSceneControl.mfragmentReference();
            if ((ftrHost instanceof ScaleGestureManager.IFingerGestureAction)
                    && ((ScaleGestureManager.IFingerGestureAction) ftrHost).isGestureInAction())
            {
                bResult = super.onPrepareAnimation(aniType);
            }
        }

        return bResult;
    }

    /**
     * Copies pinch animation values from this scene's bundle into the in/out bundles before the
     * base plays them. Missing values pass as -1 for alpha and scale and false for pinching.
     */
    @Override
    public void onPlayAnimation(Bundle animIn, Bundle animOut, SAnimationController.AnimationListener listener)
    {
        if (animOut != null)
        {
            animOut.putFloat("anim_out_alpha", mSceneBundle.getFloat("anim_out_alpha", -1));
            animOut.putFloat("anim_out_scalefactor", mSceneBundle.getFloat("anim_out_scalefactor", -1));
            animOut.putBoolean("anim_pinching", mSceneBundle.getBoolean("anim_pinching", false));
        }

        if (animIn != null)
        {
            animIn.putFloat("anim_in_alpha", mSceneBundle.getFloat("anim_in_alpha", -1));
            animIn.putFloat("anim_in_scalefactor", mSceneBundle.getFloat("anim_in_scalefactor", -1));
            animIn.putBoolean("anim_pinching", mSceneBundle.getBoolean("anim_pinching", false));
        }

        super.onPlayAnimation(animIn, animOut, listener);
    }

    /**
     * Pinch animation values are reset before the base finishes the animation.
     */
    @Override
    public void onAnimationEnd(int aniType)
    {
        mPinchAnimHelper.onResetAnimValue();
        super.onAnimationEnd(aniType);
    }

    // BEGIN 2DD INTERFACE

    @Override
    public int getCacheSetID(int absIndex, int targetLevel)
    {
        // Chooses the cache set for a cell at a decode level, or -1 to skip it. Slot 0 of a row is
        // the highlight: with a VH item it uses 126/127 in portrait and 128/129 in landscape for
        // levels 1 and 2. It gets nothing at other levels or without a VH item. Other slots,
        // counted after the header cells, are chosen per level: 1 only during quick decode of the
        // first visible row, 2 and 3 within the initial range, 4 and 5 when enableDecodeHighLevel
        // allows.
        int cacheid = -1;

        if (mSceneControl == null || mLayoutManager == null)
        {
            return cacheid;
        }

        Activity act = mSceneControl.activityReference();
        if (act == null || act.getResources() == null || act.getResources().getConfiguration() == null)
        {
            return cacheid;
        }
        // A cell without media is skipped with -1.
        GalleryMedia mediaObj = getMediaAt(absIndex);

        if (mediaObj == null)
        {
            return cacheid;
        }

        int mediaIndex = absIndex;
        int listItemIndex = mLayoutManager.convertToListItemIndex(mediaIndex);
        int thumbnailIndex = mLayoutManager.convertToThumbnailIndex(mediaIndex);

        if (thumbnailIndex == 0)
        {
            if (mLayoutManager.hasVHItem())
            {
                // Any orientation other than portrait, including undefined, counts as landscape.
                boolean islandscape = Configuration.ORIENTATION_PORTRAIT == act.getResources().getConfiguration().orientation ? false : true;
                switch (targetLevel)
                {
                case 1:
                    cacheid = islandscape ? 128 : 126;
                    break;
                case 2:
                    cacheid = islandscape ? 129 : 127;
                    break;
                default:
                    // do nothing.
                    break;
                }
            }
        }
        else
        {
            int containerItemIndex = thumbnailIndex - mLayoutManager.getHeaderCount();
            switch (targetLevel)
            {
            case 1:
                if (mQuickDecodeFirstItemThumbnail)
                {
                    boolean inRange = inThumbnailContainerInitialRange(listItemIndex, containerItemIndex);
                    if (inRange && null != mMainView && listItemIndex == mMainView.getFirstVisiblePosition())
                    {
                        cacheid = getLowThumbnailCacheSetId();
                    }
                }
                break;
            case 2:
                // The first level-2 request for a thumbnail ends quick decode, so level 1 stops
                // feeding the low set after that.
                mQuickDecodeFirstItemThumbnail = false;
                if (inThumbnailContainerInitialRange(listItemIndex, containerItemIndex))
                {
                    cacheid = getLowThumbnailCacheSetId();
                }
                break;
            case 3:
                if (inThumbnailContainerInitialRange(listItemIndex, containerItemIndex))
                {
                    cacheid = getHighThumbnailCacheSetId();
                }
                break;
            case 4:
                if (enableDecodeHighLevel(listItemIndex))
                {
                    cacheid = getLowThumbnailCacheSetId();
                }
                break;
            case 5:
                if (enableDecodeHighLevel(listItemIndex))
                {

                    cacheid = getHighThumbnailCacheSetId();
                }
                break;
            default:
                // do nothing.
                break;
            }
        }

        return cacheid;
    }

    /**
     * Cache set ids for thumbnail slots; onBindData sizes the high set, and subclasses can
     * override either id.
     */
    protected int getLowThumbnailCacheSetId()
    {
        return 117;
    }

    protected int getHighThumbnailCacheSetId()
    {
        return 123;
    }

    /**
     * Lets subclasses limit levels 4 and 5 to certain rows; the default allows every row.
     */
    protected boolean enableDecodeHighLevel(int listItemIndex)
    {
        return true;
    }

    /**
     * Total cell count exposed to the cache: list rows times TOTAL_CELL_COUNT, or 0 when the
     * adapter is not a BaseAdapter. Example: 10 rows with 8 cells each give 80. Without a layout
     * manager the row count is returned unscaled.
     */
    @Override
    public int getCount()
    {
        int count = 0;
        if (mAdapter instanceof BaseAdapter)
        {
            count = mAdapter.getCount();
        }

        if (mLayoutManager != null)
        {
            count *= mLayoutManager.TOTAL_CELL_COUNT;
        }

        return count;
    }

    /**
     * Maps a flat cell index to its adapter row; without a layout manager the index is used as is.
     */
    @Override
    protected int getAadpterIndex(int dataIndex)
    {
        int index = dataIndex;
        if (mLayoutManager != null)
        {
            index = mLayoutManager.convertToListItemIndex(dataIndex);
        }

        return index;
    }

    /**
     * Resolves a flat cell index to media: the row's collection cover for slot 0, otherwise the
     * sub-media at the slot minus the header count. Example: with one header cell, slot 3 asks
     * getSubMediaAt for 2. A negative index, or a missing adapter, layout manager or collection,
     * gives null.
     */
    @Override
    public GalleryMedia getMediaAt(int absIndex)
    {
        CoverMedia cover = null;

        TimelineAdapter adapter = mAdapter;
        TimelineLayoutManager lm = mLayoutManager;
        if (adapter != null && lm != null && absIndex >= 0)
        {
            int listItemIndex = lm.convertToListItemIndex(absIndex);
            TimelineCollection mediaSet = adapter.getItem(listItemIndex);
            if (mediaSet != null)
            {
                int containerItemIndex = lm.convertToThumbnailIndex(absIndex);
                if (containerItemIndex == 0)
                {
                    cover = mediaSet.getCover();
                }
                else
                {
                    containerItemIndex -= lm.getHeaderCount();
                    cover = getSubMediaAt(containerItemIndex, mediaSet);
                }
            }
        }

        return cover;
    }

    /**
     * Cells expected on screen: CELL_COUNT, plus one when a VH item exists, times
     * getMaxItemRowSize. Example: CELL_COUNT 6 with a VH item and 3 rows gives 21. The result is 0
     * without a layout manager.
     */
    @Override
    public int getOnScreenItemSize()
    {
        int size = 0;
        int maxItemRowCount = getMaxItemRowSize();

        if (mLayoutManager != null)
        {
            int headerCode_itemSize = mLayoutManager.CELL_COUNT;
            if (mLayoutManager.hasVHItem())
            {
                headerCode_itemSize += 1; // +1 means VHItem
            }
            size = headerCode_itemSize * maxItemRowCount;
        }

        return size;
    }

    /**
     * Only slot 0 of a row may decode in parallel, and only when the layout has a VH item.
     */
    @Override
    public boolean allowParallelDecodeAt(int absIndex)
    {
        boolean allow = false;
        if (mLayoutManager != null)
        {
            if (mLayoutManager.hasVHItem())
            {
                int containerItemIndex = mLayoutManager.convertToThumbnailIndex(absIndex);
                if (containerItemIndex == 0)
                {
                    allow = true;
                }
            }
        }

        return allow;
    }

    /**
     * Page size used by the cache; onBindData multiplies it by the row count for the highlight
     * sets.
     */
    @Override
    public int getScanPageSize()
    {
        return LayoutConstants.TIMELINE_CACHE_PAGE_SIZE;
    }

    // END 2DD INTERFACE

    @Override
    protected void onScrollStateChanged(int scrollState)
    {
        super.onScrollStateChanged(scrollState);
        // any state other than idle stops the quick decode of the first item
        if (scrollState != 0)
        {
            mQuickDecodeFirstItemThumbnail = false;
        }
    }

    /**
     * Unlike getMediaAt, index here is an adapter row, not a flat cell index. Returns that row's
     * cover, or null.
     */
    @Override
    public GalleryMedia getZoeMediaAt(int index)
    {
        CoverMedia cover = null;
        if (mAdapter != null && index >= 0)
        {
            TimelineCollection mediaSet = mAdapter.getItem(index);
            if (mediaSet != null)
            {
                cover = mediaSet.getCover();
            }
        }

        return cover;
    }

    /**
     * Updates rotation for the image at the given path in each cached cell that shows it. Each
     * cell index from the cache's index map is converted to a row and slot. With a VH item, slot 0
     * after subtracting the header count also sets the collection's cover orientation, and the
     * sub-media at that slot gets the new degrees. The path's memory cache is then removed and
     * refreshed, and the cache resumed. Decoding restarts only if a memory entry was removed.
     * Missing extras, adapter, cache or layout manager return early.
     */
    @Override
    public void onImageRotated(Bundle extras)
    {
        if (Constants.DEBUG)
        {
            Log.d2(TAG, "[HTCAlbum][TimelineScene2D][onImageRotated]");
        }

        if (null == extras)
        {
            return;
        }

        TimelineAdapter adapter = mAdapter;
        if (null == adapter)
        {
            return;
        }

        MediaCacheManager<GalleryMedia> cacheMgr = mCacheManager;
        if (null == cacheMgr)
        {
            return;
        }

        TimelineLayoutManager lm = mLayoutManager;
        if (null == lm)
        {
            return;
        }

        boolean memoryCacheExist = false;
        String path = extras.getString("key_notify_image_rotated_path");
        if (path != null)
        {
            // The index map lists the cell indexes holding this path; when it is null, the cache
            // entry is still removed and refreshed below.
            ArrayList<Integer> cacheIndexMap = cacheMgr.getIndexMap(path);
            if (cacheIndexMap != null)
            {
                // A missing orientation extra reads as 0.
                int orientation = extras.getInt("key_notify_image_rotated_orientation");
                for (Integer cacheIndex : cacheIndexMap)
                {
                    if (null == cacheIndex)
                    {
                        continue;
                    }

                    int listItemIndex = lm.convertToListItemIndex(cacheIndex);
                    TimelineCollection mediaSet = adapter.getItem(listItemIndex);
                    if (null == mediaSet)
                    {
                        continue;
                    }

                    int containerItemIndex = lm.convertToThumbnailIndex(cacheIndex);
                    containerItemIndex -= lm.getHeaderCount();
                    if (lm.hasVHItem() && containerItemIndex == 0)
                    {
                        mediaSet.setCoverOrientation(orientation);
                    }

                    CoverMedia cover = getSubMediaAt(containerItemIndex, mediaSet);
                    if (cover != null)
                    {
                        cover.setDegreesRotated(orientation);
                    }
                }
            }
            memoryCacheExist = cacheMgr.removeCache(path);
            cacheMgr.refresh(path, true);
        }
        cacheMgr.resume();

        if (memoryCacheExist)
        {
            trigger2DDecode();
        }
    }

    /**
     * Default treats every row and slot as inside the initial range, so getCacheSetID's range
     * checks do not limit levels 1 to 3.
     */
    public boolean inThumbnailContainerInitialRange(int listItemIndex, int thumbnailIndex)
    {
        return true;
    }

    /**
     * The listener given to the view in onCreateScene forwards each item bind here; the default
     * does nothing.
     */
    protected void onGridItem2DDataBindMedia(int dataIndex, IItemLayoutBinder objView, GalleryMedia mediaObj)
    {

    }
    protected IGridItem2DDataBindListener<IItemLayoutBinder> mIGridItem2DDataBindListener = new IGridItem2DDataBindListener<IItemLayoutBinder>() {
        @Override
        public void onItemBindMediaData(int dataIndex, IItemLayoutBinder objView, GalleryMedia mediaObj)
        {
            onGridItem2DDataBindMedia(dataIndex, objView, mediaObj);
        }
    };

    /**
     * Rebuilds the footer bar: clears existing views and buttons and hides the divider. Buttons
     * are added only under China Sense customization: share, the scene switch button for this
     * group level, and more (id 17), which onControlButtonClick handles. A null footer or missing
     * activity is only logged.
     */
    @Override
    public void onRefreshFooterBar(GalleryFooterBar footerBar)
    {
        if (null == footerBar)
        {
            Log.d(TAG, "[TimelineScene2D][onRefreshFooterBar]: footer is null");
        }
        else if (null != mSceneControl && null != mSceneControl.activityReference())
        {
            footerBar.getRootView().removeAllViews();
            footerBar.clear();
            /* remove the footer bar divider line */
            footerBar.setDividerEnabled(false);
            ContextThemeWrapper activity = mSceneControl.activityReference();
            if (true == CustFeatureItem.enableChinaSenseCustomization())
            {
                footerBar.addButton(activity, 0, 1,
                        R.drawable.icon_btn_share_light, R.string.footer_bar_share);
                ChinaSenseControlButtonHelper.addTimeSceneSwitchButton(activity, footerBar, getGroupLevel());
                footerBar.addButton(activity, 0, 17, R.drawable.icon_btn_menu_light,
                        R.string.footer_bar_more);
            }
        }
        else
        {
            Log.d(TAG, "[TimelineScene2D][onRefreshFooterBar]:" + " SceneControl or Activity null");
        }
    }

    /**
     * Fills the more button's bubble menu. Search (99) comes first, then print studio, DLNA and
     * map under the same conditions as the options menu. Help (201) is added when China Sense is
     * on and isShowMePackageInstalled holds.
     */
    protected void showMore(ControlButton<?> me)
    {
        if (null != me && null != mSceneControl && null != mSceneControl.activityReference())
        {
            me.clearBubble();

            Activity activity = mSceneControl.activityReference();
            me.addBubble(99, 0, R.string.gallery_actionbar_search_hint);
            if (isShowPrintStudioPage())
            {
                String text = PhotoSuitPluginHelper.getPrintStudioEntryText(activity);
                if (text != null)
                {
                    me.addBubble(CommonLocalMenuID.PRINT_STUDIO, 0, text);
                }
            }
            if (!CustFeatureItem.isDisableDLNA(mSceneControl.activityReference()) && !DeviceStorageManager.isInternalStorageStateError())
            {
                me.addBubble(CommonLocalMenuID.LANDING_MEDIA_SERVER, 0, R.string.landing_page_DLNA);
            }
            if (CustFeatureItem.enableChinaSenseCustomization())
            {
                me.addBubble(100, 0, R.string.footer_bar_show_on_map);
            }

            if (CustFeatureItem.enableChinaSenseCustomization() && CustFeatureItem.isShowMePackageInstalled(activity.getApplicationContext()))
            {
                me.addBubble(201, 0, R.string.landing_page_help);
            }
        }
        else
        {
            Log.e(TAG, "[showMore]can't get context");
        }
    }

    /**
     * Handles footer and bubble clicks, only under China Sense customization. Group 1 is only
     * logged, and id 200 asks the host fragment to pinch toward getNextScene. Ids 17, 35, 201, 99,
     * DLNA, 100 and PRINT_STUDIO open their matching screens. Id 1 runs the same share flow as the
     * options menu.
     */
    @Override
    public void onControlButtonClick(ControlButton<?> me)
    {

        if (mSceneControl == null)
        {
            Log.w(TAG, "[HTCAlbum][TimelineScene2D][onControlButtonClick] mSceneControl is null...");
            return;
        }
        Activity act = mSceneControl.activityReference();
        if (act == null)
        {
            Log.w(TAG, "[HTCAlbum][TimelineScene2D][onControlButtonClick] activity is null...");
            return;
        }
        if (CustFeatureItem.enableChinaSenseCustomization())
        {
            if (1 == me.getGroupId())
            {
                Log.w(TAG, "[HTCAlbum][TimelineScene2D][onControlButtonClick] should use share via activity");
            }
            else if (200 == me.getId())
            {
                Fragment host = mSceneControl.mfragmentReference();
                if (host instanceof ScaleGestureManager.IFingerGestureHost)
                {
                    ((ScaleGestureManager.IFingerGestureHost) host).onPinch(getNextScene());
                }
                Log.d(TAG, "[TimelineScene2D][onControlButtonClick]: gTestx: " + getNextScene());
            }
            else if (17 == me.getId())
            {
                showMore(me);
            }
            else if (35 == me.getId())
            {
                AlbumLauncher.launchEventSettings(act);
            }
            else if (201 == me.getId() && CustFeatureItem.isShowMePackageInstalled(act.getApplicationContext()))
            {
                AlbumLauncher.gotoShowMe(act);
            }
            else if (99 == me.getId())
            {
                AlbumLauncher.gotoSearch(act);
            }
            else if (CommonLocalMenuID.LANDING_MEDIA_SERVER == me.getId())
            {
                launchDMS(act);
            }
            else if (100 == me.getId())
            {
                AlbumLauncher.launchMapView(act);
            }
            else if (CommonLocalMenuID.PRINT_STUDIO == me.getId())
            {
                launchPrintStudio(act);
            }
            else if (1 == me.getId())
            {
                boolean isMenuShown = false;
                boolean isShowIntroduction = ShoeboxHelper.isShowShareIntroduction(act);

                if (isShowIntroduction)
                {
                    mShareIntent = new Intent("com.htc.zero.LAUNCH_INTRODUCTION");
                    mShareIntent.putExtra("key_bundle_collection", mAdapter.getTimelineMediaExportedBundle());
                    isMenuShown = ShoeboxHelper.checkShareIntroductionExist(act, mShareIntent);
                }

                if (isMenuShown && isShowIntroduction)
                {
                    boolean result = ShoeboxHelper.showShareIntroduction(act, mShareIntent, 30464);
                    if (!result)
                    {
                        showShare(null);
                    }
                }
                else
                {
                    showShare(null);
                }
            }
        }
    }

    /**
     * Opens the folder share UI with image and video totals that add local and cloud counts.
     * Missing scene control, activity or adapter return before launching.
     */
    protected void showShare(Bundle extras)
    {
        Log.d(TAG, "[showShare] + ");

        if (null == mSceneControl || null == mSceneControl.activityReference())
        {
            Log.e(TAG, "[showShare]can't get context");
            return;
        }
        boolean result = false;

        Activity act = mSceneControl.activityReference();
        TimelineAdapter adapter = mAdapter;
        if (null == adapter)
        {
            Log.d(TAG, "[showShare]: adapter is null");
            return;
        }
        int totalImageCount = adapter.getLocalImageCount() + adapter.getCloudImageCount();
        int totalVideoCount = adapter.getLocalVideoCount() + adapter.getCloudVideoCount();
        int drmContentCount = adapter.getDrmImageCount() + adapter.getDrmVideoCount();

        // True only when both totals are 0 and DRM items exist, for example 0 images, 0 videos and
        // 2 DRM items.
        boolean isAllDrm = (totalImageCount + totalVideoCount == 0 && drmContentCount > 0) ? true : false;
        result = mShareManager.launchLocalFolderShare(act, totalImageCount, totalVideoCount, isAllDrm, extras);
        Log.d(TAG, "[showShare]result=" + result);
    }

    /**
     * A cancelled share introduction (30464) falls back to the direct share. Only RESULT_OK
     * results are dispatched by request code and then passed to the base; other results stop here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_CANCELED && (requestCode == 30464))
        {
            showShare(null);
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            if (null == mSceneControl || null == mSceneControl.activityReference())
            {
                Log.w(TAG, "[TimelineScene2D][onActivityResult]: mSceneControl = " + String.valueOf(mSceneControl));
                return;
            }

            Activity activity = mSceneControl.activityReference();
            switch (requestCode)
            {
            case 8704:
            {
                if (null == data)
                {
                    Log.w(TAG, "[HTCAlbum][TimelineScene2D][onActivityResult][SHARE_MULTIPLE_ITEM_SHARE]data is null");
                    break;
                }
                // 8704 completes a multi-item share with the intent kept in mShareIntent.
                MenuManager.doShareMultiMedia(activity, mShareIntent, data);
                break;
            }
            // 34818 names the chosen share target. Its intent becomes mShareIntent, tagged with
            // the target package and, for a ComparableRI, the target itself. A
            // share-via-collection action first opens the collection picker for 21760. Any other
            // target goes straight to the share picker with the first row's collection and the
            // first visible position.
            case 34818:
            {
                IComparableRI aRI = mShareManager.convertRI(activity, data);
                if (null == aRI)
                {
                    Log.d(TAG, "[onActivityResult] Can't share, ri null, act=" + data.getAction());
                    break;
                }
                mShareIntent = aRI.createIntent();
                if (null == mShareIntent)
                {
                    Log.d(TAG, "[onActivityResult] Can't share, mShareIntent null, ri=" + aRI.toString());
                    break;
                }

                mShareIntent.putExtra("SharedAdapter.KEY_PACKAGE", aRI.getResolveInfo().activityInfo.packageName);
                if (aRI instanceof ComparableRI)
                {
                    mShareIntent.putExtra("SharedAdapter.KEY_SHARE_TO", (ComparableRI) aRI);
                }
                if (null != mShareIntent && "com.htc.zero.SHARE_VIA_COLLECTION".equals(mShareIntent.getAction()))
                {
                    Intent intent = new Intent();
                    intent.putExtra("from_gallery", true);
                    intent.setAction("com.htc.HTCAlbum.action.EVENT_PICKER_FROM_COLLECTIONS");
                    intent.setType("*/*");
                    intent.putExtra("show_drm_shareable", false);
                    intent.putExtra("picker_scene", pickerScene());
                    try
                    {
                        activity.startActivityForResult(intent, 21760);

                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, "[onActivityResult] Can't share. exception: " + e);
                    }
                    GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 0, 1);
                }
                else
                {
                    int pos = mMainView.getFirstVisiblePosition();
                    Bundle bundle = new Bundle();
                    bundle.putInt("photo_position", pos);
                    bundle.putInt("picker_scene", pickerScene());
                    MenuManager.callSharePicker(activity, mAdapter.getItem(0), aRI, bundle);
                    GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 0, 0);
                }
                break;
            }
            case 21760:
            {
                if (null == data)
                {
                    Log.w(TAG, "[HTCAlbum][TimelineScene2D][onActivityResult][SHARE_MULTIPLE_ITEM_SHARE]data is null");
                    break;
                }
                // 21760 adds the picked collection bundle to the stored share intent, removes the
                // target extra, and starts the intent.
                Bundle bundle = data.getBundleExtra("key_bundle_collection");
                mShareIntent.putExtra("key_bundle_collection", bundle);
                mShareIntent.removeExtra("SharedAdapter.KEY_SHARE_TO");

                try
                {
                    (getSceneControl().activityReference()).startActivity(mShareIntent);
                }
                catch (Exception e)
                {
                    Log.w(TAG, "[onActivityResult] exception: " + e);
                }
                break;
            }
            case 4352:
            {
                if (null == data)
                {
                    Log.w(TAG, "[HTCAlbum][TimelineScene2D][onActivityResult][SHARE_SINGLE_ITEM_SHARE]data is null");
                    break;
                }
                // 4352 completes a single-item share with the returned uri and type.
                MenuManager.doShareSingleMedia(activity, mShareIntent, data.getData(), data.getType());
                break;
            }
            case 5025:
            {
                TimelineAdapter adapter = mAdapter;
                if (adapter != null)
                {
                    // The show/hide selector launched with 5025 has returned, so the adapter's
                    // observed data is marked as changed.
                    adapter.setObservedDataChange();
                    /*
                     * Nullify the intermediate data bundle.
                     */
                    adapter.setIntermediateDataBundle(null);
                }
                break;
            }
            default:
                break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the pending share intent is saved, and only when there is one.
        if (mShareIntent != null)
        {
            outState.putParcelable("share_intent", mShareIntent);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            mShareIntent = savedInstanceState.getParcelable("share_intent");
            if (mShareIntent != null)
            {

                // Sets the class loader used to read the intent's extras, so extras of this app's
                // classes, such as the ComparableRI share target, can be read back.
                mShareIntent.setExtrasClassLoader(this.getClass().getClassLoader());
            }
        }
    }

    /**
     * Picker scene value passed with the share pickers; the default is 0.
     */
    protected int pickerScene()
    {
        return 0;
    }

    @Override
    public void onViewLongPressed(int position, int hw, int selectedType)
    {

    }

    /**
     * When the tips setting turns automatic retrieval on, collection names are refreshed; turning
     * it off does nothing.
     */
    @Override
    public void onSettingChanged(boolean autoRetrieve)
    {
        if (autoRetrieve)
        {
            updateCollectionName();
        }
    }
}
