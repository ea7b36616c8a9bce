/*
 * SurfaceView that passes each touch to an optional GestureDetector and then claims the event.
 */
package com.htc.zeroediting.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class PreviewSurfaceView extends SurfaceView{
    private GestureDetector mSimpleGestureDetector;
    public PreviewSurfaceView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs, defStyle);

    }
    public PreviewSurfaceView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }
    public PreviewSurfaceView(Context context){
        this(context, null, 0);
    }

    /**
     * Can be called again to replace the detector, or with null so touches get only the default
     * SurfaceView handling.
     */
    public void setGestureListener(GestureDetector gestureDetector) {
        mSimpleGestureDetector = gestureDetector;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Be sure to call the superclass implementation

        if(mSimpleGestureDetector != null)
            mSimpleGestureDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        // Returning true consumes every touch, even with no detector set, so later move and up
        // events of the gesture keep coming here.
        return true;
    }

}
