/*
 * Runs the runtime media-permission check for an activity and reports one yes/no result through
 * Callback. Below API 23 the answer is granted at once. Otherwise a worker thread asks
 * MediaManager which permissions are missing and whether a rationale is needed, may show a
 * non-cancelable dialog on the UI thread, and then hands the missing permissions to
 * ShowGrantPermissionTask, which calls MediaManager.grantPermissions. Every stage shares the same
 * weak references to the activity and callback, re-reads them, and stops without reporting once
 * either is gone or the activity is finishing.
 */
package com.htc.liveretouch.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.liveretouch.R;

import java.lang.ref.WeakReference;

public abstract class MediaManagerPermission {
    public interface Callback{
        void onCheckMediaManagerPermissionResult(int requestCode, boolean isGranted);
    }

    /**
     * Returns at once; on API 23 and above the result arrives later from another thread, and it is
     * never delivered if the activity is collected or finishing, or the callback is collected,
     * before the result is ready.
     */
    public static void checkPermission(Activity activity, Callback callback, int requestCode) {
        Log.i("MediaManagerPermission","checkPermission, requestCode: "+requestCode);
        // Below API 23 permissions are granted at install time, so the callback runs synchronously
        // on the caller's thread with true.
        if (PermissionUtil.isGreaterOrEqualM() == false) {
            callback.onCheckMediaManagerPermissionResult(requestCode, true);
            return;
        }

        // Only weak references reach the worker thread and the later listeners, so the caller must
        // keep its own strong reference to the callback or the result may be dropped.
        final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
        final WeakReference<Callback> weakCallback = new WeakReference<Callback>(callback);
        Thread mediaManagerPermissionThread = new Thread() {
            @Override
            public void run() {
                Activity activity = weakActivity.get();
                if (activity == null) return;
                final String[] mediaManagerPermissions = MediaManager.getLostPermissions(activity.getApplicationContext());
                // A null list is treated as nothing missing and reported as granted on the UI
                // thread, after checking that the activity still exists and is not finishing.
                if (mediaManagerPermissions == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = weakActivity.get();
                            if (activity == null) return;
                            if (activity.isFinishing()) {
                                return;
                            }

                            Callback callback = weakCallback.get();
                            if (callback == null) return;

                            callback.onCheckMediaManagerPermissionResult(requestCode, true);
                        }
                    });
                    return;
                }

