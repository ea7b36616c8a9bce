/*
 * Shows location groups of media as a grid tab, leaving to subclasses how grouping starts, how
 * titles read and what a click does. Resume and pause run at most once per cycle, whether from the
 * fragment lifecycle or from tab foreground/background calls. Resume connects the MediaManager,
 * and onServiceConnected then starts grouping. Each collection update rebuilds the rows, section
 * names and per-position decode info, then posts a message so the handler can swap between the
 * grid and the empty view. Scrolling sends the visible range to the BitmapLoader and requests
 * covers for the rows in it.
 */
package com.htc.album.mapview.locationtab;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.htc.album.mapview.locationtab.row.LocationRow;
import com.htc.album.mapview.locationtab.row.Row;
import com.htc.album.mapview.util.Logger;
import com.htc.album.mapview.util.MemoryChecker;
import com.htc.album.mapview.widget.LocationGridView;
import com.htc.albummapview.R;
import com.htc.albumplugin.interfaces.ITabFragmentControl;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcEmptyView;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaObject;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public abstract class BaseTabFragment extends Fragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, MediaChangeCallback, ITabFragmentControl,
        MediaManager.onGroupInfoChangeListener, MediaManager.onMMServiceStatusListener,
        MediaManager.onServiceStateListener {
    private static final String TAG = BaseTabFragment.class.getSimpleName();

    /**
     * Message codes for mUiHandler. Collection and group-status callbacks post these instead of
     * touching views directly, so view changes run on the thread that built the handler.
     */
    private static final int MSG_UI_UPDATE_COLLECTION = 10000;
    private static final int MSG_UI_DISMISS_PROGRESS = 10001;
    private static final int MSG_UI_SHOW_PROGRESS = 10002;

    /**
     * Set once in onCreate: the screen width in portrait, otherwise the screen height, so the
     * value is the portrait width whichever way the device is held at creation.
     * onConfigurationChanged does not recompute it.
     */
    private int LOCATION_ITEM_DECODE_WIDTH;
    private int LOCATION_ITEM_DECODE_HEIGHT;

    // views
    private HtcEmptyView mEmptyView;
    private LocationGridView mGridView;
    private ActionBarContainer mActionBarContainer;

    // observers
    private MediaContentObserver mMediaContentObserver;

    // media manager and data
    protected ArrayList<Collection> mCollectionList = new ArrayList<Collection>();

    // adapter
    private LocationGroupAdapter mLocationGroupAdapter = new LocationGroupAdapter(
            new ArrayList<Row>(), new String[0]);

    // bitmap loader
    private BitmapLoader mBitmapLoader;

    private MediaManager mMediaManager;

    /**
     * Holds one entry per collection at the same index as mCollectionList and the grid rows.
     * createGroupDisplayItemList replaces it on every update, and prepareDecodePhotoInfoArray
     * reads it.
     */
    private List<DecodePhotoInfo> mDecodePhotoInfoList = new ArrayList<DecodePhotoInfo>();
    private List<Row> mDisplayRows = new ArrayList<Row>();
    private String[] mDisplaySections;
    /**
     * mDecodeIndexRange is the range last handed to the BitmapLoader. mNewDecodeIndexRange is
     * scratch space for the incoming range, so onScroll can compare the two without first
     * overwriting the stored one.
     */
    private DecodeIndexRange mDecodeIndexRange = new DecodeIndexRange();
    private DecodeIndexRange mNewDecodeIndexRange = new DecodeIndexRange();

    /**
     * Both flags let pause() and resume() run their work once per cycle, since
     * onPause/onTabSendToBackground and onResume/onTabSendToForeground call them independently.
     */
    private boolean mHasResumed = false;
    private boolean mHasPaused = false;
    /**
     * Remembers whether the last check saw low internal memory, so the grid can be shown again
     * once memory recovers.
     */
    private boolean mPreviousLowMemoryState = false;

    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.logD(TAG, ">>>>handleMessage with:" + msg.what);
            switch (msg.what) {
                case MSG_UI_UPDATE_COLLECTION:
                    // Reads the fields that onCollectionListUpdate assigned before posting. The
                    // subclass hook runs first, then visibility changes, then the adapter gets the
                    // prebuilt rows and sections.
                    if (mCollectionList.isEmpty()) {
                        refreshLocationWithEmptyCollectionList();
                        mGridView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                        updateEmptyViewText(mEmptyView);
                    } else {
                        refreshLocationWithNonEmptyCollectionList(mCollectionList);
                        mGridView.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                        updateRowsAndSections(mDisplayRows, mDisplaySections);
                        notifyCityListRefresh();
                    }
                    break;

                case MSG_UI_DISMISS_PROGRESS:
                    dismissProgressOnActionBar();
                    break;
                case MSG_UI_SHOW_PROGRESS:
                    showProgressOnActionBar();
                    break;
            }
        }
    };

    // ///////////////////////////////////////////////////////////
    // life cycle methods
    // ///////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logD(TAG, ">>>>onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Must run before any collection update, because createGroupDisplayItemList passes these
        // decode sizes to every DecodePhotoInfo.
        updateLocationItemWidthAndHeight();

        customizeFragment();

        initActionBarStuff();
        updateActionBarTitle(getActionBarTitle());

        // The observer and the manager are first used in resume(), so onCreate must have run
        // before resume() or pause() is called.
        mMediaContentObserver = new MediaContentObserver(getActivity(), this);
        mMediaManager = new MediaManager(getActivity());
    }

    private void setTitleToIntent(Activity activity, Pair<String, String> titlePair) {
        final Intent intent = activity.getIntent();
        if (intent != null) {
            final String tag = getFragmentTagName();
            // Keys carry the fragment tag so each tab keeps its own title pair in the shared
            // activity intent; isActionBarTitleInIntent reads the same primary key back.
            intent.putExtra("action_bar_primary_text" + tag, titlePair.first);
            intent.putExtra("action_bar_secondary_text" + tag, titlePair.second);
        }
    }

    protected void updateActionBarTitle(Pair<String, String> titlePair) {
        final Activity activity = getActivity();
        if (activity != null) {
            setTitleToIntent(activity, titlePair);

            // Rebuilds the options menu so it is prepared again after the title extras change.
            activity.invalidateOptionsMenu();
        }
    }

    private void updateLocationItemWidthAndHeight() {
        final Activity activity = getActivity();
        if (activity != null) {
            final Resources resources = activity.getResources();
            if (resources != null) {
                final DisplayMetrics metrics = new DisplayMetrics();
                final Display display = activity.getWindowManager().getDefaultDisplay();
                display.getMetrics(metrics);
                final int currentOrientation = resources.getConfiguration().orientation;
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    LOCATION_ITEM_DECODE_WIDTH = metrics.widthPixels;
                } else {
                    LOCATION_ITEM_DECODE_WIDTH = metrics.heightPixels;
                }
                LOCATION_ITEM_DECODE_HEIGHT = resources
                        .getDimensionPixelSize(R.dimen.albummapview_portrait_item_height);
                Logger.logD(TAG, "update location item decode width/height:"
                        + LOCATION_ITEM_DECODE_WIDTH + ", " + LOCATION_ITEM_DECODE_HEIGHT);
            }
        }
    }

    /**
     * Looks first for an ActionBarContainer set as the action bar custom view and otherwise takes
     * the container from ActionBarExt. The field stays null when there is no activity or action
     * bar, which the progress methods check for.
     */
    private void initActionBarStuff() {
        final Activity activity = getActivity();
        if (activity != null) {
            final ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                // 1. get action bar container from action bar custom view
                final View customView = actionBar.getCustomView();
                if (customView instanceof ActionBarContainer) {
                    Logger.logD(TAG, "get action bar container from custom view");
                    mActionBarContainer = (ActionBarContainer) customView;
                } else {
                    Logger.logD(TAG, "can't get custom view from action bar");
                    // 2. get action bar container from ActionBarExt
                    final ActionBarExt ext = new ActionBarExt(activity, actionBar);
                    mActionBarContainer = ext.getCustomContainer();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Logger.logD(TAG, ">>>>onCreateView");
        super.onCreateView(inflater, parent, savedInstanceState);

        final View v = inflater.inflate(
                R.layout.specific_albummapview_location_fragment, parent, false);
        mEmptyView = (HtcEmptyView) v.findViewById(R.id.empty_view);
        
        initGridView(v);
        
        // Only subclasses that ask for it get the grid as a context-menu source.
        if (isContextMenuNeed()) {
            mGridView.setOnCreateContextMenuListener(this);
        }
        // The loader is tied to the grid, so it must be made after initGridView. onScroll, pause
        // and resume all use it without a null check, so they depend on onCreateView having run.
        mBitmapLoader = new BitmapLoader(mGridView);
        return v;
    }

    private void initGridView(View v) {
        mGridView = (LocationGridView) v.findViewById(R.id.city_list);
        mGridView.setMode(2);
        mGridView.setFastScrollEnabled(true);
        mGridView.enableAnimation(4, false);
        mGridView.enableAnimation(1, true);
        //set default view
        mGridView.setVisibility(View.GONE);

        mGridView.setOnScrollListener(BaseTabFragment.this);
        mGridView.setAdapter(mLocationGroupAdapter);
        mGridView.setOnItemClickListener(BaseTabFragment.this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Covers are requested again only when the visible window changes. For example, while the
        // first visible item is 3 and 5 items show, repeated scroll callbacks do nothing; moving
        // to first 4 resets pending requests and asks for positions 4 to 8.
        mNewDecodeIndexRange.updateRange(firstVisibleItem, visibleItemCount);
        if (!mNewDecodeIndexRange.equals(mDecodeIndexRange)) {
            mDecodeIndexRange.updateRange(firstVisibleItem, visibleItemCount);
            mBitmapLoader.setDecodeIndexRange(mDecodeIndexRange);
    
            mBitmapLoader.resetRequestBitmap();
    
            requestCovers(firstVisibleItem, visibleItemCount);
        }
    }

    private void requestCovers(int firstVisibleItem, int visibleItemCount) {
        final DecodePhotoInfo[] decodePhotoInfoArray = prepareDecodePhotoInfoArray(
                firstVisibleItem, visibleItemCount);
        for (DecodePhotoInfo decodePhotoInfo : decodePhotoInfoArray) {
            if (decodePhotoInfo != null) {
                onBitmapRequested(decodePhotoInfo);
            }
        }
    }

    /**
     * Builds an array twice the visible count: the first half holds the stored entries, which
     * request EXIF, and the second half holds copies with EXIF turned off. Example: first 8, count
     * 4, list size 10 fills slots 0, 1, 4 and 5 for positions 8 and 9, and leaves 2, 3, 6 and 7
     * null. requestCovers skips the null slots. All EXIF requests are therefore issued before any
     * non-EXIF one.
     */
    private DecodePhotoInfo[] prepareDecodePhotoInfoArray(int firstVisibleItem, int visibleItemCount) {
        final List<DecodePhotoInfo> decodePhotoInfoList = mDecodePhotoInfoList;
        final DecodePhotoInfo[] decodePhotoInfoArray = new DecodePhotoInfo[visibleItemCount * 2];
        for (int index = 0; index < visibleItemCount; index++) {
            final int position = firstVisibleItem + index;
            if (position < decodePhotoInfoList.size()) {
                final DecodePhotoInfo exifDecodePhotoInfo = decodePhotoInfoList.get(position);
                // Copies the entry so that turning EXIF off does not change the shared list entry
                // used by the first half.
                final DecodePhotoInfo nonExifDecodePhotoInfo = new DecodePhotoInfo(
                        decodePhotoInfoList.get(position));
                nonExifDecodePhotoInfo.requestExif(false);

                decodePhotoInfoArray[index] = exifDecodePhotoInfo;
                decodePhotoInfoArray[index + visibleItemCount] = nonExifDecodePhotoInfo;
            }
        }
        return decodePhotoInfoArray;
    }

    @Override
    public void onResume() {
        Logger.logD(TAG, "<<<<onResume");
        super.onResume();

        resume();
    }

    @Override
    public void onPause() {
        Logger.logD(TAG, "<<<<onPause");
        // Releases the observers, the manager and the loader before the framework pause runs.
        pause();

        super.onPause();
    }

    private void onBitmapRequested(DecodePhotoInfo decodePhotoInfo) {
        Logger.logD(TAG, "request bitmap and stop zero editing");
        mBitmapLoader.requestCover(decodePhotoInfo);
    }

    @Override
    public void onTabSendToBackground() {
        Logger.logD(TAG, ">>>>onTabSendToBackground");
        pause();
    }

    /**
     * Hides the progress bar, stops content observing, detaches and disconnects the manager,
     * pauses the loader and shrinks the bitmap cache, then marks the fragment paused.
     */
    private void pause() {
        if (!mHasPaused) {
            Logger.logD(TAG, ">>>>real pause");
            dismissProgressOnActionBar();

            mMediaContentObserver.onPause();

            stopMediaManager();

            mBitmapLoader.onPause();

            trimMemoryCache();

            // update state
            mHasPaused = true;
            mHasResumed = false;
        }
    }

    private void dismissProgressOnActionBar() {
        if (mActionBarContainer == null) {
            Logger.logW(TAG, "action bar container is null");
        } else {
            mActionBarContainer.setProgressVisibility(View.GONE);
        }
    }

    private void stopMediaManager() {
        // Listeners are cleared first so the manager has no reference to this fragment during stop
        // and disconnect.
        mMediaManager.setMMServiceStatusListener(null);
        mMediaManager.setGroupInfoChangeListener(null);
        mMediaManager.setServiceStateListener(null);
        // 1. stop grouping
        mMediaManager.stopGrouping();
        // 2. disconnect
        mMediaManager.disConnect();
    }

    private void trimMemoryCache() {
        BitmapLruCache.getInstance().trimToSize(4096);
    }

    @Override
    public void onTabSendToForeground() {
        Logger.logD(TAG, ">>>>onTabSendToForeground");
        resume();
    }

    /**
     * Restores the title extras if missing, resumes the loader, clears the stored scroll range and
     * restarts observing. It connects the manager only when internal memory is not low, then
     * refreshes the low-memory view state.
     */
    private void resume() {
        if (!mHasResumed) {
            Logger.logD(TAG, ">>>>real resume");
            // 0. check whether title has been set to intent
            if (!isActionBarTitleInIntent()) {
                Logger.logD(TAG, "title is not in intent, update again");
                updateActionBarTitle(getActionBarTitle());
            }
            // 1. resume bitmap loader
            mBitmapLoader.onResume(getActivity());

            // Clears the stored range so the next onScroll is compared against a reset range
            // rather than the one from before the pause.
            mDecodeIndexRange.resetRange();

            // 2. start and register observers
            mMediaContentObserver.onResume();

            // On low internal memory no connection is made, so no grouping runs and no collection
            // updates arrive until a later resume finds enough memory.
            if (!MemoryChecker.isLowInternalMemory()) {
                // 3. start MediaManager grouping
                showProgressOnActionBar();
                setUpMediaManager();
            }
            updateEmptyViewTextAndLowMemoryState();

            // 4. update state
            mHasResumed = true;
            mHasPaused = false;
        }
    }

    /**
     * Returns true when there is no activity or intent, so resume() does not retry the title write
     * in that case. Otherwise it returns true only if the primary text extra is non-empty.
     */
    private boolean isActionBarTitleInIntent() {
        boolean isIn = true;
        final Activity activity = getActivity();
        if (activity != null) {
            final Intent intent = activity.getIntent();
            if (intent != null) {
                isIn = !TextUtils.isEmpty(intent
                        .getStringExtra("action_bar_primary_text"
                                + getFragmentTagName()));
            }
        }
        return isIn;
    }

    private void showProgressOnActionBar() {
        if (mActionBarContainer == null) {
            Logger.logW(TAG, "action bar container is null");
        } else {
            mActionBarContainer.setProgressVisibility(View.VISIBLE);
        }
    }

    private void setUpMediaManager() {
        mMediaManager.setMMServiceStatusListener(this);
        mMediaManager.setGroupInfoChangeListener(this);
        mMediaManager.setServiceStateListener(this);
        mMediaManager.connect();
    }

    /**
     * On low memory the empty view shows the low-memory text over the grid. When the previous
     * check was low and this one is not, the grid is shown again regardless of whether any
     * collections are loaded yet.
     */
    private void updateEmptyViewTextAndLowMemoryState() {
        final boolean isLowMemory = MemoryChecker.isLowInternalMemory();
        if (isLowMemory) {
            mEmptyView.setText(R.string.albummapview_internal_memory_low);
            mEmptyView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        }
        if (mPreviousLowMemoryState && !isLowMemory) {
            mGridView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
        updateLowMemoryState(isLowMemory);
    }

    private void updateLowMemoryState(boolean isLowMemory) {
        mPreviousLowMemoryState = isLowMemory;
    }

    // ///////////////////////////////////////////////////////////
    // ui callback method
    // ///////////////////////////////////////////////////////////

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid positions map directly to mCollectionList indexes because each collection yields
        // exactly one row. The size check ignores clicks past the current list.
        if (mCollectionList != null && mCollectionList.size() > position) {
            onLocationItemClick(mCollectionList.get(position));
        }
    }

    @Override
    public void onCollectionListUpdate(int nTaskId, ArrayList<Collection> collectionList, int mode,
            int level, Bundle extra) {
        // A null list is ignored and leaves all state unchanged.
        if (collectionList != null) {
            // mode 0 replaces the list, other modes append to it
            if (mode == 0) {
                // Mode 0 keeps the caller's list object itself, so later appends in other modes
                // add to that same object. Example: after mode 0 with 3 collections, a mode 1
                // update with 2 leaves 5.
                mCollectionList = collectionList;
            } else {
                mCollectionList.addAll(collectionList);
            }
            Logger.logD(TAG, "collection event with size:" + collectionList.size() + " mode:"
                    + mode + " level" + level);
            Logger.logD(TAG, "current collection size: " + mCollectionList.size());
            for (Collection c : mCollectionList) {
                Logger.logD(TAG, "get collection id:" + c.getId() + ", name:" + c.getName()
                        + ", size:" + c.getTotalCount());
            }

            // Rows, sections and decode info are rebuilt from the whole list on the callback's
            // thread, then handed to the UI thread through the message. The scroll range is reset
            // so visible covers are requested again for the new data.
            mDisplayRows = createDisplayRows(mCollectionList);
            mDisplaySections = createDisplaySections(mCollectionList);
            mDecodeIndexRange.resetRange();
            mUiHandler.sendEmptyMessage(MSG_UI_UPDATE_COLLECTION);
        }
    }

    // ///////////////////////////////////////////////////////////
    // onGroupInfoChangeListener, onMMServiceStatusListener interface
    // ///////////////////////////////////////////////////////////

    @Override
    public void onGroupStatusChanged(int nTaskId, int state, int level, Bundle extra) {
        // 2003: grouping completed
        if (state == 2003) {
            // Any other state shows the progress bar again, so progress stays visible through
            // every intermediate grouping state.
            mUiHandler.sendEmptyMessage(MSG_UI_DISMISS_PROGRESS);
        } else {
            mUiHandler.sendEmptyMessage(MSG_UI_SHOW_PROGRESS);
        }
    }

    /**
     * Hooks run on the handler thread during MSG_UI_UPDATE_COLLECTION. They do nothing here and
     * may be overridden within the package.
     */
    void refreshLocationWithEmptyCollectionList() {
        // default implementation
        return;
    }

    void refreshLocationWithNonEmptyCollectionList(List<Collection> collectionList) {
        // default implementation
        return;
    }

    void updateEmptyViewText(HtcEmptyView emptyView) {
        // default implementation
        return;
    }

    /**
     * Passes the prebuilt rows and section names to the adapter. notifyCityListRefresh then tells
     * the grid the data changed.
     */
    private void updateRowsAndSections(List<Row> rows, String[] sections) {
        Logger.logD(TAG, ">>>>updateRowsAndSections:" + rows.size());
        mLocationGroupAdapter.updateRowsAndSections(rows, sections);
        Logger.logD(TAG, "<<<<updateRowsAndSections");
    }

    private void notifyCityListRefresh() {
        Logger.logD(TAG, ">>>>notifyCityListRefresh");
        mLocationGroupAdapter.notifyDataSetChanged();
        Logger.logD(TAG, "<<<<notifyCityListRefresh");
    }

    /**
     * Produces one LocationRow per GroupDisplayItem, so the row count equals the collection count.
     */
    private List<Row> createDisplayRows(ArrayList<Collection> cityList) {
        Logger.logD(TAG, ">>>>createDisplayRows");
        final List<GroupDisplayItem> groupDisplayItemList = createGroupDisplayItemList(cityList);
        final List<Row> rows = new ArrayList<Row>();
        for (GroupDisplayItem item : groupDisplayItemList) {
            rows.add(new LocationRow(getActivity(), item));
        }
        Logger.logD(TAG, "<<<<createDisplayRows:" + rows.size());
        return rows;
    }

    /**
     * One section name per collection in list order, so section and row indexes line up.
     */
    private String[] createDisplaySections(ArrayList<Collection> cityGroupList) {
        final String[] displaySections = new String[cityGroupList.size()];
        for (int index = 0; index < cityGroupList.size(); index++) {
            displaySections[index] = cityGroupList.get(index).getName();
        }
        return displaySections;
    }

    /**
     * Also replaces mDecodePhotoInfoList as a side effect. Each cover is converted at the fixed
     * decode size with its list position and EXIF requested, and that same info object goes to the
     * subclass to build the display item.
     */
    private List<GroupDisplayItem> createGroupDisplayItemList(
            ArrayList<Collection> collectionList) {
        Logger.logD(TAG, ">>>>createGroupDisplayItemList");
        final List<GroupDisplayItem> groupDisplayItemList = new ArrayList<GroupDisplayItem>();
        mDecodePhotoInfoList = new ArrayList<DecodePhotoInfo>();
        
        DecodePhotoInfo decodePhotoInfo;
        Collection collection;
        MediaObject coverMediaObject;
        
        for (int position = 0; position < collectionList.size(); position++) {
            collection = collectionList.get(position);
            coverMediaObject = collection.getCoverMedia();
            decodePhotoInfo = DecodePhotoInfo.convertMediaObject(coverMediaObject,
                    LOCATION_ITEM_DECODE_WIDTH, LOCATION_ITEM_DECODE_HEIGHT, position, true);
            mDecodePhotoInfoList.add(decodePhotoInfo);
            groupDisplayItemList.add(createGroupDisplayItem(collection, decodePhotoInfo));
        }

        Logger.logD(TAG, "<<<<createGroupDisplayItemList");
        return groupDisplayItemList;
    }

    @Override
    public void onServiceConnected() {
        Logger.logD(TAG, ">>>>onServiceConnected");
        // Grouping starts only after connect() in setUpMediaManager reaches the service; this
        // callback is what triggers it.
        startGrouping(mMediaManager);
        Logger.logD(TAG, "<<<<onServiceConnected");
    }

    /**
     * Called on service connect and on every regroup. Subclasses choose which grouping the manager
     * runs.
     */
    abstract void startGrouping(MediaManager mediaManager);

    private void stopGrouping(MediaManager mediaManager) {
        mediaManager.stopGrouping();
    }

    @Override
    public void onServiceDisconnected() {
        Logger.logD(TAG, ">>>>onServiceDisconnected");
    }

    @Override
    public void onServiceConnectionError(String errorReason) {
        Logger.logD(TAG, ">>>>onServiceConnectionError with reason: " + errorReason);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the scroll range is reset here; the decode width and height from onCreate stay as
        // they were.
        mDecodeIndexRange.resetRange();
    }

    @Override
    public void onMediaChange() {
        Logger.logD(TAG, ">>>>onMediaChange");
        regrouping();
        Logger.logD(TAG, "<<<<onMediaChange");
    }

    /**
     * A restart of grouping, used by media-change and filter callbacks. Results arrive again
     * through onCollectionListUpdate.
     */
    private void regrouping() {
        stopGrouping(mMediaManager);
        startGrouping(mMediaManager);
    }

    @Override
    public void onFiltered(int beShownServices, Bundle extras) {
        Logger.logD(TAG, ">>>>onFiltered with shown services" + beShownServices);
        regrouping();
    }

    // ///////////////////////////////////////////////////////////
    // abstract method
    // ///////////////////////////////////////////////////////////

    abstract String getFragmentTagName();

    /**
     * Decides in onCreateView whether the grid registers this fragment for context menus.
     */
    abstract boolean isContextMenuNeed();

    /**
     * Receives the Collection at the clicked grid position.
     */
    abstract void onLocationItemClick(Collection collection);

    /**
     * The first value becomes the primary action-bar text and the second the secondary text stored
     * in the intent.
     */
    abstract Pair<String, String> getActionBarTitle();

    /**
     * Runs in onCreate after the decode size is computed, before the action bar is looked up and
     * before the observer and manager exist.
     */
    abstract void customizeFragment();

    /**
     * Called once per collection, in list order, on the thread that delivers collection updates.
     */
    abstract GroupDisplayItem createGroupDisplayItem(Collection collection, DecodePhotoInfo decodePhotoInfo);
}
