// Stand-in for the HTC Common Controls library (lib1.cc.widget): the adapter view base of the HTC lists.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public abstract class HtcAdapterView2<T extends Adapter> extends AdapterView<T> {
    public enum ListStyle { VERT_STYLE_, HORZ_STYLE_ }

    public interface OnItemClickListener {
        void onItemClick(HtcAdapterView2<?> parent, View view, int position, long id);
    }

    private OnItemClickListener mItemClickListener;

    public HtcAdapterView2(Context context) {
        super(context);
    }

    public HtcAdapterView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /** Tells the item click listener that the item at position was clicked. */
    protected boolean clickItem(View view, int position) {
        if (mItemClickListener == null) {
            return false;
        }
        mItemClickListener.onItemClick(this, view, position, getAdapter().getItemId(position));
        return true;
    }
}
