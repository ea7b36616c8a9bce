package com.htc.sunny2.frameworks.base.interfaces;

import android.graphics.Rect;

/**
 * Keeps the system window insets a layout was fitted with.
 */
public interface IFitSystemWindowParams {
    void keepFitSystemWindows(Rect insets);
    Rect getWindowInsets();
}
