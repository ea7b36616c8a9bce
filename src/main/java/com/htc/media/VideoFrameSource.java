/*
 * Turns one image file into a still-frame video source of fixed duration. start() decodes a single
 * frame with MediaMetadataRetriever, either on the calling thread or on a new thread, then records
 * its size in the shared MediaFormat and reports to the prepare listener. read() tells the caller,
 * by presentation time, whether a frame is ready, already shown, not ready or past the end.
 * outputToTarget() draws the frame once onto the surface and frees it. stop() clears the started
 * flag, frees the bitmap and releases the surface.
 */
package com.htc.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Surface;

import com.htc.media.buffer.MediaBuffer;
import com.htc.media.interfaces.IMediaSource;

/**
 * {@link IMediaSource IMediaSource}
 * Provide image as video source.
 *
 */
public class VideoFrameSource implements IMediaSource {

	final static String TAG = VideoFrameSource.class.getSimpleName();

	static int MAX_BITMAP_WIDTH = 1920;
	static int MAX_BITMAP_HEIGHT = 1080;
	private Surface mSurface = null;
	private long mDuration = 0;
	private String mVideoSource = null;

	private SeekListener mSeekListener = null;
	private boolean mStated = false;
	private PrepareListener mPrepareListener = null;
	private ReleaseListener mReleaseListener = null;
	private boolean mPrepared =false;

	private Thread mPrepareThread = null;
	private Bitmap mBitmap = null;
	private final MediaFormat mMediaFormat = new MediaFormat();
	
	/**
	 * Width and height start at 0, so getFormat() reports 0x0 until a frame has been decoded.
	 */
	VideoFrameSource(String imageSource, long duration, Surface surface){

		mSurface = surface;
		mDuration = duration;
		mVideoSource = imageSource;
		mMediaFormat.setInteger(MediaFormat.KEY_WIDTH, 0);
        mMediaFormat.setInteger(MediaFormat.KEY_HEIGHT, 0);
        
	}

	/**
	 * A NullPointerException reaches onPrepareError here. An IllegalArgumentException from
	 * the retriever is caught below and also reported to onPrepareError.
	 */
	private final Runnable mDecodeProc = new Runnable() {
		@Override
		public void run() {
		    try {
	            Log.i(TAG, "performance start prepare video source for "+ mVideoSource+" "+ VideoFrameSource.this.hashCode());
		        prepareGeneralImageSource();
		    }catch(NullPointerException npe){
		        Log.e(TAG, "Failed to decode image "+ npe.getLocalizedMessage());
	            npe.printStackTrace();
	            if(mPrepareListener!=null){
	                mPrepareListener.onPrepareError(new Exception("Failed to decode image"));
	            }
		    }
		}
	};

	private void prepareGeneralImageSource() {
        // getFrameAtTime() with no time lets the retriever choose the frame; the finally block
        // releases the retriever on every path, including the early return for a null frame.
        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        try{
            mr.setDataSource(mVideoSource);
            mBitmap = mr.getFrameAtTime();

            if (mBitmap == null) {
            	if (mPrepareListener != null) {
                	mPrepareListener.onPrepareError(new Exception("Failed to decode image"));
            	}
            	return;
            }
            mMediaFormat.setInteger(MediaFormat.KEY_WIDTH, mBitmap.getWidth());
            mMediaFormat.setInteger(MediaFormat.KEY_HEIGHT, mBitmap.getHeight());
            mMediaFormat.setInteger("ExifOrientation", ExifInterface.ORIENTATION_NORMAL);
    		mMediaFormat.setInteger("Rotation", 0);

            // onPrepared fires at most once, but mPrepared is only set when a listener is present,
            // so without one read() never reaches the Repeated state before the end.
            if(mPrepareListener!=null && !mPrepared){
                Log.i(TAG, "\tperformance end prepare video source for "+  mVideoSource+" "+ this.hashCode());
            	mPrepareListener.onPrepared(0);
            	mPrepared = true;
            }
            
    		// If stop() ran while decoding, nothing will draw this frame, so it is recycled at
    		// once.
    		if(!mStated && mBitmap!=null){
    			mBitmap.recycle();
    			mBitmap = null;
    		}
        }catch(java.lang.IllegalArgumentException e){
            e.printStackTrace();
            if(mPrepareListener!=null){
                mPrepareListener.onPrepareError(new Exception("Failed to decode image"));
            }
        }finally{
        	try {
        		mr.release();
        	} catch (java.io.IOException e) {
        		e.printStackTrace();
        	}
        }
    }

	public Bitmap getBitmap() {
			return mBitmap;
	}

	/**
	 * Provide a factory method to create VideoFrameSource.
	 * 
	 * @param imageSource
	 *            Image path to decode.
	 * @param duration
	 *            Video time duration.
	 * @param surface
	 *            Surface the frame is drawn on.
	 * @return {@link IMediaSource IMediaSource} instance.
	 */
	public static IMediaSource create(String imageSource, long duration, Surface surface) {
		IMediaSource is = new VideoFrameSource(imageSource, duration, surface);
		return is;

	}

