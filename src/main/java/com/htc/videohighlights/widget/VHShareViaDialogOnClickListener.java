/*
 * Subclasses the library share-via click listener. Both constructors accept only the project's
 * share adapter, with or without an AlertDialog, and forward everything to the superclass.
 */
package com.htc.videohighlights.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.htc.lib1.cc.widget.HtcShareViaDialogOnClickListener;

public class VHShareViaDialogOnClickListener extends HtcShareViaDialogOnClickListener {
    public VHShareViaDialogOnClickListener(VHShareViaMultipleAdapter adapter, DialogInterface.OnClickListener listener) {
        super(adapter, listener);
    }

    public VHShareViaDialogOnClickListener(AlertDialog dlg, VHShareViaMultipleAdapter adapter, DialogInterface.OnClickListener listener) {
        super(dlg, adapter, listener);
    }
}
