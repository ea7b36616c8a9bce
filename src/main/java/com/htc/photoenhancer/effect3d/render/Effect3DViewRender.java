/*
 * Renders a depth-driven 3D mesh view of a photo through native MatrixJNILib calls, steers its
 * camera from touch drags and gyro readings, and saves the result. Setup happens in
 * onSurfaceChanged, which chooses between an import path that uses the raw depth buffer and a path
 * that first refines the depth in onViewChanged. The chosen buffer is reused by strength changes
 * and by saving. Touch and gyro handlers share one hit-cooldown counter and report when the mesh
 * camera newly hits its bound. Saving either appends an encrypted depth block and trailer after a
 * JPEG and tags it in EXIF, or encodes a rendered pixel buffer as a JPEG.
 */
package com.htc.photoenhancer.effect3d.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.htc.matrix.DepthPreprocessing;
import com.htc.matrix.MatrixImageMergeSplit;
import com.htc.matrix.MatrixJNILib;
import com.htc.photoenhancer.ExifUtil;
import com.htc.photoenhancer.Gesture.GestureInfo.GestureType;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.khronos.opengles.GL10;

public class Effect3DViewRender extends Effect3DBaseRender{

	/**
	 * Passed to setMeshCamBound on both axes before every camera move, whether from gyro or touch.
	 */
	private float MESH_CAM_BOUND = 0.24f;
	private float MESH_CAM_SPEED = 1f;
	private float MESH_CAM_RESET_TIME = 400f;
	private float MESH_CAM_RETRUNNING_SPEED = .05f;
	/**
	 * Gyro readings whose absolute x and y are both at or below this value do not move the camera;
	 * for example (0.05, -0.07) is ignored, while (0.1, 0) moves it.
	 */
	private float GYRO_THRESHOLD = 0.08f;
	private long mLastEventTime = 0;
	/**
	 * Hit state as of the last call that did not report a new hit; a hit is reported only when
	 * this is false.
	 */
	private boolean mIsOnHit = false;
	private boolean mOnReset = false;
	/**
	 * Set to 50 when a hit is reported and counted down by each later gyro or touch call, so no
	 * new hit is reported during the next 50 calls.
	 */
	private int mHitRecoverCount = 0;
	
	private float mCurrentX = 0;
	private float mCurrentY = 0;
	private float mLastX = 0;
	private float mLastY = 0;
	
	/**
	 * Set in onSurfaceChanged and used to normalize touch deltas; it is zero until then.
	 */
	private int mScreenWidth=0;
	private int mScreenHeight=0;
	
	/**
	 * Depth map refined by DepthPreprocessing in onViewChanged; it is filled only on the
	 * load-type-1 path, where mesh setup, strength changes and saving use it.
	 */
	private byte[] m_DepthMapFiness=null;
	private boolean mbIsGyro;
	
	
	private int mDepthMapFinessW = 0;
	private int mDepthMapFinessH = 0;
	
	/**
	 * Copied from the param; 1 selects the refine path, and any other value selects the import
	 * path.
	 */
	private int mLoadType;
	
	/**
	 * The load type is stored before anything reads it, because onSurfaceChanged branches on it.
	 */
	public Effect3DViewRender(Context context,EffectBaseParam param,Effect3DRenderCallback callback) {
		super(context,param);
		mLoadType = param.mLoadType;
		regExifControlManagerCallback(callback);
	}

	public void regExifControlManagerCallback(Effect3DRenderCallback callback) {
		m_effect3DBaseRenderCallback = callback;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d(TAG,"onSurfaceChanged");
		
		// Any value other than 1 hands the raw depth, image and assets to import3DMesh and builds
		// the mesh from the raw depth. Value 1 runs initialize and then onViewChanged to build the
		// mesh from a refined depth map.
		if(mLoadType != 1)
		{
			Log.d(TAG,"Call from Import");
			Log.d(TAG,"Depth buffer:"+mData.mDepthBuffer.length+" Depth W:"+mData.mDepthRawWidth+" Depth H:"+mData.mDepthRawHeight);
			MatrixJNILib.import3DMesh(mData.mDepthBuffer, mData.mDepthRawWidth, mData.mDepthRawHeight, mData.mImage, mData.mAssest, width, height);
			MatrixJNILib.set3DStrength(m_Strength);
			MatrixJNILib.setup3DMeshEffect(mData.mDepthBuffer, mData.mDepthRawWidth, mData.mDepthRawHeight, false);
			
		}
		else
		{
			Log.d(TAG,"Call from non-Import");
			MatrixJNILib.initialize(mData.mDepthBuffer, mData.mDepthRawWidth, mData.mDepthRawHeight, mData.mImage, width, height);
			onViewChanged(gl,width,height);
		}
        
        mScreenWidth = width;
        mScreenHeight = height;
        
        // Set only after the native mesh has been set up in either branch.
        mIsMatrixReady = true;
	}
	

