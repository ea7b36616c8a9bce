package com.htc.photoenhancer.cutpaste;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

public class StickerUtils {
    
    public static Bitmap decodeSticker(Context context, String filePath) {
        Bitmap bitmap = null;
        
        if (filePath.startsWith("resid://")) {
        	try {
                int resid = Integer.parseInt(filePath.substring("resid://".length()));
                bitmap = BitmapFactory.decodeResource(context.getResources(), resid);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            // Any other string is treated as a file path, and a missing file yields null.
            bitmap = BitmapFactory.decodeFile(filePath);
        }

        return bitmap;
    }

    public static ByteBuffer getDirectByteBufferFromBitmap(Bitmap bmp) {
        ByteBuffer bf = null;
        if (null != bmp) {
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            // This assumes 4 bytes per pixel, as in ARGB_8888. A 100x50 bitmap needs 20000 bytes.
            // A null bitmap returns null.
            bf = ByteBuffer.allocateDirect(w * h * 4);
            bmp.copyPixelsToBuffer(bf);
        }
        return bf;
    }
}
