/*
 * Draws a trimmed range on a seek bar that ignores touch, using the same 0 to 10000 scale as its
 * max. Two layers of the progress drawable are each wrapped in a pair of clip drawables: a
 * right-gravity clip around a left-gravity one. Setting the outer level to 10000 minus the start
 * mark and the inner level to the end mark leaves only the span between the marks visible.
 * onSizeChanged takes the real width, fills in unset marks and sizes the drawables, and every
 * onDraw reports the marks and width to the seek listener so the thumbs follow.
 */
package com.htc.photoenhancer.gif;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;

import com.htc.lib1.cc.widget.HtcSeekBar;
import com.htc.photoenhancer.R;

public class TrimmerProgressBar extends HtcSeekBar {

    private OnSeekThumbsListener mSeekListener;

    /**
     * Width in pixels used for progress-to-pixel conversion; it starts from a dimension resource
     * and is replaced by the view width in onSizeChanged.
     */
    private int mAvailable = 0;

    /**
     * -1 means not yet set; onSizeChanged replaces it with 0 for the start and with the max for
     * the end.
     */
    private int mMarkInPos = -1;
    private int mMarkOutPos = -1;
    private int mCurrentPos = -1;

    // mark In
    private ClipDrawable mStartCurrentPlayProgress;
    private ClipDrawable mStartTrimmedProgress;

    // mark Out
    private ClipDrawable mEndCurrentPlayProgress;
    private ClipDrawable mEndTrimmedProgress;
    
    private Drawable mBackgroundProgress;
    
    public TrimmerProgressBar(Context context) {
        this(context, null);
    }

