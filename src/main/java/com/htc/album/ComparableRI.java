/*
 * Wraps a ResolveInfo from a package query together with the queried action, for building sortable
 * lists of target activities. The label is loaded once at construction and drives compareTo;
 * createIntent turns the wrapped activity back into an explicit intent.
 */
package com.htc.album;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

class ComparableRI implements IComparableRI {
    private final static String TAG = "ComparableRI";
    private boolean mIsFake = false;
    private Context mContext = null;
    private ResolveInfo mResolveInfo = null;
    private String mLabel = null;
    private String mQueriedAction = null;


    /**
     * Loads the display label through the package manager, falling back to the activity class name
     * when none is returned.
     */
    private ComparableRI(ResolveInfo ri, String queriedAction, Context context) {
	mContext = context;
	mResolveInfo = ri;
	CharSequence label = mResolveInfo.loadLabel(mContext.getPackageManager());
	mLabel = (label != null) ? label.toString() : null;
	if (mLabel == null) mLabel = mResolveInfo.activityInfo.name;
	mQueriedAction = queriedAction;
    }

    /**
     * Skips label loading and uses the activity name as the label, marking the entry fake.
     */
    private ComparableRI(ResolveInfo ri, String queriedAction, Context context, boolean bIsFake) {
	mContext = context;
	mResolveInfo = ri;
	mLabel = mResolveInfo.activityInfo.name;
	mQueriedAction = queriedAction;
	mIsFake = bIsFake;
    }

    public static IComparableRI getInstance(ResolveInfo ri, String queriedAction, Context context) {
	IComparableRI comparable = (IComparableRI) new ComparableRI(ri, queriedAction, context);
	return comparable;
    }

    /**
     * Only this factory sets the fake flag.
     */
    public static IComparableRI getInstance2(ResolveInfo ri, String queriedAction, Context context) {
	IComparableRI comparable = (IComparableRI) new ComparableRI(ri, queriedAction, context, true);
	return comparable;
    }

    /**
     * Orders entries case-insensitively by label for sorting.
     */
    public int compareTo(IComparableRI another) {
	return getLabel().compareToIgnoreCase(another.getLabel());
    }

    public Intent createIntent() {
	Intent intent = new Intent();
	if (mQueriedAction != null) {
	    intent.setAction(mQueriedAction);
	}
	// The explicit component targets exactly this activity; the action is set only when one was
	// queried.
	intent.setComponent(new ComponentName(getPackageName(), mResolveInfo.activityInfo.name));
	return intent;
    }

    @Override 
    public ResolveInfo getResolveInfo() {
	return mResolveInfo;
    }

    public boolean isFake() {
	return mIsFake;
    }

    public String getLabel() {
	return mLabel;
    }

    /**
     * Returns null instead of throwing when the ResolveInfo or its activityInfo is missing.
     */
    public String getPackageName() {
	return (mResolveInfo != null && mResolveInfo.activityInfo != null) ? mResolveInfo.activityInfo.packageName : null;
    }

    public String getActivityName() {
	return (mResolveInfo.activityInfo != null) ? mResolveInfo.activityInfo.name : null;
    }

    public String getQueriedActionName() {
	return mQueriedAction;
    }

}
