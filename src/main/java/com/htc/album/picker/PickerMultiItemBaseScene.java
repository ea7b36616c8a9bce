/*
 * Runs a multi-item media picker: a PickerItemRecorder holds the picks per collection, bounded by
 * the min and max counts read from the entry bundle, and the grid and a footer confirm button show
 * that state. onEnterScene sets the limits and restores any parcelled recorder. onBindAdapter
 * applies pre-selected URIs and stores the current collection's picks as the baseline for cancel.
 * Taps toggle items through pickItem, and notifyDataSetChanged drops picks missing from the
 * reloaded list. Cancel or back sets the activity result, and cancel first restores the baseline;
 * subclasses supply onConfirm and the confirm label.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IListViewLayoutBinder;

import java.util.ArrayList;

/**
 * Holds the selection logic common to multi-pick scenes; subclasses only decide what confirming
 * does and what the confirm button says.
 */
public abstract class PickerMultiItemBaseScene extends PickerItemBaseScene {

	/* Adapter */
	private PickerItemMedia mPickerItemMedia = new PickerItemMedia();
	/* Picker */
	protected PickerItemRecorder mPickerItemRecorder = new PickerItemRecorder();
	/**
	 * Picks of the adapter's current collection, taken in onBindAdapter after pre-selection;
	 * rollbackPickerItemRecord puts these back on cancel.
	 */
	private ArrayList<PickerItemMedia> mInitPickerList = null;
	/**
	 * Read from the entry bundle; when true, back and cancel return the recorder with result code
	 * 5222 instead of RESULT_CANCELED.
	 */
	private boolean mIsRequestCancelResult = false;

	/* Count */
	private int mMaxPickCount = -1;
	/**
	 * When false, the confirm label shows the count as "picked/max" rather than just "picked".
	 */
	private boolean mHideMaxCount = false;
	/**
	 * Only read in onEnterScene when the bundle has no max_pick, so enableNoLimitForMaxPickCount
	 * must run before the scene is entered; it leaves the max at -1, which pickItem treats as no
	 * cap.
	 */
	private boolean mIsMaxPickCountNoLimit = false;
	/**
	 * The confirm button stays disabled while fewer items than this are picked; onEnterScene keeps
	 * it at 1 or more.
	 */
	private int mMinPickCount = 1;

	private static final String TAG = "PickerMultiItemBaseScene";

	/**
	 * Called when the control button with id 4 is clicked.
	 */
	protected abstract void onConfirm();

	/**
	 * Prefix of the confirm label; onRefreshFooterBar appends " (n)" or " (n/max)".
	 */
	protected abstract String getConfirmText();
	
	/**
	 * Limits: a null bundle gives max 999 with the hint hidden. Without max_pick, no-limit mode
	 * gives -1 and hides the hint; otherwise the max is 999 and the hint is hidden unless the
	 * bundle says not to. An explicit max_pick such as 10 shows "n/10" unless hide_max_pick_hint
	 * is true. A min_pick of 0 or below becomes 1.
	 */
	@Override
	public void onEnterScene(Bundle bundle) {
		super.onEnterScene(bundle);

		if (bundle == null) {
			mMaxPickCount = 999;
			mHideMaxCount = true;
		} else {
			mMaxPickCount = bundle.getInt("max_pick",
					-1);
			if (mMaxPickCount == -1) {
				if (mIsMaxPickCountNoLimit) {
					mMaxPickCount = -1;
					mHideMaxCount = true;
				} else {
					mMaxPickCount = 999;
					mHideMaxCount = bundle.getBoolean(
							"hide_max_pick_hint", true);
				}
			} else {
				mHideMaxCount = bundle.getBoolean(
						"hide_max_pick_hint", false);
			}

			mMinPickCount = bundle.getInt("min_pick",
					1);
			if (mMinPickCount <= 0) {
				mMinPickCount = 1;
			}
		}
		// ===== init confirm button =====
		createControlBar(2,
				100);
		if(bundle != null){
			// getParcelable returns null when the key is absent, which the check below replaces
			// with an empty recorder.
			mPickerItemRecorder = (PickerItemRecorder) bundle.getParcelable("key_selected_media_parcel");
			bundle.remove("key_selected_media_parcel");
			mIsRequestCancelResult = bundle.getBoolean("key_request_cancel_result", false);
			bundle.remove("key_request_cancel_result");
		}
		// ===== init selected map =====
		if (null == mPickerItemRecorder) {
			mPickerItemRecorder = new PickerItemRecorder();
		}
		
	}
	