	@Override
	protected void onViewChanged(GL10 gl, int width, int height) {
		Log.d(TAG,"onViewChanged");
		DepthPreprocessing finess = new DepthPreprocessing(mContext,mData.mDepthBuffer);
		
		// The output size can differ from the raw depth size, so the mesh below is set up with the
		// reported output width and height.
		finess.setInputDimension(mData.mDepthRawWidth, mData.mDepthRawHeight);
		m_DepthMapFiness = finess.run(0);
		mDepthMapFinessW = finess.getOutputWidth();
		mDepthMapFinessH = finess.getOutputHeight();
		Log.d(TAG,"mDepthMapFinessW:"+mDepthMapFinessW+" mDepthMapFinessH:"+mDepthMapFinessH);
		
		// If refinement fails, the method returns before any strength or mesh setup.
		if(m_DepthMapFiness == null){
			Log.e(TAG,"Depth buffer is null");
			return;
		}
		
		MatrixJNILib.set3DStrength(m_Strength);
		// The optional mask refines the processed depth before it reaches setup3DMeshEffect.
		if(mData.mDepthMask != null){
			Log.d(TAG,"refineDepthByMask, mData.mDepthMask = " + mData.mDepthMask);
			MatrixJNILib.refineDepthByMask(m_DepthMapFiness, mDepthMapFinessW, mDepthMapFinessH, mData.mDepthMask);
		}
		MatrixJNILib.setup3DMeshEffect(m_DepthMapFiness, mDepthMapFinessW, mDepthMapFinessH, false);
	}
	
	@Override
	protected boolean onGyro(float value0,float value1)
	{
		boolean ret = false;
		// Gyro input is dropped, and false is returned, until isReady() reports true.
		if(isReady()){
			mbIsGyro = true;
			ret = meshCamControlGyro(value0,value1);
		}
		
		return ret;
	}
	
	@Override
	protected boolean onTouch(GestureType type,float value0,float value1)
	{
			
		// The touch is always reported as consumed.
		boolean ret = true;
		mbIsGyro = false;
		
		// DOWN only records the anchor point, so the first MOVING delta starts from the press
		// position rather than from a previous gesture.
		if(type == GestureType.DOWN){
			mCurrentX = value0;
			mCurrentY = value1;
			mLastX = mCurrentX;
			mLastY = mCurrentY;
		}else if(type == GestureType.MOVING){
			mCurrentX = value0;
			mCurrentY = value1;
			// Deltas are fractions of the screen size, and meshCamControlTouch scales them by 180;
			// for example, a 540-pixel drag on a 1080-wide screen gives 0.5 and moves the camera
			// by 90. The hit result is ignored here.
			meshCamControlTouch((mCurrentX - mLastX)/mScreenWidth,(mCurrentY - mLastY)/mScreenHeight);
			mLastX = mCurrentX;
			mLastY = mCurrentY;
		}
		
		return ret;
	}
	
	private boolean meshCamControlGyro(float x,float y)
	{
		boolean ret = false;
		MatrixJNILib.setMeshCamBound(MESH_CAM_BOUND, MESH_CAM_BOUND);
		if (Math.abs(x) > GYRO_THRESHOLD || Math.abs(y) > GYRO_THRESHOLD) {
		
			// The camera moves against the sign of the reading; with speed 1, a reading of 0.2
			// moves it by -0.2.
			MatrixJNILib.surroundCamera(-MESH_CAM_SPEED * x, -MESH_CAM_SPEED * y);
			mLastEventTime = System.currentTimeMillis();
			
		} 
		
		// Returns true only when a hit begins while no cooldown is running. This branch leaves
		// mIsOnHit unchanged, so on the next call, with the counter at 50, the else branch records
		// the hit and starts counting down.
		if(MatrixJNILib.isMeshCamOnHit() && !mIsOnHit && mHitRecoverCount == 0)
		{
			mHitRecoverCount = 50;
			Log.d("Matrix","MatrixJNILib.isMeshCamOnHit() ++ true");
			ret = true;
		}
		else
		{
			if (mHitRecoverCount > 0)
				mHitRecoverCount--;
			mIsOnHit = MatrixJNILib.isMeshCamOnHit();
		}
		return ret;
	}
	
