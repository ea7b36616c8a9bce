/*
 * Describes the control surface of the player controller bar, as its callers see it. Buttons, seek
 * bar parameters and functions are each named by an int id, and visibility, grey-out and enable
 * state are set by that id. Events travel back through the ControllerListener given to
 * setListener. Themes are shown through a ListAdapter, with a selection and a current theme set by
 * position.
 */
package com.htc.zeroediting.ui;

import android.widget.ListAdapter;

/**
 * The player controller bar as ControllerHelperEx drives it: buttons by id (8xx), seek bar
 * parameters (901 max, 902 progress, 903 secondary) and functions (100x).
 */
public interface IControllerInterface {
    void setThemeListSelection(int position);

    void setThemeAdapter(ListAdapter adapter);

    void performButtonClick(int buttonId);

    void show();

    void hide();

    void simpleHide();

    boolean isShowing();

    /**
     * Declared apart from setEnable, so a button's greyed look and its enabled state can be set
     * separately.
     */
    void setGrayOut(int buttonId, boolean enable);

    void setEnable(int buttonId, boolean enable);

    boolean isGrayOut(int buttonId);

    void setListener(ControllerListener listener);

    void dismissPopWindows();

    void setButtonIcon(int buttonId, int iconResId);

    void setButtonVisibility(int buttonId, int visibility);

    void setSeekBarParam(int paramType, int param);

    void invokeFunction(int function, boolean enable);

    void setSeekBarParamVisibility(int paramType, int visibility);

    void setOrientation(int orientation);

    void changeLayout(int layoutId);

    boolean isThemeListShown();

    void setTheme(int position);

    void dismissThemeList();
}
