/*
 * Turns decoded 16-bit PCM frames into spectra and hands each new spectrum, the one before it and
 * a timestamp to a listener. submitNative drives a native helper one window at a time.
 * prepareTransform stages a window and performTransform writes floats into a direct buffer. The
 * result is copied into spectrum, delivered, then copied into previousSpectrum so the next
 * callback can compare. Timestamps come from a per-instance clock that restarts at the frame's
 * presentation time and otherwise advances by one window's duration.
 */
package com.htc.zeroediting.detector;

import android.util.Log;

import com.htc.beat.ndk.NativeHelper;
import com.htc.zeroediting.analysis.FFT;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpectrumAnalyzer {
    private static final String LOGTAG = "SpectrumAnalyzer";
    private int windowSize;
    private int maxSubmissionBytes;
    private FloatBuffer mono;
    private FloatBuffer samples;
    /**
     * Sized windowSize / 2 + 1 bins, e.g. 513 for a 1024 window; the listener receives this array
     * and previousSpectrum directly, and both are overwritten on the next window.
     */
    private float[] spectrum;
    private float[] previousSpectrum;
    FFT fft;
    private SpectrumAnalyzerListener spectrumAnalyzerListener;
    /**
     * When true, the next window takes presentationTimeUs instead of advancing curTime; it can
     * still be set when a call ends and then applies to the first window of the next call.
     */
    private boolean SyncTime;
    /**
     * firstTime, curTime and count belong to each instance, so every analyzer keeps its own
     * clock, and the constructor resets only that instance's clock.
     */
    private boolean firstTime;
    private long curTime;
    private static final boolean LOG_SA = false;
    private int count;

    private ByteBuffer spectrumBuffer;

    public interface SpectrumAnalyzerListener {
        void onSpectrumUpdated(float[] oldSpectrum, float[] newSpectrum, long timeUs);
    }

    public SpectrumAnalyzer(int sampleRate, int windowSize, int maxSubmissionBytes) {
        Log.d(LOGTAG, "[Robin] New one SpectrumAnalyzer");

        this.windowSize = windowSize;
        this.maxSubmissionBytes = maxSubmissionBytes;
        allocateBuffers();

        // room for 513 floats of native spectrum output
        spectrumBuffer = ByteBuffer.allocateDirect(2052)
                .order(ByteOrder.nativeOrder());

        fft = new FFT(windowSize, sampleRate);
        fft.window(1);
        curTime = 0;
        count = 0;
        SyncTime = false;
        firstTime = true;

    }

    private void allocateBuffers() {
        spectrum = new float[windowSize / 2 + 1];
        previousSpectrum = new float[windowSize / 2 + 1];
    }

    public void submitNative(ByteBuffer frame, int byteCount,
            long presentationTimeUs, int samplerate, int channels) {
        // Byte position in frame handed to prepareTransform, growing by 2048 per window; the count
        // passed is frames per channel, e.g. 4096 bytes of stereo 16-bit audio gives 4096 / 2 / 2
        // = 1024.
        int offset = 0;

        // keep transforming while the native side reports a prepared window
        while (NativeHelper.prepareTransform(frame, offset,
                byteCount / 2 / channels, channels) == 1) {

            if (SyncTime == false && firstTime == false) {

                // Whole microseconds per window in int arithmetic: windowSize 1024 at 44100 Hz
                // gives 1024000000 / 44100 = 23219.
                curTime += windowSize * 1000000 / samplerate;
                if (LOG_SA) Log.d(LOGTAG, "curTime: " + curTime);
            } else {
                // Taken on the instance's very first window and whenever SyncTime was set; in one
                // call, window 1 uses presentationTimeUs, window 2 advances and sets SyncTime, and
                // window 3 uses presentationTimeUs again.
                curTime = presentationTimeUs;
                SyncTime = false;
            }

            if (offset == 2048) {
                SyncTime = true;
            }

            NativeHelper.performTransform(spectrumBuffer);

            // Reads spectrum.length floats from the start of the native buffer, so windowSize / 2
            // + 1 must not exceed its 513 floats or get throws BufferUnderflowException.
            spectrumBuffer.asFloatBuffer().get(spectrum);

            if (spectrumAnalyzerListener != null) {
                spectrumAnalyzerListener.onSpectrumUpdated(previousSpectrum, spectrum,
                        curTime);
            } else {
                Log.d(LOGTAG, "[Robin][sub] spectrumAnalyzerListener is NULL");
            }

            // Copying after the callback lets the listener see the previous window beside the new
            // one; a listener that keeps either array must copy it.
            System.arraycopy(spectrum, 0, previousSpectrum, 0, spectrum.length);

            offset += 2048;
            firstTime = false;
        }

    }

    private void analyzeSamples(FloatBuffer samples, long timeStamp) {
        samples.array();
        // array() needs a buffer backed by an accessible array, and the whole array is transformed
        // regardless of position and limit.
        fft.forward(samples.array());
        float[] result = fft.getSpectrum();

        if (spectrumAnalyzerListener != null) {
            spectrumAnalyzerListener.onSpectrumUpdated(previousSpectrum, result, timeStamp);
        }

        System.arraycopy(result, 0, previousSpectrum, 0, result.length);

    }

    /**
     * @param samples
     * @param mono
     * @return always false
     */
    private boolean populateSamples(FloatBuffer samples, FloatBuffer mono) {

        int originalLimit = mono.limit();

        // Moves as many floats as both sides allow, e.g. 300 left in mono and 1024 free in samples
        // moves 300; mono's limit is narrowed for put and restored, so its data past the new
        // position stays readable.
        final int merge = mono.remaining() < samples.remaining()
                ? mono.remaining() : samples.remaining();
        mono.limit(mono.position() + merge);

        if (LOG_SA) Log.d(LOGTAG, "populateSamples: " + mono.position() + " : " + merge);
        samples.put(mono);
        mono.limit(originalLimit);

        if (LOG_SA) Log.d(LOGTAG, "Samples populated: " + samples.remaining());
        if (LOG_SA) Log.d(LOGTAG, "Mono remaining: " + mono.remaining());
        return false;
    }

    private void convertStereoShortToMonoFloat(ShortBuffer stereo, FloatBuffer mono, int size) {
        stereo.position(0);
        mono.position(0);
        mono.limit(mono.capacity());
        for (int i = 0; i < size; i++) {
            // Averages two consecutive shorts and scales by 32767, so 32767 and 32767 give 1.0;
            // one pass reads four shorts and writes two floats.
            mono.put((stereo.get() + stereo.get()) / 2.0f / 32767f);
            mono.put((stereo.get() + stereo.get()) / 2.0f / 32767f);
        }
        stereo.position(0);
        mono.position(0);
        mono.limit(size);
    }

    public void setSpectrumAnalyzerListener(SpectrumAnalyzerListener listener) {
        this.spectrumAnalyzerListener = listener;
    }

    public int getFrequencyIndex(int freq) {
        return fft.freqToIndex(freq);
    }

    List<Float> spectralFlux = new ArrayList<Float>();

}
