package com.htc.media;

import android.util.Log;

import com.htc.media.buffer.MediaBuffer;
import com.htc.media.interfaces.IMediaSource;
import com.htc.media.internal.MediaDecoder;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Decoded audio is deep-copied into heap buffers drawn from a pool shared by all instances, so the
 * codec's own buffer can be handed back at once.
 */
public class AudioSource extends MediaSource
{

	/**
	 * Counts live instances. The shared pool is emptied only when the last one is finalized.
	 */
	private static int mRefCnt = 0;
	private static ArrayList<ByteBuffer> mAvailableBufferPool = new ArrayList<ByteBuffer>();
	private static Object mLockRef = new Object();

	protected long mFrameInterval = 33333;
	private boolean mIsAudioEOS = false;
	private Object mLockDecodeThread = new Object();

	protected AudioSource(String path, int mediaType) throws IOException {
		super(path, mediaType);
		synchronized (mLockRef) {
			mRefCnt++;
		}
	}

	private MediaBuffer.IReturnBufferCallback mReturnBufferListener = new MediaBuffer.IReturnBufferCallback() {
		// A null buffer is ignored. A returned buffer is cleared and made available for the next
		// getAvailableBuffer call.
		@Override
		public void returnBuffer(ByteBuffer buffer) {
			synchronized (mAvailableBufferPool) {
				if (buffer != null) {
					((Buffer) buffer).clear();
					mAvailableBufferPool.add(buffer);
				}
			}
		}
	};

	//allocate the buffer from internal pool to avoid allocating memory every time
	private ByteBuffer getAvailableBuffer(int size){
		synchronized (mAvailableBufferPool) {
			int i, poolSize;
			ByteBuffer byteBuffer;
			poolSize = mAvailableBufferPool.size();
			// Scans from the end and takes the first buffer large enough. A buffer of exact size
			// is allocated only when none fits.
			for(i = poolSize - 1; i >= 0; i--){
				if(mAvailableBufferPool.get(i).capacity() >= size){
					byteBuffer = mAvailableBufferPool.get(i);
					mAvailableBufferPool.remove(i);
					return byteBuffer;
				}
			}

			byte[] b = new byte[size];
			byteBuffer = ByteBuffer.wrap(b);
			return byteBuffer;
		}
	}

	private void releaseBufferPool(){
		synchronized (mAvailableBufferPool) {
			int i, len = mAvailableBufferPool.size();
			for(i = 0; i < len; i++){
				mAvailableBufferPool.remove(0);
			}
		}
	}

	/**
	 * Ready means the queued pts span is at least 500000. For example, a head pts of 1000000 and a
	 * tail pts of 1500000 is ready. A single buffer has a span of 0 and is never ready.
	 */
	private boolean isQueueReady()
	{
		boolean isReady = false;
		if (mDecodedBufferPool.size() > 0) {
			//check the duration of the buffer queue.
			long begin = mDecodedBufferPool.get(0).pts;
			long end = mDecodedBufferPool.get(mDecodedBufferPool.size() - 1).pts;
			isReady = (end - begin) >= 500000L?true:false;
		}
		return isReady;
	}

