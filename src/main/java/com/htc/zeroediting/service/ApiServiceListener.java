/*
 * Gives ApiService listeners a set of callbacks, each with an empty default body, so a subclass
 * overrides only the events it handles. The events cover the service's lifecycle, loading an
 * editor, setting the aspect ratio, export progress and completion, auto generation, music
 * analysis and thumbnails. Callbacks for steps that can fail carry an Exception argument beside
 * their data.
 */
package com.htc.zeroediting.service;

import android.graphics.Bitmap;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.MediaItem;

import java.util.List;

/**
 * Callbacks of ApiService to the listeners registered with ApiService.registerListener; each
 * listener overrides the ones it needs.
 */
public abstract class ApiServiceListener {
    public void onServiceCreated(ApiService service) {
    }

    public void onServiceDestroyed(ApiService service) {
    }

    public void onVideoEditorLoaded(String projectPath, VideoEditorProject project, List<MediaItem> mediaItems,
            List<? extends AudioTrack> audioTracks, long requestId, Exception exception) {
    }

    public void onVideoEditorAspectRatioSet(String projectPath, int aspectRatio, Exception exception) {
    }

    public void onVideoEditorExportProgress(String projectPath, String filename, int progress) {
    }

    public void onVideoEditorExportComplete(String projectPath, String filename, Exception exception, boolean cancelled) {
    }

    public void onAutoGenerationEditorFinished(String projectPath, Exception exception) {
    }

    public void notifyProjectAutoGenException(String projectPath, Exception exception) {
    }

    public void onMusicAnalysisStart() {
    }

    public void onMusicAnalysisStartTime(long startTime, long endTime) {
    }

    public void onPartialMusicAnalysisUpdated(long lastBeatTimeMs) {
    }

    public void onMusicAnalysisFinished(long startTime, long endTime, String coverPath, String projectName) {
    }

    /** Returns true when the listener took the image. */
    public boolean onMediaItemThumbnail(String mediaPath, String caption, Bitmap image, int coverId, int coverNumber, Exception exception) {
        // By default every thumbnail is declined, so a listener that does not override this never
        // keeps the image.
        return false;
    }
}
