// Stand-in for the platform video editor (com.android.media.videoeditor): the bridge to the native
// media engine. No native engine is here: settings are kept, and playing or exporting through this
// bridge reports an error (the app plays through its own video engine).
package com.android.media.videoeditor;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.view.Surface;
import android.view.TextureView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class MediaArtistNativeHelper {
    /** Error reported when playing or exporting is asked of the absent native engine. */
    public static final int ERR_NO_ENGINE = 500;

    public static class Properties {
        public String Id;
        public int fileType;
        public int videoFormat;
        public int audioFormat;
        public int duration;
        public int videoBitrate;
        public int audioBitrate;
        public int videoDuration;
        public int audioDuration;
        public int width;
        public int height;
        public float averageFrameRate;
        public int profile;
        public int level;
        public boolean profileSupported = true;
        public boolean levelSupported = true;
        public int audioChannels;
        public int audioSamplingFrequency;
        public int audioVolumeValue;
        public int videoRotation;
    }

    public static class ClipSettings {
        public String clipPath;
        public String clipDecodedPath;
        public String clipOriginalPath;
        public int fileType;
        public int beginCutTime;
        public int endCutTime;
        public int mediaRendering;
        public int rotationDegree;
        public int clipPosition;
        public int clipLayoutId;
        public int previewWidth;
        public int previewHeight;
        public int exportWidth;
        public int exportHeight;
        public int rgbWidth;
        public int rgbHeight;
    }

    public static class TransitionSettings {
        public int duration;
        public int videoTransitionType;
        public int audioTransitionType;
    }

    public static class EffectSettings {
        public int startTime;
        public int duration;
    }

    public static class BackgroundMusicSettings {
        public String file;
        public int fileType;
        public long insertionTime;
        public int volumePercent;
        public long beginLoop;
        public long endLoop;
        public boolean enableDucking;
        public int duckingThreshold;
        public int lowVolume;
        public boolean isLooping;
    }

    public static class AudioSettings {
        public String pFile;
        public String Id;
        public boolean bRemoveOriginal;
        public int channels;
        public int Fs;
        public int ExtendedFs;
        public long startMs;
        public long beginCutTime;
        public long endCutTime;
        public int fileType;
        public int volume;
        public boolean loop;
        public int ducking_threshold;
        public int ducking_lowVolume;
        public boolean bInDucking_enable;
        public boolean bAudioEffect;
        public String pcmFilePath;
    }

    public static class PreviewClipProperties {
        public Properties[] clipProperties;
    }

    public static class EditSettings {
        public ClipSettings[] clipSettingsArray;
        public TransitionSettings[] transitionSettingsArray;
        public EffectSettings[] effectSettingsArray;
        public int videoFrameRate;
        public String outputFile;
        public int videoFrameSize;
        public int videoFormat;
        public int videoProfile;
        public int videoLevel;
        public int audioFormat;
        public int audioSamplingFreq;
        public int maxFileSize;
        public int audioChannels;
        public int videoBitrate;
        public int audioBitrate;
        public BackgroundMusicSettings backgroundMusicSettings;
        public int primaryTrackVolume;
    }

    protected final String mProjectPath;
    protected final Semaphore mLock;
    protected final VideoEditor mVideoEditor;
    protected final Map<String, String> mParameters = new HashMap<String, String>();

    protected EditSettings mPreviewEditSettings;
    protected PreviewClipProperties mClipProperties;
    protected AudioSettings mAudioSettings;
    protected AudioTrack mAudioTrack;
    protected String mAudioTrackPCMFilePath;
    protected boolean mRegenerateAudio = true;
    protected boolean mInvalidatePreviewArray = true;
    protected boolean mErrorFlagSet;
    protected int mTotalClips;
    protected int mProcessingState;
    protected Object mProcessingObject;
    protected int mProgressToApp;
    protected VideoEditor.MediaProcessingProgressListener mMediaProcessingProgressListener;
    protected VideoEditor.PreviewProgressListener mPreviewProgressListener;
    protected long mPreviewProgress;
    protected boolean mIsFirstProgress;
    protected String mExportFilename;
    protected String mOutputFilename;
    protected int mExportVideoCodec = 2;
    protected int mExportAudioCodec = 2;

    public MediaArtistNativeHelper(String projectPath, Semaphore lock, VideoEditor veObj) {
        mProjectPath = projectPath;
        mLock = lock;
        mVideoEditor = veObj;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    /* Mappings between the editor's constants and the engine's: the same values here. */
    public static int getAspectRatio(int width, int height) {
        double ratio = height == 0 ? 0 : (double) width / height;
        if (Math.abs(ratio - 16.0 / 9) < 0.05) return MediaProperties.ASPECT_RATIO_16_9;
        if (Math.abs(ratio - 4.0 / 3) < 0.05) return MediaProperties.ASPECT_RATIO_4_3;
        if (Math.abs(ratio - 3.0 / 2) < 0.05) return MediaProperties.ASPECT_RATIO_3_2;
        if (Math.abs(ratio - 5.0 / 3) < 0.05) return MediaProperties.ASPECT_RATIO_5_3;
        if (Math.abs(ratio - 11.0 / 9) < 0.05) return MediaProperties.ASPECT_RATIO_11_9;
        return MediaProperties.ASPECT_RATIO_UNDEFINED;
    }

    public static int getMediaItemRenderingMode(int renderingMode) {
        return renderingMode;
    }

    public static int getAudioCodecType(int codecType) {
        return codecType;
    }

    public static int getVideoCodecType(int codecType) {
        return codecType;
    }

    public static int getMediaItemFileType(int fileType) {
        return fileType;
    }

    public int getFileType(int fileType) {
        return fileType;
    }

    /** Reads a media file's properties with the platform's metadata retriever. */
    public Properties getMediaProperties(String file) throws Exception {
        // The library reads these through its native engine, with formats, bitrates and frame rate
        // too; here only width, height, duration (copied to both track durations) and rotation are
        // set, and a missing or unreadable value gives 0.
        Properties p = new Properties();
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(file);
            p.width = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            p.height = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            p.duration = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            p.videoDuration = p.duration;
            p.audioDuration = p.duration;
            p.videoRotation = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } finally {
            r.release();
        }
        return p;
    }

    private static int parse(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int findVideoResolution(int aspectRatio, int height) {
        // Returns the height as given, where the library maps aspect ratio and height to its
        // engine's frame size code.
        return height;
    }

    public void nativeSetParameter(String key, String value) {
        mParameters.put(key, value);
    }

    public void invalidatePcmFile() {
        mAudioTrackPCMFilePath = null;
    }

    public void setAudioflag(boolean flag) {
        mRegenerateAudio = flag;
    }

    public boolean getAudioflag() {
        return mRegenerateAudio;
    }

    public void setGeneratePreview(boolean isRequired) {
        mInvalidatePreviewArray = isRequired;
    }

    public void setExportQuality(int exportQuality) {
        nativeSetParameter("export-quality", Integer.toString(exportQuality));
    }

    public void setProjectName(String name) {
        nativeSetProjectName(name);
    }

    protected void populateBackgroundMusicProperties(List<AudioTrack> mediaBGMList) {
        // Only picks the single track, or null for none or several; the library also fills the
        // audio settings from that track.
        mAudioTrack = mediaBGMList.size() == 1 ? mediaBGMList.get(0) : null;
    }

    protected int populateMediaItemProperties(MediaItem m, int index, int maxHeight) {
        // Only keeps the running maximum height (720 and an item of 1080 give 1080); the library
        // also fills the item's clip settings here.
        return Math.max(maxHeight, m.getHeight());
    }

    /**
     * Empty, as are adjustVolume and adjustMediaItemBoundary below, where the library fixes odd
     * image sizes, sets each clip's volume and adjusts cut times at clip boundaries.
     */
    protected void checkOddSizeImage(MediaItem m, PreviewClipProperties clipProperties, int index) {
    }

    protected void adjustVolume(MediaItem m, PreviewClipProperties clipProperties, int index) {
    }

    protected void adjustMediaItemBoundary(ClipSettings clipSettings, Properties clipProperties, MediaItem m) {
    }

    public void previewStoryBoard(List<MediaItem> mediaItemsList, List<Transition> mediaTransitionList,
            List<AudioTrack> mediaBGMList, VideoEditor.MediaProcessingProgressListener listener) {
        // Builds nothing and sends the listener no progress, only marking the preview as current,
        // where the library assembles the engine's settings.
        mInvalidatePreviewArray = false;
    }

    public void doPreview(Surface surface, long fromMs, long toMs, boolean loop, int callbackAfterFrameCount,
            VideoEditor.PreviewProgressListener listener) {
        mPreviewProgressListener = listener;
        // This reports ERR_NO_ENGINE through onError on the calling thread before doPreview
        // returns; the library's engine reports as playback goes.
        nativeStartPreview(surface, fromMs, toMs, callbackAfterFrameCount, loop);
    }

    public void doPreviewExport(String filePath, String projectDir, int height, int bitrate, List<MediaItem> mediaItemsList,
            List<Transition> mediaTransitionList, List<AudioTrack> mediaBGMList, VideoEditor.PreviewProgressListener listener) {
        mPreviewProgressListener = listener;
        // The settings are null unless nativePopulateSettings stored some, and generateClip
        // ignores them anyway.
        generateClip(mPreviewEditSettings);
    }

    public long stopPreview() {
        // Stops nothing and returns the last time given to nativeSeekTo, or 0; the library stops
        // its engine.
        return mPreviewProgress;
    }

    public long pausePreview(boolean keepFrame) {
        return mPreviewProgress;
    }

    public void releaseNativeHelper() {
        mParameters.clear();
    }

    public void setParsingResult(List<?> result) {
    }

    /** Called with the engine's progress; forwards it to the preview listener. */
    protected void onPreviewProgressUpdate(int progress, boolean isFinished, boolean updateOverlay, String filename,
            int renderingMode, int error) {
        if (mPreviewProgressListener == null) {
            return;
        }
        if (error != 0) {
            mPreviewProgressListener.onError(mVideoEditor, error);
        } else if (isFinished) {
            mPreviewProgressListener.onStop(mVideoEditor);
        } else {
            mPreviewProgressListener.onProgress(mVideoEditor, progress, null);
        }
    }

    /* The native engine's entry points. */
    protected void nativePopulateSettings(EditSettings editSettings, PreviewClipProperties clipProperties, AudioSettings audioSettings) {
        mPreviewEditSettings = editSettings;
        mClipProperties = clipProperties;
        mAudioSettings = audioSettings;
    }

    protected int generateClip(EditSettings editSettings) {
        onPreviewProgressUpdate(0, false, false, null, 0, ERR_NO_ENGINE);
        return ERR_NO_ENGINE;
    }

    protected void nativeStartPreview(Surface surface, long fromMs, long toMs, int callbackAfterFrameCount, boolean loop) {
        onPreviewProgressUpdate(0, false, false, null, 0, ERR_NO_ENGINE);
    }

    protected void nativeStartPreviewEx(SurfaceTexture surface, long fromMs, long toMs, int callbackAfterFrameCount, boolean loop) {
        onPreviewProgressUpdate(0, false, false, null, 0, ERR_NO_ENGINE);
    }

    protected void nativeStartPreviewEx(TextureView view, long fromMs, long toMs, int callbackAfterFrameCount, boolean loop) {
        onPreviewProgressUpdate(0, false, false, null, 0, ERR_NO_ENGINE);
    }

    protected void nativeStartPreviewPlayback() {
    }

    protected void nativeSeekTo(long timeMs) {
        mPreviewProgress = timeMs;
    }

    protected void nativeSetAccount(String account) {
        nativeSetParameter("account", account);
    }

    protected void nativeSlowExporting(int speed) {
        nativeSetParameter("export-speed", Integer.toString(speed));
    }

    protected void nativeSetProjectName(String name) {
        nativeSetParameter("project-name", name);
    }

    protected void nativeSetNewDate(String date) {
        nativeSetParameter("date", date);
    }

    protected void nativeBringBitmapFramework(int index, Bitmap bitmap, int x, int y) {
    }

    protected void nativeSetFontMarginSacleRate(float rate) {
    }

    protected void nativeSetDisplayResolution(int width, int height) {
    }

    protected void nativeAppendScripts(List<?> scripts) {
    }

    protected void nativeAppendClipSettings(ClipSettings[] clipSettings, Properties[] properties) {
    }

    protected void nativeSetClipSettingAppendCompleted() {
    }
}
