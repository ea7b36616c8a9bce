/*
 * Estimates a loudness envelope for the first track of an audio file by decoding only scattered
 * parts of it and turning them into one gain value per 30 ms frame. run() drives the work: each
 * step() feeds one compressed sample to the MediaCodec decoder, seeks the MediaExtractor ahead,
 * and reads at most one decoded PCM buffer, from which three average-amplitude points are taken.
 * After input ends, compensateGainPoint() pads each group of three measured points with nine
 * random in-between points. mappingToVirtualFrame() then interpolates them onto the fixed 30 ms
 * grid, and release() frees the codec and extractor. getGain(), getTimestamp() and getNumFrame()
 * hold results only after run() returns.
 */
package com.htc.zeroediting.detector;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Random;

/**
 * Implements Runnable so the whole decode-and-map pass can run on a worker thread; stop() from
 * another thread ends the loop after the current step.
 */
public class AudioDecoder2 implements Runnable {
    private final static String LOGTAG = "AudioDecoder2";
    private final static boolean LOG_ENABLE = false;

    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaFormat outputFormat;
    /**
     * Passed to configure() and used when releasing output buffers; with null, buffers are
     * released without rendering.
     */
    private Surface surface;

    /**
     * Buffer arrays from the codec's array-based API; indexes returned by the dequeue calls point
     * into these, so outputBuffers is refreshed when INFO_OUTPUT_BUFFERS_CHANGED arrives.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * Set when the extractor runs out of samples, or one input step after the seek cursor reaches
     * the duration; either way it ends the run loop.
     */
    private boolean sawInputEOS;
    /**
     * Set by stop() and checked once per loop pass in run().
     */
    private boolean quit;
    private boolean getEnoughSample;
    /**
     * Measured gain points, three per decoded buffer, each an average of the absolute sample value
     * shifted right by 7 (0 to 256); the parallel list holds their times in microseconds, and
     * compensateGainPoint() consumes and clears both.
     */
    private ArrayList<Short> referenceGainPoint;
    private ArrayList<Long> referenceGainPointTime;

    /**
     * Twelve entries per measured buffer, three measured values followed by nine random fill
     * values, with times in microseconds.
     */
    private int[] finalGainPoint;
    private long[] finalGainPointTime;

    /**
     * Final per-frame output: gains capped at GAIN_MAX and frame start times in milliseconds, both
     * sized to the full duration.
     */
    private int[] finalVirtualGain;
    private long[] finalVirtualGainPointTime;
    public final  static long TIME_PER_FRAME = 30000L;  // 30 ms per virtual frame
    /**
     * Number of final gain points produced per measured buffer, and also the multiplier applied to
     * the last point spacing to choose the next seek distance.
     */
    public final static int SAMPLES_ONE_TIME = 12;

    /**
     * Grows by 12 per measured buffer and sizes the finalGainPoint arrays.
     */
    private int specialNumFrame = 0;
    /**
     * Value reported by getNumFrame(); stays zero until mappingToVirtualFrame() sets it.
     */
    private int frameSize = 0;
    /**
     * Seek cursor in microseconds, advanced by jumpToNextDecodePoint(); mappingToVirtualFrame()
     * uses its own local variable of the same name.
     */
    private long totalTimeUs;
    /**
     * Time between the middle and last points of the latest measured buffer; zero until the first
     * buffer is measured.
     */
    private long lastGainPointInterval = 0;
    /**
     * Set once the cursor is clamped to the duration, so that the next input step marks end of
     * stream.
     */
    private boolean isEnd = false;

    private String musicType;
    private int msampleRate;
    private int mChannles;
    private long MusicDuration;


    /**
     * Window length in interleaved 16-bit values; each window reads every mChannles-th value, so
     * it reads 1024 / channels values in all (512 for stereo).
     */
    private final short AVERAGE_SMAPLE_COUNT = 1024;
    private final short BYTE_TO_SHORT = 2;
    private final short gainNormalizedRatio = 1;
    private final short gainNormalizedOffset = 120; // deafult: 120, range: 0~240
    private final short REF_SAMPLE_NUM = 3; // Number of reference gain points
    /**
     * Upper cap for every frame gain, and for the random range when two neighboring points are
     * equal.
     */
    private final short GAIN_MAX = 240;

