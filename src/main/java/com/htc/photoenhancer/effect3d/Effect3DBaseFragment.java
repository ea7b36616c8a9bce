/*
 * Base fragment for 3D effects that gets a depth map for the source image through a
 * DualLensController, looked up by the "DualLenControllerKey" argument, and hands it to a
 * subclass. onCreate registers a callback and starts asynchronous init tagged with this fragment's
 * hashCode, and onDestroy unregisters and starts deinit. A reported dual-lens image starts a
 * worker thread that waits for the calculation, reads the cached depth map or computes it again,
 * rotates it for portrait images and calls onDepthMapReady. A non-dual-lens image or an empty
 * depth map posts an error to the main thread, which shows a message and finishes. The host
 * activity must implement IRendererCallback.
 */
package com.htc.photoenhancer.effect3d;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.AbsEffectFragment;
import com.htc.photoenhancer.PEHandler;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.dualLens.IDualLensCallback;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.widget.IRendererCallback;

public abstract class Effect3DBaseFragment extends AbsEffectFragment
 									   	   implements PEHandler.IOwnerStatusCallback,
 									   	   SystemUiController.OnVisibilityChangeListener {
	private static final String LOG_TAG = "Effect3DBaseFragment";
	
	/**
	 * Key used to get the DualLensController instance.
	 */
	protected String mDualLenControllerKey = null;
	/**
	 * Holds the host activity, cast in onAttach.
	 */
	private IRendererCallback mEffectRendererCallback;
	
	private IDualLensCallback mDualLensCallback = new IDualLensCallback() {
		
		@Override
		public void onDualLensInited(String key, boolean init, int hashCode) {
			
		}

		@Override
		public void onGetImageCompleted(String key, boolean isDualLensImage,
				Bitmap bitmap, int hashCode) {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(LOG_TAG, "onGetImageCompleted: " + isDualLensImage);
			}
			// Controllers are shared by key, so results tagged with another requester's hashCode
			// are ignored here.
			if (hashCode == Effect3DBaseFragment.this.hashCode()) {
				if (isDualLensImage) {
					// A separate thread is used because fillDepthMap blocks until the depth
					// calculation completes.
					new Thread(new FillDepthMapRunnable(bitmap)).start();
				} else {
					onDualLensError();
				}
			}
		}

		@Override
		public void onGetCurveTypeCompleted(String path, int hashCode, int curveType) {
			// No need to implementation here
		}
	}; 

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
            // A host that does not implement IRendererCallback fails at attach time, with the
            // activity named in the exception message.
            mEffectRendererCallback = (IRendererCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IEffectRendererCallback");
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
    	// Without arguments the key stays null, and null is the key passed to every getInstance
    	// call.
    	if (args != null) {
    		mDualLenControllerKey = args.getString("DualLenControllerKey");
    	}
    	
    	// The fragment's own hashCode tags the request so that onGetImageCompleted can match its
    	// reply.
    	initDualLens(mDualLensCallback, hashCode());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Uses the same callback instance that onCreate registered.
		deinitDualLens(mDualLensCallback);
	}

	/**
	 * The implemented derived class use this method to modify return Intent
	 * @param data
	 */
	public void modifyResultData(Intent data) {
		
	}
	
 	////////////////////////////////////////////////////////////
	//	Protected methods 
	////////////////////////////////////////////////////////////
	protected void initDualLens(IDualLensCallback callback, int hashCode) {
		// The callback is registered before asyncInit starts, so it is already listening when init
		// results arrive.
		registerDualLensCallback(callback);
		
		DualLensController dualLenController =
				DualLensController.getInstance(mDualLenControllerKey);
		dualLenController.asyncInit(getActivity(), getSrcFilePath(), hashCode);
	}
	
	protected void deinitDualLens(IDualLensCallback callback) {
		// The callback is unregistered before the controller's asynchronous teardown starts.
		unregisterDualLensCallback(callback);
		
		DualLensController dualLenController =
				DualLensController.getInstance(mDualLenControllerKey);
		dualLenController.asyncDeinit();
	}

	protected final void registerDualLensCallback(IDualLensCallback callback) {
		DualLensController dualLenController =
				DualLensController.getInstance(mDualLenControllerKey);
		dualLenController.regDualLensCallback(callback);
	}
	
	protected final void unregisterDualLensCallback(IDualLensCallback callback) {
		DualLensController dualLenController =
				DualLensController.getInstance(mDualLenControllerKey);
		dualLenController.unregDualLensCallback(callback);
	}
	
	protected final IRendererCallback getRendererCallback() {
		return mEffectRendererCallback;
	}
	
	/**
	 * Runs on the worker thread started in onGetImageCompleted, not on the main thread; for
	 * portrait images the width and height passed in are already swapped.
	 */
	abstract public void onDepthMapReady(Bitmap srcBitmap, byte[] depthMap,
			int depthMapWidth, int depthMapHeight);
	
	///////////////////////////////////////////////////////////////
	// Private methods
	///////////////////////////////////////////////////////////////
	private void fillDepthMap(Bitmap bitmap) {
	    byte[] aryDepth = null;
	    int depthImageWidth = -1;
	    int depthImageHeight = -1;
		
		DualLensController dualLenController =
				DualLensController.getInstance(mDualLenControllerKey);
		// Blocks until the controller finishes calculating; the returned flag is not used.
		dualLenController.isCalcCompletedInBlocking();
		aryDepth = dualLenController.getDualLensFillDepthMapInternal();
		depthImageWidth = dualLenController.getDepthImageWidthInternal();
		depthImageHeight = dualLenController.getDepthImageHeightInternal();
		
		// An empty cache is recomputed using the controller's reported depth image size.
		if (aryDepth == null || aryDepth.length == 0) {
			Log.w(LOG_TAG, "get cache depth fail");
			// re-calculating depthmap after cache invalidate.
			depthImageWidth = dualLenController.getDepthImageWidth();
			depthImageHeight = dualLenController.getDepthImageHeight();
			aryDepth = dualLenController.getFillDepthMap(depthImageWidth, depthImageHeight);
		}
		
        if (aryDepth == null || aryDepth.length == 0) {
            Log.w(LOG_TAG, "getFillDepthMap fail");
            onDualLensError();
        } else {
        	// Rotate depth map to fit bitmap in portrait
        	if (isPortraitImage()) {
        	    // for depthRotate, Input buffer must be width*height*2 bytes, and aryDepth is byte array
        	    if (aryDepth == null || (aryDepth.length != depthImageWidth*depthImageHeight*2)) {
        	        Log.w(LOG_TAG, "aryDepth length is not match width*height*2");    
        	    } else {
        	        // After rotation a 640x480 map becomes 480x640, so the two dimensions are
        	        // swapped to match.
        	        aryDepth = ImageUtil.depthRotate(aryDepth, depthImageWidth, depthImageHeight);
            	     // Swap depthImageWidth and depthImageHeight to fit rotation
    	            int temp = depthImageWidth;
    	            depthImageWidth = depthImageHeight;
    	            depthImageHeight = temp;
        	    }
        	}
        	
        	onDepthMapReady(bitmap, aryDepth, depthImageWidth, depthImageHeight);
        }
	}
	
	private void onDualLensError() {
		// Posted to the main thread because the error path shows a message and finishes, and it
		// may be reached from the worker thread.
		mMainThreadHandler.post(new OnDualLensFailedRunnable());
	}
	
	///////////////////////////////////////////////////////////////
	// Inner classes
	///////////////////////////////////////////////////////////////
	private class FillDepthMapRunnable implements Runnable {
		private Bitmap mBitmap;
		
		public FillDepthMapRunnable(Bitmap bitmap) {
			mBitmap = bitmap;
		}
		
		@Override
		public void run() {
			fillDepthMap(mBitmap);
		}
	}
	
	private class OnDualLensFailedRunnable implements Runnable {
		@Override
		public void run() {
			Log.w(LOG_TAG, "Image is not dual lens format");
			PEUtils.show3DEffectErrorMsg(getActivity(), 6);
			finish();
		}
	}
}
