/*
 * A footer button that acts as a drop target for drag-and-drop. When a drag enters, it saves its
 * text colors, then tints its label, its top icon and the dragged view's icon and icon background
 * red. For gallery sources, the dragged view's text is tinted red too. When the drag exits, those
 * colors and filters are restored. A drop from a gallery asks the gallery to animate toward this
 * button.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.photoenhancer.widget.DragSource;
import com.htc.photoenhancer.widget.DropObject;
import com.htc.photoenhancer.widget.TwoWayGallery;

public class EnhancerFooterButton extends HtcFooterButton implements DropObject {
	private static final String TAG = EnhancerFooterButton.class.getName();
	private int mAction;
	private ColorStateList mBtnColor;
	private ColorStateList mTextColor;
	
	@Override
	public void onObjDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		// Drops with no source, or from this button itself, are ignored.
		if (this == (DropObject)source || source == null) {
			return;
		}
		if (source instanceof TwoWayGallery) {
            TwoWayGallery gallery = (TwoWayGallery) source;
            gallery.doAnimationForDifferentTarget(this);
        }
	}

	@Override
	public void onObjDragEnter(DragSource dragSource, int x, int y, int xOffset, int yOffset, Object dragInfo, ViewGroup dragView) {
		Log.d(TAG, "onDragEnter");
		if (acceptDrop(dragSource, x, y, xOffset, yOffset, dragInfo) == false) {
			return;
		}
        // Saved on every enter so that the exit handler can put back the colors shown before the
        // red tint.
        mBtnColor = getTextColors();
        setTextColor(Color.RED);
		// Index 1 is the top drawable in the left, top, right, bottom array.
		Drawable fd = getCompoundDrawables()[1];
		if(fd != null){
			Log.d(TAG, "footerIconImage is not null");
			// MULTIPLY by red keeps only each pixel's red channel, so white areas turn red.
			fd.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY));
		}
		ImageView iv = (ImageView) dragView.findViewById(R.id.iconImage);
		Drawable icon = iv.getDrawable();
		icon.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY));
		
		ImageView ivIconBg = (ImageView) dragView.findViewById(R.id.iconBg);
		if (ivIconBg != null) {
			final Drawable iconBg = ivIconBg.getBackground();
			iconBg.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY));
		}
			
		// Only gallery drags recolor the dragged view's text. The instanceof check is already
		// false for null.
		if (dragSource == null || !(dragSource instanceof TwoWayGallery)) return;
        Log.d(TAG, "dragView != null");
		TextView tv = (TextView) dragView.findViewById(R.id.text);
		// Captured only once, so later enters cannot replace the original colors with a color set
		// earlier.
		if (mTextColor == null) {
			mTextColor = tv.getTextColors();
		}
		Log.d(TAG, "set text color red");
		tv.setTextColor(Color.RED);
	}

	@Override
	public void onObjDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo){
		Log.d(TAG, "onDragOver");
	}

	@Override
	public void onObjDragExit(DragSource dragSource, int x, int y, int xOffset, int yOffset, Object dragInfo, ViewGroup dragView) {
		Log.d(TAG, "onDragExit");
		if (acceptDrop(dragSource, x, y, xOffset, yOffset, dragInfo) == false) {
			return;
		}
		// Restores the button text colors saved by the last drag enter.
		setTextColor(mBtnColor);
		Drawable fd = getCompoundDrawables()[1];
		if(fd != null){
			Log.d(TAG, "footerIconImage is not null");
			// A null filter removes the red tint.
			fd.setColorFilter(null);
		}
		ImageView iv = (ImageView) dragView.findViewById(R.id.iconImage);
		Drawable icon = iv.getDrawable();
		icon.setColorFilter(null);
		
		ImageView ivIconBg = (ImageView) dragView.findViewById(R.id.iconBg);
		if (ivIconBg != null) {
			final  Drawable iconBg = ivIconBg.getBackground();
			iconBg.setColorFilter(null);
		}

		// Same guard as on enter, so text is only restored where it was tinted.
		if (dragSource == null || !(dragSource instanceof TwoWayGallery)) return;
		TextView tv = (TextView) dragView.findViewById(R.id.text);
		tv.setTextColor(mTextColor);
	}
	
	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		// Always true, so the early returns in the enter and exit handlers never fire.
		return true;
	}

	/**
	 * Opaque action value kept for callers to read back through getAction.
	 */
	public void setAction(int action) {
		mAction = action;
	}
	
	public int getAction() {
		return mAction;
	}
	
	protected EnhancerFooterButton() {
		super(null);
	}

	public EnhancerFooterButton(Context context) {
		super(context);
	}

	public EnhancerFooterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
