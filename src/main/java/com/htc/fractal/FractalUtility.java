/*
 * Helpers that move images between Android Bitmaps and GL ES 2.0. They create 2D textures from
 * bitmaps, with or without mipmaps, flip a bitmap upside down before upload, resize a bitmap, and
 * flip an RGBA read-back buffer. The texture loaders return the new id, or 0 for a null bitmap or
 * a failed glGenTextures, and leave a created texture bound to GL_TEXTURE_2D.
 */
package com.htc.fractal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

public class FractalUtility
{
    public static int loadTexture(Bitmap bitmap)
    {
        
        Log.d( Log.TAG, "FractalUtility loadTexture() + " );
        
        if ( bitmap == null )
        {
            Log.e( Log.TAG, "FractalUtility Error loading texture! bitmap is null" );
            return 0;
        }
        
        // Both filters are linear and both axes use mirrored repeat, so coordinates outside 0..1
        // reflect the image. texImage2D takes its format from the bitmap and copies its pixels.
        final int[] textureHandle = new int[1];
        GLES20.glGenTextures( 1, textureHandle, 0 );
        if( textureHandle[0] != 0 )
        {
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureHandle[0] );
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT );
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT );
 
            GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );
        }
 
        if (textureHandle[0] == 0)
        {
            Log.e( Log.TAG, "FractalUtility Error loading texture! textureHandle[0] = 0" );
        }
        
        Log.d( Log.TAG, "FractalUtility loadTexture() - " );
        
        return textureHandle[0];
    }
    
    public static int loadTextureMipmap(Bitmap bitmap)
    {
        
        Log.d( Log.TAG, "FractalUtility loadTexture() + " );
        
        if ( bitmap == null )
        {
            Log.e( Log.TAG, "FractalUtility Error loading texture! bitmap is null" );
            return 0;
        }
        
        final int[] textureHandle = new int[1];
        GLES20.glGenTextures( 1, textureHandle, 0 );
        if( textureHandle[0] != 0 )
        {
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureHandle[0] );
            // The mipmap min filter needs the levels that glGenerateMipmap builds from level 0, so
            // that call must stay after the upload; without those levels the texture is incomplete
            // for sampling.
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST );
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT );
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT );
 
            GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );
            GLES20.glGenerateMipmap( GLES20.GL_TEXTURE_2D );
        }
 
        if ( textureHandle[0] == 0 )
        {
            Log.e( Log.TAG, "FractalUtility Error loading texture! textureHandle[0] = 0" );
        }
        
        Log.d( Log.TAG, "FractalUtility loadTexture() - " );
        
        return textureHandle[0];
    }
    
    public static int loadGLTextureFromFlipBitmap( Bitmap bmp )
    {
        int texId = 0;
        
        Log.d( Log.TAG, "FractalUtility loadGLTextureFromFlipBitmap() +" );
        
        if ( bmp != null )
        {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            // A temporary copy of the same size receives the flipped drawing and is recycled after
            // upload.
            Bitmap flipBmp = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
            Canvas canvas = new Canvas();
            flipBmp.eraseColor( 0x000000 );
            canvas.setBitmap( flipBmp );
            
            Matrix bmpMat = new Matrix();
            // Scaling y by -1 around height/2 maps y to height - y. For height 100, row 0 lands at
            // 100 and row 100 at 0, so the top row becomes the bottom, matching GL's bottom-left
            // origin.
            bmpMat.setScale( 1.0f, -1.0f, width / 2.0f, height / 2.0f ); // flip by y axis
            
            canvas.drawBitmap( bmp, bmpMat, null );
            
            // Load texture
            texId = loadTexture( flipBmp );
            
            flipBmp.recycle();
            
            Log.d( Log.TAG, "FractalUtility loadGLTextureFromFlipBitmap() -" );
        }
        else
        {
            Log.e( Log.TAG, "FractalUtility loadGLTextureFromFlipBitmap - input bitmap is null!!" );
        }
        
        return texId;
    }
    
    public static Bitmap downscaleBitmap( Bitmap bmp, int target_w, int target_h )
    {
        // Produces exactly target_w × target_h whatever the source's aspect, so it can enlarge as
        // well as shrink; filter false means no bilinear smoothing.
        return Bitmap.createScaledBitmap( bmp, target_w, target_h, false);
    }
    
    public static ByteBuffer filpByteBuffer( ByteBuffer srcBuffer, int width, int height )
    {
        // Width × height × 4 bytes matches ARGB_8888's four bytes per pixel.
        ByteBuffer dstBuffer = ByteBuffer.allocate( width * height * 4 );
        Bitmap srcBmp = null;
        Bitmap dstBmp = null;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        srcBmp = Bitmap.createBitmap( width, height, conf );
        
        // Copy the srcBuffer into srcBmp
        srcBuffer.rewind();
        // rewind sets the position to 0 so the whole frame is read from the start. The bytes are
        // copied without conversion, keeping the source's byte order.
        srcBmp.copyPixelsFromBuffer( srcBuffer );
        
        // Create a new Matrix to be used to flip the srcBmp to dstBmp
        Matrix flipMat = new Matrix();
        // Flips vertically about the centre, the same mapping as in loadGLTextureFromFlipBitmap.
        flipMat.preScale( 1.0f, -1.0f, width / 2.0f, height / 2.0f ); // flip by y axis
        
        // Create dstBmp from srcBmp using flipMat
        dstBmp = Bitmap.createBitmap( srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), flipMat, false );
        
        dstBmp.setDensity(160);
        // This advances the buffer's position past the written bytes, so a reader must rewind the
        // returned buffer first.
        dstBmp.copyPixelsToBuffer( dstBuffer );

        srcBmp.recycle();
        dstBmp.recycle();

        return dstBuffer;
    }
}
