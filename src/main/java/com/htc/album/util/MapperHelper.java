/*
 * Builds the bitmaps the album views draw: gray filler bitmaps, mirrored fading reflections,
 * scaled and center-cropped square thumbnails, and thumbnail cache file paths. miniThumbBitmap is
 * the main path: it reads an image's dimensions, prefers the EXIF thumbnail and otherwise decodes
 * with a sample size from countGridSampleValue, then rotates, crops and resizes to a targetSize
 * square, drawing a failure icon on gray when decoding fails. addReflection, resize and
 * CropForExtraWidth recycle the bitmap passed in once they have made another one (resize also when
 * it returns null), so callers must use only the returned bitmap. removeCacheFiles rebuilds names
 * through generateCacheFileName, so both depend on the same naming.
 */
package com.htc.album.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.htc.album.DeviceStorageManager;
import com.htc.album.ImageManager;
import com.htc.album.LayoutConstants;
import com.htc.album.R;
import com.htc.album.onlineAlbum.OnlineAlbumHelper;
import com.htc.util.media.ImageUtil;

import java.io.File;

/**
 * Bitmap helpers for the album views.
 */
public class MapperHelper {

    /**
     * Rows of plain background between the image and its reflection; miniThumbBitmap also uses it
     * to lift the failure icon by one pixel.
     */
    private static final int reflectionGap = 1;
    private static final int reflection = LayoutConstants.HEIGHT_REFLECTION;
    private static final float startAlpha = LayoutConstants.START_ALPHA_REFLECTION;
    /**
     * Alpha lost per reflection row, so the fade falls linearly toward zero; for example a start
     * alpha of 120 over 40 rows gives 120, 117, and so on down to 3 on the last row.
     */
    private static final float offset = startAlpha / reflection;
    private static final String TAG = "MapperHelper";

    /**
     * Returns a new bitmap with the source on top, a gap, then the source's bottom rows mirrored
     * and fading below it. The output is RGB_565 with no alpha channel, so the fading rows blend
     * into bkgColor as they are drawn. The source must be at least the reflection height tall, or
     * getPixels rejects the negative start row; a null source returns null.
     */
    public static synchronized Bitmap addReflection(Bitmap srcBitmap, int bkgColor) {
        if (srcBitmap == null)
            return null;
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();
        Bitmap outBitmap = Bitmap.createBitmap(w,
                reflection + h + reflectionGap, Config.RGB_565);

        Canvas canvas = new Canvas(outBitmap);
        canvas.drawColor(bkgColor);
        Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(srcBitmap, 0, 0, defaultPaint);

        // get reflection image data
        int[] original = new int[w * reflection];
        // Copies only the bottom reflection rows of the source, at stride w.
        srcBitmap.getPixels(original, 0, w, 0, h - reflection, w, reflection);

        // set alpha value of reflection
        int[] refl = new int[w * reflection];
        // Row i of the reflection takes source row reflection-i-1, so the first reflection row
        // repeats the image's last row and the copy reads upward; alpha drops by offset each row
        // and is truncated to int.
        for (int i = 0; i < reflection; ++i) {
            int alpha = (int) (startAlpha - offset * i);
            for (int j = 0; j < w; ++j) {
                int srcpix = original[(reflection - i - 1) * w + j];
                refl[i * w + j] = Color
                        .argb(alpha, Color.red(srcpix), Color.green(srcpix),
                                Color.blue(srcpix));
            }
        }

        // draw reflection
        Bitmap recBmp = Bitmap.createBitmap(refl, w, reflection, Config.ARGB_8888);
        canvas.drawBitmap(recBmp, 0, h + reflectionGap, new Paint(
                Paint.ANTI_ALIAS_FLAG));

        // Frees both the caller's source and the temporary reflection; only outBitmap remains
        // valid.
        srcBitmap.recycle();
        recBmp.recycle();

        return outBitmap;
    }

