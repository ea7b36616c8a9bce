/*
 * Records finger strokes as paths, paints them in the skin's overlay colour, and on request turns
 * them into a white mask bitmap. Touch events extend the current path, and lifting the finger
 * commits it to the history list, clears the redo list and notifies the listener. Undo and redo
 * move whole strokes between those two lists. Paths are kept in the coordinate space of the first
 * size the view receives, and a per-axis scale maps later sizes to that space for drawing, touch
 * input and mask output alike.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.htc.photoenhancer.CustSkinnable;

import java.util.ArrayList;

public class ElementsDrawView extends View {

    public ElementsDrawView(Context context) {
        this(context, null);
    }

    public ElementsDrawView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ElementsDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Paint mask_p = new Paint();
        mask_p.setStyle(Paint.Style.STROKE);
        mask_p.setStrokeJoin(Paint.Join.ROUND);
        mask_p.setStrokeCap(Paint.Cap.ROUND);
        mask_p.setColor(CustSkinnable.getColor_Overlay(context));
        mask_p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        mask_p.setAntiAlias(true);
        // The 50 px width is in the reference coordinate space, so it grows or shrinks with
        // mCanvasScale when onDraw or createMaskBitmap scales the canvas.
        mask_p.setStrokeWidth(50f);
        mPaint = mask_p;

        mPaths = new ArrayList<Path>();
        mRedoPaths = new ArrayList<Path>();
        // Stays at 1,1 until onSizeChanged runs for a second time.
        mCanvasScale = new float[] { 1.0f, 1.0f };// X, Y
    }

    public void setOnHistoryAddedListener(OnHistoryAddedListener listener) {
        mOnHistoryAddedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first call fixes the reference size that paths are stored in, and later calls only
        // update the ratio; for example, a first size of 1080x1920 followed by 540x960 gives a
        // scale of 0.5 on each axis.
        if (mPathTargetSize == null)
            mPathTargetSize = new int[] { w, h }; // World ( user screen coordinate )
        else {
            mCanvasScale[0] = (float) w / mPathTargetSize[0];
            mCanvasScale[1] = (float) h / mPathTargetSize[1];
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips the save/scale/restore pair when the view still has its reference size.
        boolean needScale = mCanvasScale[0] != 1.0f || mCanvasScale[1] != 1.0f;
        if (needScale) {
            canvas.save();
            canvas.scale(mCanvasScale[0], mCanvasScale[1]);
        }

        for (Path p : mPaths)
            canvas.drawPath(p, mPaint);

        // Drawn after the committed strokes so that the stroke still under the finger shows while
        // it moves.
        canvas.drawPath(mPath, mPaint);

        if (needScale)
            canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float scaleX = mCanvasScale[0];
        float scaleY = mCanvasScale[1];
        // Converts screen pixels into reference space; with a scale of 0.5, a touch at x=100 is
        // stored as 200, and onDraw scales it back to 100 on screen.
        x = x / scaleX;
        y = y / scaleY;
        boolean point_touch = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(x, y);
                point_touch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.lineTo(x, y);
                point_touch = true;
                break;
            case MotionEvent.ACTION_UP:
                // The finished stroke is committed and replaced by a fresh Path so later touches
                // don't extend it, and a new stroke drops the redo branch.
                mPaths.add(mPath);
                mRedoPaths.clear();
                mPath = new Path();
                point_touch = true;

                if (mOnHistoryAddedListener != null)
                    mOnHistoryAddedListener.onHistoryAdded(this);

                break;
        }

        if (point_touch)
            invalidate();
        // ACTION_DOWN returns true, so the view keeps receiving the gesture's later events, while
        // any other action, such as a cancel, returns false and leaves the partial stroke in
        // mPath.
        return point_touch;
    }

    /**
     * Returns null when nothing has been drawn. Otherwise the bitmap has the view's current pixel
     * size, strokes are scaled as in onDraw and drawn in white on a transparent background, and
     * the stroke still in progress is included.
     */
    public Bitmap createMaskBitmap() {
        if (mPaths.isEmpty() && mPath.isEmpty())
            return null;

        final int width = this.getWidth();
        final int height = this.getHeight();
        Bitmap mask_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask_bitmap);
        canvas.scale(mCanvasScale[0], mCanvasScale[1]);
        // Copying mPaint keeps the stroke width, joins and caps, so the mask covers exactly what
        // the user sees; only the colour changes.
        Paint mask_p = new Paint(mPaint);
        mask_p.setColor(Color.WHITE);
        for (Path p : mPaths)
            canvas.drawPath(p, mask_p);

        canvas.drawPath(mPath, mask_p);
        return mask_bitmap;
    }

    /**
     * Moves the newest committed stroke onto the redo list, so redo restores strokes in the
     * reverse order they were undone.
     */
    public void undo() {
        if (hasUndo()) {
            Path p = mPaths.remove(mPaths.size() - 1);
            mRedoPaths.add(p);
            invalidate();
        }
    }

    public void redo() {
        if (hasRedo()) {
            Path p = mRedoPaths.remove(mRedoPaths.size() - 1);
            mPaths.add(p);
            invalidate();
        }
    }

    public boolean hasUndo() {
        return !mPaths.isEmpty();
    }

    public boolean hasRedo() {
        return !mRedoPaths.isEmpty();
    }

    private Paint mPaint;
    private Path mPath = new Path();
    private ArrayList<Path> mPaths;
    private ArrayList<Path> mRedoPaths;
    /**
     * Null until the first onSizeChanged call, which sets it once and never replaces it.
     */
    private int[] mPathTargetSize;
    private float[] mCanvasScale;
    private OnHistoryAddedListener mOnHistoryAddedListener;

    /**
     * Called from onTouchEvent each time a stroke is committed, not on undo or redo.
     */
    public interface OnHistoryAddedListener {
        public void onHistoryAdded(ElementsDrawView view);
    }
}
