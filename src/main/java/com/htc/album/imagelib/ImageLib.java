package com.htc.album.imagelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.BitmapRegionDecoder;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The album's image decoder, driven by handle: decodeBegin, set the options, load a source,
 * decodeIterate until it returns non-zero, then decodeEnd draws the image into the caller's
 * bitmap. A source is a file (optionally one region of it) or a stream; with "EXIF first" the
 * file's EXIF thumbnail is used when it has one. Return codes: 0 is success, -1 failure.
 */
public class ImageLib {
    /** Scale type that fills the target and crops the overflow; any other type fits the whole image. */
    public static final int SCALE_TYPE_CROP = 2;

    private static final ImageLib sImageLib = new ImageLib();

    private final Map<Integer, Job> mJobs = new ConcurrentHashMap<Integer, Job>();
    private final AtomicInteger mNextHandle = new AtomicInteger(1);
    private final Map<Integer, ExifInterface> mExifCopies = new ConcurrentHashMap<Integer, ExifInterface>();

    private static class Job {
        int preferWidth, preferHeight, scaleType, colorDepth = 32, degree;
        int width, height;
        boolean exifFirst, fromExif;
        String path;
        byte[] streamData;
        long regionOffset = -1;
        int regionLength;
        Bitmap decoded;
    }

    public static ImageLib sInstance() {
        return sImageLib;
    }

    /** 0: every feature is supported. */
    public static int CheckVersion() {
        return 0;
    }

    public int decodeBegin() {
        int handle = mNextHandle.getAndIncrement();
        mJobs.put(handle, new Job());
        return handle;
    }

    public void setPreferSize(int handle, int width, int height) {
        Job job = mJobs.get(handle);
        if (job != null) {
            job.preferWidth = width;
            job.preferHeight = height;
        }
    }

    public void setScaleType(int handle, int scaleType) {
        Job job = mJobs.get(handle);
        if (job != null) job.scaleType = scaleType;
    }

    public void setBitmapColorDepth(int handle, int bits) {
        Job job = mJobs.get(handle);
        if (job != null) job.colorDepth = bits;
    }

    public void setDegree(int handle, int degree) {
        Job job = mJobs.get(handle);
        if (job != null) job.degree = degree;
    }

    public void setLoadFromExifFirst(int handle, boolean exifFirst) {
        Job job = mJobs.get(handle);
        if (job != null) job.exifFirst = exifFirst;
    }

    /** Decodes only the bytes [offset, offset + length) of the file: an image embedded in it. */
    public void setDecodedImageBufferRegionInFile(int handle, int offset, int length, int fourCC) {
        Job job = mJobs.get(handle);
        if (job != null) {
            job.regionOffset = offset;
            job.regionLength = length;
        }
    }

    public int loadFromFilePath(int handle, String path) {
        Job job = mJobs.get(handle);
        if (job == null || path == null || !new File(path).canRead()) return -1;
        job.path = path;
        return 0;
    }

