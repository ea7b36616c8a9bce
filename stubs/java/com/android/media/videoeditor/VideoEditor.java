// Stand-in for the platform video editor (com.android.media.videoeditor): the editor of one project.
package com.android.media.videoeditor;

import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public interface VideoEditor {
    String THUMBNAIL_FILENAME = "thumbnail.jpg";

    /** Progress of playing or exporting the story board. */
    interface PreviewProgressListener {
        void onProgress(VideoEditor videoEditor, long timeMs, OverlayData overlayData);

        void onStart(VideoEditor videoEditor);

        void onStop(VideoEditor videoEditor);

        void onError(VideoEditor videoEditor, int error);

        void onNativePrepared(VideoEditor videoEditor);

        void onSeekComplete(VideoEditor videoEditor);
    }

    /** Progress of preparing items (decoding, waveforms) before a preview. */
    interface MediaProcessingProgressListener {
        int ACTION_ENCODE = 1;
        int ACTION_DECODE = 2;

        void onProgress(Object item, int action, int progress);
    }

    /** An overlay frame that comes with a preview progress report. */
    final class OverlayData {
    }

    String getPath();

    void release();

    void save() throws IOException;

    void setAspectRatio(int aspectRatio);

    int getAspectRatio();

    long getDuration();

    void addMediaItem(MediaItem mediaItem);

    void insertMediaItem(MediaItem mediaItem, String afterMediaItemId);

    void moveMediaItem(String mediaItemId, String afterMediaItemId);

    MediaItem getMediaItem(String mediaItemId);

    List<MediaItem> getAllMediaItems();

    void addAudioTrack(AudioTrack audioTrack);

    AudioTrack removeAudioTrack(String audioTrackId);

    AudioTrack getAudioTrack(String audioTrackId);

    List<AudioTrack> getAllAudioTracks();

    void addTransition(Transition transition);

    void generatePreview(MediaProcessingProgressListener listener);

    void startPreview(SurfaceHolder surfaceHolder, long fromMs, long toMs, boolean loop,
            int callbackAfterFrameCount, PreviewProgressListener listener);

    long stopPreview();
}
