package com.htc.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps at most two MediaCodec encoders that feed one MediaMuxer. All per-track arrays hold two
 * slots, and the muxer starts only after every added track has reported its output format.
 */
public class MediaEncoder {

    private String mOutputPath;
	private int mCurrentTrackCount =0;
	private MediaFormat mFormats[] = new MediaFormat[2];
	private boolean mCompleteFlags[]= new boolean[2];
	private MediaCodec mCodecs[]= new MediaCodec[2];
	private int mMuxerTrackIndex[] = new int[2];
	private Object mMuxerTrackWaitObject[] = new Object[2];
	private ByteBuffer[][] mOutputBuffer = new ByteBuffer[2][];
	private MediaMuxer mMuxer;
	private boolean mMuxerStarted = false;
	private boolean mIsReleasing=false;
	private Surface mSurfaces[] = new Surface[2];
	private long mLastPTS[] = new long[2];
    private OnEncodeProgressListener mOnEncodeProgressListener;
	private String mTrackType[] = new String[2];
	private OnEncodeCompleteListener mOnEncodeCompleteListener;
    private int mOutputFormat =0;
    private Object mWaitForAllTrackConfigure = new Object();
    private Object mLockCompleteFlag = new Object();
    
    public interface OnEncodeCompleteListener{
        public void onTrackComplete(int trackIndex);
        public void onComplete();
    }
    
    public interface OnEncodeProgressListener{
        public void onTrackEncodeProgress(int trackIndex,long progress);
    }
    public void setOnEncodeCompleteListener(OnEncodeCompleteListener listener){
        mOnEncodeCompleteListener = listener;
    }
    
	public MediaEncoder(String outputFilePath, int outputFormat) throws IOException{
        Log.d("MediaEncoder", "MediaEncoder constructed for "+ outputFilePath);

        mOutputPath = outputFilePath; 
        mOutputFormat = outputFormat;
        mMuxer = new MediaMuxer(mOutputPath, mOutputFormat);

		for(int i=0;i<2;i++){
		    mMuxerTrackIndex[i] = -1;
		    mMuxerTrackWaitObject[i] = new Object();
		}
	}
	
	/**
	 * Creates and configures an encoder for the format's MIME type. Call this before start(),
	 * which only starts tracks already added. The returned index is the call order, and a third
	 * call overruns the two-slot arrays.
	 */
	public int  addTrack(MediaFormat format) throws IOException{
		mFormats[mCurrentTrackCount] = format;
        String mime = format.getString(MediaFormat.KEY_MIME);
        MediaCodec codec= null;

		codec = MediaCodec.createEncoderByType(mime);
		try{
		    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}catch(RuntimeException e){
		    codec.release();
		    throw e;
		}
		
		mCodecs[mCurrentTrackCount] = codec;
		mCompleteFlags[mCurrentTrackCount]=false;
		mTrackType[mCurrentTrackCount] = mime.startsWith("video")? "V":"A";
		return mCurrentTrackCount++;
	}
	
	/**
	 * MediaCodec allows this only between configure and start. Recording the surface makes
	 * drainEncoder end this track with signalEndOfInputStream instead of a queued EOS buffer.
	 */
	public Surface getInputSurface(int trackIndex){
		MediaCodec codec = mCodecs[trackIndex];
		mSurfaces[trackIndex] = codec.createInputSurface();
		return mSurfaces[trackIndex];
	}
	
	public ByteBuffer [] getInputBufferPool(int trackIndex){
		MediaCodec codec = mCodecs[trackIndex];
		ByteBuffer[] ret = codec.getInputBuffers();
		return ret;
	}
	
	public int getAvailableBufferIndex(int trackIndex,long timeOutMS){
		MediaCodec codec = mCodecs[trackIndex];
		int index = codec.dequeueInputBuffer(timeOutMS);
		return index;
	}
	
	/**
	 * With fromSurface, no input is queued here and the call only drains output. Always returns
	 * -1. After EOS the codec slot is nulled, so later calls for the track return -1 early. It
	 * runs under the track's lock, which release() takes before it releases the codec.
	 */
	public int encodeSampleData(int trackIndex, int bufferIndex, boolean fromSurface, MediaCodec.BufferInfo bufferInfo) throws InterruptedException{

	    MediaCodec encoder = null;
	    synchronized(mMuxerTrackWaitObject[trackIndex]){
	    if(mIsReleasing){
	        Log.e("MediaEncoder", "Encoder has been releasing, should not accept any data now.");
	        return -1;
	    }
		String type = mTrackType[trackIndex];

		Log.i("MediaEncoder", "begin encodeSampleData trackIndex = "+ trackIndex + " "+ type + " "+ this.hashCode());
		encoder = mCodecs[trackIndex];
        if(encoder == null){
            return -1;
        }
		
		boolean isEOS = ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)>0);
		
