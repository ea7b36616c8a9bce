/*
 * Wraps one drawable in a LayerDrawable that changes its color filter with the view state.
 * addState records state sets and filters in order, and onStateChange applies the filter of the
 * first set that matches or clears the filter.
 */
package com.htc.photoenhancer.graphics;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseArray;
import android.util.StateSet;

public class ColorFilterStateDrawable extends LayerDrawable {
	/**
	 * Holds at most 10 entries, so an eleventh addState throws ArrayIndexOutOfBoundsException.
	 */
	private int[][] mStates = new int[10][];
	private int mIndex = 0;
	private SparseArray<ColorFilter> mStateFilter = new SparseArray<ColorFilter>();

	private ColorFilterStateDrawable(Drawable[] layers) {
		super(layers);
	}

	public ColorFilterStateDrawable(Drawable layer) {
		this(new Drawable[] { layer });
	}

	public void addState(int[] stateSet, ColorFilter color) {
		mStates[mIndex] = stateSet;
		mStateFilter.put(mIndex, color);
		mIndex++;
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean hitState = false;
		// States added earlier take priority, so a catch-all set must be added last or it hides
		// the others.
		for (int i = 0; i < mIndex; ++i) {
			if (StateSet.stateSetMatches(mStates[i], states)) {
				setColorFilter(mStateFilter.get(i));
				hitState = true;
				break;
			}
		}
		if (!hitState)
			clearColorFilter();

		return true;
	}
}
