/*
 * Draws a filled circle in the colour last set, with a white ring on top, centred in the view and
 * sized to its shorter side. setColor stores the colour and invalidates the view, so the next draw
 * shows it.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A round swatch showing the colour a colour picker points at. */
public class ColorIndicator extends View {
    /**
     * Until setColor is called, the fill keeps Paint's default colour.
     */
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorIndicator(Context context) {
        this(context, null);
    }

    public ColorIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRing.setStyle(Paint.Style.STROKE);
        // The ring is 2 dp thick, converted to pixels using the display density.
        mRing.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        mRing.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        mFill.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius leaves room for the ring's stroke. For a 48 x 48 view at density 2, the
        // stroke is 4 px and the radius is 24 - 4 = 20. The ring then spans 18 to 22, which stays
        // inside the edge.
        float r = Math.min(getWidth(), getHeight()) / 2f - mRing.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mFill);
        // The ring is drawn after the fill so that it covers the fill's outer edge.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mRing);
    }
}
