package com.htc.opensense2.album.SocialNetwork;

import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * A share or set-as target: an activity found for an action, ordered by its label.
 */
public interface IComparableRI extends Comparable<IComparableRI> {
    ResolveInfo getResolveInfo();

    String getPackageName();

    String getActivityName();

    Intent createIntent();

    String getLabel();

    String getQueriedActionName();

    boolean isFake();

    /** The kinds of media the target takes (bits such as 0x10000 single item, 0x20000 several). */
    int getSupportType();
}
