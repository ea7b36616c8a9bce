/*
 * Draws face rectangles over the displayed image and reports which face the user taps. Rectangles
 * are given in source bitmap coordinates and scaled to the view with mScaleRatio, the view width
 * divided by the source width. setSrcImageWidthHeight sets that ratio and each size change
 * recomputes it. Drawing and hit testing use the same scratch rect and the same scaling, so a tap
 * matches the outline the user sees.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.utility.ImageUtil;

public class FaceRectImageView extends ImageView {
    /**
     * When this is null or empty nothing is drawn; null entries are skipped both in drawing and in
     * hit tests.
     */
    private Rect[] mFaces = null;
    private int mSrcBitmapWidth = 0;
    private int mSrcBitmapHeight = 0;
    private Paint mPaint;
    private int mBorderWidth;
    private float mScaleRatio = 1.0f;
    private Rect mTempRect = new Rect();
    private  OnFaceSelectedListener mOnFaceSelectedListener = null;

    public interface OnFaceSelectedListener {
        void onFaceSelected(int index);
    }

    public FaceRectImageView(Context context) {
        this(context, null);
    }

    public FaceRectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceRectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int color = CustSkinnable.getColor_Theme(context);
        // The stroke is half the configured crop line width; the same value is passed with each
        // rect to ImageUtil.scaleRect.
        mBorderWidth= context.getResources().getInteger(R.integer.enhancer_corp_line_width) / 2;
        mPaint = new Paint();
        mPaint.setStrokeWidth(mBorderWidth);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFaces != null && mFaces.length > 0) {
            for (Rect r : mFaces) {
                if (r != null) {
                    // transform rect to image size
                    mTempRect.set(r);
                    ImageUtil.scaleRect(mTempRect, mScaleRatio, getWidth(), getHeight(), mBorderWidth);
                    canvas.drawRect(mTempRect, mPaint);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if( mSrcBitmapWidth != 0 ){
            // A 4000-pixel-wide source shown in a 1000-pixel-wide view gives 0.25; while the
            // source width is unknown, rects are scaled by 1.0.
            mScaleRatio = (float)w / mSrcBitmapWidth;
        } else {
            mScaleRatio = 1.0f;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mFaces != null) {
            int action = event.getAction();
            // Only ACTION_DOWN is hit-tested; all other actions fall through to the default
            // handling.
            if (action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                boolean bHit = false;
                int index = -1;
                int length = mFaces.length;
                // Rects are tested in array order and the first that contains the touch wins, so
                // overlapping faces resolve to the lower index.
                for(int i = 0; i < length; ++i) {
                      Rect r = mFaces[i];
                      if (r != null) {
                            mTempRect.set(r);
                            ImageUtil.scaleRect(mTempRect, mScaleRatio, getWidth(), getHeight(), mBorderWidth);
                            if (mTempRect.contains(x, y)) {
                                bHit = true;
                                index = i;
                                break;
                            }
                    }
                }

                // The event is consumed only when a face is hit and a listener is set.
                if (bHit && mOnFaceSelectedListener != null) {
                    mOnFaceSelectedListener.onFaceSelected(index);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public void setFacesRects(Rect[] faces) {
        mFaces = faces;
        invalidate();
    }

    public void clearFaceRects() {
        mFaces = null;
        invalidate();
    }

    public void setSrcImageWidthHeight(int width, int height) {
        mSrcBitmapWidth = width;
        mSrcBitmapHeight = height;
        // Uses the current view width, which is 0 before layout; the ratio then stays 0 until
        // onSizeChanged recomputes it.
        mScaleRatio = (float)getWidth() / width;
    }

    public void setOnFaceSelectedListener(OnFaceSelectedListener listener) {
        mOnFaceSelectedListener = listener;
    }
}
