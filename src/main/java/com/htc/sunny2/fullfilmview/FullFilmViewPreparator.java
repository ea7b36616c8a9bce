package com.htc.sunny2.fullfilmview;

import android.graphics.Bitmap;
import android.widget.Adapter;

/**
 * What a FullFilmView asks of the preparator of its bitmaps.
 */
public interface FullFilmViewPreparator {
    void setAdapter(Adapter adapter);

    void setTargetSize(int width, int height);

    void resume(boolean resume);

    /** The prepared bitmap of the item, or null (it is then asked for). */
    Bitmap getBitmap(int index);

    boolean isFailed(int index);

    /** Forgets the item's bitmap or failure, so that it is prepared again. */
    void reset(int index);

    /** Drops the prepared bitmaps; high-quality decoding then stops until resetStopHQDecodeSincePurge. */
    void purge();

    boolean setExtremeQualityItemIndex(int index);

    void resetStopHQDecodeSincePurge();
}
