package com.htc.sunny2.widget2d.interfaces;

import com.htc.opensense2.widget.IndicatorImage;

/**
 * A view item of a grid that shows the grid's state on it: focus (best shot, cover), selection
 * while picking, and the grid's mode.
 */
public interface IItemLayoutBinder extends ILayoutBinder {
    void setFocused(boolean focused);

    void setItemSelected(boolean selected);

    void setMode(IndicatorImage.INDICATOR_MODE mode);
}