    /**
     * Opens track 0 only and configures a decoder for its MIME type; the duration, sample rate and
     * channel count keys must be present, or the exception propagates to the caller.
     */
    public AudioDecoder2(String encodedPath, Surface surface) throws Exception {
        bufferInfo = new MediaCodec.BufferInfo();
        this.surface = surface;

        extractor = new MediaExtractor();
        extractor.setDataSource(encodedPath);

        MediaFormat format = extractor.getTrackFormat(0);
        long duration = format.getLong(MediaFormat.KEY_DURATION);
        String type = format.getString(MediaFormat.KEY_MIME);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        msampleRate = sampleRate;
        mChannles = channels;
        Log.d(LOGTAG, "[Dana] duration: " + duration + " us");
        Log.d(LOGTAG, "[Dana] sampleRate: " + msampleRate);
        Log.d(LOGTAG, "[Dana] channels: " + mChannles);
        Log.d(LOGTAG, "[Dana] type: " + type);

        musicType = type;
        MusicDuration = duration;
        codec = MediaCodec.createDecoderByType(musicType);
        codec.configure(format, surface, null , 0);
        codec.start();
        codec.flush();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        // Track 0 must be selected before the first readSampleData(), which reads only from
        // selected tracks.
        extractor.selectTrack(0);
        getEnoughSample = false;
        totalTimeUs = 0;
        referenceGainPoint = new ArrayList<Short>();
        referenceGainPointTime = new ArrayList<Long>();
    }

    /**
     * Returns whether input end of stream has been reached; output is polled once per call, so
     * decoded buffers can lag input by several steps.
     */
    public boolean step() {
        stepInputBuffers();
        stepOutputBuffers();

        return sawInputEOS;
    }

