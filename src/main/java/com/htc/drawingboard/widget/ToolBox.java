/*
 * Builds a bottom-anchored slide-out panel: a content view inflated from a layout attribute and an
 * indicator container are added as children, and the whole view slides along its translation
 * property. The constructor reads styled attributes, rejects every mode but bottom, and calls
 * setDisplayMode to wire the open and close animator sets; onSizeChanged later supplies the slide
 * distances once sizes are known. onTouchEvent turns a tap on the indicator, or a drag past touch
 * slop in the right direction, into toggle(), which flips mIsShown and starts one set. The view
 * listens to its own sets to keep mIsAnimating, during which touches are intercepted and toggles
 * dropped, and to show or hide the content.
 */
package com.htc.drawingboard.widget;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.drawingboard.R;

import java.util.ArrayList;

/**
 * ToolBox is a widget like Panel with indicator.
 * Tapping the indicator or dragging the tool box opens or closes it.
 * Display modes are left(0), top(1), right(2) and bottom(3); only bottom is supported now.
 */
public class ToolBox extends RelativeLayout implements Animator.AnimatorListener{

    /**
     * Gesture focus at ACTION_DOWN: the origin for the drag distance and the point tested against
     * the indicator on a tap.
     */
    private float mDownFocusX;
    private float mDownFocusY;
    private ImageView mIndicator;
    private View mIndicatorContainer;
    private View mIndicatorContainerBg;

    /**
     * Created empty: setDisplayMode sets target and property, onSizeChanged the end values, and
     * setDuration the duration.
     */
    private ObjectAnimator mLayoutInAnimator = new ObjectAnimator();
    private ObjectAnimator mLayoutOutAnimator = new ObjectAnimator();
    private ObjectAnimator mIndicatorInAnimator = new ObjectAnimator();
    private ObjectAnimator mIndicatorOutAnimator = new ObjectAnimator();
    private ObjectAnimator mIndicatorInTranslateAnimator = new ObjectAnimator();
    private ObjectAnimator mIndicatorOutTranslateAnimator = new ObjectAnimator();
    private ObjectAnimator mContentInAnimator = new ObjectAnimator();
    private ObjectAnimator mContentOutAnimator = new ObjectAnimator();
    /**
     * Open and close sets, each playing its list together; setPlayTogetherAnimation replaces both
     * and copies their listeners across.
     */
    private AnimatorSet mInAnimatorSet = new AnimatorSet();
    private AnimatorSet mOutAnimatorSet = new AnimatorSet();
    /**
     * These only grow: setDisplayMode and setPlayTogetherAnimation append to them.
     */
    private ArrayList<Animator> mInAnimators = new ArrayList<Animator>();
    private ArrayList<Animator> mOutAnimators = new ArrayList<Animator>();

    // Indicator display mode, left/top/right/bottom
    @ViewDebug.ExportedProperty(category = "layout", mapping = {
            @ViewDebug.IntToString(from = 0, to = "LEFT"),
            @ViewDebug.IntToString(from = 1, to = "TOP"),
            @ViewDebug.IntToString(from = 2, to = "RIGHT"),
            @ViewDebug.IntToString(from = 3, to = "BOTTOM") })
    private int mDisplayMode = 3;

    // True if the tool box is shown.
    @ViewDebug.ExportedProperty
    private boolean mIsShown = false;

    // True if the current gesture has moved beyond the touch slop.
    private boolean mIsMoving = false;

    // Toolbox content view.
    private View mContent = null;

    // True if we should not interrupt the tool box animation.
    private boolean mIsAnimating = false;

    /**
     * Taken from the animationDuration attribute, 500 if that is absent.
     */
    @ViewDebug.ExportedProperty
    private int mDuration;

    /**
     * Kept squared so ACTION_MOVE can compare a squared distance without a square root; a slop of
     * 8 gives 64.
     */
    private int mTouchSlopSquare;


