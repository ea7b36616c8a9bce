/*
 * Content picker whose result is read out as MediaStore URIs instead of being saved. When picking
 * starts, any items already selected are copied into mOriginalSelectedItems and the live selection
 * is cleared, so the user begins with nothing selected. Thumbnails are built by an async task
 * whose size follows screen rotation. getSelectedUris turns the ids selected after that into
 * content URIs, and save always throws.
 */
package com.htc.videohighlights.fragment.picker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;

import com.htc.videohighlights.fragment.view.ContentGridView;
import com.htc.videohighlights.util.CreatePickerItemFrameAsyncTask;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV3;
import com.htc.zeroediting.service.VideoEditorProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

public class RemoveClipsContentPicker extends ContentPicker {

	public static String RCPICKER_NAME="RemoveClipsContentPicker";
	/**
	 * Filled by start2Pick with the selection that existed before picking; here it is only added
	 * to and its size logged.
	 */
	protected Set mOriginalSelectedItems = Collections.synchronizedSet(new HashSet());
	
	public RemoveClipsContentPicker(Activity activity,Context context, ZeroEditingPreviewPlayerInterfaceV3 videoPreviewPlayer, ViewGroup viewRealPreviewer,
			ContentGridView gridView, int pickerType, AnimationChecker pickerBaseListener, boolean isUseGridCache) {
		super(activity,context, videoPreviewPlayer, viewRealPreviewer, gridView, pickerType,pickerBaseListener,isUseGridCache);
		setPickerName(RCPICKER_NAME);
		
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
		// The base call always gets false for the grid-cache flag, whatever the caller passed in
		// bUseGridCache.
		super.start2Pick(videoProject, pickerListener, false);
		setPickerListener(pickerListener);	
		if (videoProject != null && mGridView != null ) {
			setUserSelectable(true);
			// The old selection is copied before the clear; reversing these two lines would leave
			// mOriginalSelectedItems empty.
			mOriginalSelectedItems.addAll(mSelectedItems);
			mSelectedItems.clear();
			LOG.log(Level.WARNING, "se_picker org size =  "+mOriginalSelectedItems.size());
		} else {
			LOG.log(Level.WARNING,	"HighlightPicker setVideoProject but project == null || mGridView == null");

			// With no project or grid, the item list is emptied under its own lock and the view is
			// redrawn to show that.
			synchronized (mItems) {
				mItems.clear();
			}
			updateView();
		}

	}

	@Override
	public void onVHItemClick(Object object) {
		super.onVHItemClick(object);
	}
	
	@Override
	public void save(boolean wasFocused) {
		// Always throws, so selected items can leave this picker only through getSelectedUris.
		throw new IllegalStateException(
				"Don't save in RemoveClipsContentPicker !! ");
	}
		
	/**
	 * Maps each selected id to MediaStore.Files.getContentUri("external", id), so id 42 becomes
	 * the external files URI ending in 42. Returns null, not an empty list, when nothing is
	 * selected, so callers must null-check.
	 */
	public  ArrayList getSelectedUris() {
		
		ArrayList  orgstringuris=null;
		if( mSelectedItems.size() >0){
			orgstringuris= new ArrayList();
			for (Iterator iterator = mSelectedItems.iterator(); iterator.hasNext();) {
				// Unboxing cast: an entry that is not a Long would throw ClassCastException here.
				long select = (Long) iterator.next();
				Uri _uri = MediaStore.Files.getContentUri("external",select);
				orgstringuris.add(_uri);
			}
			LOG.log(Level.INFO, "[ETester] get Selected Uris : "+Arrays.toString(orgstringuris.toArray()));
		}else{
			orgstringuris=null;
			LOG.log(Level.INFO, "[ETester] get Selected Uris : null");
		}
		return orgstringuris;
	}
	


}
