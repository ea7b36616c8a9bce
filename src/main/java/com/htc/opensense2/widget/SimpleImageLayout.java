/*
 * Draws one bitmap drawable over the whole item in onDraw, and lays out up to two full-size
 * children above it: an optional custom layer, then the indicator. Bitmaps arrive through
 * bindMedia and onBitmapUpdate, which redraw at once, while onBitmapReleased and reset clear the
 * drawable without redrawing. Indicator changes (selection, mode, reset) are each followed by
 * invalidateIfDirty on the indicator.
 */
package com.htc.opensense2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.base.IGridItem2D;

/**
 * A view item that draws one media's bitmap over its whole area, with an optional custom layer
 * above the bitmap (where players put their views) and the indicator layer on top.
 */
public abstract class SimpleImageLayout<T extends IndicatorImage> extends ViewGroup implements IGridItem2D {

    protected T mIndicatorView = null;
    private FrameLayout mCustomLayer = null;
    private GalleryBitmapDrawable mDrawable = null;
    /**
     * Set when the drawable changed but has not yet been invalidated.
     */
    private boolean mImageDirty = false;
    private int mPosition = -1;
    private final Rect mRect = new Rect();

    public SimpleImageLayout(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; without this the bitmap would never be drawn.
        setWillNotDraw(false);
        // With a null context neither layer is created and mIndicatorView stays null, which every
        // later use checks.
        if (context == null) return;
        // The custom layer is added before the indicator so the indicator is drawn above it.
        if (requestCustomLayer()) {
            mCustomLayer = new FrameLayout(context);
            addView(mCustomLayer);
        }
        mIndicatorView = createIndicatorImage(context);
        if (mIndicatorView != null) {
            addView(mIndicatorView);
        }
    }

    /** The indicator layer of this item, or null for none. */
    public abstract T createIndicatorImage(Context context);

    /** Whether the item wants a layer between its bitmap and its indicator. */
    protected boolean requestCustomLayer() {
        return false;
    }

    public ViewGroup getCustomLayer() {
        return mCustomLayer;
    }

    /**
     * Shows this bitmap. The new one is marked bound before the old one is unbound; a change made
     * without isUpdateUI is drawn at the next call with it.
     */
    public void setGalleryBitmapDrawable(GalleryBitmapDrawable drawable, boolean isUpdateUI) {
        GalleryBitmapDrawable old = mDrawable;
        // Passing the same drawable again changes no bound state and leaves the dirty flag as it
        // was.
        if (old != drawable) {
            mImageDirty = true;
            mDrawable = drawable;
            if (drawable != null) drawable.setBound(true);
            if (old != null) old.setBound(false);
        }
        // A change made with isUpdateUI false stays pending here until a later call with true
        // invalidates it.
        if (isUpdateUI && mImageDirty) {
            mImageDirty = false;
            invalidate();
        }
    }

    protected GalleryBitmapDrawable getGalleryBitmapDrawable() {
        return mDrawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With no height limit the item becomes square, e.g. width 300 gives 300 x 300.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) height = width;
        setMeasuredDimension(width, height);
        // Both layers always get exactly the item's own size.
        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (mCustomLayer != null) mCustomLayer.measure(w, h);
        if (mIndicatorView != null) mIndicatorView.measure(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        mRect.set(0, 0, width, height);
        if (mCustomLayer != null) mCustomLayer.layout(0, 0, width, height);
        if (mIndicatorView != null) mIndicatorView.layout(0, 0, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        GalleryBitmapDrawable drawable = mDrawable;
        // A recycled bitmap is skipped rather than drawn.
        if (canvas != null && drawable != null && !drawable.isRecycled()) {
            mRect.set(0, 0, getWidth(), getHeight());
            drawable.draw(canvas, mRect);
        }
    }

    @Override
    public void bindMedia(Context context, int position, GalleryMedia media, GalleryBitmapDrawable bitmapDrawable) {
        mPosition = position;
        // A null media still records the position but keeps the current drawable.
        if (media != null) {
            setGalleryBitmapDrawable(bitmapDrawable, true);
        }
    }

    @Override
    public void onBitmapUpdate(GalleryMedia media, GalleryBitmapDrawable drawable) {
        setGalleryBitmapDrawable(drawable, true);
    }

    @Override
    public void onBitmapReleased() {
        setGalleryBitmapDrawable(null, false);
    }

    /** Takes the item out of the view it is shown in. */
    @Override
    public void removeFromParent() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public View getMainView() {
        return this;
    }

    @Override
    public int viewIdentity() {
        return 0;
    }

    @Override
    public void reset() {
        // Unbinds the drawable without a redraw and marks the position unset.
        setGalleryBitmapDrawable(null, false);
        mPosition = -1;
        if (mIndicatorView != null) {
            mIndicatorView.reset();
            mIndicatorView.invalidateIfDirty();
        }
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public void setItemSelected(boolean selected) {
        if (mIndicatorView != null) {
            mIndicatorView.setItemSelected(selected);
            mIndicatorView.invalidateIfDirty();
        }
    }

    @Override
    public void setMode(IndicatorImage.INDICATOR_MODE mode) {
        if (mIndicatorView != null) {
            mIndicatorView.setMode(mode);
            mIndicatorView.invalidateIfDirty();
        }
    }

    @Override
    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }
}
