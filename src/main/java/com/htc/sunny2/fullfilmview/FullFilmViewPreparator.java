package com.htc.sunny2.fullfilmview;

import android.content.Context;

import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

/**
 * A preparator that stops its high-quality decoding after a memory purge, until a scene
 * enters the next image and resets it.
 */
public class FullFilmViewPreparator extends ImageGetterPreparatorImpl {
    private boolean mStopHQDecodeSincePurge = false;

    public FullFilmViewPreparator(Context context) {
        super(context);
    }

    @Override
    public synchronized void purge() {
        super.purge();
        mStopHQDecodeSincePurge = true;
    }

    @Override
    public synchronized boolean setExtremeQualityItemIndex(int index) {
        return !mStopHQDecodeSincePurge && super.setExtremeQualityItemIndex(index);
    }

    public void resetStopHQDecodeSincePurge() {
        mStopHQDecodeSincePurge = false;
    }
}