	@Override
	public void setSeekListener(SeekListener listener) {

		mSeekListener = listener;

	}

	@Override
	public int start(boolean sync) {
        // A thread is created even in sync mode, where it is never started, so mPrepareThread is
        // never null and start returns 0.
        mPrepareThread = new Thread(mDecodeProc, "VideoFrameDecode");
        mPrepareThread.setPriority(Thread.MAX_PRIORITY);
        mStated = true;
        if(sync){
            mDecodeProc.run();
        }else{
            mPrepareThread.start();
        }
			return mPrepareThread == null? 3:0;


	}

	@Override
	public int stop(boolean sync) {

		// The flag is cleared first, so a decode still running recycles its bitmap and read()
		// returns 3.
		mStated = false;
		
		if(mBitmap!=null){
			mBitmap.recycle();
			mBitmap = null;
		}
		if(mReleaseListener!=null){
			mReleaseListener.onRelease();
		}
		if(mSurface!=null){
			mSurface.release();
		}
			return 0;

	}

	@Override
	public boolean seek(long seekTo, int seekMode) {

			boolean ret= true;
			if(!mStated){
				ret=false;
			}else{
				if(mSeekListener!=null){
					mSeekListener.onSeekComplete(seekTo);
				}
			}
			
			return  ret;
	}

	@Override
	public int read(MediaBuffer bufferOutput, long preferPTS) {
		int ret =0;
        if(!mStated){
        	ret= 3;
        }else{
        	
            bufferOutput.setSourceComponent(this);
			bufferOutput.pts = preferPTS;            
            if(preferPTS >= mDuration){
            	bufferOutput.EOS=true;
            	bufferOutput.bufferState = BufferState.Repeated;
            }else if (mBitmap != null) {
            	bufferOutput.bufferState = BufferState.Decoded;
            	bufferOutput.size = mBitmap.getByteCount();
    		}else if(mPrepared){

            	bufferOutput.bufferState = BufferState.Repeated;
            
    		}else{

            	bufferOutput.bufferState = BufferState.Not_Ready;
            
    		}
        

        }
		return ret;
	}
	
	@Override
	public MediaFormat getFormat() {

			return mMediaFormat;
	}
	
	@Override
	public void setPerpareListener(PrepareListener listener) {

			mPrepareListener = listener;

	}

	@Override
	public void setReleaseListener(ReleaseListener listener) {

			mReleaseListener = listener;

	}

	@Override
	public int read(MediaBuffer bufferOutput) {

		// Without a preferred time there is no frame to give, so it always returns 3, the same
		// code read() uses when not started.
		return 3;

	}

	@Override
	public void outputToTarget() {
		// The frame is drawn only once: after posting it is recycled and nulled, so later calls
		// draw nothing. If locking fails, the exception is printed and the bitmap is kept for
		// another try.
		if(mBitmap!=null){
			try{

				Canvas canvas = mSurface.lockCanvas(null);
				Rect rect = canvas.getClipBounds();
				Bitmap bmp = mBitmap; 
				Rect rectBmp = new Rect();
				rectBmp.set(0,0,bmp.getWidth(), bmp.getHeight());
				rect = getDrawRect(rectBmp,rect);
			
				canvas.drawBitmap(bmp, null, rect , null);
				mSurface.unlockCanvasAndPost(canvas);
				bmp.recycle();
				mBitmap=null;
			}catch(java.lang.IllegalArgumentException e){
				e.printStackTrace();
			}catch(Surface.OutOfResourcesException e){
			    e.printStackTrace();
			}
		}
	}

	@Override
	public long getDuration() {
		return mDuration;
	}
	
	/**
	 * Rewrites and returns the target rect, keeping its top and bottom. Example: source 4000x3000
	 * (ratio 1.33) into 1920x1080 (ratio 1.78) differs by more than 0.1, so the scale is 1080/3000
	 * = 0.36, the width becomes 1440, and left = 240, right = 1680. A wider source gives a
	 * negative left and is cropped at the sides. Within 0.1 the frame is stretched to the whole
	 * target.
	 */
	private Rect getDrawRect(Rect source, Rect target){
		float sourceRatio = ((float)source.width() / source.height());
		float targetRatio = ((float)target.width() / target.height());
		
		if(Math.abs(sourceRatio - targetRatio) <= 0.1);
		else{
			float diff = ((float)target.height()  / source.height());

			int mappedWidth = (int)( source.width() * diff);
			//fill to target.width
			int diffWidth = target.width() - mappedWidth;
			int widthSide = (diffWidth/2);
			target.left = widthSide;
			target.right = widthSide + mappedWidth;
		}
		
		return target;
	}

	@Override
	public int start(boolean sync, long startPts) {
		// startPts is ignored because the frame is the same at every time.
		return start(sync);
	}

	@Override
	public void setSeekTimeout(long seekTimeoutUs) {
		
	}

    @Override
    public void enableFrameAccuracySeek(boolean enable) {
        
    }

}
