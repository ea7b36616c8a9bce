/*
 * Builds a list separator row holding one single-line text view with M1 margins on both sides. The
 * text is vertically centred in a row whose height is the separator height minus twice the common
 * grid spacing. Binding shows the media's display name and reset clears it. The release and
 * removal hooks do nothing.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.R;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

/**
 * List separator row showing the display name of the bound media.
 */

public class AlbumListItemSeparator extends RelativeLayout implements ILayoutBinder {
	
	private TextView 	mLeftText = null;

	public AlbumListItemSeparator(Context argContext) {
		super(argContext);
		initialize();
	}

	private void initialize() {
		Context context = getContext();
		// With a null context no text view is created. bindMedia and reset then do nothing because
		// of their null checks.
		if (null!=context) {
			int nM1 = LayoutConstants.getDimenM1(context);
			int nS1 = LayoutConstants.getCommonGridSpacing(context);

			RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			lParam.leftMargin = nM1;
			lParam.rightMargin = nM1;
			mLeftText = new TextView(context);
			mLeftText.setSingleLine();
			mLeftText.setTextAppearance(context, R.style.fixed_separator_primary_m);
			addView(mLeftText, lParam);

			int nItemHeight = LayoutConstants.getSeparatorHeight(context);
			// For example, a separator height of 60 px with 4 px grid spacing gives a 52 px row.
			int nH = nItemHeight - nS1*2;
			// AbsListView layout params are the kind a list or grid parent expects of its
			// children.
			AbsListView.LayoutParams wrapperLP = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, nH);
			this.setLayoutParams(wrapperLP);

			this.setGravity(Gravity.CENTER_VERTICAL);
		}
	}

	@Override
	public void onBitmapReleased() {

	}
	
	@Override
	public void bindMedia(Context argContext , int argPos , GalleryMedia argMedia , GalleryBitmapDrawable bitmapDrawable) {
        // A null media leaves the previous text in place.
        if(null!=mLeftText && null!= argMedia) {
        	mLeftText.setText(argMedia.getDisplayName());
        }
	}
	
	@Override
	public void removeFromParent() {

	}
	
	@Override
	public View getMainView() {
		return this;
	}
	
	@Override
	public int viewIdentity() {
		return 2;
	}
	
	
	
	@Override
	public void reset() {
        if(null!=mLeftText) {
        	mLeftText.setText(null);
        }
	}
}
