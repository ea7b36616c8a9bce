/*
 * Lists the device's tag groups for the picker. It passes every constructor argument unchanged to
 * the local-folder adapter, and overrides only the group source type that adapter asks for and the
 * identity string it reports.
 */
package com.htc.album.picker.tag;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.TabPluginDevice.AdapterLocalFolder;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;

/** The picker's list of the device's tags (media manager source 2), of the caller's media types. */
public class PickerTagAdapter extends AdapterLocalFolder {

    public PickerTagAdapter(Activity context, Handler messageQueue, int serviceType, int mediaTypes, Bundle extras,
            CollectionManager<? extends AlbumCollection> collectionManager) {
        super(context, messageQueue, serviceType, mediaTypes, extras, collectionManager);
    }

    @Override
    protected int getGroupSourceType() {
        // This override alone moves the listing from folders to tags.
        return 2;
    }

    @Override
    public String getIdentity() {
        return "PickerTagAdapter";
    }
}
