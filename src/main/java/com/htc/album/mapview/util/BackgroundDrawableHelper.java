/*
 * Builds and maintains the window and action bar backgrounds from the common theme color and
 * textures, and switches them by orientation. onCreate creates a two-layer window background.
 * Layer 0 (id 100) fills the window. Layer 1, the app background, is inset from the top by the
 * action bar height, so layer 0 shows only in that top band. switchStatusBarBkg puts the theme
 * color into layer 0 and onto the action bar in landscape, and the status bar and action bar
 * textures in portrait. onCreate must run before onConfiguration, which reuses the layer drawable
 * that onCreate created.
 */
package com.htc.album.mapview.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.ActionMode;
import android.view.Gravity;

import com.htc.albummapview.R;
import com.htc.lib1.cc.util.ActionBarUtil;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarExt;

import java.lang.ref.WeakReference;

public class BackgroundDrawableHelper {
	private static final String TAG = BackgroundDrawableHelper.class.getSimpleName();

	private WeakReference<Activity> mActivityRef;
	private Drawable mStatusBarTextureDrawable;
	private Drawable mActionBarTextureDrawable;
	private Drawable mColorDrawable;
	private LayerDrawable mWindowBkg;
	private ActionBarExt mActionBarExt;

	public BackgroundDrawableHelper(Activity activity, ActionBarExt actionBarExt){
		mActivityRef = new WeakReference<Activity>(activity);
		mActionBarExt = actionBarExt;
	}

	public void onCreate(){
		Activity activity = mActivityRef.get();
		if(activity == null) return;
	    int color = HtcCommonUtil.getCommonThemeColor(activity, R.styleable.ThemeColor_multiply_color);
	    mColorDrawable = new ColorDrawable(color);
	    final Drawable[] windowBkg = new Drawable[2];
	    windowBkg[0] = mColorDrawable;
	    windowBkg[1] = activity.getResources().getDrawable(R.drawable.common_app_bkg);
	    // window background: theme color layer, with the app background below the action bar
	    mWindowBkg = new LayerDrawable(windowBkg);
	    mWindowBkg.setLayerInset(1, 0, ParameterUtil.getActionBarHeight(activity), 0, 0);
	    activity.getWindow().setBackgroundDrawable(mWindowBkg);
	    if(mActionBarExt != null){
	        mActionBarExt.setBackgroundDrawable(mColorDrawable);
	    }

	    mStatusBarTextureDrawable = HtcCommonUtil.getCommonThemeTexture(activity, R.styleable.CommonTexture_android_windowBackground);
	    mActionBarTextureDrawable = HtcCommonUtil.getCommonThemeTexture(activity, R.styleable.CommonTexture_android_headerBackground);
        // The id is assigned before switchStatusBarBkg, which finds layer 0 by id 100 to replace
        // its drawable.
        mWindowBkg.setId(0, 100);
        switchStatusBarBkg(activity.getResources().getConfiguration().orientation);
	}

	private void switchStatusBarBkg(int orientation){
	    Logger.logD(TAG, ">>>>switchStatusBarBkg");
	    Activity activity = mActivityRef.get();
	    if(activity == null) return;
	    // A bitmap texture gets top gravity, so it is drawn at its own size along the top instead
	    // of filling the whole layer.
	    if(mStatusBarTextureDrawable instanceof BitmapDrawable){
	    	((BitmapDrawable)mStatusBarTextureDrawable).setGravity(Gravity.TOP);
	    }
	    // With no status bar texture, both the window layer and the action bar keep their current
	    // drawables, even in landscape.
	    if(mStatusBarTextureDrawable == null){
	    		Logger.logW(TAG, "status bar texture is null");
	    		return;
	    }

	    if(orientation == Configuration.ORIENTATION_LANDSCAPE){
	      mWindowBkg.setDrawableByLayerId(100, mColorDrawable);
	    }
	    else{
	      mWindowBkg.setDrawableByLayerId(100, mStatusBarTextureDrawable);
	    }
	    // The window layer is already switched at this point; only the action bar update is
	    // skipped.
	    if(mActionBarExt == null){
	    		Logger.logW(TAG, "action bar is null");
	    		return;
	    }
	    if(mActionBarTextureDrawable == null){
	    		Logger.logW(TAG, "action bar texture is null");
	    		return;
	    }
	    if(orientation == Configuration.ORIENTATION_LANDSCAPE){
	      mActionBarExt.setBackgroundDrawable(mColorDrawable);
	    }
	    else{
	      mActionBarExt.setBackgroundDrawable(mActionBarTextureDrawable);
	    }
	}

	public void onConfiguration(Configuration newConfig){
		// update the backgrounds for the new orientation
		switchStatusBarBkg(newConfig.orientation);
	}

	public void onActionModeStarted(ActionMode mode){
		// portrait uses the action bar texture when available, otherwise the theme color
	    Activity activity = mActivityRef.get();
	    if(activity == null) return;
	    // Action mode bars follow the same orientation rule, but read the current orientation
	    // themselves instead of taking it as an argument.
	    if(activity.getResources().getConfiguration().orientation
	    		== Configuration.ORIENTATION_PORTRAIT
	      && mActionBarTextureDrawable != null){
	      ActionBarUtil.setActionModeBackground(activity, mode, mActionBarTextureDrawable);
	    }
	    else{
	      ActionBarUtil.setActionModeBackground(activity, mode, mColorDrawable);
	    }
	}
}
