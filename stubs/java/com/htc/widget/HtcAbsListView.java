// Stand-in for the older HTC framework widgets (com.htc.widget): the HTC list views' common type, with their scroll listener.
package com.htc.widget;

public interface HtcAbsListView {
    interface OnScrollListener {
        void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        void onScrollStateChanged(HtcAbsListView view, int scrollState);
    }
}
