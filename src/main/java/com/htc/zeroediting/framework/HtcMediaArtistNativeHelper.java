/*
 * Builds the preview and export settings for a storyboard of media items plus at most one
 * background music track, and passes editor options to native calls. When mInvalidatePreviewArray
 * is set, previewStoryBoard rebuilds mPreviewEditSettings and mClipProperties item by item, then
 * adds the music settings and clears the flag. doPreview, preDoPreviewEx and doPreviewExport hand
 * those settings to native code, and each throws IllegalStateException while the flag is still
 * set. appendMediaItems takes a separate incremental path: it builds settings per item and sends
 * them in one nativeAppendClipSettings call. Native preview callbacks return through
 * onPreviewProgressUpdate, which routes them to the stored listener and editor.
 */
package com.htc.zeroediting.framework;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.MediaArtistNativeHelper;
import com.android.media.videoeditor.MediaImageItem;
import com.android.media.videoeditor.MediaItem;
import com.android.media.videoeditor.MediaVideoItem;
import com.android.media.videoeditor.Transition;
import com.android.media.videoeditor.VideoEditor;
import com.htc.zeroediting.script.component.ScriptItem;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HtcMediaArtistNativeHelper extends MediaArtistNativeHelper {
    private static final String LOGTAG = "HtcMediaArtistNativeHelper";
    /**
     * java.util.logging logger; only setMpovInputSurface uses it, while the other methods log
     * through android.util.Log.
     */
    protected static final Logger LOG = Logger.getLogger(HtcMediaArtistNativeHelper.class.getName());
    private static final boolean LOG_INCREMENTAL = true;
    private static final boolean DEV_INCREMENTAL = true;

    /**
     * Integer codes for media file types, mapped by getFileTypeImpl. JPG's value 5 is the literal
     * that clip fileType fields are compared against throughout this class, and no constant has
     * the value 9.
     */
    public final class FileType {
        public static final int THREE_GPP = 0;
        public static final int MP4 = 1;
        public static final int AMR = 2;
        public static final int MP3 = 3;
        public static final int PCM = 4;
        public static final int JPG = 5;
        public static final int BMP = 6;
        public static final int GIF = 7;
        public static final int PNG = 8;
        public static final int M4V = 10;
        public static final int WMA = 11;
        public static final int UNSUPPORTED = 255;
    }
    /**
     * Largest media item height that appendMediaItems has seen. Only that method writes it, and
     * only to raise it, so the maximum carries over from one append call to the next.
     */
    private int mMaxMediaItemHeight = 0;

    /**- Constructor
     */
    public HtcMediaArtistNativeHelper(String projectPath, Semaphore lock, VideoEditor veObj) {
        // The superclass must be initialised first. After that, the native layer is told to use
        // the external app root directory as its source-file directory.
        super(projectPath, lock, veObj);
        // set source file directory
        nativeSetParameter("Source-file-directory", FileUtils.getExternalAppRootDir().getAbsolutePath());
    }

    /**- Returns the path of the background music PCM file
     */
    public static final String getAudioPCMFilePath(String filename) {
        String pcmDirectory = null;
        // The checked exceptions from FileUtils are wrapped in RuntimeException, so callers such
        // as populateBackgroundMusicProperties receive an unchecked failure.
        try {
            pcmDirectory = FileUtils.getResourcesRootDir().getAbsolutePath() + File.separator + "music" + File.separator;
        }
        catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The result is a fixed file name inside the "music" folder under the resources root,
        // built with the platform separator.
        final String pcmFilePath = pcmDirectory +  "music_family.pcm";

        Log.d("HtcNativeHelper", "[MTest09] pcmFilePath = " +pcmFilePath);
        return pcmFilePath;
    }

    /**- Clears the cached PCM file path
    */
    @Override
    public void invalidatePcmFile() {
        Log.d("HtcNativeHelper", "[MTest09] invalidatePcmFile++");
        // Only the cached path is cleared. The next populateBackgroundMusicProperties call with a
        // track sets it again.
        if (mAudioTrackPCMFilePath != null) {
            mAudioTrackPCMFilePath = null;
        }
    }

    /**- Audio is never regenerated; the flag is ignored
     * @param flag
     */
    @Override
    public void setAudioflag(boolean flag) {
        // mRegenerateAudio is forced to false whatever flag is passed. previewStoryBoard calls
        // this with false after it has set up the music.
        mRegenerateAudio = false;
    }

    /**- Populates the background music properties
     * @param mediaBGMList
     */
    @Override
    protected void populateBackgroundMusicProperties(List<AudioTrack> mediaBGMList) {
        Log.d("HtcNativeHelper", "[MTest09] populateBackgroundMusicProperties++");
        // Background music is used only when the list holds exactly one track. An empty list, or
        // one with two or more tracks, leaves mAudioTrack null and takes the clearing branch
        // below.
        if (mediaBGMList.size() == 1) {
            mAudioTrack = mediaBGMList.get(0);
        }
        else {
            mAudioTrack = null;
        }

        if (mAudioTrack != null) {
            // A fresh AudioSettings and Properties are built on every call, so no values from an
            // earlier track remain.
            mAudioSettings = new AudioSettings();
            Properties mAudioProperties = new Properties();
            mAudioSettings.pFile = null;
            mAudioSettings.Id = mAudioTrack.getId();

            try {
                mAudioProperties = getMediaProperties(mAudioTrack.getFilename());
            } catch (Exception e) {
                throw new IllegalArgumentException("Unsupported file or file not found");
            }

            // The original clip audio is kept (bRemoveOriginal false) and ExtendedFs is zeroed.
            // The channel count and sampling rate come from the track file's probed properties.
            mAudioSettings.bRemoveOriginal = false;
            mAudioSettings.channels = mAudioProperties.audioChannels;
            mAudioSettings.Fs = mAudioProperties.audioSamplingFrequency;
            mAudioSettings.loop = mAudioTrack.isLooping();
            mAudioSettings.ExtendedFs = 0;
            mAudioSettings.pFile = mAudioTrack.getFilename();
            mAudioSettings.startMs = mAudioTrack.getStartTime();
            mAudioSettings.beginCutTime = mAudioTrack.getBoundaryBeginTime();
            mAudioSettings.endCutTime = mAudioTrack.getBoundaryEndTime();

            // A muted track is sent to native with volume 0. Otherwise the track's own volume is
            // used.
            if (mAudioTrack.isMuted()) {
                mAudioSettings.volume = 0;
            } else {
                mAudioSettings.volume = mAudioTrack.getVolume();
            }
            mAudioSettings.fileType = mAudioProperties.fileType;

            mAudioSettings.ducking_lowVolume = mAudioTrack.getDuckedTrackVolume();
            mAudioSettings.ducking_threshold = mAudioTrack.getDuckingThreshhold();
            mAudioSettings.bInDucking_enable = mAudioTrack.isDuckingEnabled();
            mAudioSettings.bAudioEffect = mAudioTrack.getAudioEffect();


            // The PCM path is cached in mAudioTrackPCMFilePath, which invalidatePcmFile clears.
            // The same path feeds both the native audio settings and the preview background music
            // below.
            final String musicPCMFilePath = getAudioPCMFilePath(mAudioTrack.getFilename());
            mAudioTrackPCMFilePath = musicPCMFilePath;
            Log.d("HtcNativeHelper", "[MTest09] mAudioTrackPCMFilePath = " +mAudioTrackPCMFilePath);

            mAudioSettings.pcmFilePath = mAudioTrackPCMFilePath;

            /* The preview plays the background music from the PCM file */
            mPreviewEditSettings.backgroundMusicSettings = new BackgroundMusicSettings();
            mPreviewEditSettings.backgroundMusicSettings.file = mAudioTrackPCMFilePath;
            mPreviewEditSettings.backgroundMusicSettings.fileType = mAudioProperties.fileType;
            mPreviewEditSettings.backgroundMusicSettings.insertionTime = mAudioTrack.getStartTime();
            mPreviewEditSettings.backgroundMusicSettings.volumePercent = mAudioTrack.getVolume();
            mPreviewEditSettings.backgroundMusicSettings.beginLoop = mAudioTrack.getBoundaryBeginTime();
            mPreviewEditSettings.backgroundMusicSettings.endLoop = mAudioTrack.getBoundaryEndTime();
            mPreviewEditSettings.backgroundMusicSettings.enableDucking = mAudioTrack.isDuckingEnabled();
            mPreviewEditSettings.backgroundMusicSettings.duckingThreshold = mAudioTrack.getDuckingThreshhold();
            mPreviewEditSettings.backgroundMusicSettings.lowVolume = mAudioTrack.getDuckedTrackVolume();
            mPreviewEditSettings.backgroundMusicSettings.isLooping = mAudioTrack.isLooping();
            // The primary (clip) track volume is fixed at 100 whenever background music is
            // present.
            mPreviewEditSettings.primaryTrackVolume = 100;

            // processing state: audio PCM
            mProcessingState = 1;
            // The processing state is set to 1 and the track becomes the processing object.
            // previewStoryBoard resets the state to 0 once the storyboard is complete.
            mProcessingObject = mAudioTrack;
        }
        else {
            // With no usable track, all three fields are cleared, so later native calls receive no
            // background music settings.
            mAudioSettings = null;
            mPreviewEditSettings.backgroundMusicSettings = null;
            mAudioTrackPCMFilePath = null;
        }
    }

    /** - MediaItem properties
     * @param m
     * @param index
     * @param maxHeight
     * @return the largest height seen so far
     */
    @Override
    protected int populateMediaItemProperties(MediaItem m, int index, int maxHeight) {
        Log.d("HtcNativeHelper", "[MTest09] populateMediaItemProperties++");
        // The blank ClipSettings stays in place only for items that are neither video nor image.
        // Video uses its own height and image its scaled height, and the returned value is the
        // larger of that and maxHeight. Example: maxHeight 720 with a 1080-high video returns
        // 1080.
        mPreviewEditSettings.clipSettingsArray[index] = new ClipSettings();
        if (m instanceof MediaVideoItem) {
            mPreviewEditSettings.clipSettingsArray[index] = ((MediaVideoItem) m).getVideoClipProperties();
            if (((MediaVideoItem) m).getHeight() > maxHeight) {
                maxHeight = ((MediaVideoItem) m).getHeight();
            }
        }
        else if (m instanceof MediaImageItem) {
            mPreviewEditSettings.clipSettingsArray[index] = ((MediaImageItem) m).getImageClipProperties();
            if (((MediaImageItem) m).getScaledHeight() > maxHeight) {
                maxHeight = ((MediaImageItem) m).getScaledHeight();
            }
        }
        
        // file type 5: JPEG
        if (mPreviewEditSettings.clipSettingsArray[index].fileType == 5) {
            mPreviewEditSettings.clipSettingsArray[index].clipDecodedPath
                    = ((MediaImageItem) m).getDecodedImageFileName();
            mPreviewEditSettings.clipSettingsArray[index].clipOriginalPath
                    = ((MediaImageItem) m).getOriginalImageFileName();
        }
        return maxHeight;
    }

    /** - Need check the file width and height will be (x%2=0) or not.
     * @param m
     * @param clipProperties
     * @param index - If width or height is odd and the mediaitem is image, need modify to even.
     */
    @Override
    protected void checkOddSizeImage(MediaItem m,PreviewClipProperties clipProperties, int index) {
        // Reads and writes the mClipProperties field at the given index, rounding odd sizes down
        // to even. Example: 1281x721 becomes 1280x720, while a width or height of 1 stays 1
        // because of the greater-than-1 guard.
        if (m instanceof MediaImageItem) {
            int width = mClipProperties.clipProperties[index].width;
            int height = mClipProperties.clipProperties[index].height;
            if (width > 1 && width%2 !=0) {
                width = width -1;
            }
            if (height > 1 && height%2 !=0) {
                height = height -1;
            }
            mClipProperties.clipProperties[index].width = width;
            mClipProperties.clipProperties[index].height = height;
        }
    }

    /**- Builds the preview settings for the media items and the background music
     * @param mediaItemsList
     * @param mediaTransitionList
     * @param mediaBGMList
     * @param listener
     */
    @Override
    public void previewStoryBoard(List<MediaItem> mediaItemsList,
            List<Transition> mediaTransitionList, List<AudioTrack> mediaBGMList,
            VideoEditor.MediaProcessingProgressListener listener) {
        Log.d("HtcNativeHelper", "[MTest09] previewStoryBoard++");
        // The settings are rebuilt only when they have been marked invalid. Otherwise the previous
        // mPreviewEditSettings and mClipProperties are kept and the call does nothing.
        if (mInvalidatePreviewArray) {
            int previewIndex = 0;
            int totalEffects = 0;
            int maxHeight = 0;
            // New settings objects replace the old ones, so the array sizes always match the
            // current item list.
            mPreviewEditSettings = new EditSettings();
            mClipProperties = new PreviewClipProperties();

            /* Create the list of input clips to native */
            mTotalClips = 0;
            // The clip and property arrays are sized to the item count, and the effects array has
            // zero length.
            mTotalClips = mediaItemsList.size();
            /* Initialize the EditSettings Items Array */
            mPreviewEditSettings.clipSettingsArray = new ClipSettings[mTotalClips];
            /* Initialize the Effects Array - no effects are used */
            mPreviewEditSettings.effectSettingsArray = new EffectSettings[totalEffects];
            mClipProperties.clipProperties = new Properties[mTotalClips];

            /* This is used to set the progress to app handler.*/
            mMediaProcessingProgressListener = listener;
            mProgressToApp = 0;

            if (mTotalClips > 0) {
                for (int i = 0; i < mTotalClips; i++) {
                    final MediaItem lMediaItem = mediaItemsList.get(i);
                    int beginTime = 0;
                    int endTime = 0;
                    if (lMediaItem instanceof MediaVideoItem) {
                        beginTime = (int)((MediaVideoItem)lMediaItem).getBoundaryBeginTime();
                        endTime = (int)((MediaVideoItem)lMediaItem).getBoundaryEndTime();
                    }
                    else if (lMediaItem instanceof MediaImageItem) { // only calc. duration for image
                        endTime = (int)((MediaImageItem)lMediaItem).getTimelineDuration();
                    }
                    // Fills clipSettingsArray at previewIndex and folds this item's height into
                    // the running maximum used for the frame size.
                    maxHeight = populateMediaItemProperties(lMediaItem, previewIndex, maxHeight);
                    /* Get the clip properties of the media item */
                    if (lMediaItem instanceof MediaImageItem) {
                        try {
                            mClipProperties.clipProperties[previewIndex] = ((HtcMediaImageItem)lMediaItem).getProperties(
                                    ((MediaImageItem) lMediaItem).getOriginalImageFileName());
                        } catch (Exception e) {
                            throw new IllegalArgumentException("Unsupported file or file not found");
                        }
                        mClipProperties.clipProperties[previewIndex].width
                                = ((MediaImageItem) lMediaItem).getScaledWidth();
                        mClipProperties.clipProperties[previewIndex].height
                                = ((MediaImageItem) lMediaItem).getScaledHeight();
                    } else {
                        try {
                            mClipProperties.clipProperties[previewIndex] =
                                lMediaItem.getProperties(lMediaItem.getFilename());
                        } catch (Exception e) {
                            throw new IllegalArgumentException("Unsupported file or file not found");
                        }
                    }
                    // The order matters here. The Id is set after the properties object exists,
                    // and checkOddSizeImage runs after the scaled size is written so that it
                    // rounds those values. Volume and boundary adjustment then use the settings
                    // and properties at the same index.
                    mClipProperties.clipProperties[previewIndex].Id = lMediaItem.getId();
                    checkOddSizeImage(lMediaItem, mClipProperties,previewIndex);
                    /* Set the clip volume and adjust the media item boundaries */
                    adjustVolume(lMediaItem, mClipProperties,previewIndex);
                    adjustMediaItemBoundary(mPreviewEditSettings.clipSettingsArray[previewIndex],
                            mClipProperties.clipProperties[previewIndex], lMediaItem);
                    // previewIndex advances in step with i, so both arrays stay aligned with the
                    // item list.
                    previewIndex++;
                }

                // mErrorFlagSet may have been raised during the loop. In that case the resolution
                // and music steps are skipped and the settings remain marked invalid.
                if (!mErrorFlagSet) {
                    // The preview frame size comes from the editor's aspect ratio and the tallest
                    // item found in the loop.
                    mPreviewEditSettings.videoFrameSize = findVideoResolution(
                            mVideoEditor.getAspectRatio(), maxHeight);
                    populateBackgroundMusicProperties(mediaBGMList);
                    // Each catch block only logs and rethrows the same exception.
                    try {
                        setAudioflag(false);
                    } catch (IllegalArgumentException ex) {
                        Log.e("MediaArtistNativeHelper", ex.toString());
                        throw ex;
                    } catch (IllegalStateException ex) {
                        Log.e("MediaArtistNativeHelper", ex.toString());
                        throw ex;
                    } catch (RuntimeException ex) {
                        Log.e("MediaArtistNativeHelper", ex.toString());
                        throw ex;
                    }
                    // Clearing the flag is what allows doPreview, preDoPreviewEx and
                    // doPreviewExport to proceed. It happens only for a non-empty list with no
                    // error; an empty list leaves the flag set, so a later doPreview throws
                    // IllegalStateException.
                    mInvalidatePreviewArray = false;
                    // processing state: none
                    mProcessingState = 0;
                }
            }
            // The error flag is reset before throwing, so the next call starts without a stale
            // error.
            if (mErrorFlagSet) {
                mErrorFlagSet = false;
                throw new RuntimeException("preview generation cannot be completed");
            }
        }
    }

    /**- Starts the preview on the given surface
     * @param surface
     * @param fromMs
     * @param toMs
     * @param loop
     * @param callbackAfterFrameCount
     * @param listener
     */
    @Override
    public void doPreview(Surface surface, long fromMs, long toMs, boolean loop,
            int callbackAfterFrameCount, VideoEditor.PreviewProgressListener listener) {
        Log.d("MediaArtistNativeHelper", "[robin] doPreview(): fromMs=" + fromMs);
        // The progress state is set before the validity check. mIsFirstProgress lets
        // onPreviewProgressUpdate fire onStart once per preview.
        mPreviewProgress = fromMs;
        mIsFirstProgress = true;
        mPreviewProgressListener = listener;
        // The preview cannot start until previewStoryBoard has completed and cleared the invalid
        // flag.
        if (mInvalidatePreviewArray) {
            throw new IllegalStateException("generatePreview is in progress");
        }
        try {
            // JPEG clips are switched to their decoded image path before the settings go to native
            // code.
            for (int clipCnt = 0; clipCnt < mPreviewEditSettings.clipSettingsArray.length; clipCnt++) {
                if (mPreviewEditSettings.clipSettingsArray[clipCnt].fileType
                        == 5) {
                    mPreviewEditSettings.clipSettingsArray[clipCnt].clipPath =
                            mPreviewEditSettings.clipSettingsArray[clipCnt].clipDecodedPath;
                }
            }
            // Native code must receive the settings before the preview starts on the given
            // Surface.
            nativePopulateSettings(mPreviewEditSettings, mClipProperties, mAudioSettings);
            nativeStartPreview(surface, fromMs, toMs,callbackAfterFrameCount, loop);
        } catch (IllegalArgumentException ex) {
            Log.e("MediaArtistNativeHelper", "Illegal argument exception in nativeStartPreview");
            throw ex;
        } catch (IllegalStateException ex) {
            Log.e("MediaArtistNativeHelper", "Illegal state exception in nativeStartPreview");
            throw ex;
        } catch (RuntimeException ex) {
            Log.e("MediaArtistNativeHelper", "Runtime exception in nativeStartPreview");
            throw ex;
        }
    }

    /**
     * Does the same preparation as doPreview (listener, progress, JPEG paths, native settings) but
     * does not start playback. Both doPreviewEx overloads call it first.
     */
    public void preDoPreviewEx(long fromMs, long toMs, boolean loop,
            int callbackAfterFrameCount, VideoEditor.PreviewProgressListener listener) {
        mPreviewProgress = fromMs;
        mIsFirstProgress = true;
        mPreviewProgressListener = listener;

        if (mInvalidatePreviewArray) {
            throw new IllegalStateException("generatePreview is in progress");
        }
        try {
            for (int clipCnt = 0; clipCnt < mPreviewEditSettings.clipSettingsArray.length; clipCnt++) {
                if (mPreviewEditSettings.clipSettingsArray[clipCnt].fileType
                        == 5) {
                    mPreviewEditSettings.clipSettingsArray[clipCnt].clipPath =
                            mPreviewEditSettings.clipSettingsArray[clipCnt].clipDecodedPath;
                }
            }
            nativePopulateSettings(mPreviewEditSettings, mClipProperties, mAudioSettings);
        } catch (IllegalArgumentException ex) {
            Log.e("MediaArtistNativeHelper", "Illegal argument exception in nativeStartPreview");
            throw ex;
        } catch (IllegalStateException ex) {
            Log.e("MediaArtistNativeHelper", "Illegal state exception in nativeStartPreview");
            throw ex;
        } catch (RuntimeException ex) {
            Log.e("MediaArtistNativeHelper", "Runtime exception in nativeStartPreview");
            throw ex;
        }
    }

    /**
     * Prepares the settings through preDoPreviewEx, then starts the native preview on a
     * SurfaceTexture.
     */
    public void doPreviewEx(SurfaceTexture surfaceTexture, long fromMs, long toMs, boolean loop,
            int callbackAfterFrameCount, VideoEditor.PreviewProgressListener listener) {

        preDoPreviewEx(fromMs, toMs, loop, callbackAfterFrameCount, listener);
        nativeStartPreviewEx(surfaceTexture, fromMs, toMs,callbackAfterFrameCount, loop);
    }
    
    /**
     * Same sequence as the SurfaceTexture overload, but the native preview targets a TextureView.
     */
    public void doPreviewEx(TextureView textureView, long fromMs, long toMs, boolean loop,
            int callbackAfterFrameCount, VideoEditor.PreviewProgressListener listener) {

        preDoPreviewEx(fromMs, toMs, loop, callbackAfterFrameCount, listener);
        nativeStartPreviewEx(textureView, fromMs, toMs,callbackAfterFrameCount, loop);
    }


    /**
     * - Exports the story board to the given file
     * @param filePath
     * @param projectDir
     * @param height
     * @param bitrate
     * @param mediaItemsList
     * @param mediaTransitionList
     * @param mediaBGMList
     * @param listener
     */
    @Override
    public void doPreviewExport(String filePath, String projectDir, int height, int bitrate,
            List<MediaItem> mediaItemsList, List<Transition> mediaTransitionList,
            List<AudioTrack> mediaBGMList, VideoEditor.PreviewProgressListener listener) {
        // Holds generateClip's return code. Any non-zero value is turned into a RuntimeException
        // after the call.
        int err = 0;

        this.mExportFilename = filePath;
        // The storyboard is rebuilt with a null processing listener. The preview progress listener
        // is stored afterwards and receives the export callbacks.
        previewStoryBoard(mediaItemsList, mediaTransitionList, mediaBGMList, null);
        mPreviewProgressListener = listener;

        Log.d("HtcMediaArtistNativeHelper", "[MTest03] doPreviewExport++");
        mProgressToApp = 0;

        // The output fields overwrite what previewStoryBoard set. The frame size is recomputed
        // from the height argument instead of the tallest item, codecs come from the inherited
        // export fields, and audio is 32000 Hz stereo at 96000 bps. The height and bitrate
        // arguments are carried in videoProfile and videoLevel.
        this.mPreviewEditSettings.videoFrameRate = 7;
        this.mPreviewEditSettings.outputFile = mOutputFilename = filePath;

        int aspectRatio = mVideoEditor.getAspectRatio();
        this.mPreviewEditSettings.videoFrameSize = findVideoResolution(aspectRatio, height);
        this.mPreviewEditSettings.videoFormat = mExportVideoCodec;
        this.mPreviewEditSettings.audioFormat = mExportAudioCodec;
        this.mPreviewEditSettings.audioSamplingFreq = 32000;
        this.mPreviewEditSettings.maxFileSize = 0;
        this.mPreviewEditSettings.audioChannels = 2;
        this.mPreviewEditSettings.videoBitrate = 0;
        this.mPreviewEditSettings.audioBitrate = 96000;
        this.mPreviewEditSettings.videoProfile = height;
        this.mPreviewEditSettings.videoLevel = bitrate;

        // There is one transition slot between each adjacent pair of clips. Example: 5 clips give
        // 4 slots, while 0 clips give -1, which is clamped to 0 so the array can be created.
        int result = mTotalClips - 1;
        
        if (result < 0) {
            result = 0;
            Log.d("MediaArtistNativeHelper", "[robin] (mTotalClips-1) < 0. Let's make it 0.");
        }

        this.mPreviewEditSettings.transitionSettingsArray = new TransitionSettings[result];

        // no transitions between the clips
        for (int index = 0; index < result; index++) {
            // Every slot gets video and audio transition type 0.
            this.mPreviewEditSettings.transitionSettingsArray[index] = new TransitionSettings();
            this.mPreviewEditSettings.transitionSettingsArray[index].videoTransitionType = 0;
            this.mPreviewEditSettings.transitionSettingsArray[index].audioTransitionType = 0;
        }

        // JPEG clips are switched to the decoded image path before export, as in the preview path.
        for (int clipCnt = 0; clipCnt < this.mPreviewEditSettings.clipSettingsArray.length;
                clipCnt++) {
            if (this.mPreviewEditSettings.clipSettingsArray[clipCnt].fileType
                                            == 5) {
                this.mPreviewEditSettings.clipSettingsArray[clipCnt].clipPath =
                this.mPreviewEditSettings.clipSettingsArray[clipCnt].clipDecodedPath;
            }
        }

        Log.d("HtcMediaArtistNativeHelper", "[MTest03] doPreviewExport mInvalidatePreviewArray = " +mInvalidatePreviewArray);

        // If previewStoryBoard left the settings invalid, for example after an empty item list,
        // export stops here before anything reaches native code.
        if (mInvalidatePreviewArray) {
            throw new IllegalStateException("generatePreviewExport is in progress");
        }

        nativePopulateSettings(mPreviewEditSettings, mClipProperties,
                                                mAudioSettings);

        // Progress is reset so that the first export callback triggers onStart.
        mPreviewProgress = 0;
        mIsFirstProgress = true;
        /* Generate the output clip */
        try {
            // processing state: export
            mProcessingState  = 20;
            mProcessingObject = null;
            Log.d("HtcMediaArtistNativeHelper", "[MTest03] generateClip++");
            Log.d("HtcMediaArtistNativeHelper", "[MTest03] generateClip filePath = " +filePath);
            err = generateClip(this.mPreviewEditSettings);

            Log.d("HtcMediaArtistNativeHelper", "[MTest03] generateClip--");
            mProcessingState = 0;
        } catch (IllegalArgumentException ex) {
            Log.e("MediaArtistNativeHelper", "IllegalArgument for generateClip");
            throw ex;
        } catch (IllegalStateException ex) {
            Log.e("MediaArtistNativeHelper",
                    "IllegalStateExceptiont for generateClip");
            throw ex;
        } catch (RuntimeException ex) {
            Log.e("MediaArtistNativeHelper",
                    "RuntimeException for generateClip");
            throw ex;
        }

        // A failure code from the native clip generator is reported with its value, for example
        // "generateClip failed with error=3".
        if (err != 0) {
            Log.e("MediaArtistNativeHelper",
                    "RuntimeException for generateClip");
            throw new RuntimeException("generateClip failed with error="
                    + err);
        }
        Log.d("HtcMediaArtistNativeHelper", "[MTest03] doPreviewExport--");
    }

    /**
     * Starts playback of a preview whose settings were already prepared through preDoPreviewEx or
     * doPreview.
     */
    public void doStartPreviewPlayback() {
        Log.d("HtcMediaArtistNativeHelper", "[Zoe2] doStartPreviewPlayback ++");
        nativeStartPreviewPlayback();
        Log.d("HtcMediaArtistNativeHelper", "[Zoe2] doStartPreviewPlayback --");
    }

    /**
     * Moves the native preview to the given time in milliseconds.
     */
    public void doSeekPreview(long fromMs) {
        Log.d("HtcMediaArtistNativeHelper", "[Zoe2] doSeekPreview ++");
        nativeSeekTo(fromMs);
        Log.d("HtcMediaArtistNativeHelper", "[Zoe2] doSeekPreview --");
    }

    /**
     * Forwards the account string to native code unchanged.
     */
    public void setAccountName(String mAccount){
        nativeSetAccount(mAccount);
    }

    /**
     * The boolean is sent as the string "1" or "0" for the highlight mute parameter.
     */
    public void enableMute(boolean bMute) {
        if (bMute) {
             nativeSetParameter("set-Video-HighLight-Mute", "1");
        }
        else {
             nativeSetParameter("set-Video-HighLight-Mute", "0");
        }
    }

    /**
     * Sets the export quality
     * @param exportQuality
     */
    @Override
    public void setExportQuality(int exportQuality) {
        // The quality value is sent as a decimal string to the export-resolution parameter.
        nativeSetParameter("set-Video-HighLight-Export-Resolution",
                Integer.toString(exportQuality));
    }

    /**
     * Get the FileType
     * @param type
     */
    @Override
    public int getFileType(int type) {
        // Delegates to the static mapping so it can also be used without an instance.
        return getFileTypeImpl(type);
    }

    /**
     * Each listed code maps to itself, and anything else yields -1. PCM (4) has no case, so 4
     * returns -1, as do 9 and any other unknown code, while 255 returns 255.
     */
    public static int getFileTypeImpl(int type) {
        int retValue;
        switch (type) {
            case FileType.THREE_GPP:
                retValue = FileType.THREE_GPP;
                break;
            case FileType.MP4:
                retValue = FileType.MP4;
                break;
            case FileType.AMR:
                retValue = FileType.AMR;
                break;
            case FileType.MP3:
                retValue = FileType.MP3;
                break;
            case FileType.JPG:
                retValue = FileType.JPG;
                break;
            case FileType.BMP:
                retValue = FileType.BMP;
                break;
            case FileType.GIF:
                retValue = FileType.GIF;
                break;
            case FileType.PNG:
                retValue = FileType.PNG;
                break;
            case FileType.M4V:
                retValue = FileType.M4V;
                break;
            case FileType.WMA:
                retValue = FileType.WMA;
                break;
            case FileType.UNSUPPORTED:
                retValue = FileType.UNSUPPORTED;
                break;
            default:
                retValue = -1;
                break;
        }
        return retValue;
    }

    /**
     * The speed value goes straight to the native slow-export setting.
     */
    public void switchExportZeroSpeedStatus(int speed){
        Log.d("MediaArtistNativeHelper", "HtcMediaArtistNativeHelper.switchExportZeroSpeedStatus = " + speed);
        nativeSlowExporting(speed);
    }

    /**
     * Set FadeIn
     * @param active
     */
    public void setAudioFadeIn(boolean active){
        // Fade-in is enabled with "1" and disabled with "0".
        if (active) {
            nativeSetParameter("set-audio-track-fade-in", "1");
        }
        else {
            nativeSetParameter("set-audio-track-fade-in", "0");
        }
    }

    /**
     * Set FadeOut
     * @param active
     */
    public void setAudioFadeOut(boolean active){
        // Fade-out uses the same "1"/"0" encoding as fade-in.
        if (active) {
            nativeSetParameter("set-audio-track-fade-out", "1");
        }
        else {
            nativeSetParameter("set-audio-track-fade-out", "0");
        }
    }
    /**
     * Set the project name
     * @param name
     */
    @Override
    public void setProjectName(String name) {
        // The name is upper-cased with the default locale before being passed to native code.
        nativeSetProjectName(name.toUpperCase(Locale.getDefault()));
    }

    /**
     * Set the New Date
     * @param mNewDate
     */
    public void setNewDate(String mNewDate) {
        Log.d("HtcMediaArtistNativeHelper", "[Zoe2] setNewDate " + mNewDate);
        // The date string is passed to native code unchanged.
        nativeSetNewDate(mNewDate);
    }

    /**
     * Bring the Bitmap framework to Native
     * @param index & Bitmap & pos_x & pos_y
     */
    public void BringBitmapFramework(int index, Bitmap mBmp, int pos_x, int pos_y) {
        Log.d("HtcMediaArtistNativeHelper", "[Zoe2] BringBitmapFramework index = " + index + " pos_x = " + pos_x + " pos_y = " + pos_y);
        // Forwards the bitmap with its index and x/y position to native code.
        nativeBringBitmapFramework(index, mBmp, pos_x, pos_y);
    }

    /**
     * Set the  font margin sacle rate.
     * @param scalerate
     */
    public void SetFontMarginSacleRate(float scalerate) {
        Log.d("HtcMediaArtistNativeHelper", "[Zoe2] SetFontMarginSacleRate " + scalerate);
        // Forwards the scale rate to native code.
        nativeSetFontMarginSacleRate(scalerate);
    }

    /**
     * Set the display resolution
     * @param width & height
     */
    public void SetDisplayResolution(int width, int height ) {
        Log.d("HtcMediaArtistNativeHelper", "[Zoe2] SetDisplayResolution width =" + width +  " height = "  + height);
        // Forwards the width and height to native code.
        nativeSetDisplayResolution(width,height);
    }

    public void appendScriptItems(List<ScriptItem> scripts) {
        Log.d("MediaArtistNativeHelper", "[robin] appendScriptItems(): script list size="
                + scripts.size());
        // The whole script list goes to native code in a single call.
        nativeAppendScripts(scripts);
    }

    /**
     * Builds parallel ClipSettings and Properties arrays for the new items and sends them in one
     * native call. Unlike previewStoryBoard, it does not store the clip arrays in
     * mPreviewEditSettings.
     */
    public void appendMediaItems(List<MediaItem> mediaItemList) {
        int size = mediaItemList.size();
        ClipSettings[] clipSettingsArray = new ClipSettings[size];
        Properties[] clipPropertiesArray = new Properties[size];

        for (int i = 0; i < size; i++) {
            final MediaItem mediaItem = mediaItemList.get(i);
            if (mediaItem instanceof MediaVideoItem) {
                MediaVideoItem vItem = (MediaVideoItem)mediaItem;
                int height = vItem.getHeight();
                // Keeps a running maximum across calls. Example: appending items 720 and then 1080
                // high leaves 1080, and a later 480-high item does not lower it.
                if (height > mMaxMediaItemHeight) {
                    mMaxMediaItemHeight = height;
                }
            }
            else if (mediaItem instanceof MediaImageItem) {
                MediaImageItem iItem = (MediaImageItem)mediaItem;
                int height = iItem.getScaledHeight();
                if (height > mMaxMediaItemHeight) {
                    mMaxMediaItemHeight = height;
                }
            }

            // The preview frame size follows the new maximum, but only while a preview settings
            // object exists.
            if (mPreviewEditSettings != null) {
                mPreviewEditSettings.videoFrameSize
                        = findVideoResolution(mVideoEditor.getAspectRatio(), mMaxMediaItemHeight);
            }

            // The settings and properties are built per item, and the boundary adjustment is
            // applied to this pair before they are stored.
            final ClipSettings clipSettings = createClipSettings(mediaItem);
            final Properties clipProperties = createProperties(mediaItem);
            adjustMediaItemBoundary(clipSettings, clipProperties, mediaItem);

            clipSettingsArray[i] = clipSettings;
            clipPropertiesArray[i] = clipProperties;
        }
        Log.d("MediaArtistNativeHelper", "[robin] appendMediaItems(): mediaitem list size=" + size);
        // Sends both arrays to native code together; index i in each array describes the same
        // item.
        nativeAppendClipSettings(clipSettingsArray, clipPropertiesArray);
    }

    /**
     * Returns null for an item that is neither video nor image. For JPEG images, clipPath is set
     * to the decoded file here, so this path needs no later path switch.
     */
    private ClipSettings createClipSettings(MediaItem m) {
        ClipSettings ret = null;
        if (m instanceof MediaVideoItem) {
            ret = ((MediaVideoItem)m).getVideoClipProperties();
        }
        else if (m instanceof MediaImageItem) {
            ret = ((MediaImageItem)m).getImageClipProperties();
            if (ret.fileType == 5) {
                ret.clipDecodedPath = ((MediaImageItem)m).getDecodedImageFileName();
                ret.clipOriginalPath = ((MediaImageItem)m).getOriginalImageFileName();
                ret.clipPath = ret.clipDecodedPath;
            }

            if (m instanceof HtcMediaImageItem) {
                // HtcMediaImageItem images also carry their orientation as the clip rotation.
                ret.rotationDegree = ((HtcMediaImageItem)m).getOrientation();
            }
        }
        return ret;
    }

    private Properties createProperties(MediaItem m) {
        Properties ret;

        // For HtcMediaImageItem, properties are read from getFilename, then the scaled width and
        // height and the orientation (as videoRotation) replace the probed values.
        if (m instanceof HtcMediaImageItem) {
            MediaImageItem iItem = (HtcMediaImageItem)m;
            try {
                ret = m.getProperties(m.getFilename());
            } catch (Exception e) {
                // Failures reading properties become IllegalArgumentException, as in
                // previewStoryBoard.
                throw new IllegalArgumentException("Unsupported file or file not found");
            }
            ret.width = iItem.getScaledWidth();
            ret.height = iItem.getScaledHeight();
            ret.videoRotation = ((HtcMediaImageItem)iItem).getOrientation();
        } 
        else {
            try {
                ret = m.getProperties(m.getFilename());
            } catch (Exception e) {
                throw new IllegalArgumentException("Unsupported file or file not found");
            }
        }
        // The Id is set first, then the odd sizes are rounded, then the volume is applied, all on
        // the returned Properties object.
        ret.Id = m.getId();
        checkOddSizeImage(m, ret);
        adjustVolume(m, ret);
        return ret;
    }

    /**
     * Applies the same rounding as the overridden method, but to the given Properties object.
     * Example: 1919x1079 becomes 1918x1078.
     */
    private void checkOddSizeImage(MediaItem m, Properties p) {
        if (m instanceof MediaImageItem) {
            int width = p.width;
            int height = p.height;
            if (width > 1 && width%2 !=0) {
                width = width -1;
            }
            if (height > 1 && height%2 !=0) {
                height = height -1;
            }
            p.width = width;
            p.height = height;
        }
    }

    /**
     * An unmuted video keeps its own volume, while a muted video and any image get 0. Other item
     * types leave audioVolumeValue unchanged.
     */
    private void adjustVolume(MediaItem m, Properties p) {
        if (m instanceof MediaVideoItem) {
            final boolean videoMuted = ((MediaVideoItem)m).isMuted();
            if (!videoMuted) {
                p.audioVolumeValue = ((MediaVideoItem)m).getVolume();
            } else {
                p.audioVolumeValue = 0;
            }
        }
        else if (m instanceof MediaImageItem) {
            p.audioVolumeValue = 0;
        }
    }

    @Override
    protected void onPreviewProgressUpdate(int progress, boolean isFinished,
            boolean updateOverlay, String filename, int renderingMode, int error) {

        // Callbacks are ignored when no preview listener is set.
        if (mPreviewProgressListener != null) {
            // onStart fires on the first callback with error 0. If the first callback carries an
            // error, onStart waits for a later error-free one. The editor must be an
            // HtcVideoEditorImpl, and it is notified before the listener.
            if (mIsFirstProgress) {
                if (error == 0) {
                        ((HtcVideoEditorImpl)mVideoEditor).onStart(mPreviewProgressListener);
                        mPreviewProgressListener.onStart(mVideoEditor);
                        mIsFirstProgress = false;
                }
            }

            // A progress of 0 does not overwrite the last recorded position.
            if (progress != 0) {
                mPreviewProgress = progress;
            }

            // The checks run in this order: finished, 10001, 10002, any other non-zero error, and
            // otherwise a progress report with null overlay data.
            if (isFinished) {
                mPreviewProgressListener.onStop(mVideoEditor);
            } else if (error == 10001) {
                // data not ready
                Log.d("MediaArtistNativeHelper",
                        "[robin] onPreviewProgressUpdate(): receive callback, DATA_NOT_READY");
                ((HtcVideoEditorImpl)mVideoEditor).onDataNotReady(mPreviewProgressListener);
            } else if (error == 10002) {
                // new data ready
                Log.d("MediaArtistNativeHelper",
                        "[robin] onPreviewProgressUpdate(): receive callback, NEW_DATA_READY");
                ((HtcVideoEditorImpl)mVideoEditor).onNewDataReady(mPreviewProgressListener);
            } else if (error != 0) {
                mPreviewProgressListener.onError(mVideoEditor, error);
            } else {
                VideoEditor.OverlayData overlayData = null;
                mPreviewProgressListener.onProgress(mVideoEditor, progress, overlayData);
            }
        }
    }

    /**
     * Tells native code that the clip settings appends are complete.
     */
    public void setAppendCompleted() {
        Log.d("MediaArtistNativeHelper",
                "[robin] setAppendCompleted(): call nativeSetClipSettingAppendCompleted()");
        nativeSetClipSettingAppendCompleted();
    }

    /**
     * The three values set blending layers 0, 1 and 2, each sent as a decimal string.
     */
    public void setEffectConfig(int p1, int p2, int p3) {
        nativeSetParameter("set-overlay-effect-blending-layer-0", Integer.toString(p1));
        nativeSetParameter("set-overlay-effect-blending-layer-1", Integer.toString(p2));
        nativeSetParameter("set-overlay-effect-blending-layer-2", Integer.toString(p3));
    }

    /**
     * Only the degree is sent to native code, as a decimal string.
     */
    public void setDisplayOrientation(int degree, Point maxSize) {
        nativeSetParameter("set-display-orientation-mode", Integer.toString(degree));
    }

    /**
     * Throws if the list has fewer than two surfaces or if any surface reports itself invalid. The
     * checks stop at the first failing surface.
     */
    public void setMpovInputSurface(List<? extends Surface> views) throws IllegalArgumentException {
        LOG.log(Level.INFO, "MpovInputServices: " + views);
        if (views.size() < 2) {
            throw new IllegalArgumentException(
                    "VideoHighlight required more than two InputSurfaces: " + views);
        }
        for (Surface surface : views) {
            if (!surface.isValid()) {
                throw new IllegalArgumentException("Invalid surface: " + surface);
            }
        }
    }
}