	private boolean meshCamControlTouch(float x,float y)
	{
		boolean ret = false;
		MatrixJNILib.setMeshCamBound(MESH_CAM_BOUND, MESH_CAM_BOUND);
		MatrixJNILib.surroundCamera(180f*x,180f*y);
		
		// Follows the same hit and cooldown rule as meshCamControlGyro and shares its counter and
		// mIsOnHit.
		if(MatrixJNILib.isMeshCamOnHit() && !mIsOnHit && mHitRecoverCount == 0)
		{
			mHitRecoverCount = 50;
			ret = true;
		}
		else
		{
			if (mHitRecoverCount > 0)
				mHitRecoverCount--;
			mIsOnHit = MatrixJNILib.isMeshCamOnHit();
		}
		return ret;
	}
	
	@Override
	protected boolean onImageFileSaved(int fileSaveType, ByteBuffer dataBuffer){
		boolean bIsSaved = false;
		mbIsGyro = false;
		// Type 0 writes the source image with the encrypted depth appended; the depth is the
		// refined map for load type 1 and the raw buffer otherwise, matching what the mesh was
		// built from. Type 1 encodes the rendered pixel buffer at the original image size.
		if(fileSaveType == 0){
			MatrixImageMergeSplit.ErrorMessage state = mergeImage(mData.mImage, mLoadType == 1 ? m_DepthMapFiness : mData.mDepthBuffer, mFileSavedPath);
			if(state == MatrixImageMergeSplit.ErrorMessage.NO_ERROR){
				bIsSaved = true;
			}
		}else if(fileSaveType == 1){
			bIsSaved = saveBufferToJPEG(mFileSavedPath, dataBuffer,mData.mImageOriWidth,mData.mImageOriHeight,false);
		}
		
		// The callback fires for every save type, passing false for a failure or an unrecognized
		// type.
		m_effect3DBaseRenderCallback.OnFileSaveFinished(bIsSaved,mFileSavedPath,fileSaveType);
		
		return bIsSaved;
	}
	
