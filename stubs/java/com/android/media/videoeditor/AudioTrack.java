// Stand-in for the platform video editor (com.android.media.videoeditor): a background music track.
package com.android.media.videoeditor;

import java.io.IOException;

public class AudioTrack {
    private final String mUniqueId;
    private final String mFilename;
    protected long mStartTimeMs;
    protected long mBeginBoundaryTimeMs;
    protected long mEndBoundaryTimeMs;
    protected long mDurationMs;
    protected long mTimelineDurationMs;
    protected int mVolumePercent = 100;
    protected boolean mMuted;
    protected boolean mLoop;
    protected boolean mIsDuckingEnabled;
    protected int mDuckingThreshold;
    protected int mDuckedTrackVolume;
    protected boolean mAudioEffect;
    protected String mAudioWaveformFilename;

    public AudioTrack(VideoEditor editor, String audioTrackId, String filename) throws IOException {
        this(editor, audioTrackId, filename, 0, 0, -1, false, 100, false, false, 0, 0, null);
    }

    public AudioTrack(VideoEditor editor, String audioTrackId, String filename, long startTimeMs, long beginMs,
            long endMs, boolean loop, int volume, boolean muted, boolean duckingEnabled, int duckThreshold,
            int duckedTrackVolume, String audioWaveformFilename) throws IOException {
        mUniqueId = audioTrackId;
        mFilename = filename;
        mStartTimeMs = startTimeMs;
        mBeginBoundaryTimeMs = beginMs;
        mEndBoundaryTimeMs = endMs;
        mLoop = loop;
        mVolumePercent = volume;
        mMuted = muted;
        mIsDuckingEnabled = duckingEnabled;
        mDuckingThreshold = duckThreshold;
        mDuckedTrackVolume = duckedTrackVolume;
        mAudioWaveformFilename = audioWaveformFilename;
        // Duration comes from the boundaries here, 0 when the end is -1, while the platform class
        // reads the file's own duration and uses it for an end of -1.
        mDurationMs = endMs < 0 ? 0 : endMs - beginMs;
        mTimelineDurationMs = mDurationMs;
    }

    public String getId() {
        return mUniqueId;
    }

    public String getFilename() {
        return mFilename;
    }

    public long getStartTime() {
        return mStartTimeMs;
    }

    public long getDuration() {
        return mDurationMs;
    }

    public long getTimelineDuration() {
        return mTimelineDurationMs;
    }

    public long getBoundaryBeginTime() {
        return mBeginBoundaryTimeMs;
    }

    public long getBoundaryEndTime() {
        return mEndBoundaryTimeMs;
    }

    /**
     * Boundaries are taken unchecked, while the platform class throws IllegalArgumentException for
     * ones outside the file's duration.
     */
    public void setExtractBoundaries(long beginMs, long endMs) {
        mBeginBoundaryTimeMs = beginMs;
        mEndBoundaryTimeMs = endMs;
        mTimelineDurationMs = endMs - beginMs;
    }

    public int getVolume() {
        return mVolumePercent;
    }

    public void setVolume(int volumePercent) {
        mVolumePercent = volumePercent;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setMute(boolean muted) {
        mMuted = muted;
    }

    public boolean isLooping() {
        return mLoop;
    }

    public void disableLoop() {
        mLoop = false;
    }

    public boolean isDuckingEnabled() {
        return mIsDuckingEnabled;
    }

    public int getDuckingThreshhold() {
        return mDuckingThreshold;
    }

    public int getDuckedTrackVolume() {
        return mDuckedTrackVolume;
    }

    public void enableDucking(int threshold, int duckedTrackVolume) {
        mIsDuckingEnabled = true;
        mDuckingThreshold = threshold;
        mDuckedTrackVolume = duckedTrackVolume;
    }

    public boolean getAudioEffect() {
        return mAudioEffect;
    }

    public void setAudioEffect(boolean audioEffect) {
        mAudioEffect = audioEffect;
    }

    public String getAudioWaveformFilename() {
        return mAudioWaveformFilename;
    }
}
