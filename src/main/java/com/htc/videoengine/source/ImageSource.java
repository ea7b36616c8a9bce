/*
 * Wraps a still image, or a single frame of a video file when isVideo is set, as a visual source
 * built on VisualSourceImp. createSource hands the file path and a Surface over the SurfaceTexture
 * to the matching media source. Once that source is prepared, onPrepard scales its reported size
 * to the limits, sizes the texture buffer and the format, and pulls one frame immediately.
 * Preparation always starts at time zero, and seeks and frame drops are never requested.
 */
package com.htc.videoengine.source;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import com.htc.media.VideoFrameSource;
import com.htc.media.interfaces.IMediaSource;
import com.htc.videoengine.common.Common;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.interfaces.IVisualSourceNode;

import java.io.IOException;

public class ImageSource extends VisualSourceImp {

    private final int mMaxWidth, mMaxHeight;
    private boolean   mIsVideo;

    /**
     * Create Image Source
     * 
     * @param maxWidth Target Image Max Width
     * @param maxHeight Target Image Max Height
     */
    public ImageSource(int maxWidth, int maxHeight) {
        this(maxWidth, maxHeight, false);
    }

    /**
     * Create Image Source
     * 
     * @param maxWidth Target Image Max Width
     * @param maxHeight Target Image Max Height
     * @param isVideo true if video file, otherwise image file
     */
    public ImageSource(int maxWidth, int maxHeight, boolean isVideo) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mIsVideo = isVideo; 
        mFormat.setStill(true);
    }
    
    @Override
    protected IMediaSource createSource(SurfaceTexture surfaceTexture) throws IOException {
        // The Surface wraps the given SurfaceTexture, so whichever source is chosen renders its
        // frame into that texture.
        return mIsVideo ? VideoFrameSource.create(mPath, Long.MAX_VALUE, new Surface(surfaceTexture)) : 
                          com.htc.media.ImageSource.create(mPath, Long.MAX_VALUE, new Surface(surfaceTexture));
    }

    /**
     * Get the internal bitmap of the underlying media source
     * @return Bitmap, or null if the media source has none
     */
    public Bitmap getInternalBitmap() {
        // Picks the getter that matches the media source's runtime type; before createSource has
        // run, mMediaSource is null, both instanceof tests fail and null is returned.
        return (mMediaSource instanceof VideoFrameSource) ? 
                ((VideoFrameSource) mMediaSource).getBitmap() : 
                (mMediaSource instanceof com.htc.media.ImageSource) ? ((com.htc.media.ImageSource) mMediaSource).getBitmap() : null;
    }

    @Override
    public boolean isCriticalResource() {
        return true;
    }

    @Override
    public boolean isSuspendable() {
        return false;
    }

    @Override
    public boolean needSeek(long timecode) {
        return false;
    }

    @Override
    public boolean needDropFrame(long timecode, long duration) {
        return false;
    }

    @Override
    public void prepare(long timecode) {
        // The requested timecode is ignored; this source always prepares at 0.
        super.prepare(0L);
    }
    
    @Override
    protected void onPrepard() {
        synchronized (mLock) {
            try {
                MediaFormat format = mMediaSource.getFormat();
                
                // Applies the same longer-side fit as BitmapSource, but to the size the media
                // source reports. For example, a 1080x1920 portrait frame with mMaxHeight 1280
                // becomes 720x1280.
                int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);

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
                // The buffer size and format are set before super.onPrepard, so anything it
                // triggers already sees the scaled size.
                mSurfaceTexture.setDefaultBufferSize(width, height);
                mFormat.setWidth(width);
                mFormat.setHeight(height);
                mFormat.setStill(true);
                
                super.onPrepard();
                
                // update the output buffer immediately on the preparing stage
                super.pull(0L, new PullCallback() {
                    @Override
                    public void callback(ISourceNode that, long timecode, PullState status) {
                        if (status != PullState.Ready) {
                            mState = State.Error;
                        }
                    }
                });
            }
            catch (Exception e) {
                // Failures go to the listener's error callback instead of propagating to the
                // caller of onPrepard.
                e.printStackTrace();
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepareError(this, e);
                }
            }
        }
    }

    @Override
    public void pull(final long timecode, final PullCallback callback) throws Common.CommonException {
        int retValue;
        synchronized (mLock) {
            // Answers from the state alone, because the frame was already pulled during
            // preparation: Prepared is Ready, Preparing or Seeking is NotReady, and anything else
            // throws.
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
