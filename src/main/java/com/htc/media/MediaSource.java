/*
 * Decodes one track of a media file, video for type 0 or audio for type 1, through a MediaDecoder
 * into a pts-ordered pool of MediaBuffer frames that callers pull with read. create records flags,
 * track and surface; start runs startImpl inline or on a new thread to build and start the decoder
 * and launch a decode thread. That thread decodes frame by frame, queues each frame and runs
 * finishPrepare and, while seeking, finishSeek, which notify the listeners once a suitable frame
 * is pooled or a timeout passes. seek only posts a target under mSeekLock for the loop, and stop
 * waits out any start, interrupts the loop and releases the codec.
 */
package com.htc.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.htc.media.buffer.MediaBuffer;
import com.htc.media.interfaces.IMediaSource;
import com.htc.media.internal.MediaDecoder;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Class representing a media data source, it can output/input the {@link MediaBuffer}
 */
public class MediaSource implements IMediaSource
{
    private static final String TAG = "MediaSource";

    /**
     * Create the {@link MediaSource} by the given input media path, and the target handle.
     *   In this method will not to bulid {@link MediaDecoder}, please reference to
     *   {@link MediaSource#startImpl()}
     */
    static public IMediaSource create(String path, int mediaType, int flags, Surface outputSurface) throws IOException
    {
        // Type 0 builds a plain MediaSource and type 1 an AudioSource. No decoder exists yet, so
        // selectTrack and setOutputSurface only record mMediaType and mSurface here;
        // initMediaDecoder applies both to the decoder it creates later.
        MediaSource s = null;
        if (mediaType == 0)
        {
            s = new MediaSource(path, mediaType);
        }
        else if (mediaType == 1)
        {
            s = new AudioSource(path, mediaType);
        }
        s.setFlags(flags);
        s.selectTrack(mediaType);
        s.setOutputSurface(outputSurface);
        return s;
    }

    @Override
    public int start(boolean sync){
        // Position 0 means no initial seek, because startImpl and the decode loop act on
        // mInitialSeekPos only when it is above zero.
        return doStart(sync, 0);
    }

    @Override
    public int start(boolean sync, long startPos) {
        return doStart(sync,startPos);
    }

    protected int doStart(boolean sync, long startPos){
        // Returns 0 once the start is launched, and 3 when the source is already started, prepared
        // or released or has no path. With sync false a 0 does not mean the decoder started, since
        // startImpl reports its failures through the prepare listener.
        int ret = 3;
        Log.i(TAG, "("+mMediaType+") " + "performance start startPos = " +startPos + " sync = " +sync+ " (" + mPath + ") " + this.hashCode());
        // A second start on the same object is refused and reported as a state error; reInitCodec
        // clears mStarted, mPrepared and mReleased before it calls start again.
        if (mStarted || mPrepared || mReleased ) {
            Log.e(TAG, "failed to start MediaSource for a started/release source " + this.hashCode());
            synchronized (mLockPrepareListener){
                if (mPrepareListener != null){
                    mPrepareListener.onPrepareError(new Exception("State Error"));
                }
            }
        } else {
            // mStarting is set before the work begins, so a stop issued meanwhile blocks on
            // mWaitStarting until the runnable clears the flag and notifies.
            mStarting = true;
            mStartTimestamp = System.currentTimeMillis();
            // Kept for startImpl, which seeks the new decoder there, and for finishPrepare, which
            // treats it as the target of the first prepared frame.
            mInitialSeekPos = startPos ;
            mStartTimestamp = System.currentTimeMillis();
            if (mPath != null) {
                Runnable startRunnable = new Runnable()
                {
                    public void run()
                    {
                        // mStartLock keeps startImpl and the body of stop from overlapping.
                        // VideoSequentialInitLock is static, so video sources across all instances
                        // build their decoders one at a time, while audio sources do not wait on
                        // it.
                        synchronized (mStartLock)
                        {
                            if (mMediaType == 0)
                            {
                                synchronized (VideoSequentialInitLock)
                                {
                                    MediaSource.this.startImpl();
                                }
                            }
                            else
                            {
                                MediaSource.this.startImpl();
                            }
                            mStarting = false;
                            synchronized (mWaitStarting) 
                            {
                                mWaitStarting.notifyAll();
                            }
                        }
                    }
                };

                // With sync true the runnable runs on the caller's thread and this thread object
                // is never started.
                Thread startThread = new Thread(startRunnable);

                if (sync) {
                    startRunnable.run();
                } else {
                    startThread.start();
                }
                ret = 0;
            }
        }
        return ret;
    }

    @Override
    public int stop(boolean sync)
    {
        // Always returns 0. The order matters: wait for an in-flight start, then under mStartLock
        // interrupt the decode thread, then release the codec now for a sync stop or hand the
        // release to another thread.
        int ret = 0;
        long begin = System.currentTimeMillis();

        // if the media source is still starting, wait until the start finishes
        synchronized (mWaitStarting) 
        {
            {
                try
                {
                    // The loop re-checks mStarting after each wakeup; the start runnable clears it
                    // just before notifying.
                    while (mStarting)
                    {
                        mWaitStarting.wait();
                    }
                }catch(InterruptedException e)
                {
                    // On interruption the wait is abandoned, the release listener is told, and
                    // stop carries on.
                    e.printStackTrace();
                    mReleaseListener.onRelease();
                }
            }
        }

        synchronized (mStartLock)
        {
            // mAsyncStop is read by startImpl, which then returns 3 without launching a decode
            // thread, and by the decode loop, which releases the codec itself when it sees the
            // interrupt.
            mAsyncStop = !sync;
            if (mDecodeThread != null)
            {
                // The interrupt ends the decode loop at its next check. A sync stop waits for it
                // so the codec is not released while the loop still uses it. The wait lets go of
                // mStartLock: a decode thread that re-initialises the codec at EOS takes it, and
                // the decode thread it starts is stopped in turn.
                mDecodeThread.interrupt();
                if(sync) {
                    try {
                        while (mDecodeThread.isAlive()) {
                            mDecodeThread.interrupt();
                            // Each pass reads mDecodeThread afresh and interrupts it again,
                            // polling every 10 ms until that thread has exited.
                            mStartLock.wait(10);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // For an async stop with no running loop, or once the loop has marked the codec
            // invalid at end of stream, no loop will see the interrupt, so a separate thread
            // releases the codec; otherwise the active loop does it.
            if (sync)
            {
                stopAndReleaseCodec();
            }
            else if(!sync && (!mIsThreadActive || mIsCodecInvalid))
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        stopAndReleaseCodec();
                    }
                }, "StopCodecAsync").start();
            }
        }
        long end = System.currentTimeMillis();
        long spanMs = end - begin ;

        return ret;
    }