    public int loadFromInputStream(int handle, InputStream stream, boolean closeWhenDone) {
        Job job = mJobs.get(handle);
        if (job == null || stream == null) return -1;
        try {
            job.streamData = stream.readAllBytes();
        } catch (java.io.IOException e) {
            return -1;
        } finally {
            if (closeWhenDone) {
                try {
                    stream.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
        // an empty or undecodable stream is refused, as a decoder library does
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(job.streamData, 0, job.streamData.length, bounds);
        return bounds.outWidth > 0 ? 0 : -1;
    }

    /** Decodes the whole source in one step: returns 1 when done, -1 when the source can't be decoded. */
    public int decodeIterate(int handle, long timeoutMillis) {
        Job job = mJobs.get(handle);
        if (job == null) return -1;
        try {
            job.decoded = decodeSource(job);
        } catch (Exception e) {
            job.decoded = null;
        }
        return job.decoded == null ? -1 : 1;
    }

    public boolean isLoadFromExif(int handle) {
        Job job = mJobs.get(handle);
        return job != null && job.fromExif;
    }

    /** Draws the decoded image, turned by the degree, into target (when not null) and frees the handle. */
    public boolean decodeEnd(int handle, Bitmap target) {
        Job job = mJobs.remove(handle);
        if (job == null || job.decoded == null || target == null) return false;
        Bitmap image = job.decoded;
        Matrix m = new Matrix();
        m.postRotate(job.degree);
        RectF bounds = new RectF(0, 0, image.getWidth(), image.getHeight());
        m.mapRect(bounds);
        m.postTranslate(-bounds.left, -bounds.top);
        float sx = target.getWidth() / bounds.width();
        float sy = target.getHeight() / bounds.height();
        float scale = job.scaleType == SCALE_TYPE_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
        m.postScale(scale, scale);
        m.postTranslate((target.getWidth() - bounds.width() * scale) / 2, (target.getHeight() - bounds.height() * scale) / 2);
        new Canvas(target).drawBitmap(image, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return true;
    }

    /** The source image's own width (after decodeIterate). */
    public int getWidth(int handle) {
        Job job = mJobs.get(handle);
        return job == null ? 0 : job.width;
    }

    public int getHeight(int handle) {
        Job job = mJobs.get(handle);
        return job == null ? 0 : job.height;
    }

    /** The width of the image as decoded (sub-sampled toward the preferred size). */
    public int getDecodeWidth(int handle) {
        Job job = mJobs.get(handle);
        return job == null || job.decoded == null ? 0 : job.decoded.getWidth();
    }

    public int getDecodeHeight(int handle) {
        Job job = mJobs.get(handle);
        return job == null || job.decoded == null ? 0 : job.decoded.getHeight();
    }

    /** Reads the EXIF of a photo to copy; returns a handle for modifyExifDataEnd, 0 when it has none. */
    public int modifyExifDataBegin(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int handle = mNextHandle.getAndIncrement();
            mExifCopies.put(handle, exif);
            return handle;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Writes every EXIF tag read by modifyExifDataBegin into the photo at path. */
    public void modifyExifDataEnd(int handle, String path) {
        ExifInterface source = mExifCopies.remove(handle);
        if (source == null) return;
        try {
            ExifInterface target = new ExifInterface(path);
            for (java.lang.reflect.Field field : ExifInterface.class.getFields()) {
                if (field.getName().startsWith("TAG_") && field.getType() == String.class) {
                    String tag = (String) field.get(null);
                    String value = source.getAttribute(tag);
                    if (value != null) target.setAttribute(tag, value);
                }
            }
            target.saveAttributes();
        } catch (Exception e) {
            // the target keeps its own EXIF
        }
    }

    /** The decoded image is wanted as a pixel buffer (decodeEndForByteBuffer) rather than drawn into a bitmap. */
    public void setUseNativeBitmap(int handle) {
    }

    /**
     * The decoded image, turned by the degree and scaled to the preferred size (the image's own
     * size when none is set), as RGBA 8888 pixels; null when nothing was decoded.
     */
    public ByteBuffer decodeEndForByteBuffer(int handle) {
        Job job = mJobs.get(handle);
        if (job == null || job.decoded == null) {
            mJobs.remove(handle);
            return null;
        }
        boolean quarter = job.degree % 180 != 0;
        int w = job.preferWidth > 0 ? job.preferWidth : (quarter ? job.decoded.getHeight() : job.decoded.getWidth());
        int h = job.preferHeight > 0 ? job.preferHeight : (quarter ? job.decoded.getWidth() : job.decoded.getHeight());
        Bitmap target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decodeEnd(handle, target);
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        target.copyPixelsToBuffer(buffer);
        target.recycle();
        buffer.rewind();
        return buffer;
    }

    public void freeByteBuffer(ByteBuffer buffer) {
    }

    private static class EncodeJob {
        ByteBuffer pixels;
        String path;
        int degree, width, height;
    }

    private final Map<Integer, EncodeJob> mEncodes = new ConcurrentHashMap<Integer, EncodeJob>();

    /** Opens a JPEG encode of RGBA 8888 pixels to path, turned by degree; 0 when it can't start. */
    public int encodeBeginByByteBuffer(ByteBuffer pixels, int colorDepth, int quality, int flags, String path,
            int degree, int width, int height) {
        if (pixels == null || path == null || width <= 0 || height <= 0) return 0;
        EncodeJob job = new EncodeJob();
        job.pixels = pixels;
        job.path = path;
        job.degree = degree;
        job.width = width;
        job.height = height;
        int handle = mNextHandle.getAndIncrement();
        mEncodes.put(handle, job);
        return handle;
    }

    /** Encodes in one step: 2 when the file is written, -1 on failure. */
    public int encodeIterate(int handle, long timeoutMillis) {
        EncodeJob job = mEncodes.get(handle);
        if (job == null) return -1;
        Bitmap bitmap = Bitmap.createBitmap(job.width, job.height, Bitmap.Config.ARGB_8888);
        job.pixels.rewind();
        bitmap.copyPixelsFromBuffer(job.pixels);
        return writeJpeg(rotate(bitmap, job.degree), job.path, 95) ? 2 : -1;
    }

    public void encodeEnd(int handle) {
        mEncodes.remove(handle);
    }

    /** Writes src turned by degree to dst; 0 on success, -1 otherwise. */
    public int losslessRotateByFile(String src, String dst, int degree) {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) return -1;
        return writeJpeg(rotate(bitmap, degree), dst, 100) ? 0 : -1;
    }

    /** Decodes the region of the image file and draws it scaled into target. */
    public void DoCropByFD(Bitmap target, FileDescriptor fd, Rect region, int width, int height) {
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(fd, false);
            Bitmap part = decoder.decodeRegion(region, null);
            decoder.recycle();
            if (part != null) {
                new Canvas(target).drawBitmap(part, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
            }
        } catch (Exception e) {
            android.util.Log.w("ImageLib", "DoCropByFD: " + e);
        }
    }

    public void DoCropByFDWithColorDepth(Bitmap target, FileDescriptor fd, Rect region, int width, int height, int colorDepth) {
        DoCropByFD(target, fd, region, width, height);
    }

    private static Bitmap rotate(Bitmap bitmap, int degree) {
        if (degree % 360 == 0) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    private static boolean writeJpeg(Bitmap bitmap, String path, int quality) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            return false;
        }
    }

    private Bitmap decodeSource(Job job) throws Exception {
        if (job.exifFirst && job.path != null && job.regionOffset < 0) {
            Bitmap thumbnail = new ExifInterface(job.path).getThumbnailBitmap();
            if (thumbnail != null) {
                job.fromExif = true;
                job.width = thumbnail.getWidth();
                job.height = thumbnail.getHeight();
                return thumbnail;
            }
        }
        byte[] data;
        if (job.path != null) {
            try (RandomAccessFile f = new RandomAccessFile(job.path, "r")) {
                long offset = Math.max(0, job.regionOffset);
                long length = job.regionOffset < 0 ? f.length() : Math.min(job.regionLength, f.length() - offset);
                data = new byte[(int) Math.max(0, length)];
                f.seek(offset);
                f.readFully(data);
            }
        } else if (job.streamData != null) {
            data = job.streamData;
        } else {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        job.width = options.outWidth;
        job.height = options.outHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, job.preferWidth, job.preferHeight);
        options.inPreferredConfig = job.colorDepth == 16 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** The largest power of two that keeps the image at least the preferred size. */
    private static int sampleSize(int width, int height, int preferWidth, int preferHeight) {
        int sample = 1;
        if (preferWidth <= 0 || preferHeight <= 0) return sample;
        while (width / (sample * 2) >= preferWidth && height / (sample * 2) >= preferHeight) sample *= 2;
        return sample;
    }
}
