/*
 * Feeds decoded video frames from an IMediaSource, built by a subclass in createSource, into a
 * SurfaceTexture bound to the caller's texture, and answers each pull with Ready, Repeat, NotReady
 * or Error. The lifecycle is init, then prepare (or resume after suspend), then needSeek/seekTo
 * and pull, and finally release; mState records the stage, and the source's prepare and seek
 * listeners move it to Prepared or Error. Setters, state changes and source callbacks all run
 * under mLock, which guards mBegin, mCurrent and mSeekAdjustTime, the fields that map node
 * timecodes to source presentation times. A pull that renders a frame completes later, through the
 * frame-available listener or a 500 ms timeout posted on the caller's looper.
 */
package com.htc.videoengine.source;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.htc.media.buffer.MediaBuffer;
import com.htc.media.interfaces.IMediaSource;
import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.Node;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.interfaces.ISuspendable;
import com.htc.videoengine.interfaces.IVisualSourceNode;

import java.io.IOException;

/**
 * Implementation VisualSource, base on VisualSource node's state
 *
 */
public abstract class VisualSourceImp extends Node implements ISuspendable, IVisualSourceNode {

    /**
     * SurfaceTexture whose getTimestamp reports the elapsedRealtimeNanos clock at the last
     * updateTexImage, not the frame's own time. It stays 0 until the first update, and pull relies
     * on that 0 to tell that no frame has ever been latched into the texture.
     */
    private class VisualSourceSurfaceTexture extends SurfaceTexture {
        private long mTimeStamp = 0; //the timestamp is valid only after updateTexImage is called.

        public VisualSourceSurfaceTexture(int texName) {
            super(texName);
        }

        @Override
        public void updateTexImage() {
            // Taken before the super call, so the value marks when the latch started.
            mTimeStamp = SystemClock.elapsedRealtimeNanos();
            super.updateTexImage();
        }

        @Override
        public long getTimestamp() {
            return mTimeStamp;
        }
    }

    /**
     * Guards every mutable field below, and it is held while listeners are invoked. Listener code
     * therefore runs with the lock held.
     */
    protected final Object mLock = new Object();

    /**
     * Null before init or resume and after releaseImp; the source callbacks check for null so that
     * a late callback from a discarded source is ignored.
     */
    protected IMediaSource mMediaSource;
    /**
     * GL texture name supplied through setOutputBuffer; it must be set before init or resume
     * builds the SurfaceTexture, and releaseImp resets it to 0.
     */
    protected int mTextureID;
    protected SurfaceTexture mSurfaceTexture;
    protected String mPath;

    /**
     * Passed to enableFrameAccuracySeek on every prepare and resume.
     */
    protected boolean mSeekAccuracy = true; //seek frame accuracy, True precisely; otherwise closely
    /**
     * Chooses how a landed position is absorbed: when false, the gap goes into mSeekAdjustTime and
     * mCurrent is kept; when true, mCurrent is moved to the landed position and the offset is left
     * as is.
     */
    protected boolean mFrameAccuracy = false; //pull frame accuracy
    /**
     * Threshold used by needSeek and by resume's deviation warning, in the same microsecond units
     * as timecodes.
     */
    protected long mSeekRange = 133332;     //133.33ms equal 4 frame @30fps, 3 frame @24fps
    protected long mSeekTimeout = 500000;   //500ms

    protected long mPrepareBegin = 0;

    protected long mSeekBegin = 0;
    protected ISourceNode.State mState = ISourceNode.State.Idle;
    /**
     * Node timecode of the last pull or seek, relative to mBegin; the source position is mBegin +
     * mCurrent + mSeekAdjustTime.
     */
    protected long mCurrent = 0; //the resource timeline
    protected long mBegin = 0;
    /**
     * Difference between where the source actually landed and where it was asked to go; seekTo
     * resets it to 0 before each seek.
     */
    protected long mSeekAdjustTime = 0;
    /**
     * Very large default, so seekTo's range check accepts any timecode until setDuration is
     * called.
     */
    protected long mDuration = 0x3FFFFFFFFFFFFFFFL;
    /**
     * Duration reported by the source at prepare time; pull clamps read positions to it and seekTo
     * seeks to it when asked to go beyond.
     */
    protected long mRealDuration = 0; //video last frame may be not accurate
    /**
     * Taken from the last decoded buffer; while set, pulls at or beyond mRealDuration repeat the
     * last frame without reading.
     */
    protected boolean mEOS = false;
    protected final VisualFormat mFormat = new VisualFormat();

