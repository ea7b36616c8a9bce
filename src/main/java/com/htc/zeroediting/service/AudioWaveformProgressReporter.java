package com.htc.zeroediting.service;

import android.content.Intent;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.ExtractAudioWaveformProgressListener;
import com.android.media.videoeditor.VideoEditor;

/**
 * Forwards waveform extraction progress for one audio track as op 509 intents.
 */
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

    public void onProgress(int i) {
        // Each call takes an intent from mIntentPool. The original request travels along as
        // req_intent so the receiver can match progress to it.
        Intent intent1 = ApiService.mIntentPool.get();
        intent1.putExtra("op", 509);
        intent1.putExtra("project", intent.getStringExtra("project"));
        intent1.putExtra("req_intent", intent);
        intent1.putExtra("item_id", audioTrack.getId());
        intent1.putExtra("prog_value", i);
        apiService.completeRequest(intent1, videoEditor, null, null, null, true);
    }
}
