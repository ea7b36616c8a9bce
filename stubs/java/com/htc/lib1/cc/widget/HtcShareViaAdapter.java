// Stand-in for the HTC Common Controls library (lib1.cc.widget): the "share via" list of one intent.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class HtcShareViaAdapter {
    private final List<ResolveInfo> mItems;

    public HtcShareViaAdapter(Intent intent, Context context) {
        mItems = context.getPackageManager().queryIntentActivities(intent, 0);
    }

    /** The activities that take the intent. */
    public List<ResolveInfo> getShareListResolveInfo() {
        return mItems;
    }
}
