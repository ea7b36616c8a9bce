/*
 * Sums 16-bit little-endian PCM from several input pins into one stream. Each pin owns a byte
 * queue, and process() appends a chunk to its pin's queue. It then mixes the length that every
 * queue can supply, clips the sums and passes the result downstream with the time of the chunk
 * that completed it. The pin map and the queues are guarded by the object lock, and the output
 * filter is called only after that lock is released.
 */
package com.htc.media.audio;

import android.util.SparseArray;

import java.io.ByteArrayOutputStream;

import com.htc.media.interfaces.IAudioFilter;

/**
 * Mixes the 16-bit PCM of every input pin into one stream. Data queues per pin; as soon as every
 * pin holds some, the common length is summed (clipped to 16 bits) and handed to the output filter.
 */
public class AudioMixer implements IAudioFilter {
    private final SparseArray<ByteArrayOutputStream> mPins = new SparseArray<ByteArrayOutputStream>();
    private int mNextPin;
    private IAudioFilter mOutput;
    private int mOutputPin;

    private AudioMixer() {
    }

    public static AudioMixer create(int sampleRate, int channelCount) {
        return new AudioMixer();
    }

    public synchronized int addInputPin() {
        mPins.put(mNextPin, new ByteArrayOutputStream());
        return mNextPin++;
    }

    /**
     * Once a pin is removed, its queued bytes are dropped and mixing no longer waits for its data.
     */
    public synchronized void removePin(int pin) {
        mPins.remove(pin);
    }

    public void connectOuputFilter(IAudioFilter filter, int pin) {
        mOutput = filter;
        mOutputPin = pin;
    }

    /**
     * Drops the queued bytes of every pin but keeps the pins themselves.
     */
    public synchronized void flush() {
        for (int i = 0; i < mPins.size(); i++) {
            mPins.valueAt(i).reset();
        }
    }

    @Override
    public boolean process(int pin, long timeUs, byte[] buffer, int offset, int length) {
        byte[] mixed;
        synchronized (this) {
            ByteArrayOutputStream queue = mPins.get(pin);
            // Data for an unknown or removed pin is rejected with false and is not queued.
            if (queue == null) {
                return false;
            }
            queue.write(buffer, offset, length);
            int available = Integer.MAX_VALUE;
            for (int i = 0; i < mPins.size(); i++) {
                available = Math.min(available, mPins.valueAt(i).size());
            }
            // Rounds down to whole 16-bit samples: if the shortest queue holds 5 bytes, 4 are
            // mixed and 1 stays. An empty queue on any pin makes this 0, so nothing is emitted
            // until every pin has data.
            available &= ~1;
            if (available <= 0) {
                return true;
            }
            int[] sum = new int[available / 2];
            for (int i = 0; i < mPins.size(); i++) {
                byte[] data = mPins.valueAt(i).toByteArray();
                for (int s = 0; s < sum.length; s++) {
                    // The low byte is read unsigned and the high byte is sign-extended by the
                    // shift, so the bytes 0x00 0x80 read as -32768.
                    sum[s] += (short) ((data[2 * s] & 0xff) | (data[2 * s + 1] << 8));
                }
                mPins.valueAt(i).reset();
                // Puts back the bytes that lie beyond the mixed part: a queue of 6 bytes with 4
                // mixed keeps its last 2.
                mPins.valueAt(i).write(data, available, data.length - available);
            }
            mixed = new byte[available];
            for (int s = 0; s < sum.length; s++) {
                // Clips to the 16-bit range, so 30000 + 10000 = 40000 becomes 32767.
                int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[s]));
                mixed[2 * s] = (byte) v;
                mixed[2 * s + 1] = (byte) (v >> 8);
            }
        }
        // With no output connected, the mixed data is dropped and true is returned; otherwise the
        // downstream result is passed back.
        return mOutput == null || mOutput.process(mOutputPin, timeUs, mixed, 0, mixed.length);
    }
}