    /**
     * Makes a gray filler bitmap sized like the real thumbnail for the layout flag: flags 20 and
     * 30 get filmstrip-height bitmaps with room for a reflection, 10 and 25 get a grid-height
     * square, and any other flag, or a null image for 20 and 30, gives null.
     */
    public static Bitmap getDefaultBitmap(ImageManager.IImage image, int pos, Context mContext,
            int mLayoutFlag, boolean isLoading) {
        Bitmap bmp = null;
        switch (mLayoutFlag) {
        case 20:
        case 30:
            int[] size;
            int color = Color.rgb(191, 191, 191);
            if (image == null) {
                return null;
            }
            // DRM files and files whose MIME type is missing or not an image are not decoded; they
            // get a fixed width, and the whole bitmap, reflection area included, is painted gray.
            if (image.isDrm() || image.getMimeType() == null || !image.getMimeType().contains("image")) {
                // fixed-size placeholder for DRM and non-image files
                size = new int[] {
                        LayoutConstants.WIDTH_VIDEO,
                        LayoutConstants.HEIGHT_FILMSTRIP + reflectionGap + reflection };
                bmp = Bitmap.createBitmap(size[0], size[1], Config.ARGB_4444);
                Canvas c = new Canvas(bmp);
                Paint p = new Paint();
                p.setColor(color);
                c.drawRect(0, 0, size[0], size[1], p);
                break;
            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A bounds-only decode reads width and height without allocating pixels;
                // countNewSize then scales the width to keep the aspect ratio at filmstrip height.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(image.getDataPath(), opts);
                size = countNewSize(opts.outWidth, opts.outHeight, LayoutConstants.HEIGHT_FILMSTRIP);
            }
            // The extra gap and reflection rows are not painted, so they stay transparent in the
            // ARGB_4444 bitmap and only the image area is gray.
            bmp = Bitmap.createBitmap(size[0], size[1] + reflectionGap
                    + reflection, Config.ARGB_4444);
            Canvas c = new Canvas(bmp);
            Paint p = new Paint();
            p.setColor(color);
            c.drawRect(0, 0, size[0], size[1], p);
            break;
        case 10:
        case 25:
            int color1 = Color.rgb(191, 191, 191);
            int newSize[] = new int[] { LayoutConstants.HEIGHT_GRID,
                    LayoutConstants.HEIGHT_GRID };
            bmp = Bitmap.createBitmap(newSize[0], newSize[1], Config.ARGB_4444);
            bmp.eraseColor(color1);
            break;

        default:
            break;
        }
        return bmp;
    }

    /**
     * Scales source to exactly newWidth by newHeight with a filtered matrix, retrying after
     * OutOfMemoryError for up to four attempts and returning null if all fail; for example 200x100
     * to 100x100 scales x by 0.5 and y by 1.0. The source is recycled unless createBitmap returned
     * that same object.
     */
    public static Bitmap resize(Bitmap source, int newWidth, int newHeight) {
        if (source != null) {
            Matrix matrix = new Matrix();
            int originalWidth = source.getWidth();
            int orginalHeight = source.getHeight();
            matrix.postScale((float) newWidth / (float) originalWidth,
                    (float) newHeight / (float) orginalHeight);
            Bitmap output = null;
            int count = 0;
            do {
                count++;
                try {
                    output = Bitmap.createBitmap(source, 0, 0, originalWidth,
                            orginalHeight, matrix, true);
                } catch (OutOfMemoryError e) {
                }
            } while (output == null && count  <= 3);
            if (!source.equals(output)) {
                source.recycle();
            }
            return output;
        } else {
            return null;
        }
    }
    
    /**
     * Returns {width, maxHeight} with width scaled to keep the aspect ratio by integer division:
     * 4000x3000 at maxHeight 90 gives 4000*90/3000 = 120, so {120, 90}. A zero height or a result
     * of zero or less gives width 1, so the width is never below 1.
     */
    public static int[] countNewSize(int width, int height, int maxHeight){
        int[] ans = new int[2];
        ans[0] = 1;// in case of error
        if (height != 0)
            ans[0] = width * maxHeight / height;
        if (ans[0] <= 0)
            ans[0] = 1;

        ans[1] = maxHeight;
        return ans;
    }

