package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;

/** The timeline by event (the finest level); its rows keep their sideways scroll positions. */
public class EventsAdapter extends TimelineAdapter {
    private ITimelineScrollPosRecorder mScrollPosRecorder = null;

    public EventsAdapter(Activity context, Handler messageQueue, int adapterID, int mediaTypes, Bundle extras,
            CollectionManager<? extends AlbumCollection> collectionManager) {
        super(context, messageQueue, adapterID, mediaTypes, extras, collectionManager);
    }

    @Override
    public int getLevel() {
        return 0;
    }

    public void setScrollPosRecorder(ITimelineScrollPosRecorder recorder) {
        mScrollPosRecorder = recorder;
    }

    /** A span that is gone loses its row's scroll position too. */
    @Override
    public void removeItem(String collectionType, String collectionId) {
        super.removeItem(collectionType, collectionId);
        if (mScrollPosRecorder != null) {
            mScrollPosRecorder.removeRecord(collectionId);
        }
    }
}
