/*
 * Turns one-finger horizontal swipes into face paging and taps into editor UI toggling. Horizontal
 * scroll distance is summed across scroll events; once it passes a tenth of the screen width the
 * editor UI is closed, the engine steps one face forward or backward, and the sum restarts.
 */
package com.htc.liveretouch.groupretouch;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class OneFingerGestureListener extends GestureDetector.SimpleOnGestureListener 
{
    private int ThresholdX = 0;
    private GroupRetouchEngine mGroupRetouchEngine;
    private GroupRetouchActivity mGroupRetouchActivity;
    /**
     * Running horizontal scroll total; it is reset only after a step, so it carries over between
     * gestures.
     */
    private float mSumX = 0;
    private DisplayMetrics mMetrics;
    private final String TAG = "OneFingerGestureListener";
    
    public OneFingerGestureListener(GroupRetouchActivity activity, GroupRetouchEngine groupRetouchEngine)
    {
        Log.v(TAG, "OneFingerGestureListener");
        mGroupRetouchActivity = activity;
        mGroupRetouchEngine = groupRetouchEngine;
        mMetrics = new DisplayMetrics();
        mGroupRetouchActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        // E.g. a 1080-pixel-wide display gives a 108-pixel threshold.
        ThresholdX = mMetrics.widthPixels/10;
        Log.v(TAG, "ThresholdX :"+ThresholdX);
    }
       
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        Log.v(TAG, "onScroll()");
        if (mGroupRetouchEngine == null)
        {
            Log.v(TAG, "onScroll() - Engine is null.");
            return false;
        }
        // GestureDetector reports distanceX as previous minus current X, so dragging the finger
        // right makes the sum negative.
        mSumX += distanceX;
        if(Math.abs(mSumX) > ThresholdX){
            if (mGroupRetouchActivity != null){
                mGroupRetouchActivity.closeEditorUI();
            }
        }
        
        // A right drag past the threshold steps forward, a left drag backward; with a 108 px
        // threshold a steady 250 px right drag yields about two forward steps.
        if (mSumX < 0){
            if(Math.abs(mSumX) > ThresholdX){
                mGroupRetouchEngine.faceForward();
                mSumX =0;  
            }
            
        } else if (mSumX > 0){
            if(mSumX > ThresholdX) {
                mGroupRetouchEngine.faceBackWard();
                mSumX =0; 
            }
        }
        
        // Every scroll is consumed once the engine exists, even below the threshold.
        return true;
        
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mGroupRetouchActivity != null)
        {
            Log.v(TAG, "onSingleTapConfirmed()");
            mGroupRetouchActivity.changeEditorUIVisibility();
            return true;
        }

        return false;
    }
    
    
    
    

}
