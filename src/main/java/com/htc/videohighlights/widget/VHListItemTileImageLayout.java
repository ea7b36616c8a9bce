/*
 * Creates one VHListItemTileImage in its constructor, stretches it to fill the frame, and forwards
 * drawables to it, so callers never handle the child directly.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that holds one tile image (the album art of the track being played).
 */
public class VHListItemTileImageLayout extends FrameLayout {
    private final VHListItemTileImage mTileImage;

    public VHListItemTileImageLayout(Context context) {
        // Both shorter constructors chain to the three-argument one, so the child image is always
        // added.
        this(context, null);
    }

    public VHListItemTileImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VHListItemTileImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTileImage = new VHListItemTileImage(context);
        // MATCH_PARENT in both directions makes the image take the frame's full size.
        addView(mTileImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTileImageDrawable(Drawable drawable) {
        mTileImage.setTileImageDrawable(drawable);
    }
}
