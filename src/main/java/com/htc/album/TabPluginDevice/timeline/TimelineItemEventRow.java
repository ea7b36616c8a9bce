package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;

import com.htc.album.modules.util.MediaCacheManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;

/**
 * A row of the events level: a tap on a thumbnail opens that item (type 4: full screen, or its
 * player); the row keeps the place it was scrolled to per event (its recorder), so a row shows the
 * same place when it comes back on screen.
 */
public class TimelineItemEventRow extends TimelineItemRow {
    /** Selection type of a thumbnail of an event: view the item. */
    public static final int SELECT_TYPE_VIEW_MEDIA = 4;

    private ITimelineScrollPosRecorder mScrollPosRecorder = null;

    public TimelineItemEventRow(Context context, TimelineScene2D scene, TimelineLayoutManager layoutManager,
            MediaCacheManager<GalleryMedia> cacheManager) {
        super(context, scene, layoutManager, cacheManager);
    }

    public void setScrollPosRecorder(ITimelineScrollPosRecorder recorder) {
        mScrollPosRecorder = recorder;
    }

    @Override
    protected int getCellSelectType() {
        return SELECT_TYPE_VIEW_MEDIA;
    }

    @Override
    public void bindRow(int listIndex, TimelineCollection collection, IGridItem2DDataBindListener<IItemLayoutBinder> bindListener) {
        recordScrollPos();
        super.bindRow(listIndex, collection, bindListener);
        TimelineScrollPosRecorder.ScrollPosRecord record = (mScrollPosRecorder == null || collection == null)
                ? null : mScrollPosRecorder.getScrollPosRecord(collection.getId());
        if (record != null) {
            scrollTo(record.x, record.y);
        } else {
            scrollTo(0, 0);
        }
    }

    /** Keeps where the event shown now was scrolled to. */
    private void recordScrollPos() {
        TimelineCollection shown = getCollection();
        if (mScrollPosRecorder != null && shown != null && shown.getId() != null) {
            mScrollPosRecorder.setScrollPosRecord(shown.getId(), getScrollX(), getScrollY());
        }
    }

    /** The list reuses the row for another event: where this one was scrolled to is kept first. */
    @Override
    public void reset() {
        recordScrollPos();
        super.reset();
    }

    @Override
    protected void onDetachedFromWindow() {
        recordScrollPos();
        super.onDetachedFromWindow();
    }
}
