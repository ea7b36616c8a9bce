/*
 * Base fragment for effect screens that run inside an AbsEffectActivity. It reads the source path
 * and an optional temp path from its arguments. It creates a main-looper PEHandler, which also
 * serves as the queue for delayed system-UI hiding. Once the activity exists, it attaches a
 * SystemUiController to the decor view and asks the subclass to fill the action bar. The
 * controller's visibility callbacks show or hide the action bar to match, and the image-size
 * getters delegate to the host activity.
 */
package com.htc.photoenhancer;

import android.app.ActionBar;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.photoenhancer.utility.SystemUiController;

public abstract class AbsEffectFragment extends Fragment implements PEHandler.IOwnerStatusCallback,
        SystemUiController.OnVisibilityChangeListener {
    /**
     * Common state class for all enhancers
     */
    public static class State {
        /**
         * Only logs, and only when the debug flag is set. State subclasses override these hooks.
         */
        public void enter() {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(getTagName(), "Enter " + getName());
            }
        }

        public void onRestart() {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(getTagName(), getName() + " onRestart");
            }
        }

        /**
         * Log tags and names come from the runtime subclass, so each concrete state logs under its
         * own class name.
         */
        public String getName() {
            return getClass().getSimpleName();
        }

        public String getTagName() {
            return getName();
        }
    }

    protected PEHandler mMainThreadHandler;

    private String mSrcFilePath;
    private String mTempFilePath;

    private SystemUiController mSystemUiController = null;
    private boolean mAutoHideSystemUi = false;
    private long mAutoHideSystemUiDelayMillis = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getArguments();

        if (extra != null) {
            mSrcFilePath = extra.getString("FilePath");
            // Stays null when the argument is absent, and both paths stay null when there are no
            // arguments at all.
            mTempFilePath = extra.getString("temp_file_path", null);
        }

        // Bound to the main looper, so delayed hide messages run on the UI thread.
        mMainThreadHandler = new PEHandler(this, Looper.getMainLooper());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the activity's window, so this cannot happen in onCreate, where the activity may
        // not yet be attached.
        mSystemUiController = new SystemUiController(getActivity().getWindow().getDecorView());
        mSystemUiController.setOnVisibilityChangeListener(this);
        // The host's initActionBar has run in its onCreate, so the container exists by now if the
        // source was valid.
        setupActionBar(getActionBar(), getActionBarContainer());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping every pending message also cancels a scheduled auto-hide, so none fires after
        // the view is gone.
        mMainThreadHandler.removeCallbacksAndMessages(null);
        // Clears the views that setupActionBar added, so the next fragment starts with an empty
        // container.
        getActionBarContainer().removeAllViews();
    }

    @Override
    public boolean isOwnerFinishing() {
        // Reports the fragment as finishing once it is being removed, which is the status
        // PEHandler asks its owner for.
        return isRemoving();
    }

    /* OnVisibilityChangeListener */
    @Override
    public void onVisibilityChange(boolean bToShow) {
        // On show, the action bar appears first, then the subclass hook runs, and then a new hide
        // is scheduled if auto-hide is on.
        if (bToShow) {
            getActionBar().show();
            onSystemUiShow();

            if (mAutoHideSystemUi) {
                hideSystemUi(mAutoHideSystemUiDelayMillis);
            }
        } else {
            getActionBar().hide();
            onSystemUiHide();
        }
    }

    protected abstract void setupActionBar(ActionBar actionBar, ActionBarContainer actionBarContainer);

    protected void onSystemUiShow() {

    }

    protected void onSystemUiHide() {

    }

    protected void toggleSystemUi() {
        mSystemUiController.toggle();
    }

    protected void showSystemUi() {
        mSystemUiController.show();
    }

    protected void hideSystemUi() {
        hideSystemUi(0L);
    }

    /**
     * @param delayMillis auto hide delayed milliseconds
     */
    protected void hideSystemUi(long delayMillis) {
        // Only one hide stays pending. For example, hideSystemUi(3000) followed by hideSystemUi(0)
        // cancels the first message and hides at once.
        mMainThreadHandler.removeMessages(256);
        // The message carries a runnable that calls hide on the controller.
        Message msg = mMainThreadHandler.obtainMessage(256, new AutoHideSystemUiRunnable());
        mMainThreadHandler.sendMessageDelayed(msg, delayMillis);
    }

    protected final ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    protected final ActionBarContainer getActionBarContainer() {
        // The host must be an AbsEffectActivity, and any other activity throws ClassCastException
        // here and in the getters below.
        return ((AbsEffectActivity) getActivity()).getActionBarContainer();
    }

    protected final int getImageWidth() {
        return ((AbsEffectActivity) getActivity()).getImageWidth();
    }

    protected final int getImageHeight() {
        return ((AbsEffectActivity) getActivity()).getImageHeight();
    }

    protected final boolean isPortraitImage() {
        return ((AbsEffectActivity) getActivity()).isPortraitImage();
    }

    protected final String getSrcFilePath() {
        return mSrcFilePath;
    }

    protected final String getTempFilePath() {
        return mTempFilePath;
    }

    protected final Uri getSrcUri() {
        return ((AbsEffectActivity) getActivity()).getSrcUri();
    }

    protected void finish() {
        getActivity().finish();
    }

    private class AutoHideSystemUiRunnable implements Runnable {
        @Override
        public void run() {
            mSystemUiController.hide();
        }
    }
}
