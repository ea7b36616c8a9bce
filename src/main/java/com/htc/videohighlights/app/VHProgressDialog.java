package com.htc.videohighlights.app;

import android.content.Context;

import com.htc.lib1.cc.app.HtcProgressDialog;

/**
 * <p>
 * Progress dialog for Video Highlights App Series
 */
public class VHProgressDialog extends HtcProgressDialog {

    public VHProgressDialog(final Context context) {
        super(context);
    }

    /**
     * Passes the theme resource through unchanged to HtcProgressDialog.
     */
    public VHProgressDialog(final Context context, final int theme) {
        super(context, theme);
    }
}
