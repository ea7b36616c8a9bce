/*
 * Runs a drag inside this layout: startDrag adds a half-transparent snapshot of the source view,
 * and while it exists every touch is intercepted here. Each move repositions the snapshot and
 * sends exit, enter and over to drop targets found by walking the child views. Release asks the
 * target under the finger to accept and drop, removes the snapshot and clears the drag state, then
 * tells the saved source the outcome. The drag state fields live only from startDrag to endDrag,
 * and isDragging is just whether the snapshot view exists.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.photoenhancer.widget.DragController;
import com.htc.photoenhancer.widget.DragSource;
import com.htc.photoenhancer.widget.DropObject;

/**
 * The editor's root layout and its drag layer: a gallery item being dragged follows the finger
 * as a floating image, and is offered to the drop target under it when released.
 */
public class EnhancerHost extends RelativeLayout implements DragController {
    private ImageView mDragView;
    private DragSource mDragSource;
    private Object mDragInfo;
    /**
     * The target that last got an enter, so it gets an exit when the finger leaves it.
     */
    private DropObject mLastTarget;
    /**
     * Half the source's size, so moves center the snapshot under the finger.
     */
    private float mTouchOffsetX, mTouchOffsetY;
    private final Rect mHitRect = new Rect();
    /**
     * Scratch buffer reused by startDrag and findDropTarget; its contents are overwritten on each
     * use.
     */
    private final int[] mLocation = new int[2];

    public EnhancerHost(Context context) {
        super(context);
    }

    public EnhancerHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancerHost(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isDragging() {
        return mDragView != null;
    }

    /** Starts dragging a snapshot of srcView from where it stands. */
    @Override
    public void startDrag(View srcView, DragSource source, Object dragInfo, int dragAction) {
        // A drag already running ends as failed, and its source hears so, before the new one
        // starts.
        cancelDrag();
        // A view not yet laid out cannot be snapshotted, so no drag starts.
        if (srcView.getWidth() <= 0 || srcView.getHeight() <= 0) return;
        Bitmap snapshot = Bitmap.createBitmap(srcView.getWidth(), srcView.getHeight(), Bitmap.Config.ARGB_8888);
        srcView.draw(new android.graphics.Canvas(snapshot));
        mDragView = new ImageView(getContext());
        mDragView.setImageBitmap(snapshot);
        mDragView.setAlpha(0.8f);
        addView(mDragView, new LayoutParams(srcView.getWidth(), srcView.getHeight()));
        // The snapshot first sits exactly over the source and jumps under the finger only at the
        // first move.
        offsetInThis(srcView, mLocation);
        mDragView.setX(mLocation[0]);
        mDragView.setY(mLocation[1]);
        mTouchOffsetX = srcView.getWidth() / 2f;
        mTouchOffsetY = srcView.getHeight() / 2f;
        mDragSource = source;
        mDragInfo = dragInfo;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While dragging, children never see touches; all go to onTouchEvent below.
        return isDragging() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDragging()) return super.onTouchEvent(ev);
        int x = (int) ev.getX(), y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                mDragView.setX(x - mTouchOffsetX);
                mDragView.setY(y - mTouchOffsetY);
                DropObject target = findDropTarget(this, x, y);
                // Enter and exit go out only when the target changes, over goes out on every move.
                if (target != mLastTarget) {
                    if (mLastTarget != null) mLastTarget.onObjDragExit(mDragSource, x, y, 0, 0, mDragInfo, this);
                    if (target != null) target.onObjDragEnter(mDragSource, x, y, 0, 0, mDragInfo, this);
                    mLastTarget = target;
                }
                if (target != null) target.onObjDragOver(mDragSource, x, y, 0, 0, mDragInfo);
                break;
            }
            case MotionEvent.ACTION_UP: {
                DropObject target = findDropTarget(this, x, y);
                // The drop is made only if the target accepts it.
                boolean success = target != null && target.acceptDrop(mDragSource, x, y, 0, 0, mDragInfo);
                if (success) target.onObjDrop(mDragSource, x, y, 0, 0, mDragInfo);
                // Kept because endDrag clears the field; endDrag runs first so the source sees no
                // drag in progress.
                DragSource source = mDragSource;
                endDrag();
                // A target that is not a View is reported as null.
                source.onDropCompleted(target instanceof View ? (View) target : null, success);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            default:
                break;
        }
        return true;
    }

    /** The innermost visible drop target containing the point (in this view's coordinates). */
    private DropObject findDropTarget(ViewGroup group, int x, int y) {
        // Children are scanned from last to first, so the one drawn on top is tried first.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            // The snapshot lies under the finger, so it must be skipped or it would hide every
            // target.
            if (child == mDragView || child.getVisibility() != VISIBLE) continue;
            offsetInThis(child, mLocation);
            mHitRect.set(mLocation[0], mLocation[1], mLocation[0] + child.getWidth(), mLocation[1] + child.getHeight());
            if (!mHitRect.contains(x, y)) continue;
            if (child instanceof ViewGroup) {
                // A deeper target wins; a group that is itself a target is taken only when none of
                // its children match.
                DropObject inner = findDropTarget((ViewGroup) child, x, y);
                if (inner != null) return inner;
            }
            if (child instanceof DropObject) return (DropObject) child;
        }
        return null;
    }

    /**
     * Differences of window positions, e.g. this at (0, 100) and the child at (40, 300) give (40,
     * 200).
     */
    private void offsetInThis(View v, int[] out) {
        int[] mine = new int[2];
        getLocationInWindow(mine);
        v.getLocationInWindow(out);
        out[0] -= mine[0];
        out[1] -= mine[1];
    }

    private void endDrag() {
        if (mDragView != null) removeView(mDragView);
        mDragView = null;
        mDragSource = null;
        mDragInfo = null;
        mLastTarget = null;
    }

    /** Drops the drag without offering it to any target; the source hears it failed. */
    public void cancelDrag() {
        // Does nothing when no drag runs.
        if (!isDragging()) return;
        DragSource source = mDragSource;
        endDrag();
        if (source != null) source.onDropCompleted(null, false);
    }

    /** Takes away the floating image of a drag. */
    public void removeIndicator() {
        // Only hides the snapshot; it stays a child until the drag ends.
        if (mDragView != null) mDragView.setVisibility(GONE);
    }

    @Override
    public void onRemoveIndicator() {
        removeIndicator();
    }

    @Override
    public void onStopAnimation(boolean wasAdded) {
        if (mDragView != null && !isDragging()) removeView(mDragView);
    }

    /** Moves the floating image to (toX, toY). */
    @Override
    public void onDragIconAnimation(float toX, float toY) {
        // Animates the snapshot from where it is to the given point in this layout's coordinates.
        if (mDragView != null) mDragView.animate().x(toX).y(toY).start();
    }
}
