/*
 * Describes the place tab to a tab host as a Bundle of five entries: package name, localized
 * title, fragment class name, order and tag. The tag matches the one PlaceTabFragment reports, and
 * the fragment class named is PlaceTabFragment, so the host can create and find that fragment.
 */
package com.htc.album.mapview.locationtab;

import android.content.Context;
import android.os.Bundle;

import com.htc.album.mapview.util.Logger;
import com.htc.albummapview.R;

public class PlaceTabPlugin {
    private static final String TAG = PlaceTabPlugin.class.getSimpleName();

    private String getPackageName(Context context) {
        return context != null ? context.getPackageName() : null;
    }

    private String getTagName() {
        return "Location_place";
    }

    /**
     * The title is null when the context is null or the string lookup throws. The exception is
     * logged, not rethrown.
     */
    private String getTabTitle(Context context) {
        String tabTitle = null;
        if (context != null) {
            try {
                tabTitle = context.getResources().getString(getTabTitleResourceId());
            } catch (Exception e) {
                Logger.logW(TAG, e.getMessage());
            }
        }
        return tabTitle;
    }

    private int getTabOrder() {
        return 2;
    }

    private int getTabTitleResourceId() {
        return R.string.albummapview_place_tab_title;
    }

    private String getUIFragmentClassName() {
        return PlaceTabFragment.class.getName();
    }

    public Bundle getDataBundle(Context context) {
        // The capacity of 5 matches the five keys put below.
        Bundle bundle = new Bundle(5);
        bundle.putString("package_name", getPackageName(context));
        bundle.putString("tab_bar_title", getTabTitle(context));
        bundle.putString("fragment_class_name", getUIFragmentClassName());
        bundle.putInt("tab_order", getTabOrder());
        bundle.putString("tag_name", getTagName());
        return bundle;
    }
}
