/*
 * Shows a single confirm-or-cancel dialog about leaving the edit page and holds it in a static
 * field. When the cached dialog was built with the same context, show just redisplays it and keeps
 * its earlier listeners. Otherwise it builds a new dialog whose texts come from the resources of
 * the public resource package. dismiss detaches the button and key listeners before dismissing and
 * clears the field, so the next show rebuilds. Any exception is logged and swallowed.
 */
package com.htc.videohighlights.fragment.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.videohighlights.fragment.remote.RemoteController;
import com.htc.zeroediting.R;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;

public class QuitEditDialog {
    private static String LOG_TAG = "QuitEditDialog";
    private static HtcAlertDialog mQuitEditDialog = null;

    public static void show(final Context context,
            DialogInterface.OnClickListener postiveListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener cancelListener) {
        try {

            // Reuse depends on the two contexts being the same object; the listeners passed to
            // this call are ignored on the reuse path.
            if (mQuitEditDialog != null
                    && context == mQuitEditDialog.getContext()) {
                mQuitEditDialog.show();
                Log.d(LOG_TAG, "show QuitEditDialog");
            } else {
                // create a context for the public resource package
                Context createPackageContext = null;
                try {
                    createPackageContext = context.createPackageContext(
                            ZeroEditingPublicResource.PACKAGE_NAME, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(LOG_TAG, "createPackageContext = null");
                    e.printStackTrace();
                    // Without the resource package no strings can be loaded, so nothing is shown
                    // and the cached dialog is left as it was.
                    return;
                }

                // The builder uses the caller's context, while every string is read from
                // createPackageContext.
                HtcAlertDialog.Builder alertBuilder = new HtcAlertDialog.Builder(
                        context);
                alertBuilder.setTitle(createPackageContext.getResources()
                        .getString(R.string.exit_edit_page_alert_dialog));
                alertBuilder.setMessage(createPackageContext.getResources()
                        .getString(R.string.exit_edit_page_alert_content));
                alertBuilder.setOnCancelListener(cancelListener);
                alertBuilder.setNegativeButton(createPackageContext
                        .getResources().getString(
                                R.string.vh_comm_dialog_button_cancel),
                        negativeListener);
                // The confirm listener is bound to the neutral button rather than the positive
                // one, which is why dismiss clears BUTTON_NEUTRAL.
                alertBuilder.setNeutralButton(createPackageContext
                        .getResources().getString(
                                R.string.vh_comm_dialog_button_ok),
                        postiveListener);
                mQuitEditDialog = alertBuilder.create();
                mQuitEditDialog.setCanceledOnTouchOutside(false);
                // Returning true for media key codes consumes those keys while the dialog is up;
                // every other key falls through to the default handling.
                mQuitEditDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {

                        return RemoteController.isMediaKeyCode(keyCode);
                    }
                });
                mQuitEditDialog.show();
                Log.d(LOG_TAG, "new ExportZero show QuitEditDialog");
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "show QuitEditDialog, exception = " + e);
        }
    }

    public static void dismiss() {
        try {

            if (mQuitEditDialog != null) {
                // Listeners are cleared before dismissing; an exception anywhere in this block
                // skips the reset below, so the cached dialog stays in place.
                mQuitEditDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setOnClickListener(null);
                mQuitEditDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setOnClickListener(null);
                mQuitEditDialog.setOnKeyListener(null);
                mQuitEditDialog.dismiss();
                mQuitEditDialog = null;
                Log.d(LOG_TAG, "dismiss QuitEditDialog");
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Exception when mQuitEditDialog.dismiss()");
            ex.printStackTrace();
        }

    }
}
