/*
 * Lays out its children in one row or column and appends a ToolBox built from the same attributes.
 * Only the toolbox's indicator strip counts toward the measured size; the rest of the toolbox
 * extends past the edge chosen by the display mode. The toolbox is attached on the first measure
 * or layout pass. Measuring records mExtraSpace, which the layout pass for the same orientation
 * then uses as a leading offset. After a layout with changed bounds, each non-toolbox child gets a
 * cached pair of translation animators that slide it toward the toolbox's edge or back to zero,
 * and each new pair is handed to the toolbox once.
 */
package com.htc.drawingboard.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.htc.drawingboard.R;

/**
 * Only MarginLayoutParams are accepted, because measure and layout cast every child's params to
 * that type to read its margins.
 */
public class ToolBoxLayout extends ViewGroup {

    /**
     * Created in the constructor chain, so the null checks in onMeasure and onLayout pass in the
     * shown code. Because it is itself a ToolBox, any other ToolBox child makes measuring throw.
     */
    private ToolBox mToolBox = null;

    /**
     * Only LinearLayout.VERTICAL selects the vertical paths; any other value, including an unknown
     * one, takes the horizontal paths.
     */
    @ViewDebug.ExportedProperty(category = "measurement")
    private int mOrientation = LinearLayout.HORIZONTAL;

    /**
     * Written by whichever measure method last ran and read by the layout method of the same
     * orientation. It is zero unless the whole toolbox is longer along the main axis than the
     * children's sum with the toolbox counted at indicator size.
     */
    @ViewDebug.ExportedProperty(category = "measurement")
    private int mExtraSpace;

    // display mode: 0 = left, 1 = top, 2 = right, 3 = bottom
    private int mToolBoxDisplayMode = 3;

    public ToolBoxLayout(Context context) {
        this(context, null);
    }

    public ToolBoxLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both styleables are read from the same attrs; horizontal orientation and mode 3 apply when
     * an attribute is absent.
     */
    public ToolBoxLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The toolbox gets the same attributes and style as this layout. It is only attached
        // later, on the first measure or layout.
        mToolBox = new ToolBox(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DrawingBoard_ToolBoxLayout);
        mOrientation = a.getInt(R.styleable.DrawingBoard_ToolBoxLayout_drawingboard_orientation,
                LinearLayout.HORIZONTAL);
        a.recycle();

        a = context.obtainStyledAttributes(attrs,
                R.styleable.DrawingBoard__ToolBox);
        mToolBoxDisplayMode = a.getInt(
                R.styleable.DrawingBoard__ToolBox_drawingboard_toolboxMode,
                3);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The toolbox is attached here and in onLayout, not in the constructor. addViewInLayout
        // with index -1 appends it, so at that moment it is the last child, the one the layout
        // methods place by the indicator.
        if (mToolBox != null && mToolBox.getParent() == null) {
            addToolBox();
        }

        if (mOrientation == LinearLayout.VERTICAL) {
            measureVertical(widthMeasureSpec, heightMeasureSpec);
        } else {
            measureHorizontal(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureVertical(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        int minimumHeight = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // With zero used space, every child is measured against the whole parent spec,
                // regardless of the siblings measured before it.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child
                        .getLayoutParams();
                int childWidth = 0;
                int childHeight = 0;

                // composite the minimum height for animation
                // compute the sum total height for parent measured height
                if (child == mToolBox) {
                    childWidth = child.getMeasuredWidth();
                    childHeight = mToolBox.getIndicatorHeight();

                    // this height will be the same as child height
                    minimumHeight = child.getMeasuredHeight();
                } else {
                    // Any ToolBox other than mToolBox is rejected here.
                    if (child instanceof ToolBox) {
                        throw new IllegalStateException(
                                "Cannot add ToolBoxContent in ToolBoxLayout");
                    } else {
                        childWidth = child.getMeasuredWidth();
                        childHeight = child.getMeasuredHeight();
                    }
                }

                Log.d("ToolBoxLayout", "ToolBoxLayout onMeasure, child[" + i + "] height: "
                        + childHeight);
                maxWidth = Math.max(maxWidth, childWidth + lp.leftMargin + lp.rightMargin);
                // Heights and vertical margins add up along the column, while the width takes the
                // widest child plus its horizontal margins.
                maxHeight += childHeight + lp.topMargin + lp.bottomMargin;
            }
        }

        Log.d("ToolBoxLayout", "ToolBoxLayout onMeasure, minimumHeight: " + minimumHeight
                + ", maxHeight: " + maxHeight);

        // keep the extra space the toolbox needs beyond the other children
        mExtraSpace = 0;
        // Continuing the example, 360 < 500 gives mExtraSpace 140 and a height of 500 before
        // padding. A zero minimum means no toolbox was measured (GONE or zero height), and no
        // extra space is added.
        if (minimumHeight != 0 && maxHeight < minimumHeight) {
            mExtraSpace = minimumHeight - maxHeight;
            maxHeight = minimumHeight;
        }

        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(maxWidth, maxHeight);
    }

    private void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        int minimumWidth = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child
                        .getLayoutParams();