    @Override
    public boolean seek(long time, int seekMode)
    {
        // Returns false only when reInitCodec fails to rebuild the decoder; otherwise the seek is
        // queued and its outcome arrives through the seek listener.
        boolean ret = true;

        if (mHasAudio == false && mMediaType == 1)
        {
            Log.w(TAG, "the audio source has no audio track, do special handle for Seek "+this.hashCode());
            if (mSeekListener != null)
                mSeekListener.onSeekComplete(0); // for the empty audio track, just complete its state to change the media state
        }
        else
        {
            // The target is clamped to the range 0 to duration in microseconds; e.g. on a 10000000
            // us file a request for 12000000 becomes 10000000, and an unknown duration of 0 clamps
            // every target to 0.
            if (time < 0){
                Log.e(TAG, "seek position is invalid, correct the seek time as 0");
                time = 0;
            }
            
            if (time > getDuration()){
                Log.e(TAG, "seek position is invalid, correct the seek time as duration");
                time = getDuration();
            }

            // At end of stream the decode loop has exited and marked the codec invalid, so the
            // decoder is rebuilt and the seek runs once it has prepared, instead of being posted
            // to a loop that no longer runs.
            if (mIsCodecInvalid)
            {
                ret = reInitCodec(time);
            }
            else
            {
                mSeekBeginTime = System.currentTimeMillis();
                // The decode loop reads these fields under the same lock. A clamped target is
                // never negative, so mCurrentSeekTo -1 cannot equal it, and seeking twice to one
                // position still triggers a decoder seek.
                synchronized (mSeekLock){
                    mSeekTo = time;
                    mSeekMode = seekMode;
                    mSeekMode = 0;
                    mCurrentSeekTo = -1; //set invalid seek to position to enforce seek operation in next decode loop
                    mSeeking = true;
                }
                // Frames from before the seek are dropped at once so read cannot return them; the
                // loop clears the pool again when it applies the seek.
                releaseAllBuffer();
            }
        }

        return ret;
    }

    @Override
    public void enableFrameAccuracySeek(boolean enable)
    {
        mFrameAccuraySeek = enable;
    }

    @Override
    public MediaFormat getFormat()
    {
        // Prefers the running decoder's format; before a decoder exists, or when it reports none,
        // a temporary MediaExtractor reads the track format from the file.
        if (getInternalObject() != null && getInternalObject().getFormat() != null)
        {
            return getInternalObject().getFormat();
        }
        else
        {
            return getMediaFormat();
        }
    }

    @Override
    public void setSeekListener(IMediaSource.SeekListener l)
    {
        mSeekListener=l;
    }

    @Override
    public void setPerpareListener(IMediaSource.PrepareListener l)
    {
        synchronized (mLockPrepareListener)
        {
            mPrepareListener = l;
        }
    }

    @Override
    public void setReleaseListener(IMediaSource.ReleaseListener releaseListener)
    {
        mReleaseListener = releaseListener;
    }

    /**
     * To output & render current source to the target.
     */
    @Override
    public void outputToTarget()
    {
    }

    /**
     * To get the media source duration.
     *
     * @return The media source duration.
     */
    @Override
     public long getDuration()
    {
        // The duration is cached after the first successful read. A format without durationUs, or
        // one holding 0, leaves the cache empty, so each call asks getFormat again, which may open
        // the file through MediaExtractor.
        if (mDuration > 0)
        {
            return mDuration;
        }
        else
        {
            MediaFormat mf = getFormat();
            if (mf != null && mf.containsKey("durationUs"))
            {
                mDuration = mf.getLong("durationUs");
                return mDuration;
            }
        }
        return 0;
    }

    /**
     * Constructor.
     */
    protected MediaSource(String path, int mediaType) throws IOException
    {
        // mediaType is not stored here; create sets mMediaType afterwards through selectTrack.
        mPath = path;
    }


    /**
     * Set MediaSource's flags.
     */
    private void setFlags(int flags)
    {
        mFlags = flags;
    }

    /**
     * Init the MediaDecoder if it is not created yet.
     */
    private void initMediaDecoder()throws IOException
    {
        // Does nothing while a decoder exists, so the retry path in startImpl must set mDecoder to
        // null before calling it again.
        if (getInternalObject() == null)
        {
            mDecoder = new MediaDecoder(mPath, mFlags, hashCode());
            mHasAudio = mDecoder.hasAudio();

            // The source is marked started without a decode thread, so startImpl skips its start
            // block and read finds the pool empty.
            if (mHasAudio == false && mMediaType == 1)
            {
                Log.w(TAG, "the audio source has no audio track, do special handle "+this.hashCode());
                synchronized (mLockPrepareListener)
                {
                    if (mPrepareListener != null)
                    {
                        mPrepareListener.onPrepared(0); // for the empty audio track, just complete its state to change the media state
                    }
                }
                mStarted = true;
            }

            // Applies the track choice and surface recorded earlier now that a decoder exists.
            selectTrack(mMediaType);
            setOutputSurface(mSurface);
        }
    }

