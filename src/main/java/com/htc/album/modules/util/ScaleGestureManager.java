/*
 * Turns pinch gestures into smoothed zoom callbacks for a host, and separately drives a popup tip
 * that teaches the pinch gesture. Touch events go through updateTouchEvent into an Android
 * ScaleGestureDetector, which calls back onScaleBegin, onScale and onScaleEnd. Each raw scale
 * factor is smoothed by the inner sampler, classed as pinch in or out, and passed to the
 * IFingerGestureHost with a mode value. PinchQuickTips asks on a worker thread whether the tip
 * should appear. On the UI thread it then shows the tip over an anchor view, but only while a
 * registered scene is in front, and loops a three-frame image animation through its own Handler
 * until dismissed.
 */
package com.htc.album.modules.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.GalleryQuickTipsHelper;
import com.htc.lib1.cc.widget.quicktips.PopupBubbleWindow.OnUserDismissListener;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;

import java.util.ArrayList;

public class ScaleGestureManager implements OnScaleGestureListener {
	// -----------------------------------------
	// definitions
	// -----------------------------------------
	public static enum PINCH_STATE { UNKNOWN, IN, OUT };
	public static interface IPinchQuickTips { 
		public void onDisplayTooltip(Activity activity); 
		public void onDismissTooltip(boolean disable); 
	}
	// -----------------------------------------
	public static class PinchQuickTips implements IPinchQuickTips {
		public PinchQuickTips(SunnyContainerView sunnyContainerView) {
			mSunnyContainerView = sunnyContainerView;
		}
		public void setAnchor(View anchorView) {
			mAnchorHost = anchorView;
		}
		public void addSupportedSceneIds(String sceneId) {
			mIdentifiers.add(sceneId);
		}
		
		/*IPinchQuickTips*/
		@Override
		public void onDisplayTooltip(Activity activity) {
			// A null activity does nothing; otherwise the activity is kept so the UI-thread step
			// and the animation frames can load resources.
			if (null != activity) {
				mActivity = activity;
				final Activity activity2 = activity;
				// the quick-tips check runs off the UI thread, the result is applied on it
		        Thread threadChkQuickTips = new Thread(new Runnable() {
		            public void run() {
		            	final boolean shouldDisplayQuickTips = GalleryQuickTipsHelper.shouldDisplayQuickTips(activity2, GalleryQuickTipsHelper.COMPNAME_TIPS_4_PINCH);
						if (true == shouldDisplayQuickTips) {
			                activity2.runOnUiThread(new Runnable() {
			                    @Override
			                    public void run() {
			                    	// Display path, still subject to the scene and already-shown
			                    	// checks in the private overload.
			                    	onDisplayTooltip();
			                    }
			                });
						} else {
			                activity2.runOnUiThread(new Runnable() {
			                    @Override
			                    public void run() {
			                    	// Tip not wanted: stops any animation and clears the stored
			                    	// activity.
			                    	onDismissTooltip(false);
			                    }
			                });
						}
		            }
		        });
		        threadChkQuickTips.start();
		    }
		}
		private void onDisplayTooltip() {
			if (null != mActivity) {
				// The popup, its text, first frame image and dismiss listener are built once and
				// reused until onRelease.
				if (mQuickTips == null) {		
					final Activity activity = mActivity;
					mQuickTips = new QuickTipPopup(mActivity);
					mQuickTips.setText(activity.getText(com.htc.album.R.string.gallery_tooltip_pinch_to_change));
					// A user dismissal disables the pinch tip through the helper, so later checks
					// return false, and stops the frame loop.
					mQuickTipsDismiss = new OnUserDismissListener() { public void onDismiss() { GalleryQuickTipsHelper.disableQuickTips(mActivity, GalleryQuickTipsHelper.COMPNAME_TIPS_4_PINCH); initiateTipsAnim(false);} };
					mQuickTips.setOnUserDismissListener(mQuickTipsDismiss);
					mQuickTips.setImage(activity.getResources().getDrawable(mTipsDrawables[mTipsDrawableIndex]));
				}
				
				boolean isSupportedScene = false;
				// Checks the settled foreground scene first, then the one being switched to; any
				// exception from the container leaves the tip hidden.
				try {
					isSupportedScene = isSupportedScene(mSunnyContainerView.getForegroundScene());
					if (false == isSupportedScene)
						isSupportedScene = isSupportedScene(mSunnyContainerView.getForegroundSceneInProgress());
				} catch (Exception e) {
				}
				// mQuickTipsShown prevents a second show while the animation is still marked as
				// running.
				if (false == mQuickTipsShown && false == mQuickTips.isShowing() && true == isSupportedScene) {
					mQuickTips.showAtLocation(mAnchorHost, Gravity.CENTER, 0, 0);
					// Starts the frame loop at once; from then on each frame schedules the next.
					initiateTipsAnim(true);
					if (Constants.DEBUG)
						Log.d(TAG, "[HTCAlbum][PinchQuickTips][onDisplayTooltip]:... ");
				}
			}
		}
		@Override
		public void onDismissTooltip(boolean disable) { 
			// disable=true goes through the same listener as a user dismissal, so the tip is
			// turned off for good; false only hides it and stops the animation. When nothing is
			// showing, the animation is still stopped and the activity cleared.
			if (null != mQuickTips && true == mQuickTips.isShowing()) {
				mQuickTips.dismiss();
				if (disable)
					mQuickTipsDismiss.onDismiss();
				else
					initiateTipsAnim(false);
			} else
				initiateTipsAnim(false);
		}
		public void onRelease() {
			// Dismisses first, while the popup and listener are still referenced.
			onDismissTooltip(false);
			mSunnyContainerView = null;
			mAnchorHost = null;
			mIdentifiers.clear();
			mQuickTips = null;
			mQuickTipsDismiss = null;
			// Removes any pending animation message so no frame runs after release.
			initiateTipsAnim(false);
		}
		
