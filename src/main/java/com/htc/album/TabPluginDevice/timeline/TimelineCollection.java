package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.util.CoverMediaList;
import com.htc.opensense2.album.util.TimelineThumbnailItemUtil;

import java.util.ArrayList;

/**
 * A span of the timeline (a year, a month, a day or an event): its date may be edited.
 */
public class TimelineCollection extends AlbumCollection {

    /** An empty collection, to be filled from the collection cache. */
    public TimelineCollection(Context context) {
        super(context);
    }

    public TimelineCollection(Context context, Collection data) {
        super(context, data);
    }

    public TimelineCollection(Context context, String type, String id, String name) {
        super(context, 1, type, id, name);
    }

    @Override
    public boolean supportEditDate() {
        return true;
    }

    @Override
    public boolean supportPhysicalManagement() {
        return false;
    }

    /** The span's date, as the timeline's rows show it. */
    public String getDateDisplayName() {
        return TimelineThumbnailItemUtil.getDateText(mContext, getTime());
    }

    /** The media shown for the span (its cover list), made once from the media manager's data. */
    private CoverMediaList mCoverList = null;

    public CoverMediaList getCoverList() {
        if (mCoverList == null && mData != null) {
            mCoverList = new CoverMediaList(mData.getCoverMediaList(null));
        }
        return mCoverList;
    }

    /** The span's first cover (null: none). */
    public CoverMedia getCover() {
        CoverMediaList list = getCoverList();
        return list == null ? null : list.getMediaAt(0);
    }

    public void setCoverOrientation(int orientation) {
        CoverMedia cover = getCover();
        if (cover != null) cover.setDegreesRotated(orientation);
    }

    /** The items of the span a player may step through. */
    public CoverMediaList getImageList() {
        return getCoverList();
    }

    /** The spans this one groups (a year's months), as timeline spans. */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<TimelineCollection> getSubCollectionList() {
        ArrayList<Collection> subs = mData == null ? null : mData.<Collection>getSubCollectionList();
        if (subs == null) return null;
        ArrayList<TimelineCollection> list = new ArrayList<TimelineCollection>(subs.size());
        for (Collection c : subs) {
            list.add(new TimelineCollection(mContext, c));
        }
        return list;
    }
}