    public ToolBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Recycled only after every attribute has been read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DrawingBoard__ToolBox);
        
        // Set background.
        Drawable background = ta.getDrawable(R.styleable.DrawingBoard__ToolBox_drawingboard_background);
        setBackground(background);

        // Add content view.
        int contentId = ta.getResourceId(R.styleable.DrawingBoard__ToolBox_drawingboard_contentLayout, -1);
        // Without a contentLayout attribute mContent stays null, and the visibility and listener
        // code checks for that.
        if (contentId != -1) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mContent = li.inflate(contentId, this, false);
            // Starts invisible and transparent; the open animation fades alpha to 1 after
            // onAnimationStart makes it visible.
            mContent.setAlpha(0.0f);
            mContent.setVisibility(View.INVISIBLE);
        }

        // Set init mode , default is bottom
        mDisplayMode = ta.getInt(R.styleable.DrawingBoard__ToolBox_drawingboard_toolboxMode, 3);
        // Any mode but bottom (3) throws before the indicator is inflated.
        switch (mDisplayMode) {
        // Temporary only support bottom mode.
        case 3:
            break;
        default:
            throw new IllegalArgumentException("Now toolbox only support bottom mode!!!");
        }

        // Init indicator and background
        inflateIndicator();
        Drawable indicatorDrawable = ta.getDrawable(R.styleable.DrawingBoard__ToolBox_drawingboard_indicatorDrawable);
        if (indicatorDrawable == null) {
            indicatorDrawable = context.getResources().getDrawable(R.drawable.photo_editor_collapse);
        }
        mIndicator.setImageDrawable(indicatorDrawable);

        // Needs mIndicator from inflateIndicator, which in turn needs mDisplayMode read first, so
        // these steps keep this order.
        setDisplayMode(mDisplayMode);

        mDuration = ta.getInt(R.styleable.DrawingBoard__ToolBox_drawingboard_animationDuration, 500);
        setDuration(mDuration);

        ta.recycle();

        // Add content and indicator to parent.
        if (mContent != null) {
            // Content is added before the indicator, so the indicator draws above it.
            addView(mContent);
        }
        addView(mIndicatorContainer);

        // Get touch slop square.
        ViewConfiguration vc = ViewConfiguration.get(context);
        int scaledTouchSlop = vc.getScaledTouchSlop();
        mTouchSlopSquare = scaledTouchSlop * scaledTouchSlop;
    }

    /**
     * Inflate layout for indicator.
     */
    private void inflateIndicator() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        switch(mDisplayMode) {
        // Skip left/top/right mode temporarily
        case 0:
        case 1:
        case 2:
            break;
        default:
            // From the constructor only mode 3 gets here, because every other mode has already
            // been rejected.
            mIndicatorContainer = li.inflate(R.layout.specific_drawingboard_toolbox_indicator, this, false);
            mIndicator = (ImageView)mIndicatorContainer.findViewById(R.id.indicator);
            mIndicatorContainerBg = mIndicatorContainer.findViewById(R.id.indicator_bg);
            break;
        }
    }

    /**
     * Calculate animation translation shift by indicator size and content size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The offsets depend on measured sizes and the container's layout, so they are worked out
        // here rather than in the constructor.
        float translationOffset = 0;

        View parent = null;
        if (getParent() instanceof View) {
            parent = (View) getParent();
        }
        // Without a View parent the animators keep no end values.
        if (parent == null) {
            Log.w("ToolBox", "Parent is null!!!");
            return;
        }

        float indicatorTranslationOffset;
        
        int dimen =  getContext().getResources().getDimensionPixelOffset(R.dimen.leading);
        
        switch (mDisplayMode) {
        case 0:
            translationOffset = getMeasuredWidth() - getIndicatorWidth();

            indicatorTranslationOffset = mIndicatorContainer.getRight() - dimen - mIndicator.getRight();
            break;
        case 1:
            translationOffset = getMeasuredHeight() - getIndicatorHeight();
            
            indicatorTranslationOffset = mIndicatorContainer.getBottom() - dimen - mIndicator.getBottom();
            break;
        case 2:
            translationOffset = getIndicatorWidth() - getMeasuredWidth();
            indicatorTranslationOffset = dimen - mIndicator.getLeft();
            break;
        default:
            // With height 400 and indicator height 80, the open animation ends at translationY
            // -320 and the close returns to 0.
            translationOffset = getIndicatorHeight() - getMeasuredHeight();
            // Offsets the indicator by dimen minus half the gap between container and indicator:
            // dimen 10, container 80 and indicator 48 give 10-16 = -6.
            indicatorTranslationOffset = dimen - (mIndicatorContainer.getMeasuredHeight()-mIndicator.getMeasuredHeight())/2;
            break;

        }

        Log.d("ToolBox", "onSizeChanged, translationOffset: " + translationOffset);

        // With a single value each animator starts from the property's current value, so a close
        // ends at 0 wherever the open stopped.
        mLayoutInAnimator.setFloatValues(translationOffset);
        mLayoutOutAnimator.setFloatValues(0);
        
        mIndicatorInTranslateAnimator.setFloatValues(indicatorTranslationOffset);
        mIndicatorOutTranslateAnimator.setFloatValues(0);
    }

    /**
     * Handle drag and tap gestures to toggle the tool box.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Focus is the mean of the pointers still down; on ACTION_POINTER_UP the lifting pointer
        // is dropped, so pointers at x 100 and 300 plus a lifting one at 900 give 200.
        final boolean pointerUp =
                    (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = pointerUp ? ev.getActionIndex() : -1;

        float sumX = 0, sumY = 0;
        final int count = ev.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;
            sumX += ev.getX(i);
            sumY += ev.getY(i);
        }
        // A pointer-up always involves at least two pointers, so the divisor stays positive.
        final int div = pointerUp ? count - 1 : count;
        final float focusX = sumX / div;
        final float focusY = sumY / div;

        boolean result=true;
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mDownFocusX = focusX;
            mDownFocusY = focusY;
            break;

        case MotionEvent.ACTION_MOVE:
            // Truncated to int before squaring, so the check uses whole pixels.
            final int deltaX = (int) (focusX - mDownFocusX);
            final int deltaY = (int) (focusY - mDownFocusY);
            int distance = (deltaX * deltaX) + (deltaY * deltaY);
            // Once past slop, the gesture counts as a drag until ACTION_UP or ACTION_CANCEL clears
            // the flag.
            if (distance > mTouchSlopSquare) {
                mIsMoving = true;
            }
            break;

        case MotionEvent.ACTION_UP:
            if (mIsMoving) {
                // The drag is measured from the down focus to the primary pointer's final
                // position, not to the focus.
                float startToMovePointX = ev.getX() - mDownFocusX;
                float startToMovePointY = ev.getY() - mDownFocusY;
                float movePointDistance = 0;
                switch(mDisplayMode) {
                case 0:
                case 2:
                    if (isHorizontalScroll(startToMovePointX, startToMovePointY)) {
                        movePointDistance = startToMovePointX;
                    }
                    break;
                // Bottom mode lands here: only a mostly vertical drag counts; otherwise the
                // distance stays 0 and shouldToggle refuses it.
                default:
                    if (isVerticalScroll(startToMovePointX, startToMovePointY)) {
                        movePointDistance = startToMovePointY;
                    }
                    break;
                }

                if (shouldToggle(mDisplayMode, mIsShown, movePointDistance)) {
                    toggle();
                }
            } else {
                // A gesture that never passed slop is a tap; it toggles only if it began inside
                // the indicator container.
                if (isHitIndicator((int) mDownFocusX, (int) mDownFocusY)) {
                    toggle();
                }
            }

            mIsMoving = false;
            break;

        case MotionEvent.ACTION_CANCEL:
            mIsMoving = false;
            break;
        // Other actions, such as ACTION_POINTER_DOWN, are reported as unhandled.
        default:
            result=false;
        }
        return result;
    }

    /**
     * Intercept all touch events while animating.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While animating, children get no touches; events go to onTouchEvent, where toggle
        // ignores them.
        if (mIsAnimating) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        Log.d("ToolBox", "onAnimationStart");
        mIsAnimating = true;
        // toggle flips mIsShown before starting a set, so true here means the open animation: the
        // content is shown so its fade-in can be seen.
        if (mIsShown && mContent != null) {
            mContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Log.d("ToolBox", "onAnimationEnd");
        mIsAnimating = false;
        // After the close animation, the faded-out content is hidden.
        if (!mIsShown && mContent != null) {
            mContent.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        Log.d("ToolBox", "onAnimationCancel");
        // Only the flag is cleared here; visibility is left as it is.
        mIsAnimating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Show or hide the tool box.
     */
    public void toggle() {
        Log.d("ToolBox", "toggle, mIsAnimating: " + mIsAnimating);
        // Toggles during an animation are dropped, not queued, so mIsShown matches the last set
        // started.
        if (!mIsAnimating) {
            mIsShown = !mIsShown;
            if (mIsShown) {
                // The indicator background appears as opening starts and goes as closing starts.
                mIndicatorContainerBg.setVisibility(View.VISIBLE);
                mInAnimatorSet.start();
            } else {
                mIndicatorContainerBg.setVisibility(View.GONE);
                mOutAnimatorSet.start();
            }
        } else {
            Log.w("ToolBox", "Animation is running, skip toggle!");
        }
    }

    /**
     * Get indicator's height
     * @return height of indicator
     */
    public int getIndicatorHeight() {
        // A measured size, so 0 until the container has been measured; onSizeChanged relies on it.
        return mIndicatorContainer.getMeasuredHeight();
    }

    /**
     * Get indicator's width
     * @return width of indicator
     */
    public int getIndicatorWidth() {
        return mIndicatorContainer.getMeasuredWidth();
    }

    /**
     * Set indicator's drawable.
     * @param drawable indicator's drawable
     */
    public void setIndicatorDrawable(Drawable drawable) {
        mIndicator.setImageDrawable(drawable);
    }

    /**
     * Set content view's click listener
     * @param listener click listener
     */
    public void setOnContentClickListener(View.OnClickListener listener) {
        // Nothing happens without content; for a ViewGroup, only its direct children get the
        // listener, not the group itself or deeper views.
        if (mContent != null) {
            if (mContent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) mContent;
                final int count = vg.getChildCount();
                View child;
                for (int i = 0; i < count; i++) {
                    child = vg.getChildAt(i);
                    child.setOnClickListener(listener);
                }
            } else {
                mContent.setOnClickListener(listener);
            }
        }
    }

    /**
     * Set the in animation listener
     * @param listener AnimatorListener of animator
     */
    public void setInAnimationListener(AnimatorListener listener) {
        // Added to the current set; setPlayTogetherAnimation carries it over to the replacement
        // set.
        mInAnimatorSet.addListener(listener);
    }

    /**
     * Set the out animation listener
     * @param listener AnimatorListener of animator
     */
    public void setOutAnimationListener(AnimatorListener listener) {
        mOutAnimatorSet.addListener(listener);
    }

    /**
     * Check moving point if is horizontal scrolled.
     * @param xDis x displacement.
     * @param yDis y displacement.
     * @return a boolean value to check moving point is horizontal scrolled.
     */
    private boolean isHorizontalScroll(float xDis, float yDis) {
        // Equal magnitudes count as neither horizontal nor vertical, so an exact diagonal drag
        // never toggles.
        if (Math.abs(xDis) > Math.abs(yDis)) {
            return true;
        }
        return false;
    }

    /**
     * Check moving point if is vertical scrolled.
     * @param xDis x displacement.
     * @param yDis y displacement.
     * @return a boolean value to check moving point is vertical scrolled.
     */
    private boolean isVerticalScroll(float xDis, float yDis) {
        if (Math.abs(xDis) < Math.abs(yDis)) {
            return true;
        }
        return false;
    }

    /**
     * Check should toggle at this status.
     * @return a boolean value to check should toggle.
     */
    private boolean shouldToggle(int mDisplayMode, boolean isShown, float displacement) {
        // The parameter shadows the field. In bottom mode, a downward drag (positive) closes a
        // shown box and an upward drag (negative) opens a hidden one; zero never toggles. For
        // example, hidden with displacement -50 returns true.
        switch (mDisplayMode) {
        case 0:
        case 1:
            if (isShown) {
                if (displacement < 0) {
                    return true;
                }
            } else {
                if (displacement > 0) {
                    return true;
                }
            }
            break;
        default:
            if (isShown) {
                if (displacement > 0) {
                    return true;
                }
            } else {
                if (displacement < 0) {
                    return true;
                }
            }
            break;
        }

        return false;
    }

    /**
     * Set displayment mode
     * @param displayMode displayment mode
     */
    void setDisplayMode(int displayMode) {
        mDisplayMode = displayMode;

        String translateName;

        // Bottom mode: opening turns the indicator from 0 to 180 degrees and shrinks it to 0.6;
        // closing turns it from 180 to 360 and restores scale 1, so it ends looking as it started.
        float inFromRotateValue = 0, inToRotateValue = 0;
        float outFromRotateValue = 0, outToRotateValue = 0;

        switch(mDisplayMode) {
        case 0:
            inFromRotateValue = 90f;
            inToRotateValue = 270f;
            outFromRotateValue = 270f;
            outToRotateValue = 90f;
            translateName = "translationX";
            break;
        case 1:
            inFromRotateValue = 180;
            inToRotateValue = 360;
            outFromRotateValue = 360;
            outToRotateValue = 180;
            translateName = "translationY";
            break;
        case 2:
            inFromRotateValue = 270f;
            inToRotateValue = 90f;
            outFromRotateValue = 90f;
            outToRotateValue = 270f;
            translateName = "translationX";
            break;
        default:
            inFromRotateValue = 0;
            inToRotateValue = 180;
            outFromRotateValue = 180;
            outToRotateValue = 360;
            translateName = "translationY";
        }

        // Sets the resting angle before any animation runs.
        mIndicator.setRotation(inFromRotateValue);

        mLayoutInAnimator.setTarget(this);
        mLayoutInAnimator.setPropertyName(translateName);
        mLayoutInAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        mLayoutOutAnimator.setTarget(this);
        mLayoutOutAnimator.setPropertyName(translateName);
        mLayoutOutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        PropertyValuesHolder inRotation = PropertyValuesHolder.ofFloat("rotation", inFromRotateValue, inToRotateValue);
        PropertyValuesHolder inSx = PropertyValuesHolder.ofFloat("scaleX", 0.6f);
        PropertyValuesHolder inSy = PropertyValuesHolder.ofFloat("scaleY", 0.6f);

        // A new animator replaces this field on each call, unlike the layout and translate
        // animators, which are reconfigured in place.
        mIndicatorInAnimator = ObjectAnimator.ofPropertyValuesHolder(mIndicator, inRotation, inSx, inSy);

        mIndicatorInTranslateAnimator.setTarget(mIndicator);
        mIndicatorInTranslateAnimator.setPropertyName(translateName);
        mIndicatorInTranslateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        PropertyValuesHolder outRotation = PropertyValuesHolder.ofFloat("rotation", outFromRotateValue, outToRotateValue);
        PropertyValuesHolder outSx = PropertyValuesHolder.ofFloat("scaleX", 1);
        PropertyValuesHolder outSy = PropertyValuesHolder.ofFloat("scaleY", 1);
        mIndicatorOutAnimator = ObjectAnimator.ofPropertyValuesHolder(mIndicator, outRotation, outSx, outSy);

        mIndicatorOutTranslateAnimator.setTarget(mIndicator);
        mIndicatorOutTranslateAnimator.setPropertyName(translateName);
        mIndicatorOutTranslateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // Fades the content to alpha 1 for opening and 0 for closing, starting from whatever alpha
        // it has.
        mContentInAnimator = ObjectAnimator.ofFloat(mContent, "alpha", 1.0f);
        mContentOutAnimator = ObjectAnimator.ofFloat(mContent, "alpha", 0.0f);

        // The lists are appended to without being cleared.
        mInAnimators.add(mLayoutInAnimator);
        mInAnimators.add(mIndicatorInAnimator);
        mInAnimators.add(mIndicatorInTranslateAnimator);
        mInAnimators.add(mContentInAnimator);

        mOutAnimators.add(mLayoutOutAnimator);
        mOutAnimators.add(mIndicatorOutAnimator);
        mOutAnimators.add(mIndicatorOutTranslateAnimator);
        mOutAnimators.add(mContentOutAnimator);

        mInAnimatorSet.playTogether(mInAnimators);
        // This view listens to both sets to drive mIsAnimating and content visibility.
        mInAnimatorSet.addListener(this);

        mOutAnimatorSet.playTogether(mOutAnimators);
        mOutAnimatorSet.addListener(this);
    }

    /**
     * Set the animation duration
     * @param duration animation duration
     */
    void setDuration(int duration) {
        this.mDuration = duration;
        // Only the two layout animators take this duration; the indicator and content animators
        // keep their own.
        mLayoutInAnimator.setDuration(mDuration);
        mLayoutOutAnimator.setDuration(mDuration);
    }

    /**
     * Set play together animation
     * @param inAnimator in animation
     * @param outAnimator out animation
     */
    public void setPlayTogetherAnimation(ObjectAnimator inAnimator, ObjectAnimator outAnimator) {
        // Only add animators
        mInAnimators.add(inAnimator);
        // The caller's animators are appended, and then both sets are rebuilt from the full lists.
        mOutAnimators.add(outAnimator);

        // Preserve animator listeners.
        ArrayList<AnimatorListener> inListeners = mInAnimatorSet.getListeners();
        // getListeners returns null when no listener was ever added, hence the checks below.
        ArrayList<AnimatorListener> outListeners = mOutAnimatorSet.getListeners();

        // The copied listeners include this view's own, so mIsAnimating and content visibility
        // keep working on the new set.
        mInAnimatorSet = new AnimatorSet();
        if (inListeners != null) {
            for (AnimatorListener l : inListeners) {
                mInAnimatorSet.addListener(l);
            }
        }
        mInAnimatorSet.playTogether(mInAnimators);

        mOutAnimatorSet = new AnimatorSet();
        if (outListeners != null) {
            for (AnimatorListener l : outListeners) {
                mOutAnimatorSet.addListener(l);
            }
        }
        mOutAnimatorSet.playTogether(mOutAnimators);
    }

    /**
     * Check if x y is hit the indicator.
     * @param x point x
     * @param y point y
     * @return a boolean value to check is hit indicator.
     */
    private boolean isHitIndicator(int x, int y) {
        // Container bounds in this view's coordinates, the same space as the down focus; contains
        // excludes the right and bottom edges.
        Rect rect = new Rect(mIndicatorContainer.getLeft(), mIndicatorContainer.getTop(),
                mIndicatorContainer.getRight(), mIndicatorContainer.getBottom());
        return rect.contains(x, y);
    }
}
