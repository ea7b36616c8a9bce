package com.htc.photoenhancer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

/**
 * transform is static synchronized, so all calls serialize on the class lock. srcBmp must not be
 * null, since it is read before any check. srcBmp is never recycled here.
 */
public class Camera_Util {

    // Desc:
    // get bitmap from the given bitmap instance, based on the given width and height
    // Method: scale the bitmap to fill the target size, then take its center part (width and height)
    //
    // Return:
    // The new bitmap instance fits the given width and height.
    public static synchronized Bitmap transform(Matrix scaler, int targetWidth, int targetHeight, Bitmap srcBmp, boolean scaleUp, Bitmap.Config conf) {
        // Transform the source bitmap into a bitmap with the specified size

        Bitmap dstBmp = null;

        // If either target dimension is 0 or less, the result is null.
        if (targetWidth > 0 && targetHeight > 0) {

            // conf is only used in the no-scale-up branch below.
            if(conf == null){
                conf = Bitmap.Config.RGB_565;
            }

            Log.d("Camera_Util","[HTCAlbum][Camera_Util][transform]: "
                    +"W: "+srcBmp.getWidth()+"H: "+srcBmp.getHeight());

            int dXH, dYH;
            int sX, sY;
            int dstWidth = targetWidth;
            int dstHeight = targetHeight;
            int deltaHeight = srcBmp.getHeight() - dstHeight;
            int deltaWidth = srcBmp.getWidth() - dstWidth;

            Log.d("Camera_Util","[HTCAlbum][Camera_Util][transform]: "
                    +"delta W: "+deltaWidth+"delta H: "+deltaHeight);

            // source bitmap is smaller than target rect and may not be scaled up, draw it into the target rect
            if (!scaleUp && (deltaWidth < 0 || deltaHeight < 0)) {
                try {
                    dstBmp = Bitmap.createBitmap(dstWidth, dstHeight, conf);
                } catch (OutOfMemoryError oome) {
                    Log.e("Camera_Util","[HTCAlbum][Camera_Util][transform]: alloc bitmap OutOfMemoryError: "+oome);
                    return null;
                }
                Canvas canvas = new Canvas(dstBmp);
                // A dimension where the source is larger is centre-cropped; a smaller one uses the
                // full source. The region is then stretched over the whole target. Example: src
                // 100x300, dst 200x200 gives source rect (0,50,100,250) drawn into (0,0,200,200).
                dYH = Math.max(0, deltaHeight / 2);
                dXH = Math.max(0, deltaWidth / 2);
                sX = 0;
                sY = 0;

                Rect prevRect = new Rect();
                prevRect.left = sX + dXH;
                prevRect.top = sY + dYH;
                prevRect.right = Math.min(dstWidth, srcBmp.getWidth()) + dXH;
                prevRect.bottom = Math.min(dstHeight, srcBmp.getHeight()) + dYH;
                Rect nextRect = new Rect();
                nextRect.left = sX;
                nextRect.top = sY;
                nextRect.right = sX + dstWidth;
                nextRect.bottom = sY + dstHeight;

                canvas.drawBitmap(srcBmp, prevRect, nextRect, null);
            } else {
                float viewRatio = dstWidth / (float) dstHeight;
                float scale;
                // Scale to cover. Example: src 400x300, dst 200x200 gives ratio 1.33 > 1, so scale
                // = 200/300 = 0.667. That yields 267x200, and the crop starts at x = 33.
                if (srcBmp.getWidth() / (float) srcBmp.getHeight() > viewRatio) {
                    // we scale bitmap to fit height in order to fill
                    // remove the left/right parts and do center crop
                    scale = dstHeight / (float) srcBmp.getHeight();
                } else {
                    // we scale bitmap to fit width in order to fill
                    // remove the top/bottom parts and do center crop
                    scale = dstWidth / (float) srcBmp.getWidth();
                }

                // only rescale when the scale falls outside 0.9~1.0
                Bitmap bTmp;
                if (scale < 0.9f || scale > 1.0f) {
                    // This overwrites the caller's Matrix. Setting scaler to null below only
                    // affects the local reference.
                    scaler.setScale(scale, scale);
                } else {
                    // For a scale of 0.9 to 1.0 the source is cropped unscaled. The fitted side is
                    // already at least the target size.
                    scaler = null;
                }

                if (scaler == null) {
                    bTmp = srcBmp;
                } else {
                    try {
                        bTmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), scaler, true);
                    } catch (OutOfMemoryError oome) {
                        Log.e("Camera_Util","[HTCAlbum][Camera_Util][transform]: scaler OutOfMemoryError: "+oome);
                        return null;
                    }
                }

                Log.d("Camera_Util","[HTCAlbum][Camera_Util][transform]: "
                        +"W: "+bTmp.getWidth()+"H: "+bTmp.getHeight());

                dYH = Math.max(0, bTmp.getHeight() - dstHeight);
                dXH = Math.max(0, bTmp.getWidth() - dstWidth);

                try {
                    //Source , X, Y, width, height
                    dstBmp = Bitmap.createBitmap(bTmp
                            , (dXH / 2)
                            , (dYH / 2)
                            , dstWidth
                            , dstHeight);


                } catch (OutOfMemoryError oome) {
                    // On this failure dstBmp stays null, but the scaled temporary is still
                    // recycled below.
                    Log.e("Camera_Util","[HTCAlbum][Camera_Util][transform]: OutOfMemoryError: "+oome);
                }

                if (bTmp != srcBmp) {
                    bTmp.recycle();
                }
            }
        } else {
            Log.e("Camera_Util","[HTCAlbum][Camera_Util][transform]: target height less than zero!");
        }

        return dstBmp;
    }

}