    public VisualSourceImp()
    {
        // Sets a fixed texture format on the output format object returned by getOutputFormat.
        mFormat.setTextureFormat(2);
    }

    @Override
    public Common.NodeType getNodeType() {
        return Common.NodeType.Source;
    }

    @Override
    public boolean isSuspendable() {
        return true;
    }

    public void setPath(String path)
    {
        synchronized (mLock) {
            mPath = path;
        }
    }

    public void setBegin(long begin)
    {
        synchronized (mLock) {
            mBegin = begin;
        }
    }

    public void setDuration(long duration)
    {
        synchronized (mLock) {
            mDuration = duration;
        }
    }

    @Override
    public ISourceNode.State getState() {
        return mState;
    }

    @Override
    public VisualFormat getOutputFormat() {
        return mFormat;
    }

    protected ISourceNode.OnPreparedListener mOnPreparedListener;
    @Override
    public void setOnPreparedListener(ISourceNode.OnPreparedListener listener) {
        synchronized (mLock) {
            mOnPreparedListener = listener;
        }
    }

    protected ISourceNode.OnSeekCompleteListener mOnSeekCompleteListener;
    @Override
    public void setOnSeekCompleteListener(ISourceNode.OnSeekCompleteListener listener) {
        synchronized (mLock) {
            mOnSeekCompleteListener = listener;
        }
    }

    protected IVisualSourceNode.AttachFormatPropertyCallback mAttachFormatCallback;
    public void setAttachFormatPropertyCallback(IVisualSourceNode.AttachFormatPropertyCallback cb) {
        synchronized (mLock) {
            mAttachFormatCallback = cb;
        }
    }

    protected ISuspendable.OnResumedListener mOnResumedListener;
    @Override
    public void setOnResumedListener(ISuspendable.OnResumedListener listener) {
        synchronized (mLock) {
            mOnResumedListener = listener;
        }
    }

    @Override
    public Common.MediaType getMediaType() {
        return Common.MediaType.Visual;
    }

    @Override
    public void setOutputBuffer(int textureID) {
        synchronized (mLock) {
            mTextureID = textureID;
        }
    }

    /**
     * Runs once the source has prepared: lets the attach callback add properties to mFormat while
     * the state is still Preparing, then marks the node Prepared so that pull starts reading.
     */
    protected void onPrepard()
    {
        synchronized (mLock) {
            if (mAttachFormatCallback != null) {
                long begin = SystemClock.elapsedRealtime();
                mAttachFormatCallback.callback(this, mFormat);
                long time = SystemClock.elapsedRealtime() - begin;
            }
            mState = ISourceNode.State.Prepared;
        }
    }

    /**
     * Returns the node to Prepared so that pull reads again after a Seeking phase.
     */
    protected void onSeekComplete()
    {
        synchronized (mLock) {
            mState = ISourceNode.State.Prepared;
        }
    }

    /**
     * Supplies the concrete media source that decodes into the given SurfaceTexture; init and
     * resume call it under mLock and assume a non-null result.
     */
    protected abstract IMediaSource createSource(SurfaceTexture surfaceTexture) throws IOException;

