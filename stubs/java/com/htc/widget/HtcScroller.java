// Stand-in for the HTC widget library's scroller (com.htc.widget.HtcScroller): a time-based scroll along an easing curve.
package com.htc.widget;

import android.content.Context;
import android.view.animation.AnimationUtils;

public class HtcScroller {
    private static final EasingFunction DEFAULT_EASE = new EaseOutCubic();

    private int mStartX, mStartY, mFinalX, mFinalY, mCurrX, mCurrY, mDuration;
    private long mStartTime;
    private boolean mFinished = true;
    private EasingFunction mEase = DEFAULT_EASE;

    public HtcScroller(Context context) {
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        startScroll(startX, startY, dx, dy, duration, DEFAULT_EASE);
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration, EasingFunction ease) {
        mStartX = mCurrX = startX;
        mStartY = mCurrY = startY;
        mFinalX = startX + dx;
        mFinalY = startY + dy;
        mDuration = duration;
        mEase = ease == null ? DEFAULT_EASE : ease;
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mFinished = false;
    }

    /** Moves the current position on; false once the scroll has ended. */
    public boolean computeScrollOffset() {
        if (mFinished) return false;
        long elapsed = AnimationUtils.currentAnimationTimeMillis() - mStartTime;
        if (elapsed < mDuration) {
            mCurrX = Math.round(mEase.currentResult(0, elapsed, mStartX, mFinalX - mStartX, mDuration));
            mCurrY = Math.round(mEase.currentResult(0, elapsed, mStartY, mFinalY - mStartY, mDuration));
        } else {
            mCurrX = mFinalX;
            mCurrY = mFinalY;
            mFinished = true;
        }
        return true;
    }

    public void abortAnimation() {
        mCurrX = mFinalX;
        mCurrY = mFinalY;
        mFinished = true;
    }

    public boolean isFinished() { return mFinished; }

    public int getDuration() { return mDuration; }

    public int getStartX() { return mStartX; }

    public int getStartY() { return mStartY; }

    public int getCurrX() { return mCurrX; }

    public int getCurrY() { return mCurrY; }

    public int getFinalX() { return mFinalX; }

    public int getFinalY() { return mFinalY; }

    public void setFinalX(int x) {
        mFinalX = x;
        mFinished = false;
    }

    public void setFinalY(int y) {
        mFinalY = y;
        mFinished = false;
    }
}
