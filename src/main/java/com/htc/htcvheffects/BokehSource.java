/*
 * Supplies one still image as a visual source node for the video engine, decoded from a bokeh
 * capture file and drawn into a GL texture. The caller sets listeners and a texture id, then
 * prepare starts a background thread running mDecodeProc. That thread picks the front or back
 * image through parseProcessed or parseUnprocessed, fits it to the maximum size, reads the EXIF
 * rotation and paints it onto a Surface over a SurfaceTexture. It then marks the node Prepared and
 * fires the callbacks, after which pull reports Ready and updateOutputBuffer latches the frame.
 * mLock guards the state, listeners and texture shared between caller threads and the decode
 * thread.
 */
package com.htc.htcvheffects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.util.Log;
import android.view.Surface;

import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.Node;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.interfaces.IVisualSourceNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BokehSource extends Node implements IVisualSourceNode{
	
	private static final boolean DEBUG = false;
	
	 /**
	  * Held by every setter, by pull, seekTo and release, and by mDecodeProc for the whole decode,
	  * so those calls wait until a running decode finishes.
	  */
	 protected final Object mLock = new Object();
	 
	 protected final String mPath;
	 protected final boolean mFront;
	 /**
	  * Returned by getDuration until setDuration replaces it.
	  */
	 protected long mDuration = 0x3fffffffffffffffL;
	 protected ISourceNode.OnPreparedListener mOnPreparedListener;
	 protected ISourceNode.OnSeekCompleteListener mOnSeekCompleteListener;
	 protected IVisualSourceNode.AttachFormatPropertyCallback mAttachFormatCallback;
	 protected ISourceNode.State mState = ISourceNode.State.Idle;
	 protected final VisualFormat mFormat = new VisualFormat();
	 protected final int mMaxWidth;
	 protected final int mMaxHeight;
	 /**
	  * Holds the decoded image only while mDecodeProc runs; it is recycled and set to null after
	  * the callbacks, so getInternalBitmap returns null before and after preparation.
	  */
	 protected Bitmap mBitmap;
	 protected SurfaceTexture mSurfaceTexture;
	 /**
	  * Name of the GL texture that backs the SurfaceTexture; it must be set through
	  * setOutputBuffer before prepare.
	  */
	 protected int mTextureID;
	 /**
	  * Chooses the file layout: true scans for an embedded image after a marker, false reads
	  * offsets from the file's trailer.
	  */
	 protected boolean mUnprocessed = false;
	 
	public BokehSource(String path, boolean front, int maxWidth, int maxHeight, boolean unprocessed) 
	{
	    this.mPath = path;
	    this.mFront = front;
	    this.mMaxWidth = maxWidth;
	    this.mMaxHeight = maxHeight;
	    this.mUnprocessed = unprocessed;
	    this.mFormat.setTextureFormat(2);
	    this.mFormat.setStill(true);
	}
	
	/**
	 * Defaults to the processed layout, so the image is located through the trailer read by
	 * parseProcessed.
	 */
	public BokehSource(String path, boolean front , int maxWidth, int maxHeight) {
		this(path, front, maxWidth, maxHeight, false);
	}
	
	public Bitmap getInternalBitmap() {
		return mBitmap;
	}
	    
	@Override
	public void setOnPreparedListener(ISourceNode.OnPreparedListener listener) {
		synchronized (this.mLock) {
		  this.mOnPreparedListener = listener;
		}
	}
  
  	@Override
  	public void setOnSeekCompleteListener(ISourceNode.OnSeekCompleteListener listener) {
		synchronized (this.mLock) {
		  this.mOnSeekCompleteListener = listener;
		}
  	}
    
  	public void setAttachFormatPropertyCallback(IVisualSourceNode.AttachFormatPropertyCallback cb) {
	    synchronized (this.mLock) {
	        this.mAttachFormatCallback = cb;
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
  	public ISourceNode.State getState(){
    	return this.mState;
  	}
  
  	public void setDuration(long duration) {
    	synchronized (this.mLock) {
      		this.mDuration = duration;
    	}
  	}
    
  	@Override
  	public long getDuration() {
    	return this.mDuration;
  	}
    
  	@Override
  	public void setOutputBuffer(int textureID) {
    	synchronized (this.mLock) {
      		this.mTextureID = textureID;
    	}
  	}
  	
  	@Override
  	public VisualFormat getOutputFormat() {
    	return this.mFormat;
  	}
  	
  	@Override
  	public boolean isCriticalResource() {
    	return false;
  	}
  
  	@Override
  	public boolean needSeek(long timecode) {
    	return false;
  	}
  	
  	@Override
  	public boolean needDropFrame(long timecode, long dropFrameDuration) {
    	return false;
  	}
  
  	@Override
  	public void init()
    throws Exception
  	{
	    synchronized (this.mLock) {
	    	this.mState = ISourceNode.State.Initialized;
	    	return;
	    }
  	}
  
  	@Override
  	public void releaseAsync() {
	    synchronized (this.mLock) {
	    	this.mState = ISourceNode.State.Idle;
	    	this.mTextureID = 0;
	    	if (this.mSurfaceTexture != null)
	    		this.mSurfaceTexture.release();
		      this.mSurfaceTexture = null;
		}
    	super.release();
  	}

  	@Override
  	public void release() {
	    synchronized (this.mLock) {
	        this.mState = ISourceNode.State.Idle;
	        this.mTextureID = 0;
	        if (this.mSurfaceTexture != null)
	        	this.mSurfaceTexture.release();
	        this.mSurfaceTexture = null;
	    }
    	super.release();
  	}
  
  	@Override
  	public  void seekTo(long timecode) {
	    // Nothing moves for a still image, so completion is reported at once with the requested
	    // timecode, while the lock is held.
	    synchronized (this.mLock) {
		    if (this.mOnSeekCompleteListener != null)
		    	this.mOnSeekCompleteListener.onSeekComplete(this, timecode);
	    }
  	}
  
  	@Override
  	public void prepare(long timecode) {
    	this.mState = ISourceNode.State.Preparing;
    	Thread decodeThread = new Thread(this.mDecodeProc, "BokehDecode");
    	decodeThread.setPriority(Thread.MAX_PRIORITY);
    	decodeThread.start();
  	}
    
  	@Override
  	public void updateOutputBuffer(float[] transformMatrix) {
	    synchronized (this.mLock) {
	    	// Only valid after a successful prepare, since mSurfaceTexture is created by
	    	// mDecodeProc; this copies the frame posted by the decode thread into the texture.
	    	this.mSurfaceTexture.updateTexImage();
	    	if (transformMatrix != null)
	    		this.mSurfaceTexture.getTransformMatrix(transformMatrix);
	    }
  	}
  
  	@Override
  	public void pull(long timecode, com.htc.videoengine.interfaces.IVisualSourceNode.PullCallback callback) 
  			throws Common.CommonException,	IllegalArgumentException, Surface.OutOfResourcesException {
	    synchronized (this.mLock) {
		    // Prepared answers Ready, Preparing or Seeking answers NotReady, and any other state
		    // (Idle, Initialized, Error) throws.
		    if (this.mState != ISourceNode.State.Prepared) {
			    if ((this.mState == ISourceNode.State.Preparing) || (this.mState == ISourceNode.State.Seeking)) {
			    	callback.callback(this, timecode, IVisualSourceNode.PullState.NotReady);
			    }
			    else
			    {
			    	throw new Common.CommonException("Operation state error", -1);
			    }
		      
		    }
		    else
		    {
		    	callback.callback(this, timecode, IVisualSourceNode.PullState.Ready);
		    }
	    }
  	}
    
	private BitmapFactory.Options getDecodeOpts(String path) {
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    // First pass reads only the dimensions, which set the sample size for the real decode.
	    opts.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, opts);
	    // Ratio of the larger image side to the larger limit, rounded up; for a 4000x3000 image
	    // with limits 1920x1080, 4000/1920 = 2.08 gives 3.
	    opts.inSampleSize = (int)Math.ceil((float) Math.max(opts.outWidth, opts.outHeight) / Math.max(this.mMaxWidth, this.mMaxHeight));
	    opts.inJustDecodeBounds = false;
	    try {
	    	// Set by reflection so the options still work when the field is absent; the exception
	    	// is printed and the options are returned unchanged.
	    	BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(opts, true);
	    } catch (IllegalAccessException e) {
	    	e.printStackTrace();
	    } catch (NoSuchFieldException e) {
	    	e.printStackTrace();
	    }
	    return opts;
  	}
  	
  	/**
  	 * Same two-pass sizing as the path overload, measured on a slice of an in-memory buffer.
  	 */
  	private BitmapFactory.Options getDecodeOpts(byte[] data, int offset, int len) {
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(data, offset, len, opts);
	    opts.inSampleSize = (int)Math.ceil((float) Math.max(opts.outWidth, opts.outHeight) / Math.max(this.mMaxWidth, this.mMaxHeight));
	    opts.inJustDecodeBounds = false;
	    try {
	    	BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(opts, true);
	    } catch (IllegalAccessException e) {
	    	e.printStackTrace();
	    } catch (NoSuchFieldException e) {
	    	e.printStackTrace();
	    }
	    return opts;
  	}
  
	private Bitmap parseUnprocessed(String path, boolean front) throws IOException {
	    Bitmap bitmap = null;
	    File file = new File(path);
	    // For the front image the whole file is decoded as an ordinary image.
	    if (front) {
	    	bitmap = BitmapFactory.decodeFile(path, getDecodeOpts(path));
	    } else {
	    	
		    try {
			    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			    byte[] buf = new byte[(int)file.length()];
			    in.read(buf);
			    in.close();
	
			    // scan for the 8-byte marker that precedes the embedded bokeh image
			    int i = 0;
			    // Stopping here keeps all eight marker bytes, buf[i] through buf[i+7], inside the
			    // buffer.
			    int j = buf.length - 7;
			    for (; (i < j) && ((buf[i] != 104) || (buf[(i + 1)] != 116) || (buf[(i + 2)] != 99) || (buf[(i + 3)] != 73) || (buf[(i + 4)] != -7) || (buf[(i + 5)] != -6) || (buf[(i + 6)] != -5) || (buf[(i + 7)] != -4));i++);
			    
			    // i < j means the marker was found; the second test makes sure the four length
			    // bytes that follow are present too.
			    if(i<j && (i + 11) < buf.length){
				    int offset = i + 12;
				    // little-endian length stored right after the marker
				    int secondLen = ((buf[(i + 8)] & 0xFF) | (0xFF00 & buf[(i + 9)] << 8) | (0xFF0000 & buf[(i + 10)] << 16) | (0xFF000000 & buf[(i + 11)] << 24));
				    
				    // The long sum avoids int overflow, and the check keeps the slice inside the
				    // buffer before decoding.
				    if (secondLen >= 0 && (long) offset + secondLen <= buf.length) {
				    	bitmap = BitmapFactory.decodeByteArray(buf, offset, secondLen, getDecodeOpts(buf, offset, secondLen));
				    }
				    if (bitmap == null) Log.i("VideoEngine", "BokehSource cannot decode the bokeh image");
			    }else{
			    	Log.i("VideoEngine", "BokehSource cannot find the bokeh image");
			    }
		    } catch (IOException e) {
			    e.printStackTrace();
			    // Read failures are rethrown to mDecodeProc; any other exception is only printed,
			    // so the fallback decode below still runs.
			    throw e;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    
		    if (bitmap == null) {
		    	// With no marker, a bad length or a failed decode, the whole file is decoded as a
		    	// plain image.
		    	bitmap = BitmapFactory.decodeFile(path, getDecodeOpts(path));
		    }
	    }
	    return bitmap;
  	}
  
  	private Bitmap parseProcessed(String path, boolean front) throws Exception{

	    File file = new File(path);
	    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
	    byte[] buf = new byte[(int)file.length()];
	    in.read(buf);
	    if (buf.length < 12) {
	    	in.close();
	    	throw new IOException("Invalid bokeh file: " + path);
	    }
	    // little-endian offset and length stored in the file's trailer
	    int firstLen = (buf[(buf.length - 12)] & 0xFF | 0xFF00 & buf[(buf.length - 11)] << 8 | 0xFF0000 & buf[(buf.length - 10)] << 16 | 0xFF000000 & buf[(buf.length - 9)] << 24);
	    
	    int secondLen = buf[(buf.length - 8)] & 0xFF | 0xFF00 & buf[(buf.length - 7)] << 8 | 0xFF0000 & buf[(buf.length - 6)] << 16 | 0xFF000000 & buf[(buf.length - 5)] << 24;
	    
	    boolean validRange;
	    if (front) {
	    	validRange = firstLen >= 0 && firstLen <= buf.length;
	    } else {
	    	// The back image starts at firstLen + 4 and spans secondLen - 8 bytes; with a
	    	// 1000-byte file, firstLen 600 and secondLen 300, it is 292 bytes from 604, ending at
	    	// 896, within bounds.
	    	validRange = firstLen >= 0 && secondLen >= 8 && (long) firstLen + 4 + (secondLen - 8) <= buf.length;
	    }
	    if (!validRange) {
	    	in.close();
	    	throw new IOException("Invalid bokeh file: " + path);
	    }
	    
	    Bitmap b;
	    if (front) {
	    	b = BitmapFactory.decodeByteArray(buf, 0, firstLen, getDecodeOpts(buf, 0, firstLen));
	    } else {
	    	b = BitmapFactory.decodeByteArray(buf, firstLen + 4, secondLen - 8, getDecodeOpts(buf, firstLen + 4, secondLen - 8));
	    }
	    in.close();
	    return b;
  	}
	
	private final Runnable mDecodeProc = new Runnable() { 
		
	    @Override
	    public void run() {
	    	synchronized(mLock)
	    	{
				try {
					if(mUnprocessed){
						mBitmap = parseUnprocessed(mPath, mFront);
					}else{
						mBitmap = parseProcessed(mPath, mFront);
					}
					
					// Fits the longer side to its own limit and keeps the aspect ratio; a
					// 2000x1000 bitmap with mMaxWidth 1920 becomes 1920x960. A bitmap already
					// within the limit keeps its size.
					int sw = mBitmap.getWidth();
					int sh = mBitmap.getHeight();
					int dw = sw;
					int dh = sh;
					if(sw>sh){
						if(sw>mMaxWidth){
							dw = mMaxWidth;
							dh = sh*dw/sw;
						}
					}else{
						if(sh>mMaxHeight){
							dh = mMaxHeight;
							dw = sw*dh/sh;
						}
					}
					// Wraps the caller's texture id, which is why setOutputBuffer must come before
					// prepare.
					mSurfaceTexture = new SurfaceTexture(mTextureID);
					mSurfaceTexture.setDefaultBufferSize(dw,dh);
					mFormat.setWidth(dw);
					mFormat.setHeight(dh);
					mFormat.setStill(true);
					ExifInterface ei = new ExifInterface(mPath);
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_UNDEFINED);
					int rotation = 0;
					// Only the rotation is kept: transpose counts as 90 and transverse as 270,
					// flips are dropped, and any other value leaves 0.
					switch(orientation) {
					case ExifInterface.ORIENTATION_TRANSPOSE:
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					}
					mFormat.setRotation(rotation);
					Canvas c = null;
					Surface s = new Surface(mSurfaceTexture);
					try {
						c = s.lockCanvas(null);
						Rect dr = new Rect(0, 0, mFormat.getWidth(), mFormat.getHeight());
						// Stretches the whole bitmap into the fitted size; posting the canvas
						// queues the frame that updateOutputBuffer later latches.
						c.drawBitmap(mBitmap, null, dr, null);
						s.unlockCanvasAndPost(c);
					} finally {
						s.release();
					}
	
					mState = ISourceNode.State.Prepared;
					// The format callback runs before onPrepared, so listeners see the final
					// width, height and rotation first.
					if(mAttachFormatCallback != null){
						mAttachFormatCallback.callback(BokehSource.this, mFormat);
					}
					// The pixels now live in the surface, so the bitmap is freed before the
					// prepared listener runs.
					mBitmap.recycle();
					mBitmap = null;
					if(mOnPreparedListener!=null)
					{
						mOnPreparedListener.onPrepared(BokehSource.this);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, including a null bitmap from a failed decode, leaves the node
					// in Error, which makes later pull calls throw.
					mState = ISourceNode.State.Error;
					if(mOnPreparedListener!=null)
					{
						mOnPreparedListener.onPrepareError(BokehSource.this, e);
					}
				}
	    	}
	    }
	};
}
