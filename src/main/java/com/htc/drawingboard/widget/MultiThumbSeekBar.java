/*
 * Extends SeekBar so one thumb drawable can show several thumbs on the same track. Only the active
 * thumb is the real SeekBar progress. Each other thumb keeps its progress and pixel bounds in a
 * ThumbDesc, and onDraw paints it by briefly borrowing the shared drawable. A touch-down saves the
 * active progress, then makes the nearest thumb active by swapping its stored progress into the
 * bar. Bounds are recorded by setting the progress to each thumb's value and copying the drawable
 * bounds that SeekBar computes. This happens for the defaults on first draw and again whenever the
 * size changes.
 */
package com.htc.drawingboard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class MultiThumbSeekBar extends SeekBar {

    /**
     * Per-thumb state for thumbs that are not active: the last progress and the drawable bounds
     * recorded at that progress.
     */
    private class ThumbDesc {
        private int mProgress = 0;
        private Rect mBound = new Rect();
    }

    private ThumbDesc[] mThumbDescs;

    private int mThumbCount = 1;
    private int mActiveThumb = 0;
    /**
     * Initial values wait here until the first multi-thumb draw, when the view has a size and
     * their bounds can be measured; the array must be no longer than the thumb count.
     */
    private int[] mDefaultValues = null;

    public MultiThumbSeekBar(Context context) {
        super(context);
    }

    public MultiThumbSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MultiThumbSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initThumbs(int thumbCount, int[] defaults) {
        if (thumbCount > 0) {
            mThumbCount = thumbCount;
            mThumbDescs = null;
            mActiveThumb = 0;
            // A count of 1 leaves mThumbDescs null, and every multi-thumb path checks the count
            // first, so the bar then behaves as a plain SeekBar; a count of 0 or less changes
            // nothing.
            if (thumbCount > 1) {
                mThumbDescs = new ThumbDesc[thumbCount];
                mDefaultValues = defaults;
                for (int i = 0; i < mThumbDescs.length; i++) {
                    mThumbDescs[i] = new ThumbDesc();
                }
            }
        }
    }

    public int getActiveThumbIndex() {
        return mActiveThumb;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mThumbCount > 1) {

            // Bounds for the defaults can only be measured once layout has given the bar a width,
            // so they are applied on the first draw.
            checkToAssignDefaultValues();

            Drawable thumb = getThumb();
            if (thumb != null) {
                // The active thumb's bounds are saved so they can be put back after the drawable
                // is reused for the other thumbs.
                Rect activeBound = thumb.copyBounds();
                canvas.save();
                // Shifts the canvas by padding minus the thumb offset, so the recorded bounds are
                // drawn in the same place as the bar's own thumb.
                canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());

                for (int i = 0; i < mThumbDescs.length; i++) {
                    if (i != mActiveThumb) {
                        thumb.setBounds(mThumbDescs[i].mBound);
                        thumb.draw(canvas);
                    }
                }

                canvas.restore();
                thumb.setBounds(activeBound);
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (mThumbCount > 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
            // The current progress is saved before switching, so the thumb being left keeps the
            // spot where it was dragged.
            mThumbDescs[mActiveThumb].mProgress = getProgress();
            setActiveThumb(findNearestThumb((int) event.getX()));
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mThumbDescs != null)
            updateBounds();
    }

    private void checkToAssignDefaultValues() {
        if (mDefaultValues != null) {
            for (int i = 0; i < mDefaultValues.length; i++) {
                mThumbDescs[i].mProgress = mDefaultValues[i];
                if (i != mActiveThumb) {
                    setProgress(mDefaultValues[i]);
                    // Setting the progress makes SeekBar reposition the thumb drawable, and
                    // copying its bounds then records where this thumb belongs.
                    getThumb().copyBounds(mThumbDescs[i].mBound);
                }
            }

            // Restore the progress and bound for the active thumb
            setProgress(mThumbDescs[mActiveThumb].mProgress);

            // Clearing the defaults means they are applied only once; later draws keep each
            // thumb's own progress.
            mDefaultValues = null;
        }
    }

    private void setActiveThumb(int nextThumb) {

        if (mActiveThumb != nextThumb) {
            // Record the bound of current active thumb
            mThumbDescs[mActiveThumb].mProgress = getProgress();
            getThumb().copyBounds(mThumbDescs[mActiveThumb].mBound);
            mActiveThumb = nextThumb;
            setProgress(mThumbDescs[nextThumb].mProgress);
        }

    }

    private int findNearestThumb(int xPos) {
        int idx = 0;
        int progressXPos = getTouchProgress(xPos);

        // Starting at max with a strict comparison means ties go to the lowest index, and a thumb
        // exactly max away from the touch is never picked over thumb 0. Example: thumbs at 20 and
        // 80, touch at 60 gives diffs 40 and 20, so thumb 1 is chosen.
        int minDiff = getMax();
        for (int i = 0; i < mThumbDescs.length; i++) {
            int curDiff = Math.abs(mThumbDescs[i].mProgress - progressXPos);
            if (curDiff < minDiff) {
                idx = i;
                minDiff = curDiff;
            }
        }

        return idx;
    }

    private int getTouchProgress(int xPos) {
        final int width = getWidth();
        final int available = width - getPaddingLeft() - getPaddingRight();
        final int lPad = getPaddingLeft();
        final int rPad = getPaddingRight();

        float scale = 0.0f;

        if (xPos < lPad) {
            scale = 0.0f;
        } else if (xPos > width - rPad) {
            scale = 1.0f;
        } else {
            // Touches inside the padding clamp to the ends. Example: width 300, padding 10 on each
            // side and x 150 give 140/280 = 0.5, which is progress 50 of max 100.
            scale = (float) (xPos - lPad) / available;
        }

        return Math.round(getMax() * scale);
    }

    private void updateBounds() {

        // Record the bounds of the inactive thumbs, then restore the active one
        Drawable thumb = getThumb();
        for (int i = 0; i < mThumbDescs.length; i++) {
            if (i != mActiveThumb) {
                // Moves the progress to each inactive thumb in turn so the framework lays out the
                // thumb at the new size, then records those bounds and restores the active thumb's
                // progress.
                setProgress(mThumbDescs[i].mProgress);
                thumb.copyBounds(mThumbDescs[i].mBound);
            }
        }

        setProgress(mThumbDescs[mActiveThumb].mProgress);

    }
}
