package com.htc.videohighlights.settings2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.htc.zeroediting.R;
import com.htc.zeroediting.util.ThemeColorsUtils;

import java.util.Arrays;

/** 
 * AudioWaveView<br>
 * It is a customized view with built-in gesture detector for full-trimming audio wave form.<br>
 * User can scroll/zoom the wave form and get the suggested segments that marked by gain actions.<br>
 * <br>
 */
class AudioWaveView extends View {
    public static final String TAG = "AudioWaveView";
    /**
     * At the peak of an overscroll bounce the drawn center shifts by width * 0.25 * dataStep
     * indices, a quarter of the view width in pixels.
     */
    private static final float MAX_OVERSCROLL_SCREEN_PERCENTAGE = 0.25f;
    /**
     * 800,000,000 ns is 0.8 s for a segment scroll; an overscroll bounce takes half that, 0.4 s.
     */
    private static final long SCROLL_ANIMATION_DURATION_NS = 800000000;
    private static final long OVERSCROLL_ANIMATION_DURATION_NS = SCROLL_ANIMATION_DURATION_NS/2;
    private static final float MAX_ANIMATION_FRACTION = 1.0f;
    /**
     * Positions 0 to 3 are the slots that getResult fills in the caller's array.
     */
    private static final int RESULT_IDX_START_TIME_MS = 0;
    private static final int RESULT_IDX_END_TIME_MS = 1;
    private static final int RESULT_IDX_TOTAL_TIME_MS = 2;
    private static final int RESULT_IDX_SUGGESTED_SEGMENT = 3;
    /**
     * setSource checks valley data only for sources with at least this many samples when the mode
     * is not 4.
     */
    private static final int MINIMUM_SOURCE_LENGTH = 5;
    private static final double HALF = 0.5;
    public static final int LENGTH_LONG = 60*1000; // 60 seconds
    public static final int LENGTH_MEDIUM = 30*1000; // 30 seconds
    public static final int LENGTH_SHORT = 15*1000; // 15 seconds
    /**
     * setRange widens any activated range shorter than this; with 100 ms frames the minimum is 150
     * indices.
     */
    private static final int SHORTEST_LENGTH_MS = LENGTH_SHORT;
    /**
     * These are the values of mAnimationType. ANIMATION_NONE is only the initial value, and
     * setRangeByValleyIdx picks one of the other two.
     */
    public static final int ANIMATION_NONE = 6000;
    public static final int ANIMATION_SCROLL = 6001;
    public static final int ANIMATION_OVERSCROLL = 6002;
    /**
     * Used both as the divisor that halves width and height and as the pixel spacing between drawn
     * lines. This is why index-to-pixel conversions multiply by it after dividing by the data
     * step.
     */
    private static final int ROUNDUP_PROTECTION = 2;
    private static final int SCROLL_SPEED_FACTOR = 1;
    private static final int OFFSET_UNIT_STEP = 1;
    /**
     * An indicator edge that moves by at most 1 px from the previous frame keeps its old position,
     * which stops rounding jitter.
     */
    private static final int VISUAL_THRESHOLD = 1;
    private static final int DRAW_INTERVAL = ROUNDUP_PROTECTION;
    /**
     * bossPreferedAlignment zooms so the visible span is twice the activated length.
     */
    private static final double ACTIVE_PERCENTAGE = 2.0;
    protected Context mContext;
    
    /**
     * onRangeChanged fires synchronously whenever a range setter changes the range.
     * onIndicatorMoved fires from the next onDraw with the edge pixels, once per pending update.
     */
    public interface OnRangeChangedListener {
        public void onRangeChanged();
        public void onIndicatorMoved(int startX, int endX);
    }
    private OnRangeChangedListener mOnRangeChangedListener;    

    //real ms of each idx of mSourceArray
    private int mLengthPerFrameMs = 1;
    
    //==========================================
    // number of source samples per drawn line, capped at getDefaultDataStep()
    private double mDataStep = 1.0;
    
    //==========================================
    //raw audio/valley data
    protected double[] mSourceArray = null;
    protected int[] mValleyStartArray = null;
    protected int[] mValleyEndArray = null;

    //==========================================
    //screen location data
    protected int mMaxIdx = 0;                  //last index of mSourceArray
    protected int mCenterIdx = 0;            //source index drawn at the horizontal center of the view
    //==========================================
    //center of track data in data index.
    protected int mInitialCenterIdx = 0;

    //==========================================
    //valley/gain data
    private int mGainMode = 4;
    /**
     * Length of the activated range in source indices; together with mRealActivatedFrameCenterIdx
     * it defines both edges.
     */
    private int mActivatedFrameLength = 1; 
    /**
     * Valley segment currently selected in modes 1–3. A drag moves it by one, and getResult
     * reports it as the suggested segment.
     */
    private int mValleyStartIdx = 0;
    
    //==========================================
    //progress
    private int mProgressInMs = 0;

    /**
     * Progress index used by the last onDraw. setProgress compares against it to invalidate only
     * the strip between the old and new progress x.
     */
    private int mCachedProgressIdx = 0;

    //==========================================
    //used for indicating jumping destination 
    private double mRealActivatedFrameCenterIdx = 1.0; 

