/*
 * Shows the photos of one place collection in a grid, lets the user choose which photos belong to
 * the place and pick a new place name, then writes the choice to the place cache database.
 * onCreate reads the collection from the intent and builds the views. CollectionExpander delivers
 * the collection's media through onExpandResultUpdated, which rebuilds the photo list and adapter
 * and posts MSG_ON_EXPAND_RESULT so handleMessage attaches the adapter and shows the grid. Scroll
 * changes drive BitmapLoader cover requests, while mSelectedPhotoCount tracks the selected flags
 * and drives the footer and change-place button. Save runs SaveUncachedPlaceTask, which updates,
 * deletes or inserts rows depending on mIsPoiNameAlreadyReady and mIsNewPoiNameSet.
 */
package com.htc.album.mapview.locationtab;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.htc.album.mapview.BaseActivity;
import com.htc.album.mapview.CollectionExpander;
import com.htc.album.mapview.util.Logger;
import com.htc.album.mapview.util.ParameterUtil;
import com.htc.album.mapview.widget.LocationGridView;
import com.htc.albummapview.R;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterTextButton;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcOverlapLayout;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as its own Handler callback for the expansion message, its own grid click listener and its
 * own CollectionExpander callback.
 */
public class EditPlaceActivity extends BaseActivity implements Handler.Callback, AdapterView.OnItemClickListener, CollectionExpander.ExpandResultWrapperCallback {

    private static final String TAG = EditPlaceActivity.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult when ChoosePlaceActivity is opened.
     */
    private static final int REQUEST_CODE_CHANGE_PLACE = 9000;
    private static final int MENU_ITEM_ID_SELECT_ALL = 1000;
    private static final int MENU_ITEM_ID_DESELECT_ALL = 1001;
    /**
     * Message sent by onExpandResultUpdated and handled in handleMessage.
     */
    private static final int MSG_ON_EXPAND_RESULT = 10000;

    private LocationGridView mGridView;
    private HtcListItem mChangePlaceButton;

    private HtcFooterTextButton mSaveButton;
    private ActionBarContainer mActionBarContainer;
    private HtcListView mChangePlaceButtonFrame;
    private HtcListItem2LineText mCurrentPoiName;

    /**
     * Each PhotoInfo's selected flag is the selection state. The list is replaced as a whole in
     * onExpandResultUpdated, so the adapter must be rebuilt with the new reference. Copy-on-write
     * iteration gives the background save task a stable snapshot.
     */
    private List<PhotoInfo> mPhotoInfoList = new CopyOnWriteArrayList<PhotoInfo>();
    private PlacePhotoAdapter mAdapter;

    private CollectionExpander mCollectionExpander;

    private BitmapLoader mBitmapLoader;

    private Collection mCollection;

    private Handler mUiHandler;

    /**
     * Read from the collection's "is_poi_set" extra; decides whether saving updates or deletes
     * existing rows or inserts new ones.
     */
    private boolean mIsPoiNameAlreadyReady = false;
    /**
     * Stays null until ChoosePlaceActivity returns a place.
     */
    private NearbyPlace mUpdatedNearbyPlace;
    /**
     * Set once ChoosePlaceActivity returns a place with both a non-empty name and a non-empty id.
     */
    private boolean mIsNewPoiNameSet = false;
    /**
     * Kept in step with the selected flags by incremental changes on taps and by full resets for
     * select all, deselect all and new expansion results.
     */
    private int mSelectedPhotoCount = 0;

    /**
     * Last visible window handed to BitmapLoader; resetting it forces the next onScroll to request
     * covers again.
     */
    private DecodeIndexRange mDecodeIndexRange = new DecodeIndexRange();
    /**
     * Scratch range filled on every onScroll so it can be compared with mDecodeIndexRange without
     * touching it.
     */
    private DecodeIndexRange mNewDecodeIndexRange = new DecodeIndexRange();

