/*
 * Checks whether MediaManager reports permissions it lacks, asks for them if so, and reports the
 * outcome through Callback with the caller's request code. Below Android M the callback fires at
 * once with true. Otherwise a worker thread asks MediaManager for lost permissions and then
 * whether a rationale should be shown. That answer either shows a non-cancelable dialog first or
 * goes straight to a ShowGrantPermissionTask, which calls requestPermission off the UI thread. The
 * activity and callback are held only through weak references shared by every step, so each step
 * returns quietly when the activity is gone, and callbacks are skipped once it is finishing.
 */
package com.htc.photoenhancer.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.photoenhancer.R;

import java.lang.ref.WeakReference;

public abstract class MediaManagerPermission {
    /**
     * Receives the final outcome; requestCode is the value given to checkPermission, passed
     * through unchanged to every result.
     */
    public interface Callback {
        // check mediamanager permission result callback
        void onCheckMediaManagerPermissionResult(int requestCode, boolean result);
    }

    public static void checkPermission(Activity activity, Callback callback, int requestCode) {
        Log.i("MediaManagerPermission", "checkPermission, requestCode: " + requestCode);
        // Runtime permissions do not exist below M, so true is delivered synchronously on the
        // calling thread and no thread is started.
        if (!PermissionUtil.isGreaterOrEqualM()) {
            callback.onCheckMediaManagerPermissionResult(requestCode, true);
            return;
        }

        // Weak references let the activity and callback be collected while the thread or
        // MediaManager listeners are still pending; every later step re-reads them and gives up on
        // null.
        final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
        final WeakReference<Callback> weakCallback = new WeakReference<Callback>(callback);

        final Thread mediaManagerPermissionThread = new Thread() {
            @Override
            public void run() {
                Activity activity = weakActivity.get();
                if (activity == null)
                    return;

                // The MediaManager query runs on this worker thread; a null array means nothing is
                // missing, which counts as success.
                String permissions[] = MediaManager.getLostPermissions(activity.getApplicationContext());
                if (permissions == null) {
                    // Success is posted to the UI thread and delivered only after re-checking that
                    // the activity still exists and is not finishing.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = weakActivity.get();
                            if (activity == null)
                                return;

                            if (!activity.isFinishing()) {
                                Callback callback = weakCallback.get();
                                if (callback != null)
                                    callback.onCheckMediaManagerPermissionResult(requestCode, true);
                            }
                        }
                    });
                    return;
                }

