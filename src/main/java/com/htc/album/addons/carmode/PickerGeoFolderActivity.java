/*
 * Hosts a car-mode picker screen whose fragment is always a PickerGeoFolderFragment, under a
 * car-grid action bar that also gets the activity's own touch events. onCreate adds window flags
 * before the base class runs, then stores the picker parameters. Between onStart and onStop a
 * CarDockListener is registered for the exit-car-mode broadcast, so leaving car mode backs out of
 * the screen. Theme, trim level and status bar choices are supplied through hooks the base host
 * calls.
 */
package com.htc.album.addons.carmode;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.htc.album.AlbumMain.ActivityMainHostBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.StyleResources;
import com.htc.album.helper.HtcConfigurationHelper;
import com.htc.album.picker.PickerUtil;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

public class PickerGeoFolderActivity extends ActivityMainHostBase {
    private BroadcastReceiver mCarDockListener = new CarDockListener(this);

    public void onCreate(Bundle savedInstanceState) {

        // These flags let the window dismiss the keyguard and turn the screen on when it is shown;
        // they are added before the base onCreate runs.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onCreate(savedInstanceState);

        PickerUtil.onStorePickerParameters(this);
    }

    @Override
    public ISunnyActionBar initActionBar() {
        // The bar is built once and cached in mActionBar. If the system bar is missing, null is
        // returned and nothing is cached, so the next call tries again.
        if (mActionBar != null)
            return mActionBar;

        android.app.ActionBar sys_bar = getActionBar();
        if (sys_bar != null) {
            mActionBar = onNewActionBar(sys_bar);
            mActionBar.getActionBarContainer().setBackUpEnabled(true);
        }
        return mActionBar;
    }

    protected SunnyActionBar onNewActionBar(android.app.ActionBar sysActionBar) {
        return new SunnyActionBar(this, sysActionBar, ISunnyActionBar.BARMODE.BARMODE_CAR_GRID);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no action bar, the touch is reported as not handled.
        if (mActionBar == null)
            return false;

        // dispatch touch event to action bar
        return mActionBar.onActionBarTouchEvent(ev);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intent = new IntentFilter(UiModeManager.ACTION_EXIT_CAR_MODE);
        this.registerReceiver(mCarDockListener, intent);
    }

    @Override
    protected void onStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it means super.onStop still runs.
        try {
            this.unregisterReceiver(mCarDockListener);
        } catch (Exception ex) {
            Log.w("PickerGeoFolderActivity", "[onStop] Exception while unregister car dock listener, " + ex);
        }
        super.onStop();
    }

    protected int getTrimMemoryLevel() {
        // TRIM_MEMORY_COMPLETE is 80, so this returns 20, the value of TRIM_MEMORY_UI_HIDDEN.
        return TRIM_MEMORY_COMPLETE - 60;
    }

    protected int getThemeCategory() {
        return HtcConfigurationHelper.THEME_CATEGORY_CAR_MODE;
    }

    protected int getCustomizeThemeID() {
        return StyleResources.gallery_Theme_Override_cubicRotate_for_A;
    }

    public boolean enableStatusBarTranslucent() {
        return false;
    }

    /** The first scene is entered with a bundle of its own (it puts its adapter's options in it). */
    @Override
    public Bundle createFragmentBundle() {
        return new Bundle();
    }

    @Override
    public Fragment fragmentFactory(String tag) {
        // The tag is ignored, so every request yields a new PickerGeoFolderFragment.
        return new PickerGeoFolderFragment();
    }
}
