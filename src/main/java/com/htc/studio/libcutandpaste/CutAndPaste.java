package com.htc.studio.libcutandpaste;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CutAndPaste {
	
	/**
	 * Only getImageBytebufFromFile logs under this tag; the other methods log under the literal
	 * "CUTANDPASTE".
	 */
	private static final String TAG = "CutAndPaste";
	
	/**
	 * This enumeration defines the current operation type as regarding to
	 * stroke points.
	 * 
	 * <p>{@code OP_NONE} refers to no effects on segmentation result for a stroke point,
	 * {@code OP_ADD} refers to adding a stroke point for the main foreground,
	 * {@code OP_DELETE} refers to adding one stroke point for the background,
	 * {@code OP_PIXEL_ADD} refers to a mode that is designed for users to improve
	 * segmentation results pixels by pixels, and
	 * {@code OP_PIXEL_DELETE} refers to removing segmentation pixels pixel by pixel.
	 */
	public enum OperationType
	{
		OP_NONE,
		OP_ADD,
		OP_DELETE,
		OP_PIXEL_ADD,
		OP_PIXEL_DELETE
	}
	
	/**
	 * Native session handle returned by {@code nativeInitialize()} and passed
	 * back to every native call.
	 */
	private int sessionID;

	/**
	 * Runs once, on first use of the class. A missing library throws UnsatisfiedLinkError here,
	 * before any session exists. The libraries load in the listed order, so each one is already
	 * loaded when the next is loaded.
	 */
	static
	{
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("opencv_porting");
		System.loadLibrary("HMSGallery_libCutAndPaste");
	}

	public CutAndPaste()
	{
		// Every later call passes this handle back, so the native side keeps one independent
		// session per instance.
		sessionID = nativeInitialize();
	}
	
	/**
	 * Free the memory held by the native session.
	 */
	public void Release()
	{
		// The field keeps its old value after this call, so nothing else should be called on this
		// instance afterwards.
		nativeRelease(sessionID);
	}

	/**
	 * Set up image sources to a C++ object from the activity that uses this class.
	 * 
	 * <p> A user should at least instantiate a C++ object and invoke this method once
	 * for one input picture before running further editing operations.
	 * 
	 * @param imgByteArray byte array that contains the RGBA arrangement
	 * @param width the width of the image
	 * @param height the height of the image
	 * @param depthArr depth array, each value represents the distance to the camera
	 * @param wArrD the width of the depth array
	 * @param hArrD the height of the depth array
	 */
	public void SetOriSource(byte[] imgByteArray, int width, int height, byte[] depthArr, int wArrD, int hArrD){
		// These are stored before the native call because GetBgImageofOriImage sizes its buffer
		// from them.
		oriImageWidth = width;
		oriImageHeight = height;
		nativeSetOriSource(sessionID, imgByteArray, width, height, depthArr, wArrD, hArrD);
	}

	/**
	 * Set image path directly from an activity that uses this class.
	 * 
	 * @param imgPath path of the image
	 */
	public void SetImageFilePath(String imgPath)
	{
		nativeSetImageFilePath(sessionID, imgPath);
	}
	
	// display size and original image size, used to size the background image buffers
	private int prevImageWidth, prevImageHeight, oriImageWidth, oriImageHeight;
	
	/**
	 * Set width and height used to prepare stuff for display.
	 * 
	 * @param width width that you want to display
	 * @param height height that you want to display
	 */
	public void SetDisplayWH(int width, int height)
	{
		// GetBgImageofRatioImage sizes its buffer from these values.
		prevImageWidth = width;
		prevImageHeight = height;
		nativeSetDisplayWH(sessionID, width, height);
	}
	
    /**
	 * Do segmentation to find the most possible region that should be segmented.
	 * 
	 * <p>The whole segmentation process involves both coarse and fine segmentation.
	 * User could still add or remove region with the strokes or manual editing.
	 */
	public void DoSegmentation()
	{
		nativeDoSegmentation(sessionID);
	}
	
	public void DoCoarseSegmentation(){
		nativeDoCoarseSegmentation(sessionID);
	}
	
	public void DoFineSegmentation(){
		nativeDoFineSegmentation(sessionID);
	}

	/**
	 * Make stroke selection of what you want to do with the selection.
	 * 
	 * <p>User draws stroke on the screen and Android system will notify
	 * user the stroke information through touche event of that activity:
	 * 1) press to start the stroke, or
	 * 2) move it around the screen with the finger down, or
	 * 3) lift the finger up to finish the stroke.
	 * 
	 * @param points This parameter is an array of {@code Android.graphics.Point}.
	 *  					It should have all the information of the stroke.
	 * @param addOrRemove user could make this operation to be add or remove.
	 * @param zoomRatio zooming level of the current screen
	 * 
	 * @return returns the status of this add or delete operation
	 */
    public int SelectionContrains(Point []points, OperationType addOrRemove, float zoomRatio)
    {
    	int nAddDel;
    	// The native side takes coordinates as two parallel int arrays. An empty stroke passes two
    	// empty arrays, and a null array throws here.
    	int []nPtX = new int[points.length];
    	int []nPtY = new int[points.length];
    	for(int n = 0; n < points.length; n++)
    	{
    		nPtX[n] = points[n].x;
    		nPtY[n] = points[n].y;
    	}
    	
    	// The codes 0 to 4 are fixed explicitly, so reordering the enum does not change what
    	// reaches the native side. A null type throws NullPointerException at the switch, so the
    	// default branch only keeps the compiler satisfied.
    	switch(addOrRemove)
    	{
    	case OP_NONE:
    		nAddDel = 0;
    		break;
    	case OP_ADD:
    		nAddDel = 1;
    		break;
    	case OP_DELETE:
    		nAddDel = 2;
    		break;
    	case OP_PIXEL_ADD:
    		nAddDel = 3;
    		break;
    	case OP_PIXEL_DELETE:
    		nAddDel = 4;
    		break;
    	default:
    		nAddDel = 0;
    	}
    	int nRet = nativeSelectionContrains(sessionID, nPtX, nPtY, nAddDel, zoomRatio);
    	return nRet;
    }
    
	/**
	 * Get the segmentation mask for the face region.
	 * 
	 * @return the byte array of the face foreground mask
	 */
	public byte[] GetFaceMaskofScaleRatioImage()
    {
		return nativeGetFaceMaskofScaleRatioImage(sessionID);
    }

    public byte[] GetMaskofScaleOriImgae()
    {
        return nativeGetMaskofScaleOriImgae(sessionID);
    }

	/**
	 * Get the mask of the current foreground segmentation.
	 * 
	 * @return the byte array that contains the hard mask of the current foreground segmentation row by row
	 */
	public byte[] GetMaskofScaleRatioImgae() {
		byte[] maskofScaleRatioImgae = nativeGetMaskofScaleRatioImgae(sessionID);
        return maskofScaleRatioImgae;
    }

    public byte[] GetBgMaskofScaleOriImage()
    {
        return nativeGetBgMaskofScaleOriImgae(sessionID);
    }

    public byte[] GetBgMaskofScaleRatioImage()
    {
        return nativeGetBgMaskofScaleRatioImgae(sessionID);
    }

	/**
	 * Make cutout if user is satisfied with the foreground
	 * 
	 * @param needCrop set true for cutting out the available areas
	 * @param needRefine set true for refining the cut edges
	 * @param needBBoxInfo set true for computing the bounding box information
	 */
	public void SetCutImageofOriImage(boolean needCrop, boolean needRefine, boolean needBBoxInfo)
    {
        nativeSetCutImageofOriImage(sessionID, needCrop, needRefine, needBBoxInfo);
    }

	public void SetCutImageofRatioImage(boolean needCrop, boolean needRefine, boolean needBBoxInfo)
	{
		nativeSetCutImageofRatioImage(sessionID, needCrop, needRefine, needBBoxInfo);
	}

	public ImageArray GetCutImage()
    {
    	Log.d("CUTANDPASTE", "[Debug] GetCutImage()+");
        ImageArray ia = new ImageArray();
        // The size is read before the pixels so the Java buffer can be allocated to match.
        ia.imgH = nativeGetCutImageH(sessionID);
        ia.imgW = nativeGetCutImageW(sessionID);

        // The pixel buffer is fetched only when both sides are positive. Otherwise imgByte stays
        // null, but the bounding box below is still read.
        if(ia.imgH > 0 && ia.imgW > 0){
        	// The buffer holds 4 bytes per pixel, so a 200 x 100 cut image needs 80,000 bytes.
        	ia.imgByte = new byte[ia.imgH * ia.imgW * 4];
            nativeGetCutImageByteArray(sessionID, ia.imgByte);
        }
            
        ia.bBoxH = nativeGetCutImagebBoxH(sessionID);
        ia.bBoxW = nativeGetCutImagebBoxW(sessionID);
        ia.bBoxX0 = nativeGetCutImagebBoxX0(sessionID);
        ia.bBoxY0 = nativeGetCutImagebBoxY0(sessionID);

        Log.d("CUTANDPASTE", "[Debug] GetCutImage()-");
        return ia;
    }

    public byte[] GetBgImageofOriImage()
    {
    	// The size comes from SetOriSource. If SetOriSource was never called, both values are 0
    	// and the buffer is empty. For example, 1920 x 1080 gives 8,294,400 bytes.
    	byte[] imgByteArray = new byte[oriImageWidth * oriImageHeight * 4];
    	nativeGetBgImageofOriImage(sessionID, imgByteArray);
        return imgByteArray;
    }
    
    public byte[] GetBgImageofRatioImage()
    {
    	// The size comes from SetDisplayWH, with 4 bytes per pixel; the buffer is empty if
    	// SetDisplayWH was never called.
    	byte[] imgByteArray = new byte[prevImageWidth * prevImageHeight * 4];
    	nativeGetBgImageofRatioImage(sessionID, imgByteArray);
    	return imgByteArray;
    }
    
	/**
	 * Save the current stroke selection when the user makes another selection.
	 */
    public void SaveSelectionStatus()
    {
        nativeSaveSelectionStatus(sessionID);
    }

	/**
	 * Load a previous selection status from the C++ internal stack.
	 * The current selection would be replaced.
	 */
	public void LoadSelectionStatus()
    {
        nativeLoadSelectionStatus(sessionID);
    }
    
	/**
	 * Mask of the current selection for the display-sized image.
	 * 
	 * @return the byte array of the selection mask
	 */
	public byte[] GetSelectionMaskofRatioImage()
    {
        return nativeGetSelectionMaskofRatioImage(sessionID);
    }
    
	/**
	 * Set selection mask.
	 * 
	 * @param imgByteArray mask byte array
	 * @param width width of this mask
	 * @param height height of this mask
	 */
    public void SetSelectionMask(byte []imgByteArray, int width, int height){
        nativeSetSelectionMask(sessionID, imgByteArray, width, height);
    }
    
	/**
	 * Get an array of potential regions to be selected in this place.
	 * 
	 * @param zoomRatio zoom ratio of current screen display
	 * 
	 * @return boolean array that keeps the status of selectable regions
	 */
    public boolean[] GetSelectionPart(float zoomRatio){
        return nativeGetSelectionPart(sessionID, zoomRatio);
    }
    
	/**
	 * Store the selection part array in the native session.
	 * 
	 * @param arySelectionPart modified selection part of this image
	 * 
	 * @return true for success
	 */
    public boolean SetSelectionPart(boolean []arySelectionPart){
        return nativeSetSelectionPart(sessionID, arySelectionPart);
    }
    
	public void ResetSelectionPart(){
		nativeResetSelectionPart(sessionID);
	}
	
	/**
	 * This function is used for layering the objects into one image.
	 * 
	 * @return byte array of the image that only has all the layered objects in the same canvas
	 */
	public byte[] GetCompositedImage()
	{
	    return nativeGetCompositedImage(sessionID);
	}
	
	public void SetClearCompositedImage()
	{
	    nativeSetClearCompositedImage(sessionID);
	}
	
	/**
	 * Overlay a sticker onto the composited image.
	 * 
	 * @param newSticker byte array of the sticker to be overlaid onto the composited image to-be-layered
	 * @param width width of the sticker picture
	 * @param height height of the sticker picture
	 * @param position paste position of the sticker
	 * @param flipHorizontal set true for horizontal flipping
	 * @param scale scale factor of the sticker
	 * @param rotationAngle the angle of rotation
	 */
	public void SetOneLayerSticker(byte []newSticker, int width, int height, Point position, boolean flipHorizontal, float scale, float rotationAngle){
        // The Point is split into x and y for the native side, so a null position throws here.
        nativeSetOneLayerSticker(sessionID, newSticker, width, height, position.x, position.y, flipHorizontal, scale, rotationAngle);
	}

	/**
	 * Cut out one layer in the native session.
	 */
	public void SetOneLayerCutOut(){
		nativeSetOneLayerCutOut(sessionID);
	}
	public void SetOneLayerCutOut(int layerNumber){
		nativeSetOneLayerCutOut(sessionID, layerNumber);
	}
	
	public void SetMaximumNumberOfLayers(int layers) { nativeSetMaximumNumberOfLayers(sessionID, layers); }
	
	public int GetNumberOfLayers() {return nativeGetNumberOfLayers(sessionID);}
	
	public int GetLayerNumber(int x, int y) {return nativeGetLayerNumber(sessionID, x, y);}
	
	/**
	 * The native boolean result is dropped; the (x, y) overload below returns its int result.
	 */
	public void SetLayerNumber(int layerNumber) { nativeSetLayerNumber(sessionID, layerNumber); }
	
	public int SetLayerNumber(int x, int y) {return nativeSetLayerNumber(sessionID, x, y);}
	
	public boolean SetLayerStrength(float strength) {return nativeSetLayerStrength(sessionID, strength);}
	
	public float SetLayerStrength(int x, int y) {return nativeSetLayerStrength(sessionID, x, y);}
	
	public void ClearLayerStrength() { nativeClearLayerStrength(sessionID); }
	
	/**
	 * Set either "only cut human" mode or "auto mask" mode.
	 * 
	 * @param onlyCutHuman "only cut human" mode
	 * 					true: only cut a person out of the image
	 * 					false: you can cut out any object
	 */
	public void SetCanOnlyCutHuman(boolean onlyCutHuman){
		nativeSetCanOnlyCutHuman(sessionID, onlyCutHuman);
	}
	
    public void SetMaskDisplayInfo(
        int nMaskR, int nMaskG, int nMaskB, int nMaskA,
        int nLineR, int nLineG, int nLineB, int nLineA, int nBorderLength,
        int nBgMaskR, int nBgMaskG, int nBgMaskB, int nBgMaskA,
        int nFaceMaskR, int nFaceMaskG, int nFaceMaskB, int nFaceMaskA,
        int nFaceLineR, int nFaceLineG, int nFaceLineB, int nFaceLineA, int nFaceBorderLength)
    {
        nativeSetMaskDisplayInfo(sessionID, 
            nMaskR, nMaskG, nMaskB, nMaskA,
            nLineR, nLineG, nLineB, nLineA, nBorderLength,
            nBgMaskR, nBgMaskG, nBgMaskB, nBgMaskA,
            nFaceMaskR, nFaceMaskG, nFaceMaskB, nFaceMaskA,
            nFaceLineR, nFaceLineG, nFaceLineB, nFaceLineA, nFaceBorderLength);
    }
    
	/**
	 * The function is for evaluation only.
	 * <p>For an image at {@code <root>/Picture/demo.jpg} the mask is read from
	 * {@code <root>/Mask/demo.png} and passed to the native side.
	 * @param imgPath path of the evaluation image
	 */
	public void SetEvaluationMask(String imgPath)
	{
		Log.d("CUTANDPASTE", "[Debug] SetEvaluationMask()+");
		// "/sdcard/TestSet/Picture/demo.jpg"
		int endIndex = imgPath.lastIndexOf("/");
		// For "/sdcard/TestSet/Picture/demo.jpg" this gives "demo.jpg", then imgPrefix "demo",
		// PicturePath "/sdcard/TestSet/Picture", rootPath "/sdcard/TestSet" and maskPath
		// "/sdcard/TestSet/Mask/demo.png".
		String tmp = imgPath.substring(endIndex + 1);
		int pointIndex = tmp.lastIndexOf(".");
		// A file name without a dot makes pointIndex -1, and this substring throws.
		String imgPrefix = tmp.substring(0, pointIndex);
		String PicturePath = imgPath.substring(0, endIndex);
		endIndex = PicturePath.lastIndexOf("/");
		String rootPath = PicturePath.substring(0, endIndex);
		String maskPath = rootPath + "/Mask/" + imgPrefix + ".png";
		
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		dimensions.inJustDecodeBounds = true;
		// The options object is not passed in, so this decodes the full bitmap. A missing or
		// undecodable mask returns null, and m.getWidth() below would throw.
		Bitmap m = BitmapFactory.decodeFile(maskPath);
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The PNG bytes are used only for the length logged below. The native side receives the
		// raw pixels from getImageBytebufFromFile.
		m.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte [] maskByteArray_ = stream.toByteArray();
		
		// The file is decoded again at the mask's own size, so the scaling step leaves its pixels
		// at the same dimensions.
		byte [] maskByteArray  = getImageBytebufFromFile(maskPath, m.getWidth(), m.getHeight());
		Log.d("CUTANDPASTE", "[Debug] mask.getByteCount() = " + m.getByteCount());
	    Log.d("CUTANDPASTE", "[Debug] maskByteArray_.length = " + maskByteArray_.length);
	    Log.d("CUTANDPASTE", "[Debug] maskByteArray.length = " + maskByteArray.length);
	    Log.d("CUTANDPASTE", "[Debug] imageNamePrefix = " + imgPrefix);
	    Log.d("CUTANDPASTE", "[Debug] maskPath = " + maskPath);
		// This native call takes no session handle, unlike the session-based calls.
		nativeSetEvaluationMask(imgPath, maskByteArray, m.getWidth(), m.getHeight());
		Log.d("CUTANDPASTE", "[Debug] SetEvaluationMask()-");
	}
	
	/**
	 * Notify the native side that user manual editing starts.
	 */
	public void SetStartUserEditing(){
		nativeSetStartUserEditing();
	}
	
	/**
	 * Call when the user starts to touch the screen
	 */
	public void SetUserTouchBegin()
	{
		nativeSetUserTouchBegin();
	}
	
	/**
	 * Call when the user stops touching the screen
	 */
	public void SetUserTouchEnd()
	{
		nativeSetUserTouchEnd();
	}
	
	/**
	 * Returns raw bitmap pixels scaled to w x h, or null when the file does not exist.
	 */
	public static byte[] getImageBytebufFromFile(String fileFullPath, int w, int h){ 
		String strPicPath = fileFullPath; 
		File file=new File(strPicPath);
		byte[] bytes = null;
		if(file.exists()){
		    // A file that exists but cannot be decoded gives null here, and createScaledBitmap
		    // then throws.
		    Bitmap bitmap = BitmapFactory.decodeFile(strPicPath);
		    bitmap=Bitmap.createScaledBitmap(bitmap, w, h, false);
		    // 4 bytes per pixel, so w = 640 and h = 480 gives 1,228,800 bytes.
		    int bytesSize = bitmap.getWidth() * bitmap.getHeight() * 4;
		    Log.d(TAG, "getImageBytebufFromFile: w = " + bitmap.getWidth()
		    		+ ", h = " + bitmap.getHeight() + ", bytesSize = " + bytesSize);
		    ByteBuffer yBuf = ByteBuffer.allocate(bytesSize);
		    bitmap.copyPixelsToBuffer(yBuf);
			if (yBuf.hasArray()){
				try {
					bytes = new byte[bytesSize];
					// The buffer's own backing array, already bytesSize long, replaces the array
					// allocated on the line above. The returned bytes are therefore the buffer
					// storage itself.
					bytes = yBuf.array();
					Log.d(TAG, "getImageBytebufFromFile success.");
				} catch (BufferUnderflowException e) {
					Log.w(TAG, "getImageBytebufFromFile fail.");
					e.printStackTrace();
				}
			} 
		}else{
			Log.w(TAG, "getImageBytebufFromFile fail. File does not exist.");
		}
		return bytes; 
	} 
	
	// Native Functions export to Java
	private native int     nativeInitialize();
	/**
	 * Every pObj parameter receives the sessionID returned by nativeInitialize.
	 */
	private native void    nativeRelease(int pObj);

	// common API for every apps
	private native void    nativeSetOriSource(int pObj, byte[] Image, int nWidth, int nHeight, byte[] aryDepth, int nWidthArrD, int nHeightArrD);
	private native void    nativeSetImageFilePath(int pObj, String strFilePath);
	private native void    nativeSetDisplayWH(int pObj, int nWidth, int nHeight);
	private native void    nativeDoSegmentation(int pObj);
	private native void    nativeDoCoarseSegmentation(int pObj);
	private native void    nativeDoFineSegmentation(int pObj);
	private native int     nativeSelectionContrains(int pObj, int []nPtX, int []nPtY, int nAddDelete, float scaleOriDislay);
	private native byte[]  nativeGetFaceMaskofScaleRatioImage(int pObj);
	private native byte[]  nativeGetMaskofScaleOriImgae(int pObj);
	private native byte[]  nativeGetMaskofScaleRatioImgae(int pObj);
    private native byte[]  nativeGetBgMaskofScaleOriImgae(int pObj);
    private native byte[]  nativeGetBgMaskofScaleRatioImgae(int pObj);

	private native void    nativeSetCutImageofOriImage(int pObj, boolean needCrop,
            boolean needRefine, boolean needBBoxInfo);

	private native void    nativeSetCutImageofRatioImage(int pObj, boolean needCrop,
            boolean needRefine, boolean needBBoxInfo);

	private native void    nativeGetCutImageByteArray(int pObj, byte[] CutImage);
	private native int     nativeGetCutImageW(int pObj);
	private native int     nativeGetCutImageH(int pObj);
	private native int     nativeGetCutImagebBoxW(int pObj);
	private native int     nativeGetCutImagebBoxH(int pObj);
	private native int     nativeGetCutImagebBoxX0(int pObj);
	private native int     nativeGetCutImagebBoxY0(int pObj);
	
    private native void    nativeGetBgImageofOriImage(int pObj,  byte[] imgByteArray);
    private native void    nativeGetBgImageofRatioImage(int pObj, byte[] imgByteArray);
    private native void    nativeSaveSelectionStatus(int pObj);
    private native void    nativeLoadSelectionStatus(int pObj);
    private native byte[]  nativeGetSelectionMaskofRatioImage(int pObj);
    private native void    nativeSetSelectionMask(int pObj, byte []imgByteArray, int width, int height);
    private native boolean[]  nativeGetSelectionPart(int pObj, float ratio);
    private native boolean nativeSetSelectionPart(int pObj, boolean []arySelectionPart);
    private native void    nativeResetSelectionPart(int pObj);
    private native byte[]  nativeGetCompositedImage(int pObj);
    private native void    nativeSetClearCompositedImage(int pObj);
    private native void    nativeSetOneLayerSticker(int pObj, byte []newSticker, int imgWidth, int imgHeight, int x0, int y0, boolean isFlip, float ratio, float rotateAngle);
    private native void    nativeSetOneLayerCutOut(int pObj);
    private native void    nativeSetOneLayerCutOut(int pObj, int nLayerNumber);
    private native void    nativeSetMaximumNumberOfLayers(int pObj, int newMax);
    private native int     nativeGetNumberOfLayers(int pObj);
    private native int     nativeGetLayerNumber(int pObj, int x, int y);
    /**
     * This overload and the next share a name but differ in return type, since each native
     * signature is bound separately.
     */
    private native boolean nativeSetLayerNumber(int pObj, int nLayerNumber);
    private native int     nativeSetLayerNumber(int pObj, int x, int y);
    private native boolean nativeSetLayerStrength(int pObj, float strength);
    private native float   nativeSetLayerStrength(int pObj, int x, int y);
    private native void    nativeClearLayerStrength(int pObj);
    private native void    nativeSetCanOnlyCutHuman(int pObj, boolean isCanOnlyCutHuman);
    private native void    nativeSetMaskDisplayInfo(int pObj,
        int nMaskR, int nMaskG, int nMaskB, int nMaskA,
        int nLineR, int nLineG, int nLineB, int nLineA, int nBorderLength,
        int nBgMaskR, int nBgMaskG, int nBgMaskB, int nBgMaskA,
        int nFaceMaskR, int nFaceMaskG, int nFaceMaskB, int nFaceMaskA,
        int nFaceLineR, int nFaceLineG, int nFaceLineB, int nFaceLineA, int nFaceBorderLength);
    private native void	   nativeSetEvaluationMask(String absPathName, byte[] mask, int width, int height);
    private native void	   nativeSetStartUserEditing();
    private native void	   nativeSetUserTouchBegin();
    private native void	   nativeSetUserTouchEnd();
}
