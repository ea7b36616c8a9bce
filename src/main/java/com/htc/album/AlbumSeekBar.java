package com.htc.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** The older gallery's zoom bar: a seek bar the zoom controller steps and reads. */
public class AlbumSeekBar extends SeekBar {

    public AlbumSeekBar(Context context) {
        super(context);
    }

    public AlbumSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes a touch the zoom controller caught in its own frame, moved into this bar's frame. */
    public boolean handleTouchEvent(MotionEvent event) {
        MotionEvent local = MotionEvent.obtain(event);
        local.offsetLocation(-getLeft(), -getTop());
        boolean handled = onTouchEvent(local);
        local.recycle();
        return handled;
    }
}
