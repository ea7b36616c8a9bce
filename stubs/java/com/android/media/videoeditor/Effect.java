// Stand-in for the platform video editor (com.android.media.videoeditor): an effect on a clip.
package com.android.media.videoeditor;

public abstract class Effect {
    private final String mUniqueId;
    private final MediaItem mMediaItem;
    protected long mStartTimeMs;
    protected long mDurationMs;

    /**
     * No checks here; the library rejects a null item or a span past the item's end.
     */
    protected Effect(MediaItem mediaItem, String effectId, long startTimeMs, long durationMs) {
        mMediaItem = mediaItem;
        mUniqueId = effectId;
        mStartTimeMs = startTimeMs;
        mDurationMs = durationMs;
    }

    public String getId() {
        return mUniqueId;
    }

    public MediaItem getMediaItem() {
        return mMediaItem;
    }

    public long getStartTime() {
        return mStartTimeMs;
    }

    public long getDuration() {
        return mDurationMs;
    }
}