    //==========================================
    //animation related
    private boolean m_bIsInAnimation = false;
    /**
     * Start time of the running animation. onDraw divides the elapsed nanoseconds by the duration
     * to get its fraction.
     */
    private long mAnimationStartTime_Ns;
    private int mAnimationType = ANIMATION_NONE;
    private boolean m_bIsScrollingToRight = false;
    private AccelerateDecelerateInterpolator mAccDecInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Starting point of a scroll animation. onDraw interpolates from these cached values toward
     * the current mCenterIdx and mDataStep.
     */
    private int cached_mCenterIdx = mCenterIdx;
    private double cached_mDataStep = mDataStep;
    /**
     * Must run before mCenterIdx and mDataStep are changed, otherwise the scroll animation would
     * start from the target and show no movement.
     */
    private void updateCachedParams() {
        cached_mCenterIdx = mCenterIdx;
        cached_mDataStep = mDataStep;
    }
    /**
     * Starts an animation from the values cached earlier. onDraw keeps invalidating itself until
     * the fraction reaches 1.
     */
    private void startAnimationWithCachedParams() {
        mAnimationStartTime_Ns = System.nanoTime();
        m_bIsInAnimation = true;
        invalidate();
    }
    /**
     * Sets the update flag so that the frame after the animation reports the final indicator
     * pixels.
     */
    private void stopAnimationWithCachedParams() {
        m_bIsInAnimation = false;
        m_bIsUpdateNeeded = true;
    }
    
    //==========================================
    //drawing paints
    protected Paint mLinePaint = new Paint();
    protected Paint mFocusPaint = new Paint();
    protected Paint mGreyPaint = new Paint();
    protected Paint mMarginPaint = new Paint();
    protected Paint mValleyPaint = new Paint();
    protected Paint mActivateAreaBackgnd = new Paint();
    protected Paint mGreyAreaBackgnd = new Paint();
    protected Paint mInactivatedPaint = new Paint();
    
    //==========================================
    //other members
    private boolean m_bReadyToDraw = false;
    /**
     * Set by every change to the center, step or range. onDraw clears it and calls
     * onIndicatorMoved once with the current edges.
     */
    private boolean m_bIsUpdateNeeded = false;
    private int mMarginMedium;
    private int mMarginLarge;
    /**
     * Edges from the previous frame, compared against VISUAL_THRESHOLD.
     */
    private int mOldLeft = 0;
    private int mOldRight = 0;
    /**
     * setSource keeps the current center when the same path with the same source length is loaded
     * again.
     */
    private String mAudioPath;
    
    //==========================================
    //Gesture related
    private GestureDetector mGestureDetector;
    private MyGestureListener mGestureListener;
    private ScaleGestureDetector mScaleDetector;
    private ScaleGestureDetector.OnScaleGestureListener mScaleListener;
    /**
     * True between onScaleBegin and onScaleEnd. During a pinch, events go only to the scale
     * detector, so no scroll or double tap fires.
     */
    private boolean m_bStopGesture = false;
    /**
     * Set by onConfigurationChanged and consumed by the next onLayout, when the new width is
     * known.
     */
    private boolean m_bIsResetStepNeeded = false;
    
    private class MyGestureDetector extends GestureDetector {
        public MyGestureDetector(Context context, OnGestureListener listener) {
            super(context, listener);
        }
    }
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Set in onDown and cleared after one segment step, so in modes 1–3 a whole drag moves the
         * range by only one valley segment.
         */
        private boolean m_bInScrolling = false;
        /**
         * Toggles between the zoomed-out whole-track view and the view saved before it.
         */
        private boolean m_bJustDoubleTapped = false;
        private int mOldCenterIdx = 0;
        private double mOldDataStep = 0;
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i(TAG, "onScroll(): distanceX="+distanceX+" distanceY="+distanceY);

