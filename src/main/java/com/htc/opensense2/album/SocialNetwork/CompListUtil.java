/*
 * Wraps each resolved activity in a ComparableRI carrying the same queried action and support
 * type, either into a new list or appended to a caller's list.
 */
package com.htc.opensense2.album.SocialNetwork;

import android.content.Context;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the activities found for an action into targets that take the given media.
 */
public class CompListUtil {

    public static List<IComparableRI> makeComparableRIList(List<ResolveInfo> riList, String queriedAction, Context context, int supportType) {
        List<IComparableRI> list = new ArrayList<IComparableRI>();
        addComparableRIList(list, riList, queriedAction, context, supportType);
        return list;
    }

    public static void addComparableRIList(List<IComparableRI> criList, List<ResolveInfo> riList, String queriedAction, Context context, int supportType) {
        // Null lists are ignored. Entries without activityInfo are skipped because ComparableRI
        // reads its name for the fallback label.
        if (criList == null || riList == null) return;
        for (ResolveInfo ri : riList) {
            if (ri != null && ri.activityInfo != null) {
                criList.add(new ComparableRI(ri, queriedAction, context, supportType));
            }
        }
    }
}
