// Stand-in for the HTC Common Controls library (lib1.cc): HTC-styled progress dialog.
package com.htc.lib1.cc.app;

import android.app.ProgressDialog;
import android.content.Context;

public class HtcProgressDialog extends ProgressDialog {
    public HtcProgressDialog(Context context) {
        super(context);
    }

    public HtcProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static HtcProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable) {
        return show(new HtcProgressDialog(context), title, message, indeterminate, cancelable);
    }

    /** Shows the dialog with these texts and settings; the dialog back. */
    protected static <T extends HtcProgressDialog> T show(T d, CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable) {
        d.setTitle(title);
        d.setMessage(message);
        d.setIndeterminate(indeterminate);
        d.setCancelable(cancelable);
        d.show();
        return d;
    }
}
