package com.htc.photoenhancer.utility;

import android.content.Context;
import android.content.res.TypedArray;

/** Reads resource arrays the effect screens list their masks and icons in. */
public class ResourceUtils {

    /** The drawable ids of an array resource of drawables, in order; 0 where an item is no resource. */
    public static int[] getDrawableResArray(Context context, int arrayResId) {
        TypedArray ta = context.getResources().obtainTypedArray(arrayResId);
        int[] ids = new int[ta.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ta.getResourceId(i, 0);
        }
        ta.recycle();
        return ids;
    }
}
