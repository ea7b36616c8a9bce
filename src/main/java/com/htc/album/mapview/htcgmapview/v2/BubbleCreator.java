/*
 * Produces pin bitmaps with a group's photo count painted on them. createBubble picks one of three
 * pin sizes by count, has BubbleNumberPainter draw the number inside the matching inner circle,
 * and caches the result by count. clearBubbleCache empties that cache.
 */
package com.htc.album.mapview.htcgmapview.v2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.htc.album.mapview.util.CustomizationUtil;
import com.htc.album.mapview.util.Logger;
import com.htc.albummapview.R;

class BubbleCreator {
    private static final String TAG = BubbleCreator.class.getSimpleName();

    /**
     * Inner circle sizes for each tier, taken from the circle drawables; the painter fits the
     * number into them.
     */
    private int SMALL_ICON_INNER_CIRCLE_WIDTH;
    private int SMALL_ICON_INNER_CIRCLE_HEIGHT;
    private int MEDIUM_ICON_INNER_CIRCLE_WIDTH;
    private int MEDIUM_ICON_INNER_CIRCLE_HEIGHT;
    private int LARGE_ICON_INNER_CIRCLE_WIDTH;
    private int LARGE_ICON_INNER_CIRCLE_HEIGHT;

    private Drawable mSmallBubble = null;
    private Drawable mMediumBubble = null;
    private Drawable mLargeBubble = null;

    /**
     * Keyed by group size. The LruCache default sizing counts entries, so up to 32 distinct counts
     * are kept.
     */
    private LruCache<Integer, Bitmap> mCacheBubbles = new LruCache<Integer, Bitmap>(32);

    private BubbleNumberPainter mBubbleNumberPainter;

    public BubbleCreator(Context context) {
        // With a null context nothing is loaded, and the drawables and the painter stay null.
        if (context != null) {
            mBubbleNumberPainter = new BubbleNumberPainter(context);
            initPinIcons(context);
            initInnerCircleWidthAndHeight(context);
        }
    }

    private void initPinIcons(Context context) {
        Resources resources = context.getResources();
        mLargeBubble = resources.getDrawable(R.drawable.albummapview_map_pin_large);
        adjustPinIcon(mLargeBubble);

        mMediumBubble = resources.getDrawable(R.drawable.albummapview_map_pin_medium);
        adjustPinIcon(mMediumBubble);

        mSmallBubble = resources.getDrawable(R.drawable.albummapview_map_pin_small);
        adjustPinIcon(mSmallBubble);
    }

    private void adjustPinIcon(Drawable bubbleDrawable) {
        final int width = bubbleDrawable.getIntrinsicWidth();
        final int height = bubbleDrawable.getIntrinsicHeight();
        // The bounds put the pin's bottom centre at the origin: a 40x60 pin gets (-20, -60, 20,
        // 0). An odd width of 41 truncates both halves to 20.
        bubbleDrawable.setBounds((int)(width*-0.5), height*-1, (int)(width*0.5), height*0);
    }

    private void initInnerCircleWidthAndHeight(Context context) {
        Resources resource = context.getResources();
        Drawable largeInnerCircle = resource.getDrawable(R.drawable.gallery_b_circle_l_rest);
        LARGE_ICON_INNER_CIRCLE_WIDTH = largeInnerCircle.getIntrinsicWidth();
        LARGE_ICON_INNER_CIRCLE_HEIGHT = largeInnerCircle.getIntrinsicHeight();

        Drawable mediumInnerCircle = resource.getDrawable(R.drawable.gallery_b_circle_rest);
        MEDIUM_ICON_INNER_CIRCLE_WIDTH = mediumInnerCircle.getIntrinsicWidth();
        MEDIUM_ICON_INNER_CIRCLE_HEIGHT = mediumInnerCircle.getIntrinsicHeight();

        Drawable smallInnerCircle = resource.getDrawable(R.drawable.gallery_b_circle_s_rest);
        SMALL_ICON_INNER_CIRCLE_WIDTH = smallInnerCircle.getIntrinsicWidth();
        SMALL_ICON_INNER_CIRCLE_HEIGHT = smallInnerCircle.getIntrinsicHeight();
    }

    public Bitmap createBubble(HtcGMapGroup group) {
        Logger.logD(TAG, ">>>>prepareBitmap");
        Bitmap bitmap = mCacheBubbles.get(group.size());
        // When isChinaSku holds, the cache is bypassed and every call repaints, though the result
        // is still stored.
        if (bitmap == null || CustomizationUtil.isChinaSku()) {

            Drawable bubble = null;
            int innerCircleWidth = 0, innerCircleHeight = 0;
            final int count = group.size();

            // Tiers: 0 to 9 gets the small pin, 10 to 99 the medium, and 100 and up the large, so
            // a group of 150 gets the large pin.
            if (count < 10) {
                bubble = mSmallBubble;
                innerCircleWidth = SMALL_ICON_INNER_CIRCLE_WIDTH;
                innerCircleHeight = SMALL_ICON_INNER_CIRCLE_HEIGHT;
            } else if (count < 100) {
                bubble = mMediumBubble;
                innerCircleWidth = MEDIUM_ICON_INNER_CIRCLE_WIDTH;
                innerCircleHeight = MEDIUM_ICON_INNER_CIRCLE_HEIGHT;
            } else {
                bubble = mLargeBubble;
                innerCircleWidth = LARGE_ICON_INNER_CIRCLE_WIDTH;
                innerCircleHeight = LARGE_ICON_INNER_CIRCLE_HEIGHT;
            }

            bitmap = mBubbleNumberPainter.paintNumberOnBubble(bubble, count, innerCircleWidth, innerCircleHeight);
            // Stored under the count, so every later group of the same size reuses this bitmap.
            mCacheBubbles.put(count, bitmap);
            Logger.logD(TAG, "<<<<prepareBitmap");
        } else {
            Logger.logD(TAG, "<<<<prepareBitmap");
        }
        return bitmap;
    }

    public void clearBubbleCache() {
        // Trimming to zero evicts every cached bitmap.
        mCacheBubbles.trimToSize(0);
    }
}
