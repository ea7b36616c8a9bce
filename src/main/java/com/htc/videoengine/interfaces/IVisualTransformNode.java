/*
 * Visual transform node. Each input pin is described by a VisualFormat and fed as a texture id
 * with a float matrix. transform renders at a presentation time through an ITargetCallback, which
 * supplies the default render target and lets a custom frame buffer be selected.
 */
package com.htc.videoengine.interfaces;

import com.htc.videoengine.common.VisualFormat;

public interface IVisualTransformNode extends ITransformNode {
	public interface ITargetCallback {
		/**
		 * Describes a render target by size, texture id and frame buffer; every field starts at
		 * zero.
		 */
		static public class Target {
			public int mWidth = 0;
			public int mHeight = 0;
			public int mTextureID = 0;
			public int mFrameBuffer = 0;
		}

		Target getDefaultRenderTargetInfo() throws Exception;
		void setDefaultRenderTarget() throws Exception;
		/**
		 * Takes a frame buffer together with its width and height, matching the fields of Target.
		 */
		void setRenderTarget(int frameBuffer, int width, int height) throws Exception;
	}

	void setTargetOutputFormat(VisualFormat format);
	void setInput(int pin, VisualFormat format) throws Exception;
	void setInputBuffer(int pin, int textureID, float[] mtx) throws Exception;
	void updateInput(int pin, VisualFormat format) throws Exception;
	VisualFormat getOutputFormat();
	void transform(long presentationTimeUs, ITargetCallback callback) throws Exception;
}