                int childWidth = 0;
                int childHeight = 0;

                // composite the minimum width for animation
                // compute the sum total width for parent measured width
                if (child == mToolBox) {
                    childWidth = mToolBox.getIndicatorWidth();
                    childHeight = child.getMeasuredHeight();

                    // this width will be the same as child width
                    minimumWidth = child.getMeasuredWidth();
                } else {
                    if (child instanceof ToolBox) {
                        throw new IllegalStateException(
                                "Cannot add ToolBoxContent in ToolBoxLayout");
                    } else {
                        childWidth = child.getMeasuredWidth();
                        childHeight = child.getMeasuredHeight();
                    }
                }

                Log.d("ToolBoxLayout", "ToolBoxLayout onMeasure, child[" + i + "] width: "
                        + childWidth);
                maxWidth += childWidth + lp.leftMargin + lp.rightMargin;
                maxHeight = Math.max(maxHeight, childHeight + lp.topMargin + lp.bottomMargin);
            }
        }

        Log.d("ToolBoxLayout", "ToolBoxLayout onMeasure, minimumWidth: " + minimumWidth
                + ", maxWidth: " + maxWidth);

        // keep the extra space the toolbox needs beyond the other children
        mExtraSpace = 0;
        // Example: a 400 px content child and a 300 px toolbox with a 50 px indicator sum to 450.
        // That is not below 300, so mExtraSpace stays 0 and the width stays 450.
        if (minimumWidth != 0 && maxWidth < minimumWidth) {
            mExtraSpace = minimumWidth - maxWidth;
            maxWidth = minimumWidth;
        }

        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mToolBox != null && mToolBox.getParent() == null) {
            addToolBox();
        }

        if (mOrientation == LinearLayout.VERTICAL) {
            layoutVertical(left, top, right, bottom);
        } else {
            layoutHorizontal(left, top, right, bottom);
        }

        // The current size is passed as both new and old, so the anchor and animator setup runs
        // again once the children have their final positions.
        if (changed) {
            // the children are positioned now, so the animators can use their real positions
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // the offset anchor to hide the view which below the toolbox
        int anchor = 0;

        // Top and left anchor at 0, bottom at the measured height and right at the measured width;
        // an unknown mode falls back to bottom. The anchor is the edge that hidden children slide
        // toward.
        switch (mToolBoxDisplayMode) {
            case 1: // top
                anchor = 0;
                break;
            case 3: // bottom
                anchor = getMeasuredHeight();
                break;
            case 0: // left
                anchor = 0;
                break;
            case 2: // right
                anchor = getMeasuredWidth();
                break;
            default:
                anchor = getMeasuredHeight();
                break;
        }

        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            // The toolbox is skipped, so only content children get animators. getTop is passed
            // even in left and right modes, where setupAnimator reads getLeft instead.
            if (child.getVisibility() != View.GONE && !(child instanceof ToolBox)) {

                // The child's current position and the edge anchor set how far the hide animation
                // moves it.
                setupAnimator(child, i, child.getTop(), anchor);
            }
        }
    }

    private void addToolBox() {
        ViewGroup.MarginLayoutParams params = null;

        // Left and right modes give the toolbox wrapped width and full height; top, bottom and
        // unknown modes give it full width and wrapped height.
        switch (mToolBoxDisplayMode) {
            case 0: // left
            case 2: // right
                params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                break;
            default:
                params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
        }

        // addViewInLayout adds the child without requesting another layout, which lets it run from
        // within onMeasure and onLayout.
        addViewInLayout(mToolBox, -1, params);

    }

    private void layoutVertical(int left, int top, int right, int bottom) {
        final int count = getChildCount();

        int childLeft;
        int childTop;

        int parentLeft = getPaddingLeft();
        int parentTop = getPaddingTop();

        // toolbox shown at the top
        final boolean reverse = mToolBoxDisplayMode == 1;

        int currentY = parentTop;
        // A GONE toolbox adds no leading offset.
        if (mToolBox.getVisibility() == View.VISIBLE
                || mToolBox.getVisibility() == View.INVISIBLE) {
            // In top mode the column starts below the indicator; otherwise it starts after
            // mExtraSpace. With content 300, toolbox 500 and indicator 60, bottom mode places the
            // content at 140 and top mode places it at 60.
            currentY += reverse ? mToolBox.getIndicatorHeight() : mExtraSpace;
        }

        Log.d("ToolBoxLayout", "ToolBoxLayout onLayout, parentLeft: " + parentLeft + ", parentTop: "
                + parentTop + ", mAnimationSpace: " + mExtraSpace);

        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child
                        .getLayoutParams();
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                childLeft = parentLeft + lp.leftMargin;

                // The last child is not added to currentY. In bottom mode it starts right after
                // the others, at 140 + 300 = 440, so its 60 px indicator ends at the 500 px
                // bottom. In top mode its top is 0 - (500 - 60) = -440 and its bottom is 60, so
                // only the indicator shows.
                if (i == count - 1) {
                    // this is last view, we will layout it according to the
                    // height of ToolBox Indicator
                    childTop = reverse ? parentTop - (childHeight - mToolBox.getIndicatorHeight())
                            : currentY + lp.topMargin;
                    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                } else {
                    childTop = currentY + lp.topMargin;
                    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                    // Both the top and bottom margins are added to the running offset.
                    currentY += childHeight + lp.topMargin + lp.bottomMargin;
                }

            }
        }

    }

    private void layoutHorizontal(int left, int top, int right, int bottom) {
        final int count = getChildCount();

        int childLeft;
        int childTop;

        int parentLeft = getPaddingLeft();
        int parentTop = getPaddingTop();

        // toolbox shown at the left
        final boolean reverse = mToolBoxDisplayMode == 0;

        int currentX = parentLeft;
        if (mToolBox.getVisibility() == View.VISIBLE
                || mToolBox.getVisibility() == View.INVISIBLE) {
            // This mirrors the vertical case: left mode starts the row after the indicator width,
            // and other modes start after mExtraSpace.
            currentX += reverse ? mToolBox.getIndicatorWidth() : mExtraSpace;
        }

        Log.d("ToolBoxLayout", "ToolBoxLayout onLayout, parentLeft: " + parentLeft + ", parentTop: "
                + parentTop + ", mAnimationSpace: " + mExtraSpace);

        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child
                        .getLayoutParams();
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                childTop = parentTop + lp.topMargin;

                if (i == count - 1) {
                    // this is last view, we will layout it according to the
                    // width of ToolBox Indicator
                    childLeft = reverse ? parentLeft - (childWidth - mToolBox.getIndicatorWidth())
                            : currentX + lp.leftMargin;
                    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                } else {
                    childLeft = currentX + lp.leftMargin;
                    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                    currentX += childWidth + lp.leftMargin + lp.rightMargin;
                }

            }
        }
    }

    /**
     * Sets, for one child, the translation it moves to when hidden (out) and back to 0 when shown
     * (in). In bottom mode the offset is anchor - top: height 800 and top 200 give 600, which
     * moves the child to the bottom edge. In top mode it is 0 - top - childHeight: top 200 and
     * height 100 give -300. Left and right use offset minus the child's left edge.
     */
    private void setupAnimator(View child, int index, int targetValue, int offset) {

        // Both initial values are overwritten by every branch of the switch.
        float translationOffset = offset - targetValue;
        String propertyName = "translationY";

        switch (mToolBoxDisplayMode) {
            case 3: // bottom
                propertyName = "translationY";
                translationOffset = offset - targetValue;
                break;
            case 1: // top
                propertyName = "translationY";
                translationOffset = offset - targetValue - child.getMeasuredHeight();
                break;
            case 0: // left
            case 2: // right
                propertyName = "translationX";
                // For side modes the offset is measured from the child's current left edge, so
                // targetValue plays no part.
                translationOffset = offset - child.getLeft();
                break;
            default:
                propertyName = "translationY";
                translationOffset = offset - targetValue;
                break;
        }

        Log.d("ToolBoxLayout", "targetAnchor: " + targetValue + ", translationOffset: "
                + translationOffset);

        // show and hide animators are cached on the view's tags
        ObjectAnimator inAnimator = (ObjectAnimator) child
                .getTag(2147483646);
        ObjectAnimator outAnimator = (ObjectAnimator) child
                .getTag(Integer.MAX_VALUE);

        boolean setAnim = false;

        // A new pair is created only when either tag is empty. A child that already has both keeps
        // its animators, property name and interpolators, and only their values are refreshed
        // below. mToolBoxDisplayMode is set only during construction, so the cached property name
        // keeps matching the mode.
        if (inAnimator == null || outAnimator == null) {
            inAnimator = new ObjectAnimator();
            inAnimator.setTarget(child);
            inAnimator.setPropertyName(propertyName);
            inAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            outAnimator = new ObjectAnimator();
            outAnimator.setTarget(child);
            outAnimator.setPropertyName(propertyName);
            outAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            child.setTag(2147483646, inAnimator);
            child.setTag(Integer.MAX_VALUE, outAnimator);

            setAnim = true;
        }

        // Each animator gets a single value, so it runs from the property's current value at
        // start. The in animator ends at 0; the out animator ends at the newly computed offset,
        // which can change on every size change.
        inAnimator.setFloatValues(0f);
        outAnimator.setFloatValues(translationOffset);

        // Only a newly created pair is handed to the toolbox, so repeated layouts do not register
        // the same child again.
        if (setAnim) {
            mToolBox.setPlayTogetherAnimation(outAnimator, inAnimator);
        }

    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Params of any other type are converted through generateLayoutParams(LayoutParams), which
        // builds MarginLayoutParams from the width and height.
        return p instanceof ViewGroup.MarginLayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new ViewGroup.MarginLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the parent in both directions.
        return new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT,
                ViewGroup.MarginLayoutParams.MATCH_PARENT);
    }

    /**
     * Only an actual change requests a layout; mExtraSpace is then recomputed on the next measure.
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

    /**
     * Returns the toolbox even before it has been attached as a child.
     */
    public ToolBox getToolBoxContent() {
        return mToolBox;
    }

}
