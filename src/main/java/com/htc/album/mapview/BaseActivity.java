/*
 * Sets up every map screen's window with an overlaid action bar and a translucent status bar. It
 * then passes the activity's lifecycle events to an ActivityRecreateChecker and a
 * BackgroundDrawableHelper. Subclasses only fill in the action bar through initActionBar, which
 * runs last in onCreate, once both helpers exist.
 */
package com.htc.album.mapview;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Window;
import android.view.WindowManager;

import com.htc.album.mapview.util.ActivityRecreateChecker;
import com.htc.album.mapview.util.BackgroundDrawableHelper;
import com.htc.album.mapview.util.Logger;
import com.htc.lib1.cc.widget.ActionBarExt;

public abstract class BaseActivity extends Activity{

    private static final String TAG = BaseActivity.class.getSimpleName();

    private ActivityRecreateChecker mRecreateChecker;
    private BackgroundDrawableHelper mBackgroundDrawableHelper;

    /**
     * Receives the same wrapper given to the background helper, which is null when the window has
     * no action bar, so implementations must accept null.
     */
    protected abstract void initActionBar(ActionBarExt actionBarExt);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, so subclasses should
        // set their layout only after calling super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Created in onCreate because onResume, onConfigurationChanged and onDestroy all
        // dereference it without a null check.
        mRecreateChecker = new ActivityRecreateChecker(this);
        mRecreateChecker.onCreate();

        ActionBarExt actionBarExt = createActionBarExt();
        mBackgroundDrawableHelper = new BackgroundDrawableHelper(this, actionBarExt);
        mBackgroundDrawableHelper.onCreate();
        initActionBar(actionBarExt);
    }

    private ActionBarExt createActionBarExt() {
        ActionBarExt actionBarExt = null;
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            Logger.logW(TAG, "no action bar");
        } else {
            actionBarExt = new ActionBarExt(this, actionBar);
        }
        return actionBarExt;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after the checker has seen any configuration change reported in
        // onConfigurationChanged.
        mRecreateChecker.recreateIfNeed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mRecreateChecker.onConfigurationChanged();
        mBackgroundDrawableHelper.onConfiguration(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRecreateChecker.onDestroy();
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        mBackgroundDrawableHelper.onActionModeStarted(mode);
    }
}
