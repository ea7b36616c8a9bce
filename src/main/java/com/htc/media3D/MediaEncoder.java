/*
 * Encodes one or two tracks with MediaCodec encoders and muxes their output into one file through
 * a MediaMuxer. Callers construct it, add each track's format with addTrack, may take an input
 * surface, call start, then feed each track through encodeSampleData until a buffer carries the
 * end-of-stream flag. Each feed drains that track's encoder into the muxer. The muxer starts only
 * once every added track has reported its output format, so earlier tracks block in their drain
 * until the last format arrives. When every track has finished, the muxer is stopped and the
 * completion listener is told.
 */
package com.htc.media3D;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaEncoder {

    /**
     * Callbacks run on the thread that finished a track: onTrackComplete after that track's
     * encoder is released, and onComplete once, after the muxer stopped without error.
     */
    public interface OnEncodeCompleteListener{
        public void onComplete();
        public void onTrackComplete(int trackIndex);
    }

    /**
     * Receives the timestamp of each sample written to the muxer for that track, after any
     * timestamp adjustment.
     */
    public interface OnEncodeProgressListener{
        public void onTrackEncodeProgress(int trackIndex, long timeUs);
    }

    private OnEncodeCompleteListener mOnEncodeCompleteListener;
    private OnEncodeProgressListener  mOnEncodeProgressListener;
    public void setOnEncodeCompleteListener(OnEncodeCompleteListener listener){
        mOnEncodeCompleteListener = listener;
    }

    /**
     * Number of tracks added so far, the next track index, and the bound of every per-track loop;
     * at most two, the length of the per-track arrays.
     */
    private int mCurrentTrackCount =0;
    private MediaFormat[] mFormats = new MediaFormat[2];
    private boolean[] mCompleteFlags = new boolean[2];
    private MediaCodec[] mCodecs = new MediaCodec[2];
    /**
     * Muxer track index per encoder track, -1 until that track's output format has been added to
     * the muxer; drainEncoder starts the muxer once no entry is -1.
     */
    private int[] mMuxerTrackIndex = new int[2];
    private Object[] mMuxerTrackWaitObject = new Object[2];
    private ByteBuffer[][] mOutputBuffer = new ByteBuffer[2][];
    private MediaMuxer mMuxer;
    private boolean mMuxerStarted = false;

    private Surface[] mSurfaces = new Surface[2];
    /**
     * Last timestamp written per track, starting at 0, so each track's timestamps never go
     * backwards.
     */
    private long[] mLastPTS = new long[2];
    private String mOutputPath;
    /**
     * "V" for a MIME type starting with video, otherwise "A"; used only as a log tag.
     */
    private String[] mTrackType = new String[2];
    private int mOutputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;



    public MediaEncoder(String dstMp4Path, int outputFormat) throws IOException{
        mOutputPath = dstMp4Path;
        mOutputFormat = outputFormat;
        // The muxer exists from the start so tracks can be added to it as their encoders report
        // output formats.
        mMuxer = new MediaMuxer(mOutputPath, mOutputFormat);
        for (int i = 0; i < mMuxerTrackIndex.length; i++) {
            mMuxerTrackIndex[i] = -1;
            mMuxerTrackWaitObject[i] = new Object();
        }
    }

    /**
     * Creates and configures an encoder for the format's MIME type and returns the new track
     * index, 0 on the first call and 1 on the second. If configure fails, the encoder is released
     * before the exception propagates. The IOException from creating the encoder is rethrown
     * unchecked.
     */
    public int addTrack(MediaFormat mediaFormat){
        try {
            mFormats[mCurrentTrackCount] = mediaFormat;
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            MediaCodec encoder ;
            encoder = MediaCodec.createEncoderByType(mime);
            try {
                encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (RuntimeException e) {
                encoder.release();
                throw e;
            }
            mCodecs[mCurrentTrackCount] = encoder;
            mCompleteFlags[mCurrentTrackCount] = false;
            mTrackType[mCurrentTrackCount] = mime.startsWith("video")?"V":"A";
            return mCurrentTrackCount++;
        } catch (Throwable t) {
            // rethrow checked exceptions (e.g. IOException) without declaring them
            throw sneakyThrow(t);
        }
    }

    /**
     * Must run after addTrack and before start, because MediaCodec creates an input surface only
     * between configure and start. Storing the surface makes drainEncoder end input with
     * signalEndOfInputStream.
     */
    public Surface getInputSurface(int trackIndex){
        MediaCodec encoder = mCodecs[trackIndex];
        mSurfaces[trackIndex] = encoder.createInputSurface();
        return mSurfaces[trackIndex];
    }

    /**
     * Queues one input buffer only when feedWithByteBuffer is false, then drains ready output into
     * the muxer and, on an end-of-stream buffer, finishes the track. Returns -1 in every case,
     * including for a track whose encoder was already released.
     */
    public int encodeSampleData(int trackIndex, int byteBufferIndex, boolean feedWithByteBuffer, MediaCodec.BufferInfo bufferInfo){
        String TAG = mTrackType[trackIndex];
        MediaCodec encoder = mCodecs[trackIndex];

        if(encoder == null){
            return -1;
        }
        boolean endOfStream = (bufferInfo.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)>0;

        //Start handle and drain encoder
        if (!feedWithByteBuffer) {


            // For the end-of-stream buffer, a negative index means the caller holds no buffer, so
            // one is dequeued with a 10 ms timeout. A failure to queue is only logged, so draining
            // and finishing still run.
            if(endOfStream){
                try{
                    encoder.queueInputBuffer(byteBufferIndex<0? encoder.dequeueInputBuffer(10000):byteBufferIndex, bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                }catch (IllegalStateException e){
                    Log.e("MediaEncoder", "e " + e + " " + TAG);
                }
            }else {
                encoder.queueInputBuffer(byteBufferIndex , bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
            }
        }
        drainEncoder(trackIndex, encoder, endOfStream);

        //Last frame means finish this track
        if(endOfStream){
            // Releases this track's encoder, so later calls for this track return at the null
            // check.
            finishEncoding(trackIndex);
        }
        return -1;
    }

    /**
     * start all encoder.
     * @throws IllegalStateException
     */
    public void start() throws IllegalStateException {
        // Starts each added encoder; must follow addTrack and any getInputSurface call.
        for (int trackIndex = 0; trackIndex < mCurrentTrackCount; trackIndex++) {
            MediaCodec encoder = mCodecs[trackIndex];
            encoder.start();
            mOutputBuffer[trackIndex] = encoder.getOutputBuffers();
        }
    }
    /**
     * release all encoder.
     * @throws IllegalStateException
     */

    public  void release() throws IllegalStateException{
        // Encoders that already finished were nulled and are skipped. The muxer is stopped only if
        // it was started. After finishEncoding has stopped and nulled the muxer, it is left alone
        // here.
        for (int trackIndex = 0; trackIndex < mCurrentTrackCount; trackIndex++) {
            MediaCodec encoder = mCodecs[trackIndex];
            if(encoder!=null)
                encoder.release();
        }
        if(mMuxer!=null){
            if(mMuxerStarted){
                mMuxer.stop();
            }
            mMuxer.release();
            mMuxer = null;
            mMuxerStarted = false;
        }
    }




    private void finishEncoding(int trackIndex){
        MediaCodec encoder = mCodecs[trackIndex];

        if(encoder!=null) {
            encoder.stop();
            encoder.release();
            mCodecs[trackIndex] = null;
        }

        if(mOnEncodeCompleteListener!=null){
            mOnEncodeCompleteListener.onTrackComplete(trackIndex);
        }

        //All encoder finish mixing
        synchronized (mLockCompleteFlag){
            mCompleteFlags[trackIndex] = true;
            // Walks the flags from track 0 and breaks at the first unfinished one, so the muxer
            // stops only when the last index is reached with every flag set. With two tracks, if
            // track 1 finishes first the flags are [false, true] and the loop breaks at 0. When
            // track 0 then finishes they are [true, true], and the muxer is stopped and released.
            for (int i = 0; i < mCurrentTrackCount; i++) {
                if(mCompleteFlags[i]){
                    if(i==mCurrentTrackCount-1&&mMuxer!=null){
                        boolean stopped = false;
                        // A failed stop is logged and the muxer is still released, but onComplete
                        // is reported only when stop succeeded.
                        try {
                            mMuxer.stop();
                            stopped = true;
                        }catch (IllegalStateException e){
                            Log.e("MediaEncoder", e.getLocalizedMessage());
                        }
                        mMuxer.release();
                        mMuxer = null;

                        if(stopped&&mOnEncodeCompleteListener!=null){
                            mOnEncodeCompleteListener.onComplete();
                        }

                    }
                }else{
                    break;
                }
            }
        }

    }

    /**
     * Monitor on which earlier tracks wait until the last track's format is added and the muxer
     * started.
     */
    private Object mWaitForAllTrackConfigure =new Object();
    /**
     * Guards the completion flags and muxer shutdown so two tracks finishing together cannot both
     * stop the muxer.
     */
    private Object mLockCompleteFlag= new Object();
    /**
     * Without end of stream, returns as soon as a 10 ms poll yields nothing. At end of stream,
     * keeps polling until the output buffer flagged end of stream appears.
     */
    private void drainEncoder(int trackIndex, MediaCodec mEncoder, boolean endOfStream) {
        final int TIMEOUT_USEC = 10000;     // 10ms
        if (endOfStream) {
            // Surface input has no input buffer to flag, so end of stream is signalled on the
            // encoder itself.
            if(mSurfaces[trackIndex]!=null){
                mEncoder.signalEndOfInputStream();
            }
        }

        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an mEncoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer cannot take new tracks once started, so a later format change is
                // fatal.
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();

                synchronized (mWaitForAllTrackConfigure) {
                int addedMuxerTrackIndex = mMuxer.addTrack(newFormat);
                mMuxerTrackIndex[trackIndex] = addedMuxerTrackIndex;
                // Example with two tracks: track 1's format arrives first, giving indices [-1, 0].
                // The loop breaks at 0, and this thread waits. Track 0's format then gives [1, 0],
                // the loop reaches index 1, starts the muxer and wakes the waiter. The wait has no
                // timeout and only another track's drain calls notifyAll, so tracks must be
                // drained on separate threads.
                for (int i = 0; i < mCurrentTrackCount; i++) {
                    int muxerTrackIndex = mMuxerTrackIndex[i];
                    if(muxerTrackIndex==-1){
                        break;
                    }
                    if(i==mCurrentTrackCount-1){
                        mMuxer.start();
                        mMuxerStarted = true;
                    }
                }
                    try {
                        if(!mMuxerStarted){
                            mWaitForAllTrackConfigure.wait();
                        }else{
                            mWaitForAllTrackConfigure.notifyAll();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else if (encoderStatus < 0) {
                // ignore other status codes
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                // Codec config data is not written as a sample; zeroing its size skips the write,
                // but the buffer is still released below.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // Limits the buffer to the valid bytes the muxer copies.
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    int muxerTrackIndex = mMuxerTrackIndex[trackIndex];

                    //for MediaMuxer could not accept PTS < previous PTS.
                    if (mBufferInfo.presentationTimeUs < mLastPTS[trackIndex]) {
                        // Example: with 1,000,000 µs last written and a buffer at 990,000 µs, the
                        // sample is written at 1,033,333 µs. Because the last value starts at 0, a
                        // negative first timestamp becomes 33,333.
                        mBufferInfo.presentationTimeUs = mLastPTS[trackIndex] + 33333;
                    }
                    String TT = mTrackType[trackIndex];
                    mMuxer.writeSampleData(muxerTrackIndex, encodedData, mBufferInfo);
                    if (mOnEncodeProgressListener != null) {
                        mOnEncodeProgressListener.onTrackEncodeProgress(trackIndex, mBufferInfo.presentationTimeUs);
                    }
                    mLastPTS[trackIndex] = mBufferInfo.presentationTimeUs;
                }
                // Every dequeued output buffer is returned so the codec can reuse it, whether it
                // was written or not.
                mEncoder.releaseOutputBuffer(encoderStatus, false);


                // The end-of-stream output ends the loop; reaching it on an ordinary feed is only
                // logged.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w("MediaEncoder", "reached end of stream unexpectedly");
                    }
                    break;      // out of while
                }
            }
        }
    }

    /**
     * The cast to T is erased at runtime, so any throwable leaves without a checked declaration.
     * The RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
