/*
 * Operations the gallery runs on its action bar: back-up button, titles, visibility, drop-down
 * list, cloud mark and touch events.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;

import com.htc.lib1.cc.widget.ActionBarContainer;

/**
 * The gallery's action bar: a title row with a back-up button over the platform action bar.
 */
public interface ISunnyActionBar {
    /**
     * BARMODE_CAR_GRID turns on SunnyActionBar's fling-to-go-back; BARMODE_NORMAL is its default.
     */
    enum BARMODE { BARMODE_NORMAL, BARMODE_CAR_GRID }

    ActionBarContainer getActionBarContainer();
    void setBackUpEnabled(boolean enabled);
    void setBackUpOnClickListener(View.OnClickListener listener);
    void setPrimaryText(int resId);
    void setPrimaryText(String text);
    void setSecondaryText(String text);
    void dismissDropdownList();
    boolean isDrawerEnabled();
    void setVisibility(int visibility);
    int getVisibility();
    void hide();
    View getCustomView();
    void addOnMenuVisibilityListener(ActionBar.OnMenuVisibilityListener listener);
    void setCloudIcon(boolean show, boolean animate);
    /**
     * True when the event was consumed.
     */
    boolean onActionBarTouchEvent(MotionEvent ev);
}
