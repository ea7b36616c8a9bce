package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcProgressBar;

/**
 * Progress bar that notifies one optional EventListener each time setProgress(int) runs.
 */
public class VHProgressBar extends HtcProgressBar {

    private EventListener mEventListener = null;

    public VHProgressBar(Context context) {
        super(context);
    }

    public VHProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Interface definition for a callback to be invoked when the progress
     * of this bar is set.
     */
    public interface EventListener {
        /**
         * Callback method to be invoked after setProgress(int) has been called.
         */
        void onSetProgress();
    }

    /**
     * Notifies after the superclass update, so the listener sees the new progress; setting the
     * same value again still notifies.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        if (mEventListener != null) {
            mEventListener.onSetProgress();
        }
    }

    public EventListener getEventListener() {
        return mEventListener;
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }


}
