/*
 * Tracks the status bar height in one static value shared by all callers, and uses it to lay out
 * gallery windows whose status bar is translucent. updateStatusBarHeight derives the height from
 * the window's visible frame. It must run before setWindowBackgroundWithMultiLayer, which
 * otherwise returns without doing anything. addCustomFrameLayout wraps the window content in a
 * frame whose id is the one getCustomFrameLayoutId returns when the config enables a translucent
 * bar.
 */
package com.htc.album.modules.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.R;
import com.htc.album.helper.DynamicThemeHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IStatueBarConfig;

public class StatusBarUtil {
	public static int getStatusBarHeight() { return mStatusBarHeight; }
	
	/**
	 * Tells callers which container holds the content: the custom frame added by
	 * addCustomFrameLayout for a translucent config, or the platform content view otherwise or for
	 * a null config.
	 */
	public static int getCustomFrameLayoutId(IStatueBarConfig config) {
		final int NO_CUSTOM_FRAME = android.R.id.content;
		
		final int CUSTOM_FRAME = R.id.gallery_view_root;
		
		if (null != config && config.enableStatusBarTranslucent())
			return CUSTOM_FRAME;
		return NO_CUSTOM_FRAME;
	}
	
	public static boolean updateStatusBarHeight(Context context, Rect windowVisibleDisplayFrame) {
		if (null != context && null != windowVisibleDisplayFrame) {
			// An action bar size of 0 skips the update and returns false.
			final int actionBarSize = CustHtcStyleable.getIntegerActionBarSize(context, 0);
			if (0 != actionBarSize) {
				int statusBarHeight = windowVisibleDisplayFrame.top;
				// the top inset may include the action bar
				if (windowVisibleDisplayFrame.top >= actionBarSize)
					statusBarHeight -= actionBarSize;
				// Returns true only when the height is non-negative and differs from the stored
				// one, so callers can lay out again just on a change.
				if (0 <= statusBarHeight && statusBarHeight != mStatusBarHeight) {
					mStatusBarHeight = statusBarHeight;
					if (DEBUG)
						Log.d(TAG, "[HTCAlbum][" + TAG + "]" + "[updateStatusBarHeight]" + " " + "Status Bar" + ": " + statusBarHeight);
					return true;
				}
			}
		}
		return false;
	}
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setWindowBackgroundWithMultiLayer(Activity activity) {
		if (null != activity) {
        	// Without a measured height the two layers cannot be placed.
        	if (0 == mStatusBarHeight) {
        		Log.w(TAG, "[HTCAlbum][" + TAG + "]" + "[setWindowBackgroundWithMultiLayer]" + " " + "no status height" + "..." );
        		return;
        	}

        	// top layer covers the status bar, bottom layer the rest of the window
        	Drawable[] arrayDrawable = null; 
        	Drawable topDrawable = null;
        	Drawable bottomDrawable = null;
        	
        	// Portrait prefers the theme's status bar texture, with the multiply colour as
        	// fallback; landscape always uses the colour.
        	if (Configuration.ORIENTATION_PORTRAIT == activity.getResources().getConfiguration().orientation) {
        		topDrawable = DynamicThemeHelper.getTextureForStatusBarBackground(activity);
        		if (null == topDrawable)
        			topDrawable = new ColorDrawable(DynamicThemeHelper.getColorForMultiply(activity));
        	} else
        		topDrawable = new ColorDrawable(DynamicThemeHelper.getColorForMultiply(activity));
        	bottomDrawable = new ColorDrawable(activity.getResources().getColor(R.color.gallery_common_app_background_color));
			arrayDrawable = new Drawable[] { topDrawable, bottomDrawable };
        	
        	LayerDrawable layerDrawable = new LayerDrawable(arrayDrawable);
        	
        	// The top layer's bottom inset is the screen height minus the bar height, so it fills
        	// only the bar strip; the bottom layer starts just below the bar.
        	layerDrawable.setLayerInset(0, 0, 0, 0, LayoutConstants.getScreenDisplayHeight(activity) - mStatusBarHeight);
        	layerDrawable.setLayerInset(1, 0, mStatusBarHeight, 0, 0);
        	
        	activity.getWindow().setBackgroundDrawable(layerDrawable);
		}
	}
	
	public static void addCustomFrameLayout(Activity activity, boolean appearStatusBar, boolean appearActionBar) {
		if (null != activity) {
			final ViewGroup oldRootView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
	        if (null != oldRootView) {
	        	final ViewGroup newRootView = new GalleryFrameLayout(activity, appearStatusBar, appearActionBar);
	        	newRootView.setId(R.id.gallery_view_root);
	        	// move the current content view into the custom frame
		        final View oldContentView = oldRootView.getChildAt(0);
		        if (null != oldContentView) {
		        	oldRootView.removeView(oldContentView);
		        	if (null == oldContentView.getParent())
		        		newRootView.addView(oldContentView);
		        }
		        // The new frame becomes the content view's child, so the moved content is now laid
		        // out inside it.
		        oldRootView.addView(newRootView); 
	        }
		}
	}
	
	/**
	 * Keeps a view of a window with a translucent status bar clear of the bar: the bar's height
	 * is added to the view's top padding.
	 */
	public static void initStatusBarThemeable(Activity activity, View view) {
		if (null == activity || null == view) return;
		int height = mStatusBarHeight;
		// Before any measurement, falls back to the platform status_bar_height dimension; if that
		// is missing, nothing is added.
		if (0 == height) {
			int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resId > 0) height = activity.getResources().getDimensionPixelSize(resId);
		}
		// The height is added to the current padding, so each call adds it again.
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
	}

	/**
	 * Written only by updateStatusBarHeight; 0 means not yet measured.
	 */
	private static int mStatusBarHeight = 0;
	
	private static final boolean DEBUG = Constants.DEBUG;
    private static final String TAG = "StatusBarUtil";
}
