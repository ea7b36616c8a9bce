/*
 * Provides a full-screen empty-state view that is inserted beneath a container's other children to
 * show an error text, and lets a pinch started over it reach the screen's ScaleGestureManager.
 * Call attachTo before touches arrive, because it finds the gesture manager through the parent's
 * fragment. Without a manager, or with pinch disabled, touch handling is left to HtcEmptyView.
 * onInterceptTouchEvent and onTouchEvent share the multi-finger flag.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.lib1.cc.widget.HtcEmptyView;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;

public class ErrorViewManager extends HtcEmptyView {
    private RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    private ViewGroup mRootView = null;
    /**
     * Compared with getActionMasked values: 0, 1 and 5 equal MotionEvent ACTION_DOWN, ACTION_UP
     * and ACTION_POINTER_DOWN.
     */
    private static int ME_FINGER_DOWN = 0;
    private static int ME_FINGER_UP = 1;
    private static int ME_MULTI_FINGER_DOWN = 5;
    protected ScaleGestureManager mScaleGestureManager = null;
    /**
     * Last masked action seen by each handler, so a run of identical actions, such as moves, is
     * evaluated only once.
     */
    private int mTouchEventOld = -1;
    private int mTouchEventInterceptOld = -1;
    private boolean mIsMultiFingerMode = false;

    public ErrorViewManager(Context context) {
        super(context);

    }

    public void initialize(Activity activity) {
        setId(ErrorViewManager.class.hashCode());
        setMode(0);
    }

    public void onDestroy() {
        mRootView = null;
        mScaleGestureManager = null;
    }

    /**
     * Adds the view at index 0, below every other child, only if it has no parent yet; repeated
     * calls update mRootView and redo the gesture manager lookup.
     */
    public void attachTo(ViewGroup parent) {
        mRootView = parent;

        if (getParent() == null) {
            mRootView.addView(this, 0, mParams);
        }
        if(parent instanceof ISceneDisplayControl){
            Fragment frg = ((ISceneDisplayControl)parent).mfragmentReference();
            if(frg instanceof ScaleGestureManager.IFingerGestureHost){
                mScaleGestureManager = ((ScaleGestureManager.IFingerGestureHost)frg).gestureReference();
            }
        }
        setBackgroundResource(R.drawable.gallery_app_background);
    }

    /**
     * mRootView stays set, and the removed view has no parent, so a later attachTo adds it again.
     */
    public void detach() {
        if (mRootView != null) {
            mRootView.removeView(this);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setErrorText(Context context, int nResID) {
        setText(context.getResources().getString(nResID));
    }

    /**
     * Asks every ancestor not to intercept the rest of the current gesture, so a parent does not
     * take over a pinch.
     */
    private void disableTabSwitch() {
        ViewParent VP = getParent();
        if (VP != null) {
            VP.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (CustFeatureItem.enablePinchGesture()) {
            if (mScaleGestureManager != null) {
                mScaleGestureManager.updateTouchEvent(event);
                int currentEvent = event.getActionMasked();
                boolean bCanOpenList = false;

                // ACTION_POINTER_DOWN starts multi-finger mode and ACTION_UP ends it. When the
                // gesture being ended was multi-finger, its up event is consumed here instead of
                // reaching HtcEmptyView.
                if (mTouchEventOld != currentEvent) {
                    mTouchEventOld = currentEvent;
                    if (ME_MULTI_FINGER_DOWN == mTouchEventOld) {
                        mIsMultiFingerMode = true;
                    } else if (ME_FINGER_UP == mTouchEventOld) {
                        if (true == mIsMultiFingerMode) {
                            bCanOpenList = true;
                        }
                        mIsMultiFingerMode = false;
                    }
                }
                if (mIsMultiFingerMode) {
                    disableTabSwitch();
                } else if (!bCanOpenList) {
                    return super.onTouchEvent(event);

                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (CustFeatureItem.enablePinchGesture()) {
            if (mScaleGestureManager != null) {
                int currentEvent = event.getActionMasked();
                if (mTouchEventInterceptOld != currentEvent) {

                    // Multi-finger mode starts only when a second finger lands right after the
                    // first down seen here; any other change of action clears the flag that
                    // onTouchEvent also reads.
                    if (ME_FINGER_DOWN == mTouchEventInterceptOld && ME_MULTI_FINGER_DOWN == currentEvent) {
                        mIsMultiFingerMode = true;
                    } else {
                        mIsMultiFingerMode = false;
                    }
                    mTouchEventInterceptOld = currentEvent;
                }
                if (mIsMultiFingerMode) {
                    disableTabSwitch();

                } else {
                    return super.onInterceptTouchEvent(event);
                }
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
