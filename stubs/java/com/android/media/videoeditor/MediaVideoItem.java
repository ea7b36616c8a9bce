// Stand-in for the platform video editor (com.android.media.videoeditor): a video clip.
package com.android.media.videoeditor;

import android.graphics.Bitmap;

import java.io.IOException;
import java.lang.ref.SoftReference;

public class MediaVideoItem extends MediaItem {
    protected int mWidth;
    protected int mHeight;
    protected int mAspectRatio;
    protected int mFileType;
    protected int mVideoType;
    protected int mVideoProfile;
    protected int mVideoLevel;
    protected int mVideoBitrate;
    protected long mDurationMs;
    protected int mAudioBitrate;
    protected int mFps;
    protected int mAudioType;
    protected int mAudioChannels;
    protected int mAudioSamplingFrequency;
    protected long mBeginBoundaryTimeMs;
    protected long mEndBoundaryTimeMs;
    protected int mVolumePercentage;
    protected boolean mMuted;
    protected String mAudioWaveformFilename;
    protected SoftReference<WaveformData> mWaveformData;
    protected int mVideoRotationDegree;

    public MediaVideoItem(VideoEditor editor, String mediaItemId, String filename, int renderingMode, long beginMs,
            long endMs, int volumePercent, boolean muted, String audioWaveformFilename, Object... userObjects)
            throws IOException {
        // Reads nothing from the file, so size, aspect ratio, file type and duration stay 0, where
        // the library fills them from the file's properties; an end of END_OF_FILE stays -1 here,
        // making getTimelineDuration negative.
        super(editor, mediaItemId, filename, renderingMode, userObjects);
        mBeginBoundaryTimeMs = beginMs;
        mEndBoundaryTimeMs = endMs;
        mVolumePercentage = volumePercent;
        mMuted = muted;
        mAudioWaveformFilename = audioWaveformFilename;
    }

    @Override
    public int getFileType() {
        return mFileType;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getAspectRatio() {
        return mAspectRatio;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public long getTimelineDuration() {
        return mEndBoundaryTimeMs - mBeginBoundaryTimeMs;
    }

    public long getBoundaryBeginTime() {
        return mBeginBoundaryTimeMs;
    }

    public long getBoundaryEndTime() {
        return mEndBoundaryTimeMs;
    }

    public void setExtractBoundaries(long beginMs, long endMs) {
        mBeginBoundaryTimeMs = beginMs;
        mEndBoundaryTimeMs = endMs;
    }

    public int getVolume() {
        return mVolumePercentage;
    }

    public void setVolume(int volumePercent) {
        mVolumePercentage = volumePercent;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setMute(boolean muted) {
        mMuted = muted;
    }

    public String getAudioWaveformFilename() {
        return mAudioWaveformFilename;
    }

    public MediaArtistNativeHelper.ClipSettings getVideoClipProperties() {
        MediaArtistNativeHelper.ClipSettings settings = getClipSettings();
        settings.beginCutTime = (int) mBeginBoundaryTimeMs;
        settings.endCutTime = (int) mEndBoundaryTimeMs;
        settings.rotationDegree = mVideoRotationDegree;
        return settings;
    }

    @Override
    public Bitmap getThumbnail(int width, int height, long timeMs) throws IOException {
        Bitmap b = extractFrame(timeMs, width, height);
        if (b == null) {
            throw new IOException("No frame at " + timeMs + " ms in " + mFilename);
        }
        return b;
    }
}
