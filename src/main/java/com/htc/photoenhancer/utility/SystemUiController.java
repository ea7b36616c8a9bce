/*
 * Hides and shows the status and navigation bars for an anchor view, and tracks their visibility
 * from the system's callback rather than from its own requests. toggle marks a change as
 * self-initiated. When gesture checking is enabled, bars that appear without that mark set a dirty
 * flag. A registered listener hears each change after this state is updated.
 */
package com.htc.photoenhancer.utility;

import android.util.Log;
import android.view.View;

public class SystemUiController {

    private boolean mVisible = true;
    private boolean mToggling = false;
    private boolean mDirtyOnLocked = false;
    private boolean mEnableSystemGestureChecking = false;  // the flag is used to check immersive gesture.

    protected View mAnchorView;
    protected OnVisibilityChangeListener mOnVisibilityChangeListener = null;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    public SystemUiController(View anchorView) {
        mAnchorView = anchorView;

        // Existing flags are kept by ORing. The layout flags lay content out as if the bars were
        // hidden, so showing or hiding them does not resize it, and IMMERSIVE keeps hidden bars
        // from returning on an ordinary touch.
        final int newVis = mAnchorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        mAnchorView.setSystemUiVisibility(newVis);

        // The listener field is already set here, because field initializers run before the
        // constructor body even though it is declared below.
        mAnchorView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
    }

    private View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        public void onSystemUiVisibilityChange(int visibility) {
            Log.d("SystemUiController", "onSystemUiVisibilityChange, visibility: " + visibility
                    + ", mEnableSystemGestureChecking: " + mEnableSystemGestureChecking
                    + "\nmToggling: " + mToggling + ", mDirtyOnLocked: " + mDirtyOnLocked);
            
            mVisible = ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);

            // Bars that become visible while no toggle is pending, as after a system swipe or a
            // direct show() call, set mDirtyOnLocked. Every callback then clears mToggling.
            if (mEnableSystemGestureChecking && mVisible && !mToggling) {
                mDirtyOnLocked = true;
                
            } 
            mToggling = false;
            
            if (null != mOnVisibilityChangeListener) {
                mOnVisibilityChangeListener.onVisibilityChange(mVisible);
            }
        }
    };

    public void hide() {
        final int newVis = mAnchorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        mAnchorView.setSystemUiVisibility(newVis);
    }

    public void show() {
        final int newVis = mAnchorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                & ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        mAnchorView.setSystemUiVisibility(newVis);
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void toggle() {
        // The direction comes from mVisible, which changes only when the system reports a change,
        // not when a request is made.
        if (isVisible()) {
            toggle(false);
        } else {
            toggle(true);
        }

    }

    public void toggle(boolean isToShow) {
        mToggling = true;
        if (isToShow) {
            show();
        } else {
            hide();
        }
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mOnVisibilityChangeListener = listener;
    }

    public void enableSystemGestureChecking(boolean enable) {
        mEnableSystemGestureChecking = enable;
    }
}
