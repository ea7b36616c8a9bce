// Stand-in for the HTC platform view library (com.htc.view.ScrollControl): how a TableView picks the view it scrolls to the centre.
package com.htc.view;

import android.view.View;

import com.htc.view.table.TableView;

public interface ScrollControl {
    /** The view nearest the centre and how far (percent) it is to be shown. */
    class CenterView {
        public View view;
        public int percentage;
    }

    CenterView getCenterView(View[] visibleViews, int position);

    void setOrientation(int orientation);

    void setTableView(TableView tableView);
}
