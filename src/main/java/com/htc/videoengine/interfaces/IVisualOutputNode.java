/*
 * Visual sink that exposes an Android Surface as its target and reports its input format. It tells
 * a listener when the target or its size changes, and frames are pushed to it by timestamp.
 */
package com.htc.videoengine.interfaces;

import android.view.Surface;

import com.htc.videoengine.common.VisualFormat;

public interface IVisualOutputNode extends IOutputNode {
	interface OnTargetChangeListener {
		void onTargetChange(IVisualOutputNode node);
		void onSizeChange(IVisualOutputNode node);
	}
	Surface getTarget();
	VisualFormat getInputFormat();

	void setTargetChangeListener(OnTargetChangeListener listener);

	/**
	 * Unlike the audio push, this takes only a timestamp and no buffers.
	 */
	void push(long presentationTimeUs) throws Exception;
}
