package com.htc.photoenhancer.widget;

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

import com.htc.photoenhancer.R;
import com.htc.photoenhancer.RotateRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple wrapper for seek bar (enhancer default style). This class also support color selection.
 */
public class EnhancerSeekBar {

    private View mMainView = null;
    private RotateRelativeLayout mContainer = null;
    private MultiThumbSeekBar mSeekBar = null;
    private View mProgressBar = null;
    private boolean mColorPicker = false;
    private int mColorResolution;
    private Bitmap mCachedColorBar;
    private int mBaseValue = 0;
    private final int mMarginColorbar;
    private int mProgressBarRes;
    private final List<SeekBarEventListener> mEventListeners = new ArrayList<SeekBarEventListener>();

    /**
     * Interface definition for a callback when the seek bar is changed.
     */
    public interface SeekBarEventListener {
        /**
         * Tracking event.
         */
        public static enum TrackEvent {
            /**
             * Occurs when a user starts dragging a seek bar thumb.
             */
            TRACK_START,

            /**
             * Occurs when a user is dragging a seek bar thumb.
             */
            TRACKING,

            /**
             * Occurs when a user stops dragging a seek bar thumb.
             */
            TRACK_END
        }

        /**
         * Notification that the value has changed.
         *
         * @param evt Tracking event
         * @param value The current value. This is the progress offset by the minimum value, or the
         *            picked color when the seek bar is used as a color picker.
         * @param fromUser True if the progress change was initiated by the user.
         * @param obj The view that serve for seek bar.
         */
        void onValueChanged(TrackEvent evt, int value, boolean fromUser, EnhancerSeekBar obj);
    }

