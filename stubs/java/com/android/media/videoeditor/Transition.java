// Stand-in for the platform video editor (com.android.media.videoeditor): a transition between clips.
package com.android.media.videoeditor;

public abstract class Transition {
    public static final int BEHAVIOR_SPEED_UP = 0;
    public static final int BEHAVIOR_SPEED_DOWN = 1;
    public static final int BEHAVIOR_LINEAR = 2;

    private final String mUniqueId;
    protected long mDurationMs;

    /**
     * Ignores both items and the behavior, which the library keeps and checks.
     */
    protected Transition(String transitionId, MediaItem afterMediaItem, MediaItem beforeMediaItem, long durationMs, int behavior) {
        mUniqueId = transitionId;
        mDurationMs = durationMs;
    }

    public String getId() {
        return mUniqueId;
    }

    public long getDuration() {
        return mDurationMs;
    }

    public void setDuration(long durationMs) {
        mDurationMs = durationMs;
    }
}
