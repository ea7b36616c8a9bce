/*
 * A GLSurfaceView that sets up an OpenGL ES 2.0 context, gets its renderer from
 * Effect3DviewCreator for a filter ID, and redraws continuously. Texts, gestures, gyro input,
 * particles, mesh strength, season assets, saves and release are passed straight to that renderer.
 * Most of these methods first check that a renderer is held and return false or do nothing if not.
 * The view itself keeps only the last particle ID it passed on.
 */
package com.htc.photoenhancer.effect3d.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.htc.photoenhancer.Gesture.GestureInfo.GestureType;
import com.htc.photoenhancer.effect3d.render.Effect3DBaseRender;
import com.htc.photoenhancer.effect3d.render.Effect3DviewCreator;
import com.htc.photoenhancer.effect3d.render.EffectBaseParam;
import com.htc.photoenhancer.effect3d.render.Effect3DRenderCallback;

public class EffectBaseView extends GLSurfaceView {

	private final static String TAG = EffectBaseView.class.getSimpleName();

	protected Effect3DBaseRender mRender = null;

	private int mParticle;

	public EffectBaseView(Context context, int iFilterID, EffectBaseParam data, Effect3DRenderCallback callback) {
		super(context);
		
		Log.d(TAG, "setEGLContextClientVersion");
		// GLSurfaceView requires the client version to be set before setRenderer, so this order
		// cannot be swapped.
		setEGLContextClientVersion(2);

		Log.d(TAG, "create3DEffectRender");
		mRender = Effect3DviewCreator.create3DEffectRender(context, iFilterID, data, callback);

		Log.d(TAG, "setRenderer");
		// setRenderer starts the GL thread and may be called only once per view.
		setRenderer(mRender);

		// In continuous mode, frames keep being drawn, so gyro and touch changes show up without
		// any requestRender call.
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		mParticle = 0; // reset for all effects.
	}

	public boolean setTextBitmap(int index, Bitmap bitmap) {
		return mRender.setTextBitmap(index, bitmap);
	}

	public boolean gyro(float x, float y) {
		if (mRender == null) {
			return false;
		}
		return mRender.gyro(x, y);
	}

	public Bitmap[] getSeasonAsset() {
		return mRender != null ? mRender.getSeasonAsset() : null;
	}

	public boolean touch(GestureType gType, float x, float y) {
		if (mRender == null) {
			return false;
		}
		return mRender.touch(gType, x, y);
	}

	public void setMeshStrength(float strX) {
		if (mRender != null)
			mRender.setMeshStrength(strX);

	}

	/**
	 * The ID is recorded only when a renderer exists, and it is kept whatever the renderer
	 * returns.
	 */
	public boolean setParticle(int particleID) {
		if (mRender == null) 
			return false;

		mParticle = particleID;
		return mRender.setParticle(particleID);
	}

	public int getParticle() {
		return mParticle;
	}

	public void getMergedImage(int orientation, String inputFile, String outputFile) {
		Log.d(TAG, "getMergedImage");
		mRender.getMergedImage(orientation, inputFile, outputFile);
	}
	
	/**
	 * Only the renderer is released; the view and its GL thread are left to their normal
	 * lifecycle.
	 */
	public void release() {
		Log.d(TAG, "render release()");
		if (mRender == null) {
			Log.d(TAG, "render is null. Return");
			return;
		}

		Log.d(TAG, "+Render release()");
		mRender.release();
		Log.d(TAG, "-Render release()");
	}
}