    /**
     * Square thumbnail size passed to every DecodePhotoInfo built from the expansion result.
     */
    private int mThumbnailItemWidth;
    private int mThumbnailItemHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is bound to the thread running onCreate, so handleMessage runs there.
        mUiHandler = new Handler(this);
        setContentView(R.layout.common_albummapview_edit_place);
        HtcOverlapLayout view = (HtcOverlapLayout) findViewById(R.id.frame);
        view.setInsetStatusBar(true);

        // The caller must put the collection under "collection_data"; its bundle extra is read
        // right away.
        mCollection = getIntent().getParcelableExtra("collection_data");
        mIsPoiNameAlreadyReady = mCollection.getBundleExtra().getBoolean("is_poi_set");

        Logger.logD(TAG, "place name:" + mCollection.getName());
        Logger.logD(TAG, "place source:" + mCollection.getSourceType());
        Logger.logD(TAG, "place type:" + mCollection.getCollectionType());
        Logger.logD(TAG, "place level:" + mCollection.getLevel());
        Logger.logD(TAG, "is place name already:" + mIsPoiNameAlreadyReady);
        Logger.logD(TAG, "is user local added:" + mCollection.getBundleExtra().getBoolean("user_local_added"));

        mGridView = (LocationGridView) findViewById(R.id.edit_grid_view);
        mGridView.setMode(2);
        mGridView.setFastScrollEnabled(true);
        mGridView.setOnItemClickListener(this);
        // Hidden until the first expansion result is attached in handleMessage.
        mGridView.setVisibility(View.GONE);
        mGridView.setNumColumns(getResources().getInteger(R.integer.albummapview_place_candidate_list_column_number));
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires very often, so the new window is compared first and work happens
                // only when the first position or visible count changes.
                mNewDecodeIndexRange.updateRange(firstVisibleItem, visibleItemCount);
                if (!mNewDecodeIndexRange.equals(mDecodeIndexRange)) {
                    mDecodeIndexRange.updateRange(firstVisibleItem, visibleItemCount);
                    // The loader gets the new range, drops pending requests, and only the
                    // now-visible positions are queued.
                    mBitmapLoader.setDecodeIndexRange(mDecodeIndexRange);
                    mBitmapLoader.resetRequestBitmap();
                    requestCovers(firstVisibleItem, visibleItemCount);
                }
            }
        });

        // The change-place views must exist before initFooterButtons, because its
        // updateSaveButtonState call enables or disables them.
        initChangePoiButtonPart();
        initFooterButtons();
        // Thumbnail size has to be known before expansion results are converted into
        // DecodePhotoInfo objects.
        updateThumbnailItemWidthAndHeight();

        // Wraps the still-empty list and is not attached to the grid; handleMessage attaches the
        // adapter rebuilt in onExpandResultUpdated.
        mAdapter = new PlacePhotoAdapter(this, mPhotoInfoList);
        mBitmapLoader = new BitmapLoader(mGridView);
        mCollectionExpander = new CollectionExpander(this, mCollection, this);
        // Has an effect only if initActionBar has already stored mActionBarContainer.
        showProgressOnActionBar();
    }

    private void requestCovers(int firstVisibleItem, int visibleItemCount) {
        DecodePhotoInfo[] decodePhotoInfoArray = prepareDecodePhotoInfoArray(firstVisibleItem, visibleItemCount);
        for (DecodePhotoInfo decodePhotoInfo : decodePhotoInfoArray) {
            onBitmapRequested(decodePhotoInfo);
        }
    }

    /**
     * Fills a 2×visibleItemCount array: the first half holds the stored EXIF-requesting infos, the
     * second half copies with EXIF turned off, so every EXIF request is queued before any non-EXIF
     * one. For example first=6, visible=4 and 8 photos fill slots 0,1 and 4,5 for positions 6 and
     * 7, leaving slots 2,3,6,7 null.
     */
    private DecodePhotoInfo[] prepareDecodePhotoInfoArray(int firstVisibleItem, int visibleItemCount) {
        List<PhotoInfo> photoInfoList = mPhotoInfoList;
        DecodePhotoInfo[] decodePhotoInfoArray = new DecodePhotoInfo[visibleItemCount * 2];
        for (int index = 0; index < visibleItemCount; index++) {
            int position = firstVisibleItem + index;
            if (position < photoInfoList.size()) {
                DecodePhotoInfo exifDecodePhotoInfo = photoInfoList.get(position).getDecodeInfo();
                // A copy is made so turning EXIF off does not change the info kept in the
                // PhotoInfo.
                DecodePhotoInfo nonExifDecodePhotoInfo = new DecodePhotoInfo(photoInfoList.get(position).getDecodeInfo());
                nonExifDecodePhotoInfo.requestExif(false);

                decodePhotoInfoArray[index] = exifDecodePhotoInfo;
                decodePhotoInfoArray[index + visibleItemCount] = nonExifDecodePhotoInfo;
            }
        }
        return decodePhotoInfoArray;
    }

    /**
     * Sends the coordinates of the first selected photo in list order as a location hint; with no
     * photo selected none are sent, though the button is disabled at zero selected.
     */
    private void onChangePoiButtonClick() {
        Intent i = new Intent(this, ChoosePlaceActivity.class);
        i.putExtra("collection_data", mCollection);
        for (PhotoInfo photoInfo : mPhotoInfoList) {
            if (photoInfo.isSelected()) {
                i.putExtra("Loc_latitude", photoInfo.getLatitude());
                i.putExtra("Loc_longitude", photoInfo.getLongitude());
                break;
            }
        }
        startActivityForResult(i, REQUEST_CODE_CHANGE_PLACE);
    }

    /**
     * Uses widthPixels in portrait and heightPixels in landscape, so the size comes from the same
     * display side in both orientations. Example: 1080 px with a 12 px gap gives (1080 - 24) / 3 =
     * 352 px square.
     */
    private void updateThumbnailItemWidthAndHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Configuration config = getResources().getConfiguration();
        int gridViewGap = ParameterUtil.getGridViewGap(this);
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mThumbnailItemWidth = (metrics.widthPixels - (gridViewGap * 2)) / 3;
        } else {
            mThumbnailItemWidth = (metrics.heightPixels - (gridViewGap * 2)) / 3;
        }
        mThumbnailItemHeight = mThumbnailItemWidth;
        Logger.logD(TAG, "thumbnail width:" + mThumbnailItemWidth);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared; clearing first keeps items from piling up.
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        MenuItem selectAllMenuItem = menu.add(Menu.NONE, MENU_ITEM_ID_SELECT_ALL, Menu.NONE, R.string.albummapview_comm_select_all);
        selectAllMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        disableSelectAllItemIfAllPhotoSelected(selectAllMenuItem);

        MenuItem deselectAllMenuItem = menu.add(Menu.NONE, MENU_ITEM_ID_DESELECT_ALL, 1, R.string.albummapview_comm_deselect_all);
        deselectAllMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        disableDeselectAllItemIfNoPhotoSelected(deselectAllMenuItem);
        return true;
    }

    /**
     * Enables the item on the first unselected photo found; an empty list or all-selected list
     * leaves it disabled.
     */
    private void disableSelectAllItemIfAllPhotoSelected(MenuItem selectAllMenuItem) {
        for (PhotoInfo photoInfo : mPhotoInfoList) {
            if (!photoInfo.isSelected()) {
                selectAllMenuItem.setEnabled(true);
                return;
            }
        }
        selectAllMenuItem.setEnabled(false);
    }

    /**
     * Enables the item on the first selected photo found; an empty list or no selection leaves it
     * disabled.
     */
    private void disableDeselectAllItemIfNoPhotoSelected(MenuItem deselectAllMenuItem) {
        for (PhotoInfo photoInfo : mPhotoInfoList) {
            if (photoInfo.isSelected()) {
                deselectAllMenuItem.setEnabled(true);
                return;
            }
        }
        deselectAllMenuItem.setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_ID_SELECT_ALL:
                // Only unselected photos are toggled, so every photo ends selected and the count
                // can be set to the list size.
                for (PhotoInfo photoInfo : mPhotoInfoList) {
                    if (!photoInfo.isSelected()) {
                        photoInfo.togglePhoto();
                    }
                }
                mSelectedPhotoCount = mPhotoInfoList.size();
                updateSaveButtonState();
                // Redraws the cells so their select indicators match the new flags.
                mAdapter.notifyDataSetChanged();
                break;
            case MENU_ITEM_ID_DESELECT_ALL:
                // Only selected photos are toggled, so every photo ends unselected and the count
                // becomes zero.
                for (PhotoInfo photoInfo : mPhotoInfoList) {
                    if (photoInfo.isSelected()) {
                        photoInfo.togglePhoto();
                    }
                }
                mSelectedPhotoCount = 0;
                updateSaveButtonState();
                mAdapter.notifyDataSetChanged();
                break;
        }
        // Reports every menu item as handled.
        return true;
    }

    /**
     * Progress is shown while expansion runs and removed when the result is handled or the
     * activity pauses.
     */
    private void showProgressOnActionBar() {
        if (mActionBarContainer != null) {
            mActionBarContainer.setProgressVisibility(View.VISIBLE);
        }
    }

    private void dismissProgressOnActionBar() {
        if (mActionBarContainer != null) {
            mActionBarContainer.setProgressVisibility(View.GONE);
        }
    }

    private void initChangePoiButtonPart() {
        initChangePoiButton();
        initChangePoiButtonFrame();
    }

    /**
     * The button sits inside a list view with a one-item adapter, so taps arrive as item clicks
     * and are forwarded to onChangePoiButtonClick.
     */
    private void initChangePoiButtonFrame() {
        mChangePlaceButtonFrame = (HtcListView) findViewById(R.id.change_place_button_frame);
        ChangePoiButtonFrameAdapter adapter = new ChangePoiButtonFrameAdapter(mChangePlaceButton);
        mChangePlaceButtonFrame.enableAnimation(1, false);
        mChangePlaceButtonFrame.enableAnimation(2, false);
        mChangePlaceButtonFrame.enableAnimation(4, false);
        mChangePlaceButtonFrame.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onChangePoiButtonClick();
            }
        });
        mChangePlaceButtonFrame.setAdapter(adapter);
    }

    private void initFooterButtons() {
        initHtcFooter();
        initSaveFooterButton();
        initCancelFooterButton();

        // Sets the initial label and enabled states from the starting count of zero.
        updateSaveButtonState();
    }

    private void initHtcFooter() {
        HtcFooter htcFooter = (HtcFooter) findViewById(R.id.footer);
        htcFooter.setDividerEnabled(true);
        htcFooter.ReverseLandScapeSequence(true);
    }

    private void initSaveFooterButton() {
        mSaveButton = (HtcFooterTextButton) findViewById(R.id.save);
        mSaveButton.setText(getResources().getText(R.string.albummapview_comm_va_save));
        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled before the task starts so a second tap cannot launch another save.
                mSaveButton.setEnabled(false);
                new SaveUncachedPlaceTask(EditPlaceActivity.this).execute();
            }
        });
    }

    private void initCancelFooterButton() {
        HtcFooterTextButton cancelButton = (HtcFooterTextButton) findViewById(R.id.cancel);
        cancelButton.setText(getText(R.string.albummapview_comm_va_cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves without saving; the caller receives RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void initActionBar(ActionBarExt actionBarExt) {
        // mActionBarContainer may stay null here, which is why the progress helpers check it.
        if (actionBarExt != null) {
            mActionBarContainer = actionBarExt.getCustomContainer();
            if (mActionBarContainer != null) {
                initActionBarTitle();
                initBackUpButton();
            }
        }
    }

    private void initActionBarTitle() {
        ActionBarDropDown title = new ActionBarDropDown(this);
        title.setPrimaryText(R.string.albummapview_edit_place_title);
        mActionBarContainer.addCenterView(title);
    }

    private void initBackUpButton() {
        mActionBarContainer.setBackUpEnabled(true);
        mActionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initChangePoiButton() {
        mChangePlaceButton = new HtcListItem(this);
        mCurrentPoiName = new HtcListItem2LineText(this);
        // Shows the existing place name when one is set, otherwise a prompt to add a new place;
        // onActivityResult replaces it with the chosen name.
        mCurrentPoiName.setPrimaryText(mIsPoiNameAlreadyReady ? mCollection.getName() : getString(R.string.albummapview_add_new_place));
        mCurrentPoiName.setSecondaryText(R.string.albummapview_tap_to_edit_location);
        HtcListItemColorIcon changeButtonIcon = new HtcListItemColorIcon(this);
        changeButtonIcon.setColorIconImageResource(R.drawable.icon_btn_check_in_light);
        changeButtonIcon.setScaleType(ImageView.ScaleType.CENTER);
        mChangePlaceButton.setFirstComponentAlign(true);
        mChangePlaceButton.addView(changeButtonIcon);
        mChangePlaceButton.addView(mCurrentPoiName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBitmapLoader.onResume(this);
        // Resetting the range makes the next onScroll see a change and request covers again.
        mDecodeIndexRange.resetRange();
        mCollectionExpander.onResume();
    }

    @Override
    protected void onPause() {
        // Teardown runs in reverse of onResume before the superclass call.
        dismissProgressOnActionBar();
        mCollectionExpander.onPause();
        mBitmapLoader.onPause();
        super.onPause();
    }

    /**
     * Builds a fresh list instead of clearing the old one, so code still holding the old list is
     * not affected. Each photo gets its grid position as its index, and the count is set to the
     * full list size. The view work is posted to mUiHandler instead of being done here.
     */
    @Override
    public void onExpandResultUpdated(ArrayList<MediaObject> mediaObjectList) {
        mPhotoInfoList = new CopyOnWriteArrayList<PhotoInfo>();
        Logger.logD(TAG, "callback count: " + mediaObjectList.size());
        int index = 0;
        for (MediaObject mediaObject : mediaObjectList) {
            DecodePhotoInfo decodePhotoInfo = DecodePhotoInfo.convertMediaObject(mediaObject, mThumbnailItemWidth, mThumbnailItemHeight, index, false);
            mPhotoInfoList.add(new PhotoInfo(decodePhotoInfo));
            index++;
        }
        mAdapter = new PlacePhotoAdapter(this, mPhotoInfoList);
        mSelectedPhotoCount = mPhotoInfoList.size();
        mUiHandler.sendEmptyMessage(MSG_ON_EXPAND_RESULT);
    }

    @Override
    public Collection getCollectionForExpand(MediaManager mediaManager) {
        return mCollection;
    }


    /**
     * Attaches the adapter built from the latest expansion result, shows the grid and refreshes
     * the footer with the new count; every message is reported as handled.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_ON_EXPAND_RESULT:
                dismissProgressOnActionBar();
                mGridView.setAdapter(mAdapter);
                mGridView.setVisibility(View.VISIBLE);

                updateSaveButtonState();
                break;
        }
        return true;
    }

    /**
     * Label becomes "Save (n)". Zero selected disables everything; with a place name known or
     * newly chosen, all are enabled; otherwise the place can be changed but saving waits. Example:
     * 5 selected and no name yet gives "Save (5)" disabled with the change button enabled.
     */
    private void updateSaveButtonState() {
        mSaveButton.setText(getString(R.string.albummapview_comm_va_save) + " (" + mSelectedPhotoCount + ")");
        if (mSelectedPhotoCount == 0) {
            mChangePlaceButton.setEnabled(false);
            mChangePlaceButtonFrame.setEnabled(false);
            mSaveButton.setEnabled(false);
        } else if (mIsPoiNameAlreadyReady || mIsNewPoiNameSet) {
            mChangePlaceButton.setEnabled(true);
            mChangePlaceButtonFrame.setEnabled(true);
            mSaveButton.setEnabled(true);
        } else {
            mChangePlaceButton.setEnabled(true);
            mChangePlaceButtonFrame.setEnabled(true);
            mSaveButton.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without "new_nearby_place", or with an empty name or id, leaves the current
        // place and button state unchanged.
        if (resultCode == RESULT_OK && data != null) {
            mUpdatedNearbyPlace = data.getParcelableExtra("new_nearby_place");
            if (mUpdatedNearbyPlace != null) {
                if (!TextUtils.isEmpty(mUpdatedNearbyPlace.getPlaceName()) && !TextUtils.isEmpty(mUpdatedNearbyPlace.getPlaceId())) {
                    mIsNewPoiNameSet = true;
                    mCurrentPoiName.setPrimaryText(mUpdatedNearbyPlace.getPlaceName());
                    updateSaveButtonState();
                }
            }
        }
    }

    private void onBitmapRequested(DecodePhotoInfo decodePhotoInfo) {
        mBitmapLoader.requestCover(decodePhotoInfo);
    }

    /**
     * Cells without a ViewHolder tag are ignored. The indicator's current visibility decides the
     * new state; the photo flag and the count follow it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            Logger.logW(TAG, "tag in view is null");
            return;
        }
        ImageView selectIndicator = viewHolder.selectIndicator;
        boolean newSelectState = toggleSelectIndicator(selectIndicator);
        if (newSelectState) {
            togglePhotoChecked(position);
        } else {
            togglePhotoUnchecked(position);
        }
        updateSaveButtonState();
    }

    /**
     * Flips the indicator's visibility and returns true when the photo is now selected.
     */
    private boolean toggleSelectIndicator(ImageView selectIndicator) {
        final boolean isSelected = (selectIndicator.getVisibility() == View.VISIBLE);
        if (isSelected) {
            selectIndicator.setVisibility(View.GONE);
        } else {
            selectIndicator.setVisibility(View.VISIBLE);
        }
        return !isSelected;
    }

    /**
     * Counterpart of togglePhotoUnchecked; together they keep mSelectedPhotoCount moving by one
     * per tap.
     */
    private void togglePhotoChecked(int position) {
        mPhotoInfoList.get(position).togglePhoto();
        mSelectedPhotoCount++;
    }

    private void togglePhotoUnchecked(int position) {
        mPhotoInfoList.get(position).togglePhoto();
        mSelectedPhotoCount--;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces covers to be requested again on the next scroll callback after the layout
        // changes.
        mDecodeIndexRange.resetRange();
    }

    /**
     * Shows a progress dialog, writes to the place cache off the UI thread, then returns RESULT_OK
     * and closes. It reads the activity's fields directly.
     */
    class SaveUncachedPlaceTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;

        public SaveUncachedPlaceTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            HtcProgressDialogFragment.newInstance(R.string.albummapview_comm_st_updating).show(getFragmentManager(), "dialog");
        }

        @Override
        protected Void doInBackground(Void... params) {
            PlaceCacheDbHelper placeCacheDbHelper = new PlaceCacheDbHelper(mContext);
            List<PhotoInfo> checkedPhotoInfoList = new ArrayList<PhotoInfo>();
            List<PhotoInfo> uncheckedPhotoInfoList = new ArrayList<PhotoInfo>();
            // Splits the snapshot of photos into selected and unselected lists by their flags.
            for (PhotoInfo photoInfo : mPhotoInfoList) {
                if (photoInfo.isSelected()) {
                    checkedPhotoInfoList.add(photoInfo);
                } else {
                    uncheckedPhotoInfoList.add(photoInfo);
                }
            }

            // Existing place with a new name: selected photos move to the chosen place. Existing
            // place without a new name: unselected photos are removed. No existing place: selected
            // photos are inserted under the chosen place, which save only allows after one is
            // picked.
            if (mIsPoiNameAlreadyReady) { // update place
                if (mIsNewPoiNameSet) {
                    Logger.logD(TAG, "update POI");
                    placeCacheDbHelper.updatePlaceList(checkedPhotoInfoList, mUpdatedNearbyPlace);
                } else {
                    Logger.logD(TAG, "delete unchecked POI");
                    placeCacheDbHelper.deletePlaceList(uncheckedPhotoInfoList);
                }
            } else {
                placeCacheDbHelper.insertPlaceList(checkedPhotoInfoList, mUpdatedNearbyPlace);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Stored as each grid cell's tag so getView and onItemClick can reach the cell's image views
     * without lookups.
     */
    private static class ViewHolder {
        final ImageView imageView;
        final ImageView indicator;
        final ImageView selectIndicator;

        private ViewHolder(ImageView imageView, ImageView indicator, ImageView selectIndicator) {
            this.imageView = imageView;
            this.indicator = indicator;
            this.selectIndicator = selectIndicator;
        }
    }

    /**
     * Binds PhotoInfo entries to grid cells; getItem returns the position itself, not the photo.
     */
    private class PlacePhotoAdapter extends BaseAdapter {
        private final Context mContext;
        private final List<PhotoInfo> mPhotoInfoList;

        PlacePhotoAdapter(final Context context, final List<PhotoInfo> photoInfoList) {
            super();
            mContext = context;
            mPhotoInfoList = photoInfoList;
        }

        @Override
        public int getCount() {
            return mPhotoInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;
            final View v;
            // New cells inflate the layout and store a ViewHolder; recycled cells reuse the stored
            // one.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.specific_albummapview_edit_place_item, parent, false);
                ImageView imageView = (ImageView) viewGroup.findViewById(R.id.place_photo);
                ImageView indicator = (ImageView) viewGroup.findViewById(R.id.photo_indicator);
                ImageView selectIndicator = (ImageView) viewGroup.findViewById(R.id.photo_selected_indicator);
                holder = new ViewHolder(imageView, indicator, selectIndicator);
                viewGroup.setTag(holder);
                v = viewGroup;
            } else {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }

            DecodePhotoInfo decodePhotoInfo = mPhotoInfoList.get(position).getDecodeInfo();
            // Corrupted photos show a warning icon. Others show the memory-cached cover if
            // present, else an empty frame; the adapter never decodes, it only reads what
            // BitmapLoader has cached.
            if (CorruptedPhotoManger.getInstance().isPhotoCorrupted(decodePhotoInfo)) {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                holder.imageView.setImageResource(R.drawable.icon_default_warning_l);
                holder.imageView.setBackgroundResource(R.drawable.common_photo_frame);
            } else {
                DecodeBitmap cover = BitmapLruCache.getInstance().getPhotoMemoryCache(decodePhotoInfo);
                if (cover == null) {
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                    holder.imageView.setImageDrawable(null);
                    holder.imageView.setBackgroundResource(R.drawable.common_photo_frame);
                } else {
                    holder.imageView.setBackground(null);
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.imageView.setImageBitmap(cover.bitmap);
                }
            }

            ImageView selectIndicator = holder.selectIndicator;
            if (mPhotoInfoList.get(position).isSelected()) {
                selectIndicator.setVisibility(View.VISIBLE);
            } else {
                selectIndicator.setVisibility(View.GONE);
            }
            // Zoe takes precedence over panorama, then burst; 0 clears the indicator image when
            // none applies.
            int indicatorDrawableId = 0;
            if (decodePhotoInfo.isZoeCover()) {
                indicatorDrawableId = R.drawable.icon_indicator_zoe_l;
            } else if (decodePhotoInfo.isPanoramaPhoto()) {
                indicatorDrawableId = R.drawable.icon_indicator_panorama_plus_l;
            } else if (decodePhotoInfo.isBurstCover()) {
                indicatorDrawableId = R.drawable.icon_indicator_burst_shot_l;
            }
            holder.indicator.setImageResource(indicatorDrawableId);

            return v;
        }
    }
}
