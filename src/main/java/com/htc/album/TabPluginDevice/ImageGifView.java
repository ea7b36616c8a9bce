/*
 * ImageView that shows the current GIF frame and, while enabled, draws an indicator bitmap
 * centered on top of it. release frees that bitmap.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.htc.album.Customizable.CustomizableResources;

class ImageGifView extends ImageView {
    final GifPlayer mPlayer;
    private Bitmap mVideoIndicator;
    private boolean mShowIndicator = false;

    public ImageGifView(GifPlayer player, Context context) {
        super(context);
        mPlayer = player;
        mShowIndicator = false;
        // Decoded once here and recycled only by release.
        mVideoIndicator = BitmapFactory.decodeResource(getResources(),
                CustomizableResources.getVideoIndicatorResId());
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (mShowIndicator) {
            drawVideoIndicator(c);
        }
    }

    private void drawVideoIndicator(final Canvas canvas) {
        // Centered on the view; for example, a 1080x1920 view with a 200x200 indicator draws it at
        // (440, 860).
        if (!mVideoIndicator.isRecycled())
            canvas.drawBitmap(
                    mVideoIndicator,
                    (getWidth() - mVideoIndicator.getWidth())
                            / 2,
                    (getHeight() - mVideoIndicator.getHeight())
                            / 2, null);
    }

    /**
     * Takes effect at the next draw, so callers invalidate afterward.
     */
    public void showIndicator(boolean show) {
        mShowIndicator = show;
    }

    public void release() {
        if (mVideoIndicator != null) {
            // Nulling the bitmap makes a second release call do nothing.
            mVideoIndicator.recycle();
            mVideoIndicator = null;
        }
    }
}