	// MediaSource api begin
	@Override
	public int read(MediaBuffer bufferOutput) {
		int ret = 0;

		// With no audio track, the caller gets an empty repeated EOS buffer instead of an error.
		if ( !mHasAudio ) {
			Log.w("AudioSource", "the audio source has no audio track, do special handle for read " + hashCode());
			bufferOutput.bufferIndex = -1;
			bufferOutput.bufferState = BufferState.Repeated;
			bufferOutput.EOS = true;
			bufferOutput.pts = 0;
			bufferOutput.offset = 0;
			bufferOutput.size = 0;
			return 0;
		}

		if (bufferOutput == null) {
			Log.e("AudioSource", "(A)read error null bufferOutput");
			return 3;
		}

		if (!mStarted) {
			Log.e("AudioSource", "(A)read error not mStarted");
			return 3;
		}

		MediaDecoder decoder = getInternalObject();
		if (decoder != null && decoder.isCodecError()) {
			Log.e("AudioSource", "decoder is in error state, failed to continue. Please release all codec resources.");
			return 3;
		}

		bufferOutput.setDecoder(decoder);

		synchronized (mDecodedBufferPool) {
			if (mDecodedBufferPool.size() > 0) {
				MediaBuffer buf = mDecodedBufferPool.get(0);

				bufferOutput.copy(buf);
				mDecodedBufferPool.remove(0);

				if (buf.EOS) {
					ret = 1;
					Log.e("AudioSource", "(A)read return EOS buffer " + mPath);
				}
			} else {
				ret = 7;
				Log.e("AudioSource", "(A)read error no buffer pool empty, not ready " + mPath + " " + mIsCodecInvalid);
			}
		}

		// The decode thread is woken only after a normal read freed a slot. EOS (1) and empty (7)
		// do not wake it.
		if(ret == 0){
			synchronized (mLockDecodeThread) {
				mLockDecodeThread.notifyAll();
			}
		}

		return ret;
	}// MediaSource api end

	@Override
	protected void initDecodeThread() {
		mDecodeThread = new Thread(mDecodeProc, "AudioDecode");
		mDecodeThread.start();
	}

	private final Runnable mDecodeProc = new Runnable() {

		@Override
		public void run() {
			mIsAudioEOS = false;
			mIsThreadActive = true;

			while (true) {

				Thread thread = Thread.currentThread();
				if (thread.isInterrupted()) {
					if (mAsyncStop) {
						stopAndReleaseCodec();
					}
					break;
				}

				boolean queueReady = false;
				synchronized (mDecodedBufferPool) {
					queueReady = isQueueReady();
				}

                // The queue is full enough, so the thread idles. It waits up to 100 ms or until
                // read or stop notifies.
                if (queueReady) {
                    synchronized (mLockDecodeThread) {
                        try {
                            mLockDecodeThread.wait(100);
                        } catch (InterruptedException e) {
                            if (mAsyncStop) {
                                stopAndReleaseCodec();
                            }
                            break;
                        }
                    }
                    continue;
                }

				// Captured before the seek block so this pass finishes the seek it started.
				boolean seeking = false;
				if (mSeeking) {
					seeking = mSeeking;
				}

				synchronized(mSeekLock) {
					// The initial seek position wins over a user seek. For it, only mCurrentSeekTo
					// is recorded and the decoder is not seeked here.
					if( mSeeking && (mSeekTo != mCurrentSeekTo) || (mInitialSeekPos > 0 && mInitialSeekPos != mCurrentSeekTo) ) {
						mSeekBeginTime = System.currentTimeMillis();
						releaseAllBuffer();

						if(mInitialSeekPos > 0){
							mCurrentSeekTo = mInitialSeekPos;
						} else {
							mCurrentSeekTo = mSeekTo;
							mDecoder.seek(mSeekTo, mSeekMode);
						}
					}
				}

				MediaBuffer buf = new MediaBuffer();
				mDecoder.decodeOneFrame(buf);

				// An EOS with no pts is stamped with the duration so it counts as ahead of any
				// seek or prepare target.
				if (buf.EOS && buf.pts == 0) {
					buf.pts = getDuration();
				}

				if (buf.bufferIndex >= 0) {
					buf.setDecoder(mDecoder);
					synchronized (mDecodedBufferPool) {

						if(buf.bufferIndex >= 0 || buf.EOS){
							//deep copy the buffer because the buffer belongs to codec, we need to
							//release it to let it has the change to decoding the next frame
							//the copy goes to a buffer of at least 8192 bytes taken
							//from the internal pool, or newly allocated if none fits
							ByteBuffer localByteBuffer = getAvailableBuffer(Math.max(buf.size, 8192));
							((Buffer) buf.byteBuffer).position(buf.offset);
							((Buffer) buf.byteBuffer).limit(buf.offset + buf.size);
							((Buffer) localByteBuffer).rewind().limit(buf.size);
							localByteBuffer.put(buf.byteBuffer);
							((Buffer) localByteBuffer).rewind();

							buf.byteBuffer = localByteBuffer;
							buf.offset = 0;
							mDecodedBufferPool.add(buf);

							buf.bufferState = BufferState.Decoded;
							//we must return this buffer because the codec has been decoded this buffer
							//and the buffer.byteBuffer pointed to the codec's buffer
							buf.release(false);
							// From here on, the copy goes back to the shared pool through
							// returnBuffer.
							buf.mReturnBufferCallback = mReturnBufferListener;
						}
					}
					// Recorded once, for the prepare timing log.
					if(mFirstBufferArriveTime <= 0) mFirstBufferArriveTime = System.currentTimeMillis();
				}

				if (buf.EOS) {
					//why set codec invalid before finish seek？
					//when audio at end, video may be not, we need to copy the last video
					//frame to fill the time gap , so we need to set the source as codec invalid
					//otherwise we are not able to specially handle for copy last video frame.
					mIsAudioEOS = true;
					mIsCodecInvalid = true;
				}

				updateFrameInterval();
				finishPrepare();

				if (seeking) {
					finishSeek();
				}

				// Only EOS leaves the loop. If a seek is still pending, the codec is
				// re-initialized at the seek target.
				if (!buf.EOS) {
					continue;
				}
				mIsCodecInvalid = true;
				if (mAsyncStop){
					stopAndReleaseCodec();
				}

				if(mSeeking){
					reInitCodec(mSeekTo);
				}

				break;
			}

			mIsThreadActive = false;
		}
	};

