/*
 * Drives a floating ImageView that follows an EnhancerSeekBar while the user drags it. The
 * constructor registers a listener on the bar, and every value event tints the indicator's second
 * layer with the reported value, which is an ARGB color when the bar is a color picker.
 * TRACK_START shows the indicator and TRACK_END hides it. When alignment is on, each event moves
 * the indicator's left or top margin so its center sits over the thumb, measured from a start
 * margin captured the first time it is needed.
 */
package com.htc.drawingboard.widget;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.htc.drawingboard.widget.EnhancerSeekBar.SeekBarEventListener;
import com.htc.drawingboard.widget.EnhancerSeekBar.SeekBarEventListener.TrackEvent;

public class ColorPickerIndicator {

    /**
     * Off by default, so the indicator stays where its layout puts it until
     * setAlignWithThumb(true) is called.
     */
    private boolean mAlignWithThumb = false;
    private boolean mIsHorizontal = true;

    private SeekBar mSeekBar;
    private final ImageView mIndicator;
    /**
     * The indicator's original left or top margin, used as the origin for alignment; -1 means it
     * still has to be read from the layout params.
     */
    private int mStartPos = -1;
    private boolean mEnabled = true;

    public ColorPickerIndicator(ImageView imageView, EnhancerSeekBar seekBar) {
        mIndicator = imageView;
        if (seekBar != null) {
            mSeekBar = seekBar.getInternalControl();
            seekBar.addEventListener(new SeekBarEventListener() {

                @Override
                public void onValueChanged(TrackEvent ev, int value, boolean fromUser, EnhancerSeekBar sourceBar) {
                    if (mEnabled)
                        updateIndicator(ev, value);
                }
            });
        }

    }

    public void setAlignWithThumb(boolean alignWithThumb) {
        mAlignWithThumb = alignWithThumb;
    }

    public ViewGroup.LayoutParams getLayoutParams() {
        return mIndicator != null ? mIndicator.getLayoutParams() : null;
    }

    public void relayout(ViewGroup.LayoutParams layoutParams, boolean horizontal) {
        if (mIndicator != null) {
            mIndicator.setLayoutParams(layoutParams);
        }
        mIsHorizontal = horizontal;
        // Clearing the cached start forces the next alignment to read the margin from the new
        // layout params and the new axis.
        mStartPos = -1;
    }

    private void updateIndicator(TrackEvent ev, int value) {
        if (mIndicator != null) {
            // Update color filter
            Drawable indicator = mIndicator.getDrawable();
            // Layer 0 is left untouched, and only layer 1 gets the SRC_ATOP tint, which keeps that
            // layer's shape and replaces its color.
            if (indicator != null && indicator instanceof LayerDrawable) {
                LayerDrawable lyrDraw = (LayerDrawable) indicator;
                if (lyrDraw.getNumberOfLayers() >= 2) {
                    Drawable cf = lyrDraw.getDrawable(1);
                    cf.setColorFilter(value, PorterDuff.Mode.SRC_ATOP);
                }
            }

            // Relate indicator visibility with event
            switch (ev) {
            case TRACK_START:
                mIndicator.setVisibility(View.VISIBLE);
                break;
            case TRACK_END:
                mIndicator.setVisibility(View.INVISIBLE);
                break;
            default:
                break;

            }

            // Adjust indicator to align with seek bar thumb
            if (mAlignWithThumb && mSeekBar != null) {
                // The cast needs the indicator to sit in a RelativeLayout, because it is moved by
                // changing margins rather than by translation.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIndicator.getLayoutParams();
                if (mIsHorizontal)
                    lp.leftMargin = getAlignTranslationX();
                else
                    lp.topMargin = getAlignTranslationY();

                mIndicator.setLayoutParams(lp);
            }

        }

    }

    private int getAlignTranslationX() {

        int thumbWidth = mSeekBar.getThumb().getIntrinsicWidth();

        validateStartPos();

        // Maps progress across the track minus one thumb width, adds half a thumb to reach its
        // center, then centers the indicator. Example: bar width 300, thumb 20, progress 100 of
        // 200, start 0, indicator 40 gives 280*100/200 + 10 + 0 - 20 = 130.
        return (mSeekBar.getWidth() - thumbWidth) * mSeekBar.getProgress() / mSeekBar.getMax() + thumbWidth / 2
                + mStartPos - mIndicator.getWidth() / 2;
    }

    private int getAlignTranslationY() {
        int thumbHeight = mSeekBar.getThumb().getIntrinsicHeight();

        validateStartPos();

        // Uses max minus progress, so full progress lands at the top. Example: length 300, thumb
        // 20, progress 50 of 200, start 0, indicator height 40 gives 280*150/200 + 10 - 20 = 200.
        return (mSeekBar.getWidth() - thumbHeight) * (mSeekBar.getMax() - mSeekBar.getProgress()) / mSeekBar.getMax()
                + thumbHeight / 2 + mStartPos - mIndicator.getHeight() / 2;
    }

    private void validateStartPos() {
        // The margin is read only once per layout, because later events overwrite that same margin
        // and would otherwise shift the origin.
        if (mStartPos == -1) {
            if (mIndicator != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIndicator.getLayoutParams();
                if (mIsHorizontal)
                    mStartPos = lp.leftMargin;
                else
                    mStartPos = lp.topMargin;
            }
        }
    }
}
