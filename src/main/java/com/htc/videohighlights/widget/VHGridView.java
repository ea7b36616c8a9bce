package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.htc.lib1.cc.widget.HtcGridView;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Grid view whose listener setters take callbacks typed to VHGridView; each one is adapted to the
 * platform listener by a wrapper that casts the view back.
 */
public class VHGridView extends HtcGridView {
    protected final Logger LOG = Logger.getLogger(VHAbsListView.class.getName());

    public VHGridView(Context context) {
        super(context);
    }

    public VHGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //Override some animations
    @Override
    public void startIntroAnimation() {

    }

    /**
     * Scroll callback that receives this grid view instead of an AbsListView.
     */
    public static interface OnScrollListener {
        /**
         * These values match the AbsListView.OnScrollListener scroll states, so a scrollState
         * passed through the wrapper compares equal against either set.
         */
        public static final int SCROLL_STATE_IDLE = 0;
        public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
        public static final int SCROLL_STATE_FLING = 2;
        public void onScrollStateChanged(VHGridView view, int scrollState);
        public void onScroll(VHGridView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount);
    }

    /**
     * Interface definition for a callback to be invoked when an item in
     * this view has been clicked.
     */
    public static interface OnItemClickListener {
        /**
         * Callback method to be invoked when an item in this view has been
         * clicked.
         * <p>
         * Implementers can call getItemAtPosition(position) if they need
         * to access the data associated with the selected item.
         *
         * @param parent The GridView where the click happened.
         * @param v The view within the gridview that was clicked (this
         *            will be a view provided by the adapter)
         * @param position The position of the view in the adapter.
         * @param id The row id of the item that was clicked.
         */
        void onItemClick(VHGridView parent, View v, int position, long id);
    }

    /**
     * Passing null clears the scroll listener; anything else is wrapped, and calling this again
     * replaces the previous wrapper.
     */
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        if (onScrollListener == null) {
            super.setOnScrollListener(null);
        } else {
            super.setOnScrollListener(new OnScrollListenerWrapper(onScrollListener));
        }
    }

    /**
     * This overloads rather than overrides the platform setter, which stays callable; a null
     * listener clears any current click listener.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
        } else {
            super.setOnItemClickListener(new OnItemClickListenerWrapper(listener));
        }
    }

    /**
     * A null listener clears selection callbacks; any other is wrapped so it receives
     * VHAdapterView-typed arguments.
     */
    public void setOnItemSelectedListener(VHAdapterView.OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
        } else {
            super.setOnItemSelectedListener(new VHAdapterView.OnItemSelectedListenerWrapper(listener));
        }
    }

    /**
     * The casts in both callbacks hold only while this wrapper is registered on a VHGridView; on
     * any other AbsListView they throw ClassCastException.
     */
    public static class OnScrollListenerWrapper implements AbsListView.OnScrollListener {
        private final VHGridView.OnScrollListener mOnScrollListener;

        /**
         * The listener must be non-null, because both callbacks call it without a check.
         */
        public OnScrollListenerWrapper(VHGridView.OnScrollListener onScrollListener) {
            mOnScrollListener = onScrollListener;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mOnScrollListener.onScroll((VHGridView) view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mOnScrollListener.onScrollStateChanged((VHGridView) view, scrollState);
        }
    }


    /**
     * The cast holds because setOnItemClickListener registers this wrapper only on this grid.
     */
    public static class OnItemClickListenerWrapper implements AdapterView.OnItemClickListener {
        private final VHGridView.OnItemClickListener mOnItemClickListener;

        public OnItemClickListenerWrapper(VHGridView.OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The listener is null only when the wrapper is constructed directly with null; the
            // setter never does that.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick((VHGridView) parent, view, position, id);
            }
        }
    }

    /**
     * Looks up the private AbsListView.mTouchSlop field and makes it accessible. Returns null if
     * the field is absent; the failure is logged as a warning, not thrown.
     */
    protected Field getTouchSlopField() {
        // Some workarounds
        Field mTouchSlopField = null;
        try {
            mTouchSlopField = AbsListView.class.getDeclaredField("mTouchSlop");
            mTouchSlopField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            LOG.log(Level.WARNING, null, e);
        } catch (IllegalArgumentException e) {
            LOG.log(Level.WARNING, null, e);
        }
        return mTouchSlopField;
    }
}
