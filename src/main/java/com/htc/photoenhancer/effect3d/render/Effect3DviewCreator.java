/*
 * Builds render objects and their input params for the 3D effect screen. create3DEffectRender maps
 * effect IDs 0, 1 and 2 to the view, four-season and background-filter renders, and returns null
 * for any other ID, so callers must check the result. The createParam overloads pack a depth
 * buffer, its size, one image and optional assets into an EffectBaseParam, and return null when
 * the depth or the image is missing.
 */
package com.htc.photoenhancer.effect3d.render;

import android.content.Context;
import android.graphics.Bitmap;

public class Effect3DviewCreator {
	private static String TAG = Effect3DviewCreator.class.getSimpleName();

	public static Effect3DBaseRender create3DEffectRender(Context context, int effectID,EffectBaseParam param,Effect3DRenderCallback callback) {
		
		Effect3DBaseRender baseRender = null;
		switch (effectID) {
		case 0:

			baseRender = new Effect3DViewRender(context, param, callback);			
			break;
		case 1:
			
			baseRender = new Effect3DFourSeasonRender(context, param, callback);
			break;
		case 2:
			
			baseRender = new Effect3DBackgroundfiliterRender(context, param, callback);
			break;
		}
		
		
		return baseRender;
	}
	
	public static EffectBaseParam createParam(byte[] depthBuffer, int depthW,int depthH, Bitmap imgToss_Bokeh, int loadType,int previewBlurIndex,Bitmap[] assest,int tossXY_widthOri,int tossXY_heightOri) {

		EffectBaseParam param = null;
		boolean isValidDepth = false;
		if(depthBuffer!= null){
			isValidDepth = true;
		}else{
			isValidDepth = false;
		}
		// The same bitmap is stored as both mImage and mBokehBmp.
		if(isValidDepth && imgToss_Bokeh!=null && imgToss_Bokeh!=null){
			param = new EffectBaseParam();
			param.mImage = imgToss_Bokeh;
			param.mBokehBmp = imgToss_Bokeh;
			
			param.mDepthBuffer = depthBuffer;
			param.mDepthRawWidth = depthW;
			param.mDepthRawHeight = depthH;
			// Only this overload sets the original image size, which the view render uses when it
			// saves a rendered buffer as a JPEG.
			param.mImageOriWidth = tossXY_widthOri;
			param.mImageOriHeight = tossXY_heightOri;
			// A null asset array leaves mAssest at its default of null.
			if(assest != null){
				param.mAssest = assest;	
			}
			
		}
		return param;
	}
	

	/**
	 * This overload leaves the original image width and height at 0.
	 */
	public static EffectBaseParam createParam(byte[] depthBuffer, int depthW,int depthH, Bitmap imgToss_Bokeh,Bitmap[] assest) {

		EffectBaseParam param = null;
		
		if(depthBuffer!=null && imgToss_Bokeh!=null && imgToss_Bokeh!=null){
			param = new EffectBaseParam();
			param.mImage = imgToss_Bokeh;
			param.mBokehBmp = imgToss_Bokeh;
			
			param.mDepthBuffer = depthBuffer;
			param.mDepthRawWidth = depthW;
			param.mDepthRawHeight = depthH;
			if(assest != null){
				param.mAssest = assest;	
			}
		
		}
		return param;
	}
}