    public TrimmerProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.htcSeekBarStyle);
    }

    /**
     * Requires the progress drawable to be a LayerDrawable whose second and third layers are
     * ClipDrawables, otherwise the casts fail.
     */
    public TrimmerProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDisplayMode(1);
        
        Log.i("TrimmerProgressBar", "ProgressBar created");

        setMax(10000);
        Resources r = getResources();
        LayerDrawable progressDrawable = (LayerDrawable) getProgressDrawable();

        initProgressDrawables(progressDrawable, r);
        mAvailable = (int) r.getDimension(R.dimen.enhancer_gif_trim_bar_progress_width);

        setShowPlayedProgress(true);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }


    public void setOnSeekListener(OnSeekThumbsListener listener) {
        mSeekListener = listener;

    }

    /**
     * Return the current avail width
     * 
     * @return the available width in pixels
     */
    public int getProgressBarWidth() {
        return mAvailable;
    }

    /**
     * Example: start 2500 and end 8000 make the outer clip keep the right 7500 of 10000 and the
     * inner clip keep the left 8000, so 25% to 80% of the width shows.
     */
    public void updateTrimmedArea(int startPos, int endPos) {
        mMarkInPos = startPos;
        mMarkOutPos = endPos;

        mStartTrimmedProgress.setLevel(10000 - startPos);
        mEndTrimmedProgress.setLevel(endPos);

        setCurrentProgressPos(mMarkInPos, mMarkOutPos);
    }

    public void setCurrentProgressPos(int startMarkProgress, int endMarkProgress) {
        // Gives the played-progress pair the same range as the trimmed pair.
        mStartCurrentPlayProgress.setLevel(10000 - startMarkProgress);
        mEndCurrentPlayProgress.setLevel(endMarkProgress);
        mCurrentPos = endMarkProgress;
        Log.d("TrimmerProgressBar", "startMaxPos " + startMarkProgress);
        Log.d("TrimmerProgressBar", "endMaxPos " + endMarkProgress);

        postInvalidate();
    }

    public void setShowPlayedProgress(boolean value) {
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.i("TrimmerProgressBar", "onSizeChanged()");
        // The stored marks are reapplied after a resize, so the drawables and, through onDraw, the
        // thumbs are laid out for the new width.
        super.onSizeChanged(w, h, oldw, oldh);
        mAvailable = getWidth();

        Log.d("TrimmerProgressBar", "width mAvailable " + mAvailable +":"+ w +":"+ oldw);
        if (mMarkInPos == -1)
            mMarkInPos = 0;

        if (mMarkOutPos == -1)
            mMarkOutPos = getMax();

        Log.d("TrimmerProgressBar", "mMarkInPos " + mMarkInPos);
        Log.d("TrimmerProgressBar", "mMarkOutPos " + mMarkOutPos);
        updateTrimmedArea(mMarkInPos, mMarkOutPos);
        setBackgroundProgressPos(0, getMax());

        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Skips the base class drawing; each start-side clip wraps its end-side clip, so drawing
        // it draws the pair.
        if (mBackgroundProgress != null) {
            mBackgroundProgress.draw(canvas);
        }

        if (mStartTrimmedProgress != null) {
            mStartTrimmedProgress.draw(canvas);
        }

        if (mStartCurrentPlayProgress != null) {
            mStartCurrentPlayProgress.draw(canvas);
            if (mSeekListener != null) {
                // Runs on every draw, so the thumbs are realigned whenever the bar redraws.
                mSeekListener.onSetProgress(mMarkInPos, mMarkOutPos, mAvailable);
            }
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measured minimums are at least the background's intrinsic height, or the suggested
        // minimums when there is no background.
        Drawable dw = mBackgroundProgress;

        int dwH;

        if (dw == null) {
            dwH = 0;
        } else {
            dwH = dw.getIntrinsicHeight();
        }

        int minWidth = Math.max(getSuggestedMinimumWidth(), Math.min(dwH, dwH));
        int minHeight = Math.max(getSuggestedMinimumHeight(), Math.min(dwH, dwH));
        minHeight = Math.max(dwH, minHeight);

        setMeasuredDimension(resolveSize(minWidth, widthMeasureSpec), resolveSize(minHeight, heightMeasureSpec));
    }

    private void initProgressDrawables(LayerDrawable progressDrawable, Resources r) {
        // Layer 0 is the background at full level. Layers 1 and 2 give the trimmed and played
        // ranges, whose levels start as an empty range until updateTrimmedArea runs.
        mBackgroundProgress = progressDrawable.getDrawable(0);
        mBackgroundProgress.setLevel(10000);

        ClipDrawable tmpDr = (ClipDrawable) progressDrawable.getDrawable(1);
        mEndTrimmedProgress = new ClipDrawable(tmpDr, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        mEndTrimmedProgress.setLevel(0);
        mStartTrimmedProgress = new ClipDrawable(mEndTrimmedProgress, Gravity.RIGHT, ClipDrawable.HORIZONTAL);
        mStartTrimmedProgress.setLevel(10000);

        tmpDr = (ClipDrawable) progressDrawable.getDrawable(2);
        mEndCurrentPlayProgress = new ClipDrawable(tmpDr, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        mEndCurrentPlayProgress.setLevel(0);
        mStartCurrentPlayProgress = new ClipDrawable(mEndCurrentPlayProgress, Gravity.RIGHT, ClipDrawable.HORIZONTAL);
        mStartCurrentPlayProgress.setLevel(10000);
    }

    private void setBackgroundProgressPos(long startPos, long endPos) {

        // Spans each drawable across the full view width, keeping the top and bottom of its
        // matching background, secondary progress or progress layer.
        int w = getWidth();
        Log.d("TrimmerProgressBar", "setBackgroundProgressPos: w = " + w);
        LayerDrawable ld = (LayerDrawable) getProgressDrawable();

        Drawable d = ld.findDrawableByLayerId(android.R.id.background);
        Rect r = d.getBounds();
        mBackgroundProgress.setBounds(0, r.top, w, r.bottom);

        r = ld.findDrawableByLayerId(android.R.id.secondaryProgress).getBounds();
        mEndTrimmedProgress.setBounds(0, r.top, w, r.bottom);
        mStartTrimmedProgress.setBounds(0, r.top, w, r.bottom);

        r = ld.findDrawableByLayerId(android.R.id.progress).getBounds();
        mEndCurrentPlayProgress.setBounds(0, r.top, w, r.bottom);
        mStartCurrentPlayProgress.setBounds(0, r.top, w, r.bottom);
        postInvalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        Log.d("TrimmerProgressBar", "onFinishInflate "+ getWidth() +":"+ mAvailable);
        
    }
    
}
