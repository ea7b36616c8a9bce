package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.htc.lib1.cc.widget.HtcListView;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * List view whose click and selection setters take listeners typed to VHListView or VHAdapterView,
 * wrapped for the platform interfaces.
 */
public class VHListView extends HtcListView {
    protected static final Logger LOG = Logger.getLogger(VHListView.class.getName());

    public VHListView(Context context) {
        super(context);
    }

    public VHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
         * @param parent The AbsListView where the click happened.
         * @param v The view within the AbsListView that was clicked (this
         *            will be a view provided by the adapter)
         * @param position The position of the view in the adapter.
         * @param id The row id of the item that was clicked.
         */
        void onItemClick(VHListView parent, View v, int position, long id);
    }

    /**
     * This is an overload, not an override: a null listener clears the click listener, and
     * anything else is wrapped so the callback receives this list.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
        } else {
            super.setOnItemClickListener(new OnItemClickListenerWrapper(listener) );
        }
    }

    public void setOnItemSelectedListener(VHAdapterView.OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
        } else {
            super.setOnItemSelectedListener(new VHAdapterView.OnItemSelectedListenerWrapper(listener));
        }
    }

    /**
     * The cast in onItemClick holds only while the wrapper is registered on a VHListView, as the
     * setter above does.
     */
    public static class OnItemClickListenerWrapper implements AdapterView.OnItemClickListener {
        private final VHListView.OnItemClickListener mOnItemClickListener;

        public OnItemClickListenerWrapper(VHListView.OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick((VHListView) parent, view, position, id);
            }
        }
    }

    /**
     * The override below is a no-op, so no animation type, ANIM_OVERSCROLL included, is switched
     * on or off through it.
     */
    public static final int ANIM_OVERSCROLL = 1;
    @Override
    public void enableAnimation(int type, boolean enable) {
    }

    /**
     * Ignores the flag entirely.
     */
    public void setDarkModeEnabled(boolean isDarkMode) {
    }

    /**
     * Never scrolls; always returns false whatever x is.
     */
    public boolean startScrollListView(int x) {
        return false;
    }

    /**
     * Same lookup as in VHGridView: returns the accessible private AbsListView.mTouchSlop field,
     * or null after logging a warning if it is absent.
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
