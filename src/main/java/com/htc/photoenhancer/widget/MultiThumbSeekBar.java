/*
 * Shows several thumbs on one SeekBar: the platform manages only the active thumb, and the others
 * are painted from saved bounds. Each inactive thumb keeps its progress and rectangle in a
 * ThumbDesc. To get a rectangle, the code briefly sets the real progress, copies the thumb bounds,
 * then restores the active progress. A touch down makes the thumb nearest in progress active, and
 * the SeekBar then drags it as usual. Without initThumbs and a count above 1, the view acts as a
 * plain SeekBar.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class MultiThumbSeekBar extends SeekBar {

	private ThumbDesc[] mThumbDescs;
	private int mThumbCount = 1;
	private int mActiveThumb = 0;
	private int[] mDefaultValues = null;

	public MultiThumbSeekBar(Context context) {
		super(context);
	}

	public MultiThumbSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiThumbSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A count of 0 or less is ignored. Default values are applied on the first draw and are
	 * ignored for a single thumb. defaultValues must be no longer than count.
	 */
	public void initThumbs(int count, int[] defaultValues) {
		if (count > 0) {
			mThumbCount = count;
			mThumbDescs = null;
			mActiveThumb = 0;
			if (mThumbCount > 1) {
				mThumbDescs = new ThumbDesc[mThumbCount];
				mDefaultValues = defaultValues;
				for (int i = 0; i < mThumbDescs.length; i++) {
					mThumbDescs[i] = new ThumbDesc();
				}
			}
		}
	}

	public int getActiveThumbIndex() {
		return mActiveThumb;
	}

	/**
	 * For an inactive thumb, the real progress is set just long enough to capture that thumb's
	 * bounds, then the active thumb's saved progress is put back. An index out of range is
	 * ignored.
	 */
	public void setProgress(int index, int progress) {
		if (mThumbCount == 1 || index == mActiveThumb) {
			setProgress(progress);
		} else if (0 <= index && index < mThumbCount) {
			mThumbDescs[mActiveThumb].mProgress = getProgress();
			mThumbDescs[index].mProgress = progress;
			setProgress(progress);
			mThumbDescs[index].mBound = new Rect(getThumb().getBounds());
			setProgress(mThumbDescs[mActiveThumb].mProgress);
		}
	}

	/**
	 * An index out of range returns 0.
	 */
	public int getProgress(int index) {
		int progress = 0;
		if (mThumbCount == 1 || index == mActiveThumb) {
			progress = getProgress();
		} else if (0 <= index && index < mThumbCount) {
			progress = mThumbDescs[index].mProgress;
		}
		return progress;
	}

	/**
	 * The base class draws the track and the active thumb. The others are drawn by moving the
	 * shared thumb drawable to each saved rectangle under the SeekBar's own translation, then
	 * restoring the active bounds.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mThumbCount > 1) {
			checkToAssignDefaultValues();
			Drawable thumb = getThumb();
			if (thumb != null) {
				Rect activeThumbBound = thumb.copyBounds();
				canvas.save();
				canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
				for (int i = 0; i < mThumbDescs.length; i++) {
					if (i == mActiveThumb) {
						continue;
					} else {
						thumb.setBounds(mThumbDescs[i].mBound);
						thumb.draw(canvas);
					}
				}
				canvas.restore();
				thumb.setBounds(activeThumbBound);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Saves the active progress first so that findNearestThumb compares current values.
		if (mThumbCount > 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
			mThumbDescs[mActiveThumb].mProgress = getProgress();
			setActiveThumb(findNearestThumb((int) event.getX()));
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mThumbDescs != null) {
			updateBounds();
		}
	}

	private void checkToAssignDefaultValues() {
		if (mDefaultValues != null) {
			for (int i = 0; i < mDefaultValues.length; i++) {
				mThumbDescs[i].mProgress = mDefaultValues[i];
				if (i != mActiveThumb) {
					setProgress(mDefaultValues[i]);
					getThumb().copyBounds(mThumbDescs[i].mBound);
				}
			}
			setProgress(mThumbDescs[mActiveThumb].mProgress);
			mDefaultValues = null;
		}
	}

	private void setActiveThumb(int index) {
		if (mActiveThumb != index) {
			mThumbDescs[mActiveThumb].mProgress = getProgress();
			getThumb().copyBounds(mThumbDescs[mActiveThumb].mBound);
			mActiveThumb = index;
			setProgress(mThumbDescs[mActiveThumb].mProgress);
		}
	}

	/**
	 * Ties keep the lower index. Example: with max 100 and thumbs at 20 and 70, a touch at
	 * progress 50 gives offsets 30 and 20, so thumb 1 is chosen. If no offset is below getMax(),
	 * index 0 is returned.
	 */
	private int findNearestThumb(int touchX) {
		int nearestIndex = 0;
		int progress = getTouchProgress(touchX);
		int offset = getMax();
		for (int i = 0; i < mThumbDescs.length; i++) {
			int off = Math.abs(mThumbDescs[i].mProgress - progress);
			if (off < offset) {
				nearestIndex = i;
				offset = off;
			}
		}
		return nearestIndex;
	}

	/**
	 * Maps x to progress across the padded track, clamped at both ends. Example: width 220,
	 * padding 10 on each side and x 110 give scale 100/200 = 0.5, which is 50 for max 100.
	 */
	private int getTouchProgress(int touchX) {
		int width = getWidth();
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int justWidth = width - paddingLeft - paddingRight;
		float scale;

		if (touchX < paddingLeft) {
			scale = 0f;
		} else if (touchX > width - paddingRight) {
			scale = 1f;
		} else {
			scale = (float) (touchX - paddingLeft) / (float) justWidth;
		}
		return Math.round(scale * getMax());
	}

	/**
	 * Recomputes the inactive rectangles after a size change, because the saved bounds hold the
	 * old pixel positions.
	 */
	private void updateBounds() {
		Drawable thumb = getThumb();
		for (int i = 0; i < mThumbDescs.length; i++) {
			if (i == mActiveThumb) {
				continue;
			} else {
				setProgress(mThumbDescs[i].mProgress);
				thumb.copyBounds(mThumbDescs[i].mBound);
			}
		}
		setProgress(mThumbDescs[mActiveThumb].mProgress);
	}

	private class ThumbDesc {
		private int mProgress = 0;
		private Rect mBound = new Rect();
	}
}
