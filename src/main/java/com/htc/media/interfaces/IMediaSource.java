/*
 * Contract for a media source that can be started, optionally from a position in microseconds,
 * then stopped, seeked and read into MediaBuffer objects. It exposes its MediaFormat and duration.
 * Preparation and seek outcomes each arrive through a listener with success and error callbacks,
 * and release through a listener with a single callback. BufferState names three values: not
 * ready, decoded and repeated.
 */
package com.htc.media.interfaces;

import android.media.MediaFormat;

import com.htc.media.buffer.MediaBuffer;

public interface IMediaSource {

    enum BufferState {
        Not_Ready,
        Decoded,
        Repeated
    }

    interface ReleaseListener {
        public void onRelease();
    }

    interface PrepareListener {
        public void onPrepared(long duration);
        public void onPrepareError(Exception reason);
    }

    interface SeekListener {
        public void onSeekComplete(long position);
        public void onSeekError(Exception reason);
    }

    public void setPerpareListener(PrepareListener perpareListener);

    public int start(boolean isUnstableVideo);
    public int start(boolean isUnstableVideo, long startPositionUs);

    public int stop(boolean fullStop);

    public long getDuration();

    public void setSeekTimeout(long timeoutUs);

    public boolean seek(long seekTimeUs, int mode);

    public void enableFrameAccuracySeek(boolean enable);

    public void setSeekListener(SeekListener seekListener);

    public void setReleaseListener(ReleaseListener releaseListener);

    public int read(MediaBuffer buffer);

    public int read(MediaBuffer buffer, long maxLengthUs);

    public MediaFormat getFormat();

    public void outputToTarget();
}
