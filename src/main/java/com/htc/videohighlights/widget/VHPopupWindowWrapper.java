/*
 * Popup window wrapper that accepts the project's item click listener type. It adapts that
 * listener to the superclass's listener through VHAdapterView.OnItemClickListenerWrapper.
 */
package com.htc.videohighlights.widget;

import android.view.View;
import android.widget.ListAdapter;

import com.htc.lib1.cc.widget.HtcPopupWindowWrapper;

public class VHPopupWindowWrapper extends HtcPopupWindowWrapper {

    public VHPopupWindowWrapper() {
        super();
    }

    public VHPopupWindowWrapper(View anchor, ListAdapter adapter) {
        super(anchor, adapter);
    }

    public void setOnItemClickListener(VHAdapterView.OnItemClickListener listener) {
        // Passing null clears the superclass listener rather than wrapping a null listener.
        if (listener == null) {
            super.setOnItemClickListener(null);
        } else {
            super.setOnItemClickListener(new VHAdapterView.OnItemClickListenerWrapper(listener));
        }
    }

}
