/*
 * Fragment base for the full-screen screens: once its activity is created, it attaches a
 * SystemUiController to the window's decor view and asks the subclass to set up the action bar.
 * Visibility changes from the controller show or hide the action bar and call the onSystemUiShow
 * and onSystemUiHide hooks. Hides are delayed through a main-looper PEHandler, whose pending
 * messages are dropped in onDestroyView. It must be hosted by an AbsThemeActivity, because
 * getActionBarContainer casts its activity to that type.
 */
package com.htc.photoenhancer;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.photoenhancer.utility.SystemUiController;

/**
 * A wrapped fragment,
 * Shows or hides the action bar along with the system UI, and sets up the action bar of its AbsThemeActivity
 */
public abstract class AbsThemeFragment extends Fragment
    implements PEHandler.IOwnerStatusCallback, SystemUiController.OnVisibilityChangeListener {
    private static final String TAG = AbsThemeFragment.class.getSimpleName();

    private SystemUiController mSystemUiController = null;
    protected PEHandler mMainThreadHandler;
    private boolean mAutoHideSystemUi = false;
    private long mAutoHideSystemUiDelayMillis = 0;
    private String mSrcFilePath;
    private String mTempFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Uses the same key name AbsThemeActivity uses for its intent extra; the temp path
            // defaults to null when absent.
            mSrcFilePath = args.getString("FilePath");
            mTempFilePath = args.getString("temp_file_path", null);
        }
        mMainThreadHandler = new PEHandler(this, Looper.getMainLooper());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // For full screen
        mSystemUiController = new SystemUiController(getActivity().getWindow().getDecorView());
        mSystemUiController.setOnVisibilityChangeListener(this);

        setupActionBar(getActionBar(), getActionBarContainer());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending message, so a delayed hide cannot touch the system UI
        // after the view is gone.
        mMainThreadHandler.removeCallbacksAndMessages(null);
        if (getActionBarContainer() != null) {
            getActionBarContainer().removeAllViews();
        }
    }


    @Override
    public boolean isOwnerFinishing() {
        return isRemoving();
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        if (visible) {
            getActionBar().show();
            onSystemUiShow();
            // When auto-hide is on, each show schedules a hide after mAutoHideSystemUiDelayMillis.
            if (mAutoHideSystemUi) {
                hideSystemUi(mAutoHideSystemUiDelayMillis);
            }

        } else {
            getActionBar().hide();
            onSystemUiHide();
        }
    }

    protected void onSystemUiShow() {
    }

    protected void onSystemUiHide() {
    }

    protected void toggleSystemUi() {
        mSystemUiController.toggle();
    }

    protected void hideSystemUi(long delayMillis) {
        // 256: message id for hiding the system UI
        mMainThreadHandler.removeMessages(256);
        Message msg = mMainThreadHandler.obtainMessage(256, new AutoHideSystemUiRunnable());
        mMainThreadHandler.sendMessageDelayed(msg, delayMillis);
    }

    final protected ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    final protected ActionBarContainer getActionBarContainer() {
        return ((AbsThemeActivity) getActivity()).getActionBarContainer();
    }

    abstract protected void setupActionBar(ActionBar actionBar, ActionBarContainer actionBarContainer);

    private class AutoHideSystemUiRunnable implements Runnable {
        @Override
        public void run() {
            mSystemUiController.hide();
        }
    }

}