            m_bJustDoubleTapped = false;
            if (mGainMode == 4) {
                setOffset(distanceX);
            } else {
                if (m_bInScrolling) {
                    // For example, at segment 3 with distanceX 12 this requests segment 4. Past
                    // the first or last segment, the clamp turns it into an overscroll bounce.
                    setRangeByValleyIdx((distanceX > 0 ? 1 : -1) + mValleyStartIdx, mGainMode);
                    m_bInScrolling = false;
                }
            }
            invalidate();
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (m_bJustDoubleTapped) {
                mCenterIdx = mOldCenterIdx;
                updateDataStep(mOldDataStep);
                m_bJustDoubleTapped = false;
            } else {
                m_bJustDoubleTapped = true;
                mOldCenterIdx = mCenterIdx;
                mOldDataStep = mDataStep;
                mCenterIdx = mMaxIdx / 2;
                updateDataStep(getDefaultDataStep());
            }
            Log.i(TAG, "onDoubleTap(): reset mCenterIdx to "+mCenterIdx);
            m_bIsUpdateNeeded = true;
            invalidate();
            return false;
        }
        @Override
        public boolean onDown(MotionEvent e) {
            m_bInScrolling = true;
            return false;
        }
        public void resetDoubleTapAnchor() {
            m_bJustDoubleTapped = false;
        }
    }
    
    public AudioWaveView(Context context) {
        super(context);
        init(context);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public AudioWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Loads dimensions, sets up the paints, wires the scroll and scale detectors, and loads the
     * indicator drawables and their padding dimensions.
     */
    private void init(Context context) {
        mContext = context;
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // initialize dimensions and paints
        mMarginMedium = mContext.getResources().getDimensionPixelOffset(R.dimen.margin_m);
        mMarginLarge = mContext.getResources().getDimensionPixelOffset(R.dimen.margin_l_2);
        
        mLinePaint.setAntiAlias(false);
        mLinePaint.setStrokeWidth(2.0F);
        mLinePaint.setColor(ThemeColorsUtils.getOverlayColorI(context));
        // Multiplying by gray darkens the theme overlay color used for played lines.
        PorterDuffColorFilter darkColor = 
        		new PorterDuffColorFilter(Color.GRAY, 
        		PorterDuff.Mode.MULTIPLY);
        mLinePaint.setColorFilter(darkColor);

        mFocusPaint.setAntiAlias(false);
        mFocusPaint.setStrokeWidth(4.0f);
        mFocusPaint.setColor(mContext.getResources().getColor(android.R.color.black));
        
        mMarginPaint.setAntiAlias(false);
        mMarginPaint.setStrokeWidth(mContext.getResources().getDimensionPixelOffset(R.dimen.wave_view_stroke_width));
        mMarginPaint.setColor(0xFFbfbfbf);
            
        mInactivatedPaint.setAntiAlias(false);
        mInactivatedPaint.setStrokeWidth(2.0f);
        mInactivatedPaint.setColor(0xFFC5C5C5);

        mValleyPaint.setAntiAlias(false);
        mValleyPaint.setStrokeWidth(4.0f);
        mValleyPaint.setColor(Color.TRANSPARENT);
    
        mGreyPaint.setAntiAlias(false);
        mGreyPaint.setStrokeWidth(2.0f);
        mGreyPaint.setColor(Color.GRAY);
        
        mActivateAreaBackgnd.setAntiAlias(false);
        mActivateAreaBackgnd.setStrokeWidth(2.0f);
        mActivateAreaBackgnd.setColor(0xFFE4E4E4);
        
        mGreyAreaBackgnd.setAntiAlias(false);
        mGreyAreaBackgnd.setStrokeWidth(2.0f);
        mGreyAreaBackgnd.setColor(0xFFFFFFFF);
        
        // Set up gesture detector
        mGestureListener = new MyGestureListener();
        mGestureDetector = new MyGestureDetector(mContext, mGestureListener);
        // Pinch zoom applies only in mode 4; in the other modes onScale returns true and the step
        // is left alone.
        mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // The data step at the start of the pinch, used as the base for every scale update.
            private double mValueBeforeScaling = 1;
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                boolean bRet = true;
                if (mGainMode == 4) {
                    // Spreading the fingers gives a factor above 1 and a smaller step, which zooms
                    // in; for example, a step of 4 with factor 2 becomes 2.
                    updateDataStep(mValueBeforeScaling / detector.getScaleFactor());
                    Log.i(TAG, "onScale(): mDataStep="+mDataStep+" scaleFactor="+detector.getScaleFactor());
                    m_bIsUpdateNeeded = true;
                    invalidate();
                    // keep the scale factor relative to the start of the gesture
                    bRet = false;
                }
                return bRet;
            }
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Blocks the scroll and double-tap detector for the rest of the pinch.
                m_bStopGesture = true;
                mValueBeforeScaling = mDataStep;
                return true;
            }
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                m_bStopGesture = false;
            }
        };
        mScaleDetector = new ScaleGestureDetector(mContext, mScaleListener);
        
        //initiallize indicators
        mLeftDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.data_usage_left_activated);
        mRightDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.data_usage_right_activated);

        BLANK_AREA_HEIGHT = getResources().getDimensionPixelOffset(R.dimen.vsa_listitem_wave_blank_height);
        INDICATOR_PADDING_BOTTOM = getResources().getDimensionPixelOffset(R.dimen.vsa_listitem_wave_indicator_padding_bottom);
        INDICATOR_TOP_BLANKAREA_HEIGHT = getResources().getDimensionPixelOffset(R.dimen.vsa_listitem_wave_indicator_top_transparent_blank);
        INDICATOR_LEFT_BLANKAREA_WIDTH = mContext.getResources().getDimensionPixelOffset(R.dimen.vsa_listitem_wave_indicator_left_transparent_blank);
        INDICATOR_RIGHT_BLANKAREA_WIDTH = mContext.getResources().getDimensionPixelOffset(R.dimen.vsa_listitem_wave_indicator_right_transparent_blank);
    }
    
    /**
     * There is no lower bound, so pinching can zoom in without limit. For example, 10000 samples
     * at width 1000 give a cap of 10000 / 500 = 20.
     */
    private void updateDataStep(double newVal) {
        mDataStep = newVal>getDefaultDataStep() ? getDefaultDataStep() : newVal; // never zoom out beyond the default step
    }
    
    /**
     * Reset the source. It will switch into loading waveform mode.
     */
    public void resetSource() {
        // Drawing stops until the next setSource; the current arrays and indices stay in place.
        m_bReadyToDraw = false;
        invalidate();
    }
    
    public boolean isReady() {
        return m_bReadyToDraw; 
    }

    /**
     * Set data source which is the golden raw data.<br>
     * @param source: Raw data of the original audio.
     * @param valleyStart: Raw data of the valley array. Array of valley start idx in valley frame format. 
     * @param valleyEnd: Raw data of the valley array in valley frame.
     * @param time_per_frame: frame length in time in unit of ms 
     * @param mode: 1 (short) / 2 (medium) / 3 (long) / 4 (custom, free scroll)
     * @param suggestedSegment: suggested valley start index, used when mode is not custom
     * @param audioPath: full path of the audio file
     * @throws IllegalArgumentException if the valley data or frame length is invalid
     */
    public void setSource(double[] source, int[] valleyStart, int[] valleyEnd, int time_per_frame, int mode, int suggestedSegment, String audioPath) {
        // check data validity
        if (source!=null && source.length >= MINIMUM_SOURCE_LENGTH && mode!=4 &&
                (valleyStart==null || valleyStart.length<1 || valleyEnd==null || valleyEnd.length<1 || valleyStart.length!= valleyEnd.length || time_per_frame<=0)) {
            m_bReadyToDraw = false;
            throw (new IllegalArgumentException("invalid source/valley/frame length"));
        }
        m_bReadyToDraw = true;

        // Evaluated before mSourceArray is replaced, so the length is compared with the previous
        // source.
        boolean isTheSameTrack = mAudioPath != null && mAudioPath.equals(audioPath) && mSourceArray.length == source.length;
        
        mSourceArray = source;
        mValleyStartArray = valleyStart;
        mValleyEndArray = valleyEnd;
        mMaxIdx = mSourceArray.length - 1;  // indexing start from 0
        mInitialCenterIdx = mMaxIdx / 2;
        // when re-set new track, center the indicator in the screen
        if (!isTheSameTrack) {
            mCenterIdx = mInitialCenterIdx;
        }
        
        mLengthPerFrameMs = time_per_frame;
        mGestureListener.resetDoubleTapAnchor();
        mProgressInMs = Integer.MAX_VALUE;
        mAudioPath = audioPath;
        

        mGainMode = mode;
        if (mGainMode!=4) {
            // Forcing the animation makes it play even when the suggested segment equals the
            // previous mValleyStartIdx.
            setRangeByValleyIdx(suggestedSegment, mGainMode, true);
        } else {
            // setRange clamps the range and widens it to the minimum length if the track is long
            // enough.
            setRange(0, mMaxIdx, false);
            updateDataStep(getDefaultDataStep());
        }
        
        invalidate();
    }
    
    /**
     * Gives the step at which the whole source fits width / 2 lines. For example, 10000 samples at
     * width 1000 give 20.
     */
    protected double getDefaultDataStep() {
        return m_bReadyToDraw ? ((double)mSourceArray.length/(getWidth()/ROUNDUP_PROTECTION)) : 1;
    }
    
    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        Log.i(TAG, "layout(): mDataStep="+mDataStep);
    }

    /**
     * triggered when mode is custom, which is free scroll
     * @param offset minus offset stands for moving left, plus offset stands for moving right
     */
    public void setOffset(double offset) {
        int width = getWidth();       // make a copy of it to make sure it doesn't change in the middle
        int total_stroke = width/ROUNDUP_PROTECTION;
        double diff = 1.0 * total_stroke*offset/width * mDataStep * OFFSET_UNIT_STEP;
        if (diff > 0) {
            diff = Math.max(diff, OFFSET_UNIT_STEP);
        } else if (diff < 0) {
            diff = Math.min(diff, -OFFSET_UNIT_STEP);
        }
        // The compound assignment truncates the double sum back to int before the clamp to
        // 0..mMaxIdx.
        mCenterIdx += diff;
        mCenterIdx = Math.max(mCenterIdx, 0);   // moving left
        mCenterIdx = Math.min(mCenterIdx, mMaxIdx); // moving right
        Log.i(TAG, "setOffset(): mCenterIdx="+mCenterIdx+" diff="+diff);
        mGestureListener.resetDoubleTapAnchor();
        m_bIsUpdateNeeded = true;
        invalidate();
    }
    
    /**
     * Changes only the mode; the range, center and step stay as they are.
     */
    public void setCustomMode(int mode) {
        mGainMode = mode;
        mGestureListener.resetDoubleTapAnchor();
        m_bIsUpdateNeeded = true;
        invalidate();
    }
    
    public void setRangeByValleyIdx(int valleyIdx, int mode) {
        setRangeByValleyIdx(valleyIdx, mode, false);
    }

    /**
     * Snaps the activated range to one valley segment, centers it, and zooms so it fills the space
     * between the margins. It then notifies the listener and animates from the cached previous
     * view. It does nothing before setSource.
     */
    public void setRangeByValleyIdx(int valleyIdx, int mode, boolean bForceScrollingAnimation) {
        if (m_bReadyToDraw) {
            if (!(mode==1 ||
                    mode==2 ||
                    mode==3)) {
                throw(new IllegalArgumentException("setRangeByValleyIdx(): mode should be short/medium/long!!!"));
            }
            
            // constraint valley index
            int temp_idx = Math.max(valleyIdx, 0);
            temp_idx = Math.min(temp_idx, mValleyStartArray.length-1);
            Log.i(TAG, "setRangeByValleyIdx(): valleyStartIdx="+valleyIdx+" mode="+mode+" temp_idx="+temp_idx);
            // sanity check
            if (!(temp_idx>=0 && temp_idx < mValleyStartArray.length)) {
                throw(new IllegalArgumentException("ValleyIdx out of bound!!!"));
            }
            Log.i(TAG, "setRangeByValleyIdx(): mMaxIdx="+ mMaxIdx+" mValleyStartArray="+Arrays.toString(mValleyStartArray)+" mValleyEndArray="+Arrays.toString(mValleyEndArray));
            if (mValleyEndArray[temp_idx] > mMaxIdx) {
                throw(new IllegalArgumentException("ValleyEnd index out of bound!!!"));
            }
            
            // cache the old values
            updateCachedParams();
            
            // A new segment, or a forced call, scrolls toward it. The direction is right when the
            // new index is greater than the old one.
            if (bForceScrollingAnimation || mValleyStartIdx != temp_idx) {
                m_bIsScrollingToRight =  temp_idx > mValleyStartIdx; // if smaller or equal then scrolling animation is to left
                mValleyStartIdx = temp_idx;
                mAnimationType = ANIMATION_SCROLL;
            } else {
                // The clamp kept the same segment, so the bounce direction comes from the request.
                // At the last segment 9, a request for 10 bounces right; at segment 0, a request
                // for -1 bounces left.
                m_bIsScrollingToRight = valleyIdx > temp_idx;
                //need to do overshoot animation
                mAnimationType = ANIMATION_OVERSCROLL;
            }
            
            // setup data
            mActivatedFrameLength = mValleyEndArray[temp_idx] - mValleyStartArray[temp_idx];
            int endIdx = Math.min(mValleyStartArray[mValleyStartIdx] + mActivatedFrameLength,mMaxIdx);
            // For example, start 100 with length 51 gives end 151, a center of 125.5 and
            // mCenterIdx 125.
            mRealActivatedFrameCenterIdx = (mValleyStartArray[mValleyStartIdx] + endIdx) / 2.0;
            mCenterIdx = (int) mRealActivatedFrameCenterIdx;
            updateDataStep(getDataStep(mActivatedFrameLength));
            Log.i(TAG, "setRangeByValleyIdx(): mValleyStartIdx="+mValleyStartIdx+" mActivatedFrameLength="+mActivatedFrameLength+" mCenterIdx="+mCenterIdx+" mDataStep="+mDataStep);

            mGestureListener.resetDoubleTapAnchor();
            onRangeChanged();
            m_bIsUpdateNeeded = true;
            
            invalidate();
            // The animation starts after the new values are set; onDraw interpolates from the
            // cached values toward them.
            startAnimationWithCachedParams();
        }
    }
    
    /**
     * Set activated indicator accroding to real time in ms
     * @param start
     * @param end
     */
    public void setRangeByRealTimeMs(long start, long end) {
        if (m_bReadyToDraw && end>=0 && start>=0 && end-start>0) {
            int startIdx = (int) (start / mLengthPerFrameMs);
            int endIdx = (int) (end / mLengthPerFrameMs);
            setRange(startIdx, endIdx, false);
        }
    }
    
    /**
     * Set activated indicator according to start/end index
     * @param startIdx
     * @param endIdx
     */
    public void setRange(int startIdx, int endIdx, boolean bPreferRight) {
        if (m_bReadyToDraw) {
            int temp_start = Math.min(startIdx, mMaxIdx);
            temp_start = Math.max(temp_start, 0);
            int temp_end = Math.min(endIdx, mMaxIdx);
            temp_end = Math.max(temp_end, 0);
            //perform sanity check, if the interval is less than normal, extend the interval to meet minimum interval requirement
            if ( (temp_end - temp_start) * mLengthPerFrameMs < SHORTEST_LENGTH_MS) {
                int temp_length = SHORTEST_LENGTH_MS / mLengthPerFrameMs;
                if (bPreferRight) {
                    if (temp_end-temp_length >=0) {
                        temp_start = temp_end-temp_length;
                    } else {
                        temp_start = 0;
                        temp_end = Math.min(temp_start+temp_length, mMaxIdx);
                    }
                } else {
                    if (temp_start+temp_length <= mMaxIdx) {
                        temp_end = temp_start+temp_length;
                    } else {
                        temp_end = mMaxIdx;
                        temp_start = Math.max(temp_end-temp_length, 0);
                    }
                }
            }
            mActivatedFrameLength = temp_end - temp_start;
            mRealActivatedFrameCenterIdx = 1.0*(temp_start+temp_end)/2;
            Log.i(TAG, "setRange(): mActivatedFrameLength="+mActivatedFrameLength+" mCenterIdx="+mCenterIdx+" mDataStep="+mDataStep);
            mGestureListener.resetDoubleTapAnchor();
            onRangeChanged();
            m_bIsUpdateNeeded = true;
            invalidate();
        }
    }

    /**
     * Use to align indicator with boss provided left/right position.
     * @param leftX - left part(included) x-position in pixel(screen free)
     * @param rightX - right part (not included) x-position in pixel(screen free)
     */
    public void setIndicator(int leftX, int rightX, boolean bPreferRight) {
        int width = getWidth();
        int center_x = width/ROUNDUP_PROTECTION;
        int startIdx = (int) (mCenterIdx - (center_x-leftX)/2*mDataStep);
        int endIdx = (int) (mCenterIdx - (center_x-rightX)/2*mDataStep);
        setRange(startIdx, endIdx, bPreferRight);
    }

    /** Set time progress in order to draw different stroke color **/
    public void setProgress(int progress_ms) {
        if (m_bReadyToDraw) {
            mProgressInMs = progress_ms;
            if (mProgressInMs == 0) {
                // if pause then redraw since it always want to re-launch from 0
                invalidate();
            } else {
                int progressIdx = progress_ms / mLengthPerFrameMs;
                int newX = (int) (Math.round(getWidth()*HALF + (progressIdx-mCenterIdx)/mDataStep*ROUNDUP_PROTECTION));
                int oldX = (int)(Math.round(getWidth()*HALF + (mCachedProgressIdx-mCenterIdx)/mDataStep*ROUNDUP_PROTECTION));
                if (newX > oldX) {
                    invalidate(oldX-ROUNDUP_PROTECTION, 0, newX+ROUNDUP_PROTECTION, getHeight());
                } else {
                    invalidate(newX-ROUNDUP_PROTECTION, 0, oldX+ROUNDUP_PROTECTION, getHeight());
                }
            }
        }
    }
    
    /** invalidate progress anyway **/
    private void onRangeChanged() {
        mProgressInMs = Integer.MAX_VALUE;
        if (mOnRangeChangedListener != null) {
            mOnRangeChangedListener.onRangeChanged();
        }
    }
    private void updateIndicatorPosition(int leftX,int rightX) {
        if (mOnRangeChangedListener != null) {
            mOnRangeChangedListener.onIndicatorMoved(leftX,rightX);
        }
    }
        
    public void setonRangeChangedListener(OnRangeChangedListener l) {
        mOnRangeChangedListener = l;
    }
    
    /**
     * Gives the step at which length indices fit the lines between the two margins. For example,
     * width 1000 and margin 20 give (1000 - 40) / 2 = 480 lines, so a length of 960 gives a step
     * of 2.
     */
    protected double getDataStep(int length) {
        return m_bReadyToDraw ? 1.0*length/((getWidth()-mMarginMedium*ROUNDUP_PROTECTION)/ROUNDUP_PROTECTION) : 1.0;
    }
    
    /**
     * These fields are loaded from dimensions in init and position the indicator drawables in
     * drawIndicators.
     */
    private int BLANK_AREA_HEIGHT;
    private int INDICATOR_PADDING_BOTTOM;
    private int INDICATOR_TOP_BLANKAREA_HEIGHT;
    private int INDICATOR_LEFT_BLANKAREA_WIDTH;
    private int INDICATOR_RIGHT_BLANKAREA_WIDTH;
    private NinePatchDrawable mLeftDrawable;

    private NinePatchDrawable mRightDrawable;
    
    @Override 
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int width = getWidth();
        // The blank area below the wave is left for the indicator handles.
        int height = getHeight()-BLANK_AREA_HEIGHT;
        
        int stroke = height/ROUNDUP_PROTECTION;
        float center_y = height/ROUNDUP_PROTECTION;
        float center_x = width/ROUNDUP_PROTECTION;
        // The animation overrides these local copies, so the real target values stay untouched
        // until the animation ends.
        int centerIdx = mCenterIdx;
        int initialCenterIdx = mInitialCenterIdx;
        double dataStep = mDataStep;

        if (m_bIsInAnimation) {
            long currentTime_Ns = System.nanoTime();
            float fraction;
            if (mAnimationType == ANIMATION_OVERSCROLL) {
                fraction = (currentTime_Ns - mAnimationStartTime_Ns) / (1.0f*OVERSCROLL_ANIMATION_DURATION_NS);
            } else {
                fraction = (currentTime_Ns - mAnimationStartTime_Ns) / (1.0f*SCROLL_ANIMATION_DURATION_NS);
            }
            if (fraction < MAX_ANIMATION_FRACTION) {
                fraction = mAccDecInterpolator.getInterpolation(fraction);
                if (mAnimationType == ANIMATION_OVERSCROLL) {
                    // An overscroll goes out and back: past the halfway point the eased fraction
                    // is mirrored, so the largest shift is at the middle. For example, width 1000
                    // and step 4 at fraction 0.5 shift 1000 * 0.25 * 4 * 0.5 = 500 indices.
                    if (fraction > HALF) {
                        fraction = 1.0f - fraction;
                    }
                    if (!m_bIsScrollingToRight) {
                        fraction = -fraction;
                    }
                    centerIdx = (int) (centerIdx + width*MAX_OVERSCROLL_SCREEN_PERCENTAGE*dataStep*fraction);
                } else {
                    // A scroll moves the center and step from the cached values to the targets
                    // along the eased fraction.
                    centerIdx = (int) (cached_mCenterIdx + (mCenterIdx-cached_mCenterIdx)*fraction);
                    dataStep = cached_mDataStep + (mDataStep-cached_mDataStep)*fraction;
                }
            } else {
                // invalidate below still runs once more, so the final frame is drawn with the real
                // values.
                stopAnimationWithCachedParams();
            }
            invalidate();
        }
        
        if (m_bReadyToDraw) {
            // draw background first
            int left = (int) (Math.round(center_x + (mRealActivatedFrameCenterIdx - mActivatedFrameLength*HALF - centerIdx)/dataStep*ROUNDUP_PROTECTION));
            int right = (int) (Math.round(center_x + (mRealActivatedFrameCenterIdx + mActivatedFrameLength*HALF - centerIdx)/dataStep*ROUNDUP_PROTECTION));
            //use abs to compare the previous edge and current edge to tackle with unstable situation when drawing
            left = Math.abs(left - mOldLeft) <= VISUAL_THRESHOLD ? mOldLeft : left;
            right = Math.abs(right - mOldRight) <= VISUAL_THRESHOLD ? mOldRight : right;
            
            // draw white area for whole head, draw highlight area, draw origin line, draw edge
            int start = (int) (Math.round(center_x + (0 - centerIdx)/dataStep*ROUNDUP_PROTECTION));
            int end = (int) (Math.round(center_x + (mMaxIdx - centerIdx)/dataStep*ROUNDUP_PROTECTION));
            canvas.drawRect(0, 0, width, height, mGreyAreaBackgnd);
            canvas.drawRect(left, 0, right, height, mActivateAreaBackgnd);
            canvas.drawLine(start, center_y, end, center_y, mGreyPaint);
            canvas.drawLine(left, center_y, right, center_y, mLinePaint);
            canvas.drawLine(mMarginMedium, 0, mMarginMedium, height, mMarginPaint);
            canvas.drawLine(width-mMarginMedium, 0, width-mMarginMedium, height, mMarginPaint);
            
            // draw waveform
            int progress_idx = mProgressInMs / mLengthPerFrameMs;
            progress_idx = Math.max(0, progress_idx);
            progress_idx = Math.min(mMaxIdx, progress_idx);
            mCachedProgressIdx = progress_idx;
            // The sampling grid is anchored at the initial center. For example, initial 500,
            // center 510 and step 4 give 510 - 2 = 508, on the grid 500, 504, 508, so lines keep
            // the same samples while the view pans.
            double index = centerIdx-(centerIdx-initialCenterIdx)%dataStep;
            // The left half runs from the center column toward x = 0, stepping back one data step
            // per 2 px column.
            for (int x=width/ROUNDUP_PROTECTION,i=(int)index; x>=0 && i>=0; x-=DRAW_INTERVAL) {
                // draw to the left half side from center
                if (i<=mMaxIdx) {
                    float by = (float) (center_y + calculateStroke(i, stroke));
                    float ey = (float) (center_y - calculateStroke(i, stroke));
                    // Lines inside the edges are played or unplayed according to the progress;
                    // lines outside the edges use the inactivated color.
                    if (x >= left && x <= right) {
                        if (i<=progress_idx) {
                            canvas.drawLine(x, by, x, ey, mLinePaint);
                        } else {
                            canvas.drawLine(x, by, x, ey, mGreyPaint);
                        }
                    } else {
                        canvas.drawLine(x, by, x, ey, mInactivatedPaint);
                    }
                    index-=dataStep;
                    i=(int) index;
                }
            }
            index = centerIdx-(centerIdx-initialCenterIdx)%dataStep;
            // The right half starts at the same center column and moves right until the view width
            // or the last index is reached.
            for (int x=width/ROUNDUP_PROTECTION,i=(int)index; x<width && i<=mMaxIdx; x+=DRAW_INTERVAL) {
                if (i>=0) {
                    // draw to the right half side from center
                    float by = (float) (center_y + calculateStroke(i, stroke));
                    float ey = (float) (center_y - calculateStroke(i, stroke));
                    if (x >= left && x <= right) {
                        if (i<=progress_idx) {
                            canvas.drawLine(x, by, x, ey, mLinePaint);
                        } else {
                            canvas.drawLine(x, by, x, ey, mGreyPaint);
                        }
                    } else {
                        canvas.drawLine(x, by, x, ey, mInactivatedPaint);
                    }
                    index+=dataStep;
                    i=(int) index;
                }
            }

            // draw X-axis
            canvas.drawLine(0, height, width, height, mMarginPaint);
            
            // left/right indicators
            drawIndicators(canvas, true, left, width, BLANK_AREA_HEIGHT + height - INDICATOR_PADDING_BOTTOM);
            drawIndicators(canvas, false, right, width, BLANK_AREA_HEIGHT + height - INDICATOR_PADDING_BOTTOM);
            
            mOldRight = right;
            mOldLeft = left;
            // The listener gets the pixel edges once per change, after they have been computed
            // from the current layout.
            if (m_bIsUpdateNeeded) {
                m_bIsUpdateNeeded = false;
                updateIndicatorPosition(left, right);
            }
        }
    }
    
    /**
     * The left indicator normally draws mLeftDrawable extending left of x, and switches to
     * mRightDrawable extending right of x when it comes within mMarginMedium + mMarginLarge of the
     * left side. The right indicator does the reverse near the right side. The blank widths shift
     * each drawable so its visible edge meets x, and the negative top lets the transparent top
     * blank sit above the canvas.
     */
    private void drawIndicators(Canvas canvas, boolean isLeftIndicator, int x, int width, int height) {
        boolean isIndicatorHeadsRight = 
                isLeftIndicator ? (x >= mMarginMedium + mMarginLarge) : (x > width - mMarginMedium - mMarginLarge);
        
        if (isIndicatorHeadsRight) {
            mLeftDrawable.setBounds(
                    INDICATOR_RIGHT_BLANKAREA_WIDTH + x - mLeftDrawable.getIntrinsicWidth(),
                    -INDICATOR_TOP_BLANKAREA_HEIGHT,
                    INDICATOR_RIGHT_BLANKAREA_WIDTH + x,
                    height
                    );
            mLeftDrawable.draw(canvas);
        } else {
            mRightDrawable.setBounds(
                    x - INDICATOR_LEFT_BLANKAREA_WIDTH,
                    -INDICATOR_TOP_BLANKAREA_HEIGHT,
                    x - INDICATOR_LEFT_BLANKAREA_WIDTH + mRightDrawable.getIntrinsicWidth(),
                    height
                    );
            mRightDrawable.draw(canvas);
        }
    }

    /**
     * Gives half the line length; for example, a sample of 0.5 with stroke 100 draws from 50 px
     * below to 50 px above the center.
     */
    private double calculateStroke(int i, int stroke) {
        return mSourceArray[i] * stroke;
    }

    /**
     * This function should only be called after calling setSource(...) function.<br>
     * otherwise nothing is filled and {@code false} is returned
     * 
     * @param result : needs at least 4 elements
     *  [RESULT_IDX_START_TIME_MS]: activated indicator begin in MS 
	 *  [RESULT_IDX_END_TIME_MS]: activated indicator end in MS
	 *  [RESULT_IDX_TOTAL_TIME_MS]: total time in MS 
	 *  [RESULT_IDX_SUGGESTED_SEGMENT]: suggested activated segment guess  
     * @return {@code true} if successful.<br>{@code false} otherwise
     */
    public boolean getResult(long result[]) {
        boolean bRet = true;
        if (m_bReadyToDraw == true && result!=null && result.length>=4) {
            result[RESULT_IDX_TOTAL_TIME_MS] = (mMaxIdx+1)*mLengthPerFrameMs;
            result[RESULT_IDX_SUGGESTED_SEGMENT] = mValleyStartIdx;
            if (mGainMode>= 1 &&
                    mGainMode<= 3) {
                result[RESULT_IDX_START_TIME_MS] = mValleyStartArray[mValleyStartIdx] * mLengthPerFrameMs;
                result[RESULT_IDX_END_TIME_MS] = (mValleyStartArray[mValleyStartIdx] + mActivatedFrameLength) * mLengthPerFrameMs;
            } else {
                long tmpX = Math.round(mRealActivatedFrameCenterIdx - mActivatedFrameLength*HALF);
                long tmpY = Math.round(mRealActivatedFrameCenterIdx + mActivatedFrameLength*HALF);
                result[RESULT_IDX_START_TIME_MS] = tmpX  * mLengthPerFrameMs;
                result[RESULT_IDX_END_TIME_MS] = tmpY    * mLengthPerFrameMs;
            }
        } else {
            bRet = false;
        }
        return bRet;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "onTouchEvent(): x="+event.getX());
        mScaleDetector.onTouchEvent(event);
        if (!m_bStopGesture) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }
    
    @Override
    public void onLayout (boolean changed, int left, int top, int right, int bottom) {
        if (m_bIsResetStepNeeded) {
            m_bIsResetStepNeeded = false;
            mCenterIdx = (int) mRealActivatedFrameCenterIdx;
            updateDataStep(getDataStep(mActivatedFrameLength));
            m_bIsUpdateNeeded = true;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        m_bIsResetStepNeeded = true;
    }

    /**
     * This function will align the trimming activated indicator to player's preferred place. 
     */
    public void bossPreferedAlignment() {
        int intendedFrameLength = (int) (mActivatedFrameLength*ACTIVE_PERCENTAGE);
        updateDataStep(getDataStep(intendedFrameLength));
        double startIdx = mRealActivatedFrameCenterIdx - mActivatedFrameLength*HALF;
        double center = Math.max(startIdx + (getWidth()*HALF - mMarginMedium)/ROUNDUP_PROTECTION*mDataStep, 0);
        mCenterIdx = (int) Math.min(center, mMaxIdx);
        m_bIsUpdateNeeded = true;
        invalidate();
    }
}