	/**
	 * Stores the recorder's picks for the adapter's current collection as the cancel baseline;
	 * does nothing when the record or the adapter is null.
	 */
	private void updatePickerListFromRecord(PickerItemRecorder record){
		if(record == null){
			Log.d(TAG, "[updatePickerListFromRecord]: record is null");
			return;
		}
		MediaListAdapter adapter = (MediaListAdapter)mAdapter;
		if(adapter == null){
			Log.d(TAG, "[updatePickerListFromRecord]: adapter is null");
			return;
		}
		mInitPickerList = record.getPickList(adapter.getCollection());
	}
	
	protected void enableNoLimitForMaxPickCount() {
		mIsMaxPickCountNoLimit = true;
	}

	/**
	 * Pre-selected URIs are applied before the baseline is taken, so cancel keeps them selected.
	 */
	@Override
	public void onBindAdapter() {
		super.onBindAdapter();
		setPreSelectedList();
		updatePickerListFromRecord(mPickerItemRecorder);
		invalidateControlBars();
	}

	@Override
	public boolean requestFooterBar() {
	    return true;
	}
	
	/**
	 * Returns null when the scene has no activity, so no footer is built then.
	 */
	@Override
	public GalleryFooterBar onCreateFooterBar(int footerBarIndex) {
		GalleryFooterBar footerBar = null;
		if (null != mSceneControl && null != mSceneControl.activityReference()) {
			footerBar = GalleryFooterBar
					.makeFooter(mSceneControl.activityReference());
			footerBar.setDividerEnabled(true);
		} else {
			Log.d(TAG, "[PickerMultiItemBaseScene][onCreateFooterBar]: SceneControl or Activity null");
		}
		return footerBar;
	}

	/**
	 * Builds the footer with next and cancel buttons, then labels the confirm button (id 4) with
	 * the count. For example, 3 picked with max 10 and the hint shown gives "<text> (3/10)"; with
	 * min 2 and 1 picked it is disabled.
	 */
	@Override
	public void onRefreshFooterBar(GalleryFooterBar footer) {
		
		if (null == footer) {
			Log.d(TAG, "[PickerMultiItemBaseScene][onRefreshFooterBar]: footer is null");
			return;
		}
		if(null == mSceneControl || null == mSceneControl.activityReference()){
			Log.d(TAG, "[PickerMultiItemBaseScene][onRefreshFooterBar]: SceneControl or Activity null");
			return;
		}

		footer.setDividerEnabled(true);
		PickerUtil.composeCommitFooter(mSceneControl.activityReference(),
				getFooterBar(), R.string.va_next, R.string.gallery_comm_btn_cancel);
		// 4: confirm button
		FooterButton btnConfirm = (FooterButton) footer
				.findButton(4);
		if (null == btnConfirm) {
			Log.d(TAG, "[PickerMultiItemBaseScene][onRefreshFooterBar]: Confirm button is null");
			return;
		}
		btnConfirm.setTextString(getConfirmText()+" (" + getConfirmButtonTextCount() + ")");
		btnConfirm.setEnabled(mPickerItemRecorder.size() >= mMinPickCount);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		invalidateControlBars();
	};

	/**
	 * After a reload, picks that are no longer in the list are dropped; the bars are redrawn only
	 * when something was removed.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		boolean isUpdated = updatePickList();
		if (isUpdated) {
			invalidateControlBars();
		}
	}

	/**
	 * Taps are ignored while the activity is finishing.
	 */
	@Override
	protected void onItemSelected(View view, int index) {
		
		if(null == mSceneControl || 
			null == mSceneControl.activityReference() ||
			true == mSceneControl.activityReference().isFinishing() ){
			Log.d(TAG, "[PickerMultiItemBaseScene][onItemSelected]: SceneControl/Activity is null or Activity isFinish");
			return;
		}
		
		pickItem(index);
	
		invalidateControlBars();
	}

