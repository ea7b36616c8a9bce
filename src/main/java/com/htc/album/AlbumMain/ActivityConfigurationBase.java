/*
 * Base activity that applies the app theme and font scale before the window is built, watches for
 * theme changes, and re-applies the action bar, window and action-mode backgrounds when the
 * configuration changes. The theme-change callback only sets a flag. onResume acts on that flag,
 * or on a font scale that differs from the value saved at create or at the last configuration
 * change, and hands off to HtcConfigurationHelper.postHtcChangedAction. Subclasses tune behaviour
 * through overridable hooks, and the action bar host methods default to having no action bar.
 * initStatusBar is not called here, so a subclass calls it itself.
 */
package com.htc.album.AlbumMain;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.WindowManager;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.helper.DynamicThemeHelper;
import com.htc.album.helper.HtcConfigurationHelper;
import com.htc.album.modules.util.StatusBarUtil;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.cache.CacheStorage;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarHost;
import com.htc.sunny2.frameworks.base.interfaces.IFitSystemWindowParams;
import com.htc.sunny2.frameworks.base.interfaces.IStatueBarConfig;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

public abstract class ActivityConfigurationBase extends Activity implements IActionBarHost, IFitSystemWindowParams,IStatueBarConfig {

	private final String LOG_TAG = ActivityConfigurationBase.class.getSimpleName();

	/**
	 * Font scale captured at create and at each configuration change; onResume compares the
	 * current scale against it to spot a change made while the activity was away.
	 */
	private float mFontScale = 0f;
	/**
	 * Set by the theme observer, possibly while the activity is paused, and cleared in onResume
	 * once the change action has been posted.
	 */
	private boolean mIsThemeChanged = false;
	/**
	 * The action mode currently shown, kept so its background can be reapplied on a configuration
	 * change; null when there is none.
	 */
	private ActionMode mActionMode = null;
	/**
	 * Insets handed in through keepFitSystemWindows and returned unchanged by getWindowInsets;
	 * null until the first call.
	 */
	private Rect mInsets = null;

	@Override
	public void keepFitSystemWindows(Rect insets) {
		mInsets = insets;
	}

	@Override
	public Rect getWindowInsets() {
		return mInsets;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Theme and optional override style are applied before super.onCreate so the window and
		// any views inflated later pick them up. A getCustomizeThemeID of 0 means no extra style,
		// and the true flag lets the override style replace attributes already set.
		HtcConfigurationHelper.setTheme(this, getThemeCategory());
		if(getCustomizeThemeID()!=0){
			this.getTheme().applyStyle(getCustomizeThemeID(), true);
		}

		CustHtcStyleable.resetAllThemeColors();
		DynamicThemeHelper.reset();

		/* Sync HTC Font Scaling property */
		mFontScale = HtcConfigurationHelper.updateHtcFontScale(this);
		CacheStorage.initInternalStoragePath(this);
        super.onCreate(savedInstanceState);
        // The same observer is registered for types 0 and 1, the only types onThemeChange reacts
        // to; onDestroy unregisters both.
        HtcCommonUtil.registerThemeChangeObserver(this,0,mThemeChangeObserver);
		HtcCommonUtil.registerThemeChangeObserver(this,1,mThemeChangeObserver);

		Intent intent = getIntent();
		if (intent != null) {
			String folderInfo = intent.getStringExtra("folder_type");
			Log.w2(LOG_TAG,"[onCreate][makeCollectionByIntent] folderInfo = ", folderInfo);
		}else
			Log.w2(LOG_TAG, "[onCreate][makeCollectionByIntent] null intent");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate has finished, including a subclass's own setup, before the action
		// bar mode is switched according to isTransparentActionBar.
		SunnyActionBar.switchActionBarMode(this, isTransparentActionBar());
	}

