/*
 * Keeps a process-wide login flag for the photo platform under the instance lock; it is set from
 * broadcasts or re-queried on demand through PPClientWrapper.
 */
package com.htc.mediamanager.cloud;

import android.content.Context;

import com.htc.mediamanager.LOG;

public class PPStateHelper {

    private final static String TAG = PPStateHelper.class.getSimpleName();

    /**
     * The single instance is created eagerly, but the public constructor still allows separate
     * instances, each with its own flag.
     */
    private static PPStateHelper INSTANCE = new PPStateHelper();

    private boolean mIsPPLogin;

    public PPStateHelper() {
        mIsPPLogin = false;
    }

    public static PPStateHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void setPPState(boolean isPPLogin) {
        mIsPPLogin = isPPLogin;
        LOG.D(TAG, "[setPPState] mIsPPLogin = " + mIsPPLogin);
    }

    /**
     * With reQueryImmediately the flag is first overwritten by a fresh query; otherwise the cached
     * value is returned, which is false until something sets it.
     */
    public synchronized boolean isPPLogin(Context context, boolean reQueryImmediately) {
        if(reQueryImmediately) {
            queryPPState(context);
        }
        LOG.D(TAG, "[isPPLogin] reQueryImmediately = " + reQueryImmediately + ", mIsPPLogin = " + mIsPPLogin);
        return mIsPPLogin;
    }

    private void queryPPState(Context context) {
        try {
            mIsPPLogin = PPClientWrapper.isPPLogin(context);
        } catch (Exception e) {
            LOG.W(TAG, "[queryPPState] exception = " + e.getMessage());
            // A failed query counts as logged out.
            mIsPPLogin = false;
        }
    }
}
