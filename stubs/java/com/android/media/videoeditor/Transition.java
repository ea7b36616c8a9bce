// Stand-in for the platform video editor (com.android.media.videoeditor): a transition between clips.
package com.android.media.videoeditor;

public abstract class Transition {
    public static final int BEHAVIOR_SPEED_UP = 0;
    public static final int BEHAVIOR_SPEED_DOWN = 1;
    public static final int BEHAVIOR_LINEAR = 2;

    private final String mUniqueId;
    protected final MediaItem mAfterMediaItem;
    protected final MediaItem mBeforeMediaItem;
    protected long mDurationMs;
    protected int mBehavior;

    protected Transition(String transitionId, MediaItem afterMediaItem, MediaItem beforeMediaItem, long durationMs, int behavior) {
        mUniqueId = transitionId;
        mAfterMediaItem = afterMediaItem;
        mBeforeMediaItem = beforeMediaItem;
        mDurationMs = durationMs;
        mBehavior = behavior;
    }

    public String getId() {
        return mUniqueId;
    }

    public MediaItem getAfterMediaItem() {
        return mAfterMediaItem;
    }

    public MediaItem getBeforeMediaItem() {
        return mBeforeMediaItem;
    }

    public long getDuration() {
        return mDurationMs;
    }

    public void setDuration(long durationMs) {
        mDurationMs = durationMs;
    }

    public int getBehavior() {
        return mBehavior;
    }
}
