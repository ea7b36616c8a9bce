/*
 * Abstract base for timeline picker scenes that show event rows with cover thumbnails.
 * onEnterScene reads the launching intent's extras into fields: custom title data, preselected
 * URIs and conversion flags. doCreateAdapter reads the picker mode and the conversion media type
 * derived from it. Each row gets this scene as its scroll-position recorder, and the positions are
 * kept per collection id in a TimelineScrollPosRecorder. startConversion keeps one image processor
 * at a time. Its listener pauses the cache manager while processing, resumes it when the activity
 * is in the resumed state, and reports results or cancellation through hooks that subclasses
 * override. The processor's dialogs are dismissed on pause, and the processor is released on stop.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetEvent;
import com.htc.album.TabPluginDevice.timeline.ITimelineScrollPosRecorder;
import com.htc.album.TabPluginDevice.timeline.TimelineAdapter;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.album.TabPluginDevice.timeline.TimelineItemEventRow;
import com.htc.album.TabPluginDevice.timeline.TimelineScrollPosRecorder;
import com.htc.album.TabPluginDevice.timeline.TimelineView;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.util.IMediaCacheManager;
import com.htc.album.picker.PickerFolderHelper;
import com.htc.album.picker.PickerUtil;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.opensense2.album.util.CoverMediaList;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

import java.util.ArrayList;

public abstract class PickerEventItemBaseScene extends PickerTimelineBaseScene implements ITimelineScrollPosRecorder {

    private String mCustomizeTitleText = null;
    private boolean mDisableZoeConversion = false;
    private boolean mRequestNativeUri = false;
    /**
     * Replaced in getCustomizeData by the "preselect_uris" extra, so it becomes null when the
     * intent lacks that extra.
     */
    private ArrayList<Uri> mPreSelectedList = new ArrayList<Uri>();
    /**
     * At most one processor is held; startConversion and onStop release it before dropping the
     * reference.
     */
    private ImageProcessorManager mImageProcessor = null;

    private TimelineScrollPosRecorder mScrollPosRecorder = new TimelineScrollPosRecorder();
    private int mPickerMode = 0;
    /**
     * Stays 785 until doCreateAdapter derives it from the picker mode.
     */
    private int mZoeCovertedType = 785;
    private int mCustomize_string_id = 0;
    private String mCustomize_app_name = null;
    private boolean mIsFromExternal = false;

    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        return new animationSetEvent((ViewGroup) mMainView);
    }

    @Override
    public String sceneIdentity() {
        return "PickerEventItemBaseScene";
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume the tips appear only while a foreground scene exists; onSendToForeground shows
        // them without that check.
        if(mSceneControl != null && mSceneControl.getForegroundScene()  != null){
            showDialogFirstLaunchTips();
        }
    }

    @Override
    public void onSendToForeground(Bundle extra) {
        super.onSendToForeground(extra);
        showDialogFirstLaunchTips();
    }

    @Override
    public String getNextScene() {
        return "PickerYearScene";
    }

    @Override
    public String getPreviousScene() {
        String sceneName = null;
        if(mSceneControl == null)
            return sceneName;

        final Intent intent = mSceneControl.activityIntent();
        // A missing "picker_mode" counts as 0; multi-picker modes go back to the multi-item grid,
        // and all others go to the single-item grid.
        int pickerMode = intent.getIntExtra("picker_mode", 0);
        if (PickerUtil.isMultiPicker(pickerMode)) {
            sceneName = "PickerGridMultiItemScene";
        } else {
            sceneName = "PickerGridSingleItemScene";
        }

        return sceneName;
    }

    @Override
    public String adapterIdentity() {
        return "PickerEventsAdapter";
    }

    @Override
    public int getGroupLevel() {
        return 0;
    }

    @Override
    protected TimelineAdapter doCreateAdapter(Activity rootActivity) {
        Log.d("PickerEventItemBaseScene", "[PickerEventItemBaseScene][doCreateAdapter]: ");
        PickerEventsAdapter adapter = new PickerEventsAdapter(rootActivity, getHandler(), getAdapterServiceType(),
                getAdapterMediaType(), mSceneBundle, getFragmentCollectionManager());

        Intent intent = rootActivity.getIntent();
        // With no intent the method returns null, and mPickerMode and mZoeCovertedType keep their
        // earlier values.
        if (intent == null) {
            adapter = null;
        } else {
            mPickerMode = intent.getIntExtra("picker_mode", 0);
            mZoeCovertedType = PickerUtil.getMediaType(mPickerMode);
        }

        return adapter;
    }

    @Override
    public ILayoutBinder onCreateViewItem(int groupType, int layoutId) {
        Activity activity = mSceneControl.activityReference();

        TimelineItemEventRow view = new TimelineItemEventRow(activity, this, mLayoutManager, mCacheManager);
        // Each row reports scroll offsets back through setScrollPosRecord and reads them with
        // getScrollPosRecord.
        view.setScrollPosRecorder(this);
        view.setStickyMenuCallback(mStickyMenuCallback);
        return view;
    }

    @Override
    public void removeRecord(String collectionId) {
        mScrollPosRecorder.removeRecord(collectionId);
    }

    @Override
    public void resetRecords() {
        TimelineView v = mMainView;
        TimelineAdapter adapter = mAdapter;
        if (v == null || adapter == null)
            return;

        // The ids of the visible items are collected, e.g. positions 3 to 7 give a list with
        // capacity 5. Items or ids that are null are skipped before the recorder is reset with
        // these keys.
        int firstVisible = v.getFirstVisiblePosition();
        int lastVisible = v.getLastVisiblePosition();
        ArrayList<String> visibleItemKeys = new ArrayList<String>(lastVisible - firstVisible + 1);
        for (int i = firstVisible; i <= lastVisible; i++) {
            TimelineCollection item = adapter.getItem(i);
            if (item != null) {
                String key = item.getId();
                if (key != null)
                    visibleItemKeys.add(key);
            }
        }
        mScrollPosRecorder.reset(visibleItemKeys);
    }

    @Override
    public TimelineScrollPosRecorder.ScrollPosRecord getScrollPosRecord(String collectionId) {
        return mScrollPosRecorder.getScrollPosRecord(collectionId);
    }

    @Override
    public void setScrollPosRecord(String collectionId, int position, int offset) {
        mScrollPosRecorder.setScrollPosRecord(collectionId, position, offset);
    }

    @Override
    protected CoverMedia getSubMediaAt(int index, TimelineCollection collection) {
        CoverMedia cover = null;
        // A collection without a cover list yields no cover here and a thumbnail count of 0 below.
        CoverMediaList coverList = collection.getCoverList();
        if (coverList != null)
            cover = coverList.getMediaAt(index);
        return cover;
    }

    @Override
    protected int getThumbnailCount(TimelineCollection collection) {
        int cnt = 0;
        CoverMediaList coverList = collection.getCoverList();
        if (coverList != null)
            cnt = coverList.getCount();
        return cnt;
    }

    @Override
    public void onEnterScene(Bundle bundle) {
        super.onEnterScene(bundle);
        // Runs after the parent's onEnterScene so the intent extras are in the fields before any
        // title update reads them.
        getCustomizeData();
    }

    @Override
    public final String onUpdateActionBarTitle() {
        // Title order: explicit "title_text", then a string resource from the named package, then
        // the scene's default title.
        if (mCustomizeTitleText != null)
            return mCustomizeTitleText;

        if (mCustomize_string_id > 0 && mCustomize_app_name != null) {
            try {
                PackageManager pm = mSceneControl.activityReference().getPackageManager();
                Resources r = pm.getResourcesForApplication(mCustomize_app_name);
                return r.getString(mCustomize_string_id);
            } catch (Exception e) {
                Log.w("PickerEventItemBaseScene", "[onUpdateActionBarTitle] exception, string_id:" + mCustomize_string_id + " pkg name: " + mCustomize_app_name);
            }
        }

        return getSceneActionBarTitle();
    }

    /**
     * Loads every intent-driven option in one pass. With no scene control or intent, the fields
     * keep their defaults.
     */
    private void getCustomizeData() {
        if (mSceneControl == null) {
            return;
        }

        Intent intent = mSceneControl.activityIntent();
        if (null == intent) {
            return;
        }

        mCustomizeTitleText = intent.getStringExtra("title_text");
        mPreSelectedList = intent.getParcelableArrayListExtra("preselect_uris");
        mDisableZoeConversion = intent.getBooleanExtra("disable_zoe_conversion", false); // ZOE
        mRequestNativeUri = intent.getBooleanExtra("key_request_native_uri", false);
        mIsFromExternal = intent.getBooleanExtra("external_picker", false);
        mCustomize_string_id = intent.getIntExtra("customize_thumbnail_title_string_id", 0);
        mCustomize_app_name = intent.getStringExtra("customize_title_package_name");
        Log.d2("PickerEventItemBaseScene", "[getCustomizeData] mRequestNativeUri = ", mRequestNativeUri);
    }

    protected final boolean isDisableZoeConversion() {
        return mDisableZoeConversion;
    }

    protected final boolean isRequestNativeUri() {
        return mRequestNativeUri;
    }

    protected final ArrayList<Uri> getPreSelectedList() {
        return mPreSelectedList;
    }

    protected final int getPickMode() {
        return mPickerMode;
    }

    protected final int getZoeConvertType() {
        return mZoeCovertedType;
    }

    /**
     * Start a conversion process.
     */
    protected final void startConversion(Fragment fragment, final int requestCode, final Intent data, final int convertType) {
        // Any earlier processor is released first, even when convertType turns out to be unknown,
        // which then leaves no processor.
        if (mImageProcessor != null) {
            mImageProcessor.release();
            mImageProcessor = null;
        }

        // Types 1, 2 and 0 select the Zoe, online and plain processors; each listener carries the
        // type back to onConversionResult.
        if (convertType == 1) {
            mImageProcessor = new ZoeImageProcessorManager(fragment,
                    new ImageProcessListener(convertType));
        } else if (convertType == 2) {
            mImageProcessor = new OnlineImageProcessorManager(fragment,
                    new ImageProcessListener(convertType));
        } else if (convertType == 0) {
            mImageProcessor = new ImageProcessorManager(fragment,
                    new ImageProcessListener(convertType));
        } else {
            Log.d("PickerEventItemBaseScene", "[PickerEventItemBaseScene][startConversion]: no this convert option");
            return;
        }
        mImageProcessor.startProcessing(requestCode, data);
    }

    /**
     * Empty hooks for subclasses; the listener calls them when a conversion finishes or is
     * cancelled.
     */
    protected void onConversionResult(Intent resultIntent, Intent sourceIntent, int resultCode, int convertType) {
    }

    protected void onCancelConversion() {
    }

    @Override
    public boolean onCreateFragmentDialog(int id, Bundle options) {
        boolean handled = false;
        // The processor handles the dialog first and gets null instead of the options; the parent
        // is consulted only if the processor did not handle it.
        if (mImageProcessor != null)
            handled = mImageProcessor.onCreateFragmentDialog(id, null);
        return handled ? handled : super.onCreateFragmentDialog(id, options);
    }

    @Override
    public boolean onDismissFragmentDialog(int id) {
        boolean handled = false;
        if (mImageProcessor != null) {
            handled = mImageProcessor.onDismissFragmentDialog(id);
        }
        return handled ? handled : super.onDismissFragmentDialog(id);
    }

    @Override
    public void onPause() {
        // Pausing dismisses a running dialog but keeps the processor; it is released in onStop.
        if (mImageProcessor != null)
            mImageProcessor.dismissRunningDialogFragment();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mImageProcessor != null) {
            mImageProcessor.release();
            mImageProcessor = null;
        }
        super.onStop();
    }

    @Override
    public boolean inThumbnailContainerInitialRange(int dataIndex, int groupIndex) {
        // Defaults to true when there is no main view.
        boolean inRange = true;
        if (mMainView != null)
            inRange = mMainView.inThumbnailContainerInitialRange(dataIndex, groupIndex);
        return inRange;
    }

    @Override
    protected boolean enableDecodeHighLevel(int dataIndex) {
        boolean enable = true;
        // high level decoding only while the view is idle (scroll state 0) and the item is visible
        if (mMainView != null) {
            if (mMainView.getScrollState() != 0
                    || !mMainView.inVisibleRange(dataIndex)) {
                enable = false;
            }
        }
        return enable;
    }

    @Override
    protected int getMaxDecodeLevel() {
        return 5;
    }

    @Override
    protected int getMaxBitmapPoolSize() {
        // The bitmap pool holds the on-screen items plus the extra rows scanned beyond the screen.
        return getOnScreenItemSize() + getOutOfScreenItemSize();
    }

    @Override
    protected int getMaxItemRowSize() {
        return 5;
    }

    private int getOutOfScreenItemSize() {
        // Example: a scan page size of 3 gives 2 pages. With 40 on-screen items, 5 per row and
        // CELL_COUNT 7, that is 2 × (40 − 5 × 2) = 60. The result is 0 when the page size is 1 or
        // less, or when there is no layout manager.
        int pageSize = getScanPageSize() - 1;
        int outOfScreenItemRows = pageSize > 0 && mLayoutManager != null ?
                pageSize * (getOnScreenItemSize() - getMaxItemRowSize() * (mLayoutManager.CELL_COUNT - 5)) : 0;
        return outOfScreenItemRows;
    }


    protected void onMoreViewSelected(int groupIndex, int moreViewIndex) {

        TimelineAdapter adapter = mAdapter;
        if (adapter == null)
            return;

        TimelineCollection collection = adapter.getItem(groupIndex);
        // The bundle is filled only when the tapped cover exists. Selection is still passed on
        // with an empty bundle, or with a null collection.
        Bundle bd = new Bundle();
        if (collection != null) {

            CoverMedia targetImg = getSubMediaAt(moreViewIndex, collection);
            if (targetImg != null) {
                onLastViewItemUpdate(bd, moreViewIndex, targetImg.getDataPath(), targetImg.getSortBase());
            }
        }
        PickerFolderHelper.onItemSelected(mSceneControl, collection, bd);
    }

    protected abstract IndicatorImage.INDICATOR_MODE getSceneIndicatorMode();



    /**
     * Ties the processor's callbacks to this scene's cache manager and conversion hooks,
     * remembering which convert type started it.
     */
    private final class ImageProcessListener implements ImageProcessorManager.OnImageProcessListener {
        int mConvertType;

        public ImageProcessListener(int convertType) {
            this.mConvertType = convertType;
        }

        @Override
        public void OnProcessBegin() {
            // The field is read into a local once, so the null check and the call see the same
            // object.
            final IMediaCacheManager cacheMgr = mCacheManager;
            if (null != cacheMgr)
                cacheMgr.pause();
        }

        private void resumeCacheManagerIfNecessary() {
            // Each end and cancel path calls this to undo the pause from OnProcessBegin.
            final IMediaCacheManager cacheMgr = mCacheManager;
            final ISceneDisplayControl sceneContorl = mSceneControl;
            // lifecycle state 3: activity resumed
            if (null != cacheMgr && null != sceneContorl && 3 == sceneContorl.activityLifeCycle()) {
                cacheMgr.resume();
            }
        }

        @Override
        public void OnProcessEnd(ImageProcessorManager processorMgr) {
            resumeCacheManagerIfNecessary();
            // The cache is resumed even when there is no manager, but the result hook is skipped.
            if (processorMgr == null) {
                Log.d("PickerEventItemBaseScene", "[PickerEventItemBaseScene][OnProcessEnd]: processorMgr null");
                return;
            }
            onConversionResult(processorMgr.getResult(), processorMgr.getSource(), processorMgr.getResultCode(), mConvertType);
        }

        @Override
        public void OnCancelPirorProcess() {
            // A cancelled earlier process only resumes the cache; it does not call
            // onCancelConversion.
            resumeCacheManagerIfNecessary();
        }

        @Override
        public void OnCancelProcessing() {
            // Cancelling resumes the cache first, then tells the subclass through
            // onCancelConversion.
            resumeCacheManagerIfNecessary();
            onCancelConversion();
        }

    }
}
