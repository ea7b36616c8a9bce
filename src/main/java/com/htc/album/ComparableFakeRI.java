/*
 * Placeholder list entry holding only a display label, made through getInstance. It reports itself
 * as fake, returns null for its intent, package, activity, ResolveInfo and action, and sorts among
 * real entries by label alone.
 */
package com.htc.album;

import android.content.Intent;
import android.content.pm.ResolveInfo;

class ComparableFakeRI implements IComparableRI {

    private String mLabel = null;
    public static IComparableRI getInstance(String label) {
        IComparableRI comparable = (IComparableRI) new ComparableFakeRI(label);
        return comparable;
    }

    private ComparableFakeRI(String label) {    
        mLabel = label;
    }

    @Override
    public Intent createIntent() {
        return null;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getPackageName() {
        return null;
    }

    @Override
    public String getActivityName() {
        return null;
    }

    @Override 
    public ResolveInfo getResolveInfo() {
        return null;
    }

    @Override
    public boolean isFake() {
        return true;
    }
    /**
     * Case-insensitive label comparison, so placeholders interleave with real entries
     * alphabetically.
     */
    @Override
    public int compareTo(IComparableRI another) {
        return mLabel.compareToIgnoreCase(another.getLabel());
    }
    @Override
    public String getQueriedActionName() {
        return null;
    }

}
