/*
 * Stacks ordinary child views in a column or row and appends a ToolBox as the last child on the
 * first measure or layout pass. The container is sized so it is at least as large as the toolbox's
 * full size. onMeasure and onLayout each pick the vertical or horizontal routine from
 * mOrientation. Measuring records mExtraSpace, which layout then uses to offset the stacked
 * children. Once layout has placed the children, onSizeChanged gives each non-toolbox child an in
 * and out translation animator, derived from the display mode and the child's position, and hands
 * each newly built pair to the toolbox.
 */
package com.htc.photoenhancer.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.R;

/*
 * The Layout of ToolBox and its indicators.
 */
public class ToolBoxLayout extends ViewGroup {

	/**
	 * Built in the constructor from the same attributes; it joins the children on the first
	 * measure or layout pass.
	 */
	private ToolBox mToolBox = null;
	/**
	 * Amount by which the toolbox's full size exceeds the stacked children plus its indicator. Set
	 * on each measure; 0 when there is no such shortfall.
	 */
	@ViewDebug.ExportedProperty(category = "measurement")
	private int mExtraSpace;
	/**
	 * 1 selects vertical measuring and layout; any other value, including the default 0, is
	 * horizontal.
	 */
	@ViewDebug.ExportedProperty(category = "measurement")
	private int mOrientation = 0;
	// 0: left, 1: top, 2: right, otherwise bottom
	private int mToolBoxDisplayMode = 3;

	public ToolBoxLayout(Context context) {
		this(context, null);
	}

