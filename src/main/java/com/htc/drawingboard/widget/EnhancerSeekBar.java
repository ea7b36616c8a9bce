/*
 * Wraps an inflated layout that holds a rotation container, a MultiThumbSeekBar and a separate
 * progress-background view, and reports seek events to registered listeners. It has two modes set
 * by the appearance methods. In range mode the internal bar runs from 0 to max-min, and reported
 * values add min back. In color-picker mode the progress background is drawn once into a cached
 * bitmap, and the bar's fraction picks a pixel from it. That pixel's ARGB color is reported and
 * also tints the thumb. Listeners receive TRACK_START, TRACKING and TRACK_END with the converted
 * value.
 */
package com.htc.drawingboard.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.htc.drawingboard.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancerSeekBar {
    public interface SeekBarEventListener {
        enum TrackEvent {
            TRACK_START, TRACKING, TRACK_END,
        };

        void onValueChanged(TrackEvent ev, int value, boolean fromUser, EnhancerSeekBar sourceBar);
    }

    private Bitmap mCachedColorBar;
    private int mColorResolution;

    private View mMainView = null;
    private RotateRelativeLayout mContainer = null;
    private MultiThumbSeekBar mSeekBar = null;
    private View mProgressBar = null;

    private boolean mColorPicker = false;
    /**
     * Offset between the internal progress, which starts at 0, and the caller's range minimum; it
     * is added to outgoing values and subtracted from incoming ones.
     */
    private int mBaseValue = 0;

    private final List<SeekBarEventListener> mEventListeners = new ArrayList<SeekBarEventListener>();

    public EnhancerSeekBar(View seekerBarMain) {
        if (seekerBarMain != null) {
            mMainView = seekerBarMain;
            mContainer = (RotateRelativeLayout) mMainView.findViewById(R.id.seekbar_rotation_container);
            mSeekBar = (MultiThumbSeekBar) mMainView.findViewById(R.id.seekbar);
            mProgressBar = mMainView.findViewById(R.id.seekbar_progress);
            if (mSeekBar != null) {
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        onValueChanged(SeekBarEventListener.TrackEvent.TRACK_END, seekBar.getProgress(), true, seekBar);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        onValueChanged(SeekBarEventListener.TrackEvent.TRACK_START, seekBar.getProgress(), true,
                                seekBar);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        onValueChanged(SeekBarEventListener.TrackEvent.TRACKING, seekBar.getProgress(), fromUser,
                                seekBar);
                    }

                    // Every SeekBar callback funnels through here, so conversion happens in one
                    // place. Picker mode replaces the progress with a sampled color and retints
                    // the thumb before notifying. Range mode shifts the progress by the base.
                    // Example: min 10 and progress 5 report 15.
                    private void onValueChanged(SeekBarEventListener.TrackEvent ev, int origValue, boolean fromUser,
                            SeekBar seekBar) {
                        int value = origValue;
                        if (mColorPicker) {
                            // The fraction is taken against the bar's current max. Example:
                            // progress 100 of max 200 gives 0.5.
                            value = getPickColor((float) origValue / (float) seekBar.getMax());
                            updateColorFilter(value);
                        } else {
                            value += mBaseValue;
                        }

                        fireValueChangedEvent(ev, value, fromUser);
                    }

                });
            }

        }
    }

    public void setAppearance(int progressBar, int thumb, int min, int max) {
        setAppearanceInternal(progressBar, thumb, false, min, max);
    }

    public void setAppearanceAsColorPicker(int progressBar, int thumb, int resolution) {
        mColorResolution = resolution;
        // A zero resolution still gives the bar 200 steps, but sampling then spans the bitmap's
        // full intrinsic width instead of a padded column range.
        setAppearanceInternal(progressBar, thumb, true, 0, resolution == 0 ? 200 : resolution);
    }

    public void addEventListener(SeekBarEventListener listener) {
        mEventListeners.add(listener);
    }

    public void show() {
        if (mMainView != null) {
            mMainView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (mMainView != null) {
            mMainView.setVisibility(View.INVISIBLE);
        }
    }

    public void relayout(ViewGroup.LayoutParams layoutParams, boolean horizontal) {
        if (mMainView != null) {
            mMainView.setLayoutParams(layoutParams);

            if (mContainer != null) {
                // Passes 0 to the container for horizontal and 3 otherwise, so one layout can
                // serve both axes.
                mContainer.setOrientation(horizontal ? 0 : 3);
            }
        }

    }

    public ViewGroup.LayoutParams getLayoutParams() {
        return mMainView != null ? mMainView.getLayoutParams() : null;
    }

    public void setProgress(int progress) {
        if (mSeekBar != null)
            mSeekBar.setProgress(progress - mBaseValue);
    }

    public void setProgress(float progressPercentage) {
        if (mSeekBar != null) {
            // This overload works on the raw internal scale and ignores the base value. Example:
            // max 200 and 0.25 give progress 50.
            int progress = Math.round(mSeekBar.getMax() * progressPercentage);
            mSeekBar.setProgress(progress);
        }
    }

    public float getProgressPercentage() {
        return mSeekBar != null ? (float) mSeekBar.getProgress() / mSeekBar.getMax() : 0.0f;
    }

    public SeekBar getInternalControl() {
        return mSeekBar;
    }

    private void setAppearanceInternal(int progressBar, int thumb, boolean colorPicker, int min, int max) {
        if (mMainView != null) {
            Resources res = mMainView.getResources();

            // Each appearance change resets the bar to a single thumb.
            mSeekBar.initThumbs(1, null);

            // Assign the thumb resource to seek bar
            if (mSeekBar != null && thumb != 0) {
                Drawable d = res.getDrawable(thumb);
                clearColorFilter(d);
                mSeekBar.setThumb(d);
            } else {
                // Without a new thumb resource, the existing thumb is cleared of any earlier tint,
                // so a range-mode bar does not keep a picker color.
                clearColorFilter(mSeekBar.getThumb());
            }

            // Assign the progress bar background
            if (mProgressBar != null && progressBar != 0) {
                // This has to run before decodeProgressResource, which draws the view's current
                // background rather than the resource id it is passed.
                mProgressBar.setBackgroundResource(progressBar);
            }

            // Cache the color bar if it is for color picking
            mColorPicker = colorPicker;
            if (colorPicker && progressBar != 0) {
                mCachedColorBar = decodeProgressResource(res, progressBar);
                // The first tint uses the max as it stands before setMax below, so it reflects the
                // bar's previous range.
                updateColorFilter(getPickColor((float) mSeekBar.getProgress() / (float) mSeekBar.getMax()));
            }

            mBaseValue = min;

            // Set seek bar maximum
            if (mSeekBar != null) {
                // The bar's own range is always zero-based; the offset lives in mBaseValue.
                mSeekBar.setMax(max - min);
            }
        }

    }

    private Bitmap decodeProgressResource(Resources res, int progressResId) {
        Drawable d = mProgressBar.getBackground();

        // With a resolution, the bitmap is the resolution plus 3 px of padding on each side,
        // matching the 3-px shift in getPickColor. Example: resolution 200 gives a 206 px wide
        // bitmap.
        Bitmap barBt = Bitmap.createBitmap(
                mColorResolution == 0 ? d.getIntrinsicWidth() : mColorResolution + 3 + 3, d.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas cs = new Canvas(barBt);
        // The filter sets anti-aliasing and bitmap filtering while the background is drawn, so
        // sampled pixels come from a smoothly scaled bar.
        cs.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        d.setBounds(0, 0, cs.getWidth(), cs.getHeight());
        d.draw(cs);
        return barBt;
    }

    private int getPickColor(float progress) {
        int ret = Color.WHITE;
        if (mCachedColorBar != null) {
            // Maps 0..1 to a column: (resolution - 1) * progress plus the 3 px left pad. Example:
            // resolution 200 and 0.5 give 99 + 3 = column 102. Only row 0 is read. With resolution 0
            // the bitmap width is used and there is no pad.
            int pickIdx = (int) (((mColorResolution == 0 ? mCachedColorBar.getWidth() : mColorResolution) - 1) * progress);
            pickIdx += mColorResolution == 0 ? 0 : 3;
            ret = mCachedColorBar.getPixel(pickIdx, 0);
        }
        return ret;
    }

    public void updateColorFilter(int value) {
        if (mSeekBar != null) {
            Drawable thumb = mSeekBar.getThumb();

            if (thumb != null && thumb instanceof LayerDrawable) {
                LayerDrawable lyrDraw = (LayerDrawable) thumb;
                // Tinting and clearing both need at least two layers.
                if (lyrDraw.getNumberOfLayers() >= 2) { // Since first layer is
                                                       // background, don't
                                                       // apply color to it
                    Drawable cf = lyrDraw.getDrawable(1);
                    // Layer 1 takes the color with SRC_ATOP, so its alpha shape is kept and only
                    // its color changes.
                    cf.setColorFilter(value, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    private void clearColorFilter(Drawable drawable) {
        if (drawable != null && drawable instanceof LayerDrawable) {
            LayerDrawable lyrDraw = (LayerDrawable) drawable;
            if (lyrDraw.getNumberOfLayers() >= 2) { // Since first layer is
                                                    // background, don't apply
                                                    // color to it
                Drawable cf = lyrDraw.getDrawable(1);
                // Removing the filter returns layer 1 to its drawable colors.
                cf.clearColorFilter();
            }
        }
    }

    private void fireValueChangedEvent(SeekBarEventListener.TrackEvent ev, int value, boolean fromUser) {
        if (!mEventListeners.isEmpty()) {
            for (SeekBarEventListener l : mEventListeners) {
                // Listeners are called in the order they were added, each with this wrapper as the
                // source.
                l.onValueChanged(ev, value, fromUser, this);
            }

        }
    }

    /**
     * Lets callers turn a stored fraction into a color and retint the thumb without moving the bar
     * or notifying listeners.
     */
    public int convertProgressToColor(double progress) {
        int ret = getPickColor((float) progress);
        updateColorFilter(ret);

        return ret;
    }

}
