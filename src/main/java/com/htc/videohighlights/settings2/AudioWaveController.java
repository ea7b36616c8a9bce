/*
 * Hosts a waveform view, two draggable indicator views and a loading panel, all found by id once
 * inflation finishes. Drag events from the indicators come in through onDown, onMove and onUp.
 * onMove turns them into centre positions for the waveform view. The waveform view reports back
 * through onIndicatorMoved, which positions the indicators, and through onRangeChanged. Both
 * reports are forwarded to an optional WaveControllerCallback, which also gets mostly vertical
 * scrolls. Most public methods quietly do nothing until the waveform view has been found.
 */
package com.htc.videohighlights.settings2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.htc.zeroediting.R;

class AudioWaveController extends RelativeLayout implements
                                                AudioWaveView.OnRangeChangedListener,
                                                ImageIndicator.OnIndicatorMoveListener {

    public static final String TAG = "AudioWaveController";
    private Context mContext = null;
    private MyGestureListener mGestureListener;
    private GestureDetector mGestureDetector;
    
    private AudioWaveView mAudioView = null;
    private ImageIndicator mLeftIndicator = null;
    private ImageIndicator mRightIndicator = null;
    private LinearLayout mLoadingIndicator = null;
    /**
     * Slot indices for the long array passed to getResult; SIZEOF_RESULT is the array length that
     * covers all four slots.
     */
    public static final int RESULT_IDX_START_TIME_MS = 0;
    public static final int RESULT_IDX_END_TIME_MS = 1;
    public static final int RESULT_IDX_TOTAL_TIME_MS = 2;
    public static final int RESULT_IDX_SUGGESTED_SEGMENT = 3;
    public static final int SIZEOF_RESULT = 4;
    /**
     * Pixel width of an indicator, read once in init; half of it converts between an indicator's
     * left margin and its centre x.
     */
    private int INDICATOR_WIDTH;
    private WaveControllerCallback mWaveControllerCallback;
    /**
     * Set to true only by onMove, on the first drag step; nothing in this class clears it again.
     */
    private boolean m_bIsAudioCustomedByUser = false;
    
    public AudioWaveController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public AudioWaveController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public AudioWaveController(Context context) {
        super(context);
        init(context);
    }
        
    private void init(Context context) {
        mContext = context;
        mGestureListener = new MyGestureListener();
        mGestureDetector = new GestureDetector(context, mGestureListener);
        INDICATOR_WIDTH = mContext.getResources().getDimensionPixelOffset(R.dimen.vsa_listitem_wave_fakeindicator_width);
    }
    
    /**
     * The listeners are wired only when all three views were found; otherwise it returns early,
     * and drags and range changes are never forwarded. bringToFront puts the indicators above the
     * waveform, so they draw on top and get touches before it.
     */
    private void buildAudioWaveController() {
        if (mAudioView == null || mLeftIndicator == null || mRightIndicator == null) {
            return;
        }
        mLeftIndicator.setOnIndicatorMoveListener(this);
        mRightIndicator.setOnIndicatorMoveListener(this);
        mLeftIndicator.bringToFront();
        mRightIndicator.bringToFront();
        mAudioView.setonRangeChangedListener(this);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each lookup leaves its field null when the inflated layout has no view with that id.
        mAudioView = (AudioWaveView)findViewById(R.id.audioWaveView);
        mLeftIndicator = (ImageIndicator)findViewById(R.id.left_indicator);
        mRightIndicator = (ImageIndicator)findViewById(R.id.right_indicator);
        mLoadingIndicator = (LinearLayout)findViewById(R.id.loading_indicator);
        buildAudioWaveController();
    }
    
    /**
     * Mode 4 shows both indicators and any other mode hides them with GONE. Both branches read the
     * same height dimension, which is used as both the minimum height and the layout-param height.
     * The view must already have layout params, because getLayoutParams is read without a null
     * check.
     */
    private void refreshMode(int mode) {
        int minHeight = 0;
        if (mode == 4) {
            if (mRightIndicator != null)
                mRightIndicator.setVisibility(View.VISIBLE);
            if (mLeftIndicator != null) 
                mLeftIndicator.setVisibility(View.VISIBLE);
            minHeight = (int)mContext.getResources().getDimension(R.dimen.vsa_listitem_wave_height);
        } else {
            if (mRightIndicator != null)
                mRightIndicator.setVisibility(View.GONE);
            if (mLeftIndicator != null) 
                mLeftIndicator.setVisibility(View.GONE);
            minHeight = 
                (int)mContext.getResources().getDimension(R.dimen.vsa_listitem_wave_height);
        }
        setMinimumHeight(minHeight);
        ViewGroup.LayoutParams myParam = getLayoutParams();
        myParam.height = minHeight;
        setLayoutParams(myParam);
        requestLayout();
    }
    
    public void setCustomMode() {
        if (mAudioView != null) {
            refreshMode(4);
            mAudioView.setCustomMode(4);
        }
    }
    
    /**
     * Returns false and leaves the array untouched when no waveform view was inflated; otherwise
     * the waveform view's answer is returned.
     */
    public boolean getResult(long[] resultArray) {
        if (mAudioView != null) {
            return mAudioView.getResult(resultArray);
        }
        return false;
    }
    
    /**
     * The loading panel stays visible until the next setSource hides it.
     */
    public void resetSource() {
        if (mAudioView != null)
            mAudioView.resetSource();
        if (mLoadingIndicator != null)
            mLoadingIndicator.setVisibility(View.VISIBLE);
    }
    
    public void setSource(double[] waveform, int[] valleyStart, int[] valleyEnd, int timeMsPerFrame, int mode, long suggestedSegment, String audioPath) {
        if (mAudioView != null)
            mAudioView.setSource(waveform, valleyStart, valleyEnd, timeMsPerFrame, mode, (int) suggestedSegment, audioPath);
        // refreshMode runs even when the waveform view is missing, so indicator visibility and
        // height still follow the mode.
        refreshMode(mode);
        mLoadingIndicator.setVisibility(View.GONE);
    }
    
    public void setRangeByRealTimeMs(long start, long end) {
        if (mAudioView != null)
            mAudioView.setRangeByRealTimeMs(start, end);
    }
    
    public void setRangeByValleyIdx(int index, int mode) {
        if (mAudioView != null) {
            // Visibility and height are set before the waveform view gets the new range and mode.
            refreshMode(mode); 
            mAudioView.setRangeByValleyIdx(index, mode);
        }
    }
    
    public void setProgress(int progress_ms) {
        if (mAudioView != null)
            mAudioView.setProgress(progress_ms);
    }

    /**
     * On ACTION_DOWN, parents are asked not to intercept, so a drag stays inside this view rather
     * than scrolling an enclosing container; ACTION_UP gives that back. The gesture detector sees
     * every event before the children do, but its return value is ignored, so it only observes.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            requestDisallowInterceptTouchEvent(true);
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            requestDisallowInterceptTouchEvent(false) ;
        }   
        mGestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * A scroll is reported only when vertical movement is more than twice the horizontal. For
     * example, distanceY 10 with distanceX 4 gives 10 > 8 and is reported, but distanceX 6 gives
     * 10 > 12 and is not. It returns false so the scroll is never consumed, and passes the raw
     * screen y.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mWaveControllerCallback != null) {
                if (Math.abs(distanceY) > 2 * Math.abs(distanceX))
                    mWaveControllerCallback.onVerticalScroll((int)(e2.getRawY()));
            }
            return false;
        }
    }

    public interface WaveControllerCallback {
        public void onResultChangeBegin(boolean isRightIndicator);
        public void onResultChanged();
        public void onResultChangeComplete(boolean isRightIndicator);
        public void onVerticalScroll(int currentPosition);
    }
    
    public void setWaveControllerCallback(WaveControllerCallback listener) {
        mWaveControllerCallback = listener;
    }
    
    @Override
    public void onRangeChanged() {
        if (mWaveControllerCallback != null) {
            mWaveControllerCallback.onResultChanged();
        }
    }
    
    /**
     * Receives centre x positions and turns them into left margins by subtracting half the
     * indicator width. For example, with INDICATOR_WIDTH 20 a centre of 150 becomes leftMargin
     * 140. The relayout is posted, so it runs on a later pass of the message loop rather than
     * inside this callback.
     */
    @Override
    public void onIndicatorMoved(int leftMargin, int rightMargin) {
        
        if (mLeftIndicator == null || mRightIndicator == null)
            return;
        RelativeLayout.LayoutParams leftLP = 
            (RelativeLayout.LayoutParams)mLeftIndicator.getLayoutParams();
        RelativeLayout.LayoutParams rightLP = 
            (RelativeLayout.LayoutParams)mRightIndicator.getLayoutParams();
                                        
        leftLP.leftMargin = leftMargin - INDICATOR_WIDTH / 2;
        rightLP.leftMargin = rightMargin - INDICATOR_WIDTH / 2;
        mLeftIndicator.setLayoutParams(leftLP);
        mRightIndicator.setLayoutParams(rightLP);
        post(new Runnable(){
            @Override
            public void run() {
                requestLayout();
                                
            }
                                    
        });
    }
    
    public boolean isAudioCustomed(){
        return m_bIsAudioCustomedByUser;
    }

    /**
     * Rebuilds both centres from the current margins, adds the drag delta to the moving one only,
     * and tells the waveform view which one moved through the boolean (true for right). For
     * example, left margin 140 with width 20 gives centre 150, and an offset of 5 sends 155. No
     * layout params change here; the indicators move only when onIndicatorMoved is called.
     */
    @Override
    public void onMove(int id, float offsetX) {
        m_bIsAudioCustomedByUser = true;
        RelativeLayout.LayoutParams leftLP = 
            (RelativeLayout.LayoutParams)mLeftIndicator.getLayoutParams();
        RelativeLayout.LayoutParams rightLP = 
            (RelativeLayout.LayoutParams)mRightIndicator.getLayoutParams();
        
        // Margins point at the indicator centres
        int calibratedLeftMargin = leftLP.leftMargin + INDICATOR_WIDTH / 2;
        int calibratedRightMargin = rightLP.leftMargin + INDICATOR_WIDTH / 2;
        if (id == R.id.left_indicator) {
            mAudioView.setIndicator((int)offsetX + calibratedLeftMargin,
                        calibratedRightMargin, false);
        } else if (id == R.id.right_indicator) {
            mAudioView.setIndicator(calibratedLeftMargin,
                (int)offsetX + calibratedRightMargin, true);
        }
    }

    /**
     * The begin and complete callbacks fire only when the waveform view reports ready; the boolean
     * says whether the right indicator was touched.
     */
    @Override
    public void onDown(int id) {
            if (mWaveControllerCallback != null){
                    if(mAudioView != null && mAudioView.isReady()){
                            mWaveControllerCallback.onResultChangeBegin(id == R.id.right_indicator);
                    }
            }
    }

    @Override
    public void onUp(int id) {
            if (mWaveControllerCallback != null){
                    if(mAudioView != null && mAudioView.isReady()){
                            mWaveControllerCallback.onResultChangeComplete(id == R.id.right_indicator);
                    }
            }
    }

    public void bossPreferedAlignment() {
        if (mAudioView != null)
            mAudioView.bossPreferedAlignment();
    }
    
}