    /**
     * generate cache file name
     *
     * @param source the image
     * @param viewMode the view mode
     * @param layoutHeight the layout height
     * @return cache file name
     */
    public static String generateCacheFileName(ImageManager.IImage source, int viewMode, int layoutHeight) {

        // find cache file
        String prefix = DeviceStorageManager.getExternalStorageThumbnailPath();

        // Files on phone storage use the phone thumbnail directory; all others keep the external
        // one.
        String dataPath = source.getDataPath();
        if (DeviceStorageManager.isFileOnPhoneStorage(dataPath)) {
            prefix = DeviceStorageManager.getPhoneStorageThumbnailPath();
        }

        // The image id plus a hash of path, layout height and modification date means an edited
        // file, or one shown at another height, maps to a new name, so an outdated cache file is
        // not picked up.
        String fileName = "/(" + source.fullSizeImageId() + ")"
                + (source.getDataPath() + "_user_for_ALBUM" + layoutHeight + source.getDateModified())
                        .hashCode();

        int degreesRotate = 0;
        if (source instanceof ImageManager.Image) {
            degreesRotate = ((ImageManager.Image) source).getDegreesRotated();
        }
        // The postfix adds file size, both layout heights, view mode and rotation, so changing any
        // of them also yields a new name.
        String postfix = "-s=" + source.getSize() +
                "-fH=" + LayoutConstants.HEIGHT_FILMSTRIP +
                "-gH=" + LayoutConstants.HEIGHT_GRID +
                "-mode="+ viewMode+ 
                "-AG=" + degreesRotate;

        return prefix + fileName + postfix;

    }
    
    public static Bitmap miniThumbBitmap(Context mContext, Object caller, String path, int targetSize, 
            boolean isVideo, ImageManager.IImage source) {
        // Passes useCache as true; only the video loader reads it.
        return miniThumbBitmap(mContext, caller, path, targetSize, isVideo, source, true);
    }
    
	/**
	 * Returns a targetSize square thumbnail for path. Videos come back from OnlineAlbumHelper as
	 * they are; images go through a size check, EXIF thumbnail or sampled decode, rotation, crop
	 * and resize. On a decode failure the source is marked corrupted and a gray square with the
	 * failure icon centered is returned instead.
	 */
	public static Bitmap miniThumbBitmap(Context mContext, Object caller, String path, int targetSize, 
			boolean isVideo, ImageManager.IImage source, boolean useCache) {
        Bitmap newBmp = null;
        Bitmap bmp = null;
        String filePath = path;
        if (isVideo) {
            bmp = OnlineAlbumHelper.loadSquareBitmapFromVideoFile(filePath,
                    OnlineAlbumHelper.getCachePath(mContext), targetSize, useCache);
            if (bmp == null) {
                if (source != null) {
                    source.fileCorrupted();
                }

                Bitmap fail = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.photo_fail_gridview);
                //draw a failed photo in center.
                newBmp = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
                newBmp.eraseColor(Color.rgb(191, 191, 191));
                Canvas c = new Canvas(newBmp);
                final int resolution = LayoutConstants.getResolution();
                // With targetSize 100 and a 40-pixel icon, x is 30 and y is 30 - 1 = 29, or 18
                // when the extra 11-pixel lift applies.
                int xOffset = (targetSize - fail.getWidth()) / 2;
                // shift the icon up for resolutions 0 and 3
                int yOffset = (targetSize - fail.getHeight()) / 2 - reflectionGap
                    -((resolution == 3 || resolution == 0) ? 11 : 0);
                Log.d(TAG, "draw photo_fail_gridview at (x,y)=(" + xOffset + ", " + yOffset + ")");
                c.drawBitmap(fail, xOffset, yOffset, new Paint(Paint.ANTI_ALIAS_FLAG));
                fail.recycle();
                Log.e(TAG, "Video decode didn't succeed for path = " + filePath);
                return newBmp;
            }
        } else {
            // decide the size of the new bitmap
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            //read image size
            int[] originalSize = ImageUtil.getOriginalSize(filePath);
            // A width or height below 1 means the dimensions could not be read, so the file is
            // treated as corrupt before any decode is tried.
            if (originalSize[0] < 1 || originalSize[1] < 1){
                if (source != null) {
                    source.fileCorrupted();
                }
                Bitmap fail = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.photo_fail_gridview);
                //draw a failed photo in center.
                newBmp = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
                newBmp.eraseColor(Color.rgb(191, 191, 191));
                Canvas c = new Canvas(newBmp);
                int xOffset = (targetSize - fail.getWidth()) / 2;
                int yOffset = (targetSize - fail.getHeight()) / 2 - reflectionGap;
                c.drawBitmap(fail, xOffset, yOffset, new Paint(Paint.ANTI_ALIAS_FLAG));
                fail.recycle();
                Log.e(TAG, "Image decode didn't succeed for path = " + filePath);
                return newBmp;
            }
            //Calculate new size for thumbnail bitmap
            int[] newSize = OnlineAlbumHelper.countNewSize(originalSize[0], originalSize[1], targetSize, targetSize);
            // With no size from OnlineAlbumHelper, the fallback is a square of the shorter side,
            // e.g. 3000x2000 becomes 2000x2000.
            if (newSize == null) {
                if(originalSize[0] > originalSize[1]){
                    newSize = new int[] { originalSize[1], originalSize[1] };
                }
                else{
                    newSize = new int[] { originalSize[0], originalSize[0] };
                }
            }

