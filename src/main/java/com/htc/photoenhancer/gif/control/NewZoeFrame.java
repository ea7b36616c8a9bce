/*
 * Reads one indexed frame out of a file whose "ZJPG" data holds several images.
 * getBitmapFromOriginalFile asks HtcZoeExtractor for the offset and length of image mIndex, then
 * has ImageLib decode only that byte range of the file at the requested size. getTempFileName
 * builds the cache name the effect thread reads and writes, from path, index, effect and size.
 * getSrcImageSize reads the image's dimensions from its header without decoding pixels.
 */
package com.htc.photoenhancer.gif.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.htc.album.imagelib.ImageLib;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.media.zoe.IHtcData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class NewZoeFrame extends Frame {
    private static String LOG_TAG = NewZoeFrame.class.getSimpleName();

    public NewZoeFrame(String strPath, int nIndex, FrameConstant.FrameType type, String tmpFile) {
        super(strPath, nIndex, type, tmpFile);
        Log.d(LOG_TAG, "[NewZoeFrame] -");
    }

    @Override
    protected Bitmap getBitmapFromOriginalFile(int nWidth, int nHeight) {
        Log.d(LOG_TAG, "[getBitmapFromOriginalFile]");
        HtcZoeExtractor dataRetriever = new HtcZoeExtractor();
        try {
            // A failure here is logged and no bitmap is returned.
            dataRetriever.setDataSource(mPath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The offset and length of image mIndex bound the region the native decoder reads.
        final IHtcData htcData = dataRetriever.extractHtcDataInformation("ZJPG");
        long offset = htcData.getOffset(mIndex);
        int jpgSize = htcData.getLength(mIndex);

        Bitmap bmp = decodeNativeBitmap(mPath, nWidth, nHeight, 0, offset, jpgSize);

        return bmp;
    }

    @Override
    public String getTempFileName(int nWidth, int nHeight, int effectID) {
        Log.d(LOG_TAG, "[getTempFileName] " + "width == " + nWidth + ", height == " + nHeight + ", effectId == " + effectID);
        String strPath = mPath;
        // Path separators become '%' so the whole path fits in one file name; for example frame 3
        // of /a/b with effect 2 at 320 by 240 gives %a%b#3$2$320$240.
        strPath = strPath.replace(File.separatorChar, '%') + "#" + mIndex + "$" + effectID + "$" + nWidth + "$" + nHeight;

        Log.d(LOG_TAG, "[getTempFileName] " + strPath);
        return strPath;
    }

    private Bitmap decodeNativeBitmap(String sFile, int nWidth, int nHeight, int degree, long offset, int length) {
        Log.d(LOG_TAG, "[decodeNativeBitmap]");
        // A zero handle means the decoder could not start, and null is returned; every later call
        // uses this handle.
        int native_handle = ImageLib.sInstance().decodeBegin();

        if (native_handle == 0) {
            return null;
        }

        int nBitmapWidth = nWidth;
        int nBitmapHeight = nHeight;
        ImageLib.sInstance().setDegree(native_handle, degree);
        ImageLib.sInstance().setPreferSize(native_handle, nBitmapWidth, nBitmapHeight);

        /*
         * set decoded format: 1196444250 is the ZJPG magic code
         */
        ImageLib.sInstance().setDecodedImageBufferRegionInFile(native_handle, (int) offset, length, 1196444250);
        ImageLib.sInstance().loadFromFilePath(native_handle, sFile);

        // 32-bit color depth, matching the ARGB_8888 bitmap handed to decodeEnd.
        ImageLib.sInstance().setBitmapColorDepth(native_handle, 32);

        // iterate until the decoder reports a non-zero result
        while (ImageLib.sInstance().decodeIterate(native_handle, 2000L) == 0) {
        }

        // Created at the requested size, the same width and height given as the preferred size
        // above; decodeEnd is handed this bitmap to receive the pixels.
        Bitmap imageLibBmp = Bitmap.createBitmap(nBitmapWidth, nBitmapHeight, Bitmap.Config.ARGB_8888);

        ImageLib.sInstance().decodeEnd(native_handle, imageLibBmp);

        return imageLibBmp;
    }

    @Override
    protected int[] getSrcImageSize(Context context) {
        // Returns {width, height} of the indexed image; inJustDecodeBounds makes BitmapFactory
        // read only the header, so no pixel memory is allocated.
        int[] size = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        HtcZoeExtractor dataRetriever = new HtcZoeExtractor();
        // Unlike getBitmapFromOriginalFile, a setDataSource failure here is only logged and the
        // code goes on.
        try {
            dataRetriever.setDataSource(mPath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final InputStream in = dataRetriever.extractHtcDataByIndex("ZJPG", mIndex);

        BitmapFactory.decodeStream(in, null, options);

        try {
            in.close();
        } catch (Exception e) {
            Log.d(LOG_TAG, "in.close() fail e = " + e.getMessage());
        }

        // If BitmapFactory cannot read the header, outWidth and outHeight are left at -1, and
        // those values are returned.
        size[0] = options.outWidth;
        size[1] = options.outHeight;
        return size;
    }
}
