/*
 * Decodes audio from the file at mPath through an IMediaSource and serves pull requests of an
 * exact byte count, padding with silence when too little data is queued. The lifecycle runs init
 * (create the source and its listeners), then prepare (start the source), then the onPrepared
 * callback (set up an AuResampler if the source's rate or channel count differs from mFormat)
 * before pull can deliver data. Decoded frames go through mFirstFilter into the inner Adapter,
 * which queues PCM chunks in mBufferList. prepareResult later cuts those chunks to the requested
 * size. Buffers are recycled through a per-instance pool and a static pool shared by all
 * instances. Mutable state is guarded by mLock, and the source's callbacks take the same lock.
 */
package com.htc.videoengine.source;

import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import com.htc.media.MediaSource;
import com.htc.media.audio.AuResampler;
import com.htc.media.buffer.MediaBuffer;
import com.htc.media.interfaces.IAudioFilter;
import com.htc.media.interfaces.IMediaSource;
import com.htc.videoengine.common.AudioFormat;
import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.Node;
import com.htc.videoengine.interfaces.IAudioSourceNode;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.interfaces.ISuspendable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class AudioSource extends Node implements IAudioSourceNode, ISuspendable {

	/**
	 * Live instance count, guarded by the shared pool's monitor; when finalize brings it to zero,
	 * the shared pool is emptied.
	 */
	private static int mInstantCount = 0;
	/**
	 * Shared by every instance: release returns buffers here, and dequeueGlobeBuffer hands them
	 * out first-fit by capacity.
	 */
	private final static LinkedList<ByteBuffer> mBufferGlobePool = new LinkedList<ByteBuffer>();

	private final Object mLock = new Object();
	private final long mSeekRange = 1000000L / 30;
	private IMediaSource mMediaSource = null;
	private AuResampler mResampler = null;
	private String mPath = null;
	private long mBegin = 0L;
	/**
	 * An effectively unbounded clip length until setDuration is called; seekTo rejects only
	 * timecodes above this value.
	 */
	private long mDuration = Long.MAX_VALUE / 2;

	private State mState = State.Idle;
	private long mPrepareBegin = 0L;
	private long mSeekBegin = 0L;
	/**
	 * Position within the clip, so mBegin + mCurrent is the position in the media; prepareResult
	 * advances it by the duration of each block it returns.
	 */
	private long mCurrent = 0L;
	private long mRealDuration = 0L;
	private ISuspendable.OnResumedListener mOnResumedListener = null;
	private ISourceNode.OnPreparedListener mOnPreparedListener = null;
	private ISourceNode.OnSeekCompleteListener mOnSeekCompleteListener = null;
	private AudioFormat mFormat = new AudioFormat();
	private AttachFormatPropertyCallback mAttachFormatCallback = null;

	/**
	 * Set from the reader's end flag, or forced by seeking past the real media length; while it is
	 * true, pull stops reading and pads with silence.
	 */
	private boolean mEOS = false;
	private long mSeekAdjustTime = 0L;
	/**
	 * Total bytes still unread across mBufferList, counting only the remaining part of a partly
	 * consumed head chunk.
	 */
	private int mBufferSize = 0;
	/**
	 * Entry of the filter chain: the Adapter itself when no resampling is needed, otherwise the
	 * resampler, which outputs into the Adapter.
	 */
	private IAudioFilter mFirstFilter;
	private final Adapter mAdapter;
	private final ArrayList<ByteBuffer> mBufferList = new ArrayList<ByteBuffer>(5);
	private final ArrayList<ByteBuffer> mBufferPool = new ArrayList<ByteBuffer>(3);
	/**
	 * Handoff slot between pull and Adapter.process, holding the copy of the frame being
	 * processed.
	 */
	private ByteBuffer mCurrentBuffer;

	/**
	 * Reused on every prepareResult call, which clears it first, so the returned array must be
	 * built before the next call.
	 */
	ArrayList<ByteBuffer> mResult = new ArrayList<ByteBuffer>(5);
	ArrayList<ByteBuffer> mRecycle = new ArrayList<ByteBuffer>(5);
	private final MediaBuffer mMediaBuffer = new MediaBuffer();

	public AudioSource() {
		mAdapter = new Adapter();
		mFirstFilter = mAdapter;

		synchronized (mBufferGlobePool) {
			mInstantCount++;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		synchronized (mBufferGlobePool) {
			mInstantCount--;

			if (mInstantCount == 0) {
				mBufferGlobePool.clear();
			}
		}

		super.finalize();
	}

	private static void enqueueGlobeBuffer(ByteBuffer buffer) {
		synchronized (mBufferGlobePool) {
			mBufferGlobePool.add(buffer);
		}
	}

	/**
	 * First-fit search: returns the first pooled buffer whose capacity is at least size, reset to
	 * position 0 and limit size. For example, capacity 4096 and size 1024 gives limit 1024.
	 * Otherwise a new heap buffer is allocated, and it has the backing array that the array()
	 * calls rely on.
	 */
	private static ByteBuffer dequeueGlobeBuffer(int size) {
		synchronized (mBufferGlobePool) {
			Iterator<ByteBuffer> iterator = mBufferGlobePool.iterator();
			while (iterator.hasNext()) {
				ByteBuffer buffer = iterator.next();
				if (buffer.capacity() >= size) {
					iterator.remove();

					buffer.position(0);
					buffer.limit(size);
					return buffer;
				}
			}
		}

		ByteBuffer buffer = null;
		try {
			buffer = ByteBuffer.allocate(size);
			buffer.limit(size);
		} catch (Exception e) {
			e.printStackTrace();
			buffer = ByteBuffer.allocate(size);
		}
		return buffer;
	}

	private void enqueueBuffer(ByteBuffer buffer) {
		synchronized (mBufferPool) {
			mBufferPool.add(buffer);
		}
	}

	/**
	 * Looks in this instance's pool first, then falls back to the shared pool.
	 */
	private ByteBuffer dequeueBuffer(int size) {
		synchronized (mBufferPool) {
			Iterator<ByteBuffer> iterator = mBufferPool.iterator();
			while (iterator.hasNext()) {
				ByteBuffer buffer = iterator.next();
				if (buffer.capacity() >= size) {
					iterator.remove();

					buffer.position(0);
					buffer.limit(size);
					return buffer;
				}
			}
		}

		ByteBuffer buffer = null;
		try {
			// Asks for at least one frame of capacity, so a tiny request still gets a buffer
			// reusable for a whole frame; the limit is then narrowed back to size.
			buffer = dequeueGlobeBuffer(Math.max(mFormat.getFrameSize(), size));
			buffer.limit(size);
		} catch (Exception e) {
			e.printStackTrace();
			buffer = ByteBuffer.allocate(size);
		}
		return buffer;
	}

	@Override
	public Common.MediaType getMediaType() {
		return Common.MediaType.Audio;
	}

	@Override
	public Common.NodeType getNodeType() {
		return Common.NodeType.Source;
	}

	@Override
	public boolean isSuspendable() {
		return true;
	}

	public void setPath(String path) {
		synchronized (mLock) {
			mPath = path;
		}
	}

	public void setBegin(long begin) {
		synchronized (mLock) {
			mBegin = begin;
		}
	}

	public void setDuration(long duration) {
		synchronized (mLock) {
			mDuration = duration;
		}
	}

	@Override
	public void init() throws Exception {
		synchronized (mLock) {
			mMediaSource = MediaSource.create(mPath, 1, 0, null);
			assert mMediaSource != null;

			// Runs once the source is prepared, under mLock; if release has already cleared
			// mMediaSource, the callback does nothing.
			mMediaSource.setPerpareListener(new IMediaSource.PrepareListener() {
				@Override
				public void onPrepared(long duration) {
					synchronized (mLock) {
						if (mMediaSource != null) {
							try {
								MediaFormat format = mMediaSource.getFormat();
								int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
								int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
								mRealDuration = mMediaSource.getDuration();

								// A resampler is inserted only when the rate or channel count
								// differs. Only stereo output is accepted, and the thrown
								// exception reaches the catch below and is reported through
								// onPrepareError.
								if (sampleRate != mFormat.getSampleRate() || channelCount != mFormat.getChannelCount()) {
									if (mFormat.getChannelCount() != 2) {
										throw new Common.CommonException("Output format not support", -1);
									}

									mFirstFilter = mResampler = new AuResampler(sampleRate, mFormat.getSampleRate(), channelCount);
									mResampler.addInputPin();
									mResampler.connectOuputFilter(mAdapter, 0);
								}

								mState = State.Prepared;
								// When the reported position is inside the media, this records how
								// far it lies from the requested mBegin + mCurrent.
								if (mRealDuration > duration) {
									mSeekAdjustTime = duration - (mBegin + mCurrent);
								}
								onPrepard();

								if (mOnPreparedListener != null) {
									mOnPreparedListener.onPrepared(AudioSource.this);
								}
							} catch (Exception e) {
								e.printStackTrace();

								if (mOnPreparedListener != null) {
									mOnPreparedListener.onPrepareError(AudioSource.this, e);
								}
							}
						}
					}
				}

				@Override
				public void onPrepareError(Exception e) {
					synchronized (mLock) {
						if (mMediaSource != null) {
							mState = State.Error;

							if (mOnPreparedListener != null) {
								mOnPreparedListener.onPrepareError(AudioSource.this, e);
							}
						}
					}
				}
			});

			// Mirrors the prepare listener: success returns to Prepared and discards buffered data
			// through onSeekComplete, and failure moves to Error.
			mMediaSource.setSeekListener(new IMediaSource.SeekListener() {
				@Override
				public void onSeekComplete(long position) {
					synchronized (mLock) {
						if (mMediaSource != null) {
							mState = State.Prepared;
							if (mRealDuration > position) {
								mSeekAdjustTime = position - (mBegin + mCurrent);
							}
							AudioSource.this.onSeekComplete();

							if (mOnSeekCompleteListener != null) {
								mOnSeekCompleteListener.onSeekComplete(AudioSource.this, mCurrent);
							}
						}
					}
				}

				@Override
				public void onSeekError(Exception e) {
					synchronized (mLock) {
						if (mMediaSource != null) {
							mState = State.Error;

							if (mOnSeekCompleteListener != null) {
								mOnSeekCompleteListener.onSeekError(AudioSource.this, e);
							}
						}
					}
				}
			});

			mState = State.Initialized;
		}
	}

	@Override
	public void suspend() throws Exception {
		synchronized (mLock) {
			mState = State.Idle;
		}
	}

	@Override
	public void resume() throws Exception {
		synchronized (mLock) {
			mState = State.Prepared;

			if (mOnResumedListener != null) {
				mOnResumedListener.onResumed(this);
			}
		}
	}

	@Override
	public void releaseAsync() {
		release(false);
	}

	@Override
	public void release() {
		release(true);
	}

	/**
	 * Moves pooled and queued buffers into the shared pool and releases the resampler. It detaches
	 * both listeners so late callbacks find mMediaSource null, and calls stop only after leaving
	 * mLock, which those callbacks also take.
	 */
	public void release(boolean sync) {
		IMediaSource tmp = null;
		synchronized (mLock) {

			for (ByteBuffer buffer : mBufferPool) {
				enqueueGlobeBuffer(buffer);
			}

			for (ByteBuffer buffer : mBufferList) {
				enqueueGlobeBuffer(buffer);
			}

			if (mResampler != null) {
				mResampler.release();
			}

			mFirstFilter = null;
			mResampler = null;

			if (mMediaSource != null) {
				tmp = mMediaSource;

				mMediaSource.setPerpareListener(null);
				mMediaSource.setSeekListener(null);
				mMediaSource = null;
			}

			super.release();
		}

		if(null!=tmp) {
			tmp.stop(sync);
		}
	}

	protected void onPrepard() throws Common.CommonException {
		synchronized (mLock) {
			if (mAttachFormatCallback != null) {
				mAttachFormatCallback.callback(this, mFormat);
			}
		}
	}

	/**
	 * Clears resampler state and drops queued chunks so no data from before the seek is served.
	 */
	protected void onSeekComplete() {
		synchronized (mLock) {
			if (mResampler != null) {
				mResampler.flush();
			}

			mBufferSize = 0;
			mBufferList.clear();
		}
	}

	@Override
	public State getState() {
		return mState;
	}

	/**
	 * Requires init first, since it uses mMediaSource. A start position of zero uses the
	 * position-less start call.
	 */
	@Override
	public void prepare(long timecode) {
		synchronized (mLock) {
			mPrepareBegin = SystemClock.elapsedRealtime();
			mState = State.Preparing;
			mCurrent = timecode;

			if (mBegin + timecode == 0) {
				mMediaSource.start(false);
			} else {
				mMediaSource.start(false, mBegin + timecode);
			}
		}
	}

	@Override
	public long getDuration() {
		return mDuration;
	}

	/**
	 * Ignored unless Prepared or Seeking. Past mDuration, an error is reported through the
	 * listener. Past the real media length, the source is sent to its end with mEOS set, so later
	 * pulls yield silence. For example, mBegin 2s, timecode 9s and a real length of 10s give 11s >
	 * 10s, which triggers the seek to the end.
	 */
	@Override
	public void seekTo(long timecode) {
		synchronized (mLock) {
			if (mState == State.Prepared || mState == State.Seeking) {

				if (timecode > mDuration) {
					if (mOnSeekCompleteListener != null) {
						mOnSeekCompleteListener.onSeekError(this, new Common.CommonException("Seek out of range", -1));
					}
				} else {
					if (mBegin + timecode > mRealDuration) {
						mSeekBegin = SystemClock.elapsedRealtime();
						mSeekAdjustTime = 0L;
						mCurrent = timecode;
						mEOS = true;
						mState = State.Seeking;

						mMediaSource.seek(mRealDuration, 2);
					} else {
						mSeekBegin = SystemClock.elapsedRealtime();
						mSeekAdjustTime = 0L;
						mCurrent = timecode;
						mEOS = false;
						mState = State.Seeking;

						mMediaSource.seek(mBegin + mCurrent, 2);
					}
				}
			}
		}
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
	public void setOnResumedListener(OnResumedListener listener) {
		synchronized (mLock) {
			mOnResumedListener = listener;
		}
	}

	@Override
	public void setOutputFormat(AudioFormat format) {
		synchronized (mLock) {
			mFormat = format;
		}
	}

	@Override
	public boolean needSeek(long timecode) {
		// mCurrent moves with every pull, so a caller asking for the position just reached needs
		// no seek.
		return timecode != mCurrent;
	}

	/**
	 * Builds exactly size bytes from the head of mBufferList. Chunks that fit whole are removed,
	 * and a larger chunk is split by wrapping a view and advancing its position. For example,
	 * chunks of 1000 and 3000 bytes with size 2000 take the first whole plus a 1000-byte view of
	 * the second, leaving 2000 bytes in it and lowering mBufferSize by 2000.
	 */
	private ByteBuffer[] prepareResult(int size) throws Common.CommonException {
		synchronized (mLock) {
			mResult.clear();

			int buildSize = size;
			Iterator<ByteBuffer> iterator = mBufferList.iterator();
			while (buildSize != 0 && iterator.hasNext()) {
				ByteBuffer buffer = iterator.next();
				int bSize = buffer.remaining();
				if (bSize <= buildSize) {
					iterator.remove();
					mResult.add(buffer);
					mRecycle.add(buffer);

					mBufferSize -= bSize;
					buildSize -= bSize;
				} else {
					int bias = buffer.arrayOffset() + buffer.position();
					mResult.add(ByteBuffer.wrap(buffer.array(), bias, buildSize));
					buffer.position(buffer.position() + buildSize);

					mBufferSize -= buildSize;
					buildSize = 0;
					break;
				}
			}

			// Pad the missing part with silence
			if (buildSize > 0) {
				// Reached when the queue runs dry, for example after end of stream.
				ByteBuffer buffer = dequeueBuffer(buildSize);
				int bias = buffer.arrayOffset() + buffer.position();
				Arrays.fill(buffer.array(), bias, buildSize, (byte) 0);

				mResult.add(buffer);
				mRecycle.add(buffer);
			}

			// Whole consumed chunks and padding buffers go back to the instance pool.
			for (ByteBuffer buffer : mRecycle) {
				enqueueBuffer(buffer);
			}
			mRecycle.clear();

			// The clock advances by the full requested size, silence included.
			mCurrent += mFormat.convertSizeToTime(size);
			return mResult.toArray(new ByteBuffer[mResult.size()]);
		}
	}

	@Override
	public void pull(int request, PullCallback callback) throws Exception {
		synchronized (mLock) {
			if (mState == State.Prepared) {
				while (request > mBufferSize) {
					if (mEOS) {
						callback.callback(this, mCurrent, PullState.Ready, prepareResult(request), request);
						return;
					} else {
						int ret = mMediaSource.read(mMediaBuffer);
						if ((ret == 0) || (ret == 1)) {

							mEOS = mMediaBuffer.EOS;
							// An empty read is released and skipped, but its end flag has already
							// been recorded.
							if (mMediaBuffer.size <= 0) {
								mMediaBuffer.release(false);
								continue;
							}
							// The payload range [offset, offset + size) is copied into a pooled
							// buffer because the media buffer is released right after.
							mCurrentBuffer = dequeueBuffer(mMediaBuffer.size);
							mMediaBuffer.byteBuffer.position(mMediaBuffer.offset);
							mMediaBuffer.byteBuffer.limit(mMediaBuffer.offset + mMediaBuffer.size);
							mCurrentBuffer.rewind().limit(mMediaBuffer.size);
							mCurrentBuffer.put(mMediaBuffer.byteBuffer);
							mCurrentBuffer.rewind();

							mMediaBuffer.release(false);
							// Goes through the filter chain; the Adapter receives either these
							// same bytes or resampled output.
							mFirstFilter.process(0, mMediaBuffer.pts, mCurrentBuffer.array(), 0, mMediaBuffer.size);

						} else if (7 == ret) {
							callback.callback(this, mCurrent, PullState.NotReady, null, request);
							return;
						} else if (3 == ret) {
							Log.e("VideoEngine",
									"AudioSource pull " + "(" + getName() + ", " + getID() + ")" + " frame error timecode: " + mCurrent / 1000.0f + "ms");
							callback.callback(this, mCurrent, PullState.Error, null, request);
							return;
						}
					}
				}

				callback.callback(this, mCurrent, PullState.Ready, prepareResult(request), request);
			} else if (mState == State.Preparing || mState == State.Seeking) {
				callback.callback(this, -1, PullState.NotReady, null, request);
			} else {
				throw new Common.CommonException("Operation state error", -1);
			}
		}
	}

	@Override
	public boolean isCriticalResource() {
		return false;
	}

	/**
	 * End of the filter chain: stores processed PCM in mBufferList and updates mBufferSize.
	 */
	private class Adapter implements IAudioFilter {

		@Override
		public boolean process(int pinId, long pts, byte[] data, int offset, int size) {
			synchronized (mLock) {

				// Without a resampler, data is mCurrentBuffer's own array, so that buffer is
				// queued as is. With one, data is resampled output, which is copied into a pooled
				// buffer while mCurrentBuffer returns to the pool.
				if (mFirstFilter == mAdapter) {
					mBufferList.add(mCurrentBuffer);
					mCurrentBuffer = null;
				} else {
					enqueueBuffer(mCurrentBuffer);
					mCurrentBuffer = null;

					ByteBuffer buffer = dequeueBuffer(size);
					buffer.put(data, offset, size);
					buffer.position(0);
					mBufferList.add(buffer);
				}
				mBufferSize += size;
				return true;
			}
		}
	}

}