	@Override
	protected void finishSeek() {
		boolean seekReady = false;
		int size = 0;
		long pts = 0;
		mSeekTimeoutLimit = mSeekTimeoutMs;

		synchronized (mDecodedBufferPool) {

			if (mDecodedBufferPool.size() > 0) {
				// pts stays 0 when the queue is empty.
				pts = mDecodedBufferPool.get(0).pts;
			}

			long spend = System.currentTimeMillis() - mSeekBeginTime;
			long distance;
			boolean aheadOf;

			synchronized(mSeekLock){
				distance = Math.abs(mSeekTo - pts);
				aheadOf = (pts - mSeekTo) >= 0?true:false;
			}

			// On timeout the target moves to the head pts, so the frames already queued are
			// accepted.
			if (spend > mSeekTimeoutLimit){
				//seek target has delta when use bestEffort mode
				//move the seek target to the current position to exit seeking status
				mSeekTo = pts;
			}

			// Done when the head is within one frame interval of the target, for example target
			// 1000000 and head 980000 gives 20000 < 33333. It is also done when the head is at or
			// past the target, on timeout, or at audio EOS.
			if( (isQueueReady() && distance < mFrameInterval)
					|| spend >= mSeekTimeoutLimit
					|| aheadOf
					|| mIsAudioEOS ){
				//1st example: normal case after long time seek.
				//2nd example: last seek and finish with timeout case. Got no buffer
				//then return earlier and mSeekTo is 0
				//3rd example: if the seek position to the end then audio will be finished
				//at that seek position, so it's ready
				seekReady = true;
				size = mDecodedBufferPool.size();
				if (size > 0) {
					pts = mDecodedBufferPool.get(0).pts;
				}
				synchronized(mSeekLock){
					mSeeking = false;
					mSeekTo = 0;
					mSeekMode = 0;
					mCurrentSeekTo = 0;
				}
			} else {
				// Drops at most one frame before the target per call.
				if (mDecodedBufferPool.size() > 0 && pts < mSeekTo) {
					//delete invalid frame
					try {
						mDecodedBufferPool.get(0).release(false);
					} catch (IllegalStateException e) {
						Log.e("AudioSource", e.getLocalizedMessage());
						e.printStackTrace();
					}
					mDecodedBufferPool.remove(0);
				}
			}
		}

		if (seekReady) {
			// Finishing with an empty queue is reported as a timeout error.
			if (mSeekListener != null && size > 0) {
				mSeekListener.onSeekComplete(pts);
			} else
			if(mSeekListener != null) {
				mSeekListener.onSeekError(new Exception("timeout"));
			}
		}
	}