	/**
	 * The written file holds the JPEG, the 2-byte image tag, a short with the encrypted depth
	 * length, the 16-byte MD5 of the plain depth, the encrypted depth, the output width and height
	 * as ints, and the 8-byte signature, all multibyte values big-endian. An EXIF user comment is
	 * then set, and each failure returns its own error code.
	 */
	public MatrixImageMergeSplit.ErrorMessage mergeImage(Bitmap img, byte[] depthBuf, String filePath) {
		Log.d(TAG, "mergeImages img = " + img + " depthBuf = " + depthBuf + " filePath ="+ filePath);


		if (img == null) {
			Log.e(TAG, "MIMS mergeImages() input Bitmap is null");
			return MatrixImageMergeSplit.ErrorMessage.NULL_PATH;
		}

		
		if (depthBuf == null) {
			Log.e(TAG, "MIMS mergeImages() input depth is null");
			return MatrixImageMergeSplit.ErrorMessage.NULL_PATH;
		}

		// 180 x 320 output size, following the image orientation
		int outputWidth = 180;
		int outputHeight;
		// (int)(1.7777778f * 180f) evaluates to 320; square images take the landscape branch.
		if(img.getHeight() > img.getWidth()){
			outputHeight = (int) (1.7777778f * 180f);
		}else{
			outputWidth = (int) (1.7777778f * 180f);
			outputHeight = 180;
		}

		mMD5 = new byte[16];
		mMD5 = convertDepthToMD5(depthBuf);
		if (mMD5 == null) {
			Log.e(TAG, "MIMS mergeImages() convertDepthToMD5 error");
			return MatrixImageMergeSplit.ErrorMessage.MD5_ERROR;
		}

		// encrypt
		byte[] depthEncrypted = null;
		try {
			// The key is 32 bytes that interleave the digest with itself reversed: key[0]=md5[0],
			// key[1]=md5[15], key[2]=md5[1], key[3]=md5[14], and so on, which gives a 256-bit AES
			// key.
			byte[] customKey = new byte[mMD5.length * 2];
			for (int i = 0; i < mMD5.length; i++) {
				customKey[i * 2] = mMD5[i];
				customKey[i * 2 + 1] = mMD5[mMD5.length - i - 1];
			}

			depthEncrypted = doEncrypt(depthBuf, customKey);
			if (depthEncrypted == null) {
				Log.e(TAG, "MIMS mergeImages() encrypt depth error.");
				return MatrixImageMergeSplit.ErrorMessage.ENCRYPT_ERROR;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "MIMS mergeImages() encrypt depth error.");
			return MatrixImageMergeSplit.ErrorMessage.ENCRYPT_ERROR;
		}

		// merge
		File fileDst = new File(filePath);
		
		DataOutputStream dos = null;
		try{
			dos = new DataOutputStream(new FileOutputStream(fileDst));
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			img.compress(format, mJPGCompressRate, dos);

			Log.d(TAG, "TAG" + MACRO_IMAGE_TAG);
			dos.write(MACRO_IMAGE_TAG);

			Log.d(TAG, "MIMS mergeImages() Depth length:" + depthEncrypted.length);
			// The length is written as a 16-bit value.
			dos.writeShort((short) depthEncrypted.length);
			Log.d(TAG, "MIMS mergeImages() Depth MD5:" + new String(mMD5));
			dos.write(mMD5);
			dos.write(depthEncrypted);
			dos.writeInt(outputWidth);
			dos.writeInt(outputHeight);
			dos.write(MACRO_SIGNATURE);
			dos.flush();
			dos.close();
		}
		catch(IOException e){
			Log.d(TAG, "mergeImages catch ");
			e.printStackTrace();
			Log.e(TAG, "MIMS mergeImages() data output error.");
			return MatrixImageMergeSplit.ErrorMessage.DATAOUTPUT_ERROR;
		}
		finally{
			if (dos != null) {
				try { dos.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}

		// exif
		try {
			// EXIF is written after the stream is closed, because ExifInterface opens the file by
			// path and saveAttributes rewrites it.
			mExif = new ExifInterface(filePath);
			mExif.setAttribute(ExifInterface.TAG_USER_COMMENT, MACRO_EXIF_TAG);
			mExif.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "MIMS splitImage() Invalid EXIF.");
			return MatrixImageMergeSplit.ErrorMessage.EXIF_IOEXECEPTION;
		}

		Log.d(TAG, "mergeImages return NO_ERROR");
		return MatrixImageMergeSplit.ErrorMessage.NO_ERROR;
	}
	
	/**
	 * Returns the 16-byte MD5 digest of the whole buffer, or null for null input or when the
	 * platform has no MD5.
	 */
	public byte[] convertDepthToMD5(byte[] buffIn) {
		Log.d(TAG, "MIMS convertDepthToMD5() +");
		byte[] result = null;

		if (buffIn == null) {
			Log.e(TAG, "MIMS convertDepthToMD5() buffIn is null");
			return null;
		}

		try {
			MessageDigest t = MessageDigest.getInstance("MD5");
			t.update(buffIn, 0, buffIn.length);
			result = t.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.d(TAG, "MIMS convertDepthToMD5() -");
			return null;
		}
		return result;
	}
	/**
	 * The buffer must hold width*height ARGB_8888 pixels; rewind makes the copy start at index 0
	 * whatever position earlier reads left. Any exception makes the method return false.
	 */
	boolean saveBufferToJPEG(String  filePath, ByteBuffer dataBuffer,int width, int height, boolean flip)
	{
	    FileOutputStream fos = null;
	    try
	    {
	    	Log.d(TAG, "saveBufferToJPEG");
	        Bitmap btm_tmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        dataBuffer.rewind();
	        btm_tmp.copyPixelsFromBuffer(dataBuffer);
	 
	        File file_t = new File(filePath);
	        fos = new FileOutputStream(file_t);
	 
	        if(flip == true)
	        {
	            Bitmap btm_flip = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
	            Canvas canv = new Canvas();
	            btm_flip.eraseColor(0x00000000);
	            canv.setBitmap(btm_flip);
	            Matrix mMatrix_y_flip = new Matrix();
	            mMatrix_y_flip.setScale(1,-1);
	            // This second call replaces the first and mirrors rows about the horizontal centre
	            // line, so the top row becomes the bottom row.
	            mMatrix_y_flip.setScale(1,-1,width/2f,height/2f);
	            canv.drawBitmap(btm_tmp,mMatrix_y_flip,null);
	            btm_flip.compress(Bitmap.CompressFormat.JPEG, mJPGCompressRate, fos);
	            btm_flip.recycle();
	        }
	        else
	        {
	            btm_tmp.compress(Bitmap.CompressFormat.JPEG, mJPGCompressRate, fos);
	        }
	 
	        fos.flush();
	        fos.close();
	        btm_tmp.recycle();
	        // Runs only after the JPEG is flushed and closed, and receives the source path, the
	        // new file path and the size.
	        ExifUtil.modifiedExifData(mFileSrcPath,filePath,width,height);
	       
	        Log.i(TAG,"save finish: ");
	        return true;
	    }
	    catch(Exception e)
	    {
	        Log.e(TAG, "save failed!");
	        e.printStackTrace();
	    }
	    finally
	    {
	        if (fos != null) {
	            try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
	        }
	    }
	    return false;
	}
	
	/**
	 * Returns null for null data or a null key; provider exceptions propagate to mergeImage, which
	 * maps them to ENCRYPT_ERROR.
	 */
	private byte[] doEncrypt(byte[] data, byte[] customKey) throws InvalidKeyException, NoSuchAlgorithmException,
	        BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		
		byte[] result = null;
		
		final String ENC_ALGORITHM = "AES";
		// The bare "AES" transformation leaves the mode and padding to the provider defaults.
		final String ENC_TRANSFORMATION = "AES";
		
		if (data == null) {
			Log.e(TAG, "doEncrypt error: data == null.");
			return null;
		}

		if (customKey == null) {
			Log.e(TAG, "doEncrypt error: customKey == null.");
			return null;
		}
		SecretKeySpec key = new SecretKeySpec(customKey, ENC_ALGORITHM);
		Cipher cipher = Cipher.getInstance(ENC_TRANSFORMATION);

		cipher.init(Cipher.ENCRYPT_MODE, key);
		result = cipher.doFinal(data);
		
		return result;
	}

