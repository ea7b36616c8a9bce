/*
 * Shows a one-button "ready to share" alert that offers to trim the video, with a duration limit
 * read from a system setting and inserted into its message. Both show and dismiss post their work
 * to the main looper, so they can be called from any thread, and the static dialog field is
 * written only on the main thread. isShowing reads that field directly. A cached dialog built for
 * the same context is reused, and dismiss clears the field so the next show rebuilds it.
 */
package com.htc.videohighlights.fragment.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.videohighlight.wrap.provider.VHWrapSettings;
import com.htc.videohighlights.fragment.remote.RemoteController;
import com.htc.videohighlights.widget.VHAlertDialog;
import com.htc.zeroediting.R;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;

public class Ready2ShareAlertDialog {
    private static String LOG_TAG = "Ready2ShareAlertDialog";
    private static VHAlertDialog mReady2ShareAlertDialog = null;

    public static void show(final Context context,
            final DialogInterface.OnClickListener postiveListener,
            final DialogInterface.OnCancelListener cancelListener) {

        // A new Handler bound to the main looper is made on each call; the runnable runs later on
        // the UI thread, even when show is already called from that thread.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Context equality is by reference; the reuse path keeps the listeners and the
                // duration limit captured when the dialog was first built.
                if (mReady2ShareAlertDialog != null
                        && context == mReady2ShareAlertDialog.getContext()) {
                    mReady2ShareAlertDialog.show();
                    Log.d(LOG_TAG, "ExportZero show Ready2ShareAlertDialog");
                } else {

                    Context createPackageContext = null;
                    try {
                        createPackageContext = context
                                .createPackageContext(
                                        ZeroEditingPublicResource.PACKAGE_NAME,
                                        0);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.d(LOG_TAG, "createPackageContext = null");
                        e.printStackTrace();
                        // Returning from the runnable leaves nothing shown, and the caller gets no
                        // signal because show has already returned.
                        return;
                    }

                    VHAlertDialog.Builder alertBuilder = new VHAlertDialog.Builder(
                            context);
                    alertBuilder.setTitle(createPackageContext.getResources()
                            .getString(
                                    R.string.ready_to_share_dialog_title));

                    // The limit is read through the resource package's content resolver under the
                    // given key, with 40 passed as the default; it is read only when a new dialog
                    // is built.
                    int videoDurationLimit = VHWrapSettings.System.getInt(
                            createPackageContext.getContentResolver(),
                            "com.htc.csshare.VIDEO_DURATION_LIMIT", 40);
                    // The limit fills the format argument of the content string, so with the
                    // default value the message is formatted with 40.
                    alertBuilder
                            .setMessage(createPackageContext
                                    .getResources()
                                    .getString(
                                            R.string.ready_to_share_dialog_content,
                                            videoDurationLimit));
                    alertBuilder.setOnCancelListener(cancelListener);
                    // Only a neutral button is added; the trim action goes through
                    // postiveListener, and cancelListener handles a cancel rather than a click.
                    alertBuilder.setNeutralButton(createPackageContext
                            .getResources().getString(
                                    R.string.ready_to_share_dialog_trim),
                            postiveListener);
                    mReady2ShareAlertDialog = alertBuilder.create();
                    mReady2ShareAlertDialog
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog,
                                        int keyCode, KeyEvent event) {

                                    return RemoteController
                                            .isMediaKeyCode(keyCode);
                                }
                            });
                    // Touching outside cannot cancel the dialog; keys other than media keys still
                    // reach it.
                    mReady2ShareAlertDialog.setCanceledOnTouchOutside(false);
                    mReady2ShareAlertDialog.show();
                    Log.d(LOG_TAG, "ExportZero show Ready2ShareAlertDialog");
                }
            }
        });
    }

    public static void dismiss() {

        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    if (mReady2ShareAlertDialog != null) {
                        mReady2ShareAlertDialog.dismiss();
                        mReady2ShareAlertDialog = null;

                        Log.d(LOG_TAG,
                                "ExportZero dismiss Ready2ShareAlertDialog");
                    }
                } catch (Exception ex) {
                    Log.d(LOG_TAG,
                            "Exception when mReady2ShareAlertDialog.dismiss()");
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * show and dismiss only queue their work, so a call made right after either one reports the
     * state from before the queued runnable has run.
     */
    public static boolean isShowing() {
        boolean ready2Share;
        if (mReady2ShareAlertDialog == null) {
            ready2Share = false;
        } else {
            ready2Share = mReady2ShareAlertDialog.isShowing();
            Log.d(LOG_TAG, "Ready2ShareAlertDialog = " + ready2Share);
        }
        return ready2Share;
    }
}
