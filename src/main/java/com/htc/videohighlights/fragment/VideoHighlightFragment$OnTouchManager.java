package com.htc.videohighlights.fragment;

import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.htc.videohighlights.fragment.picker.ContentPicker;
import com.htc.videohighlights.fragment.picker.PickerViewPagerManager;
import com.htc.videohighlights.layout.RelativeLayout;
import com.htc.videohighlights.resources.R$id;

import java.util.logging.Level;

/**
 * Drives the vertical drag of the picker page. The page's translationY runs from 0 (page down) to
 * -mMaxPageTranslate (page fully up). Only touches that start inside the picker area move it.
 */
class VideoHighlightFragment$OnTouchManager
    implements View.OnClickListener, View.OnTouchListener, Runnable
{
    private float mTouchStartX;
    private float mTouchStartY;
    private float mMoveDeltaY;
    private float mLastTouchMoveY;
    private boolean mCanScrollPage;
    float mMaxPageTranslate;
    private RelativeLayout mTouchLayout;
    private boolean mIsAnimating;
    private PageTranslateAnimation mAnimationScrollUp;
    private PageTranslateAnimation mAnimationScrollDown;
    View mPage;
    ContentPicker mContentPicker;
    PickerViewPagerManager mPickerViewPageManager;
    private boolean mGetToucnActioDownEvent;
    private boolean mCheckIfAutoScrollDownAtScrolling;
    final VideoHighlightFragment videoHighlightFragment;

    /**
     * A zero mMaxPageTranslate counts as invalid, so every path that divides by it is guarded.
     * Until setMaxPageTranslate gets a nonzero value, the whole manager stays inert.
     */
    private boolean isValid()
    {
        return mPage != null && mContentPicker != null && mTouchLayout != null && mMaxPageTranslate != 0.0F && mPickerViewPageManager != null;
    }

    protected void enableAutoScrollDown(boolean flag)
    {
        mCheckIfAutoScrollDownAtScrolling = flag;
    }

    /**
     * This is a one-shot. Once the picker list is back at its top, the page is animated down
     * through the fragment's content-picker manager and the flag is cleared.
     */
    protected void checkIfAutoScrollDownAtScrolling()
    {
        if (isValid())
        {
            if (mCheckIfAutoScrollDownAtScrolling && mContentPicker.isScrollEnabled() && mContentPicker.isScrollToTop() && videoHighlightFragment.mContentPickerOnTouchManager != null)
            {
                Log.d("VideoHighlightFragment", "OnTouchManager, autoScrollPageDown at scrolling");
                float translationY = mPage.getTranslationY();
                // A translationY of -400 becomes a distance of 400, which brings the page back to
                // 0.
                videoHighlightFragment.mContentPickerOnTouchManager.autoScrollPageDown(-translationY);
                enableAutoScrollDown(false);
                return;
            }
        }
    }

    /**
     * Returns true when the manager is invalid, so callers treat an unusable manager as already
     * complete.
     */
    protected boolean isTranslationComplete()
    {
        return !isValid() || mPage.getTranslationY() <= -mMaxPageTranslate;
    }

    public VideoHighlightFragment$OnTouchManager(VideoHighlightFragment fragment, View view, RelativeLayout relativelayout, PickerViewPagerManager pickerviewpagemanager)
    {
        videoHighlightFragment = fragment;
        mTouchStartX = 0.0F;
        mTouchStartY = 0.0F;
        mMoveDeltaY = 0.0F;
        mLastTouchMoveY = 0.0F;
        mCanScrollPage = false;
        mMaxPageTranslate = 0.0F;
        mIsAnimating = false;
        mAnimationScrollUp = null;
        mAnimationScrollDown = null;
        mGetToucnActioDownEvent = false;
        mCheckIfAutoScrollDownAtScrolling = false;
        mPage = null;
        mContentPicker = null;
        mTouchLayout = null;
        mPickerViewPageManager = null;
        mPage = view;
        mTouchLayout = relativelayout;
        mPickerViewPageManager = pickerviewpagemanager;
        // Without a pager manager mContentPicker stays null, and isValid keeps the manager inert.
        if (pickerviewpagemanager != null)
            mContentPicker = (ContentPicker)mPickerViewPageManager.getPickerById(0);
    }

    public void run()
    {
    }

    public void onClick(View view)
    {
    }

    /**
     * Clears the per-gesture state. Clearing mGetToucnActioDownEvent makes the later MOVE and UP
     * events of this gesture behave as if the touch had started outside the picker.
     */
    public void resetParams()
    {
        mTouchStartX = 0.0F;
        mTouchStartY = 0.0F;
        mMoveDeltaY = 0.0F;
        mLastTouchMoveY = 0.0F;
        mGetToucnActioDownEvent = false;
    }

    /**
     * Always returns false, so the event is never consumed and the view's own handling still runs.
     */
    public boolean onTouch(View view, MotionEvent motionevent)
    {
        if(!isValid()) {
            resetParams();
        } else if(videoHighlightFragment.mCurrentOrientation != 1) {
            resetParams();
            mContentPicker.setScrollEnabled(true);
        } else if(!videoHighlightFragment.isRequireContentScroll()) {
            resetParams();
        } else if(motionevent.getActionIndex() == 0) {
            if(mIsAnimating) {
                resetParams();
            } else if(mPickerViewPageManager.getPageState() != 0) {
                Log.d("VideoHighlightFragment", "OnTouchManager, is switching page now");
                resetParams();
            } else {
                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, mFocusTab=").append(videoHighlightFragment.getFocusTabId()).toString());
                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, debug mMaxPageTranslate=").append(mMaxPageTranslate).toString());
                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, getActionIndex()=").append(motionevent.getActionIndex()).toString());
                switch(motionevent.getAction()) {
                case 0:
                    // The hit rect is shifted by the page's current translation so that it matches
                    // where the pager is drawn after dragging.
                    Rect rect = mTouchLayout.getDescentViewRect(videoHighlightFragment.mMainView.findViewById(R$id.sense60_pickers_viewpage));
                    rect.offset(Math.round(mPage.getTranslationX()), Math.round(mPage.getTranslationY()));
                    Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_DOWN pos=(").append(motionevent.getX()).append(", ").append(motionevent.getY()).append(")").toString());
                    float touchY = motionevent.getY();
                    mLastTouchMoveY = touchY;
                    mTouchStartY = touchY;
                    mTouchStartX = motionevent.getX();
                    if(rect.contains(Math.round(motionevent.getX()), Math.round(motionevent.getY())))
                        mGetToucnActioDownEvent = true;
                    Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_DOWN, rect top=").append(rect.top).append(", left=").append(rect.left).append(", right=").append(rect.right).append(", bottom=").append(rect.bottom).toString());
                    Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_DOWN, mGetToucnActioDownEvent=").append(mGetToucnActioDownEvent).toString());
                    // A touch outside the picker area shows the focus view. MOVE and UP hide it
                    // again.
                    if(!mGetToucnActioDownEvent) {
                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_DOWN, on videoview show focus");
                        videoHighlightFragment.mFocusView.setAlpha(1.0F);
                    }
                    // When page scrolling is turned off, the flag just set is cleared, so the rest
                    // of the gesture takes the outside-the-picker path.
                    if(!mCanScrollPage)
                        resetParams();
                    break;

                case 1:
                    if(!mGetToucnActioDownEvent) {
                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_UP, on videoview hide focus");
                        videoHighlightFragment.mFocusView.setAlpha(0.0F);
                        resetParams();
                    } else {
                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_UP");
                        float upDownDeltaY = motionevent.getY() - mTouchStartY;
                        VideoHighlightFragment.LOG.log(Level.INFO, (new StringBuilder()).append("OnTouchManager, ACTION_UP TouchSlop =").append(mContentPicker.getBackupTouchSlop()).toString());
                        VideoHighlightFragment.LOG.log(Level.INFO, (new StringBuilder()).append("OnTouchManager, ACTION_UP mUpDownDeltaY =").append(upDownDeltaY).toString());
                        // Total travel under the touch slop counts as a tap, and the item becomes
                        // selectable.
                        if(Math.abs(upDownDeltaY) < mContentPicker.getBackupTouchSlop()) {
                            mContentPicker.setUserSelectable(true);
                            Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_UP click item");
                            resetParams();
                        } else {
                            mContentPicker.setUserSelectable(false);
                            float translationY = mPage.getTranslationY();
                            // 0: scroll up, 1: scroll down, 2: no animation
                            byte animDirection;
                            // At either rest position (0 or fully up) nothing is animated. A last
                            // move downward arms the auto scroll-down for when the list reaches
                            // its top.
                            if(Math.abs(translationY) == 0.0F || Math.abs(translationY) == mMaxPageTranslate)
                                animDirection = 2;
                            else
                            if(mMoveDeltaY < 0.0F)
                                animDirection = 0;
                            else
                            if(mMoveDeltaY > 0.0F)
                                animDirection = 1;
                            else
                                animDirection = 1;
                            // The direction comes from the last per-event delta, not the total
                            // drag, so a final flick decides the outcome. A zero delta falls
                            // through to down.
                            if(animDirection == 0) {
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_UP ANIM_UP");
                                // The distance is the remaining way to the top. With max 400 and
                                // translationY -150, the distance is -250.
                                autoScrollPageUp(-(mMaxPageTranslate + translationY));
                            } else if(animDirection == 1) {
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_UP ANIM_DOWN");
                                // The distance is the way back to 0. With translationY -150, the
                                // distance is 150.
                                autoScrollPageDown(-translationY);
                            } else {
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_UP ANIM_NONE");
                                if(mMoveDeltaY > 0.0F)
                                    enableAutoScrollDown(true);
                                else
                                    enableAutoScrollDown(false);
                            }
                            resetParams();
                        }
                    }
                    break;

                case 2:
                    if(!mGetToucnActioDownEvent) {
                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE, on videoview hide focus");
                        videoHighlightFragment.mFocusView.setAlpha(0.0F);
                    } else {
                        videoHighlightFragment.dismissCandidateFriendNotification();
                        // Any drag cancels an auto scroll-down that was armed earlier.
                        enableAutoScrollDown(false);
                        Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE pos=").append(motionevent.getY()).toString());
                        // mMoveDeltaY is the step since the previous MOVE event, while deltaY
                        // below is the total since DOWN. The page follows the step, and the slop
                        // test uses the total.
                        mMoveDeltaY = motionevent.getY() - mLastTouchMoveY;
                        mLastTouchMoveY = motionevent.getY();
                        Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE mMoveDeltaY=").append(mMoveDeltaY).toString());
                        float deltaY = motionevent.getY() - mTouchStartY;
                        // Until the total vertical travel reaches the touch slop, the page does
                        // not move.
                        if(!(Math.abs(deltaY) < mContentPicker.getBackupTouchSlop())) {
                            float deltaX = motionevent.getX() - mTouchStartX;
                            Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE delta x=").append(deltaX).toString());
                            Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE delta y").append(deltaY).toString());
                            mContentPicker.setUserSelectable(false);
                            // Once the page is lifted, page switching stays off, even for
                            // horizontal moves.
                            if(mPage.getTranslationY() != 0.0F) {
                                mPickerViewPageManager.enabledSwitchPage(false);
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE, disable switch page");
                            } else if(deltaX != 0.0F && Math.abs(deltaX) > Math.abs(deltaY)) {
                                // mostly horizontal move: let the pager switch pages
                                mPickerViewPageManager.enabledSwitchPage(true);
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE, enable switch page");
                                // Leaves the switch so the page is not translated while the pager
                                // handles the horizontal move.
                                break;
                            } else {
                                mPickerViewPageManager.enabledSwitchPage(false);
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE, disable switch page");
                                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE, getPageState()=").append(mPickerViewPageManager.getPageState()).toString());
                                // Leaves the switch if the pager is still changing pages. The page
                                // is not translated during that.
                                if(mPickerViewPageManager.getPageState() != 0) {
                                    Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE, is switching page now");
                                    break;
                                }
                            }
                            videoHighlightFragment.onStateChanged(4);
                            videoHighlightFragment.mAutoStartPreview = false;
                            float translationY = mPage.getTranslationY();
                            // A positive translation is out of range, so it snaps back to 0.
                            if(translationY > 0.0F) {
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 0");
                                mContentPicker.setScrollEnabled(false);
                                mPage.setTranslationY(0.0F);
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 0 setTranslationY=0");
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
                            } else if(translationY == 0.0F) {
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 1");
                                mContentPicker.setScrollEnabled(false);
                                // At rest, an upward move starts lifting the page. A downward move
                                // keeps it at 0 and hands scrolling back to the list.
                                if(mMoveDeltaY < 0.0F) {
                                    float checkedTranslationY = checkTranslateY(translationY + mMoveDeltaY);
                                    mPage.setTranslationY(checkedTranslationY);
                                    Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE 1-0 setTranslationY=").append(checkedTranslationY).toString());
                                    Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
                                } else if(mMoveDeltaY >= 0.0F) {
                                    mPage.setTranslationY(0.0F);
                                    mContentPicker.setScrollEnabled(true);
                                    Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 1-1 setTranslationY=0");
                                    Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
                                }
                            } else if(translationY < 0.0F && translationY > -mMaxPageTranslate) {
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 2");
                                mContentPicker.setScrollEnabled(false);
                                float checkedTranslationY = checkTranslateY(translationY + mMoveDeltaY);
                                mPage.setTranslationY(checkedTranslationY);
                                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE 2 setTranslationY=").append(checkedTranslationY).toString());
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
                            } else if(translationY == -mMaxPageTranslate) {
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 3");
                                // When fully up, the list scrolls. An upward move keeps the page
                                // pinned.
                                mContentPicker.setScrollEnabled(true);
                                if(mMoveDeltaY <= 0.0F) {
                                    mPage.setTranslationY(-mMaxPageTranslate);
                                    Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE 3-1 setTranslationY=").append(-mMaxPageTranslate).toString());
                                    Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
                                } else if(mMoveDeltaY > 0.0F)
                                    if(videoHighlightFragment.getFocusTabId() == 0 && !mContentPicker.isScrollToTop()) {
                                        mPage.setTranslationY(-mMaxPageTranslate);
                                        Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE 3-3 setTranslationY=").append(-mMaxPageTranslate).toString());
                                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
                                    } else {
                                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE isScrollToTop=true");
                                        float checkedTranslationY = checkTranslateY(translationY + mMoveDeltaY);
                                        mPage.setTranslationY(checkedTranslationY);
                                        Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE 3-2 setTranslationY=").append(checkedTranslationY).toString());
                                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
                                    }
                            } else if(translationY < -mMaxPageTranslate) {
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 4");
                                mContentPicker.setScrollEnabled(true);
                                mPage.setTranslationY(-mMaxPageTranslate);
                                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE 4-0 setTranslationY=").append(-mMaxPageTranslate).toString());
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
                            } else {
                                Log.d("VideoHighlightFragment", "OnTouchManager, ??");
                                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, mPage.getTranslationY = ").append(mPage.getTranslationY()).toString());
                                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, mMoveDeltaY = ").append(mMoveDeltaY).toString());
                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
                            }
                        }
                    }
                    break;

                default:
                    return false;
                }
            }
        }
        return false;
    }

    public void setEnableScrollPage(boolean flag)
    {
        mCanScrollPage = flag;
    }

    public float getMaxPageTranslate()
    {
        return mMaxPageTranslate;
    }

    public void setMaxPageTranslate(float maxPageTranslate)
    {
        mMaxPageTranslate = maxPageTranslate;
    }

    protected boolean isAnimating()
    {
        return mIsAnimating;
    }

    /**
     * While animating, touch events on the layout are disabled as well. On an invalid manager the
     * flag is left unchanged.
     */
    protected void setAnimating(boolean flag)
    {
        if (isValid())
        {
            mIsAnimating = flag;
            mTouchLayout.disableTouchEvent(flag);
            return;
        }
    }

    protected void autoScrollPageUp(float distance)
    {
        if (isValid())
        {
            mPickerViewPageManager.enabledSwitchPage(false);
            // duration in ms, proportional to the share of the full translation
            long duration = (long)(Math.abs(distance) / mMaxPageTranslate * 100.0F);
            // A zero duration cannot animate, so the page jumps straight to the top.
            if (duration == 0L && distance != 0.0F)
            {
                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, autoScrollPageUp too small distance, setY = -").append(mMaxPageTranslate).toString());
                mPage.setTranslationY(-mMaxPageTranslate);
                return;
            }
            setAnimating(true);
            mAnimationScrollUp = createAnimationForScrollUp(duration, 0.0F, distance);
            // A null animation means createAnimationForScrollUp rejected the input. Animating is
            // cleared again so touches are not left disabled.
            if (mAnimationScrollUp == null || mPage == null)
            {
                setAnimating(false);
                return;
            }
            mPage.clearAnimation();
            mPage.startAnimation(mAnimationScrollUp);
        }
    }

    protected void autoScrollPageDown(float distance)
    {
        if (isValid()) {
	        // A zero distance has nothing to animate. Only a leftover animating state is cleared.
	        if(distance == 0.0F) {
	            if(isAnimating())
	                setAnimating(false);
	        } else {
	            Log.d("VideoHighlightFragment", "OnTouchManager, autoScrollPageDown");
	            mPickerViewPageManager.enabledSwitchPage(false);
	            long duration = (long)(Math.abs(distance) / mMaxPageTranslate * 100.0F);
	            // A distance too small for a 1 ms duration jumps straight to 0.
	            if(duration == 0L && distance != 0.0F) {
	                Log.d("VideoHighlightFragment", "OnTouchManager, autoScrollPageDown too small distance, setY = 0");
	                mPage.setTranslationY(0.0F);
	            } else {
	                setAnimating(true);
	                mAnimationScrollDown = createAnimationForScrollDown(duration, 0.0F, distance);
	                if(mAnimationScrollDown == null || mPage == null || mContentPicker == null) {
	                    setAnimating(false);
	                } else {
		                mPage.clearAnimation();
		                mPage.startAnimation(mAnimationScrollDown);
		                // The list cannot scroll while the page slides down. The end listener
		                // re-enables it.
		                mContentPicker.setScrollEnabled(false);
	            	}
	            }
	        }
        }
    }

    /**
     * A true flag animates the page back to 0. A false flag snaps it there at once.
     */
    public void autoAdjustment(boolean flag)
    {
        if (isValid())
        {
            if (flag)
            {
                autoScrollPageDown(-mPage.getTranslationY());
                return;
            }
            mPage.clearAnimation();
            mPage.setTranslationY(0.0F);
            setAnimating(false);
        }
    }

    public float getTranslationY()
    {
        if (!isValid())
            return 0.0F;
        else
            return mPage.getTranslationY();
    }

    private PageTranslateAnimation createAnimationForScrollUp(long duration, float fromY, float toY)
    {
        PageTranslateAnimation pagetranslateanimation = null;
        if (!isValid())
        {
            pagetranslateanimation = null;
        } else
        {
            // NaN, equal endpoints, or a non-positive duration yield null and clear the animating
            // state, because nothing would ever run the end listener.
            if (Float.isNaN(fromY) || Float.isNaN(toY))
            {
                setAnimating(false);
                return null;
            }
            if (fromY == toY)
            {
                setAnimating(false);
                return null;
            }
            if (duration <= 0L)
            {
                setAnimating(false);
                return null;
            }
            pagetranslateanimation = new PageTranslateAnimation(0.0F, 0.0F, fromY, toY);
            pagetranslateanimation.setDuration(duration);
            pagetranslateanimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Log.d("VideoHighlightFragment", "OnTouchManager, autoScrollPageUp onAnimationEnd, setTranslationY=" + -mMaxPageTranslate);
					// On end, the translation is set exactly to the top, and the auto scroll-down
					// is armed for when the list returns to its top.
					mPage.setTranslationY(-mMaxPageTranslate);
					enableAutoScrollDown(true);
					setAnimating(false);
				}
			});
            // Fill-after keeps the final frame applied once the animation ends.
            pagetranslateanimation.setFillAfter(true);
        }
        return pagetranslateanimation;
    }

    private PageTranslateAnimation createAnimationForScrollDown(long duration, float fromY, float toY)
    {
        PageTranslateAnimation pagetranslateanimation = null;
        if (!isValid())
        {
            pagetranslateanimation = null;
        } else
        {
            if (Float.isNaN(fromY) || Float.isNaN(toY))
            {
            	 setAnimating(false);
            	 return null;
            }
            if (fromY == toY)
            {
                setAnimating(false);
                return null;
            }
            if (duration <= 0L)
            {
                 setAnimating(false);
                 return null;
            }
            pagetranslateanimation = new PageTranslateAnimation(0.0F, 0.0F, fromY, toY);
            pagetranslateanimation.setDuration(duration);
            pagetranslateanimation.setAnimatingListner(new PageTranslateAnimation.AnimatingListner() {
				
				@Override
				public void onAnimating(Animation animation, float translation) {
					
					// Each frame's translation is forwarded to the picker, and the end listener
					// resets it to 0.
					mContentPicker.setATranslation(translation);
					
				}
			});
            pagetranslateanimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					Log.d("VideoHighlightFragment", "OnTouchManager, autoScrollPageDown onAnimationStart");
	                enableAutoScrollDown(false);					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {	
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					Log.d("VideoHighlightFragment", "OnTouchManager, autoScrollPageDown onAnimationEnd");
	                mContentPicker.setScrollEnabled(true);
	                mPage.setTranslationY(0.0F);
	                setAnimating(false);
	                mContentPicker.setATranslation(0f);
				}
			});
            pagetranslateanimation.setFillAfter(true);
        }
        return pagetranslateanimation;
    }

    /**
     * Clamps the value to [-mMaxPageTranslate, 0]. With max 400, 30 becomes 0 and -420 becomes
     * -400.
     */
    private float checkTranslateY(float translateY)
    {
        if (translateY > 0.0F)
        {
            Log.d("VideoHighlightFragment", "OnTouchManager, ERROR tranlateY > 0.0f");
            translateY = 0.0F;
        } else
        if (translateY < -mMaxPageTranslate)
        {
            Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ERROR tranlateY >=").append(-mMaxPageTranslate).toString());
            return -mMaxPageTranslate;
        }
        return translateY;
    }
}
