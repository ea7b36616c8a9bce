/*
 * An AsyncTask that builds up to three picker border drawables off the UI thread and hands them to
 * a BasePicker. Each Boolean argument enables one slot, in the order selected, deselected, then a
 * selected border in a constant colour. Slots that are not asked for stay null in the returned
 * array.
 */
package com.htc.videohighlights.util;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.zeroediting.util.ThemeColorsUtils;
import com.htc.zeroediting.util.ViewUtils;

import java.util.logging.Logger;

/** Create frames of the picker */
public class CreatePickerItemFrameAsyncTask extends AsyncTask<Boolean, Void, BitmapDrawable[]> {
	protected static final Logger LOG = Logger.getLogger(CreatePickerItemFrameAsyncTask.class.getName());

	protected BasePicker mBasePicker;
	protected final Resources mResources;
	protected final Point mImageSize;
	/**
	 * A value of 0 chooses the theme selected border for slot 0; any other value chooses the plain
	 * selected border.
	 */
	protected final int mId;

	public CreatePickerItemFrameAsyncTask(BasePicker basePicker, Resources resources, Point imageSize, int id) {
		mBasePicker = basePicker;
		mResources = resources;
		mImageSize = imageSize;
		mId = id;
	}

	protected BitmapDrawable[] doInBackground(Boolean... params) {
		BitmapDrawable[] bitmaps = new BitmapDrawable[3];
		// Missing trailing arguments count as false, e.g. execute(true) fills only slot 0.
		if (params.length >= 1 && params[0]) /* create selected frame */ {
			if (mId == 0) {
				bitmaps[0] = ViewUtils.createThemeSelectedBorder(mResources, mImageSize,
						ThemeColorsUtils.getCategoryColorI(mBasePicker.getContext()));
			} else {
				bitmaps[0] = ViewUtils.createSelectedBorder(mResources, mImageSize,
						ThemeColorsUtils.getCategoryColorI(mBasePicker.getContext()));
			}
		}
		if (params.length >= 2 && params[1]) /* create deselected frame */ {
			bitmaps[1] = ViewUtils.createDeselectedBorder(mResources, mImageSize);
		}
		if (params.length >= 3 && params[2]) {
			// Slot 2 ignores the theme colour and uses a constant colour.
			bitmaps[2] = ViewUtils.createSelectedBorder(mResources, mImageSize, 0xFFFFE400);
		}
		return bitmaps;
	}

	/**
	 * Runs on the UI thread; the picker reference is dropped afterwards so the finished task no
	 * longer holds it.
	 */
	protected void onPostExecute(BitmapDrawable[] result) {
		if (mBasePicker != null) {
			mBasePicker.updateItemFrames(result);
		}
		mBasePicker = null;
	}
}
