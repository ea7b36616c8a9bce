/*
 * Wires a touch view, CropView, to a HighlightView frame: activate loads the preview and puts a
 * frame over the whole image, touches drag the frame or an edge, changeScale reshapes it to a
 * preset, and onCropDone reads its region. The frame's matrix is copied from the view's image
 * matrix on each layout so the frame keeps matching the displayed bitmap. deactivate drops the
 * frame, after which onCropDone returns null and touches fall back to the base view.
 */
package com.htc.photoenhancer;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.htc.photoenhancer.Effect.EffectController;
import com.morpho.lib.image_filter.Rect;

/**
 * The editor's crop tool: a crop frame over the preview bitmap, shaped by the aspect presets,
 * whose region (in preview pixels) is what the crop preset applies.
 */
public class CropEngine {
    /** Shows the preview with the crop frame; dragging moves the frame or one of its edges. */
    public static class CropView extends ImageViewTouchBase {
        HighlightView mHighlightView;
        /**
         * 1 is the idle value: moves are ignored while it holds and it is restored on any event
         * other than down or move.
         */
        private int mMotionEdge = 1;
        private float mLastX, mLastY;

        public CropView(Context context) {
            super(context);
        }

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (mBitmapDisplayed != null) {
                // Re-fits the bitmap to the new size before the frame copies the image matrix.
                setImageBitmapResetBase(mBitmapDisplayed, true, mBitmapIsThumbnail);
            }
            if (mHighlightView != null) {
                mHighlightView.mMatrix.set(getImageMatrix());
                mHighlightView.invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mHighlightView != null) mHighlightView.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            HighlightView hv = mHighlightView;
            if (hv == null) return super.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The hit value picks what a drag moves; the last point is stored so moves
                    // pass deltas.
                    mMotionEdge = hv.getHit(event.getX(), event.getY(), true);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mMotionEdge != 1) {
                        // Deltas are from the previous event, e.g. down at x 100, moves to 110
                        // then 125 give dx 10 then 15.
                        hv.handleMotion(mMotionEdge, event.getX() - mLastX, event.getY() - mLastY);
                        mLastX = event.getX();
                        mLastY = event.getY();
                    }
                    break;
                default:
                    mMotionEdge = 1;
                    break;
            }
            invalidate();
            // Every event is consumed while a frame exists.
            return true;
        }
    }

    private final Handler mHandler;
    private final CropView mView;
    private final ImageBufferController mImageBufferController;
    private final ActionBar mActionBar;
    private boolean mZoomEnabled = true;
    private int mMinCropWidth, mMinCropHeight;

    public CropEngine(Context context, Handler handler, CropView view, ImageBufferController controller,
            ActionBar actionBar, View.OnClickListener onClickListener) {
        mHandler = handler;
        mView = view;
        mImageBufferController = controller;
        mActionBar = actionBar;
        if (mView != null) mView.setOnClickListener(onClickListener);
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    /**
     * Only stored here; it reaches the frame at the next activate, and only when both values are
     * above 0.
     */
    public void setMinCropSize(int width, int height) {
        mMinCropWidth = width;
        mMinCropHeight = height;
    }

    /** Shows the preview with a frame over the whole image. */
    public void activate(Bitmap preview, EffectController effectController) {
        if (mView == null || preview == null) return;
        mView.setImageBitmapResetBase(preview, true, false);
        // Without a buffer controller the shrink ratio is 1.
        float shrink = mImageBufferController != null ? mImageBufferController.getPreviewShrinkRatio() : 1f;
        HighlightView hv = new HighlightView(mView, shrink);
        android.graphics.Rect imageRect = new android.graphics.Rect(0, 0, preview.getWidth(), preview.getHeight());
        // The starting frame covers the whole preview, e.g. 800 x 600 gives (0, 0, 800, 600).
        hv.setup(mView.getImageMatrix(), imageRect, new RectF(imageRect), false, false);
        if (mMinCropWidth > 0 && mMinCropHeight > 0) hv.setMinCropSize(mMinCropWidth, mMinCropHeight);
        hv.setFocus(true);
        mView.mHighlightView = hv;
        mView.setVisibility(View.VISIBLE);
        mView.invalidate();
    }

    public void deactivate() {
        if (mView == null) return;
        mView.mHighlightView = null;
        mView.setVisibility(View.GONE);
    }

    /** Fits the frame to the aspect preset (7002 original, 7003 1:1 …). */
    public void changeScale(int presetId) {
        if (mView != null && mView.mHighlightView != null) {
            mView.mHighlightView.handleScale(presetId);
            mView.invalidate();
        }
    }

    /** The frame's region in preview pixels; null when the tool is not active. */
    public Rect onCropDone() {
        if (mView == null || mView.mHighlightView == null) return null;
        android.graphics.Rect r = mView.mHighlightView.getCropRect();
        // Passes left, top, width and height, e.g. a frame (10, 20, 110, 220) becomes 10, 20, 100,
        // 200.
        return new Rect(r.left, r.top, r.width(), r.height());
    }
}
