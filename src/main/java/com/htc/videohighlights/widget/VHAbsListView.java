package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

/**
 * Base list view whose scroll callbacks receive the VHAbsListView type instead of AbsListView.
 */
public abstract class VHAbsListView extends AbsListView {

    public VHAbsListView(Context context) {
        super(context);
    }

    public VHAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHAbsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This overloads rather than overrides the AbsListView method, because the parameter type
     * differs. A listener of the platform type passed directly is not wrapped.
     */
    public void setOnScrollListener(OnScrollListener l) {
        // Null clears the listener, so the wrapper never holds a null delegate.
        if (l == null) {
            super.setOnScrollListener(null);
        } else {
            super.setOnScrollListener(new OnScrollListenerWrapper(l));
        }
    }

    /**
     * Listener for cope VHAbsListView's onScroll event.
     */
    public interface OnScrollListener {

        /**
         * There's no scroll happen at this time.
         */
        public static int SCROLL_STATE_IDLE = 0;
        /**
         * List is being scrolled.
         */
        public static int SCROLL_STATE_TOUCH_SCROLL = 1;
        /**
         * The user had previously been scrolling using touch and had performed
         * a fling.
         */
        public static int SCROLL_STATE_FLING = 2;

        /**
         * Callback method to be invoked while the list view or grid view is
         * being scrolled. If the view is being scrolled, this method will be
         * called before the next frame of the scroll is rendered.
         *
         * @param view
         *            The view whose scroll state is being reported
         * @param scrollState
         *            The current scroll state. One of
         *            {@link #SCROLL_STATE_IDLE},
         *            {@link #SCROLL_STATE_TOUCH_SCROLL} or
         *            {@link #SCROLL_STATE_FLING}.
         */
        public void onScrollStateChanged(VHAbsListView view, int scrollState);

        /**
         * Callback method to be invoked when the list or grid has been scrolled.
         * This will be called after the scroll has completed. This callback
         * will also be called if visible item range changes after a layout
         * calculation.
         *
         * @param view
         *            The view whose scroll state is being reported
         * @param firstVisibleItem
         *            the index of the first visible item in the current screen.
         * @param visibleItemCount
         *            the number of visible items
         * @param totalItemCount
         *            the number of items in the list
         */
        public void onScroll(VHAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * An implementation of OnScrollListener that wraps all the parameter as
     * VHAbsListView type. For using like OnScrollListener.
     */
    public static class OnScrollListenerWrapper implements AbsListView.OnScrollListener {

        private final OnScrollListener mOnScrollListener;

        public OnScrollListenerWrapper(OnScrollListener l) {
            mOnScrollListener = l;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The cast holds only when the wrapper is set on a VHAbsListView; on any other
            // AbsListView it throws at the first callback.
            mOnScrollListener.onScroll((VHAbsListView) view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The state passes through unchanged, which is why the constants above keep the
            // platform values 0, 1 and 2.
            mOnScrollListener.onScrollStateChanged((VHAbsListView) view, scrollState);
        }
    }
}
