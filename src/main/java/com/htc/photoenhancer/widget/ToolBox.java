/*
 * A panel that slides open and closed along one axis, carrying an inflated content view and a
 * rotating indicator handle. The constructor reads styled attributes, inflates the content and the
 * indicator, and calls setDisplayMode to build an "in" and an "out" AnimatorSet. onSizeChanged
 * then fills in the translation targets once sizes are known, so the sets should only start after
 * layout. Taps on the indicator and swipes along the axis reach toggle through onTouchEvent;
 * toggle flips mIsShown and starts one set. The class listens to its own sets and uses
 * mIsAnimating to drop toggles and intercept child touches while one runs.
 */
package com.htc.photoenhancer.widget;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug.ExportedProperty;
import android.view.ViewDebug.IntToString;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.R;

import java.util.ArrayList;

public class ToolBox extends RelativeLayout implements AnimatorListener {
    
    /**
     * Layout animators move the whole ToolBox along the mode's axis; setDisplayMode gives them a
     * target and property, and onSizeChanged gives them their end values.
     */
    private ObjectAnimator mLayoutInAnimator = new ObjectAnimator();
    private ObjectAnimator mLayoutOutAnimator = new ObjectAnimator();
    /**
     * Replaced in setDisplayMode by animators that rotate and scale the indicator image, so the
     * instances created here are discarded.
     */
    private ObjectAnimator mIndicatorInAnimator = new ObjectAnimator();
    private ObjectAnimator mIndicatorOutAnimator = new ObjectAnimator();
    private ObjectAnimator mIndicatorInTranslateAnimator = new ObjectAnimator();
    private ObjectAnimator mIndicatorOutTranslateAnimator = new ObjectAnimator();
    /**
     * Replaced in setDisplayMode by alpha fades of the content view.
     */
    private ObjectAnimator mContentInAnimator = new ObjectAnimator();
    private ObjectAnimator mContentOutAnimator = new ObjectAnimator();
    
    /**
     * Rebuilt by setPlayTogetherAnimation, so a reference to an old set will not see later
     * additions; listeners are carried over to the new sets.
     */
    private AnimatorSet mInAnimatorSet = new AnimatorSet();
    private AnimatorSet mOutAnimatorSet = new AnimatorSet();
    
    /**
     * Members the sets play together; setDisplayMode fills these lists and
     * setPlayTogetherAnimation appends to them.
     */
    private ArrayList<Animator> mInAnimators = new ArrayList<Animator>();
    private ArrayList<Animator> mOutAnimators = new ArrayList<Animator>();
    
    /**
     * Which edge the box docks to, 0 to 3 as mapped below; the constructor rejects anything but 3.
     */
    @ExportedProperty(category = "layout", mapping = { @IntToString(from = 0, to = "LEFT"),
                                                       @IntToString(from = 1, to = "TOP"),
                                                       @IntToString(from = 2, to = "RIGHT"),
                                                       @IntToString(from = 3, to = "BOTTOM") } )
    private int mDisplayMode = 3;
    
    /**
     * Target open state, flipped when an animation starts rather than when it ends, so it already
     * holds the new state mid-animation.
     */
    @ExportedProperty
    private boolean mIsShown = false;
    /**
     * Set once a gesture passes the touch slop and cleared on up or cancel; it decides between
     * swipe handling and tap handling.
     */
    private boolean mIsMoving = false;
    private View mContent = null;
    private ImageView mIndicator = null;
    private View mIndicatorContainer = null;
    /**
     * True from a set's start until its end or cancel; it blocks toggle and close and makes
     * onInterceptTouchEvent take all touches.
     */
    private boolean mIsAnimating = false;
    /**
     * Distance the layout moves when opening, recorded by onSizeChanged for
     * getlayoutTranslationOffset.
     */
    private float mlayoutTranslationOffset;
    
