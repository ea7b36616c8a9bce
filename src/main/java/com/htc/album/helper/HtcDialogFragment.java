package com.htc.album.helper;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * Base of the gallery's dialogs: a platform dialog fragment, so a dialog outlives a configuration
 * change with its activity.
 */
public class HtcDialogFragment extends DialogFragment {
    /** Whether the dialog is on screen now. */
    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Closes this dialog fragment from one of its dialog's callbacks (the dialog closes with it). */
    protected void dismiss(DialogInterface dialog) {
        if (dialog == getDialog() && isAdded()) {
            dismissAllowingStateLoss();
        } else if (dialog != null) {
            dialog.dismiss();
        }
    }
}
