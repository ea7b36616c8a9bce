/*
 * Sliding menu that feeds each fitSystemWindows inset to StatusBarUtil through its hosting
 * Activity and, when that reports a status bar height change, optionally applies the multi-layer
 * window background and forces a relayout.
 */
package com.htc.album.modules.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.sunny2.frameworks.base.interfaces.IStatueBarConfig;

public class GallerySlideMenu extends SlidingMenu {

	private final String LOG_TAG = "GallerySlideMenu";
    private Activity mActivity = null;
    
	public GallerySlideMenu(Context context) {
		super(context);
		setActivity(context);
	}
	
	private void setActivity(Context context){
		// A non-Activity context leaves mActivity null, and fitSystemWindows then passes null to
		// StatusBarUtil.
		if(context != null && context instanceof Activity){
			mActivity = (Activity)context; 
		}else{
			Log.w(LOG_TAG, "[HTCAlbum][GallerySlideMenu][setActivity] invalid context...");
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		if(StatusBarUtil.updateStatusBarHeight(mActivity, insets)){
			Object obj = mActivity;
			if(obj instanceof IStatueBarConfig)
			   if(((IStatueBarConfig)obj).enableMultiLayerWindowBackground())
			   	StatusBarUtil.setWindowBackgroundWithMultiLayer(mActivity);
			
			forceLayout();
		}
		
		return super.fitSystemWindows(insets);
	}
}