    private boolean isVideoTrack()
    {
        return (mMediaType==0);
    }


    /**
     * Start the MediaSource, it will build {@link MediaDecoder}
     */
    private int startImpl()
    {
        // Returns 0 on success and 3 on any failure. Failures to build or start the decoder also
        // go to onPrepareError; a missing decoder and an abort after an async stop return 3
        // without notifying.
        int ret = 0;

        try
        {
            initMediaDecoder();
        }catch (Throwable e)
        {
            e.printStackTrace();
            synchronized (mLockPrepareListener)
            {
                 if (mPrepareListener != null)
                {
                    Log.e(TAG, "Fail to init MediaDecoder: "+e.getLocalizedMessage());
                    mPrepareListener.onPrepareError(new Exception("decoder error"));
                }
            }
            return 3;
        }

        // Skipped when initMediaDecoder has already marked an audio source without an audio track
        // as started.
        if (true != mStarted)
        {
            if (getInternalObject() != null)
            {
                int maxRetries = 3;
                int retry = maxRetries;
                boolean startOK = false;
                // retry starts at 3 and drops on each failure, so a video decoder gets up to four
                // startStep attempts, each retry after a 100 ms pause and a full stop, release and
                // rebuild. An audio decoder, an interrupted sleep or a rebuild that throws ends
                // the loop after that failure.
                while(retry>=0)
                {
                    try{
                        getInternalObject().startStep();
                        startOK = true; 
                        Log.i(TAG, "MediaDecoder startStep success " + retry +" "+this.hashCode());
                        break;
                    }catch (IllegalStateException mediaCodecErr){
                        Log.e(TAG, "failed to start decoder "+this.hashCode());
                        retry--;
                        if (retry<0){
                            break;
                        }
                        if (isVideoTrack()){
                            // rebuild the decoder and try to start it again
                            try{
                                Thread.sleep(100);
                                getInternalObject().stopStep();
                                getInternalObject().release();
                                mDecoder = null;
                                initMediaDecoder();
                                Log.e(TAG, "retry to init MediaCodec "+retry+" "+this.hashCode());
                                continue;
                            }catch (InterruptedException e){
                                e.printStackTrace();
                             }catch (IllegalStateException e){
                                e.printStackTrace();
                                Log.e(TAG, "retry to init MediaCodec (failed, abort retry) "+retry+" "+this.hashCode());
                            } catch (Throwable e) {
                                e.printStackTrace();
                                Log.e(TAG, "Fail to init MediaDecoder: " + e.getLocalizedMessage());
                            }
                        }
                        break;
                    }
                }

                // startOK is false both when attempts ran out and when the loop left early; either
                // way one prepare error is reported.
                if (!startOK) {
                    synchronized (mLockPrepareListener)
                    {
                        if (mPrepareListener != null)
                        {
                            Log.e(TAG, "notify prepare decoder error "+retry+" "+this.hashCode());
                            mPrepareListener.onPrepareError(new Exception("decoder error"));
                        }
                    }
                    ret = 3;
                    return ret;
                }

                // A start position past the end is clamped; e.g. startPos 9000000 on a 6000000 us
                // file seeks to 6000000. mSeekBeginTime is set so finishPrepare can time out
                // relative to this seek.
                if (mInitialSeekPos> 0)
                {
                    if (mInitialSeekPos> getDuration())
                        mInitialSeekPos = getDuration();

                    mSeekBeginTime = System.currentTimeMillis();
                    getInternalObject().seek(mInitialSeekPos,0);
                }

                // After an asynchronous stop the decoder has been started but no decode thread is
                // launched, and 3 is returned.
                if (mAsyncStop){
                    ret = 3;
                    return ret;
                }
                Log.i(TAG, "init decoder thread " + retry +" "+this.hashCode());
                // Set before the decode thread starts: its finishPrepare reports prepared only once
                // the source is started, and an audio thread that decodes to EOS first never would.
                mStarted = true;
                initDecodeThread();
            }
            else
                ret = 3;
        }
        return ret;
    }

    private void selectTrack(int mediaType)
    {
        // Without a decoder only the type is recorded. With one, type 0 selects its video track,
        // type 1 selects its audio track or clears mHasAudio when there is none, and any other
        // type throws IllegalStateException.
        mMediaType = mediaType;
        if (mDecoder != null)
        {
            if (mMediaType == 0)
            {
                mDecoder.selectVideoTrack();
                
            }
            else if (mMediaType == 1)
            {
                if (!mDecoder.hasAudio()) {
                    mHasAudio = false;
                }else{
                    mDecoder.selectAudioTrack();
                }
            }
            else
            {
                IllegalStateException ex = new IllegalStateException("unrecognized media type to select track");
                throw ex;
            }
        }
    }

    protected MediaDecoder getInternalObject()
    {
        return mDecoder;
    }

    protected void initDecodeThread()
    {
        // Each call starts a new thread on the shared mDecodeProc runnable; stop interrupts
        // whichever thread this field names at that moment.
        mDecodeThread = new Thread(mDecodeProc, "VideoDecode");
        mDecodeThread.start();
    }