    private void stepOutputBuffers() {
        // Check if output buffer is ready to be read
        MediaCodec.BufferInfo info = bufferInfo;
        // Timeout 0 makes this non-blocking; INFO_TRY_AGAIN_LATER matches none of the branches, so
        // the step ends with nothing read.
        int res = codec.dequeueOutputBuffer(info, 0);
        // res should be index of output buffer

        // try again, if output is not available right now
        if (res >= 0) {
            int outputBufIndex = res;

            // Get a decoded (raw) sample
            ByteBuffer buf = outputBuffers[res];
            // Applies once at least nine points exist: each measured buffer adds exactly three
            // points, so index size - 9 is the start time of the oldest of the last three measured
            // buffers. A buffer repeating that timestamp is released without being measured.
            if (referenceGainPointTime.size() - (REF_SAMPLE_NUM * 3) >= 0) {
                if (info.presentationTimeUs ==
                    referenceGainPointTime.get(referenceGainPointTime.size() - (REF_SAMPLE_NUM * 3))) {
                    buf.clear();
                    // Renders only when a surface was given.
                    codec.releaseOutputBuffer(outputBufIndex, surface != null);
                } else {
                    // parse PCM wave
                    ShortBuffer shortBuf = buf.asShortBuffer();
                    int byte2short = BYTE_TO_SHORT;
                    int num_sample = 0;
                    int sum_sample = 0;
                    int i = 0;
                    int offset = 0;
                    short avgGainValue = 0;
                    long avgGainTime = 0;

                    // locate at beginning of buffer
                    for (i = offset; i < AVERAGE_SMAPLE_COUNT; i += mChannles) {
                        // Absolute index from the view's position; stepping by mChannles reads one
                        // value per channel group starting at the offset.
                        num_sample = shortBuf.get(shortBuf.position() + i);
                        num_sample = Math.abs(num_sample);
                        // Shifting right by 7 scales a 16-bit magnitude to 0..256, so the sum of
                        // at most 1024 values fits easily in an int.
                        sum_sample += (num_sample >> 7);

                    }
                    // Averages over the 1024 / mChannles values read; for example, stereo with
                    // every read value at 12800 gives 100 each, a sum of 51200, and 51200 / 512 =
                    // 100.
                    avgGainValue = (short)
                            ((sum_sample / (AVERAGE_SMAPLE_COUNT / mChannles)) * gainNormalizedRatio);
                    // With offset 0 this is the buffer's own timestamp.
                    avgGainTime = info.presentationTimeUs + (offset * 1000000L / msampleRate);
                    referenceGainPoint.add(avgGainValue);
                    referenceGainPointTime.add(avgGainTime);

                    num_sample = 0;
                    sum_sample = 0;
                    // locate at middle of buffer
                    offset = info.size / byte2short / mChannles / 2;
                    for (i = offset; i < (offset + AVERAGE_SMAPLE_COUNT); i += mChannles) {
                        num_sample = shortBuf.get(shortBuf.position() + i);
                        num_sample = Math.abs(num_sample);
                        sum_sample += (num_sample >> 7);
                    }
                    avgGainValue = (short)
                            ((sum_sample / (AVERAGE_SMAPLE_COUNT / mChannles)) * gainNormalizedRatio);
                    avgGainTime = info.presentationTimeUs + (offset * 1000000L / msampleRate);
                    referenceGainPoint.add(avgGainValue);
                    referenceGainPointTime.add(avgGainTime);

                    num_sample = 0;
                    sum_sample = 0;
                    // locate at last part of buffer
                    offset = info.size / byte2short / mChannles - AVERAGE_SMAPLE_COUNT / mChannles;
                    for (i = offset; i < (offset + AVERAGE_SMAPLE_COUNT); i += mChannles) {
                        num_sample = shortBuf.get(shortBuf.position() + i);
                        num_sample = Math.abs(num_sample);
                        sum_sample += (num_sample >> 7);
                    }
                    avgGainValue = (short)
                            ((sum_sample / (AVERAGE_SMAPLE_COUNT / mChannles)) * gainNormalizedRatio);
                    avgGainTime = info.presentationTimeUs + (offset * 1000000L / msampleRate);
                    referenceGainPoint.add(avgGainValue);
                    referenceGainPointTime.add(avgGainTime);

                    // Distance between the middle and last points, 34829 - 23219 = 11610 us in
                    // that example; jumpToNextDecodePoint() multiplies it by 12 to get the next
                    // seek, here 139320 us.
                    lastGainPointInterval = avgGainTime - referenceGainPointTime.get(referenceGainPointTime.size() - 2);
                    // Get 3 reference gain points
                    specialNumFrame = specialNumFrame + SAMPLES_ONE_TIME;
                    buf.clear();

                    codec.releaseOutputBuffer(outputBufIndex, surface != null);

                }
            } else {
                // parse PCM wave
                ShortBuffer shortBuf = buf.asShortBuffer();
                int byte2short = BYTE_TO_SHORT;
                int num_sample = 0;
                int sum_sample = 0;
                int i = 0;
                int offset = 0;
                short avgGainValue = 0;
                long avgGainTime = 0;

                // locate at beginning of buffer
                for (i = offset; i < AVERAGE_SMAPLE_COUNT; i += mChannles) {
                    num_sample = shortBuf.get(shortBuf.position() + i);
                    num_sample = Math.abs(num_sample);
                    sum_sample += (num_sample >> 7);

                }
                avgGainValue = (short)
                        ((sum_sample / (AVERAGE_SMAPLE_COUNT / mChannles)) * gainNormalizedRatio);
                avgGainTime = info.presentationTimeUs + (offset * 1000000L / msampleRate);
                // Get 3 reference gain points
                referenceGainPoint.add(avgGainValue);
                referenceGainPointTime.add(avgGainTime);

                num_sample = 0;
                sum_sample = 0;
                // locate at middle of buffer
                offset = info.size / byte2short / mChannles / 2;
                for (i = offset; i < (offset + AVERAGE_SMAPLE_COUNT); i += mChannles) {
                    num_sample = shortBuf.get(shortBuf.position() + i);
                    num_sample = Math.abs(num_sample);
                    sum_sample += (num_sample >> 7);
                }
                avgGainValue = (short)
                        ((sum_sample / (AVERAGE_SMAPLE_COUNT / mChannles)) * gainNormalizedRatio);
                avgGainTime = info.presentationTimeUs + (offset * 1000000L / msampleRate);
                referenceGainPoint.add(avgGainValue);
                referenceGainPointTime.add(avgGainTime);

                num_sample = 0;
                sum_sample = 0;
                // locate at last part of buffer
                offset = info.size / byte2short / mChannles - AVERAGE_SMAPLE_COUNT / mChannles;
                for (i = offset; i < (offset + AVERAGE_SMAPLE_COUNT); i += mChannles) {
                    num_sample = shortBuf.get(shortBuf.position() + i);
                    num_sample = Math.abs(num_sample);
                    sum_sample += (num_sample >> 7);
                }
                avgGainValue = (short)
                        ((sum_sample / (AVERAGE_SMAPLE_COUNT / mChannles)) * gainNormalizedRatio);
                avgGainTime = info.presentationTimeUs + (offset * 1000000L / msampleRate);
                referenceGainPoint.add(avgGainValue);
                referenceGainPointTime.add(avgGainTime);

                lastGainPointInterval = avgGainTime - referenceGainPointTime.get(referenceGainPointTime.size() - 2);
                // Get 3 reference gain points
                specialNumFrame = specialNumFrame + SAMPLES_ONE_TIME;
                buf.clear();

                codec.releaseOutputBuffer(outputBufIndex, surface != null);


            }
        } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Indexes from later dequeue calls refer to the new array, so it must be refreshed
            // here.
            outputBuffers = codec.getOutputBuffers();
        } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            outputFormat = codec.getOutputFormat();
        }
    }

    /**
     * Feeds at most one compressed sample per call and then moves the read position ahead, so the
     * decoder sees isolated samples spread over the file rather than a continuous stream.
     */
    private void stepInputBuffers() {
        // Feed input buffer with encoded samples
        int res = codec.dequeueInputBuffer(0);

        if (res >= 0) {
            int inputBufIndex = res;
            ByteBuffer buf = inputBuffers[res];
            int sampleSize = extractor.readSampleData(buf, 0);

            long presentationTimeUs = 0;

            // readSampleData() returns a negative size when no sample remains; the buffer is then
            // queued empty with the end-of-stream flag.
            if (sampleSize < 0) {
                Log.d(LOGTAG, "[MBEAT][Dana] Reach EOS. Stop decoding.");
                sawInputEOS = true;
                sampleSize = 0;
            } else {
                presentationTimeUs = extractor.getSampleTime();
            }

            int flags = 0;
            if (sawInputEOS)
                flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;

            codec.queueInputBuffer(inputBufIndex, 0, sampleSize,
                    presentationTimeUs, flags);

            // The seek in jumpToNextDecodePoint() then replaces the position set by advance().
            if (!sawInputEOS) {
                extractor.advance();
            }
            // Runs after every queued input, including the end-of-stream one.
            jumpToNextDecodePoint();
        }
    }

    @Override
    public void run() {
        Log.d(LOGTAG, "[MBEAT][Dana] Start decoding");
        long time_prev = System.currentTimeMillis();
        // Loops without blocking because both dequeue calls use a zero timeout; ends on stop() or
        // at end of input.
        while (!quit && !sawInputEOS) {
            step();
        }

        // Fill tail gain point
        referenceGainPoint.add((short)0);
        referenceGainPointTime.add(MusicDuration);
        Log.v(LOGTAG, "[Dana] Decoding time cost = " + (System.currentTimeMillis() - time_prev));
        time_prev = System.currentTimeMillis();
        // mappingToVirtualFrame() reads the arrays that compensateGainPoint() builds, so these two
        // calls must stay in this order.
        compensateGainPoint();
        mappingToVirtualFrame();
        Log.v(LOGTAG, "[Dana] Compensate time cost = " + (System.currentTimeMillis() - time_prev));
        // Frees the codec and extractor, so this object cannot decode again after run() returns.
        release();
        Log.v(LOGTAG, "[Dana] Done decoding");
    }

    /**
     * After run() the point lists are already empty; the final arrays are not touched and stay
     * readable through the getters.
     */
    public void release() {
        codec.flush();
        codec.stop();
        codec.release();
        codec = null;
        extractor.release();
        referenceGainPoint.clear();
        referenceGainPointTime.clear();
    }

    /**
     * Only sets the flag; run() sees it at the next loop check and still computes results and
     * releases the codec.
     */
    public void stop() {
        Log.d(LOGTAG, "[MBEAT][Dana] Cancelled by Script Generator. Stop decoding");
        quit = true;
    }

    /**
     * Lands on the nearest sync sample at or before start, so the next read can come from earlier
     * than the requested time.
     */
    public void seekTo(long start) {
        extractor.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    public boolean isQuit() {
        return quit;
    }

    /**
     * Walks specialNumFrame slots in groups of twelve. Slots 0 to 2 copy the next three measured
     * points. Slots 3 to 11 get random gains between the group's last measured point and the
     * following point, which is the next group's first point or the tail point added in run().
     */
    private void compensateGainPoint() {
        int refereceCount = 0;

        // generate gain point
        int randGain;
        int MaxGain;
        int MinGain;
        finalGainPoint = new int[specialNumFrame];
        finalGainPointTime = new long[specialNumFrame];
        for (int i = 0; i < specialNumFrame; i++) {
            if (i % SAMPLES_ONE_TIME == 0) {
                finalGainPoint[i] = referenceGainPoint.get(refereceCount).shortValue();
                finalGainPointTime[i] = referenceGainPointTime.get(refereceCount).longValue();
                refereceCount++;
            } else if (i % (SAMPLES_ONE_TIME)  == 1) {
                finalGainPoint[i] = referenceGainPoint.get(refereceCount).shortValue();
                finalGainPointTime[i] = referenceGainPointTime.get(refereceCount).longValue();
                refereceCount++;
            } else if (i % (SAMPLES_ONE_TIME)  == 2) {
                finalGainPoint[i] = referenceGainPoint.get(refereceCount).shortValue();
                finalGainPointTime[i] = referenceGainPointTime.get(refereceCount).longValue();
                refereceCount++;
            } else {
                // Takes a tenth of the gap to the next point; the nine fill points step by it from
                // slot 2's time, so the last one sits at nine tenths of the gap, and a 139320 us
                // gap gives steps of 13932 us.
                long curGainTimeInterval = (referenceGainPointTime.get(refereceCount).longValue() -
                        referenceGainPointTime.get(refereceCount - 1).longValue()) / (SAMPLES_ONE_TIME - 2);
                Random r = new Random();

                // The random range spans the two neighbors; when both equal g it becomes [max(g -
                // 50, 0), min(g + 30, 240)), so g = 0 gives 0 to 29.
                if (referenceGainPoint.get(refereceCount - 1).shortValue() > referenceGainPoint.get(refereceCount).shortValue()) {
                    MaxGain = referenceGainPoint.get(refereceCount - 1).shortValue();
                    MinGain = referenceGainPoint.get(refereceCount).shortValue();
                } else if (referenceGainPoint.get(refereceCount - 1).shortValue() < referenceGainPoint.get(refereceCount).shortValue()) {
                    MaxGain = referenceGainPoint.get(refereceCount).shortValue();
                    MinGain = referenceGainPoint.get(refereceCount - 1).shortValue();
                } else {
                    MaxGain = Math.min(referenceGainPoint.get(refereceCount - 1).shortValue() + 30,  GAIN_MAX);
                    MinGain = Math.max(referenceGainPoint.get(refereceCount - 1).shortValue() - 50, 0);
                }

                int rangeGain = MaxGain - MinGain;
                // nextInt() needs a positive bound; unequal neighbors always give one, and with
                // equal neighbors the range stays positive for measured values 0 to 256.
                randGain = r.nextInt(rangeGain) + MinGain;

                finalGainPoint[i] = randGain;
                finalGainPointTime[i] = finalGainPointTime[i - 1] + curGainTimeInterval;
            }
        }
        // After this the measured points exist only in the final arrays.
        referenceGainPoint.clear();
        referenceGainPointTime.clear();
    }

    /**
     * Resamples the final points onto 30 ms frames by ramping linearly from the previous point
     * toward the next, adding gainNormalizedOffset and capping at GAIN_MAX; times are stored in
     * milliseconds.
     */
    private void mappingToVirtualFrame() {
        long totalTimeUs = 0;
        int count = 0;
        float slope = 0;
        // Consider special realFrameSize and specialNumFrame
        frameSize = (int) (finalGainPointTime[finalGainPointTime.length - 1] / TIME_PER_FRAME);
        int realFrameSize = (int) (MusicDuration / TIME_PER_FRAME);
        finalVirtualGain = new int[realFrameSize];
        finalVirtualGainPointTime = new long[realFrameSize];

        //  Virtual Frame Mapping
        int n = 0;
        for (int i = 0; i < frameSize; i++) {
            if (i == 0) {
                // When the first point is not at time 0, frame 0 starts from gain 0 and the slope
                // climbs to that point; a gain of 60 at 90000 us is three frames away, giving
                // slope 20, so frames 1 and 2 get 140 and 160.
                if (finalGainPointTime[0] != 0) {
                /* If the first frame has not gain point,
                 use zero as its gain point and calculate the mapping gain point */
                    finalVirtualGainPointTime[i] = totalTimeUs / 1000;
                    finalVirtualGain[i] = gainNormalizedOffset;
                    slope = (finalGainPoint[n] - 0.0f) / ((finalGainPointTime[n] - 0) / (float) TIME_PER_FRAME);
                } else {
                    finalVirtualGainPointTime[i] = totalTimeUs / 1000;
                    finalVirtualGain[i] = finalGainPoint[0] + gainNormalizedOffset;
                    n++;
                    slope = ((float) finalGainPoint[n] - (float) finalGainPoint[n - 1]) / ((finalGainPointTime[n] - finalGainPointTime[n - 1]) / (float) TIME_PER_FRAME);
                }
            } else {
                totalTimeUs += TIME_PER_FRAME;
                finalVirtualGainPointTime[i] = totalTimeUs / 1000;
                // n advances by at most one point per frame, and count restarts at each advance,
                // so the ramp starts again from point n - 1.
                if (totalTimeUs < finalGainPointTime[n]) {
                    count++;
                    if (n < 1) {
                        finalVirtualGain[i] = Math.min((int) (0 + (count * slope) + gainNormalizedOffset), GAIN_MAX);
                    } else {
                        finalVirtualGain[i] = Math.min((int) ((finalGainPoint[n - 1]) + (count * slope) + gainNormalizedOffset), GAIN_MAX);
                    }
                } else {
                    // Frame 3 in the example above lands here: 90000 is not below 90000, so n
                    // becomes 1 and the gain is 60 + 120 = 180.
                    count = 0;
                    n++;
                    slope = ((float) finalGainPoint[n] - (float) finalGainPoint[n - 1]) / ((finalGainPointTime[n] - finalGainPointTime[n - 1]) / (float) TIME_PER_FRAME);
                    finalVirtualGain[i] = Math.min(finalGainPoint[n - 1] + gainNormalizedOffset, GAIN_MAX);
                }
            }
        }
        // Fill the remaining frames up to the music duration, fading the gain out
        if (frameSize < realFrameSize) {
            count = 0;
            // Fades linearly from the last passed point to 0 across the remaining frames, so the
            // last frame ends near the offset value of 120.
            slope = (0.0f - finalGainPoint[n - 1]) / (realFrameSize - frameSize);
            for (int i = frameSize; i < realFrameSize; i++) {
                totalTimeUs += TIME_PER_FRAME;
                finalVirtualGainPointTime[i] = totalTimeUs / 1000;
                count++;
                finalVirtualGain[i] = Math.min((int) ((finalGainPoint[n - 1]) + (count * slope) + gainNormalizedOffset), GAIN_MAX);
            }
            // getNumFrame() then reports the full-duration count.
            frameSize = realFrameSize;
        }
    }

    /**
     * Moves the seek cursor forward by 3 s until a buffer has been measured, then by 12 times the
     * last point spacing; once the cursor reaches the duration it is clamped there, and the
     * following call sets sawInputEOS.
     */
    private void jumpToNextDecodePoint() {
        long interval = 0;
        // Checked before the new jump, so one more sample is read at the clamped position before
        // input ends.
        if (isEnd) {
            sawInputEOS = true;
        }
        if (lastGainPointInterval == 0) {
            interval = 3000000;   // 3sec
        } else {
            interval = lastGainPointInterval * SAMPLES_ONE_TIME;
        }
        totalTimeUs += interval;
        if (totalTimeUs >= MusicDuration) {
            Log.d(LOGTAG, "isEnd = " + isEnd);
            totalTimeUs = MusicDuration;
            isEnd = true;
        }
        seekTo(totalTimeUs);
    }

    /**
     * Needs mappingToVirtualFrame() to have run; logs one line per frame of the full-duration
     * arrays.
     */
    private void dumpGain() {
        int num = finalVirtualGain.length;
        for (int i = 0; i < num; i++) {
            Log.d(LOGTAG, "[Dana] FINAL Gain[" + i + "] = " + finalVirtualGain[i] + " time = " + finalVirtualGainPointTime[i]);
        }
    }

    /**
     * Null until run() reaches mappingToVirtualFrame(); its length is the full-duration frame
     * count.
     */
    public int[] getGain() {
        return finalVirtualGain;
    }

    /**
     * Frame start times in milliseconds, 30 apart.
     */
    public long[] getTimestamp() {
        return finalVirtualGainPointTime;
    }

    public int getNumFrame() {
        return frameSize;
    }
}