	@Override
	protected void finishPrepare() {
		if (!mStarted || mPrepared){
			return;
		}

		boolean prepared = false;
		int size = 0;
		long pts = 0;
		mSeekTimeoutLimit = mSeekTimeoutMs;

		synchronized (mDecodedBufferPool) {
			if (mDecodedBufferPool.size() > 0) {
				pts = mDecodedBufferPool.get(0).pts;
			}

			long spend = System.currentTimeMillis() - mSeekBeginTime;
			long distance;
			boolean aheadOf;
			synchronized(mSeekLock){
				distance = Math.abs(mInitialSeekPos - pts);
				aheadOf = (pts - mInitialSeekPos) >= 0?true:false;
			}

			if (spend > mSeekTimeoutLimit){
				//seek target has delta when use bestEffort mode
				//move the initial seek target to the current position to exit seeking status
				mInitialSeekPos = pts;
			}

			// Without frame-accurate seek, any queued frame suffices once the queue is ready.
			if( (isQueueReady() && ((!mFrameAccuraySeek && mDecodedBufferPool.size() > 0) || distance < mFrameInterval || aheadOf || spend >= mSeekTimeoutLimit))
					|| mIsAudioEOS ){
				prepared = true;
				size = mDecodedBufferPool.size();
				if (size > 0) {
					pts = mDecodedBufferPool.get(0).pts;
				}
				synchronized(mSeekLock){
					mSeeking = false;
					mSeekTo = 0;
					mSeekMode = 0;
					mCurrentSeekTo = 0;
				}
			} else {
				if (mDecodedBufferPool.size() > 0 && pts < mInitialSeekPos) {
					//delete invalid frame
					try {
						mDecodedBufferPool.get(0).release(false);
					} catch (IllegalStateException e) {
						Log.e("AudioSource", e.getLocalizedMessage());
						e.printStackTrace();
					}
					mDecodedBufferPool.remove(0);
				}
			}
		}

		if (prepared) {
			long spend = mFirstBufferArriveTime - mStartTimestamp;
			Log.w("AudioSource", "\t("+mMediaType+") performance prepared end at " + pts +
					" prepare spends " + spend + "ms" +
					" totoal spends " + (System.currentTimeMillis() - mStartTimestamp) + "ms" +
					" (" + mPath + ") " + hashCode());
			if (mPrepareListener != null && size > 0) {
				mPrepareListener.onPrepared(pts);
			}
			// Set even when no frame was reported. Clearing mInitialSeekPos stops the decode loop
			// from treating it as a seek.
			mPrepared = true;
			mInitialSeekPos = 0;
		}
	}

	@Override
	public int stop(boolean sync) {
		if(!mHasAudio){
			if( mReleaseListener != null) {
				mReleaseListener.onRelease();
			}
			return 0;
		}

		int ret = super.stop(sync);

		synchronized (mLockDecodeThread) {
			// Wakes a decode thread idling on a full queue so it notices the stop sooner.
			mLockDecodeThread.notifyAll();
		}
		return ret;
	}

	@Override
	protected void finalize() throws Throwable {
		synchronized (mLockRef) {
			mRefCnt--;
			if (mRefCnt <= 0) {
				releaseBufferPool();
			}
		}
		super.finalize();
	}
}