    /**
     * Shared seek listener for sources created by init and resume. Example with mFrameAccuracy
     * false: mBegin 0, mCurrent 2,000,000, source lands at 1,966,667 gives mSeekAdjustTime
     * -33,333, so later pulls read 33,333 earlier. The offset is only updated when the landed pts
     * is below mRealDuration.
     */
    private final IMediaSource.SeekListener mSeekListener = new IMediaSource.SeekListener() {

        @Override
        public void onSeekComplete(long realPts) {
            synchronized (mLock) {
                if (mMediaSource != null) {
                    if (!mFrameAccuracy) {
                        if (mRealDuration > realPts) {
                            mSeekAdjustTime = realPts - (mBegin + mCurrent);
                        }
                    } else {
                        // In frame-accuracy mode the timeline follows the decoder instead, so the
                        // listener receives the landed position.
                        mCurrent = realPts - mBegin;
                    }
                    VisualSourceImp.this.onSeekComplete();
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(VisualSourceImp.this, mCurrent);
                    }
                }
            }
        }

        @Override
        public void onSeekError(Exception e) {
            synchronized (mLock) {
                if (mMediaSource != null) {
                    mState = ISourceNode.State.Error;
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekError(VisualSourceImp.this, e);
                    }
                }
            }
        }
    };

    /**
     * Creates the SurfaceTexture and source and wires the prepare and seek listeners, leaving the
     * node Initialized; prepare must follow before any pull, since prepare calls the source
     * without a null check.
     */
    @Override
    public void init() throws Exception {
        synchronized (mLock) {
            mSurfaceTexture = new VisualSourceSurfaceTexture(mTextureID);
            mMediaSource = createSource(mSurfaceTexture);
            assert(mMediaSource != null);
            mMediaSource.setPerpareListener(new IMediaSource.PrepareListener() {

                @Override
                public void onPrepared(long realPts) {
                    synchronized (mLock) {
                        try {
                            if (mMediaSource != null) {
                                MediaFormat format = mMediaSource.getFormat();
                                mFormat.setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
                                mFormat.setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
                                mFormat.setRotation(format.getInteger("Rotation"));
                                mRealDuration = mMediaSource.getDuration();
                                if (!mFrameAccuracy) {
                                    if (mRealDuration > realPts) {
                                        mSeekAdjustTime = realPts - (mBegin + mCurrent);
                                    }
                                } else {
                                    mCurrent = realPts - mBegin;
                                }
                                onPrepard();
                                if (mOnPreparedListener != null) {
                                    mOnPreparedListener.onPrepared(VisualSourceImp.this);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mOnPreparedListener != null) {
                                mOnPreparedListener.onPrepareError(VisualSourceImp.this, e);
                            }
                        }
                    }
                }

                @Override
                public void onPrepareError(Exception e) {
                    synchronized (mLock) {
                        if (mMediaSource != null) {
                            mState = ISourceNode.State.Error;
                            if (mOnPreparedListener != null) {
                                mOnPreparedListener.onPrepareError(VisualSourceImp.this, e);
                            }
                        }
                    }
                }
            });

            mMediaSource.setSeekListener(mSeekListener);
            mState = ISourceNode.State.Initialized;
        }
    }

    /**
     * Rebuilds the SurfaceTexture and source after suspend and restarts decoding at mRealPts, the
     * pts of the last frame pull decoded, so playback continues where it stopped; 0 means start
     * from the beginning.
     */
    @Override
    public void resume() throws Exception {
        synchronized (mLock) {
            mSurfaceTexture = new VisualSourceSurfaceTexture(mTextureID);
            mMediaSource = createSource(mSurfaceTexture);
            assert(mMediaSource != null);
            mMediaSource.setPerpareListener(new IMediaSource.PrepareListener() {

                @Override
                public void onPrepared(long realPts) {
                    synchronized (mLock) {
                        try {
                            if (mMediaSource != null) {
                                mMediaSource.setSeekTimeout(mSeekTimeout);
                                MediaFormat format = mMediaSource.getFormat();
                                mFormat.setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
                                mFormat.setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
                                mFormat.setRotation(format.getInteger("Rotation"));
                                mRealDuration = mMediaSource.getDuration();
                                // Where the timeline says the source should be; e.g. mBegin
                                // 1,000,000, mCurrent 500,000, mSeekAdjustTime 0 expects
                                // 1,500,000, and a restart at 1,300,000 differs by 200,000 (over
                                // mSeekRange), so it is logged as 200 ms.
                                long expectPts = mBegin + mCurrent + mSeekAdjustTime;
                                if (realPts != expectPts) {
                                    if (Math.abs(realPts - expectPts) > mSeekRange) {
                                        Log.w("VideoEngine", "VisualSourceImp (" + getName() + ", " + getID() + ", "
                                                + mMediaSource.hashCode() + ") resumed has deviation, offset: " + (expectPts - realPts) / 1000.0f + "ms");
                                    }
                                    // Absorbs the deviation the same way the seek listener does,
                                    // so the next pull continues from the restarted frame.
                                    if (!mFrameAccuracy) {
                                        if (mRealDuration > realPts) {
                                            mSeekAdjustTime = realPts - (mBegin + mCurrent);
                                        }
                                    } else {
                                        mCurrent = realPts - mBegin;
                                    }
                                }
                                onPrepard();
                                if (mOnResumedListener != null) {
                                    mOnResumedListener.onResumed(VisualSourceImp.this);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mOnResumedListener != null) {
                                mOnResumedListener.onResumeError(VisualSourceImp.this, e);
                            }
                        }
                    }
                }

                @Override
                public void onPrepareError(Exception e) {
                    synchronized (mLock) {
                        if (mMediaSource != null) {
                            mState = ISourceNode.State.Error;
                            if (mOnResumedListener != null) {
                                mOnResumedListener.onResumeError(VisualSourceImp.this, e);
                            }
                        }
                    }
                }
            });

            mMediaSource.setSeekListener(mSeekListener);
            mPrepareBegin = SystemClock.elapsedRealtime();
            mState = ISourceNode.State.Preparing;
            // A larger timeout than mSeekTimeout is used for the restart; onPrepared sets
            // mSeekTimeout again once the source is ready.
            mMediaSource.enableFrameAccuracySeek(mSeekAccuracy);
            mMediaSource.setSeekTimeout(4000000);
            if (mRealPts == 0) {
                mMediaSource.start(false);
            } else {
                mMediaSource.start(false, mRealPts);
            }
        }
    }

    /**
     * Frees the source and texture synchronously but skips super.release, so the node can come
     * back through resume.
     */
    @Override
    public void suspend() throws Exception {
        releaseImp(true);
    }

    /**
     * Same teardown as release, but the source is stopped without waiting.
     */
    @Override
    public void releaseAsync() {
        releaseImp(false);
        super.release();
    }

    @Override
    public void release()
    {
        releaseImp(true);
        super.release();
    }

    /**
     * Clears state under the lock and stops the source outside it, so that a listener that takes
     * mLock cannot block stop. Listeners are detached first so a discarded source can no longer
     * change this node's state. The old SurfaceTexture is released only from the source's release
     * listener, once the source reports it has released.
     */
    protected void releaseImp(boolean sync)
    {
        IMediaSource tmp = null;
        synchronized (mLock) {
            mState = ISourceNode.State.Idle;
            mTextureID = 0;
            // Dropped so the next pull builds a handler on the calling thread's looper.
            mTimeoutHandler = null;
            final SurfaceTexture surfaceTexture = mSurfaceTexture;
            mSurfaceTexture = null;

            if (mMediaSource != null) {
                tmp = mMediaSource;
                mMediaSource.setPerpareListener(null);
                mMediaSource.setSeekListener(null);
                mMediaSource.setReleaseListener(new IMediaSource.ReleaseListener() {
                    @Override
                    public void onRelease() {
                        if (surfaceTexture != null) {
                            surfaceTexture.release();
                        }
                    }
                });

                mMediaSource = null;
            }
        }
        if (tmp != null) {
            tmp.stop(sync);
        }
    }

    /**
     * Starts decoding from mBegin + startTimeUs and records startTimeUs as mCurrent; the prepare
     * listener from init then finishes the move to Prepared. Requires init to have run.
     */
    @Override
    public void prepare(long startTimeUs) {
        synchronized (mLock) {
            mPrepareBegin = SystemClock.elapsedRealtime();
            mState = ISourceNode.State.Preparing;
            mCurrent = startTimeUs;
            mMediaSource.enableFrameAccuracySeek(mSeekAccuracy);
            mMediaSource.setSeekTimeout(mSeekTimeout);
            // A zero position uses the start overload with no position argument.
            if (mBegin + startTimeUs == 0) {
                mMediaSource.start(false);
            } else {
                mMediaSource.start(false, mBegin + startTimeUs);
            }
        }
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    /**
     * True when the target is behind mCurrent or more than mSeekRange ahead. Example with mCurrent
     * 1,000,000: 1,200,000 and 900,000 need a seek, 1,100,000 does not. Only reports true in
     * Prepared, so a seek already in flight is not requested again.
     */
    @Override
    public boolean needSeek(long timecode) {
        synchronized (mLock) {
            return (timecode - mCurrent > mSeekRange || timecode < mCurrent) && mState == ISourceNode.State.Prepared;
        }
    }

    /**
     * Ignored unless Prepared or Seeking. A timecode past mDuration is reported through
     * onSeekError and leaves the state as it is.
     */
    @Override
    public void seekTo(long timecode) {
        synchronized (mLock) {
            if (mState == ISourceNode.State.Prepared || mState == ISourceNode.State.Seeking) {
                if (timecode > mDuration) {
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekError(VisualSourceImp.this, new Common.CommonException("Seek out of range", -1));
                    }
                } else if (mBegin + timecode > mRealDuration) {
                    mSeekBegin = SystemClock.elapsedRealtime();
                    mSeekAdjustTime = 0;
                    mCurrent = timecode;
                    mState = ISourceNode.State.Seeking;
                    mMediaSource.seek(mRealDuration, 2);
                } else {
                    mSeekBegin = SystemClock.elapsedRealtime();
                    mSeekAdjustTime = 0;
                    mCurrent = timecode;
                    mEOS = false;
                    mState = ISourceNode.State.Seeking;
                    mMediaSource.seek(mBegin + mCurrent, 2);
                }
            }
        }
    }

    /**
     * True when the target is more than dropRange ahead of mCurrent while Prepared.
     */
    @Override
    public boolean needDropFrame(long timecode, long dropRange) {
        synchronized (mLock) {
            return timecode - mCurrent > dropRange && mState == ISourceNode.State.Prepared;
        }
    }

    /**
     * Presentation time of the last frame the source returned; resume restarts from it.
     */
    private long mRealPts;
    /**
     * Pull state kept for the asynchronous completion; mPullCallback is cleared once the frame
     * listener or the timeout has answered.
     */
    private long mPullTimecode; //for timeout handle
    private PullCallback mPullCallback; //for timeout handle
    private long mReadBegin;
    private long mReleaseBegin;

    private static long mMaxTotalTime = 0;
    private static long mMaxReleaseTime = 0;

    private final MediaBuffer mMediaBuffer = new MediaBuffer();

    private Handler mTimeoutHandler;
    /**
     * Set by whichever of mFrameAvailableCallback and mTimeoutCallback runs first, so each
     * rendered pull is answered once.
     */
    private boolean mProcessFrame = false;

    /**
     * Reads the frame for timecode at mBegin + timecode + mSeekAdjustTime, clamped to
     * mRealDuration. Preparing and Seeking answer NotReady at once; any other non-Prepared state
     * throws. Most outcomes call cb before returning, but a decoded frame with content is answered
     * later by the frame-available or timeout callback.
     */
    @Override
    public void pull(long timecode, PullCallback cb) throws Common.CommonException {

        synchronized (mLock) {

            if (mState != ISourceNode.State.Prepared) {
                if (mState == ISourceNode.State.Preparing || mState == ISourceNode.State.Seeking) {
                    cb.callback(VisualSourceImp.this, timecode, IVisualSourceNode.PullState.NotReady);
                } else {
                    throw new Common.CommonException("Operation state error", -1);
                }
            } else {
                long realPts = mBegin + timecode + mSeekAdjustTime;
                // After end of stream, pulls at or past the end repeat the last frame without
                // touching the source.
                if (mEOS && realPts >= mRealDuration) {
                    Log.w("VideoEngine", "VisualSourceImp pull (" + getName() + ", " + getID() + ", "
                            + mMediaSource.hashCode() + ") frame EOS repeated timecode: " + timecode / 1000.0f + "ms (" + realPts / 1000.0f + "), duration ="
                            + mRealDuration / 1000.0f + "ms, begin = " + mBegin / 1000.0f + "ms, adjustSeekTime = " + mSeekAdjustTime / 1000.0f + "ms");
                    mCurrent = timecode;
                    cb.callback(VisualSourceImp.this, timecode, IVisualSourceNode.PullState.Repeat);
                } else {
                    realPts = Math.min(mRealDuration, realPts);
                    mReadBegin = SystemClock.elapsedRealtime();
                    int state = mMediaSource.read(mMediaBuffer, realPts);
                    // Read results 0 and 1 carry a buffer to inspect; 7 and 3 are answered as
                    // NotReady and Error further down.
                    if (0 == state || 1 == state) {
                        if (mMediaBuffer.bufferState == IMediaSource.BufferState.Decoded) {
                            mRealPts = mMediaBuffer.pts;
                            mCurrent = timecode;
                            mEOS = mMediaBuffer.EOS;

                            // An empty decoded buffer is released without waiting for a frame;
                            // NotReady is sent if the texture has never been latched and the
                            // stream is not at end, otherwise the existing texture is repeated.
                            if (mMediaBuffer.size == 0) {
                                Log.w("VideoEngine", "VisualSourceImp pull (" + getName() + ", " + getID() + ", "
                                        + mMediaSource.hashCode() + ") frame size zero repeated timecode: " + timecode / 1000.0f + "ms (" + realPts / 1000.0f + ")");
                                try {
                                    mReleaseBegin = SystemClock.elapsedRealtime();
                                    mMediaBuffer.release(false);
                                    if (mSurfaceTexture.getTimestamp() == 0 && !mEOS) {
                                        cb.callback(VisualSourceImp.this, timecode, IVisualSourceNode.PullState.NotReady);
                                    } else {
                                        cb.callback(VisualSourceImp.this, timecode, IVisualSourceNode.PullState.Repeat);
                                    }
                                } catch (IllegalStateException e) {
                                    Log.w("VideoEngine", "VisualSourceImp pull (" + getName() + ", " + getID() + ", "
                                            + mMediaSource.hashCode() + ") release buffer exception timecode: " + timecode / 1000.0f + "ms (" + realPts / 1000.0f + ")");
                                    cb.callback(VisualSourceImp.this, timecode, IVisualSourceNode.PullState.NotReady);
                                }
                            } else { //decoded
                                // The timeout runs on the looper of the thread that pulls; on a
                                // thread without a looper no timeout is posted and only the frame
                                // listener can answer.
                                if (mTimeoutHandler == null) {
                                    Looper looper = Looper.myLooper();
                                    if (looper != null) {
                                        mTimeoutHandler = new Handler(looper);
                                    }
                                }

                                mProcessFrame = false;
                                mPullTimecode = timecode;
                                mPullCallback = cb;

                                try {
                                    mReleaseBegin = SystemClock.elapsedRealtime();
                                    // Registered before the buffer is released so that a frame
                                    // arriving straight after release still reaches the listener.
                                    mSurfaceTexture.setOnFrameAvailableListener(mFrameAvailableCallback);
                                    mMediaBuffer.release(true);

                                    if (mTimeoutHandler != null) {
                                        // If no frame arrives within 500 ms, mTimeoutCallback
                                        // answers NotReady instead.
                                        mTimeoutHandler.postDelayed(mTimeoutCallback, 500);
                                    }
                                } catch (IllegalStateException e) {
                                    Log.w("VideoEngine", "VisualSourceImp pull (" + getName() + ", " + getID() + ", "
                                            + mMediaSource.hashCode() + ") release buffer exception timecode: " + timecode / 1000.0f + "ms (" + realPts / 1000.0f + ")");
                                    cb.callback(VisualSourceImp.this, timecode, IVisualSourceNode.PullState.NotReady);
                                }
                            }
                        } else if (mMediaBuffer.bufferState == IMediaSource.BufferState.Repeated) {
                            // The source gave the previous frame again; mEOS is kept, and the same
                            // rule as for an empty buffer chooses NotReady or Repeat.
                            mRealPts = mMediaBuffer.pts;
                            mCurrent = timecode;
                            if (mSurfaceTexture.getTimestamp() == 0 && !mEOS) {
                                cb.callback(VisualSourceImp.this, timecode, IVisualSourceNode.PullState.NotReady);
                            } else {
                                cb.callback(VisualSourceImp.this, timecode, IVisualSourceNode.PullState.Repeat);
                            }
                        } else {
                            Log.w("VideoEngine", "VisualSourceImp pull (" + getName() + ", "
                                    + getID() + ", " + mMediaSource.hashCode() + ") frame not ready timecode: "
                                    + timecode / 1000.0f + "ms (" + realPts / 1000.0f + ")");
                            cb.callback(VisualSourceImp.this, timecode, IVisualSourceNode.PullState.NotReady);
                        }
                    } else if (7 == state) {
                        Log.w("VideoEngine", "VisualSourceImp pull (" + getName() + ", "
                                + getID() + ", " + mMediaSource.hashCode() + ") frame not ready timecode: "
                                + timecode / 1000.0f + "ms (" + realPts / 1000.0f + ")");
                        cb.callback(VisualSourceImp.this, timecode, IVisualSourceNode.PullState.NotReady);
                    } else if (3 == state) {
                        Log.e("VideoEngine", "VisualSourceImp pull (" + getName() + ", "
                                + getID() + ", " + mMediaSource.hashCode() + ") frame error timecode: "
                                + timecode / 1000.0f + "ms (" + realPts / 1000.0f + ")");
                        cb.callback(VisualSourceImp.this, timecode, IVisualSourceNode.PullState.Error);
                    }
                }
            }
        }
    }

    /**
     * Answers a pending pull with NotReady if no frame arrived in time. The callback is skipped
     * when the node has left Prepared, but the pending callback is still cleared.
     */
    final Runnable mTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                if (!mProcessFrame) {
                    mProcessFrame = true;
                    if (mState == ISourceNode.State.Prepared) {
                        mPullCallback.callback(VisualSourceImp.this, mPullTimecode, IVisualSourceNode.PullState.NotReady);
                    }
                    mPullCallback = null;
                }
            }
        }
    };

    /**
     * Answers a pending pull with Ready when the decoded frame reaches the SurfaceTexture,
     * cancelling the pending timeout. A frame arriving after the timeout has fired finds
     * mProcessFrame set and is ignored.
     */
    final SurfaceTexture.OnFrameAvailableListener mFrameAvailableCallback = new SurfaceTexture.OnFrameAvailableListener() {

        @Override
        public void onFrameAvailable(SurfaceTexture tex) {
            synchronized (mLock) {
                if (!mProcessFrame) {
                    mProcessFrame = true;
                    if (mTimeoutHandler != null) {
                        mTimeoutHandler.removeCallbacks(mTimeoutCallback);
                    }

                    if (mState == ISourceNode.State.Prepared) {
                        mPullCallback.callback(VisualSourceImp.this, mPullTimecode, IVisualSourceNode.PullState.Ready);
                    }
                    mPullCallback = null;
                }
            }
        }
    };

    /**
     * Latches the newest frame into the texture, which also sets the timestamp pull checks, and
     * copies the texture transform into the caller's array when one is given.
     */
    @Override
    public void updateOutputBuffer(float[] returnTransformMtx) {
        //must be called on the GLES thread
        synchronized (mLock) {
            mSurfaceTexture.updateTexImage();
            if (returnTransformMtx != null) {
                mSurfaceTexture.getTransformMatrix(returnTransformMtx);
            }
        }
    }
}
