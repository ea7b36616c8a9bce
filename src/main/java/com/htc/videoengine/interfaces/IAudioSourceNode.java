/*
 * Declares an audio source that is pulled for data. Results come back through a callback rather
 * than a return value, carrying a pull state, a timestamp, buffers and their size.
 */
package com.htc.videoengine.interfaces;

import com.htc.videoengine.common.AudioFormat;

import java.nio.ByteBuffer;

public interface IAudioSourceNode extends ISourceNode {
	enum PullState {
		Ready,
		NotReady,
		Error,
		Repeat,
	}

	void setOutputFormat(AudioFormat format);
	void pull(int sampleers, PullCallback callback) throws Exception;

	public interface AttachFormatPropertyCallback {
		public void callback(ISourceNode source, AudioFormat format) ;
	}

	public interface PullCallback {
		/**
		 * Unlike the visual pull callback, this one may throw, and it also carries the data
		 * buffers and a separate size.
		 */
		public void callback(ISourceNode source,
				long presentationTimeUs, PullState pullState, ByteBuffer[] data, int szData) throws Exception;
	}
}
