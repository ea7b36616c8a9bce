/*
 * Lets the user drag a start thumb and an end thumb across a trim bar to choose a range, kept as
 * progress positions on a 0 to 10000 scale. Touches on the bar are hit-tested against widened
 * thumb rectangles, and a press picks which thumb moves. Each move turns the finger's pixel
 * position into progress through TrimmerHelper, keeps the marks at least mDistanceoffset apart,
 * reports the matching time to the OnTrimmerTouchListener and shifts the thumb by its layout
 * margin. The progress bar then redraws the range and calls back onSetProgress, which realigns
 * both thumbs. onTouch calls the listener without a null check, so setTrimmerListener must be
 * called before touches arrive.
 */
package com.htc.photoenhancer.gif;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.htc.photoenhancer.R;

public class Trimmer implements View.OnTouchListener, OnSeekThumbsListener {
    private Activity mContext;
    private RelativeLayout mTrimbar;
    /**
     * Which thumb moves and listener calls apply to; a press sets it and it is kept afterwards, so
     * a press that hits neither thumb reuses the last choice.
     */
    private boolean mIsStartThumb = true;
    /**
     * True only from a press on that thumb until the next up or cancel; moves do nothing while
     * both flags are false.
     */
    private boolean mIsStartThumbPressed = false;
    private boolean mIsEndThumbPressed = false;
    private RelativeLayout mStartTrimmedThumb;
    private RelativeLayout mEndTrimmedThumb;
    /**
     * Marks in progress units from 0 to 10000, matching the progress bar's max; the defaults cover
     * the whole bar.
     */
    private int mProgressStartPos = 0;
    private int mProgressEndPos = 10000;
    private OnTrimmerTouchListener mTrimmerListener;
    private int mCurrentX;
    private long mDuration;
    private Rect mStartThumbRect;
    private Rect mEndThumbRect;
    /**
     * Margin of the pressed thumb at touch down; each move adds the total finger offset to it
     * rather than accumulating steps.
     */
    private int mOldMargin;
    private RelativeLayout.LayoutParams mStartThumbParams;
    private RelativeLayout.LayoutParams mEndThumbParams;
    private int mThumbsMinOffset;
    private TrimmerProgressBar mProgress;
    private boolean mbEnabled = true;
    /**
     * Smallest allowed gap between the marks in progress units; 0 lets them meet.
     */
    private int mDistanceoffset = 0;

