package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * The layout of the timeline's rows and how their cells map to the thumbnail cache: each row (a
 * span of the adapter) takes TOTAL_CELL_COUNT cache slots, the header slot (its cover, shown as
 * the video highlights item when that is on) first, then its CELL_COUNT thumbnails.
 */
public class TimelineLayoutManager {
    private static final int HEADER_COUNT = 1;
    private static final int COLUMNS_PORTRAIT = 4;
    private static final int COLUMNS_LANDSCAPE = 6;
    private static final int LINES = 2;

    /** The thumbnails a row shows at most. */
    public int CELL_COUNT = COLUMNS_PORTRAIT * LINES;
    /** The cache slots of a row: its header slot and its thumbnails. */
    public int TOTAL_CELL_COUNT = CELL_COUNT + HEADER_COUNT;

    private int mColumns = COLUMNS_PORTRAIT;
    private boolean mEnableVHItem = false;
    private boolean mEnableLongPressSeparator = false;

    /** The rows of a timeline level (0: events, 3: years; all laid out alike) for the activity's orientation. */
    public void setGroupRange(Activity activity, int groupLevel, boolean saveGroupRange) {
        if (activity != null) onNotifyConfigurationChanged(activity.getResources().getConfiguration());
    }

    /** A rotation changes the number of thumbnails per line. */
    public void onNotifyConfigurationChanged(Configuration config) {
        boolean landscape = config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        mColumns = landscape ? COLUMNS_LANDSCAPE : COLUMNS_PORTRAIT;
        CELL_COUNT = mColumns * LINES;
        TOTAL_CELL_COUNT = CELL_COUNT + HEADER_COUNT;
    }

    /** Thumbnails per line of a row. */
    public int getColumns() {
        return mColumns;
    }

    public int getHeaderCount() {
        return HEADER_COUNT;
    }

    /** The row of a cache index. */
    public int convertToListItemIndex(int mediaCacheIndex) {
        return mediaCacheIndex / TOTAL_CELL_COUNT;
    }

    /** The slot in its row of a cache index (0: the header slot). */
    public int convertToThumbnailIndex(int mediaCacheIndex) {
        return mediaCacheIndex % TOTAL_CELL_COUNT;
    }

    /** The cache index of a row's slot. */
    public int convertToMediaCacheIndex(int listItemIndex, int thumbnailIndex) {
        return listItemIndex * TOTAL_CELL_COUNT + thumbnailIndex;
    }

    /** Rows show their cover as the video highlights item (played in place). */
    public void setEnableVHItem(boolean enable) {
        mEnableVHItem = enable;
    }

    public boolean hasVHItem() {
        return mEnableVHItem;
    }

    /** A long press on a row's title is reported (to edit its date). */
    public void setEnableLongPressSeparator(boolean enable) {
        mEnableLongPressSeparator = enable;
    }

    public boolean isLongPressSeparatorEnabled() {
        return mEnableLongPressSeparator;
    }

    /** The scene leaves: back to the default layout. */
    public void release() {
        mEnableVHItem = false;
        mEnableLongPressSeparator = false;
    }
}
