/*
 * Controls a loading indicator that is an existing RelativeLayout, not a dialog, and shows or
 * hides it by changing its visibility. init registers the layout together with an owner object,
 * and deInit clears the registration only for that same owner, so an old owner cannot clear a
 * newer one. show and dismiss run at once on the main thread and are posted to it from other
 * threads. Each of them does nothing while no layout is registered.
 */
package com.htc.videohighlights.fragment.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.htc.videohighlights.fragment.MainPageFragment;
import com.htc.videohighlights.fragment.remote.RemoteController;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoadingProgress {
    private static String LOG_TAG  = LoadingProgress.class.getSimpleName();
    private static RelativeLayout mLoadingProgressDialog = null;
    private static Object mInitializer = null;

    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    protected static final Logger LOG = Logger.getLogger(LoadingProgress.class.getName());

    public static void init(final Object initializer, final RelativeLayout v) {
        mLoadingProgressDialog = v;
        mInitializer = initializer;

        // Media key presses that reach this layout are consumed.
        mLoadingProgressDialog.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return RemoteController.isMediaKeyCode(keyCode);
            }
        });
    }

    public static void deInit(final Object initializer) {
        // Reference equality means only the object that last called init can clear the
        // registration.
        if (mInitializer == initializer) {
            mLoadingProgressDialog = null;
            mInitializer = null;
        } else {
            LOG.log(Level.INFO, "Cancel deInit operation due to different initializer: " +
                    initializer + " v.s. " + mInitializer);
        }
    }

    public static void show(final Context context) {
        show(context, null);
    }

    public static void show(final Context context, final MainPageFragment fragment) {
        Runnable runnable = new Runnable() {
            public void run() {
                if (mLoadingProgressDialog != null) {
                    mLoadingProgressDialog.setVisibility(View.VISIBLE);
                    if (fragment != null) {
                        // Tells the fragment about state 100, only when a fragment was passed;
                        // show(context) passes null.
                        fragment.onStateChanged(100);
                    }

                    Log.d(LOG_TAG, "LoadingProgress.show()");
                }
            }
        };

        // Running inline on the main thread applies the change at once, so isShowing called right
        // after sees it. From other threads the change comes later.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
    
    public static void dismiss() {
        Runnable runnable = new Runnable() {
            public void run() {
                if (mLoadingProgressDialog != null) {
                    // INVISIBLE, not GONE, so the layout keeps taking up its space.
                    mLoadingProgressDialog.setVisibility(View.INVISIBLE);
                    Log.d(LOG_TAG, "LoadingProgress.dismiss()");
                }
            }
        };
        
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    public static boolean isShowing() {
        if (mLoadingProgressDialog == null) {
            return false;
         }
        // isShown also needs the view attached and every ancestor visible, so this can be false
        // even after show.
        boolean isshown = mLoadingProgressDialog.isShown();
        Log.d(LOG_TAG, "LoadingProgress = " + isshown);
        return isshown;
    }
}
