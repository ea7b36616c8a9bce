package com.htc.album.TabPluginDevice.timeline;

import java.util.ArrayList;
import java.util.HashMap;

/** The scroll positions of timeline rows, by the rows' collection ids. */
public class TimelineScrollPosRecorder {

    /** Where a row was scrolled to. */
    public static class ScrollPosRecord {
        public final int x;
        public final int y;

        public ScrollPosRecord(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    private final HashMap<String, ScrollPosRecord> mRecords = new HashMap<String, ScrollPosRecord>();

    public void removeRecord(String timelineId) {
        mRecords.remove(timelineId);
    }

    /** Drops every record but those of the given rows. */
    public void reset(ArrayList<String> keptTimelineIds) {
        mRecords.keySet().retainAll(keptTimelineIds);
    }

    public ScrollPosRecord getScrollPosRecord(String timelineId) {
        return mRecords.get(timelineId);
    }

    public void setScrollPosRecord(String timelineId, int x, int y) {
        mRecords.put(timelineId, new ScrollPosRecord(x, y));
    }
}
