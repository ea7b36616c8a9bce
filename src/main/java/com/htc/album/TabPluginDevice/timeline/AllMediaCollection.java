/*
 * Represents the all-media collection for the device tab. A new instance passes one fixed key for
 * all three base-class identifiers, or it wraps an existing Collection; it reports no physical
 * management and shows the timeline menu label as its name.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.content.res.Resources;

import com.htc.album.StringResources;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.lib1.mediamanager.Collection;

public class AllMediaCollection extends AlbumCollection {

    public AllMediaCollection(Context context) {
        super(context, "collection_all_media", "collection_all_media", "collection_all_media");
    }

    public AllMediaCollection(Context context, Collection collection) {
        super(context, collection);
    }

    @Override
    public boolean supportPhysicalManagement() {
        return false;
    }
    
    @Override
    public String getDisplayName() {
        // Starts empty, so a missing context or Resources yields "" rather than null.
        String name = "";
        Resources resources = null;
        if(mContext != null) {
            resources = mContext.getResources();
        }
        
        if(resources != null) {
            name = resources.getString(StringResources.menu_timeline_view);
        }
        return name;
    }

}
