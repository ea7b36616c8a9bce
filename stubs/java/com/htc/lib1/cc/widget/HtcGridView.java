// Stand-in for the HTC Common Controls library (lib1.cc): HTC-styled GridView.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

public class HtcGridView extends GridView {
    public HtcGridView(Context context) {
        super(context);
    }

    public HtcGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int mMode;

    /** The grid's layout mode (the HTC grid's item style); kept for the caller. */
    public void setMode(int mode) {
        mMode = mode;
    }

    /** Switches one of the HTC grid's item animations on or off; this grid animates nothing. */
    public void enableAnimation(int animation, boolean enabled) {
    }
    /** The HTC grid's intro animation; this grid animates nothing. */
    public void startIntroAnimation() { }

    /** The HTC grid reports scroll positions once it has a size (from its first layout on), not when the listener is set. */
    @Override
    public void setOnScrollListener(final OnScrollListener l) {
        super.setOnScrollListener(l == null ? null : new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                l.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (getWidth() > 0) l.onScroll(view, first, visible, total);
            }
        });
    }

    /** Told of the steps of the HTC grid's delete animation. */
    public interface DeleteAnimationListener {
        void onAnimationStart();
        void onAnimationUpdate();
        void onAnimationEnd();
    }

    private DeleteAnimationListener mDeleteAnimationListener;

    public void setDeleteAnimationListener(DeleteAnimationListener listener) {
        mDeleteAnimationListener = listener;
    }

    /** The items at these positions are removed; this grid animates nothing, so the steps run at once. */
    public void setDelPositionsList(java.util.ArrayList<Integer> positions) {
        DeleteAnimationListener listener = mDeleteAnimationListener;
        if (listener != null) {
            listener.onAnimationStart();
            listener.onAnimationUpdate();
            listener.onAnimationEnd();
        }
    }
}
