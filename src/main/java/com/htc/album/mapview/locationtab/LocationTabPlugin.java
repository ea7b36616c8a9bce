/*
 * Describes the location tab to a host as a Bundle of five entries: package name, localized tab
 * title, the class name of LocationTabFragment, tab order 2 and the tag "Location_city". Only
 * getDataBundle is public, and the private helpers each supply one value.
 */
package com.htc.album.mapview.locationtab;

import android.content.Context;
import android.os.Bundle;

import com.htc.album.mapview.util.Logger;
import com.htc.albummapview.R;

public class LocationTabPlugin {
    private static final String TAG = LocationTabPlugin.class.getSimpleName();

    private String getPackageName(Context context){
        if (context != null) {
            return context.getPackageName();
        }
        return null;
    }

    private String getTabTitle(Context context){
        if (context != null){
            try {
                // Returns null when the context is null or the string lookup throws, so the title
                // entry in the bundle may be null.
                return context.getResources().getString(getTabTitleResourceId());
            }catch (Exception e){
                Logger.logW(TAG, e.getMessage());
            }
        }
        return null;
    }

    private int getTabOrder(){
         return 2;
    }

    private int getTabTitleResourceId(){
        return R.string.location_tab_title;
    }

    private String getTagName(){
        return "Location_city";
    }

    private String getUIFragmentClassName(){
        return LocationTabFragment.class.getName();
    }

    public Bundle getDataBundle(Context context) {
        // Capacity 5 matches the five entries put below; with a null context, both the package
        // name and the title are stored as null.
        Bundle tabPluginData = new Bundle(5);
        tabPluginData.putString("package_name",
                getPackageName(context));
        tabPluginData.putString("tab_bar_title",
                getTabTitle(context));
        tabPluginData.putString("fragment_class_name",
                getUIFragmentClassName());
        tabPluginData.putInt("tab_order", getTabOrder());
        tabPluginData.putString("tag_name", getTagName());
        return tabPluginData;
    }
}
