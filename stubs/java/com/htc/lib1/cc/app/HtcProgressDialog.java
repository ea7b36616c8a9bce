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
        HtcProgressDialog d = new HtcProgressDialog(context);
        d.setTitle(title);
        d.setMessage(message);
        d.setIndeterminate(indeterminate);
        d.setCancelable(cancelable);
        d.show();
        return d;
    }
}
