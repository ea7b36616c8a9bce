/*
 * Visual source whose output texture is set with setOutputBuffer and whose float matrix is
 * refreshed with updateOutputBuffer. It is pulled by presentation time, and the result comes back
 * through a callback that carries a PullState.
 */
package com.htc.videoengine.interfaces;

import com.htc.videoengine.common.VisualFormat;

public interface IVisualSourceNode extends ISourceNode {
	enum PullState {
		Ready,
		Repeat,
		NotReady,
		Error,
	}

	VisualFormat getOutputFormat();
	void setOutputBuffer(int textureID);
	void updateOutputBuffer(float[] mtx);
	/**
	 * Takes both a second value and a presentation time in microseconds to decide whether a frame
	 * should be dropped.
	 */
	boolean needDropFrame(long second, long presentationTimeUs);

	void pull(long presentationTimeUs, PullCallback callback) throws Exception;

	public interface PullCallback {
		/**
		 * Unlike the audio callback, this one declares no exception and passes no data buffers,
		 * only the state and the timestamp.
		 */
		public void callback(ISourceNode source, long presentationTimeUs, PullState pullState);
	}
	public interface AttachFormatPropertyCallback {
		public void callback(ISourceNode source, VisualFormat format);
	}
}
