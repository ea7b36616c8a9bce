/*
 * Declares an audio transform node. Input buffers and their size are set per pin, and transform
 * hands the produced buffers and their size to a callback together with the node itself.
 */
package com.htc.videoengine.interfaces;

import com.htc.videoengine.common.AudioFormat;

import java.nio.ByteBuffer;

public interface IAudioTransformNode extends ITransformNode {
	void setInputBuffer(int pin, ByteBuffer[] data, int szData) throws Exception;
	void transform(long presentationTimeUs, TransformCallback callback) throws Exception;
	void setTargetOutputFormat(AudioFormat format) throws Exception;
	void setInput(int index) throws Exception;

	public interface TransformCallback {
		public void callback(ITransformNode upstream, ByteBuffer[] data, int szData) throws Exception;
	}
}
