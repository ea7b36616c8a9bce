/*
 * Renders a count onto a map bubble. The bubble drawable is rasterized into a new ARGB_8888 bitmap
 * at its intrinsic size, and the number is then drawn centred in the given inner-circle area. The
 * paint is built once in the constructor and reused on every call. Its size comes from a style's
 * text-size attribute and its colour from a colour resource.
 */
package com.htc.album.mapview.htcgmapview.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.htc.albummapview.R;

class BubbleNumberPainter {

    private Paint mPaint;

    /**
     * Paint setup needs the context's resources, so it runs only for a non-null context.
     */
    public BubbleNumberPainter(Context context) {
        if (context != null) {
            initPaint(context);
        }
    }

    private void initPaint(Context context) {
        mPaint = new Paint();

        int flags = Paint.ANTI_ALIAS_FLAG;
        mPaint.setFlags(flags);
        mPaint.setTextAlign(Paint.Align.CENTER);

        mPaint.setTextSize(calculateBubbleTextSize(context));
        mPaint.setColor(context.getResources().getColor(R.color.albummapview_bubble_font_color));
    }

    private float calculateBubbleTextSize(Context context) {
        final int[] attrs = { android.R.attr.textSize };
        int nStyleID = R.style.fixed_info_primary_m;
        TypedArray arrayType = context.obtainStyledAttributes(nStyleID, attrs);
        // Reads the size as whole pixels, with 0 if the style does not set it; recycle releases
        // the TypedArray.
        float fTextSize = arrayType.getDimensionPixelSize(0, 0);
        arrayType.recycle();
        return fTextSize;
    }

    public Bitmap paintNumberOnBubble(Drawable bubble, int number, int innerCircleWidth, int innerCircleHeight) {
        Bitmap bitmap = drawableToBitmap(bubble);
        paintNumberOnBitmap(bitmap, number, innerCircleWidth, innerCircleHeight);
        return bitmap;
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void paintNumberOnBitmap(Bitmap bitmap, int number, int innerCircleWidth, int innerCircleHeight) {
        String strText = String.valueOf(number);
        // Counts above 999 use a fixed label: 1000 shows as "999+", while 999 shows as is.
        if (number > 999) {
            strText = "999+";
        }

        float fX = 0;
        float fY = 0;

        Canvas canvas = new Canvas(bitmap);

        // Integer division happens before the cast, so a width of 45 gives an x of 22.
        fX = (float) (innerCircleWidth / 2);
        // Ascent is negative and descent positive, so subtracting their mean centres the glyphs on
        // the baseline. For example, height 40, ascent -20 and descent 6 give 20 + 7 = 27.
        fY = innerCircleHeight / 2 - (mPaint.ascent() + mPaint.descent()) / 2;
        canvas.drawText(strText, fX, fY, mPaint);
    }
}
