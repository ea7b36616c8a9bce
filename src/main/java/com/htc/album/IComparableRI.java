/*
 * Describes a resolved activity entry that can be sorted, labelled, turned into an Intent, and
 * marked fake.
 */
package com.htc.album;

import android.content.Intent;
import android.content.pm.ResolveInfo;

interface IComparableRI extends Comparable<IComparableRI> {
    ResolveInfo getResolveInfo();
    
    String getPackageName();
    String getActivityName();
    Intent createIntent();
    
    String getLabel();

    String getQueriedActionName();

    boolean isFake();
}
