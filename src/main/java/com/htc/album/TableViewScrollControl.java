/*
 * Picks, for a scroll control attached to a TableView, the visible child whose horizontal center
 * lies closest to the table's center. setTableView and setOrientation must be called before
 * getCenterView. The table is held through a weak reference, so this object does not keep it
 * alive.
 */
package com.htc.album;

import android.view.View;
import android.widget.LinearLayout;

import com.htc.view.ScrollControl;
import com.htc.view.table.TableView;

import java.lang.ref.WeakReference;

/**
 *  Simple implementation of ScrollControl that controls the scrolling of the TableView
 *  */
public class TableViewScrollControl implements ScrollControl {
	
    private WeakReference<TableView> mTableViewRef;
    private int mOrientation;

    /**
     * Example: a table 480 wide has center 240. Children spanning 0–200 and 200–400 have centers
     * 100 and 300, giving diffs of 140 and 60, so the second wins with percentage 50. The strict
     * less-than keeps the earlier view on a tie. Null or empty input, or a vertical orientation,
     * yields null.
     */
    @Override
    public CenterView getCenterView(View[] visibleViews, int position) {
        // returns the most center view by listing all visible views
        CenterView centerView = new CenterView();
        if (visibleViews != null && visibleViews.length > 0) {
            View mostCenterView = visibleViews[0];
            int diffToMostCenter = Integer.MAX_VALUE;
            if (mOrientation == LinearLayout.HORIZONTAL) {
                int center = mTableViewRef.get().getWidth() / 2;
                for (View view : visibleViews) {
                    int viewCenter = (view.getLeft() + view.getRight()) / 2;
                    int diff = Math.abs(center - viewCenter);
                    if (diff < diffToMostCenter) {
                        mostCenterView = view;
                        diffToMostCenter = diff;
                        }
                    }
                centerView.view = mostCenterView;
                centerView.percentage = 50;
                } else {
                // only horizontal orientation is supported
                centerView = null;
                }
            } else {
            centerView = null;
            }
        return centerView;
    	}

    @Override
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    	}

    @Override
    public void setTableView(TableView tableView) {
        mTableViewRef = new WeakReference<TableView>(tableView);
}
}
