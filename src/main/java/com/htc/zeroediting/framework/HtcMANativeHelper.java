/*
 * Adapts the interface above onto one wrapped native helper built in the constructor from a
 * project path, a semaphore and a VideoEditor. Each method checks the wrapped helper for null and
 * then forwards its arguments, so behaviour, threading and locking all come from the wrapped
 * object. If the check fails, value-returning methods give a fixed fallback: false for the audio
 * flag, null for paths and properties, -1 for type lookups, and 0 for aspect ratio and the pause
 * and stop results. Several lookups call static methods, on the wrapped class or on the library's
 * MediaArtistNativeHelper, and use the instance only for the check.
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
import java.util.concurrent.Semaphore;

public class HtcMANativeHelper implements HtcMAHelperInterface{


    /**
     * Final and assigned once in the constructor, so every call reaches the same wrapped helper
     * for the life of this adapter.
     */
    private final HtcMediaArtistNativeHelper mHtcMANativeHelper;
    /**
     * All three arguments go straight to the wrapped helper, and the caller keeps its own
     * reference to the semaphore, so both sides use the same lock object.
     */
    public HtcMANativeHelper(
            String projectPath,
            Semaphore lock,
            VideoEditor veObj){
        mHtcMANativeHelper = new HtcMediaArtistNativeHelper(projectPath, lock, veObj);
    }

    /**
     * Exposes the wrapped object for members the interface lacks; calls made through it skip the
     * null checks here.
     */
    public HtcMediaArtistNativeHelper getMANativeHelperContext(){
        return mHtcMANativeHelper;
    }

    @Override
    public boolean getAudioflag() {
        // Falls back to false, so an unset flag and a missing helper look the same to the caller.
        return (mHtcMANativeHelper != null) ? mHtcMANativeHelper.getAudioflag() : false;
    }

    @Override
    public String getAudioPCMFilePath(String audioTrackFilename) {
        // A static lookup on the wrapped class, so the result depends only on the file name; the
        // instance serves only for the null check.
        return (mHtcMANativeHelper != null) ? HtcMediaArtistNativeHelper.getAudioPCMFilePath(audioTrackFilename) : null;
    }

    @Override
    public void invalidatePcmFile() {
        // Without a helper nothing happens, and like every void forwarder here, the caller gets no
        // sign that the call was skipped.
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.invalidatePcmFile();
        }
    }

    @Override
    public void setAudioflag(boolean b) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.setAudioflag(b);
        }
    }
    @Override
    public void previewStoryBoard(
            List<MediaItem> mediaItemsList,
            List<Transition> mediaTransitionList,
            List<AudioTrack> mediaBGMList,
            VideoEditor.MediaProcessingProgressListener listener) {
        if(mHtcMANativeHelper != null){
            // The lists and listener are forwarded unchanged, in the same order.
            mHtcMANativeHelper.previewStoryBoard(mediaItemsList, mediaTransitionList, mediaBGMList, listener);
        }
    }

    @Override
    public void doPreview(
            Surface surface,
            Point preiewSize,
            long fromMs,
            long toMs,
            boolean loop,
            int callbackAfterFrameCount,
            VideoEditor.PreviewProgressListener listener) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.doPreview(surface, fromMs, toMs, loop, callbackAfterFrameCount, listener);
        }
    }

    @Override
    public void preDoPreviewEx(
            long fromMs,
            long toMs,
            boolean loop,
            int callbackAfterFrameCount,
            VideoEditor.PreviewProgressListener listener) {
        if(mHtcMANativeHelper != null){
            // Forwards the range, loop flag, frame count and listener without any render target.
            mHtcMANativeHelper.preDoPreviewEx(fromMs, toMs, loop, callbackAfterFrameCount, listener);
        }
    }


    @Override
    public void doPreviewEx(
            SurfaceTexture surfaceTexture,
            long fromMs,
            long toMs,
            boolean loop,
            int callbackAfterFrameCount,
            VideoEditor.PreviewProgressListener listener) {
        if(mHtcMANativeHelper != null){
            // The two doPreviewEx overloads differ only in the render target passed on: a
            // SurfaceTexture here, a TextureView in the next.
            mHtcMANativeHelper.doPreviewEx(surfaceTexture, fromMs, toMs, loop, callbackAfterFrameCount, listener);
        }
    }

    @Override
    public void doPreviewEx(
            TextureView textureView,
            long fromMs,
            long toMs,
            boolean loop,
            int callbackAfterFrameCount,
            VideoEditor.PreviewProgressListener listener){
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.doPreviewEx(textureView, fromMs, toMs, loop, callbackAfterFrameCount, listener);
        }
    }

    @Override
    public void doPreviewExport(
            String filename,
            String tempPath,
            int height,
            int bitrate,
            List<MediaItem> mediaItems,
            List<Transition> mediaTransitions,
            List<AudioTrack> audioBGList,
            VideoEditor.PreviewProgressListener listener) {
        if(mHtcMANativeHelper != null){
            // All eight arguments are forwarded in the order received, so the output name,
            // temporary path, height and bitrate keep their positions.
            mHtcMANativeHelper.doPreviewExport(
                    filename,
                    tempPath,
                    height,
                    bitrate,
                    mediaItems,
                    mediaTransitions,
                    audioBGList,
                    listener);
        }
    }

    @Override
    public void doStartPreviewPlayback() {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.doStartPreviewPlayback();
        }
    }

    @Override
    public void doSeekPreview(long msec) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.doSeekPreview(msec);
        }
    }

    @Override
    public void setAccountName(String accountName) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.setAccountName(accountName);
        }
    }

    @Override
    public void enableMute(boolean boolmute) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.enableMute(boolmute);
        }
    }

    @Override
    public void setAudioFadeIn(boolean enableFadeIn) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.setAudioFadeIn(enableFadeIn);
        }
    }

    @Override
    public void setAudioFadeOut(boolean enableFadeOut) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.setAudioFadeOut(enableFadeOut);
        }
    }

    @Override
    public void setProjectName(String name) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.setProjectName(name);
        }
    }

    @Override
    public void setNewDate(String date) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.setNewDate(date);
        }
    }

    @Override
    public void BringBitmapFramework(int framework_id, Bitmap bitmap, int x, int y) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.BringBitmapFramework(framework_id, bitmap, x, y);
        }
    }

    @Override
    public void SetFontMarginSacleRate(float sacle) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.SetFontMarginSacleRate(sacle);
        }
    }

    @Override
    public void SetDisplayResolution(int width, int height) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.SetDisplayResolution(width, height);
        }
    }


    @Override
    public int getFileType(int librarymediaItemfileType) { ///Library: from real value to defined value.
        // -1 is the fallback shared with the other type lookups.
        return (mHtcMANativeHelper != null) ? mHtcMANativeHelper.getFileType(librarymediaItemfileType) : -1;
    }


    @Override
    public void switchExportZeroSpeedStatus(int speedType) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.switchExportZeroSpeedStatus(speedType);
        }
    }

    @Override
    public void appendScriptItems(List<ScriptItem> scripts) {
        if(mHtcMANativeHelper != null){
            // Script items, media items and the completion signal are each forwarded separately;
            // any ordering between them is up to the wrapped helper.
            mHtcMANativeHelper.appendScriptItems(scripts);
        }
    }

    @Override
    public void appendMediaItems(List<MediaItem> mediaItems) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.appendMediaItems(mediaItems);
        }
    }

    @Override
    public void setAppendCompleted() {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.setAppendCompleted();
        }
    }

    @Override
    public void setEffectConfig(int Layer0Config, int Layer1Config, int Layer2Config) {
        if(mHtcMANativeHelper != null){
            // The three layer values keep their order: first, second and third parameters map to
            // layers 0, 1 and 2.
            mHtcMANativeHelper.setEffectConfig(Layer0Config, Layer1Config, Layer2Config);
        }
    }
    @Override
    public void setDisplayOrientation(int displayOrientation, Point videoSize) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.setDisplayOrientation(displayOrientation, videoSize);
        }
    }
    @Override
    public void setMpovInputSurface(List<? extends Surface> surfaceList)
            throws IllegalArgumentException {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.setMpovInputSurface(surfaceList);
        }
    }
    @Override
    public long pausePreview(boolean isforSeek) {
        // Returns 0 without a helper, the same fallback as stopPreview.
        return (mHtcMANativeHelper != null) ? mHtcMANativeHelper.pausePreview(isforSeek) : 0;
    }
    @Override
    public void releaseNativeHelper() throws InterruptedException {
        if(mHtcMANativeHelper != null){
            // InterruptedException from the wrapped release reaches the caller unchanged.
            mHtcMANativeHelper.releaseNativeHelper();
        }
    }
    @Override
    public void setExportQuality(int type){
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.setExportQuality(type);
        }
    }

    @Override
    public void setParsingResult(List<ScriptItem> parsingResult) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.setParsingResult(parsingResult);
        }
    }
    @Override
    public long  stopPreview() {
        return (mHtcMANativeHelper != null) ? mHtcMANativeHelper.stopPreview() : 0;
    }
    @Override
    public String getProjectPath() {
        return (mHtcMANativeHelper != null) ? mHtcMANativeHelper.getProjectPath() : null;
    }

    @Override
    public int getAspectRatio(int width, int height) {
        // A static library call whose result depends only on width and height; only the fallback,
        // 0, comes from this instance.
        return (mHtcMANativeHelper != null) ?  MediaArtistNativeHelper.getAspectRatio(width,height) : 0;
    }
    @Override
    public int getMediaItemRenderingMode(int definedRenderingMode) {
        // Static library lookup; -1 when there is no helper.
        return (mHtcMANativeHelper != null) ? MediaArtistNativeHelper.getMediaItemRenderingMode(definedRenderingMode) : -1;
    }
    @Override
    public MediaArtistNativeHelper.Properties getMediaProperties(String mediaItemFileName,String mediaArtistProjectPath)
            throws IllegalArgumentException, IllegalStateException, RuntimeException, Exception {
        // Any of the declared exceptions from the wrapped lookup propagates; null comes back only
        // when there is no helper.
        return (mHtcMANativeHelper != null) ? mHtcMANativeHelper.getMediaProperties(mediaItemFileName) : null;
    }
    @Override
    public int getAudioCodecType(int definedAudioCodecType) {
        // Static library lookups for audio and video codecs return -1 when there is no helper.
        return (mHtcMANativeHelper != null) ?  MediaArtistNativeHelper.getAudioCodecType(definedAudioCodecType) : -1;
    }
    @Override
    public void setGeneratePreview(boolean isRequired) {
        if(mHtcMANativeHelper != null){
            mHtcMANativeHelper.setGeneratePreview(isRequired);
        }
    }
    @Override
    public int getVideoCodecType(int definedVideoCodecType) {
        return (mHtcMANativeHelper != null) ?  MediaArtistNativeHelper.getVideoCodecType(definedVideoCodecType) : -1;
    }
    @Override
    public int getMediaItemFileType(int definedMediaItemFileType) {
        // A static library lookup from the app's value to the library's, the reverse of
        // getFileType, which calls the wrapped instance; -1 when there is no helper.
        return (mHtcMANativeHelper != null) ? MediaArtistNativeHelper.getMediaItemFileType(definedMediaItemFileType) : -1;
    }
    @Override
    public void appendAudioTracks(List<AudioTrack> audioTracks) {
        
    }
    @Override
    public void setOutroInfo(String sloganText1, String sloganText2,Bitmap coverImage, Bitmap zoeiconImage, Point logoPos, Point DefaultPos, Point ListPos, Point ZerolistPos, Point ScreenPos, float fontMarginRate, boolean isExport) {
        
    }
    @Override
    public void setZTheme(String templateName) {
        
    }
}