		if(!fromSurface){
		    if(isEOS){
		        Log.d("MediaEncoder", "sending EOS to encoder trackType="+ type + " for "+
		                mOutputPath);
			    try{
			        // An EOS without a buffer index takes one, draining output between 10000 µs
			        // waits until one frees. A failure is logged and swallowed so that draining
			        // and finishEncoding still run.
			        int eosIndex = bufferIndex;
			        while(eosIndex<0){
			            eosIndex = encoder.dequeueInputBuffer(10000);
			            if(eosIndex<0){
			                drainEncoder(trackIndex, encoder, false);
			            }
			        }
			        encoder.queueInputBuffer(eosIndex ,bufferInfo.offset, bufferInfo.size, 
		                    bufferInfo.presentationTimeUs, bufferInfo.flags);
			    }catch(IllegalStateException e){
			        Log.e("MediaEncoder", "e " + e + " " + type);
			    }
		    } else{
		        encoder.queueInputBuffer(bufferIndex, bufferInfo.offset, bufferInfo.size, 
	                    bufferInfo.presentationTimeUs, bufferInfo.flags);
		    }
		}
		drainEncoder(trackIndex, encoder, isEOS);
		if(isEOS){
	        finishEncoding(trackIndex);
		}     

        return -1;
	    }
	}
	
	public void start() throws IllegalStateException{
		for(int i=0;i<mCurrentTrackCount;i++){
			MediaCodec codec = mCodecs[i];
			codec.start();
			mOutputBuffer[i] = codec.getOutputBuffers();
		}	 
	}
	
	public void stop() throws IllegalStateException{
		for(int i=0;i<mCurrentTrackCount;i++){
			MediaCodec codec = mCodecs[i]; 
			if(codec!=null){
			    codec.stop();
			}
		}
	}
	
	/**
	 * The flag is set first so encodeSampleData stops accepting data. The notify wakes a drain
	 * thread that is waiting for the other track's format, instead of leaving it to wait out the
	 * 15 s timeout. Each codec is released under its track's lock, so an encodeSampleData call
	 * running on another thread (draining or finishing the track) ends first.
	 */
	public void release () throws IllegalStateException{
	    Log.d("MediaEncoder", "release");
        mIsReleasing=true;

        synchronized(mWaitForAllTrackConfigure){
            mWaitForAllTrackConfigure.notifyAll();
        }
		for(int i=0;i<mCurrentTrackCount;i++){
		    synchronized(mMuxerTrackWaitObject[i]){
			MediaCodec codec = mCodecs[i];
			if(codec!=null){
	            codec.release();			    
			}
		    }
		}
		
		if(mMuxer!=null){
		    try{
		        mMuxer.stop();
		    }catch(IllegalStateException e){
		        Log.e("MediaEncoder", "Muxer has not been started.");
		        e.printStackTrace();
            }
		    mMuxer.release();
	        mMuxer=null;
	        mMuxerStarted =false;
		}
	}
	
	/**
	 * Runs once per track at EOS. It releases that track's codec, then marks the track complete
	 * under mLockCompleteFlag.
	 */
	private void finishEncoding(int trackIndex){
		
		MediaCodec codec = null;
        codec = mCodecs[trackIndex];
		
		Log.d("MediaEncoder", "finishEncoding" + " for track " + mTrackType[trackIndex]+" "+ this.hashCode() + 
		        " for "+ mOutputPath);
		
		if(codec!=null){
		    codec.stop();
		    codec.release();
		    mCodecs[trackIndex]=null;
		}

        if(mOnEncodeCompleteListener != null){
            mOnEncodeCompleteListener.onTrackComplete(trackIndex);
        }

        synchronized(mLockCompleteFlag) {
            mCompleteFlags[trackIndex] = true;
            // The muxer is finished only when tracks 0..count-1 are all flagged, and the scan
            // stops at the first unfinished one. Nulling mMuxer means this happens once,
            // onComplete fires once, and release() skips the muxer.
            for (int i = 0; i < mCurrentTrackCount; i++) {
                if (mCompleteFlags[i] == true) {
                    if (i == mCurrentTrackCount - 1) {
                        // release all the things
                        if (mMuxer != null) {
                            Log.d("MediaEncoder", "releasing muxer objects");
                            try {
                                // stop() throws if the muxer never started, for example when no
                                // track reached its format change. release() still runs after it.
                                mMuxer.stop();
                            } catch (IllegalStateException e) {
                                Log.e("MediaEncoder", "IllegalStateException caught");
                            }
                            mMuxer.release();
                            mMuxer = null;

                            if (mOnEncodeCompleteListener != null) {
                                mOnEncodeCompleteListener.onComplete();
                            }
                        }
                    }
                } else {
                    break;
                }
            }
        }		
	}
	

	
	/**
	 * Without EOS, this returns as soon as no output is ready. With EOS, it keeps polling every 10
	 * ms until the EOS buffer comes out.
	 */
	private void drainEncoder(int trackIndex, MediaCodec mEncoder, boolean endOfStream)
			throws InterruptedException {
		final int TIMEOUT_USEC = 10000;
		final String TAG = "MediaEncoder";
		Log.d(TAG, "drainEncoder(" + endOfStream + ")");

		if (endOfStream && mSurfaces[trackIndex] != null) {
			Log.d(TAG, "sending EOS to encoder (video)");
			mEncoder.signalEndOfInputStream();
		}

        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
		ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
		while (true) {
			int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo,
					TIMEOUT_USEC);

			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// no output available yet
				if (!endOfStream) {
					break; // out of while
				} else {
					Log.d(TAG, "no output available, spinning to await EOS");
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// not expected for an encoder
				encoderOutputBuffers = mEncoder.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// should happen before receiving buffers, and should only
				// happen once
				if (mMuxerStarted) {
					throw new RuntimeException("format changed twice");
				}
				MediaFormat newFormat = mEncoder.getOutputFormat();
				Log.d(TAG, "encoder output format changed: " + newFormat);
                // MediaMuxer needs every track added before start. So only the drain that fills
                // the last -1 slot starts the muxer.
                // The tracks drain on their own threads and MediaMuxer.addTrack is not thread-safe,
                // so adding, starting and waiting all hold the lock.
                synchronized(mWaitForAllTrackConfigure){
                    int trackid = mMuxer.addTrack(newFormat);
                    mMuxerTrackIndex[trackIndex] = trackid;
                    for(int i=0;i<mCurrentTrackCount ;i++){
                        if(mMuxerTrackIndex[i] == -1){
                            break;
                        }else{
                            if(i== mCurrentTrackCount-1){
                                mMuxer.start();
                                mMuxerStarted = true;
                            
                            }
                        }
                    }
                    // wait for all tracks to be configured
                    try {
                        if(!mMuxerStarted){
                            mWaitForAllTrackConfigure.wait(15000);
                        }else{
                            mWaitForAllTrackConfigure.notifyAll();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        throw e;
                    }
                    
                    if(mMuxerStarted){
                        continue;
                    }
                }
                break; // out of while
 
			} else if (encoderStatus < 0) {
				Log.w(TAG,
					"unexpected result from encoder.dequeueOutputBuffer: "
						+ encoderStatus);
				// let's ignore it
			} else {
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer "
							+ encoderStatus + " was null");
				}

				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config data was pulled out and fed to the muxer when
					// we got
					// the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
					Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
					// Codec config data already went to the muxer with the format. A zero size
					// keeps it from being written, but the buffer is still released.
					mBufferInfo.size = 0;
				}
			    
				Log.i(TAG, 
                        "buffer from encoder - size:" + mBufferInfo.size + " pts: " + mBufferInfo.presentationTimeUs);

				if (mBufferInfo.size != 0) {
					// Any data arriving before the muxer has started is treated as fatal.
					if (!mMuxerStarted) {
						throw new RuntimeException("muxer hasn't started");
					}

					// adjust the ByteBuffer values to match BufferInfo
					encodedData.position(mBufferInfo.offset);
					encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
					
					int muxerTrackIndex = mMuxerTrackIndex[trackIndex];
					// Keeps each track's timestamps non-decreasing. For example, with a last PTS
					// of 1,000,000 µs, an incoming 990,000 becomes 1,033,333. mLastPTS starts at
					// 0, so a negative first PTS becomes 33,333.
					if(mBufferInfo.presentationTimeUs<mLastPTS[trackIndex]){
						// keep timestamps increasing: one frame at about 30 fps after the last one
						mBufferInfo.presentationTimeUs = mLastPTS[trackIndex] + 33333L;
					}
					String type = mTrackType[trackIndex];
					mMuxer.writeSampleData(muxerTrackIndex, encodedData, mBufferInfo);
					Log.d(TAG, "sent  type="+type +" " + mBufferInfo.size + " bytes to muxer");
					
					
                    if (mOnEncodeProgressListener != null) 
                        mOnEncodeProgressListener.onTrackEncodeProgress(trackIndex, mBufferInfo.presentationTimeUs);
                    
                    mLastPTS[trackIndex]= mBufferInfo.presentationTimeUs;
					Log.d(TAG, "sent (" +type +")"+ mBufferInfo.presentationTimeUs + " pts ");
				}
				// Every dequeued buffer must go back to the codec, including skipped ones.
				mEncoder.releaseOutputBuffer(encoderStatus, false);

				// An EOS flag ends the loop even when the caller did not signal end of stream.
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					if (!endOfStream) {
						Log.w(TAG, "reached end of stream unexpectedly");
					}
					else {
						Log.d(TAG, "end of stream reached");
					}
					break; // out of while
				}
			}
		}
	}
}
