/*
 * Wraps one image source (a content Uri, a file path, or a temporary file path) and decodes it
 * into bitmaps or into an ImageBuffer, applying EXIF rotation. When a temp path is set it
 * overrides the source: getUri returns null, getFilePath returns the temp path and getDegree
 * returns the unset marker, and the decoding methods below read the source through those getters.
 * The size is read once from the stream header and cached, then can be scaled down to a limit.
 * Decoding uses ImageLib when the path is readable and BitmapFactory on the stream otherwise.
 * Subclasses change the stream, the decode region or the whole decode through the protected hooks.
 */
package com.htc.photoenhancer.imagefile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.htc.album.imagelib.ImageLib;
import com.htc.photoenhancer.ExifUtil;
import com.htc.photoenhancer.ImageBufferController;
import com.htc.photoenhancer.ImageBufferController.ImageBuffer;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.utility.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ImageFile {
    private static final String TAG = "ImageFile";

    /**
     * Called by load after a successful decode with the final buffer size. Width and height are
     * swapped when the EXIF rotation is 90 or 270 degrees.
     */
    public interface OnLoadCallback {
        void onLoadCompleted(int newWidth, int newHeight);
    }

    private Context mContext;
    private Uri mUri;
    private String mFilePath;
    private String mTempFilePath;
    private String mMimeType;
    /**
     * Integer.MIN_VALUE marks an unknown rotation. The constructor resolves it from EXIF, and
     * getDegree also returns it while a temp file is in use.
     */
    private int mDegree = Integer.MIN_VALUE;

    /**
     * Keeps only the application context, so a long-lived instance does not keep the caller's
     * Activity alive.
     */
    public ImageFile(final Context context, final Uri uri, final String filePath, final String tempFilePath, final String mimeType, final int degree) {
        mContext = context.getApplicationContext();
        mUri = uri;
        mFilePath = filePath;
        mTempFilePath = tempFilePath;
        mMimeType = mimeType;
        // Must run after the paths are assigned, because resolving an unset degree calls exists()
        // and getFilePath().
        setDegree(degree);
    }

    public ImageFile(final Context context, final Uri uri, final String filePath, final String mimeType, final int degree) {
        this(context, uri, filePath, null, mimeType, degree);
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * A temp file hides the Uri, so getInputStream falls back to opening the temp path as a file.
     */
    public Uri getUri() {
        return TextUtils.isEmpty(mTempFilePath) ? mUri : null;
    }

    public String getFilePath() {
        return TextUtils.isEmpty(mTempFilePath) ? mFilePath : mTempFilePath;
    }

    public String getMimeType() {
        return mMimeType;
    }

    private static String getMimeTypeFromFileExtension(String path) {
        String mime = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mime = mimeTypeMap.getMimeTypeFromExtension(extension);
        }
        Log.d(TAG, "[getMimeTypeFromFileExtension] mime = " + mime);
        return mime;
    }

    /**
     * Integer.MIN_VALUE reads the rotation from the EXIF of the current path, or uses 0 when no
     * file exists there. Any other value is stored as is, including values outside 0 to 359.
     */
    public void setDegree(int degree) {
        if (degree == Integer.MIN_VALUE) {
            // if degree is not set, retrieve from EXIF
            degree = exists() ? ExifUtil.getRotatedDegree(getFilePath()) : 0;
        }
        mDegree = degree;
    }

    /**
     * Returns the unset marker while a temp file is used, so the ImageLib paths that compare
     * against Integer.MIN_VALUE skip setting a degree.
     */
    public int getDegree() {
        return TextUtils.isEmpty(mTempFilePath) ? mDegree : Integer.MIN_VALUE;
    }

    /**
     * Cached sizes. The limited size is valid only for the mLimitedMaxDimension it was computed
     * with.
     */
    private int[] mOriginalDimensions = null;
    private int[] mLimitedDimensions = null;
    private int mLimitedMaxDimension = 0;

    /**
     * Decodes only the header (inJustDecodeBounds), so no pixels are allocated, then rounds both
     * sides down to even. The result is cached, including {0, 0} when no stream opens. A header
     * BitmapFactory cannot parse reports -1, which makeEven turns into -2. The cached array itself
     * is returned, so callers must not modify it.
     */
    public int[] getOriginalDimensions() {
        if (null != mOriginalDimensions) {
            return mOriginalDimensions;
        }

        int[] wh = { 0, 0 };
        mOriginalDimensions = wh;
        InputStream in = getInputStream();
        if (in != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (in != null) {
                BitmapFactory.decodeStream(in, null, options);
                wh[0] = options.outWidth;
                wh[1] = options.outHeight;
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        mOriginalDimensions = makeEven(wh);
        return mOriginalDimensions;
    }

    /**
     * Opens the Uri through the ContentResolver when there is one (no temp file), otherwise the
     * path as a plain file. Returns null when neither is set or the file is not found. The caller
     * must close the returned stream.
     */
    protected InputStream getInputStream() {
        InputStream in = null;
        try {
            if (getUri() != null) {
                ContentResolver cr = mContext.getContentResolver();
                in = cr.openInputStream(getUri());
            } else if (getFilePath() != null) {
                in = new FileInputStream(getFilePath());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return in;
    }

    /**
     * Hook called right after decodeBegin in both ImageLib decodes. The base class sets nothing;
     * subclasses use it to point the decoder at part of the file.
     */
    protected void setExtraImageLibParameters(ImageLib imageLib, int handle) {}

    /**
     * Rounds the first two entries down to even in place and returns the same array, e.g. {4033,
     * 3025} becomes {4032, 3024}. Negative odd values move away from zero: -1 becomes -2. Null or
     * fewer than two entries gives null.
     */
    protected int[] makeEven(int[] dimension) {
        int[] newDim;
        if (dimension == null) {
            newDim = null;
        } else if (dimension.length < 2) {
            newDim = null;
        } else {
            dimension[0] = (dimension[0] & 1) == 1 ? dimension[0] - 1 : dimension[0];
            dimension[1] = (dimension[1] & 1) == 1 ? dimension[1] - 1 : dimension[1];
            newDim = dimension;
        }
        return newDim;
    }

    /**
     * Default largest allowed width or height for getLimitedDimensions().
     */
    private static final int limitImageSize = 4096;

    public int[] getLimitedDimensions() {
        return getLimitedDimensions(limitImageSize);
    }

    //return the dimension of image size needed to protect memory allocation
    public int[] getLimitedDimensions(int max_dimension) {
        // Reuses the cache only when it was computed for the same limit.
        if (null != mLimitedDimensions && mLimitedMaxDimension == max_dimension) {
            return mLimitedDimensions;
        }

        mLimitedMaxDimension = max_dimension;
        // Starts as the cached original array itself, so when the image fits, that same array is
        // returned.
        mLimitedDimensions = getOriginalDimensions();
        // The test is strictly greater: 6000x4000 against 4096 is over the limit, while 4096x2000
        // is not.
        boolean overlimit = mLimitedDimensions[0] > max_dimension || mLimitedDimensions[1] > max_dimension;
        if (overlimit) {
            // If PEUtils.countScaleSize returns null, the original size is kept.
            int[] tmpdim = PEUtils.countScaleSize(mLimitedDimensions[0], mLimitedDimensions[1], max_dimension);
            if (null != tmpdim) {
                mLimitedDimensions = tmpdim;
                mLimitedDimensions = makeEven(mLimitedDimensions);
            }
        }
        return mLimitedDimensions;
    }

    /**
     * Chooses a decode size for the device screen, then decodes with createBitmap. Returns null
     * when the size read from the header is negative.
     */
    public Bitmap createScreenSizeBitmap(final Context context) {
        Point screenSize = PEUtils.getRealScreenSize(context);
        int[] dimension = getOriginalDimensions();
        int width;
        int height;
        // Negative sides come from a header that could not be decoded (see getOriginalDimensions).
        if (dimension[0] >= 0 && dimension[1] >= 0) {
            float aspectRatio = (float) dimension[0] / (float) dimension[1];
            int[] realsz = { 0, 0 };
            // Compares pixel counts, not sides. For example, 4000x3000 against a 1080x2340 screen
            // gives 12000000 >= 2527200, so the full size goes to the fit step. Smaller images are
            // divided by the preview shrink ratio first.
            if (dimension[0] * dimension[1] >= screenSize.x * screenSize.y) {
                realsz[0] = dimension[0];
                realsz[1] = dimension[1];
            } else {
                float shrinkRatio = ImageBufferController.calcShrinkRatioForPreview(dimension[0], dimension[1], screenSize.x, screenSize.y);
                realsz[0] = (int) (dimension[0] / shrinkRatio);
                realsz[1] = (int) (dimension[1] / shrinkRatio);
                realsz = makeEven(realsz); // make even
            }
            // Fits the chosen size into the screen using the aspect ratio of the original size,
            // not of the rounded size.
            dimension = ImageUtil.calculateImageFitTargetSize(realsz[0], realsz[1], screenSize.x, screenSize.y, aspectRatio);
            width = dimension[0];
            height = dimension[1];
        } else {
            Log.w(TAG, "incorrect width: " + dimension[0] + ", height: " + dimension[1]);
            return null;
        }

        return createBitmap(width, height);
    }

    /**
     * Decodes to a bitmap near width x height and returns null on any failure. Without a readable
     * path, BitmapFactory decodes the whole stream, the result is stretched to exactly width x
     * height, then rotated. With a readable path, ImageLib decodes with the rotation applied
     * during decode.
     */
    public Bitmap createBitmap(int width, int height) {
        Bitmap result = null;
        if (TextUtils.isEmpty(getFilePath()) || (!new File(getFilePath()).canRead())) {
            InputStream in = getInputStream();
            if (in != null) { // if file path is empty or unreadable, decode by BitmapFactory
                Bitmap temp = BitmapFactory.decodeStream(in);
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (temp != null) {
                    if (temp.getWidth() != width || temp.getHeight() != height) {
                        // Stretches to the exact requested size without keeping the aspect ratio.
                        temp = Bitmap.createScaledBitmap(temp, width, height, true);
                    }
                    if (mApplyExifRotation) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(getDegree());
                        temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
                    }
                    result = temp;
                }
            }
        } else {// if file path is readable, use imagelib lib to decode
            // A handle of 0 means ImageLib could not start a decode session.
            int nHandle = ImageLib.sInstance().decodeBegin();
            if (nHandle == 0) {
                return result;
            }
            setExtraImageLibParameters(ImageLib.sInstance(), nHandle);
            if (mApplyExifRotation) {
                if (getDegree() != Integer.MIN_VALUE) {
                    // Maps the requested box through the rotation to get the rotated output size,
                    // e.g. 400x300 at 90 degrees gives 300x400. That size is requested from
                    // ImageLib and allocated below.
                    RectF rRect = new RectF(0, 0, width, height);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(getDegree());
                    matrix.mapRect(rRect);
                    width = (int) rRect.width();
                    height = (int) rRect.height();
                    ImageLib.sInstance().setDegree(nHandle, getDegree());
                }
            }
            ImageLib.sInstance().setPreferSize(nHandle, width, height);
            // A non-zero return is an error code.
            int error = ImageLib.sInstance().loadFromFilePath(nHandle, getFilePath());
            if (0 != error) {
                Log.d(TAG, "loadFromFilePath Fail error:" + error);
                return result;
            }
            // 32-bit depth matches the ARGB_8888 bitmap allocated below.
            ImageLib.sInstance().setBitmapColorDepth(nHandle, 32);

            // The whole decode runs synchronously on the calling thread, step by step, until
            // decodeIterate returns non-zero.
            while (ImageLib.sInstance().decodeIterate(nHandle, 2000) == 0) {
            }

            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Hands the allocated bitmap to decodeEnd, which receives the decoded pixels for this
            // handle.
            ImageLib.sInstance().decodeEnd(nHandle, result);
        }
        return result;
    }

    /**
     * Decodes into the buffer, and only on success fixes the buffer size for rotation and notifies
     * the callback. The method is final, so subclasses override loadInternal and the callback step
     * still runs.
     */
    public final boolean load(final int newWidth, final int newHeight, ImageBuffer buffer, OnLoadCallback callback) {
        boolean res = loadInternal(newWidth, newHeight, buffer);
        if (res) {
            checkDimension(newWidth, newHeight, buffer, callback);
        }
        return res;
    }

    /**
     * Fills the buffer with the image decoded at newWidth x newHeight, returning false for a null
     * buffer or any failure. Without a readable path it reuses createBitmap and copies the bitmap
     * in. With one, ImageLib decodes into a native byte buffer.
     */
    protected boolean loadInternal(final int newWidth, final int newHeight, ImageBuffer buffer) {
        boolean res = false;
        int newW = newWidth;
        int newH = newHeight;
        if (buffer != null) {
            if (TextUtils.isEmpty(getFilePath()) || (!new File(getFilePath()).canRead())) {
                Bitmap bmp = createBitmap(newWidth, newHeight);
                if (bmp == null) {
                    return false;
                }
                buffer.copyToInputBuffer(bmp);
            } else {
                int nHandle = ImageLib.sInstance().decodeBegin();
                if (nHandle == 0) {
                    Log.d(TAG, "decodeBegin error: " + nHandle);
                    return res;
                }
                setExtraImageLibParameters(ImageLib.sInstance(), nHandle);
                if (mApplyExifRotation) {
                    if (getDegree() != Integer.MIN_VALUE) {
                        ImageLib.sInstance().setDegree(nHandle, getDegree());
                    }
                    // ImageLib is asked for the pre-rotation size, so 90 or 270 degrees swaps the
                    // target, e.g. 1920x1080 becomes 1080x1920. checkDimension makes the same swap
                    // on the buffer after the load.
                    if (isSwapDimensionNeeded()) {
                        newW = newHeight;
                        newH = newWidth;
                    }
                }
                ImageLib.sInstance().setPreferSize(nHandle, newW, newH);
                ImageLib.sInstance().setScaleType(nHandle, 2);
                ImageLib.sInstance().setUseNativeBitmap(nHandle);
                ImageLib.sInstance().setBitmapColorDepth(nHandle, 32);
                int error = ImageLib.sInstance().loadFromFilePath(nHandle, getFilePath());
                if (0 == error) {
                    while (ImageLib.sInstance().decodeIterate(nHandle, 2000) == 0) {
                    }
                    // The native buffer goes to putToInputBuffer before freeByteBuffer releases
                    // it, so these two calls must stay in this order.
                    ByteBuffer bb = ImageLib.sInstance().decodeEndForByteBuffer(nHandle);
                    if (bb != null) {
                        buffer.putToInputBuffer(bb);
                        ImageLib.sInstance().freeByteBuffer(bb);
                    } else {
                        Log.d(TAG, "decodeEndForByteBuffer result is null");
                        return res;
                    }
                } else {
                    Log.d(TAG, "loadFromFilePath Fail error:" + error);
                    return res;
                }
            }
            res = true;
        }
        return res;
    }

    /**
     * False when there is no path. A Uri-only image with no resolved path counts as missing, which
     * also makes an unset degree default to 0.
     */
    public boolean exists() {
        if (getFilePath() == null)
            return false;
        File file = new File(getFilePath());
        return file.exists();
    }

    /**
     * File.lastModified returns 0 when the file does not exist.
     */
    public long getLastModifiedTime() {
        File file = new File(getFilePath());
        long lm = file.lastModified();
        Log.d(TAG, "[getLastModified] lastModified = " + lm);
        return lm;
    }

    /**
     * Resolves a Uri into {file path, MIME type}, either of which may be null. Returns null only
     * when context or uri is null. A Uri with no scheme is taken as a raw path, and a file Uri
     * gives its path and an extension-based MIME type. Any other scheme is queried through the
     * ContentResolver for the MediaStore DATA and MIME_TYPE columns.
     */
    public static String[] getImageInfo(final Context context, final Uri uri) {
        String file_path = null;
        String mimeType = null;

        String[] retInfo = null;
        if (null == context) {
            Log.w(TAG, "context is null");
        } else if (null == uri) {
            Log.w(TAG, "uri is null");
        } else {
            String scheme = uri.getScheme();
            if (scheme == null) {
                file_path = uri.toString();
                Log.d(TAG, "getFilePath, scheme is null. URI = " + uri + ", filePath = " + file_path);
            } else if ("file".equalsIgnoreCase(scheme)) {
                file_path = uri.getPath();
                mimeType = getMimeTypeFromFileExtension(uri.toString());
                Log.d(TAG, "getFilePath, scheme is File. URI = " + uri + ", filePath = " + file_path);
            } else {
                String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };
                Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null) {
                    // Only the first row is read; an empty result leaves both entries null.
                    if (cursor.moveToFirst()) {
                        file_path = cursor.getString(0);
                        mimeType = cursor.getString(1);
                    }
                    cursor.close();
                }
                Log.d(TAG, "URI = " + uri + ", filePath = " + file_path);
            }
            retInfo = new String[] { file_path, mimeType };
        }
        return retInfo;
    }

    /**
     * Copies EXIF from this file to dstPath with the new result size. When getDegree is not 0, it
     * also calls modifiedExifOrientationData on the copy.
     */
    public void copyExif(final String dstPath, final int resultW, final int resultH) {
        ExifUtil.modifiedExifData(getFilePath(), dstPath, resultW, resultH);

        if (getDegree() != 0) {
            ExifUtil.modifiedExifOrientationData(dstPath);
        }
    }

    public void resetOrientationData() {
        if (getDegree() != 0) {
            ExifUtil.modifiedExifOrientationData(getFilePath());
        }
    }

    /**
     * A negative value means not computed yet. The first call caches width / height of the
     * even-rounded original size, e.g. 4032x3024 gives about 1.333.
     */
    private float mAspectRatio = -1.0f;

    public float getAspectRatio() {
        if (mAspectRatio < 0) {
            int[] dimension = getOriginalDimensions();
            mAspectRatio = (float) dimension[0] / (float) dimension[1];
        }
        return mAspectRatio;
    }

    /**
     * With a 90 or 270 degree rotation, records the swapped size on the buffer and reports it;
     * otherwise reports the requested size unchanged.
     */
    protected void checkDimension(final int newWidth, final int newHeight, ImageBuffer buffer, OnLoadCallback callback) {
        int dstW = newWidth;
        int dstH = newHeight;
        if (mApplyExifRotation && isSwapDimensionNeeded()) {
            dstW = newHeight;
            dstH = newWidth;
            buffer.setDimensions(dstW, dstH);
        }
        if (callback != null) {
            callback.onLoadCompleted(dstW, dstH);
        }
    }

    /**
     * Uses the remainder, so 450 counts as 90, while -90 gives -90 and does not swap.
     * Integer.MIN_VALUE % 360 is -128, so the unset marker never swaps.
     */
    private boolean isSwapDimensionNeeded() {
        int mod = getDegree() % 360;
        return mod == 90 || mod == 270;
    }

    /**
     * Guards every EXIF rotation step in createBitmap, the ImageLib branch of loadInternal, and
     * checkDimension.
     */
    private boolean mApplyExifRotation = true;
}
