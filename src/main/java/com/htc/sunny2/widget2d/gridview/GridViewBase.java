package com.htc.sunny2.widget2d.gridview;

/**
 * What the gallery's grid views have in common: they tell a listener once they have their size
 * (their cells can be laid out and decoded from then on).
 */
public interface GridViewBase {
    /** Told when the grid has its size. */
    interface ISizeChangedLayoutListener {
        void onLayoutReady();
    }

    void setOnSizeChangedLayoutListener(ISizeChangedLayoutListener listener);
}
