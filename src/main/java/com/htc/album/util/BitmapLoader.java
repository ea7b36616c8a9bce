/*
 * Reads an image file whole into a reusable byte array and decodes it with BitmapFactory. It can
 * also rescale the result or read only the image bounds. The public path and scaling methods both
 * go through the single-argument decodeFile, while getImageSize uses the private overload that
 * passes decode options. All decoding shares mBuffer1, and scaling shares srcRect, destRect and
 * paint, so one instance carries state from call to call.
 */
package com.htc.album.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileInputStream;

/**
 *  Efficiency function helper for loading bitmap files.
 *  Note won't thread safe, that each thread need own object
 */
public class BitmapLoader {
    private static final String LOG_TAG = "BitmapLoader";
    
    /**
     * Read buffer shared by both file readers. It is replaced only when a file is larger than it,
     * so it grows to the largest file read and never shrinks.
     */
    private byte[] mBuffer1;
    private byte[] mBuffer2;
    
    private Rect srcRect = new Rect();
    private Rect destRect = new Rect();
    
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    
    public Bitmap decodeFile(String strPath)
    {
        Bitmap bmp = null;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(strPath);
            int iBytes = fis.available();
            if (mBuffer1 == null || mBuffer1.length < iBytes){
                mBuffer1 = new byte[iBytes];
            }
            
            int nRead = 0;
            int total = 0;
            // Loops until read returns -1 at end of file, or 0 once total reaches iBytes, since a
            // read asked for zero bytes returns 0. For a 5000-byte file read in one call, the
            // second pass asks for 0 bytes and stops.
            do{
                nRead = fis.read(mBuffer1, total, iBytes - total);
                if (nRead > 0){
                    total += nRead;
                }
            } while (nRead > 0);
            
            // Only the first iBytes bytes are decoded, so bytes left in the buffer from an
            // earlier, larger file are ignored.
            bmp = BitmapFactory.decodeByteArray(mBuffer1, 0, iBytes);
            fis.close();
        } catch (Exception e){
            Log.e(LOG_TAG, e.getMessage(), e);
        } finally {
            try
            {
                if (fis != null) fis.close();
            } catch (Exception e){}
        }
        return bmp;
    }
    
    private Bitmap decodeFile(String strPath, BitmapFactory.Options option){
        Bitmap bmp = null;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(strPath);
            int iBytes = fis.available();
            if (mBuffer1 == null || mBuffer1.length < iBytes){
                mBuffer1 = new byte[iBytes];
            }
            
            int nRead = 0;
            int total = 0;
            do{
                nRead = fis.read(mBuffer1, total, iBytes - total);
                if (nRead > 0){
                    total += nRead;
                }
            } while (nRead > 0);
            
            // With inJustDecodeBounds set, the decoder fills option with the size and returns
            // null, so bmp is null even on success.
            bmp = BitmapFactory.decodeByteArray(mBuffer1, 0, iBytes, option);
            fis.close();
        } catch (Exception e){
            Log.e(LOG_TAG, e.getMessage(), e);
        } finally {
            try
            {
                if (fis != null) fis.close();
            } catch (Exception e){}
        }
        return bmp;
    }
    
    /**
     * decode image and scale the image if needed
     * @param imagePath input image path to decode
     * @param newWidth new width to scale
     * @param newHeight new height to scale
     * @return scaled bitmap with size (newWidth, newHeight). If something wrong, return null.
     */
    public Bitmap decodeFile(String imagePath, int newWidth, int newHeight){        
        Bitmap decode = decodeFile(imagePath);
        if (decode == null){
            return null;
        }
        final int width = decode.getWidth();
        final int height = decode.getHeight();
        
        Bitmap newBmp = decode;
        // Rescaling happens only when either dimension differs; otherwise the decoded bitmap is
        // returned as is. For an 800x600 image asked as 400x300, srcRect is (0,0,800,600) and
        // destRect is (0,0,400,300), so the whole image is drawn at half size in the source
        // config.
        if (width != newWidth || height != newHeight){
            newBmp = Bitmap.createBitmap(newWidth, newHeight, decode.getConfig());
            Canvas canvas = new Canvas(newBmp);
            
            srcRect.set(0, 0, width, height);
            destRect.set(0, 0, newWidth, newHeight);
            canvas.drawBitmap(decode, srcRect, destRect, paint);
                        
            decode.recycle();
            decode = null;
        }
        return newBmp;
    }
        
    /**
     * get image size from file path
     * @param imagePath image path to get size
     * @return image size [width, height]
     */
    public int[] getImageSize(String imagePath){
        try
        {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            decodeFile(imagePath, option);
            // Reads the bounds that the private decodeFile left in option. The -1 pair below is
            // reached only if this block itself throws, since that helper logs and swallows its
            // own failures.
            return new int[]{option.outWidth, option.outHeight};
        } catch (Exception e){
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return new int[]{-1, -1};
    }
    
}
