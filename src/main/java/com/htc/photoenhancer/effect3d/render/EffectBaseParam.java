/*
 * Holds the input shared by the 3D renders: the photo, the depth buffer and its size, optional
 * mask and asset bitmaps, the original image size and the load type.
 */
package com.htc.photoenhancer.effect3d.render;

import android.graphics.Bitmap;

public class EffectBaseParam {
	public Bitmap mImage = null;
	public Bitmap mBokehBmp = null;
	
	public byte[] mDepthBuffer;
	public int mDepthRawWidth;
	public int mDepthRawHeight;
	
	public Bitmap mDepthMask = null;
	
	public int mImageOriWidth;
	public int mImageOriHeight;

	public Bitmap[] mAssest = null;
	
	public int mLoadType;
	
	
	/**
	 * Recycles every non-null bitmap and drops the depth buffer reference; the bitmap fields still
	 * point at the recycled bitmaps, so the param must not be reused after this call.
	 */
	public void release(){
		if(mImage!=null){
			mImage.recycle();
		}
		if(mBokehBmp!=null){
			mBokehBmp.recycle();
		}
		if(mDepthMask!=null){
			mDepthMask.recycle();
		}
		mDepthBuffer = null;
		if(mAssest!=null){
			for(Bitmap assest:mAssest){
				if(assest!=null){
					assest.recycle();
				}
			}
		}
	}
}