	@Override
	protected void onDestroy() {
		HtcCommonUtil.unregisterThemeChangeObserver(1,mThemeChangeObserver);
		HtcCommonUtil.unregisterThemeChangeObserver(0,mThemeChangeObserver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Either trigger posts a single change action. The flag is cleared afterwards so the same
		// theme change is not posted again on the next resume.
		if(mIsThemeChanged
				|| HtcConfigurationHelper.checkHtcFontScaleChanged(this, mFontScale)){
			Log.d(LOG_TAG,"[HTCAlbum][ActivityConfigurationBase][onResume] post recreate action...");
			HtcConfigurationHelper.postHtcChangedAction(this);
			mIsThemeChanged = false;
		}

		if (enableMultiLayerWindowBackground()) {
			StatusBarUtil.setWindowBackgroundWithMultiLayer(this);
		}
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		// Remembered so updateThemeBackground can restyle the mode after a configuration change.
		mActionMode = mode;
		HelperUtil.setActionModeBackground(this,mode);
		Log.d(LOG_TAG,"[onActionModeStarted]mode ="+mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		// Cleared only when the finishing mode is the stored one, so a late finish of an older
		// mode does not drop a newer mode started since.
		if(mActionMode == mode){
			mActionMode = null;
		}
		Log.d(LOG_TAG,"[onActionModeFinished]mode ="+mode);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		HtcCommonUtil.updateCommonResConfiguration(this);
		// Refreshing the saved scale here means the next onResume compares against the scale in
		// force after this change.
		mFontScale = HtcConfigurationHelper.updateHtcFontScale(this);
		updateThemeBackground(newConfig);
	}

	/**
	 * The settings screen calls this after setContentView. It only acts when
	 * enableStatusBarTranslucent is true, and it passes both measure hooks on to StatusBarUtil.
	 */
	protected final void initStatusBar() {
		if (enableStatusBarTranslucent()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			StatusBarUtil.addCustomFrameLayout(this, requestMeasureStatusBarHeight(),
					requestMeasureActionBarHeight());
		}
	}

	protected boolean requestMeasureStatusBarHeight() {
		return true;
	}

	protected boolean requestMeasureActionBarHeight() {
		return true;
	}

	/**
	 * Hook read once in onCreate; a subclass returns another HtcConfigurationHelper category to
	 * change the base theme.
	 */
	protected int getThemeCategory() {
		return HtcConfigurationHelper.THEME_CATEGORY_DEFAULT;
	}

	/**
	 * Style resource layered on top of the category theme; 0 skips the extra layer.
	 */
	protected int getCustomizeThemeID(){
		return 0;
	}
    /**
     * Only flags the change and leaves the handling to onResume; types other than 0 and 1 are
     * ignored.
     */
    HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver = new HtcCommonUtil.ThemeChangeObserver(){
		@Override
		public void onThemeChange(int type) {
			if(Constants.DEBUG) Log.d2(LOG_TAG, "[HTCAlbum][ActivityConfigurationBase][onThemeChange]", type);
			if (type == 1
					|| type == 0) {
				mIsThemeChanged = true;
			}
		}
	};

	@Override
	public boolean enableStatusBarTranslucent() {
		return true;
	}

	@Override
	public boolean enableMultiLayerWindowBackground(){
		// Follows enableStatusBarTranslucent by default, so a subclass that turns off translucency
		// also turns off the multi-layer background unless it overrides this method too.
		return enableStatusBarTranslucent();
	}

	private void updateThemeBackground(Configuration newConfig) {
		// Passes the new configuration so the action bar mode is reapplied for it; the action mode
		// background is restyled only while a mode is active.
		SunnyActionBar.switchActionBarMode(this,newConfig, isTransparentActionBar());
		if (enableMultiLayerWindowBackground()) {
			StatusBarUtil.setWindowBackgroundWithMultiLayer(this);
		}
		if(mActionMode != null) {
			HelperUtil.setActionModeBackground(this, mActionMode);
		}
	}

	protected boolean isTransparentActionBar(){
		return false;
	}

	@Override
	public ISunnyActionBar actionBar() {
		return null;
	}

	public ISunnyActionBar initActionBar() {
		return null;
	}

	public boolean onEnableActionBarOverlay() {
		return false;
	}

	public void onActionBarBackPressed() {}

	@Override
	public boolean onEnableActionBarAppButton() {
		return false;
	}

	@Override
	public boolean onEnableActionBarSearch() {
		return false;
	}

	@Override
	public String onUpdateActionBarTitle() {
		return null;
	}

	@Override
	public String onUpdateActionBarSecondaryTitle() {
		return null;
	}

	@Override
	public boolean onEnableActionBarBackButton() {
		return false;
	}

	@Override
	public boolean onActionBackPressedOverride() {
		return false;
	}

	@Override
	public boolean onEnableActionBarUpdate() {
		return false;
	}

	@Override
	public void onInitDropdownList(ListPopupWindow listPopupView) {}

	@Override
	public void onInitSearch(ActionBarSearch actionbarsearch) {}
}
