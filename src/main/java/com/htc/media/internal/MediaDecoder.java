/*
 * Wraps a MediaExtractor and a MediaCodec to decode one selected audio or video track of a file,
 * one output frame per call. Callers open the source in the constructor, pick a track with
 * selectTrack, selectVideoTrack or selectAudioTrack, optionally set a surface, then call
 * startStep, repeat decodeOneFrame (returning held buffers through releaseBuffer), and finish with
 * stopStep and release; mDecoderState enforces that order. Seeks requested through seek are only
 * recorded and are carried out inside the next decode call. A static counter shared by all
 * instances tracks started video decoders and logs a warning at the limit.
 */
package com.htc.media.internal;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Surface;

import com.htc.media.buffer.MediaBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaDecoder {
    public static interface OnBufferDecodedListener{
    }
    OnBufferDecodedListener mOnBufferDecodedListener=null;
    /**
     * Static lock guarding DECODER_COUNT across all instances, so concurrent start and release
     * calls from different decoders do not lose updates.
     */
    private static Object mLockCount = new Object();
    private final String mSourcePath;
    private final MediaExtractor mMediaExtractor;
    private MediaCodec mCodec;
    private int mSelectedTrackIndex = -1;
    private int mDecoderState = 0; // 0-Idle; 1-Configured; 2-Run; 4-Stop; 5-Release; 7-Error
    /**
     * Volatile because seek may set it from another thread while the decode thread reads and
     * clears it.
     */
    private volatile boolean mIsSeeking = false;
    private MediaFormat mOutputFormat = null;
    private Surface mSurface;
    private int mSampleRate = -1;
    private int mChannelCount = -1;
    private boolean mFirstSample = true;
    private boolean mIsAudio = false;
    /**
     * Stays true across decode calls once the extractor runs out of samples, so no more input is
     * queued until a seek clears it.
     */
    private boolean mIsInputEOS = false;
    /**
     * Set by decodeOneFrame for unexpected decode exceptions and never cleared; read through
     * isCodecError.
     */
    private boolean mIsCodecError = false;
    private int mFlags = 0;
    private int mRotationDegree = 0;
    /**
     * True once any sample has been queued since the codec was created; doSeek flushes the codec
     * only then. Written under the extractor lock.
     */
    private boolean mHasQueueInputBuffers = false;
    private int mParentHash = 0;
    /**
     * Pending seek target and extractor seek mode, recorded by seek and applied by doSeek at the
     * start of the next decode.
     */
    private long mSeekTimeUs = 0;
    private int mSeekMode = 0;

    private static int DECODER_COUNT = 0;
    private static int DECODER_LIMIT = 4; // warning threshold for concurrently started video decoders

    public MediaDecoder(String source_path, int flags, int parentHash) throws IOException {
        mParentHash = parentHash;
        mSourcePath = source_path;
        mFlags = flags;
        
        mMediaExtractor = new MediaExtractor();
        // The extractor is released before rethrowing, so a failed setDataSource does not leave it
        // holding resources; no object is constructed in that case.
        try {
            mMediaExtractor.setDataSource(mSourcePath);
        } catch (IOException | RuntimeException e) {
            mMediaExtractor.release();
            throw e;
        }
    }

    public void setOuputSurface(Surface surface) {
        mSurface = surface;
    }

    public int getTrackCount() {
        return null == mMediaExtractor ? 0 : mMediaExtractor.getTrackCount();
    }

    public MediaFormat getTrackFormat(int index) {
        return null == mMediaExtractor ? null : mMediaExtractor.getTrackFormat(index);
    }

    public String getTrackMime(int index){
        MediaFormat  mediaFormat = getTrackFormat(index);
        return null == mediaFormat ? null : mediaFormat.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Keeps the track's format as mOutputFormat, which getFormat returns and the end-of-stream
     * path reads the duration from. Must come before startStep, since createDecoder needs
     * mSelectedTrackIndex.
     */
    public void selectTrack(int index) {
        if (null != mMediaExtractor) {
            mMediaExtractor.selectTrack(index);
            mSelectedTrackIndex = index;
            mOutputFormat = mMediaExtractor.getTrackFormat(index);
        }
    }

    public boolean selectVideoTrack() {
        return selectTrackForMime("video/");
    }

    public boolean selectAudioTrack() {
        return selectTrackForMime("audio/");
    }

    public void startStep() throws IllegalStateException {

        // createDecoder builds and configures the codec from the selected track; it fails when no
        // track was selected or when creation or configuration throws.
        if (!createDecoder()) {
            Log.e("MediaDecoder", "startStep failed with createDecoder");
            throw new IllegalStateException("Please check the configuration sequence");
        }
        // State is set to running before start so that a start failure can downgrade it to error,
        // which stopStep and release accept.
        mDecoderState = 2;
        try {
            mCodec.start();
        } catch (IllegalStateException e) {
            Log.e("MediaDecoder", "\t failed to start MediaCodec " + mParentHash);
            mDecoderState = 7;
            throw e;
        }
        // videoc codec count +
        synchronized (mLockCount) {
            // Only video decoders are counted, and release decrements under the matching
            // condition. The limit check sits outside the video test, so starting an audio decoder
            // also logs the warning while the video count is high.
            if (!mIsAudio) {
                DECODER_COUNT++;
                Log.v("MediaDecoder", "\t current video start codec count: " + DECODER_COUNT + " " + mParentHash);
            }
            if (DECODER_COUNT >= DECODER_LIMIT) {
                Log.e("MediaDecoder", "\t warning: the video codec count(" + DECODER_COUNT + ") has been exceeding limit  " + mParentHash);
            }
        }

        // decodeNextFrameImpl indexes these cached arrays by buffer index; they are refreshed
        // whenever the codec reports that output buffers changed.
        _inputBuffers = mCodec.getInputBuffers();
        _outputBuffers = mCodec.getOutputBuffers();
    }

    public void stopStep() throws IllegalStateException {
        Log.i("MediaDecoder", "stopStep mDecoderState " + mDecoderState + " " + mParentHash);

        // Only moves the state from running to stopped and keeps an error state as is; the codec
        // and extractor are freed later by release.
        if (2 != mDecoderState && 7 != mDecoderState) {
            Log.e("MediaDecoder", "stopStep error " + mParentHash);
            throw new IllegalStateException("Please check the configuration sequence");
        }

        Log.i("MediaDecoder", "stopStep done " + mParentHash);

        if (7 != mDecoderState) {
            mDecoderState = 4;
        }
    }

    public void release() throws IllegalStateException {
        Log.i("MediaDecoder", "release  mDecoderState = " + mDecoderState + " " + mParentHash);

        // The count is adjusted before the state check, and only for a video decoder whose start
        // succeeded.
        synchronized (mLockCount) {
            if (!mIsAudio) {
                if (2 == mDecoderState || 4 == mDecoderState) {  // Only a successful start incremented the count
                    DECODER_COUNT--;
                    Log.v("MediaDecoder", "\t current video release codec count: " + DECODER_COUNT + " " + mParentHash);
                }
            }
        }
        // videoc codec count -

        boolean stopped = 4 == mDecoderState || 7 == mDecoderState;
        // Codec and extractor are released at most once; state 5 makes later calls skip this
        // block.
        if (5 != mDecoderState) {
            Log.i("MediaDecoder", "release MediaCodec " + mParentHash);

            if (null != mCodec) {
                mCodec.release();
            }
            mMediaExtractor.release();
            mDecoderState = 5;
        }

        // The exception comes after resources are freed, so release without stopStep still frees
        // everything but reports misuse. A second release also throws, since state 5 is neither 4
        // nor 7. Example: after stopStep the state is 4, giving a decrement, a release and no
        // exception.
        if (!stopped) {
            throw new IllegalStateException("called release before stop");
        }
    }

    // ////////////////////////////////////////////////////private
    /**
     * Select the first track in {@link MediaExtractor} whose mime starts
     * with the given prefix.
     * 
     * @param mime
     * @return true if success, false if failure
     */
    private boolean selectTrackForMime(String mime) {
        if (null != mMediaExtractor) {
            // Scans tracks in index order and selects the first whose mime starts with the prefix;
            // for video/avc at index 0 and audio/mp4a-latm at index 1, the prefix audio/ selects
            // track 1.
            int tracks = getTrackCount();
            String trackMime = null;
            for (int index = 0; index < tracks; ++index) {
                trackMime = getTrackMime(index);
                if (trackMime.startsWith(mime)) {
                    selectTrack(index);
                    return true;
                }
            }
            Log.e("MediaDecoder", "\t no corresponding track found in the souce media");
            return false;
        }
        Log.e("MediaDecoder", "\t MediaExtractor is not initialized");
        return false;
    }

    public boolean hasAudio() {
        // Runs the same scan as selectTrackForMime but selects nothing; returns false when the
        // extractor has no tracks.
        int tracks = getTrackCount();
        String m = null;

        for (int index = 0; index < tracks; ++index) {
            m = getTrackMime(index);
            if (m.startsWith("audio/")) {
                return true;
            }
        }

        return false;
    }

    /**
     * try to get a google software decoder for the given mime and return its name
     * 
     * @param mime
     *            stream mime
     * @return MediaCodec supported name
     */
    private String getSoftwareCodecName(String mime){

        // Walks every codec the platform lists, skipping encoders, and returns the first decoder
        // whose name contains google and one of whose supported types appears within mime; returns
        // null when none matches.
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

            if (info.isEncoder()) {
                continue;
            }

            String[] types = info.getSupportedTypes();
            for (String type : types) {
                if (mime.contains(type)) {
                    if (info.getName().contains("google")) { // use the first codec that supported
                        return info.getName();
                    }
                }
            }
        }

        return null;
    }

    @SuppressLint("HTCSetDatasourceException")
    private boolean createDecoder() {
        
        boolean bRet = false;

        // Without a selected track nothing is created and false is returned, leaving the state
        // unchanged.
        if (-1 != mSelectedTrackIndex) {
            String mime = getTrackMime(mSelectedTrackIndex);

            mIsAudio = mime.startsWith("audio/");
            mHasQueueInputBuffers = false;

            // rotation metadata is only read for video tracks
            if (!mIsAudio) {
                Log.i("MediaDecoder", "\t begin MediaMetadataRetriever " + mParentHash);
                MediaMetadataRetriever mmdr = new MediaMetadataRetriever();
                try {
                    mmdr.setDataSource(mSourcePath);
                    String degrees = mmdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    Log.i("MediaDecoder", "\t end MediaMetadataRetriever");
                    if (degrees != null) {
                        // Parse failures land in the catch below and are only logged, keeping the
                        // previous rotation (0 by default); getFormat reports it under the
                        // Rotation key.
                        mRotationDegree = Integer.parseInt(degrees);
                    }
                } catch (Exception ex) {
                    Log.w("MediaDecoder", "" + ex, ex);
                } finally {
                    try {
                        mmdr.release();
                    } catch (IOException ex) {
                        Log.w("MediaDecoder", "" + ex, ex);
                    }
                }
            }

            try {
                // flag 1 requests a software decoder
                if ((mFlags & 1) > 0) {
                    String softwareVideoDecoderName = getSoftwareCodecName(mime);
                    mCodec = MediaCodec.createByCodecName(softwareVideoDecoderName);
                } else {
                    mCodec = MediaCodec.createDecoderByType(mime);
                }
            } catch (Exception ex) {
                    // Creation failure returns false without changing the state, so startStep
                    // throws IllegalStateException.
                    Log.e("MediaDecoder", "failed to create MediaCodec instance " + mParentHash);
                    return bRet;
            }

            if (null != mCodec) {
                Log.i("MediaDecoder", "\t codec name: " + mCodec.getName());
                try {
                    // Configures with the track's own format and the surface set by
                    // setOuputSurface (null gives ByteBuffer output), with no crypto and no flags.
                    mCodec.configure(getTrackFormat(mSelectedTrackIndex), mSurface, null, 0);
                } catch (Exception ex) {
                    // Configure failure marks the state as error, which later lets stopStep and
                    // release proceed.
                    mDecoderState = 7;
                    Log.e("MediaDecoder", "failed to configure MediaCodec instance " + mParentHash);
                    return bRet;
                }

                mDecoderState = 1;
                bRet = true;
            }
        }

        return bRet;
    }

    public MediaFormat getFormat(){
        // Before any track is selected, a placeholder of 44100 Hz, 2 channels and zero duration is
        // built. Sample rate and channel count learned from the codec's output format change
        // replace the track values, and rotation is added; the object returned is the one held
        // internally.
        if (null == mOutputFormat) {
            mOutputFormat = new MediaFormat();
            mOutputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
            mOutputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            mOutputFormat.setLong(MediaFormat.KEY_DURATION, 0);
        }

        if (mSampleRate > 0 && null != mOutputFormat) {
            mOutputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
        }
        if (mChannelCount > 0 && null != mOutputFormat) {
            mOutputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannelCount);
        }

        mOutputFormat.setInteger("Rotation", mRotationDegree);
        return mOutputFormat;
    }

    public int decodeOneFrame(final MediaBuffer buffer) {
        int iStart = -1;
        try {
            // Returns whatever decodeNextFrameImpl returned: an output buffer index, a negative
            // MediaCodec INFO code, -1 on failure or interruption, or BUFFER_FLAG_END_OF_STREAM at
            // end of stream. Exceptions never propagate; they are sorted below and leave -1.
            iStart = decodeNextFrameImpl(buffer);

        } catch (Exception e) {
            Log.e("MediaDecoder", "\t ========= decodeOneFrame =========== error current state is " + mDecoderState + " " + mParentHash);
            if (e instanceof IllegalStateException && mIsSeeking) {
                // it is normal that there is IllegalStateException during seek
                // it will be cause by a later dequeue call
                Log.e("MediaDecoder", "\t ignore one illegal state exception for seeking as buffers are flushed");
                // Clearing mIsSeeking here also drops the pending seek request, so doSeek never
                // runs for it.
                mIsSeeking = false;
            } else if (e instanceof IllegalStateException && (4 == mDecoderState || 5 == mDecoderState)) {
                // the codec has already been stopped or released
                Log.e("MediaDecoder", "\t end decode function while the codec has been stopped");
            } else {
                // Any other exception is recorded for isCodecError, and the call returns -1.
                mIsCodecError = true;
                Log.e("MediaDecoder", "Error! MediaCodec Error. Should be out of hardware resources, curret vcodec count is " + DECODER_COUNT + " " + mParentHash);
                e.printStackTrace();
            }
        }

        return iStart;
    }

    public void seek(long timeUs, int mode) {
        // Only records the request; the extractor seek and codec flush happen in doSeek at the
        // start of the next decodeNextFrameImpl, on the decoding thread. A second seek before then
        // overwrites the first.
        mIsSeeking = true;
        mSeekTimeUs = timeUs;
        mSeekMode = mode;
    }

    public boolean isCodecError() {
        return mIsCodecError;
    }

    public void doSeek(long timeUs, int mode) {
        // Holds the extractor lock, the same one the queue path takes while advancing, so a seek
        // and flush cannot interleave with an advance.
        synchronized (mMediaExtractor) {
            MediaExtractor mediaExtractor = mMediaExtractor;
            mediaExtractor.seekTo(timeUs, mode);
            if (mIsAudio) {
                doAudioSeek(mediaExtractor, timeUs);
            }

            // flush only when input buffers have already been queued
            if (mHasQueueInputBuffers) {
                // Flushing returns all codec buffers and discards input queued before the seek, so
                // output resumes from the new position.
                mCodec.flush();
                Log.i("MediaDecoder", "Flush input buffers due to buffers are enqueued");
            } else {
                Log.i("MediaDecoder", "Do not flush input buffers due to no buffers are enqueued");
            }

            mediaExtractor.getSampleTime();
        }
    }

    private void doAudioSeek(MediaExtractor mediaExtractor, long timeUs) {
        // advance audio samples until the target time is reached, for at most 100 ms
        if (null != mediaExtractor) {
            long startTime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - startTime) < 100) {
                long currentSampleTime = mediaExtractor.getSampleTime();

                // Stops on the first sample at or after the target: for a target of 2000000 us
                // with samples at 1980000 and 2003000 us, it stops on the second. When advance
                // returns false at end of data, the loop ends.
                if (currentSampleTime >= timeUs
                        || !mediaExtractor.advance()) {
                    break;
                }
            }
        }
    }

    /**
     * Cached codec buffer arrays indexed by buffer index, and the single BufferInfo reused by
     * every dequeueOutputBuffer call; they are used only by startStep and the decode path.
     */
    ByteBuffer[] _inputBuffers = null;
    ByteBuffer[] _outputBuffers = null;
    MediaCodec.BufferInfo _info = new MediaCodec.BufferInfo();
    /**
     * Applies any pending seek, then loops, feeding samples and polling output, until one output
     * buffer, an output format change, end of stream or a thread interrupt ends it.
     * INFO_TRY_AGAIN_LATER and buffer-change results keep the loop going.
     */
    private int decodeNextFrameImpl(final MediaBuffer mediaBuffer) {
        // Outside the running state this returns -1 without touching the codec.
        if (mDecoderState != 2) {
            Log.e("MediaDecoder", "\t Fatal: decode function is called while the codec state is not in state " + mParentHash);
            return -1;
        }

        int iRet = -1;
        MediaCodec mediaCodec = mCodec;
        MediaExtractor mediaExtractor = mMediaExtractor;

        if (mIsSeeking) {
            doSeek(mSeekTimeUs, mSeekMode);
            // A seek restarts input, so the sticky input end-of-stream flag is cleared to allow
            // queueing again.
            mIsInputEOS = false;
            mIsSeeking = false;
        }

        boolean bInputEOS = false;
        boolean bDone = false;
        // Presentation time of the last sample queued in this call, compared against output
        // timestamps after input end of stream.
        long inputEOSPts = -1;


        while (!bDone) {
            Thread curThread = Thread.currentThread();
            if (curThread.isInterrupted()) {
                Log.e("MediaDecoder", "decode loop is interrupted " + mParentHash);
                break;
            }

            int iIndexEnInputBuf = -1;
            int iIndexOfOutput = -1;

            // Need to check mIsInputEOS as seek may happen after EOS.
            if (!mIsInputEOS && !bInputEOS) {
                long enqueueStartTime = System.currentTimeMillis();
                while (true) {
                    // A timeout of 0 polls without blocking; the inner loop keeps queueing samples
                    // while input buffers are free.
                    iIndexEnInputBuf = mediaCodec.dequeueInputBuffer(0);

                    if (iIndexEnInputBuf < 0) {  // <0 there is no input buffer available
                        break;
                    }

                    if (curThread.isInterrupted()) {
                        Log.e("MediaDecoder", "enqueue loop is interrupted " + mParentHash);
                        break;
                    }

                    if (System.currentTimeMillis() - enqueueStartTime > 950) { // only logged, enqueueing goes on
                        Log.e("MediaDecoder", "enqueue input buffer timeout " + mParentHash);
                    }

                    ByteBuffer inputBuffer = _inputBuffers[iIndexEnInputBuf];
                    if (mFirstSample) {

                    }

                    // A negative size means the extractor has no more samples; an empty buffer
                    // flagged end-of-stream is queued so the codec drains its remaining output.
                    int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                    if (sampleSize < 0) {
                        sampleSize = 0;
                        mediaCodec.queueInputBuffer(iIndexEnInputBuf, 0, sampleSize, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        mIsInputEOS = true;
                        bInputEOS = true;
                    } else {
                        inputEOSPts = mediaExtractor.getSampleTime();
                        int extractorFlags = mediaExtractor.getSampleFlags();
                        // The extractor's sync-sample flag becomes the codec's sync-frame flag;
                        // other extractor flags are dropped.
                        mediaCodec.queueInputBuffer(iIndexEnInputBuf, 0, sampleSize, mediaExtractor.getSampleTime(),
                                (extractorFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0);

                        // Setting the flag and advancing happen under the extractor lock shared
                        // with doSeek.
                        synchronized (mMediaExtractor) {
                            mHasQueueInputBuffers = true;
                            mediaExtractor.advance();
                        }
                    }

                    if (mIsAudio) { // Avoid too many input buffers are enqueued
                        break;
                    }

                    // For video, waits up to 10 ms for output after each queued sample and stops
                    // filling as soon as output or a buffer change appears, so one call does not
                    // queue far ahead.
                    iIndexOfOutput = mediaCodec.dequeueOutputBuffer(_info, 10000);
                    if (iIndexOfOutput == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        _inputBuffers = mCodec.getInputBuffers();
                        _outputBuffers = mCodec.getOutputBuffers();
                        break;
                    }

                    if (iIndexOfOutput >= 0) {
                        break;
                    }
                }
            }

            // On interrupt, an output buffer already dequeued is handed back unrendered, and the
            // call returns the iRet of the previous pass, or -1.
            if (curThread.isInterrupted()) {
                if (iIndexOfOutput >= 0 && null != mediaCodec) {
                    try {
                        mediaCodec.releaseOutputBuffer(iIndexOfOutput, false);
                    } catch (IllegalStateException e) {
                        Log.e("MediaDecoder", "IllegalStateException caught");
                        e.printStackTrace();
                    }
                }
                break;
            }

            if (iIndexOfOutput < 0) {
                long delayTimeUs;
                // With no free input buffer the codec can only progress by producing output, so
                // the call waits; when input was just queued, it only polls.
                if (iIndexEnInputBuf < 0) {   // No input buffer is available
                    delayTimeUs = 100000;  // it will wait 100ms to become available
                } else {
                    delayTimeUs = 0;
                }
                iIndexOfOutput = mediaCodec.dequeueOutputBuffer(_info, delayTimeUs);
            }

            // An index beyond the cached array means the codec's buffer set has grown, so the
            // array is fetched again before it is indexed below.
            if (iIndexOfOutput >= _outputBuffers.length) {
                _outputBuffers = mCodec.getOutputBuffers();
            }

            // Every result, INFO codes included, becomes the return value unless end of stream
            // overrides it.
            iRet = iIndexOfOutput;
            switch (iIndexOfOutput) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                _inputBuffers = mCodec.getInputBuffers();
                _outputBuffers = mCodec.getOutputBuffers();
            }
            break;
            // Records rate and channels for getFormat and ends the call, returning
            // INFO_OUTPUT_FORMAT_CHANGED rather than a buffer.
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                if (mediaCodec.getOutputFormat().containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    mSampleRate = mediaCodec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    Log.i("MediaDecoder", "\t SampleRate " + mediaCodec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE));
                }

                if (mediaCodec.getOutputFormat().containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    mChannelCount = mediaCodec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    Log.i("MediaDecoder", "\t mChannelCount " + mChannelCount);
                }

                bDone = true;
            }
            break;
            default: {
                // For audio, if the decoded buffer's pts equals the last queued sample's pts after input EOS,
                // it is treated as the final frame without waiting for the codec's own EOS buffer.
                if (mIsAudio && bInputEOS && _info.presentationTimeUs == inputEOSPts) {
                    _info.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }

                if (mFirstSample) {
                    mFirstSample = false;
                }

                // With a MediaBuffer, the buffer stays dequeued and the caller must return it
                // through releaseBuffer using bufferIndex; without one, it is released at once and
                // rendered only when a surface is set.
                if (mediaBuffer != null) {
                    mediaBuffer.size = _info.size;
                    mediaBuffer.offset = _info.offset;
                    mediaBuffer.byteBuffer = _outputBuffers[iIndexOfOutput];

                    mediaBuffer.bufferIndex = iIndexOfOutput;
                    mediaBuffer.pts = _info.presentationTimeUs;
                } else {
                    if (null != mSurface) {
                        mediaCodec.releaseOutputBuffer(iIndexOfOutput, true);
                    } else {
                        mediaCodec.releaseOutputBuffer(iIndexOfOutput, false);
                    }
                }

                bDone = true;
            }
            break;
            }

            // End of stream counts only on a real buffer index; the return value then becomes the
            // flag constant.
            if (iIndexOfOutput >= 0 && (_info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (mediaBuffer != null) {
                    mediaBuffer.EOS = true;

                    // A zero or negative timestamp on the final buffer is replaced by the duration
                    // from the selected track's format, so callers still get a final position.
                    if (mediaBuffer.pts <= 0) {
                        mediaBuffer.pts = mOutputFormat.getLong(MediaFormat.KEY_DURATION);
                    }
                }
                iRet = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                break;
            }
        }

        return iRet;
    }

    public void releaseBuffer(int index, boolean render) {
        // Returns a buffer handed out through a MediaBuffer; when render is true, the frame goes
        // to the configured surface.
        MediaCodec mediaCodec = mCodec;
        mediaCodec.releaseOutputBuffer(index, render);
    }
}
