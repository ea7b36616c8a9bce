/*
 * Positions a control bar at the bottom of its parent RelativeLayout and shifts it clear of the
 * system navigation bar and, in landscape, the action bar. The inset sizes come first from the
 * hosting context when it implements IFitSystemWindowParams, then from each fitSystemWindows call,
 * and are kept in mRightMargin and mBottomMargin. System UI visibility changes and
 * fitSystemWindows both end in onUpdateLayoutMargin, which turns the stored insets and the current
 * orientation into margins and requests a layout.
 */
package com.htc.album.modules.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.R;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarHost;
import com.htc.sunny2.frameworks.base.interfaces.IFitSystemWindowParams;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.utils.WindowHelper;

public class GalleryControlLayout extends RelativeLayout {
	private final String LOG_TAG = "GalleryControlLayout";
	private boolean mIsSystemBarVisible = false;
	private int mRightMargin = 0;
	private int mBottomMargin = 0;
	private IFitSystemWindowParams mInsetParams = null;

	public GalleryControlLayout(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {
		// The margins are later edited on these same parameters; onUpdateLayoutMargin casts
		// getLayoutParams to RelativeLayout.LayoutParams.
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
		rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		setId(R.id.sunny_controlview);
		setLayoutParams(rllp); 
		
		//listener for navigation bar state
		setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
			public void onSystemUiVisibilityChange(int visibility) {
				if (Constants.DEBUG) Log.w(LOG_TAG, "[HTCAlbum][GalleryControlLayout][onSystemUiVisibilityChange]: " + visibility);
				mIsSystemBarVisible = !WindowHelper.isSystemBarHiding(visibility);
				onUpdateLayoutMargin();
			}
		});
		
		// Without an IFitSystemWindowParams host, or when it returns null insets, both margins
		// stay 0 until fitSystemWindows runs.
		if(context instanceof IFitSystemWindowParams){
			mInsetParams = (IFitSystemWindowParams)context;
			Rect insets = mInsetParams.getWindowInsets();
			if(insets != null){
				mRightMargin = insets.right;
				mBottomMargin = insets.bottom;
			}
		}
	}
	
	public void setSystemBarVisible(boolean isSystemBarVisible) {
		// Only records the flag; margins change on the next onUpdateLayoutMargin call, so callers
		// needing an immediate update must call it themselves.
		mIsSystemBarVisible = isSystemBarVisible;
		Log.i(LOG_TAG, "[HTCAlbum][GalleryControlLayout][setSystemBarVisible]mIsSystemBarVisible =" + mIsSystemBarVisible);
	}

	//show or hiding can trigger system window changed event + onUpdateLayoutMargin()
	public void onUpdateLayoutMargin() {
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) getLayoutParams();
		Configuration c =getResources().getConfiguration();
		int orientation = c.orientation;
		
		// Portrait: only the bottom margin may be nonzero, e.g. a bottom inset of 144 gives
		// bottomMargin 144 while the bars show and 0 while they are hidden.
		if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			param.topMargin = 0;
			param.rightMargin = 0;
			if (mIsSystemBarVisible) {
				param.bottomMargin = mBottomMargin;
			}else {
				param.bottomMargin = 0;
			}		        
		}else {
			// Landscape: the top margin clears a visible action bar and the right margin clears
			// the side navigation bar; a host that is not an IActionBarHost, or has no action bar,
			// counts as GONE.
			Context  context = getContext();
			int toolbarVisibility = View.GONE;
			if (context instanceof IActionBarHost) {
			    ISunnyActionBar actionBar = ((IActionBarHost)context).actionBar();
			    if(null != actionBar){
				toolbarVisibility = actionBar.getVisibility();
			    }
			}
			if (toolbarVisibility == View.VISIBLE) {
				param.topMargin = CustHtcStyleable.getIntegerActionBarSize(getContext(),0);
			}else {
				param.topMargin = 0;
			}
			                
			if (mIsSystemBarVisible) {
				param.rightMargin = mRightMargin;
			}else {
				param.rightMargin = 0;
			}
			param.bottomMargin = 0;
		}
		
		requestLayout();
		if (Constants.DEBUG)  Log.i(LOG_TAG, "[HTCAlbum][GalleryControlLayout][onUpdateLayoutMargin]: state: " + mIsSystemBarVisible + ",top: "+param.topMargin+",right: "+param.rightMargin+",bottom: "+param.bottomMargin);
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		if (insets == null) {
			Log.w(LOG_TAG, "[HTCAlbum][GalleryControlLayout][fitSystemWindows]insets is null!");
			return super.fitSystemWindows(insets);
		}
		// The insets are handed to the host before being copied, then margins are recomputed with
		// the current visibility flag.
		if(mInsetParams != null)
			mInsetParams.keepFitSystemWindows(insets);
				
		mRightMargin = insets.right;
		mBottomMargin = insets.bottom;
		
		if (Constants.DEBUG) Log.i(LOG_TAG, "[HTCAlbum][GalleryControlLayout][fitSystemWindows]right: "+mRightMargin+",bottom: "+mBottomMargin+",systemBarVisible:" + mIsSystemBarVisible);
		
		onUpdateLayoutMargin();
		return super.fitSystemWindows(insets);
	}
}
