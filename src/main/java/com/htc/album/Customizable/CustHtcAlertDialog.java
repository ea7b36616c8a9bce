/*
 * Builds an alert-dialog builder whose body is a list from the given adapter, leaving buttons and
 * showing to the caller.
 */
package com.htc.album.Customizable;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.htc.lib1.cc.widget.HtcAlertDialog;

/**
 * Builds the gallery's list dialogs in the device's dialog style.
 */
public class CustHtcAlertDialog {

    public static HtcAlertDialog.Builder createAlertDialogBuilder(Context context, int titleId, ListAdapter adapter,
            DialogInterface.OnClickListener listener) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(context);
        // A titleId of 0 means no title, so none is set.
        if (titleId != 0) builder.setTitle(titleId);
        builder.setAdapter(adapter, listener);
        return builder;
    }
}
