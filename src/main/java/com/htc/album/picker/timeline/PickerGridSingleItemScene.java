/*
 * Configures the grid-style timeline scene of the single-item picker, reached from the single-item
 * feed scene and leading to the single-item event scene at group level 11. It creates thumbnail
 * item views, with view type 1 wrapped in a sticky header. On resume and on being sent to the
 * foreground, it asks the hosting fragment to show the pinch tooltip, but only if the fragment
 * implements IPinchQuickTips and the adapter is non-null with at least one item.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.ViewGroup;

import com.htc.album.Animation.animationSetGrid;
import com.htc.album.TabPluginDevice.LocalThumbnailsItem2D;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.timeline.TimelineStickyViewGroup;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class PickerGridSingleItemScene extends PickerFeedGridSingleItemBaseScene {
	@Override
	public ISceneAnimation onCreateSceneAnimation() {
		return (new animationSetGrid((ViewGroup)mMainView)) ;
	}

	@Override
	public String sceneIdentity() {
		return "PickerGridSingleItemScene";
	}

	@Override
	public String getPreviousScene() {
		return "PickerFeedSingleItemScene";
	}

	@Override
	public String getNextScene() {
		return "PickerEventSingleItemScene";
	}

	@Override
	protected int getGroupLevel() {
		return 11;
	}

	@Override
	public ILayoutBinder onCreateViewItem(int position,int viewType) {
		ILayoutBinder ret;
		Activity activity = mSceneControl.activityReference();
		// No height ratio is applied to this header, unlike the feed scenes.
		if (viewType == 1) {
			TimelineStickyViewGroup header = new TimelineStickyViewGroup(activity,
					new LocalThumbnailsItem2D(activity), mStickyMenuCallback);
			ret = header;
		} else {
			ret = new LocalThumbnailsItem2D(activity);
		}
		return ret;
	}
	
	@Override
	public void onResume() {
		// The tooltip check follows the superclass resume and is skipped while the adapter is null
		// or empty.
		super.onResume();
		Fragment f = mSceneControl.mfragmentReference();
		if (f instanceof ScaleGestureManager.IPinchQuickTips && mAdapter != null && ((MediaListAdapter) mAdapter).getCount() > 0) {
			((ScaleGestureManager.IPinchQuickTips) f).onDisplayTooltip(mSceneControl.activityReference());
		}
	}

	@Override
	public void onSendToForeground(Bundle option) {
		// Uses the same condition as onResume, covering a return to the foreground without a
		// resume.
		super.onSendToForeground(option);
		Fragment f = mSceneControl.mfragmentReference();
		if (f instanceof ScaleGestureManager.IPinchQuickTips && mAdapter != null && ((MediaListAdapter) mAdapter).getCount() > 0) {
			((ScaleGestureManager.IPinchQuickTips) f).onDisplayTooltip(mSceneControl.activityReference());
		}
	}
}
