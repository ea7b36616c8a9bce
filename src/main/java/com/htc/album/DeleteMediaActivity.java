/*
 * Shows a progress dialog while a worker thread removes the items listed in the launching intent
 * through a static adapter, then finishes itself. The launcher must set sLocalPhotosAdapter before
 * starting this activity; the worker reads it, and the private finish and onDestroy clear it.
 * After a normal removal the worker posts finish(false) back to the main thread. Pausing or
 * dismissing the dialog instead raises the adapter's cancel flag and blocks until the worker ends,
 * then finishes.
 */
package com.htc.album;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

public class DeleteMediaActivity extends Activity {

    private static final String TAG = "DeleteActivity";
    private Window mWindow;
    private Handler mHandler;
    private Dialog mDialog;
    private DeleteMediaThread mDeleteMediaThread;
    /**
     * Handed over statically by the launcher and used from the worker thread; it is set to null
     * when the activity finishes, so it holds good for one run only.
     */
    public static LocalPhotosAdapter sLocalPhotosAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new View(this), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mWindow = getWindow();
        mHandler = new Handler();
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ArrayList<Integer> deleteList = getIntent().getIntegerArrayListExtra("delete_list");
        if (deleteList == null) {
            // With no list no worker was started, so finish must not cancel or join it.
            finish(false);
            Log.d(TAG, "delete_listis null finish job");
        } else {
            mDeleteMediaThread = new DeleteMediaThread(deleteList);
            mDeleteMediaThread.start();
            // Dialog id 0 is built by onCreateDialog and released by removeDialog(0) in onDestroy.
            showDialog(0);
            Log.d(TAG, "Start mDeleteMediaThread and open dialog");
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.deleting).toString());
        // Any dismissal not caused by finish itself, such as the back key, cancels the delete.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "fource stop delete in dialog onDismiss");
                finish(true);
            }
        });
        mDialog = dialog;
        return dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause, fource close dialog and stop delete action");
        // Leaving the screen cancels the delete and blocks the main thread until the worker
        // returns.
        finish(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeDialog(0);
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sLocalPhotosAdapter = null;
    }
    
    private void finish(boolean waitThread) {
        // Makes repeated calls no-ops, e.g. the worker's posted finish(false) arriving after
        // onPause has already finished.
        if (!isFinishing()) {
            if (waitThread) {
                sLocalPhotosAdapter.cancelDelete();
                Log.d(TAG, "set cancel flag");
                try {
                    Log.d(TAG, "start to join mDeleteMediaThread");
                    // The join runs on the main thread and waits until removeElements returns.
                    mDeleteMediaThread.join();
                    Log.d(TAG, "finish to join mDeleteMediaThread");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mDialog != null) {
                // The listener is cleared first, so the dismissal during teardown does not call
                // finish(true) again.
                mDialog.setOnDismissListener(null);
            }
            sLocalPhotosAdapter = null;
            finish();
        }
    }

    private class DeleteMediaThread extends Thread {
        ArrayList<Integer> mDeleteList;

        DeleteMediaThread(ArrayList<Integer> deleteList) {
            super("DeleteMediaThread");
            mDeleteList = deleteList;
        }

        public void run() {
            sLocalPhotosAdapter.removeElements(mDeleteList);
            Log.d(TAG, "deleting finish ......");
            // finish is posted to the main thread because it works on the activity and its dialog.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    finish(false);
                }
            });
        }
    }
}
