/*
 * Picker for marking a start clip and an end clip alongside other selected items. start2Pick moves
 * any existing selection into mOriginalSelectedItems and clears the live one. setSEStartClipByItem
 * and setSEEndClipByItem record those ids and redraw their cells, and isItemAllowToSelect stops
 * either id from being toggled. mergeStarEndWithSelect then rebuilds mSelectedItems from the saved
 * originals plus the start and end ids. A click on an item whose id is not -1 calls deselectAll
 * instead of the base click handling.
 */
package com.htc.videohighlights.fragment.picker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;

import com.htc.videohighlights.fragment.view.ContentGridView;
import com.htc.videohighlights.util.CreatePickerItemFrameAsyncTask;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV3;
import com.htc.zeroediting.service.VideoEditorProject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class SEContentPicker extends ContentPicker {

	public static String SEPICKER_NAME="SEContentPicker";
	protected Set mOriginalSelectedItems = Collections.synchronizedSet(new HashSet());
	private static String LOG_TAG = SEPICKER_NAME;

	
	public SEContentPicker(Activity activity,Context context, ZeroEditingPreviewPlayerInterfaceV3 videoPreviewPlayer, ViewGroup viewRealPreviewer,
			ContentGridView gridView, int pickerType, AnimationChecker pickerBaseListener, boolean isUseGridCache) {
		super(activity, context, videoPreviewPlayer, viewRealPreviewer, gridView, pickerType,pickerBaseListener,isUseGridCache);
		setPickerName(SEPICKER_NAME);
		
	}
	
	@Override	
	protected void createBackgroundImages(int imageCountLoad) {
		int requestSize = 0;
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		// landscape uses the larger thumbnail size
		if (rotation == Surface.ROTATION_90
				|| rotation == Surface.ROTATION_270) {
			requestSize = 328;
		} else {
			requestSize = 262;
		}		
		CreatePickerItemFrameAsyncTask tc = new CreatePickerItemFrameAsyncTask(this, mResources, new Point(requestSize,
				requestSize), -1);
		tc.execute(true, true, true);
	}
	

	@Override
	public void start2Pick(VideoEditorProject videoProject, PickerListener pickerListener,
			boolean bUseGridCache) {
		// The grid-cache flag is dropped, so the base always receives false.
		super.start2Pick(videoProject, pickerListener, false);
		setPickerListener(pickerListener);	
		if (videoProject != null && mGridView != null ) {
			setUserSelectable(true);
			// Copy first, then clear; in the other order the prior selection would be lost.
			mOriginalSelectedItems.addAll(mSelectedItems);
			mSelectedItems.clear();
			LOG.log(Level.WARNING, "se_picker org size =  "+mOriginalSelectedItems.size());
		} else {
			LOG.log(Level.WARNING,	"HighlightPicker setVideoProject but project == null || mGridView == null");

			synchronized (mItems) {
				mItems.clear();
			}
			updateView();
		}

	}
	
	
	@Override
	public void onVHItemClick(Object object) {
		 // A null holder or one without an item is ignored. super.onVHItemClick is never called,
		 // so base click handling does not run for this picker.
		 ViewHolder holder = (ViewHolder)object;
		 if(holder ==null||holder.mItem ==null){
			 return; 
		 }
		 
		 LOG.log(Level.WARNING, "ETester3 6 "+mCurrentSelectedItem +" "+holder.mItem.getId());
		 if(holder.mItem.getId()!=-1)
		 	deselectAll(mCurrentSelectedItem);

	}
	
	/**
	 * Returns the merged size. For example, originals {5,7} with start 9 and end 0 give {5,7,9}
	 * and 3, because an id of 0 is skipped. Being sets, a start or end id already among the
	 * originals is not counted twice. The start and end ids stay in mOriginalSelectedItems for
	 * later calls.
	 */
	public int mergeStarEndWithSelect(){
		Log.d(LOG_TAG, "mergeStarEndWithSelect mOriginalSelectedItems = "+mOriginalSelectedItems);
		Log.d(LOG_TAG, "mergeStarEndWithSelect start clip id = "+mStartClipID);
		Log.d(LOG_TAG, "mergeStarEndWithSelect end clip id = "+mEndClipID);
		if(mStartClipID !=0L)
			mOriginalSelectedItems.add(mStartClipID);
		if(mEndClipID !=0L)
			mOriginalSelectedItems.add(mEndClipID);
		
		// Clear-then-add replaces the live selection wholesale, so anything selected since
		// start2Pick that is not among the originals is dropped.
		mSelectedItems.clear();
		mSelectedItems.addAll(mOriginalSelectedItems);
		Log.d(LOG_TAG, "mergeStarEndWithSelect mSelectedItems = "+mSelectedItems);
		return mSelectedItems.size();
	}
	
	@Override
	public void save(boolean wasFocused) {
		super.save(wasFocused);
	}
	
	@Override
	public boolean isItemAllowToSelect(ViewHolder holder){
		boolean isItemAllowToSelect=true;
		// Returns false only for the cells holding the start or end clip. Any exception, such as a
		// null holder or item, is logged and leaves the result true.
		try{
			if(holder.mItem.getId()==mStartClipID||holder.mItem.getId()==mEndClipID){
			    isItemAllowToSelect=false;
		    }
		}catch (Exception e) {
			LOG.log(Level.WARNING, LOG_TAG+", isItemAllowToSelect, exception = "+e );
		}
		return isItemAllowToSelect;
	}
	
	
	public void setSEStartClipByItem(ViewHolder holder) {
		if (holder != null) {
			// The id is stored before the redraw so updatemTextView receives the new start id
			// together with the current end id.
			mStartClipID = holder.mItem.getId();
			updatemTextView(holder.mRL, holder.mTextView,
					holder.mItem.getId(), true,mStartClipID,mEndClipID);// update the view first
			updateCheckbox(true, holder.mCheckBox, true);
		}
	}
	
	public void setSEEndClipByItem(ViewHolder holder)  {
		if (holder != null) {
			// Same order as for the start clip: store the end id, then redraw the label and
			// checkbox.
			mEndClipID = holder.mItem.getId();
			updatemTextView(holder.mRL, holder.mTextView,
					holder.mItem.getId(), true, mStartClipID, mEndClipID);// update the view first
			updateCheckbox(true, holder.mCheckBox, true);
		}
	}
	
	/** Back from choosing the end clip: only the end clip is dropped, the start clip stays. */
	public void setClearEndClip() {
		mEndClipID = START_END_CLIPS_INIT_VALUE;
	}

	@Override
	public void forceToUpdateItem(ViewHolder holder){
		// Redraws a cell as the start or end marker when its id matches; if start and end share an
		// id, the start branch wins. Any exception is logged and swallowed.
		try{
		    if (holder.mItem.getId() == mStartClipID) {
			    setSEStartClipByItem(holder);
		    } else if (holder.mItem.getId() == mEndClipID) {
			    setSEEndClipByItem(holder);
		    }
		
		}catch (Exception e) {
			LOG.log(Level.WARNING, LOG_TAG+", forceToUpdateItem, exception = "+e );
		}
	}
}
