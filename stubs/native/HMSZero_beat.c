/* Stand-in for libHMSZero_beat, the beat analysis's spectrum helper (as SpectrumAnalyzer calls it):
 * allocate(window) sets the window length in samples; prepareTransform(pcm, byteOffset, frames,
 * channels) takes one window of 16-bit PCM from the byte offset, averaged to mono, and returns 1
 * (0 when fewer than a window of frames remain there); performTransform(out) writes the window's
 * Hamming-windowed magnitude spectrum, window / 2 + 1 floats, as the app's own FFT class computes it. */
#include <math.h>
#include <stdlib.h>
#include "com_htc_beat_ndk_NativeHelper.h"

static float *g_samples;
static int g_window;

JNIEXPORT jint JNICALL Java_com_htc_beat_ndk_NativeHelper_allocate(JNIEnv *e, jclass c, jint window)
{
    if (window <= 0 || (window & (window - 1)) != 0) return -1;
    free(g_samples);
    g_samples = malloc(sizeof(float) * window);
    g_window = window;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_beat_ndk_NativeHelper_free(JNIEnv *e, jclass c)
{
    free(g_samples); g_samples = NULL; g_window = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_beat_ndk_NativeHelper_prepareTransform(JNIEnv *e, jclass c, jobject pcm, jint offset, jint frames, jint channels)
{
    short *src = pcm ? (*e)->GetDirectBufferAddress(e, pcm) : NULL;
    if (src == NULL || g_samples == NULL || channels <= 0 || offset < 0) return -1;
    int first = offset / 2 / channels;
    if (frames - first < g_window || (*e)->GetDirectBufferCapacity(e, pcm) < (jlong) (first + g_window) * channels * 2) return 0;
    for (int i = 0; i < g_window; i++) {
        float sum = 0;
        for (int ch = 0; ch < channels; ch++) sum += src[(first + i) * channels + ch];
        g_samples[i] = sum / channels / 32767.0f;
    }
    return 1;
}

JNIEXPORT jint JNICALL Java_com_htc_beat_ndk_NativeHelper_performTransform(JNIEnv *e, jclass c, jobject out)
{
    float *spectrum = out ? (*e)->GetDirectBufferAddress(e, out) : NULL;
    int n = g_window;
    if (spectrum == NULL || g_samples == NULL || (*e)->GetDirectBufferCapacity(e, out) < (jlong) (n / 2 + 1) * 4) return -1;
    float *re = malloc(sizeof(float) * n), *im = calloc(n, sizeof(float));
    for (int i = 0; i < n; i++) re[i] = g_samples[i] * (float) (0.54 - 0.46 * cos(2 * M_PI * i / (n - 1)));
    for (int i = 1, j = 0; i < n; i++) { /* bit-reversal permutation */
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) { float t = re[i]; re[i] = re[j]; re[j] = t; }
    }
    for (int len = 2; len <= n; len <<= 1) {
        for (int i = 0; i < n; i += len) {
            for (int k = 0; k < len / 2; k++) {
                float wr = (float) cos(-2 * M_PI * k / len), wi = (float) sin(-2 * M_PI * k / len);
                int a = i + k, b = i + k + len / 2;
                float xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                re[b] = re[a] - xr; im[b] = im[a] - xi;
                re[a] += xr; im[a] += xi;
            }
        }
    }
    for (int i = 0; i <= n / 2; i++) spectrum[i] = sqrtf(re[i] * re[i] + im[i] * im[i]);
    free(re); free(im);
    return 0;
}
