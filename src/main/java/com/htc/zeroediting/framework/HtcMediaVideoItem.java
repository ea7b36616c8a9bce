/*
 * Builds a video clip for the video editor from the file's media properties. The constructor gets
 * those properties through getProperties, which prefers a cached Properties object, or a feed
 * item's size and duration, over asking the helper to read the file. It then rejects oversize
 * resolutions, unsupported profiles or levels, and file types or codecs outside the accepted sets
 * before copying the values into the clip's fields. Afterwards, the setters change volume, mute
 * state and extract boundaries, and getVideoClipProperties turns the stored fields into native
 * clip settings.
 */
package com.htc.zeroediting.framework;

import android.util.Log;

import com.android.media.videoeditor.MediaArtistNativeHelper;
import com.android.media.videoeditor.MediaVideoItem;
import com.android.media.videoeditor.VideoEditor;
import com.android.media.videoeditor.VideoEditorProfile;
import com.android.media.videoeditor.WaveformData;
import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.util.MediaItemUtils;
import com.htc.zeroediting.util.ViewUtils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HtcMediaVideoItem extends MediaVideoItem {

    protected static final Logger LOG = Logger.getLogger(HtcMediaVideoItem.class.getName());

    /**
     * Taken from the HtcVideoEditorImpl in the constructor; used for every type mapping and for
     * reading properties from the file.
     */
    private HtcMAHelperInterface mHtcMAHelper;

    public HtcMediaVideoItem(VideoEditor videoEditor, String mediaItemId,
            String filename, int renderingMode, Object userObjects) throws IOException {
        // Defaults: begin 0, end -1 for the full length, volume 100, not muted and no waveform
        // file.
        this(videoEditor,mediaItemId,filename,renderingMode,0,-1,100,false,null,userObjects);
    }

    public HtcMediaVideoItem(VideoEditor videoEditor, String mediaItemId,
            String filename, int renderingMode,
            long beginMs, long endMs, int volumePercentage,
            boolean muted, String waveformFilename,
            Object userObject) throws IOException {
        super(videoEditor,mediaItemId,filename,renderingMode,beginMs,endMs,volumePercentage,muted,waveformFilename,userObject);

        Log.d(MediaVideoItem.class.getSimpleName(), "[MTest09] MediaVideoItem New!!!");

        /* Instanciate MediaArtist NativeHelper */
        if(videoEditor instanceof HtcVideoEditorImpl)
        {
            // The validation below relies on mHtcMAHelper, which is assigned only in this branch.
            mMANativeHelper = ((HtcVideoEditorImpl)videoEditor).getNativeContext();
            /* Set caller variables */
            mVideoEditor = (HtcVideoEditorImpl) videoEditor;
            mHtcMAHelper = ((HtcVideoEditorImpl)videoEditor).getHtcMAHelperContent();
        }

        final MediaArtistNativeHelper.Properties properties;
        try {
            // Any failure to read properties becomes an IllegalArgumentException carrying the file
            // name.
            properties = getProperties(filename);
        } catch (Exception ex) {
            throw new IllegalArgumentException(
                    ex.getMessage() + " : " + filename);
        }

        final VideoEditorProfile veProfile = VideoEditorProfile.get();
        if (veProfile == null) {
            throw new RuntimeException("Can't get the video editor profile");
        }
        final int maxWidth = veProfile.maxInputVideoFrameWidth;
        final int maxHeight = veProfile.maxInputVideoFrameHeight;

        // A video is rejected only if it exceeds the limit in both orientations; with a 1920x1080
        // limit, a 1080x1920 video passes because its swapped sides fit.
        if (((properties.width > maxWidth) || (properties.height > maxHeight))
                && ((properties.height > maxWidth) || (properties.width > maxHeight))) {
            throw new IllegalArgumentException(
                    "Unsupported import resolution. Supported maximum width:"
                            + maxWidth
                            + " height:" + maxHeight
                            + ", current width:" + properties.width
                            + " height:" + properties.height);
        }

        if (!properties.profileSupported) {
            throw new IllegalArgumentException(
                    "Unsupported video profile " + properties.profile);
        }

        if (!properties.levelSupported) {
            throw new IllegalArgumentException(
                    "Unsupported video level " + properties.level);
        }

        // File type and video codec are mapped by the helper, and only the listed mapped values
        // are accepted; anything else throws.
        switch (mHtcMAHelper.getFileType(properties.fileType)) {
            case 0:
            case 1:
            case 10:
                break;

            default:
                throw new IllegalArgumentException("Unsupported Input File Type");
        }

        switch (mHtcMAHelper.getVideoCodecType(properties.videoFormat)) {
            case 1:
            case 2:
            case 3:
                break;

            default:
                throw new IllegalArgumentException(
                        "Unsupported Video Codec Format in Input File");
        }

        /* Initialize all properties */
        mWidth = properties.width;
        // Fields are copied only after every check has passed.
        mHeight = properties.height;
        mAspectRatio = mHtcMAHelper.getAspectRatio(properties.width, properties.height);
        mFileType = mHtcMAHelper.getFileType(properties.fileType);
        mVideoType = mHtcMAHelper.getVideoCodecType(properties.videoFormat);
        mVideoProfile = properties.profile;
        mVideoLevel = properties.level;
        mDurationMs = properties.videoDuration;
        mVideoBitrate = properties.videoBitrate;
        mAudioBitrate = properties.audioBitrate;
        // The average frame rate is truncated, so 29.97 becomes 29.
        mFps = (int)properties.averageFrameRate;
        mAudioType = mHtcMAHelper.getAudioCodecType(properties.audioFormat);
        mAudioChannels = properties.audioChannels;
        mAudioSamplingFrequency = properties.audioSamplingFrequency;
        mBeginBoundaryTimeMs = beginMs;
        // An end of -1 means the whole clip: with a 12000 ms duration, the end boundary becomes
        // 12000.
        mEndBoundaryTimeMs = (endMs==-1) ? mDurationMs : endMs;
        mVolumePercentage = volumePercentage;
        mMuted = muted;
        mAudioWaveformFilename = waveformFilename;
        if (waveformFilename != null) {
            // Held through a SoftReference, so the garbage collector may clear the waveform under
            // memory pressure.
            mWaveformData = new SoftReference<WaveformData>(new WaveformData(waveformFilename));
        } else {
            mWaveformData = null;
        }
        mVideoRotationDegree = properties.videoRotation;
    }

    private LocalImageVideoAssetsLoader.FeedItem getFeedItem() {
        if (mUserObjects.length >= 1 && mUserObjects[0] instanceof LocalImageVideoAssetsLoader.FeedItem) {
            return ((LocalImageVideoAssetsLoader.FeedItem) mUserObjects[0]);
        }

        return null;
    }

    /**
     *
     * @inheritDoc
     */
    @Override
    public MediaArtistNativeHelper.Properties getProperties(String fileName) throws Exception {
        // Start time for the query-time log, which is written only when the properties are not
        // cached.
        double s = ViewUtils.getSeconds();
        MediaArtistNativeHelper.Properties prop = null;

        // Use cached properties when they were passed as user object
        if(mUserObjects.length >= 1 && mUserObjects[0] instanceof MediaArtistNativeHelper.Properties) {
            prop = (MediaArtistNativeHelper.Properties) mUserObjects[0];
        }
        else {
            try {
                if(getFeedItem() != null) {
                    LocalImageVideoAssetsLoader.FeedItem item = getFeedItem();
                    // A feed item with a known size supplies size and duration directly; its
                    // duration is in seconds and is rounded to milliseconds, so 12.3456 becomes
                    // 12346, and rotation is set to 0 on this path.
                    if(item.getSize().x > 0 && item.getSize().y > 0) {
                        int duration = (int) Math.round(item.getDuration() * 1000.0);
                        prop = new MediaArtistNativeHelper.Properties();

                        /* Determine file type */
                        MediaItemUtils.queryVideoFileType(item.getMimeType(), prop);

                        prop.audioDuration = duration;
                        prop.duration = duration;
                        prop.videoDuration = duration;
                        prop.width = item.getSize().x;
                        prop.height = item.getSize().y;
                        prop.videoRotation = 0;
                    }
                    else {
                        LOG.log(Level.INFO,"[Zoe debug2] database width = " + item.getSize().x + " height = " + item.getSize().y);

                        // Without a cached size, the helper reads the file, given the feed item's
                        // MIME type.
                        prop = mHtcMAHelper.getMediaProperties(fileName, item.getMimeType());
                    }
                    LOG.log(Level.INFO,"[Zoe debug2] property width = " + prop.width + " height = " + prop.height);
                }
                else {
                    prop = mHtcMAHelper.getMediaProperties(fileName,null);
                }
            } catch (Exception e) {
                LOG.log(Level.INFO, null, e);
                throw e;
            }
            double d = ViewUtils.getSeconds() - s;
            LOG.log(Level.INFO, "Spend " + d + " seconds to query video properties");
        }
        // On every path, cached Properties included, videoDuration is overwritten with the overall
        // duration, which the constructor stores as mDurationMs.
        prop.videoDuration = prop.duration;
        return prop;
    }


    /**
     * Set the audio volume in percentage of this media item. The volume value
     * is set as percentage of volume value.
     *
     * @param volumePercent Percentage of the volume to apply.
     *             valid range is from 0 to 100.
     *             0 means silence and 100 means no volume reduction or amplification
     *
     * @throws IllegalArgumentException if volume percentage is out of range
    */
    @Override
    public void setVolume(int volumePercent) {
        if ((volumePercent < 0) || (volumePercent > 100)) {
            throw new IllegalArgumentException("Invalid volume");
        }

        mVolumePercentage = volumePercent;
    }

    /**
     * Sets whether or not the embedded audio track is muted. If the embedded
     * audio track is disabled, the output video file will not contain an audio
     * track. A rendering will be required before the result is fully updated.
     *
     * @param muted true if the embedded audio track is to be muted. otherwise
     *            is set false.
     *
     */
    @Override
    public void setMute(boolean muted) {
        mMuted = muted;
    }

    @Override
    public void setExtractBoundaries(long beginMs, long endMs) {
        // Checks run in this order: begin or end past the duration, then begin not before end
        // (skipped when end is -1), then negative values, with -1 allowed as end; with a 10000 ms
        // duration, begin 2000 and end 1500 fails the third check.
        if (beginMs > mDurationMs) {
            throw new IllegalArgumentException(
                    "setExtractBoundaries: Invalid start time");
        }

        if (endMs > mDurationMs) {
            throw new IllegalArgumentException(
                    "setExtractBoundaries: Invalid end time");
        }

        if ((endMs != -1) && (beginMs >= endMs)) {
            throw new IllegalArgumentException(
                    "setExtractBoundaries: Start time is greater than end time");
        }

        if ((beginMs < 0) || ((endMs != -1) && (endMs < 0))) {
            throw new IllegalArgumentException(
                    "setExtractBoundaries: Start time or end time is negative");
        }

        mBeginBoundaryTimeMs = beginMs;
        mEndBoundaryTimeMs = endMs;
        // Transitions are adjusted only after the new boundaries are stored, and the editor's
        // timeline duration is recomputed last.
        adjustTransitions();

        // Update the timeline duration
        mVideoEditor.updateTimelineDuration();
    }

    @Override
    public MediaArtistNativeHelper.ClipSettings getVideoClipProperties() {
        final MediaArtistNativeHelper.ClipSettings clipSettings = new MediaArtistNativeHelper.ClipSettings();

        // The original file serves as both clip and original path, the cut range comes from the
        // extract boundaries, and preview and export use the native video size.
        clipSettings.clipPath = getFilename();
        clipSettings.clipOriginalPath = getFilename();
        clipSettings.clipPosition = getClipPosition();
        clipSettings.clipLayoutId = getClipLayoutId();
        clipSettings.fileType = mHtcMAHelper.getMediaItemFileType(getFileType());
        clipSettings.beginCutTime = (int)getBoundaryBeginTime();
        clipSettings.endCutTime = (int)getBoundaryEndTime();
        clipSettings.mediaRendering = mHtcMAHelper.getMediaItemRenderingMode(getRenderingMode());
        clipSettings.rotationDegree = mVideoRotationDegree;
        clipSettings.previewWidth = getWidth();
        clipSettings.previewHeight = getHeight();
        clipSettings.exportWidth = getWidth();
        clipSettings.exportHeight = getHeight();

        return clipSettings;
    }
}
