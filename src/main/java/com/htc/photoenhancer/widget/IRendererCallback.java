/*
 * Callbacks a renderer uses to hand off a rendered buffer for saving, report save results and
 * signal that its first frame was drawn.
 */
package com.htc.photoenhancer.widget;

import java.nio.ByteBuffer;

public interface IRendererCallback {
	public static interface OnDrawFrameListener {
		void onDrawFrameDone();
	}

	void onReadyToSave(
			ByteBuffer imageByteBuffer,
			String filename,
			String fileSavePath,
			int width,
			int height);

	void OnFileSaveCompleted(
			String effectTitle,
			boolean isSuccess,
			String picId);

	void OnFirstFrameDrawn();
}
