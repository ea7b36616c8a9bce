package com.htc.album.helper;

import android.app.Dialog;
import android.app.DialogFragment;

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
}
