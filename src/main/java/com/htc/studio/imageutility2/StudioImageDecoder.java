/*
 * Decodes one JPEG image, taken from an indexed embedded entry of a media file, from a file path,
 * or from a byte array, and passes its raw pixels with width, height and row stride to native
 * code. Each public method decodes with BitmapFactory at the caller's sample size, copies the
 * pixels into a heap ByteBuffer and hands its backing array to nativeSetOneDecodedImage. When no
 * bitmap results, it calls nativeClearDecodedImageData instead. The shared static
 * globalIndexOffest_ is added to every requested media-file index, so callers set it first.
 * Invalid inputs only log and call neither native method.
 */
package com.htc.studio.imageutility2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.htc.lib1.media.zoe.HtcZoeExtractor;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class StudioImageDecoder
{
  private static final String TAG = "STUDIO_IMAGE_DECODER";
   
  /**
   * Offset added to the requested photo index when extracting from a video file.
   * It should be set before decoding image data.
   */
  public static int globalIndexOffest_ = 0; 
  /**
   * Call its native method to set the decoded data from the given video file.
   * @param filePath: media file path
   * @param whichJPEG: zero-base, which photo to be extracted
   * @param scaleSize: the scale ratio for image
   */
  public static void DecodeOnePhotoFromZoe(String filePath, int whichJPEG, int scaleSize)
  {
    // An invalid path only logs: unlike a failed decode, it calls neither native method.
    if (null != filePath && !filePath.isEmpty())
    {
      byte[] jpegbytearray = extractPhotoFromVideoInByteArray(filePath, whichJPEG);
      Log.d(TAG, "DecodeOnePhotoFromZoe() - jpegbytearray.length = " + (null != jpegbytearray ? jpegbytearray.length : 0));
      final BitmapFactory.Options option = new BitmapFactory.Options();
      option.inSampleSize = scaleSize;
      // A null extraction result is folded into the null-bitmap case, so a missing entry and an
      // undecodable one both reach nativeClearDecodedImageData.
      final Bitmap bitmap = (null != jpegbytearray)
          ? BitmapFactory.decodeByteArray(jpegbytearray, 0, jpegbytearray.length, option) : null;
      if (null != bitmap)
      {
        Log.d(TAG, "DecodeOnePhotoFromZoe() - bitmap.getWidth = "    + bitmap.getWidth());
        Log.d(TAG, "DecodeOnePhotoFromZoe() - bitmap.getHeight = "   + bitmap.getHeight());
        Log.d(TAG, "DecodeOnePhotoFromZoe() - bitmap.getRowBytes = " + bitmap.getRowBytes());
        // getByteCount equals row bytes times height; for example, a 1000x750 ARGB_8888 bitmap has
        // 4000 row bytes and needs 3,000,000 bytes, which is exactly what the buffer is sized to.
        final int bitmapbytecount  = bitmap.getByteCount();
        final ByteBuffer bitmapBuf = ByteBuffer.allocate(bitmapbytecount);
        bitmap.copyPixelsToBuffer(bitmapBuf);
        byte[] bitmapbytearray = null;
        // allocate gives a heap buffer, so array() hands back the buffer's own storage, already
        // filled by copyPixelsToBuffer.
        if (bitmapBuf.hasArray())
        {
          try
          {
            bitmapbytearray = new byte[bitmapbytecount];
            bitmapbytearray = bitmapBuf.array();
            Log.i(TAG, "DecodeOnePhotoFromZoe() - getImageBytebufFromFile success.");
          }
          catch (BufferUnderflowException e)
          {
            Log.e(TAG, "DecodeOnePhotoFromZoe() - getImageBytebufFromFile fail.");
            e.printStackTrace();
          }
          catch (Exception e)
          {
            Log.e(TAG, "DecodeOnePhotoFromZoe() - Unknown exception.");
          }
        }
        // Width, height and row stride are sent with the bytes because the flat array does not
        // record the image shape.
        nativeSetOneDecodedImage(bitmapbytearray, bitmapbytearray.length, 
                                 bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());
      }
      else
      {
        // Each of the three decode methods clears native state on a null bitmap, whether the
        // source is a media file, a file path or a byte array.
        nativeClearDecodedImageData();
        Log.e(TAG, "DecodeOnePhotoFromZoe() - BitmapFactory.decodeByteArray() failed.");
      }
    }
    else
    {
      Log.e(TAG, "DecodeOnePhotoFromZoe() - filePath is invalid");
    }
  }

  /**
   * Call its native method to set the decoded data from the given JPEG file.
   * @param filePath: media file path
   * @param scaleSize: the scale ratio for image
   */
  public static void DecodeOnePhotoFromFile(String filePath, int scaleSize)
  {
    if (null != filePath && !filePath.isEmpty())
    {
      final BitmapFactory.Options option = new BitmapFactory.Options();
      option.inSampleSize = scaleSize;
      // decodeFile returns null for a missing, unreadable or non-image file, which sends control
      // to the clearing branch.
      final Bitmap bitmap = BitmapFactory.decodeFile(filePath, option);
      if (null != bitmap)
      {
        final int bitmapbytecount  = bitmap.getByteCount();
        final ByteBuffer bitmapBuf = ByteBuffer.allocate(bitmapbytecount);
        bitmap.copyPixelsToBuffer(bitmapBuf);
        byte[] bitmapbytearray = null;
        if (bitmapBuf.hasArray())
        {
          try
          {
            bitmapbytearray = new byte[bitmapbytecount];
            bitmapbytearray = bitmapBuf.array();
            Log.i(TAG, "DecodeOnePhotoFromFile() - getImageBytebufFromFile success.");
          }
          catch (BufferUnderflowException e)
          {
            Log.e(TAG, "DecodeOnePhotoFromFile() - getImageBytebufFromFile fail.");
            e.printStackTrace();
          }
        }
        nativeSetOneDecodedImage(bitmapbytearray, bitmapbytearray.length, 
                                 bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());
      }
      else
      {
        nativeClearDecodedImageData();
        Log.e(TAG, "DecodeOnePhotoFromFile() - BitmapFactory.decodeByteArray() failed.");
      }
    }
    else
    {
      Log.e(TAG, "DecodeOnePhotoFromFile() - filePath is invalid");
    }
  }

  /**
   * Call its native method to set the decoded data from the given JPEG bytearray.
   * @param jpegBytearray: the given JPEG bytearray
   * @param scaleSize: the scale ratio for image
   */
  public static void DecodeOnePhotoFromJPEGBytearray(byte[] jpegBytearray, int scaleSize)
  {
    // An empty array is rejected here and, like a null one, only logs without touching native
    // state.
    if (null != jpegBytearray && 0 != jpegBytearray.length)
    {
      final BitmapFactory.Options option = new BitmapFactory.Options();
      option.inSampleSize = scaleSize;
      final Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytearray, 0, jpegBytearray.length, option);
      if (null != bitmap)
      {
        final int bitmapbytecount  = bitmap.getByteCount();
        final ByteBuffer bitmapBuf = ByteBuffer.allocate(bitmapbytecount);
        bitmap.copyPixelsToBuffer(bitmapBuf);
        byte[] bitmapbytearray = null;
        if (bitmapBuf.hasArray())
        {
          try
          {
            bitmapbytearray = new byte[bitmapbytecount];
            bitmapbytearray = bitmapBuf.array();
            Log.i(TAG, "DecodeOnePhotoFromJPEGBytearray() - getImageBytebufFromFile success.");
          }
          catch (BufferUnderflowException e)
          {
            Log.e(TAG, "DecodeOnePhotoFromJPEGBytearray() - getImageBytebufFromFile fail.");
            e.printStackTrace();
          }
        }
        nativeSetOneDecodedImage(bitmapbytearray, bitmapbytearray.length, 
                                 bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());
      }
      else
      {
        nativeClearDecodedImageData();
        Log.e(TAG, "DecodeOnePhotoFromJPEGBytearray() - BitmapFactory.decodeByteArray() failed.");
      }
    }
    else
    {
      Log.e(TAG, "DecodeOnePhotoFromJPEGBytearray() - jpegBytearray is invalid");
    }
  }

  /**
   * Adds globalIndexOffest_ to the caller's index, then returns that entry's bytes under the data
   * tag. It returns null when the count is zero, when the shifted index is not below the count, or
   * when the extractor throws.
   */
  private static byte[] extractPhotoFromVideoInByteArray(String filePath, int whichJPEG)
  {
    final String HTC_DATA_TAG  = "ZJPG";
    byte[] jpegbytearray       = null;
    HtcZoeExtractor extractUtility = null;

    Log.v(TAG, "extractPhotoFromVideoInByteArray() - path = "  + filePath);
    Log.v(TAG, "extractPhotoFromVideoInByteArray() - index = " + whichJPEG);
    // The offset is added before the bounds check, so the check and the warning both see the
    // shifted index; for example, 3 entries, offset 1 and index 2 give 3, which is rejected.
    whichJPEG += globalIndexOffest_;
    Log.v(TAG, "extractPhotoFromVideoInByteArray() - global index = " + whichJPEG);
    Log.v(TAG, "extractPhotoFromVideoInByteArray() - start");
    try
    {
      extractUtility = new HtcZoeExtractor();
      extractUtility.setDataSource(filePath);
      final int countJPEG = extractUtility.extractHtcDataCounts(HTC_DATA_TAG);
      Log.v(TAG, "extractPhotoFromVideoInByteArray() - count = " + countJPEG);
      // Only the upper bound is tested here; any exception the extractor raises for an index is
      // caught below and leaves the result null.
      if ((countJPEG > 0) && (whichJPEG < countJPEG))
      {
        jpegbytearray = extractUtility.extractHtcDataByIndexAsByteArray(HTC_DATA_TAG, whichJPEG);
      }
      else
      {
        Log.w(TAG, "extractPhotoFromVideoInByteArray() - count <= 0 or abnormal index has been assgined (count:" + countJPEG + ", index:" + whichJPEG + ")");
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "extractPhotoFromVideoInByteArray() - error occurs");
      e.printStackTrace();
    }
    finally
    {
      // The finally block frees the extractor on both success and failure; the extractor is null
      // here only if its constructor threw.
      if (null != extractUtility)
      {
        extractUtility.release();
      }
      Log.v(TAG, "extractPhotoFromVideoInByteArray() - end");
    }
    
    return jpegbytearray;
  }

  private static native void nativeClearDecodedImageData();
  private static native void nativeSetOneDecodedImage(byte[] decodedData, int bufSize, int imgWidth, int imgHeight, int rowBytes);
}
