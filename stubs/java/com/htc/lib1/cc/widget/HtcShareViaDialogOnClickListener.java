// Stand-in for the HTC platform share-via click listener (com.htc.lib1.cc.widget.HtcShareViaDialogOnClickListener): only what the app calls.
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;

/** Hands the tapped share target's position on to the caller's listener. */
public class HtcShareViaDialogOnClickListener implements DialogInterface.OnClickListener {
    private final HtcShareViaMultipleAdapter mAdapter;
    private final DialogInterface.OnClickListener mListener;
    public HtcShareViaDialogOnClickListener(HtcShareViaMultipleAdapter adapter, DialogInterface.OnClickListener listener) {
        mAdapter = adapter;
        mListener = listener;
    }
    public HtcShareViaDialogOnClickListener(AlertDialog dialog, HtcShareViaMultipleAdapter adapter, DialogInterface.OnClickListener listener) {
        this(adapter, listener);
    }
    @Override public void onClick(DialogInterface dialog, int which) {
        if (mListener != null && which >= 0 && which < mAdapter.getCount()) mListener.onClick(dialog, which);
    }
}
