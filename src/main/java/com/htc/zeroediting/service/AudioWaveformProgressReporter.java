/*
 * Relays audio waveform extraction progress for one audio track back through the service. Each
 * progress callback fills a pooled intent with op code 509, the project name, the original request
 * intent, the track's id and the progress value, then hands it to completeRequest together with
 * the editor.
 */
package com.htc.zeroediting.service;

import android.content.Intent;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.ExtractAudioWaveformProgressListener;
import com.android.media.videoeditor.VideoEditor;

class AudioWaveformProgressReporter implements ExtractAudioWaveformProgressListener {
    final ApiService apiService;
    final Intent intent;
    final AudioTrack audioTrack;
    final VideoEditor videoEditor;

    AudioWaveformProgressReporter(ApiService apiService, Intent intent, AudioTrack audioTrack, VideoEditor videoEditor) {
        this.apiService = apiService;
        this.intent = intent;
        this.audioTrack = audioTrack;
        this.videoEditor = videoEditor;
    }

    public void onProgress(int progress) {
        // An intent is taken from the shared pool on every callback, so each progress step sends
        // its own intent.
        Intent progressIntent = ApiService.mIntentPool.get();
        progressIntent.putExtra("op", 509);
        progressIntent.putExtra("project", intent.getStringExtra("project"));
        progressIntent.putExtra("req_intent", intent);
        progressIntent.putExtra("item_id", audioTrack.getId());
        progressIntent.putExtra("prog_value", progress);
        apiService.completeRequest(progressIntent, videoEditor, null, null, null, true);
    }
}
