// Stand-in for the HTC user agreement library (lib1.useragree): asks the user to agree to a feature's
// use of the network and location data; the answer goes to the listener (1: agreed, 0: declined).
package com.htc.lib1.useragree;

import android.app.AlertDialog;
import android.content.Context;

public class HtcUserAgreeDialog {
    public static final int AGREE = 1;
    public static final int DECLINE = 0;

    public static AlertDialog launchUserAgreeDialog(Context context, final OnUserClickListener listener, UserAgreeContent content) {
        final int[] answer = {DECLINE};
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(content.getFeatureName())
                .setMessage(content.getFeatureName() + " uses the network and your photos' locations. Agree to continue.")
                .setPositiveButton("Agree", (d, which) -> answer[0] = AGREE)
                .setNegativeButton("Decline", (d, which) -> answer[0] = DECLINE)
                .setOnDismissListener(d -> listener.onUserClick(answer[0]))
                .create();
        dialog.show();
        return dialog;
    }
}
