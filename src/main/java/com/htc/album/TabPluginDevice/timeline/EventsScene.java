/*
 * Shows a timeline of event rows and routes each tap or long press on a row to the matching
 * screen. doCreateAdapter and onCreateViewItem hand this scene to the EventsAdapter and to every
 * TimelineItemEventRow as their scroll-position recorder, so all of them share one
 * TimelineScrollPosRecorder. A tap opens a media item, the thumbnail scene, or a video highlight.
 * When a highlight has no exported bundle yet, a background task builds it first and then
 * launches. A long press starts date editing with request code 5224, and onActivityResult reads
 * back its outcome; onPause cancels any pending highlight task.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetEvent;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActivity;
import com.htc.album.addons.zeroediting.ZeroEditingPreviewPlayerHelper;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.CoverMediaList;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.widget2d.interfaces.IAsyncTaskCallBack;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

import java.util.ArrayList;
import java.util.Collections;

public class EventsScene extends TimelineScene2D implements ITimelineScrollPosRecorder{

    /**
     * Holds at most one highlight export task; launchVideoHighlightActivity starts a new one only
     * after the previous one has finished or been cancelled, and onPause cancels it.
     */
    private LaunchVideoHighlightTask mLaunchVideoHighlightTask = null;
    /**
     * Builds a collection's exported bundle off the UI thread, then tells the callback. The
     * callback gets the collection, not the Bundle returned by doInBackground, and re-reads the
     * bundle from it.
     */
    private static class LaunchVideoHighlightTask extends AsyncTask<Void, Void, Bundle> {

        private IAsyncTaskCallBack<GalleryCollection> mCallBack = null;
        private CollectionManager<? extends AlbumCollection> mCollectionMgr = null;
        private GalleryCollection mCollection = null;

        public LaunchVideoHighlightTask(Context context, GalleryCollection collection, CollectionManager<? extends AlbumCollection> collectionMgr, IAsyncTaskCallBack<GalleryCollection> callBack) {
            mCollectionMgr = collectionMgr;
            mCollection = collection;
            mCallBack = callBack;
        }

        @Override
        protected void onPreExecute() {
            if (mCallBack != null) {
                mCallBack.onPreExecute();
            }
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            // Skips the export and yields null when there is no collection manager or the task was
            // cancelled before it started.
            return (mCollectionMgr != null && !isCancelled()) ? mCollection.getExportedBundle(mCollectionMgr) : null;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][EventsScene][LaunchVideoHighlightTask]: onPostExecute");
            if (mCallBack != null) {
                mCallBack.onPostExecute(mCollection);
            }
        }

        @Override
        protected void onCancelled() {
            if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][EventsScene][LaunchVideoHighlightTask]: onCancelled");
            if (mCallBack != null) {
                mCallBack.onCancelled();
            }
        }
    }

    /**
     * Turns task events into UI steps on the scene: it posts message 20038 before the work and
     * removes that message and the progress display when the task ends or is cancelled.
     */
    private class LaunchVideoHighlightCallBack implements IAsyncTaskCallBack<GalleryCollection> {

        @Override
        public void onPreExecute() {
            onPostMessage(20038, null, 300);
        }

        @Override
        public void onPostExecute(GalleryCollection collection) {
            onRemoveMessage(20038);
            onEnableProgressLoading(false);
            if (collection != null) {
                // The manager is passed as null here, so if the collection still has no exported
                // bundle, launchVideoHighlightActivity does nothing instead of starting another
                // task.
                launchVideoHighlightActivity(collection.getExportedBundle(), collection, null);
            }
        }

        @Override
        public void onCancelled() {
        	onRemoveMessage(20038);
            onEnableProgressLoading(false);
        }

    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.ALBUM_LAYER, "Timeline_Events");
    }

    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        ISceneAnimation anim = new animationSetEvent((ViewGroup)mMainView);
        return anim;
    }

    @Override
    public TimelineView onCreateScene() {
        TimelineView v = super.onCreateScene();
        // Row separators react to long press, which onViewLongPressed uses for date editing. The
        // video-highlight item is turned on only when zero editing is enabled for the activity and
        // China customization is off.
        if (mLayoutManager !=null) {
            mLayoutManager.setEnableLongPressSeparator(true);
            Activity act = null;
            if (mSceneControl != null) act = mSceneControl.activityReference();
            if(!CustFeatureItem.enableChinaSenseCustomization() && CustFeatureItem.enableZeroEditing(act)){
            	mLayoutManager.setEnableVHItem(true);
		    }
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tips are shown only when a foreground scene exists; onSendToForeground shows them
        // without this check.
        if( mSceneControl != null 
        		&& mSceneControl.getForegroundScene() != null) {
            showDialogFirstLaunchTips();
        }
    }

    @Override
    public void onSendToForeground(Bundle bundleSend) {
        super.onSendToForeground(bundleSend);
        showDialogFirstLaunchTips();
    }

    @Override
    protected int getCacheSetIdForGifPreview() {
        // Stays -1 when no activity is available; otherwise portrait orientation picks 139 and any
        // other orientation picks 141.
        int cacheSetID = -1;
        Activity act = mSceneControl.activityReference();
        if (act != null){
            if(Configuration.ORIENTATION_PORTRAIT == act.getResources().getConfiguration().orientation){
                cacheSetID = 139;
            }else{
                cacheSetID = 141;
            }
        }
        return cacheSetID;
    }

    private final static String TAG = "EventsScene";
    @Override
    public String sceneIdentity() {
        return TAG;
    }

    @Override
    public String getNextScene() {
        return "YearScene";
    }

    @Override
    public String getPreviousScene() {
        return "GridScene";
    }

    @Override
    public String adapterIdentity() {
        return TAG+"Adapter";
    }

    @Override
    public int getGroupLevel() {
        // This level is also passed to requestUpdateCollectionName when a rename result comes
        // back.
        return 0;
    }

    @Override
    protected int pickerScene() {
        return 8388608;
    }

    @Override
    protected TimelineAdapter doCreateAdapter(Activity activity) {
        Log.d(TAG, "[HTCAlbum]["+sceneIdentity()+"][doCreateAdapter]: ");
        // Each new adapter records scroll positions through this scene, so rows and adapter share
        // mScrollPosRecorder.
        EventsAdapter adapter = new EventsAdapter(
                activity, 
                getHandler(), 
                getAdapterServiceType(), 
                getAdapterMediaType(), 
                mSceneBundle, 
                getFragmentCollectionManager());
        adapter.setScrollPosRecorder(this);
        return adapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request 5220 returns OK after a collection rename; the manager is then asked to refresh
        // names at this scene's group level, with network access allowed.
        if (5220 == requestCode) {
            if(Activity.RESULT_OK==resultCode){
                CollectionManager<?> mgr = getFragmentCollectionManager();
                if(null!=mgr){
                    Bundle mgrDataBundle = new Bundle();
                    mgrDataBundle.putBoolean("key_boolean_allow_network_access", true);
                    mgr.requestUpdateCollectionName(getGroupLevel(), mgrDataBundle);
                    Log.d(TAG, "[onActivityResult] requestUpdateCollectionName");
                }
            }
        } else  if (5224 == requestCode) {
            // Request 5224 matches the code used by onViewLongPressed. Result code 3 or a cancel
            // only logs, and the adapter is left untouched.
            final int kResultFail = 3;
            if ((kResultFail == resultCode)
                || (Activity.RESULT_CANCELED == resultCode)) {
                Log.d2(TAG, "[EditDateFlow][onActivityResult] Pick future date or User Cancel. isSuccess = ",
                    resultCode, ", requestCode = ", requestCode);
            } else {
                final TimelineAdapter adapter = mAdapter;
                final String kRemovedCollectionID = (null == resultData) 
                    ? null : resultData.getStringExtra("key_edit_date_result_collection_id");
                final String kRemovedCollectionType = (null == resultData)
                    ? null : resultData.getStringExtra("key_edit_date_result_collection_type");
                if (null != adapter) {
                    // An item is removed only on RESULT_OK with both the id and the type extras
                    // present. Any other non-failing result still marks the data as changed and
                    // clears the intermediate bundle.
                    if ((Activity.RESULT_OK == resultCode) && (null != kRemovedCollectionID) && (null != kRemovedCollectionType)) {
                        adapter.removeItem(kRemovedCollectionType, kRemovedCollectionID);
                        adapter.notifyDataSetChanged();
                    }
                    adapter.setObservedDataChange();
                    adapter.setIntermediateDataBundle(null);
                }
                Log.d2(TAG, "[EditDateFlow][onActivityResult] isSuccess = ", resultCode,
                    ", removedCollectionID = ", kRemovedCollectionID,
                    ", isNull(adapter) = ", ( (null == adapter) ? true : false) );
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    public ILayoutBinder onCreateViewItem(int layoutId, int direction) {
        ILayoutBinder item = new TimelineItemEventRow(
                mSceneControl.activityReference(),
                this, 
                mLayoutManager, 
                mCacheManager);
        ((TimelineItemEventRow)item).setScrollPosRecorder(this);
        ((TimelineItemEventRow)item).setStickyMenuCallback(mStickyMenuCallback);
        return item;
    }

    /**
     * Per-scene store of scroll positions keyed by timeline id; the adapter and each event row
     * reach it through the ITimelineScrollPosRecorder methods below.
     */
    private TimelineScrollPosRecorder mScrollPosRecorder = new TimelineScrollPosRecorder();
    @Override
    public void removeRecord(String timelineId) {
        mScrollPosRecorder.removeRecord(timelineId);
    }

    @Override
    public void resetRecords() {
        TimelineView v = mMainView;
        TimelineAdapter adapter = mAdapter;
        // Keeps records only for rows on screen: their ids are gathered and passed to reset. With
        // rows 3 to 7 visible the list is sized for 5 ids, and rows or ids that are null are
        // skipped.
        if (v != null && adapter != null) {
            Integer firstVisibleIdx = v.getFirstVisiblePosition();
            Integer lastVisibleIdx = v.getLastVisiblePosition();
            Integer idx;
            TimelineCollection c;
            String timelineId;
            ArrayList<String> visibleTimelineIds = new ArrayList<String>(lastVisibleIdx-firstVisibleIdx+1);
            for (idx = firstVisibleIdx; idx <= lastVisibleIdx; idx++) {
                c = adapter.getItem(idx);
                if (c != null) {
                    timelineId = c.getId();
                    if (timelineId != null) {
                        visibleTimelineIds.add(timelineId);
                    }
                }
            }
            mScrollPosRecorder.reset(visibleTimelineIds);
        }
    }

    @Override
    public TimelineScrollPosRecorder.ScrollPosRecord getScrollPosRecord(String timelineId) {
        return mScrollPosRecorder.getScrollPosRecord(timelineId);
    }

    @Override
    public void setScrollPosRecord(String timelineId, int x, int y) {
        mScrollPosRecorder.setScrollPosRecord(timelineId, x, y);
    }

    @Override
    public void onPause() {
        if (mLaunchVideoHighlightTask != null) {
            mLaunchVideoHighlightTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onViewSelected(int itemIndex, int subItemsIndex, int actionId) {
        TimelineAdapter adapter = mAdapter;
        if (adapter == null) return;
        TimelineCollection anAlbum = adapter.getItem(itemIndex);
        if (anAlbum == null) return;
        // The index is saved before dispatch, whichever action follows.
        mItemSelected = itemIndex;  // save selected
        // Action 4 opens the tapped media and action 6 opens a video highlight using the adapter's
        // manager. Action 5 opens the thumbnail scene with the tapped cover noted as the last
        // viewed item, and any other action opens the thumbnail scene directly.
        if (actionId == 4){
            onViewMediaContent(subItemsIndex, anAlbum);
        } else if( actionId == 6){
            launchVideoHighlightActivity(anAlbum.getExportedBundle(), anAlbum,
                    adapter.getCollectionManager());
        } else if( actionId == 5) {
            Bundle bundleTo = getBundleForNextFragment(anAlbum);
            CoverMedia targetImg = getSubMediaAt(subItemsIndex, anAlbum);
            if (targetImg != null){
                onLastViewItemUpdate(bundleTo, subItemsIndex, targetImg.getDataPath(), targetImg.getSortBase());
            }
            gotoFragment(bundleTo, getThumbnailSceneId(), false);
        } else {
            Bundle bundleTo = getBundleForNextFragment(anAlbum);
            gotoFragment(bundleTo, getThumbnailSceneId(), false);
        }
    }

    private void launchVideoHighlightActivity(Bundle exportBundle, 
            GalleryCollection anAlbum,
            CollectionManager<? extends AlbumCollection> collectionMgr) {
        if (mSceneControl == null) return;
        Activity activity = mSceneControl.activityReference();
        if (activity == null) return;

        // With a bundle the player launches at once. Without one, a task builds it first, but only
        // if a collection and manager are given and no other task is still running.
        if ( exportBundle != null) {
            if(Constants.DEBUG) Log.d(TAG,"[HTCAlbum]["+sceneIdentity()+"]launch VideoHighlightActivity");
            ZeroEditingPreviewPlayerHelper.launchVideoHighlightActivity(
                    activity, activity.getResources().getConfiguration().orientation, anAlbum);
        } else {
            if (anAlbum != null && collectionMgr != null
                    && (mLaunchVideoHighlightTask== null 
                    || mLaunchVideoHighlightTask.getStatus() == AsyncTask.Status.FINISHED
                    || mLaunchVideoHighlightTask.isCancelled())) {
                mLaunchVideoHighlightTask = new LaunchVideoHighlightTask(
                        activity, anAlbum, collectionMgr,
                        new LaunchVideoHighlightCallBack());
                mLaunchVideoHighlightTask.execute();
            }
        }

    }

    @Override
    public void onViewLongPressed(int itemIndex, int subItemsIndex, int actionId) {
        TimelineAdapter adapter = mAdapter;
        Activity activity = (null == mSceneControl) ? null : mSceneControl.activityReference();
        if ((null != adapter) && (null != activity)) {
            // Only action 2 starts date editing; its result comes back to onActivityResult under
            // 5224.
            if (2 == actionId) {
                final TimelineCollection kAlbum = adapter.getItem(itemIndex);
                if (null == kAlbum) {
                    Log.d2(TAG, "[EditDateFlow][onViewLongPressed] isNull(activity) = ", ( (null == activity) ? true : false),
                        ", isNull(anAlbum) = ", ( (null == kAlbum) ? true : false) );
                } else {
                    EditDateActivity.launch(activity, kAlbum, 5224);
                }
            }
        } else {
            Log.w2(TAG, "[onViewLongPressed] isNull(adapter) = ", ( (null == adapter) ? true : false),
                ", isNull(activity) = ", ( (null == activity) ? true : false) );
        }
    }

    private void onViewMediaContent(int subItemsIndex, TimelineCollection c) {
        if (mSceneControl == null || c == null) return;
        Activity activity = mSceneControl.activityReference();
        if (activity == null) return;

        CoverMedia targetImg = getSubMediaAt(subItemsIndex, c);
        if (targetImg == null) return;
        // If the media supports DLNA and a DLNA session is already playing, the media goes to the
        // running renderer instead of opening locally.
        if (targetImg.supportDLNA() && DLNAHelper.isDLNAPlaying(activity.getApplicationContext())) {
            String DMR = DLNAHelper.getRunningDMR(activity.getApplicationContext());
            onDMRChanged(activity, DMR, targetImg, c);
        } else {
            Bundle bundleTo = getBundleForNextFragment(
                    targetImg.Id(), targetImg.getDataPath(),
                    subItemsIndex, c 
            );
            if(bundleTo== null) return;
            // When playVideo returns false, the media is shown as an image in fullscreen.
            if (!MenuManager.playVideo(activity, targetImg, c.getImageList(), c, bundleTo )) {
                playImage(targetImg,bundleTo);
            }
        }
    }

    private void playImage(GalleryMedia targetImg, Bundle bundleTo){
        // Corrupted media is ignored, so nothing opens.
        if (null != targetImg && !targetImg.isCorrupted()) {
            if (bundleTo != null) {
                bundleTo.putParcelable("key_source_image", targetImg);
            }
            gotoFragment(bundleTo, "TimelineFullscreenScene", false);
        }
    }
    
    private Bundle getBundleForNextFragment(long id, String path, int subItemsIndex, GalleryCollection c) {
        if (c == null) return null;
        Bundle bundleTo = new Bundle();
        bundleTo.putLong("itemID", id);
        bundleTo.putString("itemfullpath", path);
        // The sub-item index is stored three times: as itemIndex, as index_id and, as a string,
        // under position.
        bundleTo.putInt("itemIndex", subItemsIndex);
        bundleTo.putInt("index_id", subItemsIndex);
        bundleTo.putInt("collection_source", c.getSourceType());
        bundleTo.putString("folder_type", c.getType());
        bundleTo.putString("key_folder_name",c.getDisplayName());
        bundleTo.putString("key_bucket_id", c.getId());
        bundleTo.putString("position", Integer.toString(subItemsIndex));
        bundleTo.putString("from_scene", sceneIdentity());
        bundleTo.putParcelable( "collection_info", c );
        return bundleTo;
    }

    private void onDMRChanged(Activity activity, String DMR, GalleryMedia image, GalleryCollection c) {
        Bundle extra= new Bundle();
        extra.putString("key_string_dmc_launch_scene_id", sceneIdentity());
        DLNAHelper.doLaunchLocalDMC(activity, DMR, image, c, isForwardActivityResultToDMC(), extra);
        Log.d2(TAG, "[DMCFlow] sceneIdentity = ", sceneIdentity());
    }
    
    @Override
    protected CoverMedia getSubMediaAt(int subItemsIndex, TimelineCollection collection) {
        CoverMediaList coverList = collection.getCoverList();
        // A collection without a cover list yields null, and getThumbnailCount reports 0 for it.
        CoverMedia cm = (coverList != null) ? coverList.getMediaAt(subItemsIndex) : null;
        return cm;
    }

    @Override
    protected int getThumbnailCount(TimelineCollection collection) {
        CoverMediaList coverList = collection.getCoverList();
        return (coverList != null) ? coverList.getCount() : 0;
    }

    @Override
    protected TimelineCollection getFocusCollection(TimelineCollection collection) {
        return collection;
    }

    @Override
    public void getPlayList(int[] out_visibleRange, ArrayList<Integer> out_playlist) {
        // Fills the out-parameters with the media indexes mostly on screen, in random order, plus
        // the first and last visible media index. Nothing is written if the view, a 2-slot range
        // array or the list is missing.
        if ((mMainView == null) || (out_visibleRange == null || out_visibleRange.length < 2) || (out_playlist == null))
            return;
        final ArrayList<Integer> playlist = out_playlist;
        final float coveredThreshold = 0.7f;

        final int mainViewPaddingTop = mMainView.getPaddingTop();
        final int mainViewPaddingBottom = mMainView.getPaddingBottom();
        // Bottom edge of the visible area, that is the view height minus the bottom padding.
        final int mainViewH = mMainView.getHeight() - mainViewPaddingBottom;
        int firstVisibleZoeItemIdx = -1;
        int lastVisibleZoeItemIdx = -1;
        View view;
        int height, gapTop, gapBottom, thresholdH;
        int listItemIndex, mediaIndex, viewTop;
        final int listItemIndexEnd = mMainView.getLastVisiblePosition();
        for (listItemIndex = mMainView.getFirstVisiblePosition();
             listItemIndex <= listItemIndexEnd; listItemIndex++) {
            // Every row maps to the media cache index of its first item (sub-item 0).
            mediaIndex = mLayoutManager.convertToMediaCacheIndex(listItemIndex, 0);
            view = mMainView.getVisibleChildViewAt(mediaIndex);
            if (view == null) {
                Log.w(TAG, "[getPlayList] View item is null. index " + mediaIndex);
                continue;
            }
            height = getChildViewHeight(view);
            viewTop = getChildViewTop(view);
            // gapTop is how far the row reaches below the top padding, and gapBottom is how much
            // room is left under its top edge. For example, with height 200 the threshold is 140:
            // a row at top -50 (padding 0) has gapTop 150 and qualifies, while one at -70 has
            // gapTop 130 and does not.
            gapTop = viewTop + height - mainViewPaddingTop;
            gapBottom = mainViewH - viewTop;
            thresholdH = (int)(height * coveredThreshold);
            if ((gapTop > thresholdH) && (gapBottom > thresholdH)) {
                playlist.add(Integer.valueOf(mediaIndex));
            }
            // The first row whose bottom edge lies below the top padding is the first visible one;
            // the range stays -1 if no row qualifies.
            if ((gapTop > 0) && (firstVisibleZoeItemIdx == -1))
                firstVisibleZoeItemIdx = mediaIndex;
            // The last visible row is the highest index whose top edge lies above the bottom edge,
            // even if too little of it shows to play.
            if ((viewTop < mainViewH) && (lastVisibleZoeItemIdx == -1 || mediaIndex > lastVisibleZoeItemIdx))
                lastVisibleZoeItemIdx = mediaIndex;
        }
        // Shuffling gives the playback order of qualifying items a random order each call.
        Collections.shuffle(playlist);
        out_visibleRange[0] = firstVisibleZoeItemIdx;
        out_visibleRange[1] = lastVisibleZoeItemIdx;
    }

    @Override
    public boolean inThumbnailContainerInitialRange(int thumbContainerIndex, int layoutManagerFlag) {
        // Without a main view every container is treated as in the initial range.
        return (mMainView != null) ? 
            mMainView.inThumbnailContainerInitialRange(thumbContainerIndex, layoutManagerFlag) 
            : true;
    }

    @Override
    protected boolean enableDecodeHighLevel(int cacheIndex) {
        // High-level decoding runs only while the scroll state is 0 and the index is in the
        // visible range; without a view it is always allowed.
        return (mMainView != null) ? mMainView.getScrollState() == 0 
                && mMainView.inVisibleRange(cacheIndex) : true;
    }

    @Override
    protected int getMaxDecodeLevel() {
        return 5;
    }

    @Override
    protected int getMaxBitmapPoolSize() {
        // The bitmap pool covers the on-screen items plus the items of the extra scan pages.
        return getOnScreenItemSize() + getOutOfScreenItemSize();
    }

    private int getOutOfScreenItemSize() {
        // Scan pages beyond the one on screen. For example, with 3 pages, 30 on-screen items, 4
        // rows and CELL_COUNT 7, the result is (30 - 4 * 2) * 2 = 44; it is 0 with a single page
        // or no layout manager.
        final int kMaxOutOfScreenItemRow = getScanPageSize() - 1; // 1==on screen page
        if(kMaxOutOfScreenItemRow > 0 && mLayoutManager != null) {
            final int kMaxItemRow = getMaxItemRowSize();
            final int kOnScreenItemSize = getOnScreenItemSize();
            return (kOnScreenItemSize - (kMaxItemRow * (mLayoutManager.CELL_COUNT - 5))) 
                    * kMaxOutOfScreenItemRow;
        } else {
            return 0;
        }

    }
    
    @Override
    protected int getEnablePlayerMode(int actionID) {
        // Player mode 1 is returned whatever the action id.
        return 1;
    }
    
    @Override
    protected boolean isShowPrintStudioPage() {
        return CustFeatureItem.enablePrintStudio();
    }
    
    @Override
    protected void launchPrintStudio(Activity activity) {
        // The pick scene passed to print studio is this scene's pickerScene value.
        AlbumLauncher.launchPrintStudioWithMultiPickerInfo(
            activity, 
            "com.htc.intent.action.HTCALBUM_EVENT_PICK_MULTIPLE_ITEM", 
            pickerScene(), null, null, null, -1);
    }

    @Override
    protected void showMore(ControlButton<?> anchor) {
        // Adds a general-settings bubble to the menu anchor after the base items, when an anchor
        // is given.
        super.showMore(anchor);
        if( anchor != null) {
            anchor.addBubble(35, 0, R.string.gallery_general_settings);
        }
    }
    
}
