// Stand-in for the HTC Common Controls library (lib1.cc.widget): a list laid out in one row or one column.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public abstract class AbsCrabWalkView extends HtcAdapterView2<ListAdapter> {
    public interface OnScrollListener {
        void onScrollStateChanged(AbsCrabWalkView view, int scrollState);

        void onScroll(AbsCrabWalkView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private ListAdapter mAdapter;
    private ListStyle mStyle = ListStyle.HORZ_STYLE_;
    private OnScrollListener mScrollListener;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public AbsCrabWalkView(Context context) {
        super(context);
    }

    public AbsCrabWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListStyle(ListStyle style) {
        mStyle = style;
        requestLayout();
    }

    /**
     * Empty in this stub: the selector resource is ignored.
     */
    public void setSelector(int resId) {
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(mObserver);
        fill();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Creates a child for every adapter item at once and reuses none, unlike a scrolling list that
     * builds only the rows it shows.
     */
    private void fill() {
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            final View child = mAdapter.getView(i, null, this);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickItem(child, position);
                }
            });
            LayoutParams lp = child.getLayoutParams();
            addViewInLayout(child, i, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
        }
        // Reports every item as visible; this stub never scrolls, so onScrollStateChanged is never
        // called.
        if (mScrollListener != null) mScrollListener.onScroll(this, 0, count, count);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int along = 0, across = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, MeasureSpec.UNSPECIFIED, mStyle == ListStyle.HORZ_STYLE_ ? heightSpec : widthSpec);
            along += mStyle == ListStyle.HORZ_STYLE_ ? child.getMeasuredWidth() : child.getMeasuredHeight();
            across = Math.max(across, mStyle == ListStyle.HORZ_STYLE_ ? child.getMeasuredHeight() : child.getMeasuredWidth());
        }
        int w = mStyle == ListStyle.HORZ_STYLE_ ? along : across;
        int h = mStyle == ListStyle.HORZ_STYLE_ ? across : along;
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int at = mStyle == ListStyle.HORZ_STYLE_ ? getPaddingLeft() : getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
            if (mStyle == ListStyle.HORZ_STYLE_) {
                child.layout(at, getPaddingTop(), at + cw, getPaddingTop() + ch);
                at += cw;
            } else {
                child.layout(getPaddingLeft(), at, getPaddingLeft() + cw, at + ch);
                at += ch;
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
