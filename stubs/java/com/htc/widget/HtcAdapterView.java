// Stand-in for the older HTC framework widgets (com.htc.widget): HTC-styled adapter view, an Android adapter view, and its context menu info.
package com.htc.widget;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public abstract class HtcAdapterView<T extends Adapter> extends AdapterView<T> {

    public HtcAdapterView(Context context) {
        super(context);
    }

    public static class AdapterContextMenuInfo extends AdapterView.AdapterContextMenuInfo {
        public AdapterContextMenuInfo(View targetView, int position, long id) {
            super(targetView, position, id);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(HtcAdapterView<?> parent, View view, int position, long id);
    }
}