    protected void finishSeek()
    {
        // Called by the decode loop after each frame while a seek is pending. Under the pool lock
        // it either ends the seek or drops the oldest frame so decoding can move on toward the
        // target.
        boolean done = false;
        int remains = 0;
        long pts = 0;
        long now = 0;

        // The limit is refreshed on each call, so a setSeekTimeout value takes effect at the next
        // check.
        mSeekTimeoutLimit = mSeekTimeoutMs;
        synchronized (mDecodedBufferPool)
        {
            now = System.currentTimeMillis();

            if (mDecodedBufferPool.size() > 0 && mSeekListener != null)
            {
                pts  = mDecodedBufferPool.get(0).pts;
            }

            long diffMs = now - mSeekBeginTime;
            long diff;
            boolean targetReached = false;
            synchronized (mSeekLock)
            {
                diff = Math.abs(mSeekTo-pts);
                targetReached = isSeekTargetReached(mSeekTo);
            }

            // The seek ends when any frame is pooled and frame accuracy is off, when
            // isSeekTargetReached found a frame covering the target (it has also dropped the
            // frames before it), when mSeekTimeoutLimit ms have passed since mSeekBeginTime, or at
            // end of stream. E.g. with the default 500 ms, a frame-accurate seek that never hits
            // its target ends about 500 ms after it began.
            if ((!mFrameAccuraySeek && mDecodedBufferPool.size() > 0)
                 || targetReached || diffMs >= mSeekTimeoutLimit || mIsVideoEOS)
            {
                done = true;
                remains = mDecodedBufferPool.size();
                if (remains > 0)
                {
                    pts  = mDecodedBufferPool.get(0).pts;
                }
                synchronized(mSeekLock)
                {
                    mSeeking = false;
                    mSeekTo = 0;
                    mSeekMode = 0;
                    mCurrentSeekTo  = 0;
                }
            }
            else if(mDecodedBufferPool.size() > 0 && diffMs < mSeekTimeoutLimit)
            {
                try
                {
                    mDecodedBufferPool.get(0).release(false);
                }catch (IllegalStateException e)
                {
                    Log.e(TAG, "IllegalStateException caught");
                    e.printStackTrace();
                }
                mDecodedBufferPool.remove(0);
            }
        }

        if (done)
        {
            // pts is the earliest frame left, the one read returns next; if the pool is empty when
            // the seek ends, the listener gets a timeout error instead.
            if(mSeekListener != null && remains > 0) 
            {
                mSeekListener.onSeekComplete(pts);
            }
            else if (mSeekListener != null)
            {
                mSeekListener.onSeekError(new Exception("timeout"));
            }
        }
    }

    protected void updateFrameInterval(){
        // Runs only before the first prepare and while the interval still holds its 30 fps default
        // of 33333 us. A frame-rate key replaces it with 1e6 / rate, e.g. 25 fps gives 40000 us;
        // the key may be stored as an integer, so getInteger is tried when getFloat throws
        // ClassCastException.
        if (mPrepared == false && mFrameInterval == 33333) {
            MediaFormat mf = getFormat();
            if (mf.containsKey("frame-rate")) {
                float frameRate = 1;
                try{
                    frameRate = mf.getFloat("frame-rate");
                }catch (ClassCastException e){
                    e.printStackTrace();
                    frameRate = mf.getInteger("frame-rate");
                }
                mFrameInterval = (long) (1.0F / frameRate * 1e6F);
            }
        }
    }

    /**
     * Callers hold the pool monitor. Finds the first frame that covers the target: pts at or
     * before it with the next pts after it, an end-of-stream frame before it, or the first frame
     * at or past it, and releases every frame before that one. The last frame has maxPTS -1, so
     * only the other two tests can match it. E.g. pts 0, 33333, 66666 and target 40000: index 1
     * matches since 33333 <= 40000 < 66666, and frame 0 is dropped.
     */
    private boolean isSeekTargetReached(long target){
        boolean find = false;
        int size = mDecodedBufferPool.size();

        for( int i = 0; i<size; i++){
            long pts  = mDecodedBufferPool.get(i).pts;
            long maxPTS = -1;

            if (i<size-1)
                maxPTS  = mDecodedBufferPool.get(i+1).pts;

            if (target>= pts && target<maxPTS){
                find = true;
                releaseBufferBefore(i);
                break;
            }else if( mDecodedBufferPool.get(i).EOS && target>pts) {
                find = true;
                releaseBufferBefore(i);
                break;
            }else if(pts>=target)
            {
                find = true;
                releaseBufferBefore(i);
                break;
            }
        }
        return find;
    }