	/**
	 * The shared mPickerItemMedia is updated in place as the lookup key for each bound item; the
	 * item shows as unselected when the adapter, the item or the collection is missing.
	 */
	@Override
	protected void onGridItem2DDataBindMedia(int dataIndex,
			IItemLayoutBinder view, GalleryMedia mediaData) {
		super.onGridItem2DDataBindMedia(dataIndex, view, mediaData);

		if (null == view) {
			return;
		}
		boolean isSelected = false;
		MediaListAdapter listAdapter = (MediaListAdapter) mAdapter;
		if (null != listAdapter) {
			GalleryMedia image = listAdapter.getItem(dataIndex);
			if (image != null) {
				GalleryCollection collection = listAdapter.getCollection();

				if (collection != null) {
					mPickerItemMedia.update(collection.getId(), image);
					isSelected = mPickerItemRecorder.contains(collection,
							mPickerItemMedia);
				}
			}
		}

		view.setItemSelected(isSelected);
	}

	/**
	 * Toggles one item: a picked item is always removed, and a new one is added only below the
	 * max. With max 5 and 5 picked, a sixth tap shows a toast and changes nothing; with max -1
	 * there is no cap. Null and fake items are skipped, and the main view gets the new state last.
	 */
	private void pickItem(int index) {
		MediaListAdapter adpater = (MediaListAdapter) mAdapter;
		if(adpater != null ){
			GalleryMedia image = adpater.getItem(index);
			if (null == image) {
				Log.d(TAG, "[HTCAlbum][PickerMultiItemBaseScene][pickItem]: image is null");
				return;
				
			}
			if (image.isFake()) {
				Log.d(TAG, "[HTCAlbum][PickerMultiItemBaseScene][pickItem]: image is fake");
				return;
			}
			
			GalleryCollection collection = adpater.getCollection();
			PickerItemMedia cmpMedia = new PickerItemMedia(collection.getId(),
					image);

			boolean isSelected = false;
			if (mPickerItemRecorder.contains(collection, cmpMedia)) {
				isSelected = true;
			}

			if (isSelected) {
				mPickerItemRecorder.remove(collection, cmpMedia);
			} else {

				// If max pick set
				if (mMaxPickCount != -1) {
					int pickerCount = mPickerItemRecorder.size();
					if (pickerCount >= mMaxPickCount) {
						Toast.makeText(mSceneControl.activityReference(),
								R.string.gallery_msg_max_pick_count,
								Toast.LENGTH_SHORT).show();
						Log.d(TAG, "[PickerMultiItemBaseScene][pickItem] Max pick reached : " + pickerCount);
						return;
					}
				}
				mPickerItemRecorder.add(collection, cmpMedia, true);
			}

			mMainView.setPickerSelected(index, !isSelected);
		}
	}

	/**
	 * Scans the whole adapter for each URI. Each match goes through pickItem, so it obeys the max
	 * cap, skips fake items, and unpicks an item that the recorder already holds.
	 */
	private void setPreSelectedList() {
		MediaListAdapter dataProvider = (MediaListAdapter) mAdapter;
		ArrayList<Uri> list = getPreSelectedList();
		if (null == dataProvider || null == list) {
			Log.d(TAG, "[PickerMultiItemBaseScene][setPreSelectedList]: dataProvider or mPreSelectedList is null");
			return;
		}
		int totalCnt = dataProvider.getCount();
		for (Uri uri : list) {
			if (null != uri) {
				for (int dPos = 0; dPos < totalCnt; dPos++) {
					GalleryMedia media = dataProvider.getItem(dPos);
					if (null != media && uri.equals(media.getUri())) {
						pickItem(dPos);
					}
				}
			}
		}
	}

	/**
	 * Maps picks to list positions through binarySearch on the image list and skips picks it
	 * cannot find (negative result). It returns an empty list when the adapter or the image list
	 * is missing; currentCollection limits it to the adapter's collection.
	 */
	protected final ArrayList<Integer> getPickIndexList(boolean currentCollection) {
		ArrayList<Integer> pickIndexList = new ArrayList<Integer>();
		ArrayList<PickerItemMedia> currentPickList;

		MediaListAdapter adapter = (MediaListAdapter) mAdapter;
		if (null == adapter) {
			Log.d(TAG, "[getPickIndexList]: adapter is null");
			return pickIndexList;
		}

		ImageManager.ImageListUber listUber = adapter.getImageListUber();
		if (null == listUber) {
			Log.d(TAG, "[getPickIndexList]: listUber is null");
			return pickIndexList;
		}

		if (currentCollection) {
			GalleryCollection currentCollecion = adapter.getCollection();
			currentPickList = mPickerItemRecorder
					.getPickList(currentCollecion);
		} else {
			currentPickList = mPickerItemRecorder.getPickList();
		}

		for (PickerItemMedia pickItem : currentPickList) {
			Integer foundIndex = listUber.binarySearch(pickItem);
			if (foundIndex > -1) {
				pickIndexList.add(foundIndex);
			}
		}

		return pickIndexList;
	}