		/*private*/
		private boolean isSupportedScene(ISunnyScene scene) {
			// Exact string match against the registered identities; a null scene or an empty list
			// gives false.
			if (null != scene) {
				for (int nIndex=0; mIdentifiers.size()>nIndex; nIndex++) {
					if (scene.sceneIdentity().equals(mIdentifiers.get(nIndex)))
						return true;
				}
			}
			return false;
		}
		private void initiateTipsAnim(boolean shown) {
			// Only true posts a frame; false removes pending frames and drops the activity, which
			// also turns any stray frame into a no-op through the null check in onLoopTipsAnim.
			mQuickTipsShown = shown;
			if (true == shown)
				postMessage(MSG_PINCH_TIPS_ANIM, null, 0);
			else
				removeMessage(MSG_PINCH_TIPS_ANIM);
			
			if (false == shown)
				mActivity = null;
		}
		// ping-pong through the tip frames, holding longer on the first and last frame
		private void onLoopTipsAnim() {
			if (null != mActivity && null != mQuickTips) {
				mQuickTips.setImage(mActivity.getResources().getDrawable(mTipsDrawables[mTipsDrawableIndex]));
				// Worked sequence for three frames: frame 0 for 400 ms, frame 1 for 200, frame 2
				// for 0 and then again for 400 once the direction flips, frame 1 for 200, then
				// frame 0 for 0 and then 400, and so on. The zero-delay step marks each turn, and
				// the clamps keep the index within 0..2.
				int nextFrameInterval = 200;
				if (0 == mTipsToggle) {
					if (0 == mTipsDrawableIndex)
						nextFrameInterval *= 2;
					else if ((mTipsDrawables.length - 1) <= mTipsDrawableIndex) {
						mTipsToggle = 1;
						nextFrameInterval = 0;
					}
					++mTipsDrawableIndex;
					if (mTipsDrawables.length <= mTipsDrawableIndex)
						mTipsDrawableIndex = mTipsDrawables.length - 1;
				} else {
					if ((mTipsDrawables.length - 1) == mTipsDrawableIndex)
						nextFrameInterval *= 2;
					else if (mTipsDrawableIndex <= 0) {
						mTipsToggle = 0;
						nextFrameInterval = 0;
					}
					--mTipsDrawableIndex;
					if (mTipsDrawableIndex <= 0)
						mTipsDrawableIndex = 0;
				}
				// The loop runs until removeMessage or a null activity stops it.
				postMessage(MSG_PINCH_TIPS_ANIM, null, nextFrameInterval);
			}
		}
		/**
		 * Every message is reported as handled; only the animation id does any work.
		 */
		private boolean onMessage(Message message) {
			switch(message.what) {
			case MSG_PINCH_TIPS_ANIM:
				onLoopTipsAnim();
				break;
			}
			return true;
		}
		private void postMessage(int nMessageID, Object object, int delayMillis) {
			if (null != mHandler)
				mHandler.sendMessageDelayed(mHandler.obtainMessage(nMessageID, object), delayMillis);
		}
		private void removeMessage(int nMessageID) {
			if (null != mHandler)
				mHandler.removeMessages(nMessageID);
		}
		
