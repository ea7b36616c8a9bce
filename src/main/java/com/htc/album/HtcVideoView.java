package com.htc.album;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The older video screen's player view: a video view that opens its video after the caller's
 * turn on the main thread, seeks to where playback should go on and tells its listener.
 */
public class HtcVideoView extends VideoView {
    public interface OnOpenVideoListener {
        void onOpenVideoCompletion(HtcVideoView v);
    }

    private OnOpenVideoListener mOpenListener;
    private Runnable mOpen;

    public HtcVideoView(Context context) {
        super(context);
    }

    public HtcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnOpenVideoListener(OnOpenVideoListener listener) {
        mOpenListener = listener;
    }

    /** The play controller shown over this view. */
    public void setMediaController(HtcMediaController controller) {
        if (controller != null) controller.setVisibility(VISIBLE);
    }

    /** Opens the video at position ms later on; the listener hears when it is open. */
    public void setVideoURIAsync(final Uri uri, final int position) {
        clearAsycThread();
        mOpen = new Runnable() {
            public void run() {
                mOpen = null;
                setVideoURI(uri);
                if (position > 0) seekTo(position);
                if (mOpenListener != null) mOpenListener.onOpenVideoCompletion(HtcVideoView.this);
            }
        };
        post(mOpen);
    }

    /** Drops an opening that has not run yet. */
    public void clearAsycThread() {
        if (mOpen != null) {
            removeCallbacks(mOpen);
            mOpen = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
