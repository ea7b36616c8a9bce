/*
 * Decodes the first track of an audio file in a pull loop and passes each decoded chunk to a
 * listener. The constructor reads the track format, rejects any MIME type outside four listed
 * ones, and starts a MediaCodec decoder. run then calls step until stop sets quit or the end of
 * input has been queued, releases the codec and extractor, and reports completion. Each step feeds
 * at most one compressed sample into the codec and takes out at most one decoded buffer or status
 * change, using buffer arrays that the output side refreshes when the codec replaces them.
 */
package com.htc.zeroediting.detector;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class AudioDecoder implements Runnable {
	private static final String LOGTAG = "AudioDecoder";
	private static final boolean LOG_AD = false;
	
	private MediaCodec codec;
	private MediaExtractor extractor;

	private MediaFormat outputFormat;

	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;

	private AudioDecoderListener audioDecoderListener;

	private volatile boolean quit;
	private boolean sawInputEOS;
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	
	/**
	 * Read from the input track format and sent along with every output buffer; these values are
	 * not updated when the output format changes.
	 */
	private int msampleRate;
	private int mChannles;
	private Surface surface;

	private String musicType;
	/**
	 * Track duration in microseconds, as MediaFormat reports it; the constructor log divides by
	 * 1,000,000 to show seconds.
	 */
	private long   MusicDuration;
	
	public AudioDecoder(String audioPath, Surface surface) throws Exception{

		this.surface = surface;
		extractor = new MediaExtractor();
		try {
		extractor.setDataSource(audioPath);
		
		// Only track 0 is examined and decoded, and its format is read before the MIME check.
		int trackIndex = 0;
		
		MediaFormat format = extractor.getTrackFormat(trackIndex);		
		long duration = format.getLong(MediaFormat.KEY_DURATION);
		String type    = format.getString(MediaFormat.KEY_MIME);
		int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int channels   = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		msampleRate = sampleRate;
		mChannles = channels;
		
		Log.d(LOGTAG, "[MBEAT][quill] audio path: " + audioPath);
		Log.d(LOGTAG, "[MBEAT][quill] duration: " + duration / 1000000.0f);
		Log.d(LOGTAG, "[MBEAT][quill] sampleRate: " + msampleRate);
		Log.d(LOGTAG, "[MBEAT][quill] channels: " + mChannles);
		Log.d(LOGTAG, "[MBEAT][quill] type: " + type);		
		musicType = type;
		MusicDuration = duration;
		
		if(!(musicType.equals("audio/mpeg") || 
			 musicType.equals("audio/mp4a-latm") ||
			 musicType.equals("audio/aac-adts") ||
			 musicType.equals("audio/x-ms-wma") )){
			 
			throw new Exception("Not support audio file format!!");
		}
		codec = MediaCodec.createDecoderByType(musicType);
		codec.configure(format, surface, null, 0);
		codec.start();
		codec.flush();
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();		
		extractor.selectTrack(trackIndex);
		} catch (Exception e) {
			extractor.release();
			throw e;
		}
	}
	
	
	/**
	 * Does one input feed, then one output drain. It returns true once the end-of-stream input
	 * buffer has been queued, which is the condition that ends run's loop.
	 */
	public boolean step(){
		stepInputBuffers();
		stepOutputBuffers();
		return sawInputEOS;
	}
	
	private void stepOutputBuffers() {
		try{
		if (codec == null)
			return;

		// Returns the index of an output buffer that has been successfully
		// decoded or one of the INFO_* constants below.
		int res = codec.dequeueOutputBuffer(bufferInfo, 5000);

		// The dequeue above waits up to 5000 us (5 ms). A non-negative result indexes
		// outputBuffers; a timeout matches none of the branches, so this step does nothing
		// further.
		if (res >= 0) {
			ByteBuffer buffer = outputBuffers[res];
			if (audioDecoderListener != null) {
				// The listener must copy what it needs during this call, because the buffer is
				// cleared and handed back to the codec right after it returns.
				audioDecoderListener.onOutputBufferChanged(buffer, bufferInfo.presentationTimeUs, bufferInfo.size, msampleRate, mChannles);
			}

			buffer.clear();
			// The render flag is true only when a Surface was given to the constructor.
			codec.releaseOutputBuffer(res, surface != null);
		} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			// Indices returned from now on refer to the new array, so the old array must be
			// replaced before the next lookup.
			outputBuffers = codec.getOutputBuffers();
		} else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

			outputFormat = codec.getOutputFormat();
			if (audioDecoderListener != null) {
				audioDecoderListener.onOutputFormatChanged(outputFormat);
			}
		}
		}catch(Exception e){
			// Errors are reported to the listener and then swallowed, so the loop in run keeps
			// stepping.
			if(audioDecoderListener != null)
				audioDecoderListener.onError();
		}
	}

	private void stepInputBuffers() {
		try{
			if (codec == null)
				return;
	
			// A timeout of 0 makes the input side non-blocking; when no input buffer is free, this
			// step only drains output.
			int res = codec.dequeueInputBuffer(0);
	
			ByteBuffer buffer;
			if (res >= 0) {
	
				int sampleSize;
	
				buffer = inputBuffers[res];
	
				long presentationTimeUs = 0;
	
				// A negative size means the extractor has no more samples. An empty buffer flagged
				// END_OF_STREAM is then queued so the codec knows input is over.
				if ((sampleSize = extractor.readSampleData(buffer, 0)) < 0) {
					Log.d(LOGTAG, "[MBEAT][Quill] Reach EOS. Stop decoding.");
					sawInputEOS = true;
					sampleSize = 0;
				} else {
					presentationTimeUs = extractor.getSampleTime();
				}
	
				if (sawInputEOS) {
					codec.queueInputBuffer(res, 0, sampleSize, presentationTimeUs,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} else {
					codec.queueInputBuffer(res, 0, sampleSize, presentationTimeUs, 0);
					// The extractor advances only after a real sample is queued, so the next step
					// reads the following sample.
					extractor.advance();
				}
			}
		}catch(Exception e){
			if(audioDecoderListener != null)
				audioDecoderListener.onError();
		}
	}

	@Override
	public void run() {
		Log.d(LOGTAG, "[MBEAT][Quill] Start decoding");
		long time_prev = System.currentTimeMillis();
		// quit is volatile, so a stop() called from another thread is seen here on the next
		// iteration.
		while (!quit) {
			if(sawInputEOS) break;
			step();
		}
		// The codec and extractor are already freed by the time the listener hears of completion.
		release();
		if (audioDecoderListener != null) {
			audioDecoderListener.onDecodingComplete();
		}

		Log.v(LOGTAG, "[MBEAT][Quill] Decoding time cost = " + (System.currentTimeMillis() - time_prev));
		Log.v(LOGTAG, "[MBEAT][Quill] Done decoding");	}

	public void release() {
		codec.stop();
		codec.release();
		extractor.release();
	}

	public void setAudioDecoderListener(AudioDecoderListener audioDecoderListener) {
		this.audioDecoderListener = audioDecoderListener;
	}

	/**
	 * Returns the capacity of the first output buffer. outputBuffers is set by the constructor and
	 * can be replaced after a buffers-changed event.
	 */
	public int getOutputBufferSize(){
		return outputBuffers[0].capacity();
	}
	public void stop() {
		Log.d(LOGTAG, "[MBEAT][Quill] Cancelled by Script Generator. Stop decoding");
		quit = true;
	}
	
	public long getMusicDuration(){
		return MusicDuration;
	}
	public String getMusicType(){
		return musicType;
	}


	public void seekTo(long timeUs) {
		// Moves the extractor to the sync sample nearest timeUs; the codec is not flushed here.
		extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
	}


	public boolean isQuit() {
		return quit;
	}


	public interface AudioDecoderListener {
		void onDecodingComplete();
		void onOutputFormatChanged(MediaFormat newFormat);
		void onOutputBufferChanged(ByteBuffer buffer, long presentationTimeUs, int size, int sampleRate, int channels);
		void onError();
	}
}