    /**
     * Looks up the bar, thumbs and progress bar in the activity's layout, so its content view must
     * already be set. Registering as the seek listener is what lets the bar's onDraw reposition
     * the thumbs.
     */
    public Trimmer(Activity context, boolean isStartThumb) {
        Log.i("Trimmer", "TrimBar created");

        mContext = context;
        mIsStartThumb = isStartThumb;

        mTrimbar = (RelativeLayout) (mContext.findViewById(R.id.trim_bar));
        mTrimbar.setOnTouchListener(this);
        mStartTrimmedThumb = (RelativeLayout) (mContext.findViewById(R.id.trim_bar_start_thumb));
        mEndTrimmedThumb = (RelativeLayout) (mContext.findViewById(R.id.trim_bar_end_thumb));
        mStartThumbRect = new Rect();
        mEndThumbRect = new Rect();

        initThumbsLayoutParams();
        changeMarkedThumb();

        mProgress = (TrimmerProgressBar) (mContext.findViewById(R.id.trim_bar_progress));
        mProgress.setOnSeekListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean processed = false;

        if (mbEnabled) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // getHitRect overwrites the rectangles, so they are widened again on every event.
            mStartTrimmedThumb.getHitRect(mStartThumbRect);
            mEndTrimmedThumb.getHitRect(mEndThumbRect);
            enlargeRects();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.i("Trimmer", "TrimBar onTouch(), action=DOWN");
                    mCurrentX = x;
                    // The start thumb is tested first, so where the widened areas overlap the
                    // start thumb wins.
                    if (mStartThumbRect.contains(x, y)) {
                        mIsStartThumb = true;
                        mIsStartThumbPressed = true;
                        mOldMargin = mStartThumbParams.leftMargin;
                        setShowPlayedProgress(false);
                    } else if (mEndThumbRect.contains(x, y)) {
                        mIsStartThumb = false;
                        mIsEndThumbPressed = true;
                        mOldMargin = mEndThumbParams.rightMargin;
                        setShowPlayedProgress(false);
                    }

                    // Runs even when neither thumb was hit, reporting the mark of whichever thumb
                    // was chosen last.
                    if (mIsStartThumb) {
                        mTrimmerListener.onStartMarkTagTouch(mIsStartThumb, mProgressStartPos);
                    } else {
                        mTrimmerListener.onStartMarkTagTouch(mIsStartThumb, mProgressEndPos);
                    }

                    changeMarkedThumb();
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    Log.i("Trimmer", "TrimBar onTouch(), action=UP");
                    // Reports the mark as clamped during the drag; clearing both flags afterwards
                    // stops moves until a new press.
                    if (mIsStartThumbPressed) {
                        mTrimmerListener.onStopMarkTagTouch(mIsStartThumb, mProgressStartPos);

                    } else if (mIsEndThumbPressed) {
                        mTrimmerListener.onStopMarkTagTouch(mIsStartThumb, mProgressEndPos);
                    }

                    mIsEndThumbPressed = false;
                    mIsStartThumbPressed = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    int offset = x - mCurrentX;

                    // Only the pressed thumb follows the finger
                    if (mIsStartThumbPressed) {
                        // Example: a left margin of 200 at down and a drag of -250 px give 0, so
                        // the start thumb stops at the bar's left edge.
                        int margin = Math.max(0, mOldMargin + offset);
                        setMarkChanging(margin);

                    } else if (mIsEndThumbPressed) {
                        // The end thumb is placed by its right margin, so dragging right shrinks
                        // it. Example: a right margin of 100 and a drag of -50 give 150, passed on
                        // as x = width - 150.
                        int margin = Math.max(0, mOldMargin - offset);
                        setMarkChanging(mProgress.getProgressBarWidth() - margin);
                    }
                    break;

                // Other actions return false, so the event is not consumed.
                default:
                    return processed;
            }
            processed = true;
        }

        return processed;
    }

    @Override
    public void onSetProgress(int startProgress, int endProgress, int pixelProgressWidth) {
        if (mbEnabled) {
            mStartThumbParams.leftMargin = TrimmerHelper.progressPosToPixel(startProgress, pixelProgressWidth);
            mStartTrimmedThumb.setLayoutParams(mStartThumbParams);
            mEndThumbParams.rightMargin = pixelProgressWidth
                    - TrimmerHelper.progressPosToPixel(endProgress, pixelProgressWidth);
            mEndTrimmedThumb.setLayoutParams(mEndThumbParams);
        }
    }

    public void setShowPlayedProgress(boolean value) {
        mProgress.setShowPlayedProgress(value);
    }

    public void setTrimmerListener(OnTrimmerTouchListener listener) {
        mTrimmerListener = listener;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void updateProgress(long progress, boolean isMarkIn) {
        if (isMarkIn) {
            mProgress.updateTrimmedArea((int) progress, mProgressEndPos);

        } else {
            mProgress.updateTrimmedArea(mProgressStartPos, (int) progress);
        }
    }

    /**
     * Widens the start thumb's hit area 30 px to its right and the end thumb's 30 px to its left,
     * toward the inside of the range.
     */
    private void enlargeRects() {
        mStartThumbRect.right += 30;
        mEndThumbRect.left -= 30;
    }

    /**
     * Copies the inflated params and anchors the start thumb to the parent's left and the end
     * thumb to its right, so leftMargin and rightMargin count from those edges.
     */
    private void initThumbsLayoutParams() {
        mStartThumbParams = new RelativeLayout.LayoutParams(mStartTrimmedThumb.getLayoutParams());
        mStartThumbParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mEndThumbParams = new RelativeLayout.LayoutParams(mEndTrimmedThumb.getLayoutParams());
        mEndThumbParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    /**
     * Takes an x measured from the bar's left edge, stores its progress as the active mark, moves
     * that thumb and redraws the range. Returns that progress, or -1 when disabled. Example: width
     * 1000 and x 250 give scale 0.25 and progress 2500.
     */
    private int setMarkChanging(int pos) {
        int progressPos = -1;
        float scale;
        if (!mbEnabled) {
            return progressPos;
        }

        scale = TrimmerHelper.getScale(pos, mProgress.getProgressBarWidth());
        progressPos = TrimmerHelper.getProgress(scale);
        if (mIsStartThumb) {
            mProgressStartPos = progressPos;
            // Keeps the start mark at least mDistanceoffset below the end mark. Example: end 5000,
            // offset 500 and a computed start of 6000 clamp to 4500, placed at 450 px on a 1000 px
            // bar.
            if (mProgressStartPos >= (mProgressEndPos - mDistanceoffset)) {
                progressPos = mProgressEndPos - mDistanceoffset;
                mProgressStartPos = progressPos;
                int xPos = TrimmerHelper.progressPosToPixel(mProgressStartPos, mProgress.getProgressBarWidth());
                scale = TrimmerHelper.getScale(xPos, mProgress.getProgressBarWidth());
                Log.e("Trimmer", "scale >>> " + scale);
                mTrimmerListener.onMarkChanged(mIsStartThumb, TrimmerHelper.getTime(mDuration, scale));
                mStartThumbParams.leftMargin = xPos;
            } else {

                // If the listener refuses the move, getMargin places the thumb against the end
                // thumb instead of under the finger.
                boolean isMovingAllowed = mTrimmerListener.onMarkChanged(mIsStartThumb,
                        TrimmerHelper.getTime(mDuration, scale));
                mStartThumbParams.leftMargin = getMargin(pos, mIsStartThumb, isMovingAllowed);

            }
            mStartTrimmedThumb.setLayoutParams(mStartThumbParams);

        } else {
            mProgressEndPos = progressPos;
            // Mirrors the start case: the end mark stays at least mDistanceoffset above the start
            // mark.
            if (mProgressEndPos <= (mProgressStartPos + mDistanceoffset)) {
                progressPos = mProgressStartPos + mDistanceoffset;
                mProgressEndPos = progressPos;
                int xPos = TrimmerHelper.progressPosToPixel(mProgressEndPos, mProgress.getProgressBarWidth());
                scale = TrimmerHelper.getScale(xPos, mProgress.getProgressBarWidth());
                // The end time is counted back from the right edge. Example: duration 2000 and
                // scale 0.85 give 2000 - 1 - round(2000 * 0.15) = 1699.
                mTrimmerListener.onMarkChanged(mIsStartThumb, mDuration - 1 - TrimmerHelper.getTime(mDuration, 1 - scale));
                mEndThumbParams.rightMargin = mProgress.getProgressBarWidth() - xPos;
                Log.e("Trimmer", "scale >>> " + scale);
            } else {
                boolean isMovingAllowed = mTrimmerListener.onMarkChanged(mIsStartThumb, mDuration - 1
                        - TrimmerHelper.getTime(mDuration, 1 - scale));
                mEndThumbParams.rightMargin = getMargin(mProgress.getProgressBarWidth() - pos, mIsStartThumb,
                        isMovingAllowed);

            }
            mEndTrimmedThumb.setLayoutParams(mEndThumbParams);
        }
        updateProgress(progressPos, mIsStartThumb);
        return progressPos;
    }

    private void changeMarkedThumb() {
    }

    /**
     * Returns pos unchanged when moving is allowed. Otherwise it returns the width minus the other
     * thumb's margin minus mThumbsMinOffset, which places the thumb beside the other one.
     */
    private int getMargin(int pos, boolean isStartOverlay, boolean isMovingAllowed) {
        int result = pos;

        if (isStartOverlay) {
            if (!isMovingAllowed) {
                result = mProgress.getProgressBarWidth() - mEndThumbParams.rightMargin - mThumbsMinOffset;
            }
        } else {
            if (!isMovingAllowed) {
                result = mProgress.getProgressBarWidth() - mStartThumbParams.leftMargin - mThumbsMinOffset;
            }
        }

        return result;
    }

    /**
     * While disabled, touches are not consumed, onSetProgress leaves the thumbs alone and
     * setMarkChanging returns -1.
     */
    public void setEnabled(boolean bEnabled) {
        Log.d("Trimmer", "setEnabled: " + bEnabled);
        mbEnabled = bEnabled;
    }

    public void setDistanceoffset(int offset) {
        Log.d("Trimmer", " setDistanceoffset " + offset);
        mDistanceoffset = offset;
    }
}