                // A false return is treated as failure and reported as not granted directly from
                // this worker thread, not from the UI thread; on true the listener-driven steps
                // carry the flow on.
                boolean flag = shouldShowRequestPermissionRationale(weakActivity, weakCallback, mediaManagerPermissions, requestCode);
                if (flag == false) {
                    Log.e("MediaManagerPermission", "MediaManager.shouldShowRequestPermissionRationale return false");
                    // Uses the strong local taken at the start of run, so the activity cannot be
                    // collected during this check.
                    if (activity.isFinishing() == false) {
                        Callback callback = weakCallback.get();
                        if (callback != null)
                            callback.onCheckMediaManagerPermissionResult(requestCode, false);
                    }
                }
            }
        };
        mediaManagerPermissionThread.start();
    }

    //may show AlertDialog
    private static boolean shouldShowRequestPermissionRationale(final WeakReference<Activity> weakActivity, final WeakReference<Callback> weakCallback, final String[] lostPermissions, final int requestCode) {
        Log.i("MediaManagerPermission", "start MediaManager.shouldShowRequestPermissionRationale");
        // Hands MediaManager a listener and returns MediaManager's boolean; the listener decides
        // whether the grant request is preceded by the rationale dialog.
        return MediaManager.shouldShowRequestPermissionRationale(weakActivity.get().getApplicationContext(), new MediaManager.onShouldShowRequestPermissionRationaleListener() {
            @Override
            public void onResult(boolean showRationale) {
                Log.i("MediaManagerPermission", "in MediaManager.onShouldShowRequestPermissionRationaleListener.onResult, showRationale: " + showRationale);
                if (showRationale) {
                    final Activity activity = weakActivity.get();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity is read again on the UI thread because it may have been
                            // collected or begun finishing between posting and running.
                            Activity activity = weakActivity.get();
                            if (activity == null) return;
                            if (activity.isFinishing()) {
                                return;
                            }
                            final HtcAlertDialog.Builder dialogBuilder = createPermissionRationaleDialogBuilder(activity);
                            // Only an OK button is set and the builder makes the dialog
                            // non-cancelable, so the grant request starts only after the user taps
                            // OK.
                            dialogBuilder.setPositiveButton(
                                    R.string.live_retouch_ok,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Dismisses first, then runs the grant request on an AsyncTask
                                    // background thread rather than in the click handler.
                                    new ShowGrantPermissionTask(weakActivity, weakCallback, requestCode).execute(lostPermissions);
                                }
                            });
                            dialogBuilder.create().show();
                        }
                    });
                } else {
                    // When no rationale is needed, the same grant task starts straight away
                    // without a dialog.
                    new ShowGrantPermissionTask(weakActivity, weakCallback, requestCode).execute(lostPermissions);
                }
            }
        });
    }

    /**
     * Runs on the ShowGrantPermissionTask background thread; the outcome reaches the callback
     * either through the grant listener or through the false-return branch below.
     */
    private static void requestPermission(final WeakReference<Activity> weakActivity, final WeakReference<Callback> weakCallback, final String[] lostPermissions, final int requestCode) {
        Activity activity = weakActivity.get();
        if (activity == null) return;
        boolean ret = MediaManager.grantPermissions(activity.getApplicationContext(), lostPermissions, new MediaManager.onGrantPermissionListener() {
            @Override
            public void onGrantPermissionResult(String[] permissions, int[] grantResults) {
                Log.v("MediaManagerPermission", "MediaManager.onGrantPermissionListener.onGrantPermissionResult");
                Activity activity = weakActivity.get();
                if (activity == null) return;
                // Granted only if every entry is PERMISSION_GRANTED; for example results {GRANTED,
                // DENIED} give false.
                final boolean isGranted = PermissionUtil.verifyPermissions(grantResults);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = weakActivity.get();
                        if (activity == null) return;
                        if (activity.isFinishing()) {
                            return;
                        }
                        Callback callback = weakCallback.get();
                        if (callback == null) return;

                        callback.onCheckMediaManagerPermissionResult(requestCode, isGranted);
                    }
                });
            }
        });
        // A false return is reported as not granted from this background thread; activity here is
        // the strong local taken at the start of the method.
        if (ret==false) {
            Log.e("MediaManagerPermission", "MediaManager.grantPermissions return false");
            if (activity.isFinishing() == false) {
                Callback callback = weakCallback.get();
                if (callback != null)
                    callback.onCheckMediaManagerPermissionResult(requestCode, false);
            }
        }
    }

    /**
     * Holds the shared weak references and the request code; the missing permissions arrive as the
     * execute arguments and pass through as params.
     */
    private static class ShowGrantPermissionTask extends AsyncTask<String, Void, Void> {
        private WeakReference<Activity> mWeakActivity;
        private WeakReference<Callback> mWeakCallback;
        private  int mRequestCode;

        public ShowGrantPermissionTask(WeakReference<Activity> weakActivity, WeakReference<Callback> weakCallback, int requestCode) {
            mWeakActivity = weakActivity;
            mWeakCallback = weakCallback;
            mRequestCode = requestCode;
        }

        @Override
        protected Void doInBackground(String... params) {
            requestPermission(mWeakActivity, mWeakCallback, params, mRequestCode);
            return null;
        }
    }

    /**
     * Builds a dialog without showing it, titled with the gallery name string and carrying the
     * storage rationale message; the caller adds the OK button and shows it.
     */
    private static HtcAlertDialog.Builder createPermissionRationaleDialogBuilder(Context context) {
        HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(context);
        String applicationName = context.getResources().getString(R.string.live_retouch_gallery);
        String message = context.getResources().getString(R.string.lr_permission_storage_rationale);
        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(applicationName);
        dialogBuilder.setCancelable(false);
        return dialogBuilder;
    }
}
