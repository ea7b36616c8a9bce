// Stand-in for the platform video editor (com.android.media.videoeditor): waveform extraction progress.
package com.android.media.videoeditor;

public interface ExtractAudioWaveformProgressListener {
    void onProgress(int progress);
}
