/*
 * Decides whether a hosting activity must be recreated after a theme or font scale change, and
 * holds the activity only weakly so this object does not keep it alive. onCreate registers this
 * object as a theme observer for types 0 and 1 and records the current font scale as a baseline.
 * onThemeChange then sets a flag, and recreateIfNeed checks the flag and the font scale and
 * schedules activity.recreate(). onDestroy removes both registrations, so calls are expected in
 * the order onCreate, then recreateIfNeed as needed, then onDestroy.
 */
package com.htc.album.mapview.util;

import android.app.Activity;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib2.configuration.HtcWrapConfiguration;

import java.lang.ref.WeakReference;

public class ActivityRecreateChecker implements HtcCommonUtil.ThemeChangeObserver{
	private static final String TAG = ActivityRecreateChecker.class.getSimpleName();

	private WeakReference<Activity> mActivityRef;

	/**
	 * Baseline font scale taken in onCreate; it stays 0 if onCreate returned early because the
	 * activity was already gone.
	 */
	private float mFontScale;

	// indicate whether theme is changed
	private boolean mIsThemeChanged;

	public ActivityRecreateChecker(Activity activity){
		mActivityRef = new WeakReference<Activity>(activity);
	}

	public void onCreate(){
		Activity activity = mActivityRef.get();
		if(activity == null) return;
		initThemeStuff(activity);
		initFontScaleStuff(activity);
	}

	private void initThemeStuff(Activity activity){
		HtcCommonUtil.initTheme(activity, 3);
		// register theme change observer
		HtcCommonUtil.registerThemeChangeObserver(activity, 0, this);
		HtcCommonUtil.registerThemeChangeObserver(activity, 1, this);
	}

	private void initFontScaleStuff(Activity activity){
		// init curr font scale.
		try {
			HtcWrapConfiguration.applyHtcFontscale(activity);
		} catch (Exception e) {
			Logger.logW(TAG, "can't init Htc font scale", e);
		}
		mFontScale = activity.getResources().getConfiguration().fontScale;
	}

	public void onDestroy(){
		HtcCommonUtil.unregisterThemeChangeObserver(0, this);
		HtcCommonUtil.unregisterThemeChangeObserver(1, this);
	}

	private boolean isRecreateNeed(){
		if(mIsThemeChanged){
			Logger.logD(TAG, "theme changed");
			return true;
		}
		Activity activity = mActivityRef.get();
		if(activity != null && isFontScaleChange(activity)){
			return true;
		}
		return false;
	}

	private boolean isFontScaleChange(Activity activity){
		boolean fontScaleChanged = false;
		try {
			fontScaleChanged = HtcWrapConfiguration.checkHtcFontscaleChanged(activity, mFontScale);
		} catch (Exception e) {
			Logger.logW(TAG, "can't check Htc font scale change", e);
			// fallback: compare with the font scale of the current configuration
	        float curFontScale = activity.getResources().getConfiguration().fontScale;
	        fontScaleChanged = (curFontScale != mFontScale);
		}
		return fontScaleChanged;
	}

	//call this method in UI thread
	public void recreateIfNeed(){
		Activity activity = mActivityRef.get();
		if(activity == null) return;

		if(isRecreateNeed()){
			// The flag is copied before the reset below, because the posted runnable runs later
			// and must still know that a theme change triggered it.
			final boolean isThemeChanged = mIsThemeChanged;
			// recreate on the next animation frame
			activity.getWindow().getDecorView().postOnAnimation(new Runnable(){
				@Override
				public void run() {
					// sync the theme change before recreating
					if(isThemeChanged){
						HtcCommonUtil.notifyChange(activity, 4);
					}
					activity.recreate();
				}});
			// reset
			mIsThemeChanged = false;
		}
	}

	public void onConfigurationChanged(){
		Activity activity = mActivityRef.get();
		if(activity == null) return;
        HtcCommonUtil.updateCommonResConfiguration(activity);
	}

	@Override
	public void onThemeChange(int type) {
		// Only types 0 and 1, the two registered in initThemeStuff, set the flag, and it stays set
		// until recreateIfNeed consumes it.
		if (type == 0 || type == 1) {
			mIsThemeChanged = true;
		}
	}
}
