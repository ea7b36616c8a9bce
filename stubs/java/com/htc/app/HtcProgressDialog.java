// Stand-in for the older HTC framework's progress dialog (com.htc.app): an Android progress dialog.
package com.htc.app;

import android.content.Context;

public class HtcProgressDialog extends com.htc.lib1.cc.app.HtcProgressDialog {
    public HtcProgressDialog(Context context) {
        super(context);
    }

    public static HtcProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable) {
        return show(new HtcProgressDialog(context), title, message, indeterminate, cancelable);
    }
}