            // try decode from thumbnail
            byte thumData[] = ExifUtil.getExifThumbnail(filePath);
            // The embedded EXIF thumbnail is tried first so the full image need not be decoded;
            // the sampled full decode runs only when there is no thumbnail or it fails to decode.
            if (thumData != null) {
                bmp = BitmapFactory.decodeByteArray(thumData, 0, thumData.length);
            }
            if (bmp == null) {
                opt.inSampleSize = countGridSampleValue(originalSize[0], originalSize[1],
                        newSize[0], newSize[1]);
                // inJustDecodeBounds was set true above and must be cleared here, or decodeFile
                // would return no pixels.
                opt.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(filePath, opt);
            }
            if (bmp == null) {
                if (source != null) {
                    source.fileCorrupted();
                }

                Bitmap fail = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.photo_fail_gridview);
                //draw a failed photo in center.
                newBmp = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
                newBmp.eraseColor(Color.rgb(191, 191, 191));
                Canvas c = new Canvas(newBmp);
                int xOffset = (targetSize - fail.getWidth()) / 2;
                int yOffset = (targetSize - fail.getHeight()) / 2 - reflectionGap;
                c.drawBitmap(fail, xOffset, yOffset, new Paint(Paint.ANTI_ALIAS_FLAG));
                fail.recycle();
                Log.e(TAG, "Image decode didn't succeed for path = " + filePath);
                return newBmp;
            }
            
            // Rotating makes the bitmap match the displayed orientation; at 90 or 270 degrees
            // width and height trade places, so newSize is swapped to stay aligned with the
            // rotated bitmap.
            if (source instanceof ImageManager.Image) {
                int degreesRotate = ((ImageManager.Image) source).getDegreesRotated();
                bmp = ImageManager.rotate(bmp, degreesRotate);
                if (degreesRotate % 180 != 0) {
                    int nTemp = newSize[0];
                    newSize[0] = newSize[1];
                    newSize[1] = nTemp;
                }
            }

            // When the planned size exceeds 640x480 the bitmap is only cut to its central square,
            // skipping the resize to newSize, and the check below scales that square to
            // targetSize; smaller plans are resized to newSize first and then center-cropped by
            // OnlineAlbumHelper.
            if (newSize[0] * newSize[1] > 640 * 480) {
                int w = bmp.getWidth();
                int h = bmp.getHeight();
                int min = Math.min(w, h);
                int sourceX = (w - min) / 2;
                int sourceY = (h - min) / 2;
                newBmp = Bitmap.createBitmap(bmp, sourceX, sourceY, min,min);
            } else {
                int afterSameplWidth = bmp.getWidth();
                int afterSameplHeight = bmp.getHeight();
                if (afterSameplWidth != newSize[0] || afterSameplHeight != newSize[1]) {
                    // resize to minimum size, may be lower than targetSize;
                    bmp = resize(bmp, newSize[0], newSize[1]);
                }
                newBmp = OnlineAlbumHelper.cropCenter(bmp, targetSize);
            }
            // Forces an exact targetSize square whichever branch ran; resize recycles the
            // intermediate it replaces.
            if (newBmp.getWidth() != targetSize || newBmp.getHeight() != targetSize) {
                newBmp = resize(newBmp, targetSize, targetSize);
            }
        }
        // Frees the decoded bitmap once a separate result exists; a successful video never sets
        // newBmp, so the loader's bitmap is returned unchanged.
        if (newBmp != null && !newBmp.equals(bmp)) {
            bmp.recycle();
            bmp = newBmp;
        }
        return bmp;
    }

    /**
     * Returns a targetSize square cut from the center of bmp. If either side is short, bmp is
     * scaled so its shorter side equals targetSize and then enlarged by 10% with truncation:
     * 100x200 at 150 becomes 150x300, then 165x330, cropped from (7, 90).
     */
    private static Bitmap cropVideo(Bitmap bmp, int targetSize) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Bitmap newBmp = null;

        if (w >= targetSize && h >= targetSize) {
            newBmp = bmp;
        } else {
            int newW = 0;
            int newH = 0;
            if (w < h) {
                newW = targetSize;
                newH = targetSize * h / w;
            } else {
                newH = targetSize;
                newW = targetSize * w / h;
            }
            w = newW;
            h = newH;
            w *= 1.1;
            h *= 1.1;
            newBmp = resize(bmp, w, h);
        }
        int x = (w - targetSize) / 2;
        int y = (h - targetSize) / 2;
        newBmp = Bitmap.createBitmap(newBmp, x, y, targetSize, targetSize);
        return newBmp;

    }

    /**
     * Chooses inSampleSize as the largest whole shrink that keeps both sides at or above the
     * target, raised further if the decoded area would still exceed 640x480. For 3264x2448 aimed
     * at 1600x1200, k starts at 2, but 7990272 / 4 pixels is too many, so k becomes
     * ceil(sqrt(7990272 / 307200)) = 6; when both original sides are below the target, k stays 1.
     */
    private static int countGridSampleValue(int originalWidth, int originalHeight, int newWidth,
            int newHeight) {
        final int OUT_OF_JPEG_RANGES = 640 * 480;
        int k = 1;
        if (originalWidth >= newWidth || originalHeight >= newHeight) {
            k = Math.min(originalWidth / newWidth, originalHeight / newHeight);
            if (((originalWidth * originalHeight) / (k * k)) > OUT_OF_JPEG_RANGES) {
                k = (int) Math.ceil(Math.sqrt((double) (originalWidth * originalHeight)
                        / OUT_OF_JPEG_RANGES));
            }
        }
        return k;
    }

    /**
     * Cuts a centered strip newWidth wide, measured in the original image's pixels, from bmp,
     * which may be a downsampled decode; sampleRatio maps that width onto bmp. With bmp 500 wide
     * from a 2000-wide original and newWidth 1200, the strip is 300 wide starting at x 100. A null
     * argument or an original narrower than newWidth returns bmp untouched.
     */
    public static Bitmap CropForExtraWidth(Bitmap bmp, int[] orignalSize, int newWidth) {
        Bitmap newBMP = bmp;
        if (bmp != null && orignalSize != null && (orignalSize == null || orignalSize[0] >= newWidth)) {
            float sampleRatio = (float) bmp.getWidth() / (float) orignalSize[0];
            int x = (int) (newWidth * sampleRatio);
            int xOffset = (bmp.getWidth() - x) / 2;
            newBMP = Bitmap.createBitmap(bmp, xOffset, 0, x, bmp.getHeight());
            if (!bmp.equals(newBMP)) {
                bmp.recycle();
            }
        }
        return newBMP;
    }

    /**
     * remove cached images.
     * @param data the image data to be deleted.
     * @param viewMode the views where this image is shown.
     */
    public static void removeCacheFiles(ImageManager.IImage data, int viewMode) {
        // Deletes the filmstrip-height cache file and the grid-height one, which carries a .raw
        // suffix; missing files are skipped and a failed delete is ignored.
        String path = generateCacheFileName(data, viewMode, LayoutConstants.HEIGHT_FILMSTRIP);
        File cache = new File(path);
        if (cache.exists()) {
            cache.delete();
        }
        path = generateCacheFileName(data, viewMode, LayoutConstants.HEIGHT_GRID);
        path += ".raw";
        cache = new File(path);
        if (cache.exists()) {
            cache.delete();
        }
    }
    
}
