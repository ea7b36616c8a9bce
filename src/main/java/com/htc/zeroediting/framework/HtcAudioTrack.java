/*
 * Audio track whose length is read from the file's metadata after the base constructor runs. That
 * length becomes the duration, end boundary and timeline duration, and the begin boundary is 0, so
 * the whole file plays.
 */
package com.htc.zeroediting.framework;

import android.media.MediaMetadataRetriever;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.VideoEditor;

import java.io.IOException;

/**
 * A background music track whose duration and end boundary come from the music file itself.
 */
public class HtcAudioTrack extends AudioTrack {

    public HtcAudioTrack(VideoEditor editor, String audioTrackId, String filename) throws IOException {
        super(editor, audioTrackId, filename);
        long durationMs = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filename);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration key leaves every length at 0.
            if (duration != null) {
                durationMs = Long.parseLong(duration);
            }
        } catch (RuntimeException e) {
            // Runtime failures from the retriever are rethrown as IOException, the type the
            // constructor declares.
            throw new IOException("Cannot read audio file " + filename, e);
        } finally {
            // Released on every path, success or failure.
            retriever.release();
        }
        mDurationMs = durationMs;
        mBeginBoundaryTimeMs = 0;
        mEndBoundaryTimeMs = durationMs;
        mTimelineDurationMs = durationMs;
    }
}
