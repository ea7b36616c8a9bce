/*
 * Decodes one JPEG image into a bitmap and hands its raw pixel bytes, with width, height and row
 * stride, to a native method; the JPEG comes from an indexed embedded entry of a media file, from
 * a file path, or from a byte array. Each public method checks its input, decodes with
 * BitmapFactory at the caller's sample size, copies the pixels into a heap ByteBuffer and passes
 * that buffer's backing array to nativeSetOneDecodedImage. The media-file path first calls
 * extractPhotoFromVideoInByteArray. That method opens an HtcZoeExtractor, checks the index against
 * the count of tagged entries and releases the extractor in a finally block. When extraction or
 * decoding fails, the methods log and return without calling native code.
 */
package com.htc.studio.imageutility;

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
   * Call its native method to set the decoded data from the given video file.
   * @param filePath: media file path
   * @param whichJPEG: zero-base, which photo to be extracted
   * @param scaleSize: the scale ratio for image
   */
  public static void DecodeOnePhotoFromZoe(String filePath, int whichJPEG, int scaleSize)
  {
    // Null or empty paths are rejected here, so the extractor is never opened with them.
    if (null != filePath && !filePath.isEmpty())
    {
      byte[] jpegbytearray = extractPhotoFromVideoInByteArray(filePath, whichJPEG);
      // A null result covers both an index at or past the entry count and an exception inside the
      // extractor, so the two cases look the same here.
      if (null == jpegbytearray)
      {
        Log.w(TAG, "DecodeOnePhotoFromZoe() - no photo extracted");
        return;
      }
      Log.d(TAG, "ExtractOnePhoto() 1");
      final BitmapFactory.Options option = new BitmapFactory.Options();
      // inSampleSize shrinks each dimension by this factor; for example, 4 turns a 4000x3000 JPEG
      // into 1000x750. BitmapFactory treats values below 1 as 1 and rounds other values down to a
      // power of two.
      option.inSampleSize = scaleSize;
      final Bitmap bitmap = BitmapFactory.decodeByteArray(jpegbytearray, 0, jpegbytearray.length, option);
      if (null == bitmap)
      {
        Log.w(TAG, "DecodeOnePhotoFromZoe() - decode failed");
        return;
      }
      Log.d(TAG, "ExtractOnePhoto() 2");
      
      // The byte count is row bytes times height. With the default ARGB_8888 config, the 1000x750
      // example has 4000 row bytes and 3,000,000 bytes in all, so the buffer holds the whole image
      // exactly.
      final int bitmapbytecount  = bitmap.getByteCount();
      final ByteBuffer bitmapBuf = ByteBuffer.allocate(bitmapbytecount);
      // copyPixelsToBuffer writes the pixels in the bitmap's own config and advances the buffer
      // position; the backing array is read directly below, so that position does not matter.
      bitmap.copyPixelsToBuffer(bitmapBuf);
      byte[] bitmapbytearray = null;
      // A buffer from ByteBuffer.allocate is heap-backed, so hasArray is true and array() returns
      // the buffer's own storage, which now holds the copied pixels.
      if (bitmapBuf.hasArray())
      {
        try
        {
          bitmapbytearray = new byte[bitmapbytecount];
          bitmapbytearray = bitmapBuf.array();
          Log.d(TAG, "getImageBytebufFromFile success.");
        }
        catch (BufferUnderflowException e)
        {
          Log.w(TAG, "getImageBytebufFromFile fail.");
          e.printStackTrace();
        }
      }
      
      Log.d(TAG, "ExtractOnePhoto() 4");
      // Row bytes travel with width and height so the receiver knows the stride of each row in the
      // flat array, which carries no shape of its own.
      nativeSetOneDecodedImage(bitmapbytearray, bitmapbytearray.length, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());
      Log.d(TAG, "ExtractOnePhoto() 5");
    }
    else
    {
      Log.w(TAG, "DecodeOnePhotoFromZoe() - filePath is invalid");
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
      final Bitmap bitmap = BitmapFactory.decodeFile(filePath, option);
      if (null == bitmap)
      {
        Log.w(TAG, "DecodeOnePhotoFromFile() - decode failed");
        return;
      }
      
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
          Log.d(TAG, "getImageBytebufFromFile success.");
        }
        catch (BufferUnderflowException e)
        {
          Log.w(TAG, "getImageBytebufFromFile fail.");
          e.printStackTrace();
        }
      }
      nativeSetOneDecodedImage(bitmapbytearray, bitmapbytearray.length, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());
    }
    else
    {
      Log.w(TAG, "DecodeOnePhotoFromZoe() - filePath is invalid");
    }
  }

  /**
   * Call its native method to set the decoded data from the given JPEG bytearray.
   * @param jpegBytearray: the given JPEG bytearray
   * @param scaleSize: the scale ratio for image
   */
  public static void DecodeOnePhotoFromJPEGBytearray(byte[] jpegBytearray, int scaleSize)
  {
    if (null != jpegBytearray && 0 != jpegBytearray.length)
    {
      final BitmapFactory.Options option = new BitmapFactory.Options();
      option.inSampleSize = scaleSize;
      final Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytearray, 0, jpegBytearray.length, option);
      if (null == bitmap)
      {
        Log.w(TAG, "DecodeOnePhotoFromJPEGBytearray() - decode failed");
        return;
      }
      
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
          Log.d(TAG, "getImageBytebufFromFile success.");
        }
        catch (BufferUnderflowException e)
        {
          Log.w(TAG, "getImageBytebufFromFile fail.");
          e.printStackTrace();
        }
      }
      nativeSetOneDecodedImage(bitmapbytearray, bitmapbytearray.length, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());
    }
    else
    {
      Log.w(TAG, "DecodeOnePhotoFromJPEGBytearray() - jpegBytearray is invalid");
    }
  }

  /**
   * Returns the bytes of the whichJPEG-th entry stored under the data tag. It returns null when
   * the file has no such entries, when the index is not below the count, or when the extractor
   * throws.
   */
  private static byte[] extractPhotoFromVideoInByteArray(String filePath, int whichJPEG)
  {
    final String HTC_DATA_TAG  = "ZJPG";
    byte[] jpegbytearray       = null;
    HtcZoeExtractor extractUtility = null;

    Log.v(TAG, "extractPhotoFromVideoInByteArray() - path = " + filePath);
    Log.v(TAG, "extractPhotoFromVideoInByteArray() - index = " + whichJPEG);
    Log.v(TAG, "extractPhotoFromVideoInByteArray() - start");
    try
    {
      Log.v(TAG, "extractPhotoFromVideoInByteArray() - debug0");
      extractUtility = new HtcZoeExtractor();
      Log.v(TAG, "extractPhotoFromVideoInByteArray() - debug1");
      extractUtility.setDataSource(filePath);
      Log.v(TAG, "extractPhotoFromVideoInByteArray() - debug2");
      // The count is read first so the index can be checked; for example, with 3 entries, indexes
      // 0 to 2 are extracted, while 3 is logged and yields null.
      final int countJPEG = extractUtility.extractHtcDataCounts(HTC_DATA_TAG);
      Log.v(TAG, "extractPhotoFromVideoInByteArray() - count = " + countJPEG);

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
      // Release runs after an exception too; the null check covers a failing constructor, where no
      // extractor exists.
      if (null != extractUtility)
      {
        extractUtility.release();
      }
      Log.v(TAG, "extractPhotoFromVideoInByteArray() - end");
    }

    return jpegbytearray;
  }

  private static native void nativeSetOneDecodedImage(byte[] decodedData, int bufSize, int imgWidth, int imgHeight, int rowBytes);
}
