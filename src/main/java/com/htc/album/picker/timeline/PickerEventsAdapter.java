package com.htc.album.picker.timeline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.timeline.EventsAdapter;
import com.htc.album.modules.collection.CollectionManager;

/**
 * The events of the picker's timeline: the device's events of the media types the picker takes
 * (its scene's media type), as the main screen's events level groups them.
 */
public class PickerEventsAdapter extends EventsAdapter {
    public PickerEventsAdapter(Activity context, Handler messageQueue, int adapterID, int mediaTypes, Bundle extras,
            CollectionManager<? extends AlbumCollection> collectionManager) {
        super(context, messageQueue, adapterID, mediaTypes, extras, collectionManager);
    }
}
