/*
 * Runs JointEngine work (initializing, fetching scaled images, saving the joint image and
 * finalizing) on a dedicated HandlerThread instead of the caller's thread. Each public request
 * wraps the engine, the listener current at that moment and its arguments in a Runnable. That
 * Runnable is sent as the object of a message to a PEHandler bound to the thread's looper, which
 * delivers messages one after another in the order sent. The runnables call the listener directly
 * with no switch back to the caller's thread. finalizeEngine queues a task that finalizes the
 * engine, quits the looper and clears the handler, so it must be the last request.
 */
package com.htc.photoenhancer.cutpaste.controller;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.htc.photoenhancer.PEHandler;

import java.util.ArrayList;

public class JointEngineController {
	
	private JointEngine mEngine = null;
	private PEHandler mBgHandler = null;
	private IJointEngineCallback mListener = null;
	
	public JointEngineController(PEHandler.IOwnerStatusCallback callback) {
		if (mEngine == null) {
			mEngine = new JointEngine();
		}
		
		// mBgHandler is used as the queue to control about entering multiple callings.
		if (mBgHandler == null) {
			// The thread is started before getLooper, which blocks until the new thread has
			// prepared its looper, so the handler is bound to the background looper and not the
			// caller's.
			HandlerThread ht = new HandlerThread("JointEngineController");
			ht.start();
			mBgHandler = new PEHandler(callback, ht.getLooper());
		}
	}
	
	/**
	 * A null or empty path throws here, on the caller's thread, before anything is queued; the
	 * outcome arrives later through onJointEngineInited.
	 */
	public void initializeEngine(final String strFilePath) {
		if (TextUtils.isEmpty(strFilePath)) {
			throw new RuntimeException("strFilePath is empty!!");
		}
		if (mEngine != null) {
			// The runnable carries the listener as it is now, so setOnGetImageCompleteListener has
			// to be called before this.
			Message inturnMsg = mBgHandler.obtainMessage(256, 
					new InitEngineRunnable(mEngine, mListener, strFilePath));
			inturnMsg.sendToTarget();
		}
	}
	
	public void finalizeEngine() {
		if (mEngine != null) {
			// Queued behind any earlier requests, so those still run on the engine before it is
			// finalized.
			Message inturnMsg = mBgHandler.obtainMessage(257, 
					new DeinitEngineRunnable(mEngine));
			inturnMsg.sendToTarget();
		}
	}
	
	public boolean isReady() {
		// Reads the engine state directly rather than through the queue, so it can still report
		// false while a queued initialization has not yet run.
		return (mEngine != null) ? mEngine.isReady() : false;
	}
	
	public void setOnGetImageCompleteListener(final IJointEngineCallback l) {
		// Queued runnables keep the listener they were built with; a new listener only applies to
		// requests made after this call.
		mListener = l;
	}
	
	public void getScaledImage(final float scaleRatio) {
		if (mEngine != null) {
			// The same ratio is passed to all six engine getters, so the bitmap, raw sub-image
			// data, size and rectangles all describe one scale.
			Message inturnMsg = mBgHandler.obtainMessage(259, 
					new GetScaledImageRunnable(mEngine, mListener, scaleRatio));
			inturnMsg.sendToTarget();
		}
	}
		
	public void saveJointImage(final JointEngine.SaveInfo srcFileInfo, final ArrayList<JointEngine.SaveInfo> arrSubImageInfo) {
		if (mEngine != null) {
			Message inturnMsg = mBgHandler.obtainMessage(260, 
					new SaveImageRunnable(mEngine, mListener, srcFileInfo, arrSubImageInfo));
			inturnMsg.sendToTarget();
		}
	}
	
	public interface IJointEngineCallback {
		public void onJointEngineInited(boolean bSucc);

		public void onGetImageCompleted(Bitmap mainImage, byte[] subImage, int nSubImageWidth,
				int nSubImageHeight, Rect subImageRect, Rect subImageFaceRect);

		public void onFileSaveCompleted(boolean bSucc, String saveFileName);
	}
	
	/**
	 * Not static because it clears the outer mBgHandler once the looper is told to quit.
	 */
	private class DeinitEngineRunnable implements Runnable {
		private JointEngine mEngine;
		
		public DeinitEngineRunnable(final JointEngine engine) { 
			mEngine = engine; 
		}

		@Override
		public void run() {
			if (mEngine != null) {
				mEngine.finalizeEngine();
			}
			// quitSafely still delivers messages that are already due, then ends the thread; after
			// this no request may be made, because mBgHandler is null.
			mBgHandler.getLooper().quitSafely();
			mBgHandler = null;
		}
	}
	
	private static class InitEngineRunnable implements Runnable {
		private JointEngine mEngine;
		private IJointEngineCallback mListener;
		private String mSrcFilePath;
		
		public InitEngineRunnable(final JointEngine engine, final IJointEngineCallback listener, final String strSrcFileName) { 
			mEngine = engine;
			mListener = listener;
			mSrcFilePath = strSrcFileName;
		}

		@Override
		public void run() {
			// With no listener set, the engine is not initialized at all, because the whole task
			// is skipped.
			if (mEngine != null && mListener != null) {
				boolean bResult = mEngine.initializeEngine(mSrcFilePath);
				mListener.onJointEngineInited(bResult);
			}
		}
	}
	
	private static class GetScaledImageRunnable implements Runnable {
		private JointEngine mEngine;
		private IJointEngineCallback mListener;
		private float mScaleRatio;
		
		public GetScaledImageRunnable(final JointEngine engine, final IJointEngineCallback listener, final float scaleRatio) { 
			mEngine = engine;
			mListener = listener;
			mScaleRatio = scaleRatio;
		}

		@Override
		public void run() {
			if (mEngine != null && mListener != null) {
				Log.d("JointEngineController", "mScaleRatio : " + mScaleRatio);
				// Arguments are evaluated left to right, so getMainImage is called before the
				// sub-image getters, all on the background thread.
				mListener.onGetImageCompleted(
						mEngine.getMainImage(mScaleRatio), mEngine.getSubImageRawData(mScaleRatio), 
						mEngine.getSubImageWidth(mScaleRatio), mEngine.getSubImageHeight(mScaleRatio), 
						mEngine.getSubImageRect(mScaleRatio), mEngine.getSubImageFaceRect(mScaleRatio) );
			}
		}		
	}
	
	private static class SaveImageRunnable implements Runnable {
		private JointEngine mEngine;
		private IJointEngineCallback mListener;
		private JointEngine.SaveInfo mFrontInfo;
		private ArrayList<JointEngine.SaveInfo> mStickerInfo;
		
		public SaveImageRunnable(final JointEngine engine, final IJointEngineCallback listener, 
				final JointEngine.SaveInfo frontInfo, final ArrayList<JointEngine.SaveInfo> stickerInfo) {
			mEngine = engine;
			mListener = listener;
			mFrontInfo = frontInfo;
			mStickerInfo = stickerInfo;
		}

		@Override
		public void run() {
			if (mEngine != null && mListener != null) {
				boolean bResult = mEngine.saveJointImage(mFrontInfo, mStickerInfo);
				// The reported file name is the front info's mFilePath, and it is reported whether
				// or not the save succeeded.
				mListener.onFileSaveCompleted(bResult, mFrontInfo.mFilePath);
			}
		}
	}
	
}
