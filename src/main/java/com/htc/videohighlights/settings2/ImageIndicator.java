/*
 * Turns a view's own touch stream into drag events for a single listener. ACTION_DOWN gives a
 * press and each ACTION_MOVE a horizontal delta in screen pixels. Either ACTION_UP or
 * ACTION_CANCEL gives a release. Every event carries the view's id, so one listener can serve
 * several indicators.
 */
package com.htc.videohighlights.settings2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class ImageIndicator extends View {

    public static final String TAG = "ImageIndicator";
    protected Context mContext = null;
    /**
     * Raw screen x of the previous down or move event.
     */
    private float mOriginX = 0;
    private OnIndicatorMoveListener mListener;
    
    public ImageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public ImageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public ImageIndicator(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        mContext = context;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "onTouchEvent(): x=" + event.getX());
        if (mListener != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mOriginX = event.getRawX();
                mListener.onDown(getId());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Raw x keeps the delta free of the view's own movement. Resetting the origin
                // after each move makes every offset relative to the last event: down at 100, then
                // move to 104 gives 4, then move to 101 gives -3.
                mListener.onMove(getId(), event.getRawX() - mOriginX);
                mOriginX = event.getRawX();
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mListener.onUp(getId());
            }
        }
        return true;
    }
    
    public interface OnIndicatorMoveListener {
        public void onMove(int id, float offsetX);
        public void onDown(int id);
        public void onUp(int id);
    }
    
    public void setOnIndicatorMoveListener(OnIndicatorMoveListener lis) {
        mListener = lis;
    }
    
}
