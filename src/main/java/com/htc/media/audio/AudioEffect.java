package com.htc.media.audio;

import com.htc.media.interfaces.IAudioFilter;

/**
 * A time-based effect on 16-bit PCM. It covers [beginUs, beginUs + durationUs); process() hands
 * each chunk on to the connected output filter, changed where it falls inside that window.
 */
public class AudioEffect implements IAudioFilter {
    public enum EffectType { None, FadeOut }

    private final long mBeginUs;
    private final long mDurationUs;
    private final EffectType mType;
    private final int mSampleRate;
    private final int mChannelCount;
    private int mPinCount;
    private IAudioFilter mOutput;
    private int mOutputPin;

    private AudioEffect(long beginUs, long durationUs, EffectType type, int sampleRate, int channelCount) {
        mBeginUs = beginUs;
        mDurationUs = durationUs;
        mType = type;
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
    }

    public static AudioEffect create(long beginUs, long durationUs, EffectType type, int sampleRate, int channelCount) {
        return new AudioEffect(beginUs, durationUs, type, sampleRate, channelCount);
    }

    public int addInputPin() {
        return mPinCount++;
    }

    public void connectOuputFilter(IAudioFilter filter, int pin) {
        mOutput = filter;
        mOutputPin = pin;
    }

    public void flush() {
    }

    /** Gain of the sample at timeUs: a fade out falls linearly from 1 to 0 across the window. */
    float gainAt(long timeUs) {
        if (mType != EffectType.FadeOut || mDurationUs <= 0) {
            return 1f;
        }
        long t = timeUs - mBeginUs;
        if (t <= 0) {
            return 1f;
        }
        if (t >= mDurationUs) {
            return 0f;
        }
        return 1f - (float) t / mDurationUs;
    }

    /**
     * timeUs is the time at which the chunk ends (the node passes its pts plus the chunk's
     * length). The input array is left as it was.
     */
    @Override
    public boolean process(int pin, long timeUs, byte[] buffer, int offset, int length) {
        byte[] out = new byte[length];
        int frameBytes = 2 * mChannelCount;
        long startUs = timeUs - (long) (length / frameBytes) * 1000000L / mSampleRate;
        for (int i = 0; i + 1 < length; i += 2) {
            long sampleUs = startUs + (long) (i / frameBytes) * 1000000L / mSampleRate;
            int s = (short) ((buffer[offset + i] & 0xff) | (buffer[offset + i + 1] << 8));
            int v = Math.round(s * gainAt(sampleUs));
            out[i] = (byte) v;
            out[i + 1] = (byte) (v >> 8);
        }
        return mOutput == null || mOutput.process(mOutputPin, timeUs, out, 0, length);
    }
}
