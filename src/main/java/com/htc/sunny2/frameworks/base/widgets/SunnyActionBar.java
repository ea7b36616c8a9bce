/*
 * Wraps the activity's platform ActionBar with a custom container that holds a centred title view
 * and a back-up button. Visibility calls go to the platform bar, while title and back-up calls go
 * to the container and title view. The drop-down list is built on first use and filled by the host
 * activity through IActionBarHost. In car-grid mode, touches pass through a gesture detector, and
 * a long horizontal fling counts as back.
 */
package com.htc.sunny2.frameworks.base.widgets;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarHost;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;

/**
 * The gallery's action bar over the platform one: an ActionBarContainer with a back-up button and
 * a primary/secondary title, a drop-down list and a cloud mark.
 */
public class SunnyActionBar implements ISunnyActionBar {
    /**
     * Horizontal distance, in the same pixel units as MotionEvent.getX, that a car-mode fling must
     * exceed.
     */
    private static final int MIN_CAR_FLING_DISTANCE = 100;

    private final Activity mActivity;
    private final ActionBar mActionBar;
    private final BARMODE mMode;
    private final ActionBarContainer mContainer;
    private final ActionBarText mTitle;
    private ListPopupWindow mDropdownList = null;
    private GestureDetector mGestureDetector = null;
    private boolean mCloudIcon = false;

    public SunnyActionBar(Activity activity, ActionBar actionBar) {
        this(activity, actionBar, BARMODE.BARMODE_NORMAL);
    }

    public SunnyActionBar(Activity activity, ActionBar actionBar, BARMODE mode) {
        mActivity = activity;
        mActionBar = actionBar;
        mMode = mode;
        // The title sits in the container's centre; with no container, the back-up calls below do
        // nothing.
        mContainer = new ActionBarExt(activity, actionBar).getCustomContainer();
        mTitle = new ActionBarText(activity);
        if (mContainer != null) {
            mContainer.addCenterView(mTitle);
        }
    }

    /** The action bar of a host activity, or null. */
    public static ISunnyActionBar actionBar(Activity activity) {
        // Activities that do not implement IActionBarHost have no such bar, so null.
        if (activity instanceof IActionBarHost) {
            return ((IActionBarHost) activity).actionBar();
        }
        return null;
    }

    /** A transparent action bar lets the content show through; else the theme's bar shows. */
    public static void switchActionBarMode(Activity activity, boolean transparent) {
        if (activity == null) return;
        ActionBar bar = activity.getActionBar();
        if (bar != null && transparent) {
            // Transparent colour drawable, so content behind the bar shows through.
            bar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else if (bar != null) {
            // Reads the background attribute of the theme's actionBarStyle and recycles the
            // TypedArray after use.
            TypedArray a = activity.getTheme().obtainStyledAttributes(null,
                    new int[] {android.R.attr.background}, android.R.attr.actionBarStyle, 0);
            bar.setBackgroundDrawable(a.getDrawable(0));
            a.recycle();
        }
    }

    public static void switchActionBarMode(Activity activity, Configuration newConfig, boolean transparent) {
        switchActionBarMode(activity, transparent);
    }

    /** In car mode a long horizontal fling on the bar means back. */
    public static boolean isCarModeActionBarFling(ISunnyActionBar actionBar, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only a SunnyActionBar in car-grid mode qualifies; others always return false.
        if (!(actionBar instanceof SunnyActionBar) || ((SunnyActionBar) actionBar).mMode != BARMODE.BARMODE_CAR_GRID) {
            return false;
        }
        if (e1 == null || e2 == null) return false;
        float dx = e2.getX() - e1.getX();
        // Needs more than 100 px sideways, moving faster sideways than vertically, in either
        // direction. Example: dx -150, velocityX 1200, velocityY 300 gives true; dx 80 gives
        // false.
        return Math.abs(dx) > MIN_CAR_FLING_DISTANCE && Math.abs(velocityX) > Math.abs(velocityY);
    }

    @Override public ActionBarContainer getActionBarContainer() { return mContainer; }

    @Override public void setBackUpEnabled(boolean enabled) {
        if (mContainer != null) mContainer.setBackUpEnabled(enabled);
    }

    @Override public void setBackUpOnClickListener(View.OnClickListener listener) {
        if (mContainer != null) mContainer.setBackUpOnClickListener(listener);
    }

    @Override public void setPrimaryText(int resId) { mTitle.setPrimaryText(resId); }
    @Override public void setPrimaryText(String text) { mTitle.setPrimaryText(text); }
    @Override public void setSecondaryText(String text) { mTitle.setSecondaryText(text); }

    /** Opens the host's drop-down list under the title. */
    public void showDropdownList() {
        // Only a host activity can fill the list, so nothing opens otherwise.
        if (!(mActivity instanceof IActionBarHost)) return;
        // Built and filled by the host once; later calls show the same list again.
        if (mDropdownList == null) {
            mDropdownList = new ListPopupWindow(mActivity);
            mDropdownList.setAnchorView(mTitle);
            ((IActionBarHost) mActivity).onInitDropdownList(mDropdownList);
        }
        mDropdownList.show();
    }

    @Override public void dismissDropdownList() {
        if (mDropdownList != null && mDropdownList.isShowing()) mDropdownList.dismiss();
    }

    @Override public boolean isDrawerEnabled() { return false; }

    @Override public void setVisibility(int visibility) {
        if (mActionBar == null) return;
        // Any value other than VISIBLE, INVISIBLE included, hides the bar.
        if (visibility == View.VISIBLE) mActionBar.show(); else mActionBar.hide();
    }

    @Override public int getVisibility() {
        // Reports GONE, never INVISIBLE, when the bar is hidden or absent.
        return (mActionBar != null && mActionBar.isShowing()) ? View.VISIBLE : View.GONE;
    }

    @Override public void hide() { setVisibility(View.GONE); }

    @Override public View getCustomView() { return mActionBar == null ? null : mActionBar.getCustomView(); }

    @Override public void addOnMenuVisibilityListener(ActionBar.OnMenuVisibilityListener listener) {
        if (mActionBar != null) mActionBar.addOnMenuVisibilityListener(listener);
    }

    /**
     * Only the flag is kept; animate is not used here.
     */
    @Override public void setCloudIcon(boolean show, boolean animate) { mCloudIcon = show; }

    public boolean isCloudIconShown() { return mCloudIcon; }

    /** Car mode: a fling on the bar goes back like the back-up button. */
    @Override public boolean onActionBarTouchEvent(MotionEvent ev) {
        // Outside car-grid mode, touches are left to others.
        if (mMode != BARMODE.BARMODE_CAR_GRID || ev == null) return false;
        // Created on the first car-mode touch and kept for later events.
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    if (isCarModeActionBarFling(SunnyActionBar.this, e1, e2, vx, vy)) {
                        // The fling acts like the activity's own back press.
                        mActivity.onBackPressed();
                        return true;
                    }
                    return false;
                }
            });
        }
        // Returns whether the detector consumed the event.
        return mGestureDetector.onTouchEvent(ev);
    }
}
