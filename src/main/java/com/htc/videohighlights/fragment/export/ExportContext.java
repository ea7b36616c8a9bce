/*
 * Bundles everything an export step needs: the activity, a package context, the highlight view
 * manager, two integer ids and a flag for foreground progress. The holder is mutable, and update()
 * copies another instance into it in place, so code that keeps a reference sees the new values.
 * isValid() checks only the three object references.
 */
package com.htc.videohighlights.fragment.export;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.htc.videohighlights.fragment.view.HighlightViewManager;

public class ExportContext {

    private static String LOG_TAG = "ExportContext";

    private Activity mActivity = null;
    private Context mPackageContext = null;
    private HighlightViewManager mHLViewManager = null;
    private int mID = -1;
    private int mTaskID = -1;
    private boolean mShowForegroundProgress = true;

    /**
     * Every field is assigned here, so the -1 and true initializers only matter if a field is read
     * before construction finishes.
     */
    public ExportContext(Activity activity, Context packageContext, HighlightViewManager HLViewManager, int id, int taskID, boolean showForegroundProgress) {
        mActivity = activity;
        mPackageContext = packageContext;
        mHLViewManager = HLViewManager;
        mID = id;
        mTaskID = taskID;
        mShowForegroundProgress = showForegroundProgress;
    }

    public void setShowForegroundProgress(boolean showForegroundProgress) {
        mShowForegroundProgress = showForegroundProgress;
    }

    /**
     * Checks the references in order and logs only the first null it finds. The ids are not
     * checked, so a context with id -1 still counts as valid.
     */
    public boolean isValid() {
        boolean valid = true;
        if (mActivity == null) {
            valid = false;
            Log.d(LOG_TAG, "isValid = false, mActivity=null");
        } else if (mPackageContext == null) {
            valid = false;
            Log.d(LOG_TAG, "isValid = false, mPackageContext=null");
        } else if (mHLViewManager == null) {
            valid = false;
            Log.d(LOG_TAG, "isValid = false, mHLViewManager=null");
        } else {
            Log.d(LOG_TAG, "isValid = true");
        }
        return valid;
    }

    /**
     * Copies field by field, so references are shared with newContext, not duplicated. A null
     * newContext throws NullPointerException.
     */
    public void update(ExportContext newContext) {
        mActivity = newContext.mActivity;
        mPackageContext = newContext.mPackageContext;
        mHLViewManager = newContext.mHLViewManager;
        mID = newContext.mID;
        mTaskID = newContext.mTaskID;
        mShowForegroundProgress = newContext.mShowForegroundProgress;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getPackageContext() {
        return mPackageContext;
    }

    public HighlightViewManager getHighlightViewManager() {
        return mHLViewManager;
    }

    public int getID() {
        return mID;
    }

    public int getTaskID() {
        return mTaskID;
    }

    public boolean isShowForegroundProgress() {
        return mShowForegroundProgress;
    }
}
