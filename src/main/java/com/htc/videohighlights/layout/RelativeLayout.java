/*
 * Extends the platform RelativeLayout to watch every touch it dispatches before the normal child
 * dispatch runs. Callers register descendant views with a SwipeCrossViewListener. Each view's hit
 * rectangle is converted once into this layout's coordinates and stored in mViewMap.
 * dispatchTouchEvent then reports any gesture that goes down inside one of these rectangles and
 * comes up outside it. The same dispatch feeds an optional GestureDector, a global OnTouchListener
 * and a Runnable, in that order, while disableTouchEvent makes onInterceptTouchEvent keep touches
 * from the children.
 */
package com.htc.videohighlights.layout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelativeLayout extends android.widget.RelativeLayout {
    protected static final Logger LOG = Logger.getLogger(RelativeLayout.class.getName());

    /**
     * Receives the results of the nested GestureDector; onClick gets the Y coordinate of the down
     * event of a short tap.
     */
    public interface GestureDectorCallback {
        void onSwipe();
        void onClick(float y);
    }

    /**
     * Run on every dispatched event, after the global listener, and given no event data.
     */
    private Runnable mTouchListener = null;
    /**
     * Called with this layout and each dispatched event; its return value is ignored, so it cannot
     * consume events.
     */
    private OnTouchListener mGlobalOnTouchListener = null;

    public RelativeLayout(Context context) {
        super(context);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Insertion order decides which registered view claims a down point when rectangles overlap,
     * since the first match wins.
     */
    protected final LinkedHashMap<View, ViewItem> mViewMap = new LinkedHashMap<View, ViewItem>();
    /**
     * Walks from the view's parent up to this layout, adding each ancestor's left and top, so the
     * stored rect is in this layout's coordinates. Example: a hit rect (10,10,60,40) inside a
     * direct child placed at (100,50) becomes (110,60,160,90). Throws IllegalArgumentException
     * when the walk ends without reaching this layout. Returns the listener replaced for the same
     * view, or null. The rect is captured once and is not updated if the view later moves.
     */
    public SwipeCrossViewListener putListener(View sub, SwipeCrossViewListener listener) {
        Rect rect = new Rect();
        View parent = (View) sub.getParent();
        ViewItem item = new ViewItem(listener, rect);
        sub.getHitRect(rect);

        while (parent != null && parent != this) {
            rect.offset(parent.getLeft(), parent.getTop());
            parent = (View) parent.getParent();
        }
        if(parent==null) {
            throw new IllegalArgumentException(sub+"is not "+this+"'s child view");
        }

        ViewItem pre = mViewMap.put(sub, item);
        return pre!=null ? pre.getSwipeCrossViewListener() : null;
    }

    /**
     * Same coordinate walk as putListener, returning a new rect without registering anything.
     */
    public Rect getDescentViewRect(View sub) {
        Rect rect = new Rect();
        View parent = (View) sub.getParent();
        sub.getHitRect(rect);

        while (parent != null && parent != this) {
            rect.offset(parent.getLeft(), parent.getTop());
            parent = (View) parent.getParent();
        }
        if(parent==null) {
            throw new IllegalArgumentException(sub+"is not "+this+"'s child view");
        }

        return rect;
    }

    /**
     * Returns the removed listener, or null if the view was not registered.
     */
    public SwipeCrossViewListener removeListener(View sub) {
        ViewItem item = mViewMap.remove(sub);
        return item != null ? item.getSwipeCrossViewListener() : null;
    }

    /**
     * Set on a down that lands in a registered rect and cleared on the matching up; the saved
     * event supplies the gesture's start point.
     */
    protected View mStartView = null;
    protected MotionEvent mStartEvent = null;
    private GestureDector mGestureDector = null;

    /**
     * Observers run before the super call, so they see each event even when a child consumes it or
     * interception is on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(mGestureDector != null) {
            mGestureDector.detectClick(ev);
        }
        if (mGlobalOnTouchListener != null) {
            mGlobalOnTouchListener.onTouch(this, ev);
        }
        if (mTouchListener != null) {
            mTouchListener.run();
        }
        // Only events whose action index is 0 take part in the swipe-cross tracking.
        if(ev.getActionIndex()==0) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mStartView = null;
                    mStartEvent = null;
                    // Every down resets the start state first, so a down outside all rects leaves
                    // nothing to report on the next up.
                    Set<Map.Entry<View, ViewItem>> entrySet = mViewMap.entrySet();
                    for (Map.Entry<View, ViewItem> entry : entrySet) {
                        if (entry.getValue().getRect().contains(Math.round(ev.getX()), Math.round(ev.getY()))) {
                            mStartView = entry.getKey();
                            // The start state stays set until an ACTION_UP or the next ACTION_DOWN.
                            mStartEvent = MotionEvent.obtain(ev);
                            break;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // With no start state, from a down outside every rect, no listener is
                    // notified.
                    if (mStartEvent != null && mStartView != null) {
                        ViewItem item = mViewMap.get(mStartView);
                        if (item != null) {
                            // Notify only when the gesture ends outside the view it started on
                            if (!item.getRect().contains(Math.round(ev.getX()), Math.round(ev.getY()))
                                    && item.getSwipeCrossViewListener() != null) {
                                // Duration is in seconds: an up 750 ms after the down gives 0.75.
                                item.getSwipeCrossViewListener()
                                        .onSwipeCrossView(mStartView, new PointF(mStartEvent.getX(), mStartEvent.getY()),
                                                new PointF(ev.getX(), ev.getY()),
                                                (ev.getEventTime() - ev.getDownTime()) / 1000.0);
                            }
                        } else {
                            // Reached when the start view was removed with removeListener between
                            // down and up; the state is still cleared below.
                            LOG.log(Level.SEVERE, "No available ViewItem for " + mStartView);
                        }
                        mStartEvent = null;
                        mStartView = null;
                    }
                    break;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public Runnable getTouchListener() {
        return mTouchListener;
    }

    public void setTouchListener(Runnable mTouchListener) {
        this.mTouchListener = mTouchListener;
    }

    public OnTouchListener getGlobalOnTouchListener() {
        return mGlobalOnTouchListener;
    }

    public void setGlobalOnTouchListener(OnTouchListener mGlobalOnTouchListener) {
        this.mGlobalOnTouchListener = mGlobalOnTouchListener;
    }

    /**
     * When true, onInterceptTouchEvent returns true for every event.
     */
    private boolean mDisableTouchEvent = false;
    public void disableTouchEvent(boolean flag){
        LOG.log(Level.INFO, "setDisableTouchEvent=" + flag);

        mDisableTouchEvent = flag;
    }

    /**
     * Returning true takes the gesture away from the children, so its later events go to this
     * layout's own onTouchEvent; otherwise the platform default decides.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        LOG.log(Level.INFO, "onInterceptTouchEvent");

        if(mDisableTouchEvent){
            LOG.log(Level.INFO, "onInterceptTouchEvent, disable touch event");
            return true;
        }else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * A null activity or callback turns detection off; otherwise a new detector reads the display
     * and window of this activity.
     */
    public void setGestureDectorCallback(Activity act, GestureDectorCallback cb) {
        if (act == null || cb == null) {
            mGestureDector = null;
        } else {
            mGestureDector = new GestureDector(act, cb);
        }
    }

    /**
     * Tracks a down point to report taps, and swipes that start on a system bar region. The
     * display size and visible frame are static, so each new detector overwrites values shared by
     * all detectors.
     */
    private static class GestureDector {

        /**
         * Milliseconds a swipe may take from its down to the qualifying move.
         */
        private static final long TIME_THRESHOLD = 500;
        /**
         * Pixel slack: movement below this still counts as a tap, and it adds to the inset of the
         * swipe target box.
         */
        private static final float MOVE_THRESHOLD = 20.0f;
        private static final Point DISPLAY_SIZE = new Point();
        private static final Rect UNCOVERED_FRAME = new Rect();

        private float mDownX;
        private float mDownY;
        private boolean mIsSwipeFireable = false;
        private GestureDectorCallback mCallback;

        /**
         * Takes the window's visible frame, then replaces its top with the status bar height. On
         * API 17 and later the display size is the real size including system decorations.
         */
        public GestureDector(Activity activity, GestureDectorCallback cb) {

            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(UNCOVERED_FRAME);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                activity.getWindowManager().getDefaultDisplay().getRealSize(DISPLAY_SIZE);
            }else{
                activity.getWindowManager().getDefaultDisplay().getSize(DISPLAY_SIZE);
            }

            UNCOVERED_FRAME.top = getStatusBarHeight(activity.getResources());
            mCallback = cb;
        }

        /**
         * Fires at most once per gesture. The down must land outside the visible frame, and a move
         * within TIME_THRESHOLD must reach a box inset from every display edge by the down's edge
         * distance plus MOVE_THRESHOLD. Example: on a 1080×1920 display a down at (5,300) has edge
         * distance 5 and inset 25, so a move to x in (25,1055) and y in (25,1895) calls onSwipe.
         */
        public void detectSwipe(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mIsSwipeFireable = isDownOnSystemBarRegion();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mIsSwipeFireable
                            && event.getEventTime() - event.getDownTime() < TIME_THRESHOLD
                            && isMoveToSwipeRegion(event.getX(), event.getY())) {
                                mCallback.onSwipe();
                                mIsSwipeFireable = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mIsSwipeFireable = false;
                    break;
                default:
                    break;
            }
        }

        /**
         * Reports a tap when the up lies less than MOVE_THRESHOLD from the down on both axes, with
         * no time limit. Example: a down at (100,200) and an up at (115,190) give offsets 15 and
         * 10, so onClick(200) is called.
         */
        public void detectClick(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if(Math.abs(event.getX() - mDownX) < MOVE_THRESHOLD
                            && Math.abs(event.getY() - mDownY) < MOVE_THRESHOLD) {
                        mCallback.onClick(mDownY);
                    }
                    break;
                default:
                    break;
            }
        }

        private boolean isDownOnSystemBarRegion() {
            // Coordinates are truncated to int before the test against the visible frame.
            return !UNCOVERED_FRAME.contains((int)mDownX, (int)mDownY);
        }

        private boolean isMoveToSwipeRegion(float rawMoveX, float rawMoveY) {
            float edgeToBoxDistance = getDistanceToDisplayEdge(mDownX, mDownY) + MOVE_THRESHOLD;
            if(rawMoveX > edgeToBoxDistance
                    && rawMoveX < DISPLAY_SIZE.x - edgeToBoxDistance
                    && rawMoveY > edgeToBoxDistance
                    && rawMoveY < DISPLAY_SIZE.y - edgeToBoxDistance) {
                return true;
            }
            return false;
        }

        /**
         * Returns the smallest of the distances to the left, top, right and bottom display edges.
         */
        private float getDistanceToDisplayEdge(float x, float y) {
            float dis = x;
            if(y<dis) {
                dis = y;
            }
            if(DISPLAY_SIZE.x-x < dis) {
                dis = DISPLAY_SIZE.x-x;
            }
            if(DISPLAY_SIZE.y-y < dis) {
                dis = DISPLAY_SIZE.y-y;
            }
            return dis;
        }

        private int getStatusBarHeight(Resources resources) {
            int result = 0;
            // The identifier is 0 when the platform defines no such dimen, leaving the height at
            // 0.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
            return result;
        }
    }
    
    /**
     * Pairs a registered listener with the view's hit rect in this layout's coordinates, as
     * computed in putListener.
     */
    class ViewItem {
        private final SwipeCrossViewListener mSwipeCrossViewListener;
        private final Rect mRect;

        public ViewItem(SwipeCrossViewListener l, Rect rect) {
            mSwipeCrossViewListener = l;
            mRect = rect;
        }

        public SwipeCrossViewListener getSwipeCrossViewListener() {
            return mSwipeCrossViewListener;
        }

        public Rect getRect() {
            return mRect;
        }
        
    }
}
