/*
 * Serves one bitmap as a still visual source. prepare scales the bitmap to fit the size limits,
 * draws it once into a SurfaceTexture bound to the GL texture given by setOutputBuffer, and then
 * reports success or failure to the prepared listener. updateOutputBuffer latches that drawn frame
 * into the texture, while pull only answers from the current state. Calls must go setOutputBuffer,
 * then prepare, then updateOutputBuffer or pull, and release or releaseAsync tear down the texture
 * and, with auto-recycle, the bitmap.
 */
package com.htc.videoengine.source;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.Node;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.interfaces.IVisualSourceNode;

/**
 * A bitmap source implementation of IVisualSourceNode. The bitmap content is drawn into a Surface backed by a
 * SurfaceTexture when the source is prepared.
 */
public class BitmapSource extends Node implements IVisualSourceNode {

    /**
     * Guards the bitmap, texture, state and listeners; listeners and callbacks are invoked while
     * it is held.
     */
    protected final Object                                mLock                  = new Object();
    protected Bitmap                                      mBitmap;
    protected int                                         mTextureID;
    protected SurfaceTexture                              mSurfaceTexture;
    /**
     * Half of Long.MAX_VALUE by default, so adding another value no larger than this stays within
     * the range of a long.
     */
    protected long                                        mDuration              = Long.MAX_VALUE >> 1;
    protected OnPreparedListener                          mOnPreparedListener;
    protected OnSeekCompleteListener                      mOnSeekCompleteListener;
    protected State                                       mState                 = State.Idle;
    protected final VisualFormat                          mFormat                = new VisualFormat();
    protected AttachFormatPropertyCallback                mAttachFormatCallback;
    protected final int                                   mMaxWidth;
    protected final int                                   mMaxHeight;
    /**
     * When true, the bitmap is recycled after a successful prepare and on release, so the caller
     * must not use it afterwards.
     */
    protected final boolean                               mAutoRecycle;

    public BitmapSource(Bitmap bitmap, int maxWidth, int maxHeight, boolean autoRecycle) {
        mBitmap = bitmap;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mAutoRecycle = autoRecycle;
        mFormat.setTextureFormat(2);
        mFormat.setStill(true);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        synchronized (mLock) {
            mOnPreparedListener = listener;
        }
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        synchronized (mLock) {
            mOnSeekCompleteListener = listener;
        }
    }

    @Override
    public Common.MediaType getMediaType() {
        return Common.MediaType.Visual;
    }

    @Override
    public Common.NodeType getNodeType() {
        return Common.NodeType.Source;
    }

    @Override
    public boolean isSuspendable() {
        return false;
    }

    @Override
    public State getState() {
        return mState;
    }

    public void setDuration(long duration) {
        synchronized (mLock) {
            mDuration = duration;
        }
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public void setOutputBuffer(int textureId) {
        synchronized (mLock) {
            // Must be set before prepare, which builds the SurfaceTexture from this texture name;
            // changing it later does not affect an existing SurfaceTexture.
            mTextureID = textureId;
        }
    }

    @Override
    public VisualFormat getOutputFormat() {
        return mFormat;
    }

    @Override
    public boolean isCriticalResource() {
        return true;
    }

    @Override
    public boolean needSeek(long timecode) {
        // A still image shows the same frame at every timecode, so no seek or frame drop is ever
        // requested.
        return false;
    }

    @Override
    public boolean needDropFrame(long timecode, long duration) {
        return false;
    }

    @Override
    public void init() throws Exception {
        synchronized (mLock) {
            mState = State.Initialized;
        }
    }

    @Override
    public void releaseAsync() {
        synchronized (mLock) {
            mState = State.Idle;
            // Skips a bitmap that was already recycled elsewhere, so recycle is not called twice.
            if (mAutoRecycle && (mBitmap != null) && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
            mTextureID = 0;
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
            }
            mSurfaceTexture = null;
        }
        // Runs outside mLock. Like release, this resets the state to Idle.
        super.release();
    }

    @Override
    public void release() {
        synchronized (mLock) {
            mState = State.Idle;
            if (mAutoRecycle && (mBitmap != null) && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
            mTextureID = 0;
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
            }
            mSurfaceTexture = null;
        }
        super.release();
    }

    @Override
    public void seekTo(long timecode) {
        synchronized (mLock) {
            // There is no position to move to, so completion is reported at once, on the calling
            // thread, with the requested timecode.
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(this, timecode);
            }
            return;
        }
    }

