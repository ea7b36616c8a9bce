/*
 * A GLSurfaceView that hosts a ForegrounderRenderer in render-when-dirty mode, so frames are drawn
 * only after requestRender. It holds the effect parameters, callback, file paths and save flag
 * that the renderer and SaveFileTask read directly from its package fields. setEffectParam must be
 * called before the surface is created because onSurfaceChanged reads mData at once. Setters
 * forward to the renderer and request a frame when the change should show.
 */
package com.htc.photoenhancer.effect3d.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.htc.photoenhancer.effect3d.render.EffectBaseParam;

public class ForegrounderSurfaceView extends GLSurfaceView {
	private ForegrounderRenderer mRenderer = null;

	EffectBaseParam mData = null;
	EffectRendererCallback mEffectRendererCallback = null;
	String mFileSrcPath;
	String mFileSavedPath;

	/**
	 * Set by getMergedImage and cleared by the renderer on the GL thread once the pixels have been
	 * read.
	 */
	boolean mPerformSave = false;

	public ForegrounderSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		mRenderer = new ForegrounderRenderer(this);
		setRenderer(mRenderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public ForegrounderSurfaceView(Context context) {
		this(context, null);
	}

	/**
	 * Saving is asynchronous: the JPEG is written by SaveFileTask, and the result arrives through
	 * OnImageSaveCompleted.
	 */
	public void getMergedImage(String inputFile, String outputFile) {
		mPerformSave = true;
		mFileSavedPath = outputFile;
		mFileSrcPath = inputFile;
		requestRender();
	}

	public void setEffectParam(EffectBaseParam data) {
		mData = data;
	}

	public void setEffectRendererCallback(EffectRendererCallback callback) {
		mEffectRendererCallback = callback;
	}

	public void setBackgroundfilter(int type) {
		if (mRenderer != null) {
	        mRenderer.setBackgroundfilter(type);
			requestRender();
		}
    }

	public void setDefaultStrengthMap(byte[] strengthMap, int strengthMapWidth, int strengthMapHeight) {
		if (mRenderer != null) {
	        mRenderer.setDefaultStrengthMap(strengthMap, strengthMapWidth, strengthMapHeight);
		}
    }

	/**
	 * With isRequestRender false, the new map waits and is sent on the next frame someone
	 * requests.
	 */
	public void setStrengthMap(byte[] strengthMap, int strengthMapWidth, int strengthMapHeight, boolean isRequestRender) {
		if (mRenderer != null) {
	        mRenderer.setStrengthMap(strengthMap, strengthMapWidth, strengthMapHeight);
	        if (isRequestRender) {
	        	requestRender();
	        }
		}
    }

	/**
	 * Only x and y reach the renderer, so with type 2 the next frame moves the touch point only;
	 * fullEffect here just decides whether a frame is requested.
	 */
	public void setTouchPoint(float x, float y, boolean fullEffect) {
		if (mRenderer != null) {
	        mRenderer.setTouchPoint(x, y);
	        if (fullEffect) {
	        	requestRender();
	        }
		}
    }

	public void release() {
		if (mRenderer != null) {
			mRenderer.release();
		}
	}
}