		// -----------------------------------------
		private SunnyContainerView mSunnyContainerView = null;
		private View mAnchorHost = null;
		private ArrayList<String> mIdentifiers = new ArrayList<String>();
		private QuickTipPopup mQuickTips = null;
		private OnUserDismissListener mQuickTipsDismiss = null;
		private boolean mQuickTipsShown = false;
		private int mTipsToggle = 0;
		private int mTipsDrawableIndex = 0;
		private int mTipsDrawables[] = { R.drawable.gallery_pinch_in_01, R.drawable.gallery_pinch_in_02, R.drawable.gallery_pinch_in_03 };
		private Activity mActivity = null;
		/**
		 * Created in the field initialiser with no looper argument, so it is bound to the looper
		 * of the thread that constructs this object, and frames run on that thread.
		 */
		private Handler mHandler = new Handler() { public void handleMessage(Message message) { onMessage(message); }};
	};
	// -----------------------------------------
	// finger-gesture
	// -----------------------------------------
	public static interface IFingerGestureAction {
		/**
		 * Lets a host mark and query whether a finger gesture is under way.
		 */
		public void gestureInAction(boolean inAction);
		public boolean isGestureInAction();
	}
	// -----------------------------------------
	public static interface IFingerGestureCallback {
		/*Native gestures*/
		public boolean onPinch(String sceneId);
		/**
		 * Receives the mode value and the smoothed factor; this class always passes 0 as the
		 * previous factor.
		 */
		public boolean onPinchIn(int mode, float scaleFactor, float prevScaleFactor);
		public boolean onPinchOut(int mode, float scaleFactor, float prevScaleFactor);
		public void onPinchEnd(int mode, PINCH_STATE pinchState, float scaleFactor, float prevScaleFactor); 
		
		/*Non-Native gestures*/
		public void onDoSceneChange(String sceneId); 
	}
	// -----------------------------------------
	public static interface IFingerGestureHost extends 
		IFingerGestureAction,
		IFingerGestureCallback {
		/**
		 * Combines gesture state, the callbacks and access to the host's own manager in one
		 * contract.
		 */
		public ScaleGestureManager gestureReference();
		public boolean followFingerGesture();
	}
	// -----------------------------------------
	// helper data-structures
	// -----------------------------------------
	// smooths the raw scale factor over the last few samples
	private class scaleSampler {
		public scaleSampler() {
			mSamples = new ArrayList<Float>();
			reset();
		}
		
		public void reset() {
			mSamples.clear();
			mScaleFactor = SCALE_FACTOR_NONE;
		}
		/**
		 * Keeps only the newest MAX_SAMPLE_STACK (6) raw factors, dropping the oldest first.
		 */
		public void add(float scaleFactor) {
			if (MAX_SAMPLE_STACK <= mSamples.size())
				mSamples.remove(0);
			mSamples.add(scaleFactor);
		}
		public void calibrate() {
			// The sum starts at the neutral 1.0 and is divided by n+1, so one neutral sample
			// always pulls the average toward 1; with no samples the average is exactly 1.0.
			float summation = 1.f;
			int nSize = mSamples.size();
			for (int nIndex=0; nSize>nIndex; nIndex++)
				summation += mSamples.get(nIndex);
			summation = summation / (nSize + 1);
			summation = Math.min(SCALE_FACTOR_MAX, summation);
			summation = Math.max(SCALE_FACTOR_MIN, summation);
			// Example: after reset (1.0) with one sample of 1.2, the average is (1+1.2)/2 = 1.1,
			// and the result is 1.1*0.4 + 1.0*0.6 = 1.04. Clamping to 0.6..1.8 happens before
			// blending, so the result stays in that range while the previous value does.
			mScaleFactor = (summation * SAMPLER_HISTORY) + (mScaleFactor * SAMPLER_CURREN);
		}
		public float scaleFactor() {
			return mScaleFactor;
		}
		
		private ArrayList<Float> mSamples = null;
		private float mScaleFactor = SCALE_FACTOR_NONE;
	};
	// -----------------------------------------
	// members
	// -----------------------------------------
	private ScaleGestureDetector mScaleGestureDetector = null;
	private IFingerGestureHost mGestureCallback = null;

	private PINCH_STATE mPinchState = PINCH_STATE.UNKNOWN;
	private scaleSampler mScaleSampler = new scaleSampler();
	
	// -----------------------------------------
	// Initialisation
	// -----------------------------------------
	public ScaleGestureManager(Context context, IFingerGestureHost callback) {
        // The detector calls back into this object, and the results go to the host.
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mGestureCallback = callback;
	}
	public void release() {
		// After release, touch updates are ignored and host callbacks are skipped by the null
		// checks.
		mScaleGestureDetector = null;
		mGestureCallback = null;
	}
	
