/*
 * Runs one ImageLib decode per request and leaves only the choice of image source to subclasses.
 * decodeBitmap opens a handle and configures it from the request's size, orientation and EXIF
 * flag. It then calls the subclass's decodeSetUp to attach the source, and on success ends the
 * decode into a freshly created bitmap and calls decodeTearDown. A zero handle or a failed set-up
 * yields null. The ImageLib version check runs once, at class initialisation, and its result is
 * only logged here.
 */
package com.htc.album.mapview.locationtab.decoder;

import android.graphics.Bitmap;

import com.htc.album.imagelib.ImageLib;
import com.htc.album.mapview.locationtab.DecodeBitmap;
import com.htc.album.mapview.locationtab.DecodePhotoInfo;
import com.htc.album.mapview.util.Logger;

abstract class ImageLibDecoder implements BitmapGetter {
    private  static final String TAG = ImageLibDecoder.class.getSimpleName();

    /**
     * Holds the ImageLib.CheckVersion result, which is logged as no support for -1, full support
     * for 0, and partial support for any other value.
     */
    static int ImageLibCheckResult = -1;
    static {
        ImageLibCheckResult = ImageLib.CheckVersion();
        Logger.logD(TAG, "ImageLibCheckResult:" + ImageLibCheckResult);
        if (ImageLibCheckResult == -1) {
            Logger.logD(TAG, "Not support for ImageLib");
        } else if (ImageLibCheckResult == 0) {
            Logger.logD(TAG, "Full support for ImageLib");
        } else {
            Logger.logD(TAG, "Partially support for ImageLib");
        }
    }

    @Override
    public final DecodeBitmap decodeBitmap(DecodePhotoInfo decodePhotoInfo) {
        DecodeBitmap bitmap = null;
        int handle = prepareHandleForDecoding(decodePhotoInfo);
        if (handle != 0) {
            // A failed set-up still passes the handle to decodeEnd, with no bitmap, and skips
            // decodeTearDown. On success, the loop below repeats decodeIterate until it returns a
            // nonzero value.
            boolean isSetupDecoding = decodeSetUp(handle, decodePhotoInfo);
            if (!isSetupDecoding) {
                Logger.logD(TAG, "fail");
                ImageLib.sInstance().decodeEnd(handle, null);
            } else {
                while (ImageLib.sInstance().decodeIterate(handle, 2000L) == 0);
                bitmap = decodeEnd(handle, decodePhotoInfo);
                decodeTearDown();
            }
        }
        return bitmap;
    }

    private int prepareHandleForDecoding(DecodePhotoInfo decodePhotoInfo) {
        int handle = ImageLib.sInstance().decodeBegin();
        if (handle != 0) {
            ImageLib.sInstance().setPreferSize(handle, decodePhotoInfo.getDesiredWidth(), decodePhotoInfo.getDesiredHeight());
            ImageLib.sInstance().setScaleType(handle, 2);
            ImageLib.sInstance().setBitmapColorDepth(handle, 16);
            ImageLib.sInstance().setDegree(handle, decodePhotoInfo.getOrientation());
            Logger.logD(TAG, "is exif decode request: " + decodePhotoInfo.isRequestExif());
            if (decodePhotoInfo.isRequestExif()) {
                ImageLib.sInstance().setLoadFromExifFirst(handle, true);
            }
        }
        return handle;
    }

    abstract boolean decodeSetUp(int handle, DecodePhotoInfo decodePhotoInfo);

    private DecodeBitmap decodeEnd(int handle, DecodePhotoInfo decodePhotoInfo) {
        boolean isExif = ImageLib.sInstance().isLoadFromExif(handle);
        Logger.logD(TAG, "is exif decode: " + isExif);
        // The target has exactly the requested size in RGB_565, so a 320x240 request gives a
        // 320x240 bitmap, which is then passed to ImageLib's decodeEnd.
        Bitmap bitmap = Bitmap.createBitmap(decodePhotoInfo.getDesiredWidth(), decodePhotoInfo.getDesiredHeight(), Bitmap.Config.RGB_565);
        ImageLib.sInstance().decodeEnd(handle, bitmap);
        return bitmap == null ? null :DecodeBitmap.create(bitmap, isExif);
    }

    void decodeTearDown() { }
}
