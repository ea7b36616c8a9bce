// Stand-in for the HTC platform popup wrapper (com.htc.lib1.cc.widget.HtcPopupWindowWrapper): only what the app calls.
package com.htc.lib1.cc.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

/** A list popup shown under an anchor view. */
public class HtcPopupWindowWrapper {
    private View mAnchor;
    private ListAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private ListPopupWindow mPopup;

    public HtcPopupWindowWrapper() { }
    public HtcPopupWindowWrapper(View anchor, ListAdapter adapter) { mAnchor = anchor; mAdapter = adapter; }
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) { mOnItemClickListener = listener; }
    public void setAnchorView(View anchor) { mAnchor = anchor; }
    public void setAdapter(ListAdapter adapter) { mAdapter = adapter; }
    public void showPopupWindow() {
        if (mAnchor == null) return;
        mPopup = new ListPopupWindow(mAnchor.getContext());
        mPopup.setAnchorView(mAnchor);
        mPopup.setAdapter(mAdapter);
        mPopup.setOnItemClickListener(mOnItemClickListener);
        mPopup.show();
    }
    public void dismiss() { if (mPopup != null) mPopup.dismiss(); }
    public boolean isShowing() { return mPopup != null && mPopup.isShowing(); }

    /** A pick in a share-via list: the list's item is handed on to the given listener. */
    public class ShareViaOnItemClickListener implements AdapterView.OnItemClickListener {
        private final ListAdapter mShareAdapter;
        private final AdapterView.OnItemClickListener mListener;

        public ShareViaOnItemClickListener(ListAdapter shareAdapter, AdapterView.OnItemClickListener listener) {
            mShareAdapter = shareAdapter;
            mListener = listener;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mListener != null && mShareAdapter != null && position >= 0 && position < mShareAdapter.getCount()) {
                mListener.onItemClick(parent, view, position, id);
            }
        }
    }
}
