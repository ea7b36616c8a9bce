/*
 * Static helpers for decoding, resizing and decorating Android bitmaps, for caching JSON and raw
 * streams under the app cache directory, and for reading text. The image loaders decode twice: a
 * bounds-only pass feeds applyImageDecoderOption, which sets a sample size, and a second pass does
 * the real decode. The crop, fit and icon-drawing methods often return the very bitmap they were
 * given when no change is needed, and several of them recycle their inputs, so callers must follow
 * each method's ownership rules. Cache paths are built as cacheDir/feedDomain/fileName, and the
 * read and write helpers log most failures rather than rethrow them.
 */
package com.htc.media.aggregator;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.htc.media.aggregator.feed.Item;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaAggregatorUtils {
    protected static final Logger LOG = Logger.getLogger(MediaAggregatorUtils.class.getName());

    public static final double EPSILON = 0.000001;
    /**
     * Tolerance on the absolute difference of width/height ratios; a 1.505 image against a 1.5
     * target differs by 0.005, is within it, and is left unscaled by the crop and fit methods.
     */
    public static final double IMAGE_EPSILON = 0.008; //0.8%
    public static final String TV_MIME_TYPE = "application/tv";
    public static final long HTTP_CONNECTION_TIMEOUT_SECONDS = 20;
    public static final Point MAX_THUMBNAIL_SIZE = new Point(210, 285);
    public static final Point MAX_CONTENT_IMAGE_SIZE = new Point(1280, 720);
    public static final Bitmap.Config DEFAULT_IMAGE_FORMAT = Bitmap.Config.RGB_565;
    public static String getDefaultEncoding() {
        return "UTF-8";
    }

    /**
     * Decodes the asset with the fixed UTF-8 encoding; the stream is closed by readTextStream.
     */
    public static void readTextFile(AssetManager am, String fileName, StringBuilder sb) throws IOException {
        InputStreamReader in = new InputStreamReader(am.open(fileName), getDefaultEncoding());
        readTextStream(in, sb);
    }

    /**
     * Appends every line followed by '\n', so CRLF endings come out as '\n' and a final newline is
     * added even when the source lacks one. Closing the BufferedReader also closes the given
     * reader.
     */
    public static void readTextStream(InputStreamReader in, StringBuilder sb) throws IOException {

        BufferedReader rd = new BufferedReader(in);
        try {
            String line;
            while (true) {
                line = rd.readLine();
                if (line == null)
                    break;
                sb.append(line);
                sb.append('\n');
            }
        } finally {
            rd.close();
        }
    }

    public static Bitmap cropImageToTargetSize(Bitmap image, PointF targetSize, boolean recycleSrc) {
        return cropImageToTargetSize(image, targetSize, 0, recycleSrc, false);
    }
    
    /**
     * Always recycles src, so the caller's bitmap is unusable afterwards whatever recycle flag the
     * caller passed elsewhere; the final true turns on filtering while rotating.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);            
        Bitmap rotatedBitmap = Bitmap.createBitmap(src , 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        src.recycle();
        return rotatedBitmap;
    }

    /**
     * Returns the input bitmap itself when its aspect ratio is within IMAGE_EPSILON of the target
     * and, for ratioSensitive, its size already matches exactly; otherwise it draws a centred crop
     * into a new bitmap.
     */
    public static Bitmap cropImageToTargetSize(Bitmap image, PointF targetSize, float rotateDegree, boolean recycleSrc, boolean ratioSensitive) {
        // crop or resize image to targetSize
        Bitmap.Config config = image.getConfig();
        Bitmap bitmap;
        // Both ratios are taken before any rotation, so the comparison below uses the unrotated
        // width and height.
        double aspectRatio = targetSize.x / targetSize.y;
        double bitmapAspectRatio = (double) image.getWidth() / image.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        
        // Rotation recycles the original bitmap regardless of recycleSrc; from here on image is
        // the rotated copy.
        if (rotateDegree != 0){
            Bitmap temp = rotateImage(image, rotateDegree);
            image = temp;
        }

        if (Math.abs(bitmapAspectRatio - aspectRatio) > IMAGE_EPSILON || (ratioSensitive && ((image.getWidth() != targetSize.x) || (image.getHeight() != targetSize.y)))) {
            // Always asks for the plain centred crop (ratioSensitive false), so imageRect is in
            // source-pixel coordinates.
            RectF imageRect = getCropRectangle(image, targetSize, false);
            if (config == null) {
                config = DEFAULT_IMAGE_FORMAT;
            }
            if (ratioSensitive) {
                // Scales the centred crop region into a target-sized bitmap; Math.ceil keeps a
                // fractional target such as 200.4 from shrinking to 200.
                bitmap = Bitmap.createBitmap((int) Math.ceil(targetSize.x),
                        (int) Math.ceil(targetSize.y), config);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(image, new Rect(Math.round(imageRect.left),
                        Math.round(imageRect.top), Math.round(imageRect.right),
                        Math.round(imageRect.bottom)), new RectF(0, 0, targetSize.x, targetSize.y),
                        paint);
            } else {
                bitmap = Bitmap.createBitmap((int) Math.ceil(imageRect.right - imageRect.left),
                        (int) Math.ceil(imageRect.bottom - imageRect.top), config);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(image, imageRect.left, imageRect.top, paint);
            }
            // Only a changed result recycles the source; in the unchanged branch the caller gets
            // the same object back, so it must not be recycled twice.
            if (recycleSrc)
                image.recycle();
        } else {
            bitmap = image;
        }
        return bitmap;
    }

    /**
     * Finds the largest rectangle of the target's shape that fits in the image, centred. Example:
     * image 400x300, target 200x200 gives ratio 2, but 200*2 exceeds 300, so ratio becomes 1.5 and
     * the rectangle is (50, 0, 350, 300).
     */
    public static RectF getCropRectangle(PointF imageSize, PointF targetSize, boolean ratioSensitive) {
        RectF imageRect = new RectF();
        float ratio = imageSize.x / targetSize.x;
        // Switching to the height ratio when the width ratio would overflow vertically keeps the
        // rectangle inside the image on both axes.
        if (targetSize.y * ratio > imageSize.y) {
            ratio = imageSize.y / targetSize.y;
        }
        float left, top;
        float width, height;
        // When the image is at least as large as the target, this branch divides the passed PointF
        // in place, so a caller's imageSize object is changed. With the 400x300 example it becomes
        // about 266.7x200, giving left about 33.3 and top 0 with a 200x200 size.
        if (ratioSensitive && !(ratio < 1.0f)) {
            width = targetSize.x;
            height = targetSize.y;
            imageSize.x /= ratio;
            imageSize.y /= ratio;
            left = 0.5f * (imageSize.x - width);
            top = 0.5f * (imageSize.y - height);
        } else {
            width = ratio * targetSize.x;
            height = ratio * targetSize.y;
            left = 0.5f * (imageSize.x - width);
            top = 0.5f * (imageSize.y - height);
        }
        imageRect.left = left;
        imageRect.top = top;
        imageRect.right = imageRect.left + width;
        imageRect.bottom = imageRect.top + height;
        return imageRect;
    }

    /**
     * Wraps the size in a fresh PointF, so the in-place scaling above never touches the bitmap.
     */
    public static RectF getCropRectangle(Bitmap image, PointF targetSize, boolean ratioSensitive) {
        return getCropRectangle(new PointF(image.getWidth(), image.getHeight()), targetSize, ratioSensitive);
    }

    /**
     * Crops the content to exactly targetSize (recycling the original), then stamps the provider
     * icon in the bottom-left corner. providerIcon is recycled here, so callers must not reuse it.
     */
    public static Bitmap drawProviderIcon(Bitmap contentImage, Bitmap providerIcon, PointF targetSize,
            float iconToThumbnailScale, boolean addBorder, double iconAlpha) {

        contentImage = cropImageToTargetSize(contentImage, targetSize, 0, true, true);

        // The icon is scaled to a fraction of the content width, keeping its own aspect. Example:
        // content 200 wide, scale 0.25, icon 100x40 gives width 50, ratio 0.5, height 20, a margin
        // of 2.5 and top at height minus 22.5.
        float width = contentImage.getWidth() * iconToThumbnailScale;
        float ratio = width / providerIcon.getWidth();
        float height = providerIcon.getHeight() * ratio;
        float margin = 0.0125f * contentImage.getWidth();
        float left = margin;
        float top = contentImage.getHeight() - margin - height;
        RectF iconRect = new RectF(left, top, left + width, top + height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // A Canvas needs a mutable bitmap, so an immutable result is copied; a null config,
        // possible for some bitmaps, falls back to DEFAULT_IMAGE_FORMAT.
        if (!contentImage.isMutable()) {
            Bitmap.Config config = contentImage.getConfig();
            if (config == null) {
                config = DEFAULT_IMAGE_FORMAT;
            }
            contentImage = contentImage.copy(config, true);
        }
        Canvas canvas = new Canvas(contentImage);
        // Maps iconAlpha from 0..1 onto 0..255; 0.5 gives Math.round(127.5) = 128.
        paint.setAlpha((int) Math.round(255.0 * iconAlpha));
        // The 2-pixel stroke is centred on the icon's edge and drawn before the icon, so the icon
        // covers its inner half.
        if (addBorder) {
            // a thin grey border
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setColor(Color.GRAY);
            border.setAlpha((int) Math.round(255 * 0.75));
            border.setStyle(Style.STROKE);
            border.setStrokeWidth(2);
            canvas.drawRect(iconRect, border);
        }
        canvas.drawBitmap(providerIcon, null, iconRect, paint);
        providerIcon.recycle();
        return contentImage;
    }
    
    /**
     * Same steps as drawProviderIcon, but the icon is centred on the content and is not recycled,
     * so the caller keeps ownership of providerIcon.
     */
    public static Bitmap drawCoverIcon(Bitmap contentImage, Bitmap providerIcon, PointF targetSize,
            float iconToThumbnailScale, boolean addBorder, double iconAlpha) {

        contentImage = cropImageToTargetSize(contentImage, targetSize, 0, true, true);

        float width = contentImage.getWidth() * iconToThumbnailScale;
        float ratio = width / providerIcon.getWidth();
        float height = providerIcon.getHeight() * ratio;
        // Centring example: content 200x300 with a 50x20 icon gives left 75 and top 140.
        float left = 0.5f * (contentImage.getWidth() - width);
        float top = 0.5f * (contentImage.getHeight() - height);
        RectF iconRect = new RectF(left, top, left + width, top + height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (!contentImage.isMutable()) {
            contentImage = contentImage.copy(contentImage.getConfig(), true);
        }
        Canvas canvas = new Canvas(contentImage);
        paint.setAlpha((int) Math.round(255.0 * iconAlpha));
        if (addBorder) {
            // a thin grey border
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setColor(Color.GRAY);
            border.setAlpha((int) Math.round(255 * 0.75));
            border.setStyle(Style.STROKE);
            border.setStrokeWidth(2);
            canvas.drawRect(iconRect, border);
        }
        canvas.drawBitmap(providerIcon, null, iconRect, paint);
        return contentImage;
    }

    /**
     * Letterboxes the image inside targetSize rather than cropping it; an image already within
     * IMAGE_EPSILON of the target shape is returned as is, unscaled.
     */
    public static Bitmap fitImageToTargetSize(Bitmap image, PointF targetSize, int padColor, boolean recycleSrc) {
        // scale image into targetSize, padding the rest with padColor
        Bitmap bitmap;
        double aspectRatio = targetSize.x / targetSize.y;
        double bitmapAspectRatio = (double) image.getWidth() / image.getHeight();
        if (Math.abs(bitmapAspectRatio - aspectRatio) > IMAGE_EPSILON) {
            // Uses the smaller scale factor so the whole image fits. Example: 400x200 into 200x200
            // gives ratio 0.5, a 200x100 image at left 0 and top 50, with pad bands above and
            // below.
            double ratio = targetSize.x / image.getWidth();
            if (image.getHeight() * ratio > targetSize.y) {
                ratio = targetSize.y / image.getHeight();
            }
            double left, top;
            double width, height;
            width = image.getWidth() * ratio;
            height = image.getHeight() * ratio;
            left = 0.5 * targetSize.x - 0.5 * width;
            top = 0.5 * targetSize.y - 0.5 * height;
            // The padded result is always RGB_565, which has no alpha channel, whatever the source
            // format.
            bitmap = Bitmap.createBitmap((int) Math.ceil(targetSize.x), (int) Math.ceil(targetSize.y), DEFAULT_IMAGE_FORMAT);
            Canvas canvas = new Canvas(bitmap);
            // The pad is filled first so the scaled image is drawn over it.
            canvas.drawColor(padColor);
            canvas.drawBitmap(image, null, new RectF((float) left, (float) top,
                    (float) (left + width), (float) (top + height)), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            if (recycleSrc) {
                image.recycle();
            }
        } else {
            bitmap = image;
        }
        return bitmap;
    }

    /**
     * Replaces {0}, {1} and so on in the resource string with params in order; a template "{0} of
     * {1}" with "3" and "9" gives "3 of 9", and placeholders without a matching param stay as they
     * are.
     */
    public static String getString(Context context, int stringNameId, String... params) {

        String msgFormat = context.getString(stringNameId);
        for (int i = 0; i < params.length; i++) {
            msgFormat = msgFormat.replace("{" + i + "}", params[i]);
        }
        return msgFormat;
    }

    /** Set the image decoder options */
    public static void applyImageDecoderOption(Point originalImageSize, Point targetImageSize, Options opt) {
        // downsample by the smaller of the two axis ratios
        double ratioY = (double) originalImageSize.y / targetImageSize.y;
        double ratioX = (double) originalImageSize.x / targetImageSize.x;
        double ratio = ratioX;
        if (ratioY < ratioX) {
            ratio = ratioY;
        }
        // At or below 1.0 the sample size and preferred config are left as they were, so images no
        // larger than the target decode at full size.
        if (ratio > 1.0) {
            opt.inSampleSize = (int) Math.round(ratio);
            opt.inPreferredConfig = DEFAULT_IMAGE_FORMAT;
        }
        // The same Options object was just used for a bounds-only pass, so this flag must be
        // cleared or the next decode would return no pixels.
        opt.inJustDecodeBounds = false;
        opt.inPreferQualityOverSpeed = false;

        // enable inPurgeable
        opt.inPurgeable = true;

        // decode into a mutable bitmap
        opt.inMutable = true;
    }

    /**
     * Decodes a file down-sampled towards targetImageSize; returns null when the file cannot be
     * decoded.
     */
    public static Bitmap loadFileImage(Point targetImageSize, File imageFile) {

        Point originalImageSize = new Point(-1, -1);
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        originalImageSize.x = options.outWidth;
        originalImageSize.y = options.outHeight;
        applyImageDecoderOption(originalImageSize, targetImageSize, options);
        // decode image bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        // Converts an ARGB_8888 result to RGB_565 and recycles the larger original, so every
        // returned bitmap from this path uses the default format.
        if (bitmap != null
                && bitmap.getConfig() == Bitmap.Config.ARGB_8888
                && DEFAULT_IMAGE_FORMAT == Bitmap.Config.RGB_565) {
            Bitmap temp = bitmap;
            bitmap = temp.copy(DEFAULT_IMAGE_FORMAT, true);
            temp.recycle();
        }
        return bitmap;
    }

    /**
     * @return (width, height)
     */
    public static Point getImageSize(File imageFile) {
        // The -1 defaults are overwritten by whatever the bounds-only decode reports in outWidth
        // and outHeight.
        Point originalImageSize = new Point(-1, -1);
        Options options = new Options();
        options.inJustDecodeBounds = true;
        // decode image bounds only
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        originalImageSize.x = options.outWidth;
        originalImageSize.y = options.outHeight;
        return originalImageSize;
    }

    /**
     * Same two-pass decode as loadFileImage, but without the conversion to the default format.
     */
    public static Bitmap loadResourceImage(Point targetImageSize, Resources resources, int resId) {
        Point originalImageSize = new Point(-1, -1);
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        originalImageSize.x = options.outWidth;
        originalImageSize.y = options.outHeight;
        applyImageDecoderOption(originalImageSize, targetImageSize, options);
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    public static Bitmap loadResourceImage(String imageFile) {
        // Class.getResourceAsStream resolves a name without a leading slash relative to this
        // class's package; the stream is closed even when decoding throws, and a close failure is
        // only logged.
        InputStream in = new BufferedInputStream(MediaAggregatorUtils.class.getResourceAsStream(imageFile));
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, null, e);
            }
        }
    }
    
    /**
     * Creates missing folders, replaces any existing file and writes UTF-8 JSON; any Throwable
     * during the write is logged and swallowed, so a failed save can leave no file or a partial
     * file without the caller knowing.
     */
    public static void saveCacheObject(JsonObject cacheObject, File jsonFile) throws IOException{
        Gson gson = new Gson();
     
        File cacheFolder = jsonFile.getParentFile();
        JsonWriter writer = null;
        try {
            cacheFolder.mkdirs();
            if (jsonFile.exists()) {
                jsonFile.delete();
            }
            writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(jsonFile), getDefaultEncoding())));
            gson.toJson(cacheObject, writer);
            writer.close();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, null, t);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, null, e);
                }
            }
        }
    }

    /**
     * Stores the object at cacheDir/feedDomain/fileName, the same path readCacheObject uses.
     */
    public static void saveCacheObject(Context context, JsonObject cacheObject, String feedDomain, String fileName) throws IOException {
        saveCacheObject(cacheObject, new File(context.getCacheDir() + File.separator + feedDomain, fileName));
    }

    public static JsonObject readCacheObject(Context context, String feedDomain, String fileName) {
        return readCacheObject(new File(context.getCacheDir() + File.separator + feedDomain, fileName));
    }

    /**
     * Never returns null: a missing file, a read or parse error, or JSON that is not an object all
     * yield an empty JsonObject.
     */
    public static JsonObject readCacheObject(File jsonFile) {
        JsonObject cachedObject = null;
        JsonReader reader = null;
        try {
            JsonParser jsonParser = new JsonParser();
            if (jsonFile.exists()) {
                reader = new JsonReader(new BufferedReader(new InputStreamReader(
                        new FileInputStream(jsonFile))));
                cachedObject = jsonParser.parse(reader).getAsJsonObject();
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, null, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, null, e);
                }
            }
        }

        if (cachedObject == null) {
            cachedObject = new JsonObject();
        }
        return cachedObject;
    }

    /**
     * Returns an open stream only while the file is newer than duration seconds, else null; the
     * caller must close it. The duration is truncated to whole seconds, so 90.7 allows 90000 ms.
     */
    public static InputStream openCacheFile(Context context, String feedDomain, String fileName, double duration) {
        InputStream inputStream = null;
        try {
            File cacheFile = new File(context.getCacheDir() + File.separator + feedDomain, fileName);
            Date currentTime = new Date();
            if (cacheFile.exists() && currentTime.getTime() - cacheFile.lastModified() < TimeUnit.SECONDS.toMillis((long) duration)) {
                inputStream = new FileInputStream(cacheFile);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, null, e);
        }
        return inputStream;
    }

    /**
     * Copies the stream into cacheDir/feedDomain/fileName in 16 KB chunks, and always closes
     * inputStream as well, so the caller gives up ownership of it.
     */
    public static void saveCacheFile(Context context, InputStream inputStream, String feedDomain, String fileName) throws IOException {
        int actual;
        byte[] buffer = new byte[1024*16];
        OutputStream outputStream = null;
        File cacheFolder = new File(context.getCacheDir() + File.separator + feedDomain);
        File cacheFile = new File(cacheFolder, fileName);
        try {                      
            cacheFolder.mkdirs();
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            outputStream = new BufferedOutputStream(new FileOutputStream(cacheFile));
            while ((actual = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, actual);
            }           
        } catch(IOException e) {
            if(cacheFile.exists()) {
                cacheFile.delete();
            }
            LOG.log(Level.WARNING, null, e);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Picks the thumbnail whose area is closest to the target area, scored as |1 - targetArea /
     * thumbArea|. Example: for a 200x300 target (60000), a 100x150 thumbnail scores 3 and a
     * 400x600 one scores 0.75, so the larger one wins; smaller thumbnails are penalised more than
     * larger ones. An empty list returns null.
     */
    public static Item.Thumbnail getNearstThumbnail(List<Item.Thumbnail> thumbnails, PointF targetSize) {
        Item.Thumbnail nearestThumbnail = null;
        double deltaRatio = Long.MAX_VALUE;
        double newDeltaRatio;
        double targetRatio = targetSize.x * targetSize.y;
        for (Item.Thumbnail t : thumbnails) {
            newDeltaRatio = Math.abs(1 - targetRatio / (t.getWidth() * t.getHeight()));
            // Using <= means that on a tie the later thumbnail in the list wins.
            if (nearestThumbnail == null || (newDeltaRatio <= deltaRatio)) {
                nearestThumbnail = t;
                deltaRatio = newDeltaRatio;
            }
        }
        return nearestThumbnail;
    }
    
    /**
     * Closes srcFile and runs onFinished in the finally block, so the callback fires even when the
     * copy throws.
     */
    public static void copyFile(InputStream srcFile, File destFile, Runnable onFinished) throws IOException {
        OutputStream out = null;
        byte[] buffer = new byte[1024*16];
        int len;
        try {   
            File dest = destFile.getParentFile();
            if (!dest.exists()) {
                dest.mkdirs();
            }
            if (destFile.exists()) {
                destFile.delete();
            }
            destFile.createNewFile();
            out = new BufferedOutputStream(new FileOutputStream(destFile));

            // Stops when read returns 0 or -1; an existing destination file is deleted and
            // recreated first.
            while ((len = srcFile.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            if (srcFile != null) {
                srcFile.close();
            }
            if (out != null) {
                out.close();
            }         
            if (onFinished != null) {
                onFinished.run();
            }
        }       
    }

    /**
     * Rotates and crops the content to targetSize, then draws the icon at its natural pixel size,
     * positioned from the bottom-left corner. offsetPoint.x shifts the icon right and a positive
     * offsetPoint.y shifts it down past the bottom edge.
     */
    public static Bitmap drawTypeIndicatorIcon(Bitmap contentImage, float rotateDegree,Bitmap providerIcon, PointF targetSize,
            float type_tint, Point offsetPoint, boolean addBorder, double iconAlpha) {

        contentImage = cropImageToTargetSize(contentImage, targetSize, rotateDegree, true, true);

        float width = providerIcon.getWidth();
        float height = providerIcon.getHeight();
        float left = offsetPoint.x;
        float top = contentImage.getHeight() - height + offsetPoint.y;
        RectF iconRect = new RectF(left, top, left + width, top + height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // Unlike the other overlay methods, the immutable bitmap is recycled once copied, since
        // the crop step already produced a fresh bitmap.
        if (!contentImage.isMutable()) {
            Bitmap temp = contentImage;
            contentImage = contentImage.copy(contentImage.getConfig(), true);
            temp.recycle();
        }
        Canvas canvas = new Canvas(contentImage);
        paint.setAlpha((int) Math.round(255.0 * iconAlpha));
        if (addBorder) {
            // a thin grey border
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setColor(Color.GRAY);
            border.setAlpha((int) Math.round(255 * 0.75));
            border.setStyle(Style.STROKE);
            border.setStrokeWidth(2);
            canvas.drawRect(iconRect, border);
        }
        canvas.drawBitmap(providerIcon, null, iconRect, paint);
        return contentImage;
    }

    /**
     * ALPHA_8 stores only alpha values; the size is rounded, so 10.5 becomes 11.
     */
    public static Bitmap createTransparentImage(PointF targetSize) {
        Bitmap bitmap = Bitmap.createBitmap(Math.round(targetSize.x), Math.round(targetSize.y), Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        return bitmap;
    }
}