	/**
	 * Returns the recorder's list; when currentCollection is set and there is no adapter, an empty
	 * list is returned instead.
	 */
	protected final ArrayList<PickerItemMedia> getPickList(boolean currentCollection) {
		ArrayList<PickerItemMedia> currentPickList = null;

		if (currentCollection) {
			MediaListAdapter adapter = (MediaListAdapter) mAdapter;
			if (null == adapter) {
				Log.d(TAG, "[getPickList]: adapter is null");
				return new ArrayList<PickerItemMedia>();
			}

			GalleryCollection currentCollecion = adapter.getCollection();
			currentPickList = mPickerItemRecorder
					.getPickList(currentCollecion);
		} else {
			currentPickList = mPickerItemRecorder.getPickList();
		}
		return currentPickList;
	}
	
	/**
	 * Clears only the adapter's collection when currentCollection is set, or every collection
	 * otherwise.
	 */
	protected void clearPickList(boolean currentCollection) {
		if(currentCollection){
			MediaListAdapter adapter = (MediaListAdapter) mAdapter;
			if(null == adapter){
				Log.d(TAG, "[clearPickList]: adapter is null");
				return;
			}
			mPickerItemRecorder.clear(adapter.getCollection());
		}else{
			mPickerItemRecorder.clear();
		}
	}

	protected int getMinPickCount() {
		return mMinPickCount;
	}

	/**
	 * For example, 3 picks give "3", or "3/999" when the max defaulted to 999 and the hint is
	 * shown.
	 */
	private String getConfirmButtonTextCount() {
		String listSize = String.valueOf(mPickerItemRecorder.size());

		if (!mHideMaxCount) {
			listSize += "/" + mMaxPickCount;
		}
		return listSize;
	}

	/**
	 * The menu is cleared, so it only holds the select items. Their limit is the smaller of the
	 * max and the item count when a max is set, e.g. max 10 over 4 items gives 4; with max -1 it
	 * is the item count.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		menu.clear();

		MediaListAdapter adapter = (MediaListAdapter) mAdapter;
		if (null == adapter) {
			return false;
		}
		int totalCount = adapter.getCount();
		int maxCount = (-1 != mMaxPickCount && mMaxPickCount <= totalCount) ? mMaxPickCount : totalCount;
		int currentPickCount = mPickerItemRecorder.size();

		PickerItemHelper.prepareSelectMenuItem(menu, maxCount,
				currentPickCount);

		return true;
	}

	/**
	 * Returns true for any non-null item, including those passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (null == item) {
			Log.d(TAG, "[PickerMultiItemBaseScene][onOptionsItemSelected]: MenuItem is null");
			return false;
		}

		if (item.getItemId() == CommonLocalMenuID.SELECT_ALL) {
			toggleSelectAll(true);
		} else if (item.getItemId() == CommonLocalMenuID.DESELECT_ALL) {
			toggleSelectAll(false);
		} else {
			super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * PickerItemHelper applies the select or deselect with the max cap. Only a list-view main view
	 * gets its mode and select-all state updated, and then the adapter and the bars are refreshed.
	 */
	protected void toggleSelectAll(boolean isSelectAll) {
		if (null == mAdapter || 
			null == mPickerItemRecorder || 
			null == mSceneControl) {
			Log.d(TAG, "[PickerMultiItemBaseScene][toggleSelectAll]: adapter:" + mAdapter + " itemRecord:"
					+ mPickerItemRecorder + " sceneControl:" + mSceneControl);
			return;
		}
		PickerItemHelper.selectAllCmp((MediaListAdapter) mAdapter,
				mSceneControl.activityReference(), mPickerItemRecorder,
				mMaxPickCount, isSelectAll);

		// Update Main view
		if (mMainView instanceof IListViewLayoutBinder) {
			mMainView
					.setMode(getSceneIndicatorMode());
			mMainView.setPickerSelectAll(isSelectAll);
		}
		((MediaListAdapter) mAdapter).notifyDataSetChanged();

		// Update Control Bar
		invalidateControlBars();
	}

