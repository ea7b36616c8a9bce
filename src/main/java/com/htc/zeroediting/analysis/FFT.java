/*
 * Computes the magnitude spectrum of a block of samples with an in-place iterative radix-2 FFT.
 * forward copies up to timeSize samples, zero-padding short input, and can apply a Hamming window.
 * It then reorders by bit reversal, runs the butterfly passes and stores magnitudes for bins 0 to
 * timeSize/2. getSpectrum returns that array itself, not a copy. freqToIndex maps a frequency in
 * Hz to the nearest bin.
 */
package com.htc.zeroediting.analysis;

/**
 * Radix-2 FFT over a window of timeSize samples (a power of two) taken at sampleRate; gives the
 * magnitude spectrum of timeSize / 2 + 1 bands.
 */
public class FFT {
    public static final int NONE = 0;
    public static final int HAMMING = 1;

    private final int timeSize;
    private final float sampleRate;
    private final float[] real;
    private final float[] imag;
    private final float[] spectrum;
    private int window = NONE;

    public FFT(int timeSize, float sampleRate) {
        // x & (x - 1) clears the lowest set bit, so it is zero only for powers of two and for
        // zero, which the second test rejects. For example, 1024 & 1023 is 0, while 1000 & 999 is
        // not.
        if ((timeSize & (timeSize - 1)) != 0 || timeSize <= 0) {
            throw new IllegalArgumentException("FFT: timeSize must be a power of two: " + timeSize);
        }
        this.timeSize = timeSize;
        this.sampleRate = sampleRate;
        real = new float[timeSize];
        imag = new float[timeSize];
        spectrum = new float[timeSize / 2 + 1];
    }

    public void window(int which) {
        window = which;
    }

    public void forward(float[] buffer) {
        for (int i = 0; i < timeSize; i++) {
            float v = i < buffer.length ? buffer[i] : 0f;
            if (window == HAMMING) {
                v *= (float) (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (timeSize - 1)));
            }
            real[i] = v;
            imag[i] = 0f;
        }
        // bit-reversal permutation
        for (int i = 1, j = 0; i < timeSize; i++) {
            int bit = timeSize >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                // Only real parts need swapping: imag is still all zeros here.
                float t = real[i]; real[i] = real[j]; real[j] = t;
            }
        }
        for (int len = 2; len <= timeSize; len <<= 1) {
            double ang = -2 * Math.PI / len;
            for (int i = 0; i < timeSize; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    // Twiddle factor e^(-2πik/len); for len 4 and k 1 it is (0, -1).
                    float wr = (float) Math.cos(ang * k), wi = (float) Math.sin(ang * k);
                    int a = i + k, b = i + k + len / 2;
                    float xr = real[b] * wr - imag[b] * wi;
                    float xi = real[b] * wi + imag[b] * wr;
                    real[b] = real[a] - xr;
                    imag[b] = imag[a] - xi;
                    real[a] += xr;
                    imag[a] += xi;
                }
            }
        }
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] = (float) Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
        }
    }

    public float[] getSpectrum() {
        return spectrum;
    }

    public int freqToIndex(float freq) {
        float bandWidth = sampleRate / timeSize;
        if (freq < bandWidth / 2) {
            return 0;
        }
        if (freq > sampleRate / 2 - bandWidth / 2) {
            return spectrum.length - 1;
        }
        // With sampleRate 44100 and timeSize 1024 a band is about 43.07 Hz, so 1000 Hz maps to
        // round(23.2) = 23.
        return Math.round(freq / bandWidth);
    }
}