    @Override
    public void prepare(long timecode) {
        synchronized (mLock) {
            // mBitmap must be non-null here; with mAutoRecycle, a successful prepare clears it.
            int width = mBitmap.getWidth(), height = mBitmap.getHeight();
            // Only the longer side is compared with its limit, and the aspect ratio is kept by
            // multiplying before dividing. For example, a 4000x3000 bitmap with mMaxWidth 2000
            // becomes 2000x1500, while a 3000x3000 bitmap falls to the else branch and is capped
            // by mMaxHeight.
            if (width > height) {
                if (width > mMaxWidth) {
                    height = mMaxWidth * height / width;
                    width = mMaxWidth;
                }
            }
            else {
                if (height > mMaxHeight) {
                    width = mMaxHeight * width / height;
                    height = mMaxHeight;
                }
            }
            // The buffer size and the format both record the scaled dimensions, so consumers see
            // the size that is actually drawn.
            mSurfaceTexture = new SurfaceTexture(mTextureID);
            mSurfaceTexture.setDefaultBufferSize(width, height);
            mFormat.setWidth(width);
            mFormat.setHeight(height);
            mFormat.setStill(true);
            Surface surface = new Surface(mSurfaceTexture);
            try {
                // A null dirty rect locks the whole buffer. The bitmap is stretched into the
                // scaled rectangle, and posting queues the frame for updateTexImage.
                Canvas canvas = surface.lockCanvas(null);
                Rect rectangle = new Rect(0, 0, mFormat.getWidth(), mFormat.getHeight());
                canvas.drawBitmap(mBitmap, null, rectangle, null);
                surface.unlockCanvasAndPost(canvas);
                // The state becomes Prepared before the format callback and the listener run, so
                // they may pull right away.
                mState = State.Prepared;
                if (mAttachFormatCallback != null) {
                    mAttachFormatCallback.callback(this, mFormat);
                }
                // The drawn frame now lives in the SurfaceTexture, so the bitmap can be freed.
                if (mAutoRecycle && (mBitmap != null) && !mBitmap.isRecycled()) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
                
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(this);
                }
            }
            catch (Exception e) {
                // Any drawing failure leaves the source in Error and is passed to the listener
                // instead of the caller.
                e.printStackTrace();
                mState = State.Error;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepareError(this, e);
                }
            }
            finally {
                // The Surface is only a drawing handle, released on both paths; the SurfaceTexture
                // it wrapped stays alive for updateOutputBuffer.
                surface.release();
            }
        }
    }

    @Override
    public void updateOutputBuffer(float[] returnTransformMtx) {
        synchronized (mLock) {
            // Needs a prior prepare and the texture's GL context current on this thread; the
            // optional array receives the 4x4 sampling transform.
            mSurfaceTexture.updateTexImage();
            if (returnTransformMtx != null) {
                mSurfaceTexture.getTransformMatrix(returnTransformMtx);
            }
        }
    }

    @Override
    public void pull(final long timecode, final PullCallback callback) throws Common.CommonException, java.lang.IllegalArgumentException,
                                                                             Surface.OutOfResourcesException {
        int retValue;
        synchronized (mLock) {
            // Prepared answers Ready, and Preparing or Seeking answer NotReady. Any other state,
            // such as Idle, Initialized or Error, throws, and the callback runs synchronously.
            if (mState == State.Prepared) {
                retValue = 1;
            }
            else if ((mState == State.Preparing) || (mState == State.Seeking)) {
                retValue = -1;
            }
            else {
                throw new Common.CommonException("Operation state error", -1);
            }
            callback.callback(this, timecode, retValue == 1 ? PullState.Ready : PullState.NotReady);
        }
    }
}