                // The rationale listener drives the rest of the flow; this boolean only tells
                // whether MediaManager accepted the rationale query.
                boolean result = shouldShowRequestPermissionRationale(weakActivity, weakCallback, permissions, requestCode);
                // When MediaManager refuses, false is reported directly from this worker thread
                // rather than through runOnUiThread.
                if (!result) {
                    Log.e("MediaManagerPermission", "MediaManager.shouldShowRequestPermissionRationale return false");
                    if (!activity.isFinishing()) {
                        Callback callback = weakCallback.get();
                        if (callback != null)
                            callback.onCheckMediaManagerPermissionResult(requestCode, false);
                    }
                }
            }
        };
        mediaManagerPermissionThread.start();
    }

    /**
     * Returns MediaManager's accept or refuse flag; the real answer arrives later in onResult,
     * which decides between the dialog and granting at once.
     */
    private static boolean shouldShowRequestPermissionRationale(final WeakReference<Activity> weakActivity, final WeakReference<Callback> weakCallback,
                                                                final String permissions[], final int requestCode) {
        Log.i("MediaManagerPermission", "start MediaManager.shouldShowRequestPermissionRationale");
        return MediaManager.shouldShowRequestPermissionRationale(weakActivity.get().getApplicationContext(),
                new MediaManager.onShouldShowRequestPermissionRationaleListener() {
            @Override
            public void onResult(boolean result) {
                Log.i("MediaManagerPermission", "in MediaManager.onShouldShowRequestPermissionRationaleListener.onResult, " +
                        "showRationale: " + result);

                // A true result means a rationale is wanted, so the dialog is built on the UI
                // thread and only its OK button starts the grant task.
                if (result) {
                    final Activity activity = weakActivity.get();
                    if (activity == null)
                        return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = weakActivity.get();
                            if (activity  == null)
                                return;

                            if (!activity.isFinishing()) {
                                HtcAlertDialog.Builder builder = createPermissionRationaleDialogBuilder(activity);
                                // The dialog has only this button and is non-cancelable, so the
                                // flow continues only when the user presses OK.
                                builder.setPositiveButton(R.string.enhancer_comm_dl_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // AsyncTask moves the grant request off the UI thread and
                                        // passes permissions through as its varargs.
                                        new ShowGrantPermissionTask(weakActivity, weakCallback, requestCode).execute(permissions);
                                    }
                                });
                                HtcAlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    });
                } else {
                    // No rationale needed, so the grant task starts straight from the listener.
                    new ShowGrantPermissionTask(weakActivity, weakCallback, requestCode).execute(permissions);
                }
            }
        });
    }

    /**
     * Runs on the AsyncTask background thread. The listener reports the user's choice: the
     * callback gets true only if every grantResults entry is PERMISSION_GRANTED, so {GRANTED,
     * DENIED} gives false.
     */
    private static void requestPermission(final WeakReference<Activity> weakActivity, final WeakReference<Callback> weakCallback,
                                          final String permissions[], final int requestCode) {
        final Activity activity = weakActivity.get();
        if (activity == null)
            return;

        boolean result = MediaManager.grantPermissions(activity.getApplicationContext(), permissions,
                new MediaManager.onGrantPermissionListener() {
            @Override
            public void onGrantPermissionResult(String[] permissions, final int[] grantResults) {
                Log.e("MediaManagerPermission", "MediaManager.onGrantPermissionListener.onGrantPermissionResult");

                final Activity activity = weakActivity.get();
                if (activity == null)
                    return;

                final boolean isGranted = PermissionUtil.verifyPermissions(grantResults);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = weakActivity.get();
                        if (activity == null)
                            return;

                        if (!activity.isFinishing()) {
                            Callback callback = weakCallback.get();
                            if (callback != null)
                                callback.onCheckMediaManagerPermissionResult(requestCode, isGranted);
                        }
                    }
                });
            }
        });

        // A false return means the grant request was not started, so false is reported immediately
        // from this background thread.
        if (!result) {
            Log.e("MediaManagerPermission", "MediaManager.grantPermissions return false");
            if (!activity.isFinishing()) {
                Callback callback = weakCallback.get();
                if (callback != null)
                    callback.onCheckMediaManagerPermissionResult(requestCode, false);
            }
        }
    }

    /**
     * Title and message come from resources and the dialog is non-cancelable; the caller adds the
     * button.
     */
    private static HtcAlertDialog.Builder createPermissionRationaleDialogBuilder(Context context) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(context);

        String title = context.getResources().getString(R.string.enhancer_comm_nn_gallery);
        String message = context.getResources().getString(R.string.pe_permission_storage_rationale);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(false);

        return builder;
    }

    /**
     * Carries the weak references and request code into doInBackground so requestPermission runs
     * off the UI thread.
     */
    private static class ShowGrantPermissionTask extends AsyncTask<String, Void, Void> {
        private WeakReference<Activity> mWeakActivity;
        private WeakReference<Callback> mWeakCallback;
        private int mRequestCode;

        public ShowGrantPermissionTask(WeakReference<Activity> weakActivity, WeakReference<Callback> weakCallback, int requestCode) {
            super();
            mWeakActivity = weakActivity;
            mWeakCallback = weakCallback;
            mRequestCode = requestCode;
        }

        @Override
        protected Void doInBackground(String... permissions) {
            requestPermission(mWeakActivity, mWeakCallback, permissions, mRequestCode);
            return null;
        }
    }
}