	/**
	 * Id 4 is the confirm button looked up in onRefreshFooterBar; 5 cancels.
	 */
	@Override
	public void onControlButtonClick(ControlButton<?> button) {
		if (null == button) {
			Log.d(TAG, "[PickerMultiItemBaseScene][onControlButtonClick]: ControlButton is null");
			return;
		}

		switch (button.getId()) {
		case 4: // confirm
			onConfirm();
			break;

		case 5: // cancel
			onCancel();
			break;

		default:
			break;
		}

	}

	/**
	 * The baseline is restored before the result is set, so a requested cancel result carries the
	 * pre-edit picks. finish() comes last because prepareBackResultData does nothing once the
	 * activity is finishing.
	 */
	protected void onCancel() {

		if (null == mSceneControl || null == mSceneControl.activityReference()) {
			Log.d(TAG, "[PickerMultiItemBaseScene][onCancel]: mSceneControl or activity is null");
			return;
		}
		try {
			rollbackPickerItemRecord();
			prepareBackResultData();
			mSceneControl.activityReference().finish();
		} catch (Exception ex) {
			Log.w(TAG, "[PickerMultiItemBaseScene][onCancel] Exception: " + ex);
		}
	}
	
	/**
	 * Removes current-collection picks that binarySearch no longer finds and returns true if any
	 * were removed.
	 */
	private boolean updatePickList(){
		boolean isNeedUpdate = false;
		
		MediaListAdapter adapter = (MediaListAdapter) mAdapter;
		if (null == adapter) {
			return isNeedUpdate;
		}

		ImageManager.ImageListUber listUber = adapter.getImageListUber();
		if (null == listUber) {
			return isNeedUpdate;
		}
		GalleryCollection currentCollecion = adapter.getCollection();
		ArrayList<PickerItemMedia> currentPickList = mPickerItemRecorder
				.getPickList(currentCollecion);

		for (PickerItemMedia pickItem : currentPickList) {
			Integer foundIndex = listUber.binarySearch(pickItem);
			// < 0: not found, >= 0: found
			if (foundIndex < 0) {
				mPickerItemRecorder.remove(currentCollecion, pickItem);
				isNeedUpdate = true;
			}
		}
		
		return isNeedUpdate;
	}

	/**
	 * Sets the result before super handles the action-bar back.
	 */
	@Override
	public boolean onActionBackPressedOverride() {
		prepareBackResultData();
		return super.onActionBackPressedOverride();
	}

	/**
	 * Sets the result before super handles the back key.
	 */
	@Override
	public boolean onBackPressed() {
		prepareBackResultData();
		return super.onBackPressed();
	}
	
	/**
	 * The recorder goes under the same key that onEnterScene reads back, with result code 5222.
	 * Nothing is set when the activity is missing or already finishing.
	 */
	private void prepareBackResultData(){
		
		if(null == mSceneControl){
			Log.d(TAG, "[addPickItemRecordToIntent]: SceneControl is null");
			return;
		}
		
		final Activity activity = mSceneControl.activityReference();
		if(null == activity || true == activity.isFinishing()){
			Log.d(TAG,  "[addPickItemRecordToIntent]: activity is null or finishing");
			return;
		}
		if(true == mIsRequestCancelResult){
			Intent intent = new Intent();
			intent.putExtra("key_selected_media_parcel",
					mPickerItemRecorder);
			activity.setResult(5222, intent);
		}else{
			activity.setResult(Activity.RESULT_CANCELED);
		}
		return;
	}

	/**
	 * Replaces only the current collection's picks with the baseline; the other collections keep
	 * their edits.
	 */
	private void rollbackPickerItemRecord(){
		MediaListAdapter adpater = (MediaListAdapter)mAdapter;
		if(null == adpater){
			Log.d(TAG, "[removeItemRecord]: adapter is null");
			return;
		}
		if(null == mPickerItemRecorder){
			Log.d(TAG, "[removeItemRecord]: mPickerItemRecorder is null");
			return;
		}
		
		GalleryCollection collection = adpater.getCollection();
		mPickerItemRecorder.clear(collection);
		mPickerItemRecorder.addAll(collection, mInitPickerList, true);
		
		return;
	}
}