    /**
     * Slop is kept squared so onTouchEvent can compare it against a squared distance without a
     * square root.
     */
    private int mTouchSlopSquare;
    /**
     * Focal point of the down event, in this view's coordinates.
     */
    private float mDownFocusX;
    private float mDownFocusY;
    
    /**
     * Duration in milliseconds applied by setDuration; it defaults to 500 when the attribute is
     * absent.
     */
    @ExportedProperty
    private int mDuration;
    
    public ToolBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Order matters: mDisplayMode must be read before inflateIndicator, mIndicator must exist
     * before its drawable is set, and mContent and mIndicator must both exist before
     * setDisplayMode builds animators on them.
     */
    public ToolBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolBox);
        
        Drawable d = a.getDrawable(R.styleable.ToolBox_background);
        setBackground(d);
        
        int contentLayoutId = a.getResourceId(R.styleable.ToolBox_contentLayout, -1);
        if (contentLayoutId != -1) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching, so layout params come from this parent but the view is
            // only added after the checks below.
            mContent = li.inflate(contentLayoutId, this, false);

            // Starts transparent and invisible to match the closed state, since mIsShown starts
            // false and the in animator fades alpha up to 1.
            mContent.setAlpha(0f);
            mContent.setVisibility(View.INVISIBLE);
        }
        
        // Mode defaults to 3 (bottom) when the attribute is absent.
        mDisplayMode = a.getInt(R.styleable.ToolBox_toolboxMode, 3);
        
        //Now toolbox only support bottom mode!!!
        if (mDisplayMode != 3) { throw new IllegalArgumentException("Now toolbox only support bottom mode!!!"); }

        inflateIndicator();
        Drawable indicatorDrawable = a.getDrawable(R.styleable.ToolBox_indicatorDrawable);
        // Falls back to the built-in collapse drawable when no indicator drawable is given.
        if (indicatorDrawable == null) {
            indicatorDrawable = context.getResources().getDrawable(R.drawable.photo_editor_collapse);
        }
        mIndicator.setImageDrawable(indicatorDrawable);
        setDisplayMode(mDisplayMode);
        
        mDuration = a.getInt(R.styleable.ToolBox_animationDuration, 500);
        setDuration(mDuration);
        
        a.recycle();
        
        // Content is added before the indicator container, so the indicator is drawn above it
        // where they overlap.
        if (mContent != null) {
            addView(mContent);
        }
        addView(mIndicatorContainer);
        
        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        // Example: a scaled slop of 16 px gives 256.
        mTouchSlopSquare = touchSlop*touchSlop;
    }
    
    /**
     * Only mode 3, or any unknown value, inflates anything; for modes 0 to 2 mIndicatorContainer
     * and mIndicator stay null, a path the constructor never reaches because it throws first.
     */
    private void inflateIndicator() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (mDisplayMode) {
        case 0:
            break;
        case 1:
            break;
        case 2:
            break;
        case 3:
        default:
            mIndicatorContainer = li.inflate(R.layout.specific_enhancer_toolbox_indicator, this, false);
            mIndicator = (ImageView) mIndicatorContainer.findViewById(R.id.indicator);
            break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Offsets are recomputed on every size change because both depend on the measured sizes of
        // this view and of the indicator.
        super.onSizeChanged(w, h, oldw, oldh);
        
        View parent = null;
        if (getParent() instanceof View) {
            parent = (View) getParent();
        }
        
        // Without a View parent the method returns before setting any values, so the animators
        // keep whatever an earlier call gave them.
        if (parent == null) {
            Log.w("ToolBox", "Parent is null!!!");
            return;
        }
        
        // TranslationOffset is the amount of contentView and indicatorView moving during animation.
        float translationOffset = 0;
        float translationIndicatorOffset = 0;
        // Leading is a pixel dimension used to place the indicator relative to its container's
        // edge.
        int leading = getContext().getResources().getDimensionPixelOffset(R.dimen.leading);
        
        switch (mDisplayMode) {
        case 0:
            translationOffset = getMeasuredWidth() - getIndicatorWidth();
            translationIndicatorOffset = (mIndicatorContainer.getRight()-leading) - mIndicator.getRight();
            break;
        case 1:
            translationOffset = getMeasuredHeight() - getIndicatorHeight();
            translationIndicatorOffset = (mIndicatorContainer.getBottom()-leading) - mIndicator.getBottom();
            break;
        case 2:
            translationOffset =  getIndicatorWidth() - getMeasuredWidth();
            translationIndicatorOffset = leading - mIndicator.getLeft();
            break;
        case 3:
        default:
            // Bottom mode example: height 300 and indicator container height 60 give -240, so
            // opening moves the box up 240 px and closing brings it back to 0. For the indicator,
            // leading 8 with container 60 and image 40 gives 8 - 10 = -2, the halved gap using
            // integer division.
            translationOffset = getIndicatorHeight() - getMeasuredHeight();
            translationIndicatorOffset = leading - (mIndicatorContainer.getMeasuredHeight() - mIndicator.getMeasuredHeight())/2;
            break;
        }

        mlayoutTranslationOffset=translationOffset;
        
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d("ToolBox", "onSizeChanged, translationOffset: " + translationOffset);
        }
        // A single value makes each animator run from the property's current value to it, so "in"
        // reaches the offset and "out" returns to 0 wherever they start.
        mLayoutInAnimator.setFloatValues(translationOffset);
        mLayoutOutAnimator.setFloatValues(0);

        mIndicatorInTranslateAnimator.setFloatValues(translationIndicatorOffset);
        mIndicatorOutTranslateAnimator.setFloatValues(0);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_MASK strips the pointer index bits so multi-touch events match the plain action
        // codes.
        final int action = ev.getAction();
        final int actionCode = action & MotionEvent.ACTION_MASK;

        boolean handled = true;
        boolean pointerUp = (actionCode == MotionEvent.ACTION_POINTER_UP);
        // On ACTION_POINTER_UP the lifting pointer is left out of the focal point; for example,
        // pointers at x 100 and 200 with the second lifting give x 100, not 150.
        final int skipIndex = pointerUp ? ev.getActionIndex() : -1;

        // Determine focal point
        float sumX = 0, sumY = 0;
        final int count = ev.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;
            sumX += ev.getX(i);
            sumY += ev.getY(i);
        }
        // Cannot be zero, because a pointer-up event always has at least two pointers.
        final int div = pointerUp ? count - 1 : count;
        final float x = sumX / div;
        final float y = sumY / div;
        
        
        switch (actionCode) {
        // Returning true for the down event makes the framework deliver the rest of the gesture
        // here.
        case MotionEvent.ACTION_DOWN:
            mDownFocusX = x;
            mDownFocusY = y;
            break;
        case MotionEvent.ACTION_UP:
            if (mIsMoving) {
                // The swipe distance uses the first pointer's position, not the focal point,
                // measured from the down focus.
                float distanceX = ev.getX() - mDownFocusX;
                float distanceY = ev.getY() - mDownFocusY;
                
                float distance = 0;
                // Only movement along the mode's axis counts; a mostly sideways swipe in bottom
                // mode leaves distance at 0, which shouldToggle never accepts.
                switch (mDisplayMode) {
                case 0:
                case 2:
                    if (isHorizontalScroll(distanceX, distanceY)) {
                        distance = distanceX;
                    }
                    break;
                case 1:
                case 3:
                default:
                    if (isVerticalScroll(distanceX, distanceY)) {
                        distance = distanceY;
                    }
                    break;
                }
                
                if (shouldToggle(mDisplayMode, mIsShown, distance)) {
                    toggle();
                }
            } else {
                // A tap toggles only if it began inside the indicator container's bounds; the up
                // position is not checked.
                if (isHitIndicator((int) mDownFocusX, (int) mDownFocusY)) {
                    toggle();
                }
            }
            
            mIsMoving = false;
            break;
        case MotionEvent.ACTION_CANCEL:
            mIsMoving = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Deltas are truncated to int before squaring; with a slop square of 256, a move of
            // (10, 13) gives 269 and starts a drag.
            final int focusDeltaX = (int)(x - mDownFocusX);
            final int focusDeltaY = (int)(y - mDownFocusY);
            int distance = focusDeltaX * focusDeltaX + focusDeltaY * focusDeltaY;
            if (distance > mTouchSlopSquare) {
                mIsMoving = true;
            }
            break;
        default:
            handled = false;
            break;
        }

        return handled;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a set runs, every touch is taken from the children so the content cannot be used
        // mid-slide; onTouchEvent still receives them, but toggle ignores them until the animation
        // ends.
        if (mIsAnimating) {
            return true;
        }
        
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public void onAnimationStart(Animator animation) {
        Log.d("ToolBox", "onAnimationStart");
        
        mIsAnimating = true;
        
        // Because mIsShown flips before the start, true here means opening, so the content must
        // become visible for its fade in.
        if (mIsShown && mContent != null) {
            mContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Log.d("ToolBox", "onAnimationEnd");
        
        mIsAnimating = false;
        
        // Content is hidden only after the fade out finishes, so it stays visible throughout the
        // slide.
        if (!mIsShown && mContent != null) {
            mContent.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        Log.d("ToolBox", "onAnimationCancel");
        
        // Clears the flag so toggles work again; an Animator cancel is also followed by
        // onAnimationEnd.
        mIsAnimating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * show and hide only change visibility; they leave mIsShown and the slide position unchanged.
     */
    public void show(){
    	 setVisibility(VISIBLE);
    }
    public void hide(){
   	 setVisibility(GONE);
   }
    /**
     * One-way form of toggle: it does nothing when already closed and skips while an animation
     * runs.
     */
    public void close() {
        Log.d("ToolBox", "toggle, mIsAnimating: " + mIsAnimating);
        
        if (!mIsShown) {
        	return;
        }
        if (!mIsAnimating) {
        	mIsShown = false;
        	mOutAnimatorSet.start();
        } else {
        	Log.w("ToolBox", "Animation is running, skip toggle!");
        }
    }
    
    /**
     * The state flips before the set starts so onAnimationStart sees the new target; a call made
     * during an animation is dropped, not queued.
     */
    public void toggle() {
        Log.d("ToolBox", "toggle, mIsAnimating: " + mIsAnimating);
        
        if (!mIsAnimating) {
            mIsShown = !mIsShown;
            
            if (mIsShown) {
                mInAnimatorSet.start();
            } else {
                mOutAnimatorSet.start();
            }
        } else {
            Log.w("ToolBox", "Animation is running, skip toggle!");
        }
    }

    /**
     * Returns the measured size, so it is 0 until the container has been measured.
     */
    public int getIndicatorHeight() {
        return mIndicatorContainer.getMeasuredHeight();
    }

    public int getIndicatorWidth() {
        return mIndicatorContainer.getMeasuredWidth();
    }
    
    public void setIndicatorDrawable(Drawable drawable) {
        mIndicator.setImageDrawable(drawable);
    }
    
    /**
     * For ViewGroup content the listener goes on each direct child only, not on the group itself
     * or on deeper descendants.
     */
    public void setOnContentClickListener(OnClickListener listener) {
        if (mContent != null) {
            if (mContent instanceof ViewGroup) {
                ViewGroup layout = (ViewGroup) mContent;
                int count = layout.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = layout.getChildAt(i);
                    v.setOnClickListener(listener);
                }
                
            } else {
                mContent.setOnClickListener(listener);
            }
        }
    }
    
    /**
     * Adds to the current set; a later setPlayTogetherAnimation copies the listener to the rebuilt
     * set.
     */
    public void setInAnimationListener(AnimatorListener listener) {
        mInAnimatorSet.addListener(listener);
    }

    public void setOutAnimationListener(AnimatorListener listener) {
        mOutAnimatorSet.addListener(listener);
    }
    
    private boolean isHorizontalScroll(float distanceX, float distanceY) {
        return Math.abs(distanceX) > Math.abs(distanceY);
    }
    
    private boolean isVerticalScroll(float distanceX, float distanceY) {
        return Math.abs(distanceX) < Math.abs(distanceY);
    }
    
    /**
     * Returns true when the swipe points toward closing while open, or toward opening while
     * closed; in mode 3 a downward (positive) swipe closes, an upward one opens, and 0 never
     * toggles.
     */
    private boolean shouldToggle(int displayMode, boolean shown, float distance) {
        switch (displayMode) {
        case 0:
        case 1:
            if (shown) {
                return distance < 0;
            } else {
                return distance > 0;
            }
        case 2:
        case 3:
        default:
            if (shown) {
                return distance > 0;
            } else {
                return distance < 0;
            }
        }
    }
    
    /**
     * Builds both animator sets for the given mode: the layout and the indicator translate along
     * one property, the indicator rotates and scales, and the content fades. Entries are appended
     * to mInAnimators and mOutAnimators, and this view is added as a listener on both sets.
     */
    void setDisplayMode(int displayMode) {
        String propertyName;
        float inAnimatorStartIndicatorValue;
        float outAnimatorStartIndicatorValue;
        float inAnimatorEndIndicatorValue;
        float outAnimatorEndIndicatorValue;
        
        mDisplayMode = displayMode;
        switch (mDisplayMode) {
        case 0:
            propertyName = "translationX";
            inAnimatorStartIndicatorValue = 90f;
            inAnimatorEndIndicatorValue = 270f;
            outAnimatorStartIndicatorValue = 270f;
            outAnimatorEndIndicatorValue = 90f;
            break;
        case 1:
            propertyName = "translationY";
            inAnimatorStartIndicatorValue = 180f;
            inAnimatorEndIndicatorValue = 360f;
            outAnimatorStartIndicatorValue = 360f;
            outAnimatorEndIndicatorValue = 180f;
            break;
        case 2:
            propertyName = "translationX";
            inAnimatorStartIndicatorValue = 270f;
            inAnimatorEndIndicatorValue = 90f;
            outAnimatorStartIndicatorValue = 90f;
            outAnimatorEndIndicatorValue = 270f;
            break;
        case 3:
        default:
            propertyName = "translationY";
            // Bottom mode: opening turns the indicator from 0 to 180 degrees and closing from 180
            // to 360; the in holder's explicit start of 0 replaces the 360 left by the last close,
            // which looks the same on screen.
            inAnimatorStartIndicatorValue = 0f;
            inAnimatorEndIndicatorValue = 180f;
            outAnimatorStartIndicatorValue = 180f;
            outAnimatorEndIndicatorValue = 360f;
            break;
        }
        
        // Puts the indicator in its closed pose before any animation runs.
        mIndicator.setRotation(inAnimatorStartIndicatorValue);
        
        mLayoutInAnimator.setTarget(this);
        mLayoutInAnimator.setPropertyName(propertyName);
        mLayoutInAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        mLayoutOutAnimator.setTarget(this);
        mLayoutOutAnimator.setPropertyName(propertyName);
        mLayoutOutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        
        PropertyValuesHolder rotationHolder = PropertyValuesHolder.ofFloat("rotation", inAnimatorStartIndicatorValue, inAnimatorEndIndicatorValue);
        // Opening shrinks the indicator to 60 percent, and closing restores it to full size.
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 0.6F);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 0.6F);
        mIndicatorInAnimator = ObjectAnimator.ofPropertyValuesHolder(mIndicator, rotationHolder, scaleXHolder, scaleYHolder);

        mIndicatorInTranslateAnimator.setTarget(mIndicator);
        mIndicatorInTranslateAnimator.setPropertyName(propertyName);
        mIndicatorInTranslateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
      
        rotationHolder = PropertyValuesHolder.ofFloat("rotation", outAnimatorStartIndicatorValue, outAnimatorEndIndicatorValue);
        scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1.0F);
        scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1.0F);
        mIndicatorOutAnimator = ObjectAnimator.ofPropertyValuesHolder(mIndicator, rotationHolder, scaleXHolder, scaleYHolder);

        mIndicatorOutTranslateAnimator.setTarget(mIndicator);
        mIndicatorOutTranslateAnimator.setPropertyName(propertyName);
        mIndicatorOutTranslateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // Single-value alpha animators fade from the current alpha, so the constructor's alpha of
        // 0 is where the first open starts.
        mContentInAnimator = ObjectAnimator.ofFloat(mContent, "alpha", 1f);
        mContentOutAnimator = ObjectAnimator.ofFloat(mContent, "alpha", 0f);
        
        mInAnimators.add(mLayoutInAnimator);
        mInAnimators.add(mIndicatorInAnimator);
        mInAnimators.add(mIndicatorInTranslateAnimator);
        mInAnimators.add(mContentInAnimator);
        
        mOutAnimators.add(mLayoutOutAnimator);
        mOutAnimators.add(mIndicatorOutAnimator);
        mOutAnimators.add(mIndicatorOutTranslateAnimator);
        mOutAnimators.add(mContentOutAnimator);
        
        mInAnimatorSet.playTogether(mInAnimators);
        mInAnimatorSet.addListener(this);
        
        mOutAnimatorSet.playTogether(mOutAnimators);
        mOutAnimatorSet.addListener(this);
    }
    
    /**
     * Only the two layout animators get this duration; the indicator, content and added animators
     * keep their own.
     */
    void setDuration(int duration) {
        mDuration = duration;
        
        mLayoutInAnimator.setDuration(mDuration);
        mLayoutOutAnimator.setDuration(mDuration);
    }

    /**
     * Each call appends the pair and rebuilds both sets so they play every animator together.
     * Listeners, including this view, are copied from the old sets first, and references held to
     * the old sets no longer match the ones toggle starts.
     */
    public void setPlayTogetherAnimation(ObjectAnimator inAnimator, ObjectAnimator outAnimator) {
        
        mInAnimators.add(inAnimator);
        mOutAnimators.add(outAnimator);
        
        ArrayList<AnimatorListener> inListeners = mInAnimatorSet.getListeners();
        ArrayList<AnimatorListener> outListeners = mOutAnimatorSet.getListeners();
        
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
     * Coordinates are in this view's space, the same frame as the container's left, top, right and
     * bottom, since the container is a direct child.
     */
    private boolean isHitIndicator(int x, int y) {
        Rect r = new Rect(mIndicatorContainer.getLeft(), mIndicatorContainer.getTop(),
                mIndicatorContainer.getRight(), mIndicatorContainer.getBottom());
        
        return r.contains(x, y);
    }
    
	public static void setToolBoxIconColor(Context context, ImageView v) {
		ColorFilter colorFilter = getToolBoxIconColorFilter(context);
		v.setColorFilter(colorFilter);
	}
    
    /**
     * SRC_ATOP draws the color only where the icon already has pixels, tinting it while keeping
     * its shape and transparency.
     */
    public static ColorFilter getToolBoxIconColorFilter(Context context) {
        return new PorterDuffColorFilter(context.getResources().getColor(
                R.color.enhancer_toolbox_icon_color), PorterDuff.Mode.SRC_ATOP);
    }
    
    public float getlayoutTranslationOffset() {
    	return mlayoutTranslationOffset;
    }
    
	/**
	 * Reflects the target state, so it returns the new value as soon as a toggle starts.
	 */
	public boolean isAnimationIn() {
		return this.mIsShown;
	}
}
