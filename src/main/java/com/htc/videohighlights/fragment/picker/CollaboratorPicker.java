/*
 * A content picker variant with a fixed picker name, square item frames sized by screen rotation,
 * and a snapshot of the selection taken when picking starts. start2Pick always disables preview
 * playback. When there is no project or grid, it empties the items and refreshes the view.
 * Otherwise it enables user selection and copies the current selection into
 * mOriginalSelectedItems. Item clicks are only logged, and save delegates unchanged to the parent.
 */
package com.htc.videohighlights.fragment.picker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.htc.videohighlights.fragment.view.ContentGridView;
import com.htc.videohighlights.util.CreateSEPickerItemFrameAsyncTask;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV3;
import com.htc.zeroediting.service.VideoEditorProject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class CollaboratorPicker extends ContentPicker{

	/**
	 * A synchronized set of the item ids that were selected the last time start2Pick ran with a
	 * project and a grid.
	 */
	protected Set<Long> mOriginalSelectedItems = Collections.synchronizedSet(new HashSet<Long>());

	/**
	 * Both constructors set this name as the picker name.
	 */
	public static String COLLABORATOR_PICKER_NAME = "CollaboratorPicker";

    public CollaboratorPicker(Activity activity, Context packageContext, ZeroEditingPreviewPlayerInterfaceV3 PlayerInterface, ViewGroup view, ContentGridView titleView,
                       int numColumns, BasePicker.AnimationChecker animationChecker, boolean initAllowZoePlay) {

        super(activity, packageContext, PlayerInterface, view,  titleView, numColumns, animationChecker, initAllowZoePlay);
        setPickerName(COLLABORATOR_PICKER_NAME);
	}

    public CollaboratorPicker(Activity activity, Context packageContext,ZeroEditingPreviewPlayerInterfaceV3 PlayerInterface, PickerViewPager tabHost, LinearLayout view, int tabId,
                       BasePicker.PickerListener listener, BasePicker.AnimationChecker animationChecker, boolean initAllowZoePlay) {

        super(activity,  packageContext, PlayerInterface, tabHost, view, tabId, listener, animationChecker, initAllowZoePlay);
		setPickerName(COLLABORATOR_PICKER_NAME);
	}

    @Override
    protected void createBackgroundImages(int id) {
        int size;
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        // ROTATION_90 and ROTATION_270 give 328-pixel square frames; any other rotation gives 262
        // pixels. For example, a device at rotation 90 produces new Point(328, 328).
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
            size = 328;
        } else {
            size = 262;
        }

        // The task receives this picker, mResources and the square size, and runs asynchronously,
        // so frames arrive after this method returns.
        new CreateSEPickerItemFrameAsyncTask(this, mResources, new Point(size, size)).execute(true, true, true);
    }

    @Override
    public void start2Pick(VideoEditorProject videoProject, BasePicker.PickerListener pickerListener, boolean needPlay) {
        // needPlay is always passed up as false, whatever the caller asked for.
        super.start2Pick(videoProject, pickerListener, false);

		// The listener is set before the null check, so it is kept even when the pick is aborted.
		this.setPickerListener(pickerListener);

		if (videoProject == null || mGridView == null) {
			LOG.log(Level.WARNING, "HighlightPicker setVideoProject but project == null || mGridView == null");
			// mItems is cleared under its own lock so that no other thread sees it half-emptied
			// before the empty view is drawn.
			synchronized (mItems) {
				mItems.clear();
			}
			updateView();
	    }
		else
		{
            setUserSelectable(true);
            // The set is cleared first, so it holds only the selection at the start of this pick.
            mOriginalSelectedItems.clear();
            mOriginalSelectedItems.addAll(mSelectedItems);
            LOG.log(Level.WARNING, "ce_picker org size =  " + mOriginalSelectedItems.size());

		}
	}

	@Override
	public void onVHItemClick(Object itemTag) {
		if (itemTag instanceof BaseContentPicker.ViewHolder) {
			final BaseContentPicker.ViewHolder viewHolder = (BaseContentPicker.ViewHolder) itemTag;
			LOG.log(Level.WARNING, "ETester3 6 " + mCurrentSelectedItem
					+ " " + viewHolder.mItem.getId());
	 	}
	}

    /**
     * Counts the live selection, not the snapshot taken at the start of the pick.
     */
    public int getSelectSize(){
        return mSelectedItems.size();
    }


    @Override
    public void save(boolean finish) {
		super.save(finish);
	}
}
