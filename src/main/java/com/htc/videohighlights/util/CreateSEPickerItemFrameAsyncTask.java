/*
 * A picker frame task with id 1 whose selected frame always uses the plain selected border and
 * whose deselected frame uses the SE variant. Its slot layout and argument flags match those of
 * the base task.
 */
package com.htc.videohighlights.util;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.zeroediting.util.ThemeColorsUtils;
import com.htc.zeroediting.util.ViewUtils;

/** Create frames of SE picker */
public class CreateSEPickerItemFrameAsyncTask extends CreatePickerItemFrameAsyncTask {
	public CreateSEPickerItemFrameAsyncTask(BasePicker basePicker, Resources resources, Point imageSize) {
		super(basePicker, resources, imageSize, 1);
	}

	/**
	 * Overrides the base method so mId is not consulted; results still reach the picker through
	 * the base onPostExecute.
	 */
	protected BitmapDrawable[] doInBackground(Boolean... params) {
		BitmapDrawable[] bitmaps = new BitmapDrawable[3];
		if (params.length >= 1 && params[0]) /* create selected frame */ {
			bitmaps[0] = ViewUtils.createSelectedBorder(mResources, mImageSize,
					ThemeColorsUtils.getCategoryColorI(mBasePicker.getContext()));
		}
		if (params.length >= 2 && params[1]) /* create deselected frame */ {
			bitmaps[1] = ViewUtils.createSEDeselectedBorder(mResources, mImageSize);
		}
		if (params.length >= 3 && params[2]) {
			bitmaps[2] = ViewUtils.createSelectedBorder(mResources, mImageSize, 0xFFFFE400);
		}
		return bitmaps;
	}
}
