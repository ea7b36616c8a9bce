/*
 * Wraps an AudioTrack that plays 16-bit PCM on the music stream in streaming mode. Each method
 * passes straight to the track, so play, pause, stop, flush and release follow AudioTrack's own
 * rules on call order.
 */
package com.htc.media.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays 16-bit PCM through a streaming AudioTrack.
 */
public class AudioRenderer {
    private final AudioTrack mTrack;

    private AudioRenderer(int sampleRate, int channelCount) {
        // A channel count of 1 gives mono; any other count is played as stereo.
        int channelMask = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is the platform minimum for this format, but never smaller than 4096 bytes.
        mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096), AudioTrack.MODE_STREAM);
    }

    public static AudioRenderer create(int sampleRate, int channelCount) {
        return new AudioRenderer(sampleRate, channelCount);
    }

    public void play() {
        mTrack.play();
    }

    public void pause() {
        mTrack.pause();
    }

    public void stop() {
        mTrack.stop();
    }

    public void flush() {
        mTrack.flush();
    }

    public void release() {
        mTrack.release();
    }

    @SuppressWarnings("deprecation")
    public void setStereoVolume(float left, float right) {
        mTrack.setStereoVolume(left, right);
    }

    /**
     * Returns AudioTrack's result, which is the number of bytes written or a negative error code.
     */
    public int write(byte[] data, int offset, int length) {
        return mTrack.write(data, offset, length);
    }
}