	// -----------------------------------------
	// OnScaleGestureListener-remap...
	// -----------------------------------------
	public void updateTouchEvent(MotionEvent motionEvent) {
		// Must be fed every touch event of the view so the detector can recognise the two-finger
		// gesture.
		if (mScaleGestureDetector != null && null != motionEvent)
			mScaleGestureDetector.onTouchEvent(motionEvent);
	}
	
	// -----------------------------------------
	// OnScaleGestureListener...
	// -----------------------------------------
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		final float fOriginal = detector.getScaleFactor();
		final float scaleFactor = 0.f;
		
        mScaleSampler.add(fOriginal);
		mScaleSampler.calibrate();
		final float g4Test = mScaleSampler.scaleFactor();
		if (Constants.DEBUG)
			Log.d(TAG, "[HTCAlbum][" + "scaleSampler" + "]" + "[onScale]" + "2" + ": " + "g4Test" + ": " + fOriginal + " -> " + g4Test);
		// Below 1 the fingers have closed (pinch in), above 1 they have spread (pinch out);
		// exactly 1 leaves the state unchanged.
		if (SCALE_FACTOR_NONE > g4Test) {
			mPinchState = PINCH_STATE.IN;
			if (null != mGestureCallback)
				mGestureCallback.onPinchIn(SCROLL_HANDLER_MODE_SWITCH_SMALLER, g4Test, scaleFactor);
		} else if (SCALE_FACTOR_NONE < g4Test) {
			mPinchState = PINCH_STATE.OUT;
			if (null != mGestureCallback)
				mGestureCallback.onPinchOut(SCROLL_HANDLER_MODE_SWITCH_LARGER, g4Test, scaleFactor);
		}
		
		// Returning false leaves the event unhandled, so the detector keeps measuring from the
		// span at gesture start, which makes getScaleFactor cumulative over the whole gesture
		// rather than per event.
		return false;
	}
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (Constants.DEBUG)
			Log.d(TAG, "[HTCAlbum][" + TAG + "]" + "[onScaleBegin]" + ":");
		// Each gesture starts its smoothing from the neutral 1.0 and an unknown direction;
		// returning true lets the detector go on to onScale.
		mScaleSampler.reset();
		mPinchState = PINCH_STATE.UNKNOWN;
		return true;
	}
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if (null != mGestureCallback) {
			// Any state other than IN, including UNKNOWN when the smoothed value never left 1.0,
			// is reported with the larger mode.
			if (PINCH_STATE.IN  == mPinchState) {
				final float g4Test = mScaleSampler.scaleFactor();
				final float scaleFactor = 0.f;
				mGestureCallback.onPinchEnd(SCROLL_HANDLER_MODE_SWITCH_SMALLER, mPinchState, g4Test, scaleFactor);
				if (Constants.DEBUG)
					Log.d(TAG, "[HTCAlbum][" + TAG + "]" + "[onScaleEnd]" + ":" + " " + "g4Test" + " " + g4Test);
			} else {
				final float g4Test = mScaleSampler.scaleFactor();
				final float scaleFactor = 0.f;
				mGestureCallback.onPinchEnd(SCROLL_HANDLER_MODE_SWITCH_LARGER, mPinchState, g4Test, scaleFactor);
				if (Constants.DEBUG)
					Log.d(TAG, "[HTCAlbum][" + TAG + "]" + "[onScaleEnd]" + ":" + " " + "g4Test" + " " + g4Test);
			}
		}
	}
	
	// -----------------------------------------
	// constants
	// -----------------------------------------
	private final static int SCROLL_HANDLER_MODE_SEND_GESTURE    = 1;
	/**
	 * Mode values given to the host: 1 for pinch in, 3 for pinch out.
	 */
	private final static int SCROLL_HANDLER_MODE_SWITCH_SMALLER  = SCROLL_HANDLER_MODE_SEND_GESTURE;
	private final static int SCROLL_HANDLER_MODE_SWITCH_LARGER   = SCROLL_HANDLER_MODE_SEND_GESTURE*3;
	
	private static final String TAG = "ScaleGestureManager";
	
	/**
	 * The neutral scale, the clamp range for averaged samples, the sample window size, and the
	 * blend weight given to the new average against the previous value.
	 */
	private final static float       SCALE_FACTOR_NONE         = 1.f;
	private final static float       SCALE_FACTOR_MIN          = 0.6f;
	private final static float       SCALE_FACTOR_MAX          = 1.8f;
	private final static int         MAX_SAMPLE_STACK          = 6;
	private final static float       SAMPLER_HISTORY           = 0.4f;
	private final static float       SAMPLER_CURREN            = 1.f - SAMPLER_HISTORY;
	private final static int MSG_PINCH_TIPS_ANIM = 1000;
}
