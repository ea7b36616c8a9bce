/*
 * Declares what a preview and export engine offers the rest of the app. Callers feed it media
 * items, transitions, audio tracks and script items, preview them on a surface, texture or texture
 * view, and export them to a file. Other calls pass text, bitmaps, positions and quality settings,
 * and convert type codes between the app's values and the library's. Most calls take or return the
 * media library's own MediaItem, Transition, AudioTrack, Properties and listener types. The native
 * helper below implements it by forwarding each call to one wrapped object.
 */
package com.htc.zeroediting.framework;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.MediaArtistNativeHelper;
import com.android.media.videoeditor.MediaItem;
import com.android.media.videoeditor.Transition;
import com.android.media.videoeditor.VideoEditor;
import com.htc.zeroediting.script.component.ScriptItem;

import java.util.List;

public interface HtcMAHelperInterface {
    /**
     * Interface fields are implicitly public static final, but Point is mutable, so callers must
     * not change this one shared 1280x720 instance.
     */
    final static Point DEFAULT_EXPORT_SIZE = new Point(1280,  720);

    public boolean getAudioflag();
	public String getAudioPCMFilePath(String audioTrackFilename);
	public void invalidatePcmFile();
	public void setAudioflag(boolean b);
	public void previewStoryBoard(
	        List<MediaItem> mediaItemsList,
	        List<Transition> mediaTransitionList,
	        List<AudioTrack> mediaBGMList,
	        VideoEditor.MediaProcessingProgressListener listener);
	public void doPreview(
	        Surface surface,
	        Point previewSize,
	        long fromMs,
	        long toMs,
	        boolean loop,
	        int callbackAfterFrameCount,
	        VideoEditor.PreviewProgressListener listener) ;
	/**
	 * Takes the same range, loop, frame-count and listener arguments as the doPreviewEx overloads,
	 * but no render target.
	 */
	public void preDoPreviewEx(
	        long fromMs,
	        long toMs,
	        boolean loop,
	        int callbackAfterFrameCount,
	        VideoEditor.PreviewProgressListener listener);
	public void doPreviewEx(
	        SurfaceTexture surfaceTexture,
	        long fromMs,
	        long toMs,
	        boolean loop,
	        int callbackAfterFrameCount,
	        VideoEditor.PreviewProgressListener listener);
	/**
	 * Differs from the overload above only in taking a TextureView as the render target.
	 */
	public void doPreviewEx(
	        TextureView textureView,/// Play with TextureView
	        long fromMs,
	        long toMs,
	        boolean loop,
	        int callbackAfterFrameCount,
	        VideoEditor.PreviewProgressListener listener);
	/**
	 * Unlike the other preview calls, it takes the items, transitions and background audio
	 * directly, plus output name, temporary path, height and bitrate.
	 */
	public void doPreviewExport(
	        String filename,
	        String tempPath,
	        int height,
	        int bitrate,
	        List<MediaItem> mediaItems,
	        List<Transition> mediaTransitions,
	        List<AudioTrack> audioBGList,
	        VideoEditor.PreviewProgressListener listener);
	public void doStartPreviewPlayback();
	public void doSeekPreview(long msec) ;
	public void setAccountName(String accountName);

	public void enableMute(boolean boolmute);
	public void setAudioFadeIn(boolean enableFadeIn);
	public void setAudioFadeOut(boolean enableFadeOut);
	public void setProjectName(String name);
	public void setNewDate(String date);
	public void BringBitmapFramework(int framework_id, Bitmap bitmap, int x, int y);
	public void SetFontMarginSacleRate(float sacle);
	public void SetDisplayResolution(int width, int height);

	/**
	 * Without a wrapped helper, the implementation returns -1 from these code lookups and 0 from
	 * getAspectRatio, so callers should read those as no result.
	 */
	public int getMediaItemFileType(int definedMediaItemFileType); ///Library: from defined value to real value.
	public int getFileType(int librarymediaItemfileType); ///Library: from real value to defined value.
	public int getAudioCodecType(int definedAudioCodecType);
	public int getVideoCodecType(int definedVideoCodecType);
	public int getMediaItemRenderingMode(int definedRenderingMode);
	public int getAspectRatio(int width, int height);
	/**
	 * Declares plain Exception, so every caller must catch or rethrow it; the implementation
	 * returns null when it has no helper.
	 */
	public MediaArtistNativeHelper.Properties getMediaProperties(
	        String mediaItemFileName,
	        String mediaArtistProjectPath) throws IllegalArgumentException, IllegalStateException, RuntimeException, Exception;


	/**
	 * switch to different quality speed strategy while exporting videos.
	 * @param speedType
	 */
	void switchExportZeroSpeedStatus(int speedType);

	/**
	 * Append scripts
	 * @param scripts
	 */
	void appendScriptItems(List<ScriptItem> scripts);

	void setEffectConfig(int layer0, int layer1, int layer2);

	void setAppendCompleted();

	/**
	 * Append audio tracks
	 * @param audioTracks
	 */
	void appendAudioTracks(List<AudioTrack> audioTracks);

	/**
	 * Set display orientation
	 * @param orientation
	 */
	void setDisplayOrientation(int orientation, Point videoSize);

	/**
	 * Sets mpov input surface
	 * @param surfaceList
	 * @throws IllegalArgumentException
	 */
	void setMpovInputSurface(List<? extends Surface> surfaceList) throws IllegalArgumentException;

	/**
	 * Append media items
	 * @param mediaItems
	 */
	void appendMediaItems(List<MediaItem> mediaItems);

	/**
	 * Returns a long, like stopPreview; the implementation gives 0 for both when it has no helper.
	 */
	long pausePreview(boolean isforSeek);

	/**
	 * Callers must handle or propagate InterruptedException from the release.
	 */
	public void releaseNativeHelper() throws InterruptedException;

	/**
	 * Set export video quality for ZeroEditing.
	 */
	public void setExportQuality(int type);

	public void setParsingResult(List<ScriptItem> parsingResult);

	public long stopPreview();

	/**
	 *
	 * @return ProjectPath
	 */
	public String getProjectPath();

	public void setGeneratePreview(boolean isRequired);

	public void setOutroInfo(String sloganText1, String sloganText2, Bitmap coverImage, Bitmap zoeiconImage, Point logoPos, Point DefaultPos, Point ListPos, Point ZerolistPos, Point ScreenPos, float fontMarginRate, boolean isExport);
	public void setZTheme(String templateName);
}
