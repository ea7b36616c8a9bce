/*
 * Declares an audio sink that reports its input format, can be muted and paused, and is pushed
 * arrays of buffers tagged with a presentation time.
 */
package com.htc.videoengine.interfaces;

import com.htc.videoengine.common.AudioFormat;

import java.nio.ByteBuffer;

public interface IAudioOutputNode extends IOutputNode {
	AudioFormat getInputFormat();
	void setMute(boolean mute);
	void push(long presentationTimeUs, ByteBuffer[] buffer) throws Exception;
	void pause() throws Exception;
}