	public ToolBoxLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The display mode is read from the ToolBox styleable of the same attrs and defaults to 3
	 * (bottom), like the field. The toolbox built here is not yet a child; addToolBox attaches it
	 * later.
	 */
	public ToolBoxLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mToolBox = new ToolBox(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolBoxLayout);
		mOrientation = a.getInt(R.styleable.ToolBoxLayout_orientation, 0);
		a.recycle();
		a = context.obtainStyledAttributes(attrs, R.styleable.ToolBox);
		mToolBoxDisplayMode = a.getInt(R.styleable.ToolBox_toolboxMode, 3);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Attach the toolbox lazily. The null-parent check makes this run once, and appending puts
		// it after any children inflated from XML.
		if (mToolBox != null && mToolBox.getParent() == null) {
			addToolBox();
		}
		if (mOrientation == 1) {
			measureVertical(widthMeasureSpec, heightMeasureSpec);
		} else {
			measureHorizontal(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Sums the heights of visible children into a column and takes the widest child plus margins
	 * as the width. The toolbox adds only its indicator height, and its full measured height
	 * becomes the minimum. Example: children of 100 and 50 px with no margins plus a 20 px
	 * indicator give 170; a toolbox measured at 300 raises the height to 300 and sets mExtraSpace
	 * to 130, before padding is added.
	 */
	private void measureVertical(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		int maxHeight = 0;
		int maxWidth = 0;
		int minimumHeight = 0;
		int childHeight = 0;
		int childWidth = 0;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Each child is measured against the whole spec with no space counted as used, so
			// later children do not shrink as the column fills.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			if (child == mToolBox) {
				childWidth = child.getMeasuredWidth();
				childHeight = mToolBox.getIndicatorHeight();
				minimumHeight = child.getMeasuredHeight();
			} else if (child instanceof ToolBox) {
				throw new IllegalStateException("Cannot add ToolBoxContent in ToolBoxLayout");
			} else {
				childHeight = child.getMeasuredHeight();
				childWidth = child.getMeasuredWidth();
			}
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(ToolBoxLayout.class.getSimpleName(), "ToolBoxLayout onMeasure, child[" + i
						+ "] height: " + childHeight);
			}
			maxWidth = Math.max(maxWidth, childWidth + lp.leftMargin + lp.rightMargin);
			maxHeight += childHeight + lp.topMargin + lp.bottomMargin;
		}
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(ToolBoxLayout.class.getSimpleName(), "ToolBoxLayout onMeasure, minimumHeight: "
					+ minimumHeight + ", maxHeight: " + maxHeight);
		}
		// Zero means no toolbox was measured, because it is gone, so no minimum applies.
		mExtraSpace = 0;
		if (minimumHeight != 0 && maxHeight < minimumHeight) {
			mExtraSpace = minimumHeight - maxHeight;
			maxHeight = minimumHeight;
		}
		// Padding is added after the minimum check, so the toolbox minimum applies to the content
		// area only.
		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(maxWidth, maxHeight);
	}

	/**
	 * Mirrors measureVertical along the x axis: widths are summed, the tallest child sets the
	 * height, and the toolbox counts only its indicator width, with its measured width as the
	 * minimum. Example: widths 80 and 40 plus a 16 px indicator give 136; a 200 px toolbox makes
	 * the width 200 and mExtraSpace 64.
	 */
	private void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		int maxHeight = 0;
		int maxWidth = 0;
		int minimumWidth = 0;
		int childHeight = 0;
		int childWidth = 0;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			if (child == mToolBox) {
				childWidth = mToolBox.getIndicatorWidth();
				childHeight = child.getMeasuredHeight();
				minimumWidth = child.getMeasuredWidth();
			} else if (child instanceof ToolBox) {
				throw new IllegalStateException("Cannot add ToolBoxContent in ToolBoxLayout");
			} else {
				childWidth = child.getMeasuredWidth();
				childHeight = child.getMeasuredHeight();
			}
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(ToolBoxLayout.class.getSimpleName(), "ToolBoxLayout onMeasure, child[" + i
						+ "] width: " + childWidth);
			}
			maxWidth += childWidth + lp.leftMargin + lp.rightMargin;
			maxHeight = Math.max(maxHeight, childHeight + lp.topMargin + lp.bottomMargin);
		}
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(ToolBoxLayout.class.getSimpleName(), "ToolBoxLayout onMeasure, minimumWidth: "
					+ minimumWidth + ", maxWidth: " + maxWidth);
		}
		// Reset on every pass so a shortfall from an earlier pass cannot shift the next layout.
		mExtraSpace = 0;
		if (minimumWidth != 0 && maxWidth < minimumWidth) {
			mExtraSpace = minimumWidth - maxWidth;
			maxWidth = minimumWidth;
		}
		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(maxWidth, maxHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mToolBox != null && mToolBox.getParent() == null) {
			addToolBox();
		}
		if (mOrientation == 1) {
			layoutVertical(l, t, r, b);
		} else {
			layoutHorizontal(l, t, r, b);
		}
		if (changed) {
			// the children are positioned now, so the animators can use their real positions
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
	}

	/**
	 * Chooses where hidden children are pushed to. Modes 0 and 1 use the left or top edge (0),
	 * mode 2 uses the measured width, and any other mode uses the measured height. It then builds
	 * or updates each non-toolbox child's animators from that child's current top; gone children
	 * are skipped.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int pushOffanchorValue = 0;
		switch (mToolBoxDisplayMode) {
		case 0:
			pushOffanchorValue = 0;
			break;
		case 1:
			pushOffanchorValue = 0;
			break;
		case 2:
			pushOffanchorValue = getMeasuredWidth();
			break;
		default:
			pushOffanchorValue = getMeasuredHeight();
			break;
		}
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE || child instanceof ToolBox) {
				continue;
			}
			setupAnimator(child, i, child.getTop(), pushOffanchorValue);
		}
	}

	/**
	 * Left and right modes give the toolbox the full height and its own width; every other mode
	 * gives it the full width and its own height. Index -1 appends it as the last child, and the
	 * layout routines treat the last child specially. addViewInLayout adds it without requesting
	 * another layout, which matters because this runs inside measure or layout.
	 */
	private void addToolBox() {
		MarginLayoutParams lp = null;
		switch (mToolBoxDisplayMode) {
		case 0:
		case 2:
			lp = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT,
					MarginLayoutParams.MATCH_PARENT);
			break;
		default:
			lp = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
					MarginLayoutParams.WRAP_CONTENT);
			break;
		}
		addViewInLayout(mToolBox, -1, lp);
	}

	/**
	 * Places children top to bottom from the top padding. When the toolbox is not gone, the column
	 * starts below its indicator in top mode; otherwise it starts mExtraSpace lower, so the stack
	 * moves down by the measured shortfall. Every child except the last is stacked with its
	 * margins.
	 */
	private void layoutVertical(int l, int t, int r, int b) {
		final int count = getChildCount();
		final int parentLeft = getPaddingLeft();
		final int parentTop = getPaddingTop();
		final boolean isShowTop = mToolBoxDisplayMode == 1;
		int childLeft = parentLeft;
		int childTop = parentTop;
		if (mToolBox.getVisibility() == VISIBLE || mToolBox.getVisibility() == INVISIBLE) {
			if (isShowTop) {
				childTop += mToolBox.getIndicatorHeight();
			} else {
				childTop += mExtraSpace;
			}
		}
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(ToolBoxLayout.class.getSimpleName(), "ToolBoxLayout onLayout, parentLeft: "
					+ parentLeft + ", parentTop: " + parentTop + ", mAnimationSpace: "
					+ mExtraSpace);
		}
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			final int childWidth = child.getMeasuredWidth();
			final int childHeight = child.getMeasuredHeight();
			childLeft = parentLeft + lp.leftMargin;
			// Last child, normally the toolbox: in top mode it is lifted so only its indicator
			// height lies below the top padding. For example, a 300 px child with a 20 px
			// indicator gets top = paddingTop - 280. Otherwise it starts right after the stacked
			// children.
			if (i == count - 1) {
				if (isShowTop) {
					childTop = parentTop - (childHeight - mToolBox.getIndicatorHeight());
				} else {
					childTop += lp.topMargin;
				}
				child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
			} else {
				childTop += lp.topMargin;
				child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
				childTop += childHeight + lp.bottomMargin;
			}
		}
	}

	/**
	 * Same scheme along x. In left mode the row starts after the indicator width; otherwise it
	 * starts mExtraSpace further right. In left mode the last child is pulled left so only its
	 * indicator width lies past the left padding.
	 */
	private void layoutHorizontal(int l, int t, int r, int b) {
		final int count = getChildCount();
		final int parentLeft = getPaddingLeft();
		final int parentTop = getPaddingTop();
		final boolean isShowLeft = mToolBoxDisplayMode == 0;
		int childLeft = parentLeft;
		int childTop = parentTop;
		if (mToolBox.getVisibility() == VISIBLE || mToolBox.getVisibility() == INVISIBLE) {
			if (isShowLeft) {
				childLeft += mToolBox.getIndicatorWidth();
			} else {
				childLeft += mExtraSpace;
			}
		}
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(ToolBoxLayout.class.getSimpleName(), "ToolBoxLayout onLayout, parentLeft: "
					+ parentLeft + ", parentTop: " + parentTop + ", mAnimationSpace: "
					+ mExtraSpace);
		}
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				final int childWidth = child.getMeasuredWidth();
				final int childHeight = child.getMeasuredHeight();
				childTop = parentTop + lp.topMargin;
				if (i == count - 1) {
					if (isShowLeft) {
						childLeft = parentLeft - (childWidth - mToolBox.getIndicatorWidth());
					} else {
						childLeft = childLeft + lp.leftMargin;
					}
					child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
				} else {
					childLeft += lp.leftMargin;
					child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
					childLeft += childWidth + lp.rightMargin;
				}
			}
		}
	}

	/**
	 * The out animator moves the child by an offset toward the push anchor, and the in animator
	 * returns it to translation 0. Modes 0 and 2 animate translationX by the anchor minus the
	 * child's left. Mode 1 animates translationY by anchor minus top minus height: top 40 and
	 * height 100 give -140, moving the child fully above the top edge. Other modes translate down
	 * by the measured height minus top.
	 */
	private void setupAnimator(View child, int index, int currentOffanchorValue, int pushOffanchorValue) {
		float translationOffset = pushOffanchorValue - currentOffanchorValue;
		String animationPropertyName = null;
		switch (mToolBoxDisplayMode) {
		case 0:
		case 2:
			animationPropertyName = "translationX";
			translationOffset = pushOffanchorValue - child.getLeft();
			break;
		case 1:
			animationPropertyName = "translationY";
			translationOffset = pushOffanchorValue - currentOffanchorValue
					- child.getMeasuredHeight();
			break;
		default:
			animationPropertyName = "translationY";
			translationOffset = pushOffanchorValue - currentOffanchorValue;
			break;
		}
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(ToolBoxLayout.class.getSimpleName(), "targetAnchor: " + currentOffanchorValue
					+ ", translationOffset: " + translationOffset);
		}
		// Animators are cached on the child under these two tag keys, so later size changes only
		// update their values.
		ObjectAnimator in = (ObjectAnimator) child.getTag(2147483646);
		ObjectAnimator out = (ObjectAnimator) child.getTag(Integer.MAX_VALUE);
		boolean isFirstTime = false;
		// Both animators are rebuilt if either tag is missing, and the property name is set only
		// at this point.
		if (in == null || out == null) {
			in = new ObjectAnimator();
			in.setTarget(child);
			in.setPropertyName(animationPropertyName);
			in.setInterpolator(new AccelerateDecelerateInterpolator());
			out = new ObjectAnimator();
			out.setTarget(child);
			out.setPropertyName(animationPropertyName);
			out.setInterpolator(new AccelerateDecelerateInterpolator());
			child.setTag(2147483646, in);
			child.setTag(Integer.MAX_VALUE, out);
			isFirstTime = true;
		}
		in.setFloatValues(0);
		out.setFloatValues(translationOffset);
		// The pair is registered with the toolbox only on creation; later calls just change the
		// values of the same animator objects.
		if (isFirstTime) {
			mToolBox.setPlayTogetherAnimation(out, in);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	/**
	 * Children added without params fill both axes.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Requests a new layout only when the value actually changes.
	 */
	public void setOrientation(int orientation) {
		if (mOrientation != orientation) {
			mOrientation = orientation;
			requestLayout();
		}
	}

	public int getOrientation() {
		return mOrientation;
	}

	public ToolBox getToolBoxContent() {
		return mToolBox;
	}
}
