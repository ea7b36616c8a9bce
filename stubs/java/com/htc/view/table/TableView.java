// Stand-in for the HTC platform view library (com.htc.view.table.TableView): a scrolling grid of an adapter's views, here Android's GridView.
package com.htc.view.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class TableView extends GridView {
    public TableView(Context context) {
        super(context);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
