/*
 * ImageView subclass whose constructors and requestLayout override only call the superclass. Its
 * two static helpers set a bitmap or drawable on any given ImageView by calling that view's own
 * setImageBitmap or setImageDrawable.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VHWrapImageView extends ImageView {

    public VHWrapImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VHWrapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHWrapImageView(Context context) {
        super(context);
    }

    /**
     * The image view is dereferenced directly, so a null view throws NullPointerException.
     */
    public static void setImageBitmapWithoutRelayout(ImageView image, Bitmap newImage) {
        image.setImageBitmap(newImage);
    }

    public static void setImageDrawableWithoutRelayout(ImageView image, Drawable newImage) {
        image.setImageDrawable(newImage);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

}
