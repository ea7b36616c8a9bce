/*
 * Serves an image whose source stream holds a serialized bitmap. The stream is read through
 * ImageBufferController.readObject and the decoded Bitmap is cached in mBitmap. Both the dimension
 * query and the scaled copies come from that cache.
 */
package com.htc.photoenhancer.imagefile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.htc.photoenhancer.ImageBufferController;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class BitmapImageFile extends ImageFile{
	private Bitmap mBitmap = null;
    public BitmapImageFile(Context context, Uri uri) {
		super(context, uri, null, null, Integer.MIN_VALUE);
    }
	/**
	 * Returns null on any read failure, after logging it. Closing the ObjectInputStream also
	 * closes the source under it, so only one of the two is closed.
	 */
	private Bitmap getBitmap() {
	 	Bitmap result = null;
        ObjectInputStream inputstream = null;
        InputStream source = null;
        try {
            source = super.getInputStream();
            inputstream = new ObjectInputStream(source);
        	result =  ImageBufferController.readObject(inputstream);
        }catch (Exception e) {
        	Log.w("BitmapImageFile", "readObject occur exception", e);
            e.printStackTrace();
        } finally {
            if(null != inputstream){
	            try {
					inputstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        } else if(null != source){
	            try {
					source.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
        }
        return result;
	}
	@Override
	public int[] getOriginalDimensions() {
		// Loaded on first use; a null result is tried again on the next call.
		if(null==mBitmap){
			mBitmap = getBitmap();
		}
		// An unreadable stream gives 0x0, as ImageFile gives for a source it cannot open.
		int[] dimensions = new int[]{
			null != mBitmap ? mBitmap.getWidth() : 0,
			null != mBitmap ? mBitmap.getHeight() : 0
		};
		return makeEven(dimensions);
	}
	@Override
	public Bitmap createBitmap(int width, int height) {
		// The source must be readable here, because Bitmap.createScaledBitmap throws on a null
		// bitmap; filter false scales by nearest neighbour.
		if(null==mBitmap){
			mBitmap = getBitmap();
		}
		return Bitmap.createScaledBitmap(mBitmap, width, height, false);
	}
}