    protected void finishPrepare()
    {
        // Runs after every decoded frame but acts only between start and the first prepared
        // report; mPrepared then stays true until stopAndReleaseCodec or reInitCodec clears it.
        if (mStarted && !mPrepared)
        {
            boolean done = false;
            int size = 0;
            long pts = 0;
            long now;
            long spent2GetPrepared;
            long spentToSeekStart;
            mSeekTimeoutLimit = mSeekTimeoutMs;
            synchronized (mDecodedBufferPool)
            {
                if (mDecodedBufferPool.size() > 0)
                {
                    pts  = mDecodedBufferPool.get(0).pts;
                }

                now = System.currentTimeMillis();
                long diffMs = now - mSeekBeginTime;
                long diff;
                boolean targetReached = false;
                synchronized (mSeekLock)
                {
                    // spentToSeekStart is negative when the first pooled frame lies past the
                    // initial target.
                    diff = Math.abs(mInitialSeekPos - pts);
                    spentToSeekStart = mInitialSeekPos - pts;
                    targetReached = isSeekTargetReached(mInitialSeekPos);
                }

                // Unlike finishSeek this also needs a frame in the pool, so a timeout or end of
                // stream with an empty pool waits for more decoding instead of reporting prepared.
                if (mDecodedBufferPool.size() > 0 &&
                    ((!mFrameAccuraySeek && mDecodedBufferPool.size() > 0)
                      || targetReached || diffMs >= mSeekTimeoutLimit || mIsVideoEOS))
                {
                    done = true;
                    size = mDecodedBufferPool.size();

                    if (size > 0) {
                        pts = mDecodedBufferPool.get(0).pts;
                    }

                    synchronized(mSeekLock)
                    {
                        mSeeking = false;
                        mSeekTo = 0;
                        mSeekMode = 0;
                        mCurrentSeekTo  = 0;
                    }
                }
                else if (mDecodedBufferPool.size() > 0)
                {
                    try
                    {
                        mDecodedBufferPool.get(0).release(false);
                    }catch (IllegalStateException e)
                    {
                        Log.e(TAG, "IllegalStateException caught");
                        e.printStackTrace();
                    }
                    mDecodedBufferPool.remove(0);
                }
            }

            if (done)
            {
                // mFirstBufferArriveTime is set by the decode loop on the first frame queued while
                // it is still 0, so this is the time from start to that frame.
                spent2GetPrepared = mFirstBufferArriveTime - mStartTimestamp;
                Log.w(TAG, "\t(" +mMediaType+") " + "performance prepared end at "+ pts + " prepare spends " +spent2GetPrepared+"ms totoal spends "+ (System.currentTimeMillis() - mStartTimestamp) + "ms ("+mPath+") "+this.hashCode());
                // A first frame more than 133332 us past the initial target is logged as an error,
                // e.g. target 1000000 with first pts 1200000 gives -200000; prepare still
                // completes.
                if (spentToSeekStart< -133332L) {
                    Log.e(TAG, "\t(" + mMediaType + ") " + "Err! performance prepared end at " + pts + " prepare spends " + spent2GetPrepared + "ms totoal spends " + (System.currentTimeMillis() - mStartTimestamp) + "ms (" + mPath + ") " + this.hashCode() + " seek dist = " +spentToSeekStart);
                }
                synchronized (mLockPrepareListener)
                {
                    try
                    {
                        // The pool is known to be non-empty here, so onPrepared gets the pts of
                        // the frame read will return next.
                        if (mPrepareListener != null && size > 0)
                        {
                            mPrepareListener.onPrepared(pts);
                        }
                    }catch (java.lang.NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Clearing mInitialSeekPos stops the loop's initial-seek branch from matching, so
                // later seeks go through mSeekTo and reach the decoder.
                mPrepared = true;
                mInitialSeekPos = 0;
            }
        }
    }

    /**
     * Reinit codec when state is error.
     *
     * @param seekTo To position to seek after init decoder.
     * @return Re-init result.
     */
    protected boolean reInitCodec(final long seekTo)
    {
        // Rebuilds the decoder and seeks to seekTo once it has prepared. stop(true) tears down the
        // old codec, the flags are cleared so start accepts the source again, and a one-shot
        // prepare listener runs the seek and then removes itself, replacing any listener the
        // caller set. start(true) runs startImpl on this thread, so the call returns once the
        // decoder has started, not once it has prepared. Returns false only when creating the
        // MediaDecoder throws IOException.
        boolean result = true;
        try
        {
            // The surface is captured before stop(true), which can set mSurface to null.
            Surface sf = mSurface;
            if (mDecoder != null)
            {
                stop(true);
            }
            mPrepared = false;
            mStarted = false;
            mDecoder = new MediaDecoder(mPath, mFlags, this.hashCode());
            selectTrack(mMediaType);
            mDecoder.setOuputSurface(sf);
            setPerpareListener(new IMediaSource.PrepareListener()
            {
                @Override
                public void onPrepared(long output)
                {
                    setPerpareListener(null);
                    if (seekTo >= 0)
                    {
                        MediaSource.this.seek(seekTo, 0);
                    }
                }

                @Override
                public void onPrepareError(Exception ex)
                {
                    setPerpareListener(null);
                }
            });
            // Resets the clock finishPrepare uses for its timeout to the moment of this rebuild.
            mSeekBeginTime = System.currentTimeMillis();
            // With mIsCodecInvalid cleared first, the seek run by the listener is posted to the
            // new decode loop rather than starting another rebuild.
            mIsCodecInvalid = false;
            mReleased = false;
            start(true);
        } catch (IOException e)
        {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * read the decoded data frame-based.
     *
     * @param bufferOutput get the decode frame as this buffer
     * @return read result
     */
    @Override
    public int read(MediaBuffer bufferOutput)
    {
        // Returns 0 with bufferOutput filled from the earliest frame, 3 for a null buffer, an
        // unstarted source or a decoder in error, and 7 when no frame is ready. The frame is
        // removed from the pool without being released here.
        int ret = 0;

        if (bufferOutput == null)
        {
            Log.e(TAG, "(A)read error null bufferOutput");
            ret = 3;
        }
        else if (!mStarted)
        {
            Log.e(TAG, "(A)read error not mStarted");
            ret = 3;
        }
        else
        {
            MediaDecoder md = this.getInternalObject();
            if (md != null && md.isCodecError()){
                ret = 3;
                Log.e(TAG, "decoder is in error state, failed to continue. Please release all codec resources.");
            }else {
                bufferOutput.setDecoder(md);
                ret = 0;
                synchronized (mDecodedBufferPool)
                {
                    if (mDecodedBufferPool.size() > 0) {
                            MediaBuffer buf = mDecodedBufferPool.get(0);
                            bufferOutput.copy(buf);
                            mDecodedBufferPool.remove(0);
                    }
                    else {
                        Log.e(TAG, "(A)read error no buffer, not ready");
                        ret = 7;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * read the decoded data frame-based, according to the giving time.
     *
     * @param bufferOutput get the decode frame as this buffer
     * @return read result
     */
    @Override
    public int read(MediaBuffer bufferOutput, long timeUS)
    {
        // Picks the frame to show at timeUS and leaves it in the pool marked Repeated, so the same
        // frame can be returned on the next call. Returns 0 with a frame, 3 on the same errors as
        // read, and 7 when no frame fits, with ret overwritten by 1 whenever bufferOutput ends up
        // with its EOS flag set.
        MediaBuffer bufCandidate = null;
        int ret = 0;
        if (bufferOutput == null)
        {
            ret = 3;
        }
        else if (!mStarted)
        {
            ret = 3;
        }
        else
        {
            MediaDecoder md = this.getInternalObject();
            if (md != null && md.isCodecError()){
                ret = 3;
                Log.e(TAG, "decoder is in error state, failed to continue. Please release all codec resources.");
            }else{
                bufferOutput.setDecoder(md);
                synchronized (mDecodedBufferPool)
                {
                    // In pts order a frame is chosen if it is end of stream and not after timeUS,
                    // or if its pts is within mFrameInterval of timeUS; when timeUS falls strictly
                    // between it and the previous frame, the previous one is taken. Frames before
                    // the choice are released. E.g. interval 33333 and pts 0, 33333, 66666: timeUS
                    // 50000 is 16667 from frame 1, so frame 1 is chosen and frame 0 released.
                    for (int i = 0; i<mDecodedBufferPool.size(); i++)
                    {
                        MediaBuffer buf = mDecodedBufferPool.get(i);
                        long diff     = timeUS - buf.pts; // large than zero means we have to repeat the current frame
                        long diffAbs = Math.abs(diff);

                        if (timeUS >= buf.pts && buf.EOS)
                        {
                            buf.setDecoder(md);
                            bufCandidate = buf;
                            releaseBufferBefore(i);
                            break;
                        }
                        else if (diffAbs <= mFrameInterval) //equal present
                        {
                            buf.setDecoder(md);
                            bufCandidate = buf;
                            releaseBufferBefore(i);
                            break;
                        }
						else if(i>0 && mDecodedBufferPool.get(i - 1).pts < timeUS && timeUS < buf.pts) //large than present, less than next
                        {
                            buf.setDecoder(md);
                            bufCandidate = mDecodedBufferPool.get(i - 1);
                            releaseBufferBefore(i - 1);
                            break;
                        }
                    }

                    // With no match the pool is trimmed: if timeUS is before the first frame, or
                    // more than one interval past the last, every frame is dropped; otherwise only
                    // frames already shown and marked Repeated go. E.g. pts 0 to 66666 with
                    // interval 33333: timeUS 120000 exceeds 99999 and clears the pool.
                    if (bufCandidate == null)
                    {
                        ret = 7;
                        int size = mDecodedBufferPool.size();
                        if (size > 0)
                        {
                            if (timeUS < mDecodedBufferPool.get(0).pts)//lag than current frames
                            {
                                releaseAllBuffer();
                            }
                            else if( size > 0 && timeUS > mDecodedBufferPool.get(size-1).pts + mFrameInterval*1)
                            {
                                releaseAllBuffer();
                            }
                            else{
                                releaseAllRepetedBuffer();
                            }
                        }
                    }
                    else
                    {
                        bufferOutput.copy(bufCandidate);
                        bufCandidate.bufferState = BufferState.Repeated;
                    }
                }

                if (bufferOutput.EOS)
                {
                    ret = 1;
                }
            }
        }

        return ret;
    }

    /**
     * Release all decoded buffer from decode buffer pool.
     */
    protected void releaseAllBuffer()
    {
        // Takes the pool monitor itself; Java monitors are reentrant, so callers already holding
        // it, such as read, can call this. An IllegalStateException from one frame does not stop
        // the rest, and the pool is emptied either way.
        synchronized (mDecodedBufferPool){
            int size = mDecodedBufferPool.size();
            for( int i = 0 ; i< size; i++)
            {
               MediaBuffer buf = mDecodedBufferPool.get(i);
                try
                {
                    buf.release(false);
                }catch (IllegalStateException e)
                {
                    Log.e(TAG, "IllegalStateException caught");
                    e.printStackTrace();
                }
            }
            mDecodedBufferPool.clear();
        }
    }

    /**
     * Release all repeated buffer and remove repeated buffer from buffer pool.
     */
    private void releaseAllRepetedBuffer(){
        // Does not lock the pool, so the caller must hold its monitor, as read does. Index and
        // size step back after each removal so the frame that shifts into slot i is still checked.
        int size = mDecodedBufferPool.size();
        for( int i = 0 ; i< size; i++)
        {
            MediaBuffer buf = mDecodedBufferPool.get(i);
            if (buf.bufferState == BufferState.Repeated)
            {
                try
                {
                    buf.release(false);

                }catch (IllegalStateException e)
                {
                    Log.e(TAG, "IllegalStateException caught");
                    e.printStackTrace();
                }
                mDecodedBufferPool.remove(i);
                i--;
                size--;
            }
        }
    }

    /**
     * Release buffer before giving index and remove.
     *
     * @param end buffer index
     */
    private void releaseBufferBefore(int end)
    {
        // Removes the first end frames by taking index 0 each time, so the frame that was at index
        // end ends up at index 0; end 0 removes nothing. Callers hold the pool monitor.
        for( int i = 0; i<end ; i++)
        {
            try{
                mDecodedBufferPool.get(0).release(false);
            }catch (IllegalStateException e)
            {
                Log.e(TAG, "IllegalStateException caught");
                e.printStackTrace();
            }
            mDecodedBufferPool.remove(0);
        }
    }

    private void setOutputSurface(Surface surface){
        // Kept even without a decoder so initMediaDecoder and reInitCodec can apply it later.
        mSurface = surface;
        if (getInternalObject() != null)
            getInternalObject().setOuputSurface(mSurface);
    }

    private MediaFormat getMediaFormat()
    {
        // Opens a temporary extractor on mPath to read a track format without a decoder. An audio
        // source known to lack an audio track gets a built format instead: 44100 Hz, 2 channels,
        // duration 0. With no matching track, or after setDataSource fails, trackIndex stays -1;
        // an IllegalArgumentException from getTrackFormat is rethrown as IllegalStateException.
        MediaExtractor ext = new MediaExtractor();
        int trackIndex = -1;
        try
        {
            ext.setDataSource(mPath);
            if (mMediaType == 0)
            {
                trackIndex = getVideoTrackIndex(ext);
            }
            else if (mMediaType == 1)
            {
                if (mHasAudio == false)
                {
                    Log.w(TAG, "the audio source has no audio track, do special handle for MediaFormat "+this.hashCode());
                    MediaFormat mf = new MediaFormat();
                    mf.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
                    mf.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
                    mf.setLong(MediaFormat.KEY_DURATION, 0);
                    ext.release();
                    return mf;
                }

                trackIndex = getAudioTrack(ext);
            }
            else
            {
                IllegalStateException ex = new IllegalStateException("unrecognized media type to select track");
                ext.release();
                throw ex;
            }
        }catch (IOException e)
        {
            e.printStackTrace();
        }
        try{
            return ext.getTrackFormat(trackIndex);
        }catch (IllegalArgumentException iea){
            throw new IllegalStateException(iea);
        }finally{
            ext.release();
        }
    }

    /**
     * Get the giving media track index.
     *
     * @param ext MediaExtractor to get
     * @param mime Media source mine type
     * @return Media source mine type index
     */
    private int getTrackIndexByMime(MediaExtractor ext, String mime){
        // Returns the index of the first track whose MIME type starts with the prefix, e.g.
        // video/avc for video/, or -1 when none does, the extractor is null, or it throws
        // IllegalArgumentException.
        try{
            if (ext == null){
                Log.e(TAG, "MediaExtractor is not initialized");
                return -1;
            }

            int nTracks = ext.getTrackCount();
            String type;
            MediaFormat mf;
            for (int i = 0; i < nTracks; ++i)
            {
                mf = ext.getTrackFormat(i);
                type = mf.getString(MediaFormat.KEY_MIME);
                if (type.startsWith(mime))
                {
                    return i;
                }
            }
        }catch (IllegalArgumentException iae){
            Log.w(TAG, iae.getLocalizedMessage());
        }
        return -1;
    }

    public int getVideoTrackIndex(MediaExtractor ext)
    {
        return getTrackIndexByMime(ext,"video/");
    }


    public int getAudioTrack(MediaExtractor ext)
    {
        return getTrackIndexByMime(ext,"audio/");
    }

    /**
     * Stop and release the decoder.
     */
    protected void stopAndReleaseCodec()
    {
        // Frees pooled frames only while the decoder is not in error, then stops and releases the
        // codec and clears mStarted, mPrepared and mDecoder. mReleased, set at the end, makes
        // doStart refuse this source until reInitCodec clears it, and keeps the listener and
        // surface release from running twice.
        synchronized (mDecoderLock)
        {
            if (mDecoder != null && (!mDecoder.isCodecError()))
            {
                releaseAllBuffer();
            }

            if (mDecoder != null)
            {
                // An IllegalStateException from stopStep or release is logged and the fields are
                // still cleared, so mDecoder is null after this block whenever it ran.
                try
                {
                    Log.i(TAG, "stopAndReleaseCodec try to release decoder" + mPath +" "+ this.hashCode());
                    mDecoder.stopStep();
                    mDecoder.release();
                }catch (IllegalStateException e)
                {
                    Log.e(TAG, "error to stop mediacodec, please make sure the calling sqeuence "+this.hashCode());
                }
                mStarted = false;
                mPrepared = false;
                mDecoder = null;
            }
        }

        if (!mReleased && mReleaseListener != null)
        {
            mReleaseListener.onRelease();
            // Runs only on the first release after a start and only when a release listener is
            // set; mAutoReleaseSurface defaults to true.
            if (mSurface != null && mSurface.isValid() && mAutoReleaseSurface)
            {
                mSurface.release();
                mSurface = null;
            }
        }
        mReleased = true;
    }

    @Override
    public void setSeekTimeout(long timeoutUs)
    {
        // Takes microseconds and stores milliseconds: 2000000 us becomes 2000 ms. Values under
        // 1000 us become 0, which makes the timeout test in finishSeek and finishPrepare pass at
        // the first check.
        mSeekTimeoutMs = timeoutUs/1000;
    }

    /**
     * 0 for video, 1 for audio; set by selectTrack.
     */
    protected int mMediaType = 0;
    protected String mPath = null;
    protected Surface mSurface = null;
    protected boolean mAutoReleaseSurface = true;
    protected MediaDecoder mDecoder = null;
    protected Object mDecoderLock = new Object();
    protected Thread mDecodeThread = null;
    /**
     * Decoded frames in ascending pts order, kept so by insertBuffer and accessed under this
     * list's monitor.
     */
    protected final ArrayList<MediaBuffer> mDecodedBufferPool = new ArrayList<MediaBuffer>();

    protected SeekListener mSeekListener = null;
    protected PrepareListener  mPrepareListener = null;
    protected ReleaseListener mReleaseListener = null;

    protected Object mLockPrepareListener = new Object();
    /**
     * mStarted is set once the decoder starts or an empty audio track is accepted, mPrepared after
     * the first prepared report, and mReleased by stopAndReleaseCodec; mIsCodecInvalid marks end
     * of stream so that seek rebuilds the codec.
     */
    protected boolean mReleased = false;
    protected boolean mStarted = false;
    protected boolean mPrepared = false;
    protected boolean mIsCodecInvalid = false;
    protected boolean mAsyncStop = false;

    /**
     * Initial start position in microseconds; above zero only until finishPrepare clears it.
     */
    protected long mInitialSeekPos = 0;
    protected int mFlags = 0;
    protected long mStartTimestamp = 0;
    protected long mDuration = 0;
    protected boolean mHasAudio = true;

    protected boolean mStarting = false;
    protected Object mWaitStarting = new Object();

    private static Object VideoSequentialInitLock = new Object();
    private final Object mStartLock = new Object();
    /**
     * Frame period in microseconds, the matching tolerance of read with a time;
     * updateFrameInterval replaces it from the format's frame rate.
     */
    protected long mFrameInterval = (long) (1.0 / 30 * 1e6F); // default is 30fps

    final protected Object mSeekLock = new Object();

    /**
     * Pending seek state shared with the decode loop under mSeekLock: mSeekTo is the requested
     * time and mCurrentSeekTo the last one applied, with -1 forcing the next one through.
     */
    protected boolean mSeeking = false;
    protected long mSeekTo = 0;
    protected long mCurrentSeekTo = 0;
    protected int mSeekMode = 0;
    protected long mSeekTimeoutMs = DEFAULT_SEEK_TIMEOUT_MS; // units:ms
    /**
     * Wall-clock ms when the current seek or prepare began; the timeout tests subtract it from the
     * current time.
     */
    protected long mSeekBeginTime = 0;
    protected long mFirstBufferArriveTime = 0;
    protected long mSeekTimeoutLimit = mSeekTimeoutMs;
    protected boolean mFrameAccuraySeek; // when set, seeking waits for the frame at the seek target

    private boolean mIsVideoEOS = false;
    /**
     * True while a decode loop runs; stop(false) uses it to decide which thread releases the
     * codec.
     */
    protected  boolean mIsThreadActive = false;

    static protected long DEFAULT_SEEK_TIMEOUT_MS = 500;

    private final Runnable mDecodeProc = new Runnable()
    {
        @Override
        public void run()
        {
            // Each pass handles an interrupt, applies any pending seek, decodes one frame, queues
            // it by pts, then updates the frame interval and runs the prepare and seek checks. The
            // loop ends on interrupt, a decoder timeout, a negative result with the codec in
            // error, or end of stream.
            mIsThreadActive = true;
            mIsVideoEOS = false;
            boolean timeout = false;
            while (true)
            {
                Thread curThread = Thread.currentThread();
                if (curThread.isInterrupted())
                {
                    // With an async stop this thread releases the codec itself after its last
                    // decode. A sync stop waits for it and releases afterwards.
                    if (mAsyncStop)
                    {
                        stopAndReleaseCodec();
                    }
                    break;
                }
                boolean seeking = mSeeking; // store to local variable, because the seekstate will reset in finish* method

                synchronized (mSeekLock)
                {
                    // A seek is applied only when its target differs from the last one applied.
                    // The initial position takes this branch too but is only recorded, since
                    // startImpl has already seeked the decoder to it.
                    if ((mSeeking && mSeekTo != mCurrentSeekTo) || (mInitialSeekPos > 0 && mInitialSeekPos != mCurrentSeekTo))
                    {
                        mSeekBeginTime = System.currentTimeMillis();
                        releaseAllBuffer();
                        if (mInitialSeekPos > 0)
                        {
                            mCurrentSeekTo = mInitialSeekPos;
                        }
                        else
                        {
                            mCurrentSeekTo = mSeekTo;
                            mDecoder.seek(mSeekTo, mSeekMode);
                        }
                    }
                }

                MediaBuffer buf = new MediaBuffer();
                int ret = mDecoder.decodeOneFrame(buf);

                // -1001: the decoder timed out
                if (ret == -1001)
                {
                    timeout = true;
                    break;
                }
                else if (ret < 0 && mDecoder.isCodecError())
                {
                    break;
                }

                // With a negative bufferIndex nothing is queued, but the prepare and seek checks
                // below still run, so their timeouts can fire without new frames.
                if (buf.bufferIndex >= 0)
                {
                    buf.setDecoder(mDecoder);
                    synchronized (mDecodedBufferPool)
                    {
                       // Sorted insertion lets read and isSeekTargetReached assume ascending pts
                       // even if frames arrive out of order.
                       insertBuffer(mDecodedBufferPool, buf);
                       buf.bufferState = BufferState.Decoded;
                    }

                    if (mFirstBufferArriveTime <= 0)
                    {
                        mFirstBufferArriveTime = System.currentTimeMillis();
                    }
                }

                // End of stream is flagged before the checks below, so finishPrepare and
                // finishSeek see mIsVideoEOS and end any pending wait.
                if (buf.EOS)
                {
                    mIsVideoEOS =true;
                    mIsCodecInvalid = true;
                }
                MediaSource.this.updateFrameInterval();
                MediaSource.this.finishPrepare();

                if (seeking)
                {
                    MediaSource.this.finishSeek();
                }

                // After the end-of-stream frame the loop exits without checking the interrupt
                // again, so an async stop arriving later releases the codec on its own thread.
                if (buf.EOS)
                {
                    synchronized (mDecoderLock)
                    {
                        mIsCodecInvalid = true;
                    }
                    break;
                }
            }

            mIsThreadActive = false;
            if (timeout)
            {
                Log.e(TAG, "decode proce timeout to decode frames");
            }

            if (mDecoder != null && mDecoder.isCodecError())
            {
                Log.e(TAG, "decode error detected in decodeProc "+ MediaSource.this.hashCode());
            }
        }

        // Scans from the tail for the last frame whose pts is not above the new one and inserts
        // right after it, so equal pts keep arrival order and in-order frames stop at the first
        // check; a frame earlier than all goes to the front. E.g. pts 0, 66666 and a new 33333:
        // k=1 fails, k=0 matches, and it lands at index 1.
        private void insertBuffer(ArrayList<MediaBuffer> queue, MediaBuffer buf)
        {
            if (queue.size() > 0)
            {
                boolean added = false;
                for (int k = queue.size() - 1; k >= 0; k--)
                {
                    if (buf.pts >= queue.get(k).pts)
                    {
                        queue.add(k + 1, buf);
                        added = true;
                        break;
                    }
                }

                if (!added)
                {
                    queue.add(0, buf);
                }
            }
            else
            {
                queue.add(buf);
            }
        }
    };
}
