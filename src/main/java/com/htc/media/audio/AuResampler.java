/*
 * Resamples interleaved little-endian 16-bit PCM and pushes the result to one connected filter.
 * Each process call prepends the previous chunk's last frame, interpolates at fractional
 * positions, and keeps the leftover position for the next call. flush clears this carried state.
 */
package com.htc.media.audio;

import com.htc.media.interfaces.IAudioFilter;

/**
 * Converts interleaved 16-bit PCM from one sample rate to another by linear interpolation. The
 * last input frame is kept so that consecutive chunks join without a gap.
 */
public class AuResampler implements IAudioFilter {
    private final int mInRate;
    private final int mOutRate;
    private final int mChannels;
    private IAudioFilter mOutput;
    private int mOutputPin;
    /**
     * This is the last frame of the previous chunk, one sample per channel. It is null after flush
     * or before the first chunk.
     */
    private short[] mLast;
    /**
     * The read position, in frames, counted from index 0 of the array built in process.
     */
    private double mPosition;

    public AuResampler(int inRate, int outRate, int channelCount) {
        mInRate = inRate;
        mOutRate = outRate;
        mChannels = channelCount;
    }

    public int addInputPin() {
        return 0;
    }

    public void connectOuputFilter(IAudioFilter filter, int pin) {
        mOutput = filter;
        mOutputPin = pin;
    }

    public void flush() {
        mLast = null;
        mPosition = 0;
    }

    public void release() {
        flush();
        mOutput = null;
    }

    @Override
    public boolean process(int pin, long timeUs, byte[] buffer, int offset, int length) {
        // Trailing bytes that do not make up a whole frame are dropped.
        int inFrames = length / (2 * mChannels);
        int history = mLast == null ? 0 : 1;
        short[] in = new short[(inFrames + history) * mChannels];
        if (mLast != null) {
            System.arraycopy(mLast, 0, in, 0, mChannels);
        }
        for (int i = 0; i < inFrames * mChannels; i++) {
            // The low byte is masked and the high byte keeps its sign, giving a signed sample.
            in[history * mChannels + i] = (short) ((buffer[offset + 2 * i] & 0xff) | (buffer[offset + 2 * i + 1] << 8));
        }
        int total = inFrames + history;
        if (total == 0) {
            return true;
        }
        // For example, 44100 to 48000 gives a step of 0.91875 input frames for each output frame.
        double step = (double) mInRate / mOutRate;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A frame is written only while both neighbours i0 and i1 exist in this chunk.
        while (mPosition + 1 <= total - 1) {
            int i0 = (int) mPosition;
            int i1 = i0 + 1;
            double frac = mPosition - i0;
            for (int c = 0; c < mChannels; c++) {
                int v = (int) Math.round(in[i0 * mChannels + c] * (1 - frac) + in[i1 * mChannels + c] * frac);
                // ByteArrayOutputStream keeps only the low 8 bits, so the low byte and then the
                // high byte are written.
                out.write(v);
                out.write(v >> 8);
            }
            mPosition += step;
        }
        // Rebasing the position makes the kept last frame index 0 of the next call.
        mPosition -= total - 1;
        mLast = new short[mChannels];
        System.arraycopy(in, (total - 1) * mChannels, mLast, 0, mChannels);
        byte[] data = out.toByteArray();
        // Returns true when nothing was produced or no output is connected; otherwise it returns
        // the downstream result.
        return data.length == 0 || mOutput == null || mOutput.process(mOutputPin, timeUs, data, 0, data.length);
    }
}
