package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.htc.lib1.cc.widget.CrabWalkView;
import com.htc.lib1.cc.widget.HtcAdapterView2;

/**
 * The controller's theme strip: the HTC list that scrolls sideways, whose item clicks reach a
 * VHAdapterView listener.
 */
public class VHBouncingListView extends CrabWalkView {
    private int mListStyle = 0;

    public VHBouncingListView(Context context) {
        super(context);
    }

    public VHBouncingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The list's look (0: the standard one); it stays one row whatever the style. */
    public void setListStyle(int style) {
        mListStyle = style;
        invalidate();
    }

    public void setOnItemClickListener(final VHAdapterView.OnItemClickListener listener) {
        HtcAdapterView2.OnItemClickListener wrapper = listener == null ? null : new HtcAdapterView2.OnItemClickListener() {
            @Override
            public void onItemClick(HtcAdapterView2<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);
            }
        };
        setOnItemClickListener(wrapper);
    }
}
