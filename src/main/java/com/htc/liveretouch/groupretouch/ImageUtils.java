/*
 * Crops face thumbnails to circles in place. For each thumbnail it draws a white circle into a
 * same-sized mask, centred where the given face rect's centre falls inside that thumbnail, then
 * keeps only the thumbnail pixels under the circle.
 */
package com.htc.liveretouch.groupretouch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import com.almalence.Seamless;

import java.util.List;

public class ImageUtils {  
    
    /**
     * Changes each thumbnail's bitmap in place and returns the same list; a null list or rect
     * returns null and changes nothing.
     */
    public static List<Seamless.FaceThumb> cutOutBitmapInList(List<Seamless.FaceThumb> list, Rect faceRect) {
        if (list == null) {
            Log.w("FacePreviewContainer", "list is null.");
            return null;
        }

        if (faceRect == null) {
            Log.w("FacePreviewContainer", "faceRect is null.");
            return null;
        }
        
        for (int i = 0; i < list.size(); i++) {
            Seamless.FaceThumb pair = list.get(i);
            cutOutBitmap(pair, faceRect);
        }        
        return list;
    }
    
    // Masks the thumbnail bitmap with a circle centred on the face rect
     private static void cutOutBitmap(Seamless.FaceThumb pair, Rect faceRect){
         // offset of the face centre from the thumbnail centre
         int offsetCenterX =  faceRect.centerX() - pair.mRect.centerX();
         int offsetCenterY =  faceRect.centerY() - pair.mRect.centerY();    
         
         // Maps the face centre into thumbnail coordinates. E.g. face centred at (500,400) and a
         // 300x300 thumbnail centred at (480,390) give offset (20,10) and circle centre (170,160).
         // width()/2 uses integer division.
         float centerX = pair.mRect.width()/2+ offsetCenterX;
         float centerY = pair.mRect.height()/2 + offsetCenterY;   
         
         Paint paint = new Paint();

         Bitmap mask = Bitmap.createBitmap(pair.mRect.width(), pair.mRect.height(), Bitmap.Config.ARGB_8888);
         Canvas maskCanvas = new Canvas(mask);
         
         paint.setColor(Color.WHITE);
         // The radius is the face rect's shorter side less a sixtieth of it by integer division: a
         // 200x160 rect gives 160 - 2 = 158.
         float radius = getRectRadius(faceRect) - (Math.min(faceRect.width(), faceRect.height())/60); 
         Log.v("FacePreviewContainer", "r:" + radius);
         maskCanvas.drawCircle(centerX, centerY, radius, paint); 
         

         // pair.mBitmap must be mutable, since Canvas cannot draw into an immutable bitmap.
         overlay(pair.mBitmap, mask);
    }
  
    /**
     * Returns the shorter side of the rect, not half of it.
     */
    public static int getRectRadius(Rect rect){
        return Math.min(rect.width(), rect.height());    
    }
    
    private static void overlay(Bitmap bmp1, Bitmap bmp2) {

        Canvas canvas = new Canvas(bmp1);
        Paint paint = new Paint();
        // DST_IN keeps destination pixels only where the mask is opaque, scaled by its alpha, so
        // everything outside the circle becomes transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));        
        canvas.drawBitmap(bmp2, 0, 0, paint);
    }
    
}
