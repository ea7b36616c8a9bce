/*
 * Applies a depth-driven filter effect through the native MatrixJNILib and saves the rendered
 * result as a JPEG. Each time the surface changes or a draw update is flagged, the raw depth
 * buffer is run through DepthPreprocessing. The processed map, its output size, the strength-map
 * fields and the filter id then go to setupFilterEffect. For filter 1, one asset bitmap is also
 * uploaded. Saving follows the base class path: the GL thread fills a pixel buffer, and
 * SaveFileTask calls onImageFileSaved on a worker thread, which encodes the buffer, rewrites Exif
 * and reports through the callback.
 */
package com.htc.photoenhancer.effect3d.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.htc.matrix.DepthPreprocessing;
import com.htc.matrix.MatrixJNILib;
import com.htc.photoenhancer.ExifUtil;
import com.htc.photoenhancer.effect3d.Effect3DImageManager;
import com.htc.photoenhancer.effect3d.ImagePredefine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Effect3DBackgroundfiliterRender extends Effect3DBaseRender {

	/**
	 * Filter id passed to the native setup on every call; only the value 1 also triggers the
	 * PATTERN_SKETCH asset upload.
	 */
	private int mFilter = 1;
    /**
     * Rebuilt from the raw depth buffer on each view change and draw update; its size is the
     * preprocessor's output width and height, not the raw depth size.
     */
    private byte[] mDepthMapFiness=null;
    private byte[]mStrengthMap=null;
    private int   mStrengthMapWidth;
    private int   mStrengthMapHeight;
	private final static String TAG = "Effect3DBackgroundfiliterRender";
    /**
     * JPEG quality on the 0–100 scale that Bitmap.compress takes.
     */
    private static int mJPGCompressRate=95;
    
    public Effect3DBackgroundfiliterRender(Context context, EffectBaseParam data, Effect3DRenderCallback m_cb) {
        super(context, data);
        regExifControlManagerCallback(m_cb);
 	}
    public void regExifControlManagerCallback(
            Effect3DRenderCallback m_cb) {
        m_effect3DBaseRenderCallback = m_cb;
    }
    @Override
    protected void onViewChanged(GL10 gl, int width, int height) {
		android.util.Log.d(TAG, "onViewChanged: "+ mFilter);
        // Base onSurfaceChanged has already called MatrixJNILib.initialize before this hook runs,
        // so the native side exists when the filter is set up.
        DepthPreprocessing mDepthPre = new DepthPreprocessing(mContext, mData.mDepthBuffer);
		mDepthPre.setInputDimension(mData.mDepthRawWidth,mData.mDepthRawHeight);
		android.util.Log.d(TAG, "mData.mDepthRawWidth =" + mData.mDepthRawWidth+" mData.mDepthRawHeight = "+ mData.mDepthRawHeight);
		mDepthMapFiness = mDepthPre.run(1);
        int outputWidth = mDepthPre.getOutputWidth();
        int outputHeight = mDepthPre.getOutputHeight();
        android.util.Log.d(TAG, "outputWidth:"+ outputWidth +" outputHeight:"+ outputHeight);		
		// When preprocessing yields null, both the filter setup and the asset upload are skipped,
		// so the native filter keeps whatever state it had.
		if (mDepthMapFiness == null) {
			android.util.Log.e(TAG, "Depth buffer is null");
			return;
		}			
		MatrixJNILib.setupFilterEffect(mDepthMapFiness, outputWidth, outputHeight,mStrengthMap, mStrengthMapWidth, mStrengthMapHeight, mFilter);

		if(mFilter == 1)
		{
			Bitmap[] assets = new Bitmap[1];
			Effect3DImageManager imageManager =  Effect3DImageManager.getInstance();
			imageManager.setContext(mContext);
			assets[0] = imageManager.getImageBmp(ImagePredefine.PATTERN_SKETCH);
			MatrixJNILib.setEffectAssets(mFilter, assets);			
			assets[0] = null;
		}
    }
    @Override   
    protected void onUpdateDrawFrame() {
		android.util.Log.d(TAG, "onUpdateDrawFrame: "+ mFilter);
        // Runs on the GL thread from onDrawFrame when the base update flag is set, and repeats the
        // full setup done in onViewChanged.
        DepthPreprocessing mDepthPre = new DepthPreprocessing(mContext, mData.mDepthBuffer);
		mDepthPre.setInputDimension(mData.mDepthRawWidth,mData.mDepthRawHeight);
		mDepthMapFiness = mDepthPre.run(1);
        int outputWidth = mDepthPre.getOutputWidth();
        int outputHeight = mDepthPre.getOutputHeight();
        android.util.Log.d(TAG, "outputWidth:"+ outputWidth +" outputHeight:"+ outputHeight);		
		if (mDepthMapFiness == null) {
			android.util.Log.e(TAG, "Depth buffer is null");
			return;
		}			
		MatrixJNILib.setupFilterEffect(mDepthMapFiness, outputWidth, outputHeight,mStrengthMap, mStrengthMapWidth, mStrengthMapHeight, mFilter);

		if(mFilter == 1)
		{
			Bitmap[] assets = new Bitmap[1];
			Effect3DImageManager imageManager =  Effect3DImageManager.getInstance();
			imageManager.setContext(mContext);
			assets[0] = imageManager.getImageBmp(ImagePredefine.PATTERN_SKETCH);
			MatrixJNILib.setEffectAssets(mFilter, assets);			
			assets[0] = null;
		}
	}
    @Override
    protected boolean onImageFileSaved(int saveType,ByteBuffer outputBuffer){
		android.util.Log.d(TAG, "onImageFileSaved");
		android.util.Log.d(TAG, "mData.mImageOriWidth = " + mData.mImageOriWidth + " mData.mImageOriHeight =" + mData.mImageOriHeight);
		// Runs on the SaveFileTask worker thread; the buffer was sized in renderScene from the
		// same original width and height, so these dimensions must match it.
		boolean bSave = saveBufferToJPEG(mFileSavedPath, outputBuffer,mData.mImageOriWidth,mData.mImageOriHeight, false);
		// The callback is invoked on both success and failure, with the save type carried
		// unchanged from getMergedImage.
		m_effect3DBaseRenderCallback.OnFileSaveFinished(bSave, mFileSavedPath, saveType);
		return bSave;
    }
	boolean saveBufferToJPEG(String path, ByteBuffer buf, int width,
			int height, boolean bFlip) {
		try {
			android.util.Log.d(TAG, "saveBufferToJPEG");
			Bitmap bmp = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			// copyPixelsFromBuffer reads from the buffer's current position, so rewinding makes
			// the copy start at the first pixel whatever position the native fill left.
			buf.rewind();
			bmp.copyPixelsFromBuffer(buf);
			File photoFile = new File(path);
			OutputStream outstream = new FileOutputStream(photoFile);
			try {
			Bitmap reverseBmp;
			if (bFlip) {
				reverseBmp = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				Canvas cas = new Canvas();
				reverseBmp.eraseColor(Color.TRANSPARENT);
				cas.setBitmap(reverseBmp);
				Matrix mat = new Matrix();
				mat.setScale(1f, -1f);
				float cx = (float) width / 2.0f;
				float cy = (float) height / 2.0f;
				// setScale replaces the whole matrix, so only this pivoted form applies; it maps
				// row y to height − y, e.g. with height 100 row 10 lands on row 90.
				mat.setScale(1f, -1f, cx, cy);
				cas.drawBitmap(bmp, mat, null);
				reverseBmp.compress(Bitmap.CompressFormat.JPEG,
						mJPGCompressRate, outstream);
				reverseBmp.recycle();
			} else {
				bmp.compress(Bitmap.CompressFormat.JPEG, mJPGCompressRate, outstream);
			}
			outstream.flush();
			} finally {
				outstream.close();
				bmp.recycle();
			}
			// Runs only after the stream is closed, so it works on the finished JPEG; an exception
			// here also makes the save report false.
			ExifUtil.modifiedExifData(mFileSrcPath, path,width,height);
			Log.i(TAG, "save finish: ");
		} catch (Exception e) {
			Log.e(TAG, "save failed!");
			e.printStackTrace();
			return false;
		}
		return true;

	}  
    @Override
    protected void onStrengthMapChanged() {
    	// Called from onDrawFrame when the strength-mask flag is set, and pushes the current map
    	// fields to native code.
    	MatrixJNILib.setStrengthMap(mStrengthMap, mStrengthMapWidth, mStrengthMapHeight);
    	
    }
	
}
