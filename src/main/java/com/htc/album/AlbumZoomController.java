/*
 * A zoom overlay with two states: a compact indicator (a pinned seek bar in its own layout) and an
 * active bar with zoom-in and zoom-out buttons around a real seek bar. The host feeds touches to
 * handleTouchEvent, which hit-tests them in screen coordinates against bounds taken in onLayout.
 * It then drives a gesture detector per button, or forwards drags to the seek bar, and restarts a
 * 3-second auto-hide through the handler. Progress moves from the real bar to the indicator bar in
 * onProgressChanged and is passed on to listeners set by the host. release() clears the view and
 * listener references, so it must be the last call.
 */
package com.htc.album;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class AlbumZoomController extends LinearLayout implements View.OnClickListener,
    SeekBar.OnSeekBarChangeListener {

    private static String TAG = "AlbumZoomController";

    /**
     * Progress step per zoom tap; it is static, so it is shared by every instance. With the 100
     * limit the tap handlers check, 25 means four taps go from 0 to 100.
     */
    private static int mIncrementalLevel = 25;
    /**
     * Bottom padding while the indicator is shown; the active-bar value follows. Both are static
     * and are reassigned by orientation in the constructor and in onConfigurationChanged.
     */
    private static int sZoomIndicatorPadding = 13;
    private static int sActiveZoomBarPadding = 23;

    /**
     * Vertical slop added above and below the seek bar's top and bottom when hit-testing the two
     * buttons.
     */
    private static int BTN_TOUCH_PADDING = 15;
    /**
     * Ball width, used to widen the hit window around the active bar's thumb.
     */
    private static int mZoomBallWidth = 25;
    /**
     * Horizontal slop around the thumb; only onConfigurationChanged changes it (10 in portrait, 20
     * in landscape).
     */
    private static int sTouchRange = 10;

    /**
     * SCROLL is set when a touch-down lands on the thumb, so that later moves drag the bar;
     * ACTION_UP returns to NORMAL.
     */
    public static int MODE_SCROLL = 1001;
    public static int MODE_NORMAL = 1002;

    private RelativeLayout mZoomerLayout;
    private ImageView mZoomIn;
    private ImageView mZoomOut;
    private int mZoomInBtnLeft;
    private int mZoomOutBtnRight;
    private int mZoomBtnTop;
    private int mZoomBtnBottom;
    private int mScreenW;
    private int mScreenH;
    /**
     * View height; hit tests turn a screen y into a local y by subtracting mScreenH - mHeight,
     * which treats the view as sitting on the bottom edge of the screen.
     */
    private int mHeight;
    private int mScrollerPaddingLeft;
    private int mScrollerPaddingRight;

    private RelativeLayout mFakeZoomerLayout;
    private SeekBar mFakeScroller;

    private AlbumSeekBar mScroller;
    /**
     * Last progress of the real bar; the indicator bar is kept pinned to it.
     */
    private int mProgress = 0;
    private Context mContext;
    private int mMode = MODE_NORMAL;

    /**
     * Only used to post the dismiss runnable; no messages are handled.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

        }
    };

    private Runnable onDismissCallback;

    private View.OnClickListener mZoomInListener,mZoomOutListener;
    private SeekBar.OnSeekBarChangeListener mSeekBarListener;
    private GestureDetector mZoomInGestureDetector;
    private GestureDetector mZoomOutGestureDetector;
    private GestureDetector.OnGestureListener mZoomInGesListener;
    private GestureDetector.OnGestureListener mZoomOutGesListener;

    public AlbumZoomController(Context context) {
        this(context, null);
    }

    public AlbumZoomController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.setFocusable(false);
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so the children below are found through this view's
        // findViewById.
        mInflater.inflate(R.layout.zoomer, this, true);

        mZoomerLayout = (RelativeLayout) findViewById(R.id.zoomerlayout);
        mZoomIn = (ImageView) findViewById(R.id.zoom_in);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mZoomIn.setLayoutParams(lp);
        mZoomIn.bringToFront();
        mZoomOut = (ImageView) findViewById(R.id.zoom_out);
        mZoomOut.bringToFront();
        mScroller = (AlbumSeekBar) findViewById(R.id.zoom_seek_bar);

        // The active bar starts hidden.
        mZoomerLayout.setVisibility(View.GONE);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Screen size is what the touch hit tests measure against, since they work in screen
        // coordinates.
        mScreenW = display.getWidth();
        mScreenH = display.getHeight();

        mFakeZoomerLayout = (RelativeLayout) findViewById(R.id.fake_zoom_bar_layout);
        mFakeScroller = (SeekBar) findViewById(R.id.fake_zoom_bar_base);

        mZoomInGesListener = new ZoomInGestureListener();
        mZoomOutGesListener = new ZoomOutGestureListener();
        mZoomInGestureDetector = new GestureDetector(mZoomInGesListener);
        mZoomOutGestureDetector = new GestureDetector(mZoomOutGesListener);

        // Must come after both seek bars are looked up, because it configures them.
        initScrollBar();

        // Portrait (width < height) gets the larger paddings.
        if (mScreenW < mScreenH) {
            sZoomIndicatorPadding = 13;
            sActiveZoomBarPadding = 23;

        } else {
            sZoomIndicatorPadding = 5;
            sActiveZoomBarPadding = 6;
        }
        this.setPadding(0, 0, 0, sZoomIndicatorPadding);
        initDismissRunnable();

    }

    public void setMode(int mode) {
        mMode = mode;
    }

    private class ZoomInGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The step is applied only below 100; for example 90 + 25 = 115 is handed to
            // setProgress, which Android's SeekBar clamps to its max. The listener fires only when
            // a step was taken.
            int progress = mScroller.getProgress();
            if (progress < 100) {
                mScroller.setProgress(progress + mIncrementalLevel);
                if (mZoomInListener != null) {
                    mZoomInListener.onClick(mZoomIn);
                }
            }
            return true;
        }
    }

    private class ZoomOutGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // For example 10 - 25 = -15 is clamped to 0 by the SeekBar, and onProgressChanged also
            // forces values of 0 or less to 0.
            int progress = mScroller.getProgress();
            if (progress > 0) {
                mScroller.setProgress(progress - mIncrementalLevel);
                if (mZoomOutListener != null) {
                    mZoomOutListener.onClick(mZoomOut);
                }
            }
            return true;
        }
    }

    private void initDismissRunnable() {

        // Created once, so that removeCallbacks in scheduleDismissOnScreenControls always finds
        // the same instance that was posted.
        if (onDismissCallback == null) {
            onDismissCallback = new Runnable() {

                @Override
                public void run() {

                    hide();
                }
            };
        }
    }

    /**
     * Removing before posting leaves at most one pending hide, so each call pushes the hide back
     * to a full delay.
     */
    public void scheduleDismissOnScreenControls(long delay) {
        mHandler.removeCallbacks(onDismissCallback);
        mHandler.postDelayed(onDismissCallback, delay);
    }

    /**
     * Only updates stored values; the new padding takes effect the next time show,
     * showZoomIndicator, showZoomBar or hide sets padding.
     */
    public void onConfigurationChanged(int w, int h) {
        mScreenW = w;
        mScreenH = h;

        if (mScreenW < mScreenH) {
            sZoomIndicatorPadding = 13;
            sActiveZoomBarPadding = 23;
            sTouchRange = 10;
        } else {
            sZoomIndicatorPadding = 5;
            sActiveZoomBarPadding = 6;
            sTouchRange = 20;
        }
    }

    /**
     * Skipped when a view is missing (for example after release). The seek bar's top and bottom
     * form the vertical band used for both buttons.
     */
    private void caculateBounds() {
        if (mZoomIn == null || mZoomOut == null || mScroller == null) {
            return;
        }
        mZoomBtnTop = mScroller.getTop();
        mZoomBtnBottom = mScroller.getBottom();
        mZoomInBtnLeft = mZoomIn.getLeft();
        mZoomOutBtnRight = mZoomOut.getRight();
        mScrollerPaddingLeft = mScroller.getPaddingLeft();
        mScrollerPaddingRight = mScroller.getPaddingRight();

        mHeight = getHeight();
        Log.d(TAG, "l" + mZoomInBtnLeft + ",r " + mZoomOutBtnRight + ", t " + mZoomBtnTop + ", b "
                + mZoomBtnBottom + ", H " + mHeight + ", pR " + mScrollerPaddingRight + ",pL "
                + mScrollerPaddingLeft);
    }

    private void initScrollBar() {
        // The thumb drawables come from numeric resource ids, not from R constants.
        mScroller.setThumb(mContext.getResources().getDrawable(33686958));
        mScroller.setThumbOffset(0);
        mScroller.setProgress(0);
        mScroller.setProgressDrawable(mContext.getResources().getDrawable(
                R.drawable.zoom_bar_progress));
        // This view listens to both bars; onProgressChanged tells them apart.
        mScroller.setOnSeekBarChangeListener(this);

        mFakeScroller.setThumb(mContext.getResources().getDrawable(33686956));
        mFakeScroller.setThumbOffset(0);
        mFakeScroller.setProgressDrawable(mContext.getResources().getDrawable(
                R.drawable.zoom_bar_progress));
        mFakeScroller.setMinimumHeight(6);
        mFakeScroller.setOnSeekBarChangeListener(this);
        mFakeScroller.setProgress(0);
        // A click on the indicator bar expands it into the active bar (see onClick).
        mFakeScroller.setOnClickListener(this);
    }

    /**
     * Clamps into 0..max: with max 100, a level of 150 becomes 100 and -5 becomes 0. This is
     * static, so it affects every instance.
     */
    public void setIncrementalLevel(int level) {
        int max = mScroller.getMax();
        if (level > max) {
            mIncrementalLevel = max;
        } else if (level < 0) {
            mIncrementalLevel = 0;
        } else {
            mIncrementalLevel = level;
        }
    }

    /**
     * The real bar's callback also reaches onProgressChanged, which copies the value into the
     * indicator bar again.
     */
    public void setProgress(int progress) {
        mScroller.setProgress(progress);
        mFakeScroller.setProgress(progress);
        mProgress = progress;
    }

    public void setOnZoomInClickListener(View.OnClickListener l) {
        mZoomInListener = l;
    }

    public void setOnZoomOutClickListener(View.OnClickListener l) {
        mZoomOutListener = l;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        mSeekBarListener = l;
    }

    public void setZoomSpeed(int i) {
    }

    /**
     * Reapplies the stored progress to both bars, for example after they were reset.
     */
    public void initProgress() {
        mScroller.setProgress(mProgress);
        mFakeScroller.setProgress(mProgress);
    }

    /**
     * Fades the whole view in over 500 ms and always opens in the indicator state.
     */
    public void show() {
        fade(View.VISIBLE, 0.0f, 1.0f);
        this.mZoomerLayout.setVisibility(View.GONE);
        this.setPadding(0, 0, 0, sZoomIndicatorPadding);
        this.mFakeZoomerLayout.setVisibility(View.VISIBLE);

    }

    private void showZoomIndicator() {
        this.mZoomerLayout.setVisibility(View.GONE);
        this.setPadding(0, 0, 0, sZoomIndicatorPadding);
        this.mFakeZoomerLayout.setVisibility(View.VISIBLE);
    }

    private void showZoomBar() {
        mFakeZoomerLayout.setVisibility(View.GONE);
        this.setPadding(0, 0, 0, sActiveZoomBarPadding);
        this.mZoomerLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Does nothing when the view is already GONE. Each inner layout keeps the state it had; only
     * the padding that matches that state is reapplied.
     */
    public void hide() {
        if (mZoomerLayout == null || mFakeZoomerLayout == null) {
            return;
        }
        if (this.getVisibility() == View.GONE) {
            return;
        }
        fade(View.GONE, 1.0f, 0.0f);
        if (mZoomerLayout.getVisibility() == View.GONE) {
            this.mZoomerLayout.setVisibility(View.GONE);
            this.setPadding(0, 0, 0, sZoomIndicatorPadding);
            this.mFakeZoomerLayout.setVisibility(View.VISIBLE);
        } else {
            this.mZoomerLayout.setVisibility(View.VISIBLE);
            this.setPadding(0, 0, 0, sActiveZoomBarPadding);
            this.mFakeZoomerLayout.setVisibility(View.GONE);
        }
    }

    private void fade(int visibility, float startAlpha, float endAlpha) {
        // The 500 ms animation starts first, and the visibility change is applied at once.
        AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
        anim.setDuration(500);
        startAnimation(anim);
        setVisibility(visibility);
    }

    public void onClick(View v) {
        // Button clicks take effect only while the active bar is visible, with the same stepping
        // as the gesture listeners.
        if (v.getId() == R.id.zoom_in && mZoomerLayout.getVisibility() != View.GONE) {
            int progress = mScroller.getProgress();
            if (progress < 100) {
                mScroller.setProgress(progress + mIncrementalLevel);
                if (mZoomInListener != null) {
                    mZoomInListener.onClick(v);
                }
            }

        } else if (v.getId() == R.id.zoom_out && mZoomerLayout.getVisibility() != View.GONE) {
            int progress = mScroller.getProgress();
            if (progress > 0) {
                mScroller.setProgress(progress - mIncrementalLevel);
                if (mZoomOutListener != null) {
                    mZoomOutListener.onClick(v);
                }
            }
        } else if (v.getId() == R.id.fake_zoom_bar_base) {
            // Swaps to the active bar without changing padding or mode.
            mFakeZoomerLayout.setVisibility(View.GONE);
            mZoomerLayout.setVisibility(View.VISIBLE);
        }
    }

    public int getProgress() {
        return mScroller.getProgress();
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The indicator bar is pinned: any change on it is undone by resetting it to mProgress.
        if (mFakeScroller.equals(seekBar)) {
            seekBar.setProgress(mProgress);
        } else {
            // Values of 0 or less are coerced to 0, then stored, copied to the indicator bar and
            // forwarded. Copying re-enters this method for the indicator bar, which sets itself to
            // the same value, so the recursion stops there.
            if (progress <= 0) {
                progress = 0;
                seekBar.setProgress(progress);
            }
            mProgress = progress;
            if (mFakeScroller != null) {
                mFakeScroller.setProgress(progress);
            }
            if (mSeekBarListener != null) {
                mSeekBarListener.onProgressChanged(seekBar, progress, fromUser);
            }
        }
    }

    /**
     * Tracking start and stop are forwarded as they are, for either bar.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mSeekBarListener != null) {
            mSeekBarListener.onStartTrackingTouch(seekBar);
        }
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mSeekBarListener != null) {
            mSeekBarListener.onStopTrackingTouch(seekBar);
        }
    }

    public void release() {
        if (onDismissCallback != null) {
            // Pending dismissal is cancelled first, while the handler still exists; after this
            // method the touch and show paths would use null fields.
            mHandler.removeCallbacks(onDismissCallback);
            onDismissCallback = null;
        }

        if (mZoomerLayout != null) {
            mZoomerLayout.destroyDrawingCache();
            mZoomerLayout = null;
        }
        if (mZoomIn != null) {
            mZoomIn.destroyDrawingCache();
            mZoomIn.getDrawable();
            mZoomIn = null;
        }
        if (mZoomOut != null) {
            mZoomOut.destroyDrawingCache();
            mZoomOut.getDrawable();
            mZoomOut = null;
        }
        if (mScroller != null) {
            mScroller.destroyDrawingCache();
            mScroller = null;
        }
        if (mFakeZoomerLayout != null) {
            mFakeZoomerLayout.destroyDrawingCache();
            mFakeZoomerLayout = null;
        }
        if (mFakeScroller != null) {
            mFakeScroller.destroyDrawingCache();
            mFakeScroller = null;
        }
        if (mHandler != null) {
            mHandler = null;
        }
        if (onDismissCallback != null) {
            onDismissCallback = null;
        }
        if (mZoomInGestureDetector != null) {
            mZoomInGestureDetector = null;
        }
        if (mZoomOutGestureDetector != null) {
            mZoomOutGestureDetector = null;
        }
        if (mZoomInGesListener != null) {
            mZoomInGesListener = null;
        }
        if (mZoomOutGesListener != null) {
            mZoomOutGesListener = null;
        }
        if (mContext != null) {
            mContext = null;
        }
        if (mZoomInListener != null) {
            mZoomInListener = null;
        }
        if (mZoomOutListener != null) {
            mZoomOutListener = null;
        }
        if (mSeekBarListener != null) {
            mSeekBarListener = null;
        }
        if (TAG != null) {
            TAG = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Bounds are refreshed after every layout pass, so hit tests use the views' current
        // positions.
        caculateBounds();
    }

    /**
     * Returns true when the touch is consumed. x is used as a screen x, and y is turned into a
     * local y as described at mHeight.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        if (this.getVisibility() == View.GONE) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // Zoom-in hit: active bar visible, normal mode, x right of the zoom-in button's left edge,
        // and local y within the seek bar band plus or minus 15. For example, with mScreenH 800
        // and mHeight 100, a screen y of 750 becomes a local y of 50.
        if (mMode == MODE_NORMAL && getVisibility() == View.VISIBLE
                && mZoomerLayout.getVisibility() == View.VISIBLE && x > mZoomInBtnLeft
                && (y - (mScreenH - mHeight)) > mZoomBtnTop - BTN_TOUCH_PADDING
                && (y - (mScreenH - mHeight)) < mZoomBtnBottom + BTN_TOUCH_PADDING) {

            // Every event in the band goes to the detector, so it can recognise the tap-up; the
            // dismiss timer restarts.
            mZoomInGestureDetector.onTouchEvent(event);
            scheduleDismissOnScreenControls(3000);
            return true;
        } else if (mMode == MODE_NORMAL && getVisibility() == View.VISIBLE
                && mZoomerLayout.getVisibility() == View.VISIBLE && x < mZoomOutBtnRight
                && (y - (mScreenH - mHeight)) > mZoomBtnTop - BTN_TOUCH_PADDING
                && (y - (mScreenH - mHeight)) < mZoomBtnBottom + BTN_TOUCH_PADDING) {
            // Zoom-out hit: the same band, x left of the zoom-out button's right edge.
            mZoomOutGestureDetector.onTouchEvent(event);
            scheduleDismissOnScreenControls(3000);
            return true;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Touches above the view's top edge are passed through.
                    if (event.getY() <= (mScreenH - mHeight)) {
                        return false;
                    }

                    if (mZoomerLayout.getVisibility() == View.GONE
                            && mFakeZoomerLayout.getVisibility() == View.GONE) {
                        // With both layouts hidden, the first touch-down only brings back the
                        // indicator.
                        showZoomIndicator();
                        return true;
                    } else if (mZoomerLayout.getVisibility() == View.GONE
                            && mFakeZoomerLayout.getVisibility() == View.VISIBLE) {
                        // touch on the inactive zoom indicator ball
                        int tw = mScreenW - 10;
                        // Estimates the indicator thumb's x from its progress: with width 480,
                        // progress 50 and range 10, tw is 470, w 235, px 255, and the window runs
                        // from 225 to 265.
                        float w = tw * ((float) mFakeScroller.getProgress() / 100);
                        float px = w + 20;
                        float max = px + sTouchRange;
                        float min = px - 20 - sTouchRange;
                        if (x <= max && x >= min) {
                            // A hit switches to the active bar in scroll mode and forwards the
                            // down event, so the drag starts in the same gesture. A miss is still
                            // consumed but does not restart the timer.
                            showZoomBar();
                            mMode = MODE_SCROLL;
                            mScroller.handleTouchEvent(event);
                            scheduleDismissOnScreenControls(3000);
                        }
                        return true;
                    } else if (mZoomerLayout.getVisibility() == View.VISIBLE
                            && mFakeZoomerLayout.getVisibility() == View.GONE) {

                        // touch zoom ball
                        int leftPadding = mScrollerPaddingLeft + mScrollerPaddingRight;
                        int tw = mScreenW - leftPadding;
                        float w = tw * ((float) mScroller.getProgress() / 100);
                        float px = leftPadding + w;
                        float max = px + sTouchRange;
                        float min = max - mZoomBallWidth - 2 * sTouchRange;
                        if (x <= max && x >= min) {
                            showZoomBar();
                            mMode = MODE_SCROLL;
                            mScroller.handleTouchEvent(event);

                        }
                        // The timer restarts even when the thumb was missed.
                        scheduleDismissOnScreenControls(3000);

                        return true;
                    }
                }
                    // A down event that matches no state falls through to the final return true.
                    break;
                case MotionEvent.ACTION_MOVE: {

                    // Moves above the screen height minus FullScreenView.sZoomBarTouchOffset are
                    // not consumed.
                    if (event.getY() <= (mScreenH - FullScreenView.sZoomBarTouchOffset)) {
                        return false;
                    }

                    // Drags reach the seek bar only after a thumb hit put the view in scroll mode.
                    if (mZoomerLayout.getVisibility() == View.VISIBLE && mMode == MODE_SCROLL) {
                        mScroller.handleTouchEvent(event);
                        scheduleDismissOnScreenControls(3000);
                    }
                }
                    break;
                case MotionEvent.ACTION_UP: {
                    // Lifting ends scroll mode and returns false, so the host also receives the up
                    // event.
                    mMode = MODE_NORMAL;
                    return false;
                }

                // Any other action is consumed.
                default: {
                    return true;
                }
            }

        }
        return true;
    }
}