	@Override
	protected void onMeshStrengthChanged(float strength) {
		Log.d(TAG, "onMeshStrengthChanged ,strength: "+strength);
		m_Strength = strength;
		Log.e(TAG, "+MatrixJNILib.set3DStrength(strength)");
		MatrixJNILib.set3DStrength(m_Strength);
		Log.e(TAG, "-MatrixJNILib.set3DStrength(strength)");
		Log.e(TAG, "+MatrixJNILib.setup3DMeshEffect");
		
		// Rebuilds the mesh from the same depth buffer chosen in onSurfaceChanged, so a strength
		// change follows the current path.
		if(mLoadType == 1){
			MatrixJNILib.setup3DMeshEffect(m_DepthMapFiness, mDepthMapFinessW, mDepthMapFinessH, false);
		}else{
			MatrixJNILib.setup3DMeshEffect(mData.mDepthBuffer, mData.mDepthRawWidth, mData.mDepthRawHeight, false);
		}
		Log.e(TAG, "-MatrixJNILib.setup3DMeshEffect");
	}
	
	/**
	 * The initial strength pushed to native code at setup, until onMeshStrengthChanged replaces
	 * it.
	 */
	private float m_Strength = 0.5f;
	
	/**
	 * JPEG quality, on a scale of 0 to 100, for both save paths.
	 */
	private static int	mJPGCompressRate	= 95;

	private final static String TAG = "Effect3DViewRender";
	
	protected ExifInterface mExif;
	/**
	 * MD5 of the last depth saved; it is written into the merged file and used to derive the
	 * encryption key.
	 */
	protected byte[] mMD5;
	
	protected final String MACRO_EXIF_TAG = "hTC_3D";

	/* 2-byte depth tag */
	protected final byte[] MACRO_IMAGE_TAG = { 0x10, 0x00 };
	
	/* Depth signature */
	protected final byte[] MACRO_SIGNATURE = new byte[] { 0x68, 0x74, 0x63, 0x00, 0x74, 0x77, 0x74, 0x70 };
}
