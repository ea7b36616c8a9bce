package com.htc.album.TabPluginDevice.timeline;

/**
 * Keeps where each timeline row (by its collection's id) was scrolled to, so a row scrolled
 * sideways shows the same place when it comes back on screen.
 */
public interface ITimelineScrollPosRecorder {
    void removeRecord(String timelineId);

    /** Keeps the records of the rows on screen only. */
    void resetRecords();

    TimelineScrollPosRecorder.ScrollPosRecord getScrollPosRecord(String timelineId);

    void setScrollPosRecord(String timelineId, int x, int y);
}
