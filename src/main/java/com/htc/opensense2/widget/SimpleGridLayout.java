package com.htc.opensense2.widget;

import android.content.Context;

/**
 * A cell of a thumbnail grid: an image layout whose indicator shows in grid mode.
 */
public abstract class SimpleGridLayout<T extends IndicatorImage> extends SimpleImageLayout<T> {

    /** The indicator's view mode for grid cells. */
    protected static final int VIEW_MODE = IndicatorImage.VIEW_MODE_GRID;

    public SimpleGridLayout(Context context) {
        super(context);
        if (mIndicatorView != null) {
            mIndicatorView.setViewMode(VIEW_MODE);
        }
    }
}
