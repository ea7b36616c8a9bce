package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Base adapter view whose listener interfaces take ViewGroup as the parent instead of the generic
 * AdapterView type.
 */
public abstract class VHAdapterView<T extends Adapter> extends AdapterView<T> {

    /**
     * Enumerates all the available list style for VHAdapterView.
     */
    public static class ListStyle {

        /**
         * Traditional Horizontal list style.
         */
        public static final int HORZ_STYLE_ = 0;
    }

    /**
     * Interface definition for a callback to be invoked when an item in this
     * VHAdapterView has been clicked.
     */
    public interface OnItemClickListener {

        /**
         * Callback method to be invoked when an item in this AdapterView has
         * been clicked.
         * <p>
         * Implementers can call getItemAtPosition(position) if they need to
         * access the data associated with the selected item.
         *
         * @param parent
         *            The AdapterView where the click happened.
         * @param view
         *            The view within the AdapterView that was clicked (this will
         *            be a view provided by the adapter)
         * @param position
         *            The position of the view in the adapter.
         * @param id
         *            The row id of the item that was clicked.
         */
        void onItemClick(ViewGroup parent, View view, int position, long id);
    }

    /**
     * A wrapper for set OnItemClickListener on an AdapterView, this class
     * forwards the click to a VHAdapterView.OnItemClickListener.
     */
    public static class OnItemClickListenerWrapper implements AdapterView.OnItemClickListener {

        /**
         * May be null; every callback checks for it, and events are then dropped without error.
         */
        private final OnItemClickListener mOnItemClickListener;

        public OnItemClickListenerWrapper(OnItemClickListener l) {
            mOnItemClickListener = l;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // AdapterView is a ViewGroup, so the parent is passed on without a cast, and the
            // wrapper works on any AdapterView.
            if (mOnItemClickListener != null) mOnItemClickListener.onItemClick(parent, view, position, id);
        }
    }

    /**
     * Interface definition for a callback to be invoked when an item in this
     * VHAdapterView has been selected. Listener for cope VHAdapterView's
     * onItemSelected event.
     */
    public interface OnItemSelectedListener {

        /**
         * Callback method to be invoked when an item in this view has been
         * selected. This callback is invoked only when the newly selected
         * position is different from the previously selected position or if
         * there was no selected item.
         * <p>
         * Impelmenters can call getItemAtPosition(position) if they need to
         * access the data associated with the selected item.
         *
         * @param parent
         *            The VHAdapterView where the selection happened
         * @param view
         *            The view within the AdapterView that was clicked
         * @param position
         *            The position of the view in the adapter
         * @param id
         *            The row id of the item that is selected
         */
        void onItemSelected(ViewGroup parent, View view, int position, long id);

        /**
         * Callback method to be invoked when the selection disappears from this
         * view. The selection can disappear for instance when touch is activated
         * or when the adapter becomes empty.
         *
         * @param parent
         *            The VHAdapterView that now contains no selected item.
         */
        void onNothingSelected(ViewGroup parent);
    }

    /**
     * A wrapper for set OnItemSelectedListener on an AdapterView, this class
     * forwards the selection events to a VHAdapterView.OnItemSelectedListener.
     */
    public static class OnItemSelectedListenerWrapper implements AdapterView.OnItemSelectedListener {

        /**
         * May be null; every callback below checks for it, and events are then dropped without
         * error.
         */
        private final OnItemSelectedListener mOnItemSelectedListener;

        public OnItemSelectedListenerWrapper(OnItemSelectedListener l) {
            mOnItemSelectedListener = l;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // No cast is needed here either, so this wrapper can be set on any AdapterView.
            if (mOnItemSelectedListener != null) mOnItemSelectedListener.onItemSelected(parent, view, position, id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Forwarded the same way as selection, including the null check.
            if (mOnItemSelectedListener != null) mOnItemSelectedListener.onNothingSelected(parent);
        }

    }

    public VHAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VHAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHAdapterView(Context context) {
        super(context);
    }
}
