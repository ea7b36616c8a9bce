// Stand-in for the older HTC framework widgets (com.htc.widget): HTC-styled list view, an Android list view.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

public class HtcListView extends ListView implements HtcAbsListView {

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

    /** The HTC scroll listener hears this view's scrolls. */
    public void setOnScrollListener(final HtcAbsListView.OnScrollListener l) {
        setOnScrollListener(l == null ? null : new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int first, int visible, int total) {
                l.onScroll(HtcListView.this, first, visible, total);
            }

            public void onScrollStateChanged(AbsListView view, int state) {
                l.onScrollStateChanged(HtcListView.this, state);
            }
        });
    }

    /** The HTC click listener hears this view's row clicks; this list is no HtcAdapterView, so no parent is handed on. */
    public void setOnItemClickListener(final HtcAdapterView.OnItemClickListener l) {
        setOnItemClickListener(l == null ? null : new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                l.onItemClick(null, view, position, id);
            }
        });
    }
}