    /**
     * Constructs a seek bar wrapper for a parent view.
     *
     * @param seekerBarMain The parent view that contains seek bar.
     */
    public EnhancerSeekBar(View seekerBarMain) {
        // With a null view every field stays null. Most methods then do nothing or return 0 or
        // null, and the color-bar margin is 0.
        if (seekerBarMain == null) {
            mMarginColorbar = 0;
        } else {
            Resources res = seekerBarMain.getResources();
            mMarginColorbar = res.getDimensionPixelSize(R.dimen.pe_seekbar_margin_colorbar);
            mMainView = seekerBarMain;
            mContainer = (RotateRelativeLayout) mMainView
                    .findViewById(R.id.seekbar_rotation_container);
            mSeekBar = (MultiThumbSeekBar) mMainView.findViewById(R.id.seekbar);
            mProgressBar = mMainView.findViewById(R.id.seekbar_progress);

            if (mSeekBar != null) {
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        onValueChanged(SeekBarEventListener.TrackEvent.TRACKING, seekBar.getProgress(), fromUser,
                                seekBar);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Start and stop callbacks always report fromUser as true because only
                        // touch tracking raises them.
                        onValueChanged(SeekBarEventListener.TrackEvent.TRACK_START, seekBar.getProgress(), true,
                                seekBar);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        onValueChanged(SeekBarEventListener.TrackEvent.TRACK_END, seekBar.getProgress(), true, seekBar);
                    }

                    private void onValueChanged(SeekBarEventListener.TrackEvent evt, int progress, boolean fromUser,
                            SeekBar seekBar) {
                        int value;
                        if (mColorPicker) {
                            // In color-picker mode listeners get an ARGB color sampled from the
                            // cached bar, not a progress value. The thumb tint is refreshed before
                            // listeners run, so they see the thumb already tinted.
                            value = getPickColor((float) progress / seekBar.getMax());
                            updateColorFilter(value);
                        } else {
                            // Progress is stored zero-based and shifted by the minimum. For
                            // example, min -100 and max 100 give a seek bar max of 200, and
                            // progress 150 reports 50.
                            value = progress + mBaseValue;
                        }
                        fireValueChangedEvent(evt, value, fromUser);
                    }
                });
            }
        }
    }

    /**
     * Sets progress bar style.
     *
     * @param progressBarRes The resource identifier for progress.
     */
    public void setAppearance(int progressBarRes) {
        // The defaults are a range of 0 to 200, no base offset, and the current thumb kept.
        setAppearance(progressBarRes, 0, 0, 200);
    }

    /**
     * Sets progress bar style.
     *
     * @param progressBarRes The resource identifier for progress.
     * @param thumbRes The resource identifier for thumb.
     * @param min The minimum value.
     * @param max The maximum value.
     */
    public void setAppearance(int progressBarRes, int thumbRes, int min, int max) {
        setAppearanceInternal(progressBarRes, thumbRes, false, min, max);
    }

    /**
     * Sets color picker style.
     *
     * @param progressBarRes The resource identifier for progress. It will be used to pick opaque
     *            color values.
     * @param thumbRes The resource identifier for thumb.
     * @param resolution Resolution of the color picker. The range will be from 0 to resolution.
     */
    public void setAppearanceAsColorPicker(int progressBarRes, int thumbRes, int resolution) {
        mColorResolution = resolution;
        setAppearanceInternal(progressBarRes, thumbRes, true, 0,
                resolution == 0 ? 200 : resolution);
    }

    /**
     * Adds a listener that will be called when the value is changed.
     *
     * @param l The listener that will be called.
     */
    public void addEventListener(SeekBarEventListener l) {
        // Duplicates are allowed. A listener added twice is notified twice, and each remove drops
        // one entry.
        mEventListeners.add(l);
    }

    /**
     * Removes a listener that were previous add by {@link #addEventListener(SeekBarEventListener)}
     * .
     *
     * @param l The listener to remove.
     */
    public void removeEventListener(SeekBarEventListener l) {
        mEventListeners.remove(l);
    }

    /**
     * Shows the main view of this control.
     */
    public void show() {
        if (mMainView != null) {
            mMainView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the main view of this control.
     */
    public void hide() {
        if (mMainView != null) {
            mMainView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the main view of this control and does not occupy layout space.
     */
    public void gone() {
        if (mMainView != null) {
            mMainView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the layout parameter of this control.
     *
     * @param params The layout parameter.
     * @param horizontal True if this is a horizontal seek bar. False to use rotated vertical seek
     *            bar.
     */
    public void relayout(ViewGroup.LayoutParams params, boolean horizontal) {
        if (mMainView != null) {
            mMainView.setLayoutParams(params);
            if (mContainer != null) {
                mContainer.setOrientation(horizontal ? 0 : 3);
            }
        }
    }

    /**
     * Returns the layout parameter of this control.
     *
     * @return The layout parameter of this control.
     */
    public ViewGroup.LayoutParams getLayoutParams() {
        return mMainView != null ? mMainView.getLayoutParams() : null;
    }

    /**
     * Sets the progress of current focus.
     *
     * @param value A value between minimum and maximum.
     */
    public void setProgress(int value) {
        if (mSeekBar != null) {
            // The value is in user units, so the base offset is removed before it is stored.
            mSeekBar.setProgress(value - mBaseValue);
        }
    }

    /**
     * Sets the progress of current focus.
     *
     * @param percentage Current value between (0.0f..1.0f).
     */
    public void setProgress(float percentage) {
        if (mSeekBar != null) {
            // The fraction is relative to 0..max with no base offset and is rounded. For example,
            // max 200 and 0.333 give 67.
            int progress = Math.round(mSeekBar.getMax() * percentage);
            mSeekBar.setProgress(progress);
        }
    }

    /**
     * Sets the progress of specific thumb focus.
     *
     * @param thumbIndex The index of thumb.
     * @param value A value between minimum and maximum.
     */
    public void setProgress(int thumbIndex, int value) {
        if (mSeekBar != null) {
            mSeekBar.setProgress(thumbIndex, value - mBaseValue);
        }
    }

    /**
     * Sets the progress of specific thumb focus.
     *
     * @param thumbIndex The index of thumb.
     * @param percentage Current value between (0.0f..1.0f).
     */
    public void setProgress(int thumbIndex, float percentage) {
        if (mSeekBar != null) {
            int progress = Math.round(mSeekBar.getMax() * percentage);
            mSeekBar.setProgress(thumbIndex, progress);
        }
    }

    /**
     * Gets the progress of current focus.
     *
     * @return Current value between minimum and maximum.
     */
    public int getProgress() {
        return mSeekBar != null ? mSeekBar.getProgress() + mBaseValue : 0;
    }

    /**
     * Gets the progress of current focus as a percentage value.
     *
     * @return The percentage value for current focus. Range between (0f..1f)
     */
    public float getProgressPercentage() {
        // This is raw progress over max and ignores the base offset.
        return mSeekBar != null ? (float) mSeekBar.getProgress() / mSeekBar.getMax() : 0f;

    }

    /**
     * Gets the progress of specific thumb focus.
     *
     * @param thumbIndex The index of thumb.
     * @return Current value between minimum and maximum.
     */
    public int getProgress(int thumbIndex) {
        return mSeekBar != null ? mSeekBar.getProgress(thumbIndex) + mBaseValue : 0;
    }

    /**
     * Gets the progress of specific thumb focus as a percentage value.
     *
     * @param thumbIndex The index of thumb.
     * @return The percentage value for current focus. Range between (0f..1f)
     */
    public float getProgressPercentage(int thumbIndex) {
        return mSeekBar != null ? (float) mSeekBar.getProgress(thumbIndex) / mSeekBar.getMax()
                : 0f;
    }

    /**
     * Gets the maximum value.
     *
     * @return The maximum value.
     */
    public int getMax() {
        return mSeekBar != null ? mSeekBar.getMax() : 0;
    }

    /**
     * Returns the index of active thumb.
     *
     * @return The index of active thumb.
     */
    public int getActiveThumb() {
        return mSeekBar != null ? mSeekBar.getActiveThumbIndex() : 0;
    }

    /**
     * Selects a best scale of color bar for specific color. This approach selects by minimum
     * difference of each channels.
     *
     * @param color The opaque color (with RGB channels) for find out the suitable scale.
     */
    public void selectColor(int color) {
        int selectIndex = 0;
        int minDiff = Integer.MAX_VALUE;
        if (mCachedColorBar != null) {
            for (int i = 0; i < mColorResolution; ++i) {
                // Only pixels margin..margin+resolution-1 on row 0 are compared. These are the
                // same pixels getPickColor can return.
                int c = mCachedColorBar.getPixel(mMarginColorbar + i, 0);
                int diff = diffColor(c, color);
                // Strict less-than keeps the earliest index on ties.
                if (diff < minDiff) {
                    minDiff = diff;
                    selectIndex = i;
                }
            }
        }
        // The index is used directly as progress. This relies on the base value being 0, which
        // setAppearanceAsColorPicker always passes. With no cached bar the progress is set to 0.
        setProgress(selectIndex);
    }

    /**
     * Returns the internal seek bar view instance.
     *
     * @return The seek bar internal instance.
     */
    public SeekBar getInternalControl() {
        return mSeekBar;
    }


    /**
     * Returns the internal seek bar view instance.
     *
     * @return The seek bar internal instance.
     */
    public MultiThumbSeekBar getMultiThumbSeekBar() {
        return mSeekBar;
    }

    /**
     * Returns the progress view instance.
     *
     * @return The progress view instance.
     */
    public View getProgressView() {
        return mProgressBar;
    }

    private void setAppearanceInternal(int progressBarRes, int thumbRes, boolean colorPicker,
            int min, int max) {
        if (mMainView != null) {
            Resources resources = mMainView.getResources();

            mSeekBar.initThumbs(1, null);

            if (mSeekBar != null) {
                if (thumbRes != 0) {
                    Drawable thumb = resources.getDrawable(thumbRes);
                    // A newly loaded thumb may share drawable state with earlier uses, so any tint
                    // left from picker mode is cleared first.
                    clearColorFilter(thumb);
                    mSeekBar.setThumb(thumb);
                } else {
                    // With no thumb resource the current thumb is kept, and only its tint is
                    // cleared.
                    clearColorFilter(mSeekBar.getThumb());
                }
            }

            mColorPicker = colorPicker;

            // The bar is re-applied, and in picker mode re-decoded, only when the resource
            // changes. Calling again with the same resource keeps the cached bitmap.
            if (progressBarRes != 0 && progressBarRes != mProgressBarRes) {
                if (mProgressBar != null) {
                    mProgressBar.setBackgroundResource(progressBarRes);
                    if (isNeedHorizontalFlip(progressBarRes)) {
                        mProgressBar.setScaleX(-1.0f);
                    } else {
                        mProgressBar.setScaleX(1.0f);
                    }
                }
                if (colorPicker) {
                    // This must follow setBackgroundResource, because decoding rasterizes the
                    // progress view's current background.
                    mCachedColorBar = decodeProgressResource(resources, progressBarRes);
                    updateColorFilter(getPickColor((float) mSeekBar.getProgress() / mSeekBar.getMax()));
                }
                mProgressBarRes = progressBarRes;
            }

            // The minimum is stored as an offset and the seek bar range becomes max - min. All int
            // getters and setters add or subtract this offset.
            mBaseValue = min;
            if (mSeekBar != null) {
                mSeekBar.setMax(max - min);
            }
        }
    }

    private Bitmap decodeProgressResource(Resources resources, int progressBarRes) {
        Drawable progressBackground = mProgressBar.getBackground();
        // With a resolution the bitmap is resolution plus a margin on each side. For example, 100
        // + 2 * 8 = 116 pixels wide. With resolution 0 the drawable's intrinsic width is used
        // instead.
        Bitmap result = Bitmap.createBitmap(
                mColorResolution == 0 ? progressBackground.getIntrinsicWidth()
                        : mColorResolution + mMarginColorbar * 2,
                progressBackground.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        // The background is stretched to the bitmap size, so sampled positions follow the bitmap
        // width rather than the drawable's intrinsic width.
        progressBackground.setBounds(0, 0, c.getWidth(), c.getHeight());
        progressBackground.draw(c);
        return result;
    }

    private boolean isNeedHorizontalFlip(int progressRes) {
        return (progressRes == R.drawable.effects_progress_01
                || progressRes == R.drawable.effects_progress_03
                || progressRes == R.drawable.effects_progress_04);
    }

    private int getPickColor(float percentage) {
        if (mCachedColorBar != null) {
            // The fraction is scaled to resolution - 1 and truncated. For example, resolution 100
            // with progress 100 of 100 gives x = 99. With margin 8, that reads pixel 107 of a
            // bitmap 116 wide. With resolution 0 the bitmap width is used and there is no margin.
            int x = (int) (((mColorResolution == 0 ? mCachedColorBar.getWidth() : mColorResolution) - 1) * percentage);
            return mCachedColorBar.getPixel(mColorResolution == 0 ? x : mMarginColorbar + x, 0);
        } else {
            // Opaque white is used when no color bar has been decoded.
            return 0xffffffff;
        }
    }

    private void updateColorFilter(int color) {
        if (mSeekBar != null) {
            Drawable drawable = mSeekBar.getThumb();
            if (drawable != null && drawable instanceof LayerDrawable) {
                LayerDrawable overlayLayer = (LayerDrawable) drawable;
                if (overlayLayer.getNumberOfLayers() >= 2) {
                    // Only the second layer is tinted. SRC_ATOP keeps that layer's alpha, so the
                    // color follows its shape, and the first layer stays untinted.
                    overlayLayer.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    private void clearColorFilter(Drawable drawable) {
        if (drawable != null && drawable instanceof LayerDrawable) {
            LayerDrawable overlayLayer = (LayerDrawable) drawable;
            if (overlayLayer.getNumberOfLayers() >= 2) {
                // This clears the tint on the same layer updateColorFilter colors, so a thumb
                // reused outside picker mode loses its last picked color.
                overlayLayer.getDrawable(1).clearColorFilter();
            }
        }
    }

    private void fireValueChangedEvent(SeekBarEventListener.TrackEvent evt, int value, boolean fromUser) {
        if (!mEventListeners.isEmpty()) {
            // The list is walked directly, so listeners must not be added or removed from inside a
            // callback.
            for (SeekBarEventListener l : mEventListeners) {
                l.onValueChanged(evt, value, fromUser, this);
            }
        }
    }

    private int diffColor(int c1, int c2) {
        int diff = 0;
        // The difference is the sum of absolute RGB channel differences, from 0 to 765. Alpha is
        // ignored.
        diff += Math.abs(Color.red(c1) - Color.red(c2));
        diff += Math.abs(Color.green(c1) - Color.green(c2));
        diff += Math.abs(Color.blue(c1) - Color.blue(c2));
        return diff;
    }
}
