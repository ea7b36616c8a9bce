/*
 * Wraps a native image handle and keeps width, height and a depth code on the Java side.
 * CreateImageData accepts only the five depth codes declared here and returns null for any other
 * code or when the native side returns a handle of 0. Each conversion asks the native side for a
 * new image built from the current handle. Only when that handle is nonzero does it release the
 * old one, take the new one and update nDepth. DeleteImageData clears the fields and the handle
 * before releasing.
 */
package com.ixdadex.okao;

public final class Image
{
	
	public static final int IMAGE_GRAY		= 1;
	public static final int IMAGE_YUV422   = 2;
	public static final int IMAGE_BGR		= 3;
	public static final int IMAGE_ABGR	   = 4;
	public static final int IMAGE_YUV420SP = 5;
	

	private long imageHandle;
	/**
	 * Set only when creation succeeds and zeroed by DeleteImageData; conversions change nDepth
	 * only, so width and height carry over.
	 */
	private int nWidth,nHeight,nDepth;
	
	private Image(){};

	static
	{
		System.loadLibrary("HMSGallery_eOkao");
	}
	
	public long GetImageHandle()
	{
		return imageHandle;
	}
	public int GetWidth()
	{
		return nWidth;
	}
	
	public int GetHeight()
	{
		return nHeight;
	}
	
	public int GetDepth()
	{
		return nDepth;
	}
	
	public static Image CreateImageData(byte buf[],int nWidth,int nHeight,int nDepth)
	{
		Image image = null;
		
		// Any other depth code, for example 6, falls to default: no native call is made and null
		// is returned.
		switch( nDepth ){
		  case Image.IMAGE_GRAY:
		  case Image.IMAGE_YUV422:
		  case Image.IMAGE_BGR:
		  case Image.IMAGE_ABGR:
		  case Image.IMAGE_YUV420SP:
			  Image tmp = new Image();
			  tmp.imageHandle = tmp.CreateImage(buf,nWidth,nHeight,nDepth);
			  if( tmp.imageHandle == 0){
				  return null;
			  }else{
				  tmp.nWidth = nWidth;
				  tmp.nHeight = nHeight;
				  tmp.nDepth  = nDepth;
				  
				  image = tmp;
			  }
			  break;
		  default:
		  }
		
		return image;
	}
	
	private native long CreateImage(byte buf[],int nWidth,int nHeight,int nDepth);
	
	
	private native int DeleteImageData(long imageData);
	
	private native int GetImageData(long imgeData,byte buf[]);
	
	private native long ConvertImgBGRtoGRAY(long orgItem);
	private native long ConvertImgBGRtoYUV422(long orgItem);
	private native long ConvertImgYUV422toBGR(long orgItem);
	private native long ConvertImgYUV422toGRAY(long orgItem);
	private native long ConvertImgALPHARGBtoGRAY(long orgItem);
	
	public int DeleteImageData(){
		
		nWidth = nHeight = nDepth = 0;
		
		// The handle is copied and the field zeroed before the native release, so the object holds
		// 0 once the release runs.
		long h = imageHandle;
		imageHandle = 0;
		return DeleteImageData(h);
	}
	
	public int GetImageData(byte buf[]){
		return GetImageData(imageHandle,buf);
	}
	
	public boolean ConvertImgBGRtoGRAY()
	{
		// If conversion returns 0, the method returns false and leaves the image, handle and depth
		// unchanged.
		long h = ConvertImgBGRtoGRAY(imageHandle);
		if( h == 0 )
			return false;
		
		// The old handle is released only after a new nonzero handle exists, and the field is then
		// pointed at the new one.
		DeleteImageData(imageHandle);
		imageHandle = h;
		
		nDepth = IMAGE_GRAY;
		
		return true;
	}
	
	public boolean ConvertImgYUV422toGRAY()
	{
		long h = ConvertImgYUV422toGRAY(imageHandle);
		if( h == 0 )
			return false;
		
		DeleteImageData(imageHandle);
		imageHandle = h;
		
		nDepth = IMAGE_GRAY;
		
		return true;
	}
	
	public boolean ConvertImgBGRtoYUV422()
	{
		long h = ConvertImgBGRtoYUV422(imageHandle);
		if( h == 0 )
			return false;
		
		DeleteImageData(imageHandle);
		imageHandle = h;
		
		nDepth = IMAGE_YUV422;
		
		return true;
	  }
	
	public boolean ConvertImgYUV422toBGR()
	{
		long h = ConvertImgYUV422toBGR(imageHandle);
		if( h == 0 )
			return false;
		
		DeleteImageData(imageHandle);
		imageHandle = h;
		
		nDepth = IMAGE_BGR;
		
		return true;
	}
	
	public boolean ConvertImgALPHARGBtoGRAY()
	{
		long h = ConvertImgALPHARGBtoGRAY(imageHandle);
		if( h == 0 )
			return false;
		
		DeleteImageData(imageHandle);
		imageHandle = h;
		
		nDepth = IMAGE_GRAY;
		
		return true;
	}
	
}
