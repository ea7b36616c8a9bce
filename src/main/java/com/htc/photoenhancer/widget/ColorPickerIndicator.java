/*
 * Keeps a color indicator view in step with an EnhancerSeekBar: on every value-change event, it
 * sets the indicator's color to the seek bar value. It shows the indicator when tracking starts
 * and hides it when tracking ends. When thumb alignment is on, it also moves the indicator through
 * its left or top margin so it follows the thumb. The indicator's original margin is captured once
 * as a base position, and relayout clears it so it is captured again. Alignment requires the
 * indicator's layout params to be RelativeLayout.LayoutParams.
 */
package com.htc.photoenhancer.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ColorPickerIndicator {

    private final ColorIndicator mIndicator;
    private EnhancerSeekBar mSeekBar = null;
    private boolean mAlignWithThumb = false;
    private boolean mIsHorizontal = true;
    /**
     * Base margin of the indicator along the track axis; -1 means not captured yet, and
     * validateStartPos fills it on the first aligned update.
     */
    private int mStartPos = -1;

    private boolean mEnabled = true;

    public ColorPickerIndicator(ColorIndicator indicator, EnhancerSeekBar seekBar) {
        mIndicator = indicator;
        mSeekBar = seekBar;
        if (seekBar != null) {
            seekBar.addEventListener(new EnhancerSeekBar.SeekBarEventListener() {

                @Override
                public void onValueChanged(TrackEvent ev, int val, boolean fromUser, EnhancerSeekBar seekBar) {

                    // Disabling only suppresses updates; the listener stays registered on the seek
                    // bar.
                    if (mEnabled) {
                        updateIndicator(ev, val);
                    }
                }
            });
        }
    }

    public void setAlignWithThumb(boolean isAlign) {
        mAlignWithThumb = isAlign;
    }

    public void setEnable(boolean isEnabled) {
        mEnabled = isEnabled;
    }

    public ViewGroup.LayoutParams getLayoutParams() {
        return mIndicator != null ?  mIndicator.getLayoutParams() : null;
    }


    public void relayout(ViewGroup.LayoutParams lp, boolean isHorizontal) {

        if (mIndicator != null) {
            mIndicator.setLayoutParams(lp);
        }
        mIsHorizontal = isHorizontal;
        // Clearing the base position makes the next aligned update read it from the newly set
        // layout params instead of the old ones.
        mStartPos = -1;
    }

    private void updateIndicator(EnhancerSeekBar.SeekBarEventListener.TrackEvent ev, int val) {
        if (mIndicator != null) {
            // The seek bar value is used directly as the color; events other than TRACK_START and
            // TRACK_END leave visibility unchanged.
            mIndicator.setColor(val);

            switch (ev) {
                case TRACK_START:
                    mIndicator.setVisibility(View.VISIBLE);
                    break;
                case TRACK_END:
                    mIndicator.setVisibility(View.INVISIBLE);
                    break;
            }

            if (mAlignWithThumb && mSeekBar != null) {
                // The cast throws ClassCastException unless the indicator sits in a
                // RelativeLayout.
                final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIndicator.getLayoutParams();

                if (mIsHorizontal) {
                    lp.leftMargin = getAlignTranslationX();
                } else {
                    lp.topMargin = getAlignTranslationY();
                }

                mIndicator.setLayoutParams(lp);
            }

        }
    }




    private int getAlignTranslationX() {

        final int thumbWidth = mSeekBar.getInternalControl().getThumb().getIntrinsicWidth();

        validateStartPos();

        final int availableWidth = mSeekBar.getProgressView().getWidth() - thumbWidth;
        // Example: progress view 500 wide, thumb 40 gives 460 available; progress 50 of max 100
        // gives 230, then 230 + 20 + base 10 - indicator width 30/2 = 245.
        int leftMargin = (availableWidth * mSeekBar.getProgress()) / mSeekBar.getMax();

        leftMargin = leftMargin + thumbWidth / 2 + mStartPos - mIndicator.getWidth() / 2;

        return leftMargin;
    }

    private int getAlignTranslationY() {

        final int thumbHeight = mSeekBar.getInternalControl().getThumb().getIntrinsicHeight();

        validateStartPos();

        final int availableHeight = mSeekBar.getProgressView().getWidth() - thumbHeight;
        // Progress is inverted so that the maximum value maps to the top: with max 100 and
        // progress 100, the offset before centering is 0.
        int topMargin = (availableHeight * (mSeekBar.getMax() - mSeekBar.getProgress())) / mSeekBar.getMax();

        topMargin = topMargin + thumbHeight / 2 + mStartPos - mIndicator.getHeight() / 2;

        return topMargin;

    }


    private void validateStartPos() {
        if (mStartPos == -1 && mIndicator != null) {
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIndicator.getLayoutParams();

            if (mIsHorizontal) {
                mStartPos = lp.leftMargin;
            } else {
                mStartPos = lp.topMargin;
            }
        }
    }

}
