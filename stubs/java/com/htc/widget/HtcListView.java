// Stand-in for the older HTC framework widgets (com.htc.widget): HTC-styled list view, an Android list view.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.ListView;

public class HtcListView extends ListView {

    public HtcListView(Context context) {
        super(context);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** A row's context menu info is the HTC form, as this view's users cast it. */
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        ContextMenu.ContextMenuInfo info = super.getContextMenuInfo();
        if (info instanceof AdapterContextMenuInfo && !(info instanceof HtcAdapterView.AdapterContextMenuInfo)) {
            AdapterContextMenuInfo row = (AdapterContextMenuInfo) info;
            return new HtcAdapterView.AdapterContextMenuInfo(row.targetView, row.position, row.id);
        }
        return info;
    }
}
