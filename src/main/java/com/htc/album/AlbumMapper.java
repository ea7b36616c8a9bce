/*
 * Turns album items (ImageManager.IImage) into display bitmaps for two layouts and keeps an
 * on-disk thumbnail cache for them. Layout flag 20 makes filmstrip-height bitmaps with a
 * reflection and caches them as JPEG files. Layout flag 10 makes square grid bitmaps and caches
 * them as raw RGB_565 pixel dumps with a ".raw" suffix; for non-video items each written cache
 * file also gets a thumbnail row through the content resolver. transform records the position it
 * works on in INDEX_PREFETCHER and createThumbnail records its own in INDEX_THUMBWORKER, both
 * under LOCK, and each backs off when the other already holds that position. cancelOperation and
 * startOperation toggle a flag that is checked between decode steps, and setViewMode marks any
 * in-flight result as stale so it is dropped.
 */
package com.htc.album;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.htc.album.util.AbstractAlbumMapper;
import com.htc.album.util.BitmapUtil;
import com.htc.album.util.ExifUtil;
import com.htc.album.util.FileCacheManager;
import com.htc.album.util.MapperHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The inherited mLayoutFlag, mMaxHeight, mReflectionBkg and mContext drive every decode path
 * below.
 */
public class AlbumMapper extends AbstractAlbumMapper<ImageManager.IImage> {
    private static final String TAG = "AlbumMapper";
    /**
     * Set by setViewMode and cleared at the start of each transform call; when still true at the
     * end, transform returns null instead of its bitmap, so results computed for the old layout
     * are discarded. LAYOUT_CHANGED_B plays the same role for createThumbnail.
     */
    private boolean LAYOUT_CHANGED_A = false;
    private boolean LAYOUT_CHANGED_B = false;
    /**
     * Positions being decoded by transform and createThumbnail; -1 means idle. They are static, so
     * every instance shares them, and they are read and written under LOCK so the two paths do not
     * decode the same position at once.
     */
    private static int INDEX_PREFETCHER = -1;
    private static int INDEX_THUMBWORKER = -1;
    /**
     * Last failure description, either OutOfMemoryError text or a file-exists report, appended to
     * the error logs.
     */
    private String message;
    /**
     * Retry counter for createThumbnail's loops; transform declares a local of the same name that
     * shadows it. Loops continue only while counter <= 3, so setting it to 5 ends them.
     */
    private int counter = 0;
    /**
     * Returned by transform in place of a bitmap when every decode attempt fails and the layout
     * has not changed.
     */
    private Bitmap error = null;
    /**
     * Options of the decode now running in createThumbnail, and below in transform, each published
     * under its own lock so cancelCurrentDecode can call requestCancelDecode on it; null when no
     * such decode is running.
     */
    private BitmapFactory.Options mThumbWorkerOptions = null;
    private BitmapFactory.Options mPrefetchOptions = null;
    /**
     * Cache managers for files on phone storage and elsewhere; touch and insertToFleCache pick one
     * with DeviceStorageManager.isFileOnPhoneStorage.
     */
    private FileCacheManager FCM_PHONE;
    private FileCacheManager FCM;
    /**
     * Set by cancelOperation, cleared by startOperation, and polled by
     * isCancelOperationAndRecycleBitmap between decode steps.
     */
    private boolean mCancelOperation;
    /**
     * Names of cache files being JPEG-encoded right now; only CheckEncodingFile touches it, under
     * its synchronization, so two threads do not write the same file.
     */
    private HashSet<String> mSet = new HashSet<String>();

    private ReentrantLock mThumbworkerDecodeLock = new ReentrantLock();
    private ReentrantLock mPrefetchDecodeLock = new ReentrantLock();
    /**
     * Fair lock guarding INDEX_PREFETCHER and INDEX_THUMBWORKER; waiting threads acquire it in
     * arrival order. pauseThumbnailCreation also holds it, which stalls both paths at their next
     * lock() call.
     */
    private ReentrantLock LOCK = new ReentrantLock(true);

    public AlbumMapper(Context context) {
        super(context);
    }

    /**
     * Shared read buffer for raw cache files. It only grows and never shrinks, and buf_size
     * mirrors its capacity.
     */
    static ByteBuffer buf = null;
    static int buf_size = 0;

    /**
     * Returns buf, replacing it with a fresh buffer of exactly size bytes only when none exists or
     * the current one is smaller. Requests of 30000 then 20000 bytes keep the 30000-byte buffer.
     */
    static ByteBuffer buf_alloc(int size) {
        if (buf == null || buf_size < size) {
            buf_size = size;
            buf = ByteBuffer.allocate(buf_size);
        }
        return buf;
    }

    /**
     * Reads a raw pixel dump and wraps it in a new RGB_565 bitmap of sizex by sizey. Returns null
     * when nothing was read or any exception occurs; the stream is closed in every case.
     */
    private Bitmap bm_file_read_raw(int pos, String file, int sizex, int sizey) {
        FileInputStream istream = null;
        Bitmap bm = null;
        // Width is rounded up to a multiple of 4, then multiplied by 3 and by the height. For
        // 100x100: 103/4*4 = 100, times 3 = 300, times 100 = 30000 bytes. A zero result falls back
        // to 1000000 bytes.
        int size = (sizex + 3) / 4 * 4 * 3 * sizey;
        if (size == 0)
            size = 1000000;
        try {
            istream = new FileInputStream(file);
            // The buffer is created first so there is an object to synchronize on; the buf_alloc
            // inside the block grows it when needed.
            if (buf == null)
                buf_alloc(size);
            synchronized (buf) {
                buf_alloc(size);
                // A single read call fills as much of the backing array as the stream returns at
                // once; n only gates whether a bitmap is built.
                int n = istream.read(buf.array());
                if (n > 0) {
                    bm = Bitmap.createBitmap(sizex, sizey, Config.RGB_565);
                    // rewind sets the position to 0, so copyPixelsFromBuffer starts from the first
                    // byte read.
                    buf.rewind();
                    bm.copyPixelsFromBuffer(buf);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bm;
    }

    /**
     * Marks the file as recently used in the cache manager that owns its storage location.
     */
    private void touch(String filePath) {
        if (DeviceStorageManager.isFileOnPhoneStorage(filePath))
            FCM_PHONE.touch(filePath);
        else
            FCM.touch(filePath);
    }

    public void write_data() {
    }

    /**
     * Shared write buffer, grown on demand like buf; its capacity is read from the array length
     * instead of a separate size field.
     */
    private static ByteBuffer write_buf = null;

    private static ByteBuffer write_buf_alloc(int size) {
        if (write_buf == null || write_buf.array().length < size)
            write_buf = ByteBuffer.allocate(size);
        return write_buf;
    }

    /**
     * Dumps bitmap pixels to file as raw RGB_565 rows, optionally scaled to a HEIGHT_GRID square
     * first; this is the layout bm_file_read_raw reads back. Returns false on cancellation, a
     * failed conversion or resize, or any exception, and the stream is always closed.
     */
    private boolean bm_file_write_raw(int pos, String file, Bitmap bm, boolean crop) {
        if (isCancelOperationAndRecycleBitmap(bm))
            return false;

        FileOutputStream ostream = null;
        boolean result = true;

        try {
            // Other configs are converted to RGB_565 so each pixel is two bytes, matching the
            // RGB_565 bitmap the reader builds.
            if (bm.getConfig() != Config.RGB_565) {
                bm = bm.copy(Config.RGB_565, true);
                if (bm == null)
                    return false;
            }
            ostream = new FileOutputStream(file);
            // With crop, a resize happens only when either dimension differs from HEIGHT_GRID.
            if (crop && (bm.getWidth() != LayoutConstants.HEIGHT_GRID || bm.getHeight() != LayoutConstants.HEIGHT_GRID)) {
                bm = MapperHelper.resize(bm, LayoutConstants.HEIGHT_GRID, LayoutConstants.HEIGHT_GRID);
            }
            if (bm == null) {
                result = false;
                return false;
            }
            // Byte count is row stride times height, so any row padding is written too; exactly sz
            // bytes are copied from offset 0.
            int sz = bm.getRowBytes() * bm.getHeight();

            // As in bm_file_read_raw, the buffer must exist before synchronizing on it, and growth
            // happens inside the block.
            if (write_buf == null)
                write_buf_alloc(sz);

            synchronized (write_buf) {
                write_buf_alloc(sz);
                // Rewinding before copyPixelsToBuffer puts the pixels at offset 0, which the write
                // of bytes 0..sz relies on.
                write_buf.rewind();
                bm.copyPixelsToBuffer(write_buf);
                ostream.write(write_buf.array(), 0, sz);
            }

            ostream.flush();

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (ostream != null) {
                try {
                    ostream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Stage timestamps, overwritten by both decoding methods as they run.
     */
    long t1, t2, t3, t4, t5, t6;

    /**
     * Builds the display bitmap for pos on the prefetch path: it reads the cache file first, then
     * decodes the source, then writes the cache. Returns null for null input, on cancellation,
     * when createThumbnail already holds pos, or when the layout changed mid-call; for layout
     * flags other than 20 and 10, bmp stays null and null is returned.
     */
    @Override
    public Bitmap transform(int pos, ImageManager.IImage fromData) {

        if (fromData == null) {
            return null;
        }

        Bitmap bmp = null;
        boolean bSaveToCache = true;

        // Filmstrip layout: the cache is a JPEG at a path built from the item, the layout flag and
        // HEIGHT_FILMSTRIP.
        if (mLayoutFlag == 20) {
            LAYOUT_CHANGED_A = false;
            String cacheFileName = MapperHelper.generateCacheFileName(fromData, mLayoutFlag,
                    LayoutConstants.HEIGHT_FILMSTRIP);
            File cache_file = new File(cacheFileName);

            // Creates the cache directory on demand so the later encode can open the file.
            if(!cache_file.getParentFile().exists()){
            	cache_file.getParentFile().mkdirs();
            }

            // Up to four attempts: the local counter goes 1..4 and the loop continues while bmp is
            // null and counter <= 3. An OutOfMemoryError on one attempt falls through to the next,
            // and setting counter to 5 stops retries.
            int counter = 0;
            boolean isAbleToSave = true;
            do {
                boolean OOM = false;
                counter++;
                try {
                    // try to get existed files first
                    if (cache_file.exists()) {
                        t1 = System.currentTimeMillis();
                        BitmapFactory.Options opts =  new BitmapFactory.Options();
                        try {
                            mPrefetchDecodeLock.lock();
                            mPrefetchOptions = opts;
                        } finally {
                            mPrefetchDecodeLock.unlock();
                        }
                        if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                        bmp = BitmapFactory.decodeFile(cache_file.getPath(), opts);
                        try {
                            mPrefetchDecodeLock.lock();
                            mPrefetchOptions = null;
                        } finally {
                            mPrefetchDecodeLock.unlock();
                        }
                        t2 = System.currentTimeMillis();
                        if (bmp != null) {
                            return LAYOUT_CHANGED_A ? null : bmp;
                        }
                    }

                    // Re-checks the cache file while holding LOCK. If pauseThumbnailCreation holds
                    // the lock this blocks, and a file written in the meantime is then decoded
                    // instead of the source.
                    LOCK.lock();
                    boolean exists = cache_file.exists();
                    LOCK.unlock();
                    if (exists) {
                        t1 = System.currentTimeMillis();
                        BitmapFactory.Options opts =  new BitmapFactory.Options();
                        try {
                            mPrefetchDecodeLock.lock();
                            mPrefetchOptions = opts;
                        } finally {
                            mPrefetchDecodeLock.unlock();
                        }
                        if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                        bmp = BitmapFactory.decodeFile(cache_file.getPath(), opts);
                        try {
                            mPrefetchDecodeLock.lock();
                            mPrefetchOptions = null;
                        } finally {
                            mPrefetchDecodeLock.unlock();
                        }
                        t2 = System.currentTimeMillis();
                        if (bmp != null) {
                            return LAYOUT_CHANGED_A ? null : bmp;
                        }
                    }
                    // Claims pos for this path. LOCK stays held until the branch below has
                    // compared against INDEX_THUMBWORKER; early returns rely on the finally block
                    // to release it.
                    LOCK.lock();
                    INDEX_PREFETCHER = pos;

                    // DRM items use the item's mini thumbnail, falling back to a default bitmap,
                    // and return null without decoding if the thumbnail worker already owns this
                    // position.
                    if (fromData.isDrm()) {
                        if (INDEX_THUMBWORKER == INDEX_PREFETCHER) {
                            INDEX_PREFETCHER = -1;
                            return null;
                        }
                        LOCK.unlock();
                        t1 = System.currentTimeMillis();
                        if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                        bmp = fromData.miniThumbBitmap();
                        if (bmp == null) {
                            bmp = MapperHelper.getDefaultBitmap(fromData, -1, mContext, mLayoutFlag, false);
                        }
                        t2 = System.currentTimeMillis();
                    } else if (!fromData.isDrm() && fromData.isVideo()) {
                        if (INDEX_THUMBWORKER == INDEX_PREFETCHER) {
                            INDEX_PREFETCHER = -1;
                            return null;
                        }
                        LOCK.unlock();
                        t1 = System.currentTimeMillis();
                        if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                        try {
                            bmp = fromData.thumbBitmap();
                        } catch (OutOfMemoryError ex) {
                            OOM = true;
                        }
                        t2 = System.currentTimeMillis();
                    } else {
                        // Still images try the EXIF thumbnail first, then the full file.
                        // synchronized(this) serializes this section among threads using this
                        // mapper, and LOCK is still held on entry, so createThumbnail cannot claim
                        // a position during the EXIF decode.
                        synchronized (this) {
                            if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                            byte[] data = ExifUtil.getExifThumbnail(fromData.getDataPath());
                            if (null != data) {
                                t1 = System.currentTimeMillis();
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                try {
                                    mPrefetchDecodeLock.lock();
                                    mPrefetchOptions = opts;
                                } finally {
                                    mPrefetchDecodeLock.unlock();
                                }
                                // Bounds-only pass: fills outWidth and outHeight without
                                // allocating pixels.
                                opts.inJustDecodeBounds = true;
                                opts.inPreferredConfig = Config.RGB_565;
                                {
                                    if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                                }
                                try {
                                    mPrefetchDecodeLock.lock();
                                    mPrefetchOptions = null;
                                } finally {
                                    mPrefetchDecodeLock.unlock();
                                }
                                t6 = System.currentTimeMillis();
                                opts.inJustDecodeBounds = false;
                                // An EXIF thumbnail is saved to the cache only if it is at least
                                // HEIGHT_FILMSTRIP tall; a smaller one is still shown but never
                                // written.
                                isAbleToSave= (opts.outHeight >= LayoutConstants.HEIGHT_FILMSTRIP);
                                if(!isAbleToSave || bmp == null){
                                    INDEX_PREFETCHER = -1;
                                }

                                // scaleStep is outHeight / mMaxHeight, at least 1. If the image
                                // subsampled by scaleStep still has more than 307200 pixels,
                                // inSampleSize becomes ceil(sqrt(pixels / 307200)) instead. With
                                // mMaxHeight 1000 and a 4000x3000 image: scaleStep 3, 12000000/9 =
                                // 1333333 > 307200, so inSampleSize = ceil(sqrt(39.06)) = 7.
                                int scaleStep = opts.outHeight / mMaxHeight;
                                scaleStep = (scaleStep == 0) ? 1 : scaleStep;
                                boolean needExtraWidth = opts.outWidth * opts.outHeight / (scaleStep * scaleStep) > 307200;
                                opts.inSampleSize = needExtraWidth ? (int) Math.ceil(Math.sqrt(opts.outWidth
                                        * opts.outHeight / 307200.0)) : scaleStep;

                                {
                                    if (isCancelOperationAndRecycleBitmap(bmp)) {
                                        LOCK.unlock();
                                        return null;
                                    }
                                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                                }
                                t2 = System.currentTimeMillis();
                            }
                            // No usable EXIF thumbnail: decode the original file, unless the
                            // thumbnail worker already owns pos, in which case the claim is
                            // dropped and null returned.
                            if (bmp == null) {
                                // can't find EXIF Thumbnail or thumbnail size is
                                // too small to decode
                                if(INDEX_THUMBWORKER == pos){
                                    INDEX_PREFETCHER = -1;
                                    return null;
                                }
                                // LOCK is released before the full-file decode, so the thumbnail
                                // worker can claim other positions meanwhile.
                                LOCK.unlock();
                                t1 = System.currentTimeMillis();
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                try {
                                    mPrefetchDecodeLock.lock();
                                    mPrefetchOptions = opts;
                                } finally {
                                    mPrefetchDecodeLock.unlock();
                                }
                                opts.inJustDecodeBounds = true;
                                opts.inPreferredConfig = Config.RGB_565;

                                // content URIs are decoded through a file descriptor
                                String dataPath = fromData.getDataPath();
                                boolean useFileDescriptor = false;
                                if (isCancelOperationAndRecycleBitmap(bmp)) {
                                    return null;
                                }
                                // Paths starting with "content" go through
                                // BitmapUtil.decodeFileDescriptor and others are decoded by path;
                                // the bounds pass and the real decode take the same route.
                                if (dataPath != null && dataPath.startsWith("content")) {
                                    BitmapUtil.decodeFileDescriptor(mContext, dataPath, opts);
                                    useFileDescriptor = true;
                                } else {
                                    BitmapFactory.decodeFile(dataPath, opts);
                                }

                                t6 = System.currentTimeMillis();
                                opts.inJustDecodeBounds = false;
                                // Same sample-size rule as the EXIF path above.
                                int scaleStep = opts.outHeight / mMaxHeight;
                                scaleStep = (scaleStep == 0) ? 1 : scaleStep;
                                boolean needExtraWidth = opts.outWidth * opts.outHeight / (scaleStep * scaleStep) > 307200;
                                opts.inSampleSize = needExtraWidth ? (int) Math.ceil(Math.sqrt(opts.outWidth
                                        * opts.outHeight / 307200.0)) : scaleStep;

                                if (isCancelOperationAndRecycleBitmap(bmp)) {
                                    return null;
                                }
                                if (useFileDescriptor) {
                                    bmp = BitmapUtil.decodeFileDescriptor(mContext, dataPath, opts);
                                } else {
                                    bmp = BitmapFactory.decodeFile(dataPath, opts);
                                }

                                try {
                                    mPrefetchDecodeLock.lock();
                                    mPrefetchOptions = null;
                                } finally {
                                    mPrefetchDecodeLock.unlock();
                                }

                                // A result decoded through a file descriptor is not written to the
                                // cache.
                                if(!useFileDescriptor)
                                    isAbleToSave = true;
                                else{
                                    isAbleToSave = false;
                                }
                                t2 = System.currentTimeMillis();
                            } else {
                                // The EXIF decode produced a bitmap, so LOCK is released now that
                                // the claim check is over.
                                LOCK.unlock();
                            }
                        }
                    }
                    // Post-processing applies the item's stored rotation, scales to mMaxHeight
                    // through countNewSize, crops results wider than WIDTH_FILMSTRIP_MAX, then
                    // appends the reflection drawn on mReflectionBkg. Cancellation is checked
                    // before each step and recycles the current bitmap.
                    if (bmp != null) {
                        if (fromData instanceof ImageManager.Image) {
                            int rotation = ((ImageManager.Image) fromData).getDegreesRotated();
                            if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                            bmp = ImageManager.rotate(bmp, rotation);
                        }
                        int newSize[] = MapperHelper.countNewSize(bmp.getWidth(), bmp.getHeight(), mMaxHeight);
                        if (newSize[0] > LayoutConstants.WIDTH_FILMSTRIP_MAX) {
                            if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                            bmp = MapperHelper.CropForExtraWidth(bmp, newSize, LayoutConstants.WIDTH_FILMSTRIP_MAX);
                            newSize[0] = LayoutConstants.WIDTH_FILMSTRIP_MAX;
                        }
                        t3 = System.currentTimeMillis();
                        if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                        bmp = MapperHelper.resize(bmp, newSize[0], newSize[1]);
                        t4 = System.currentTimeMillis();
                        if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                        bmp = MapperHelper.addReflection(bmp, mReflectionBkg);
                        t5 = System.currentTimeMillis();

                    } else if (!OOM) {
                        // display broken image if image is Corrupted
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(fromData.getDataPath(), opts);
                        // When even the bounds cannot be read, the placeholder uses WIDTH_VIDEO by
                        // HEIGHT_FILMSTRIP.
                        if (opts.outWidth == 0 && opts.outHeight == 0) {
                            opts.outWidth = LayoutConstants.WIDTH_VIDEO;
                            opts.outHeight = LayoutConstants.HEIGHT_FILMSTRIP;
                        }
                        int size[];
                        // Width and height are swapped for images rotated by 90 or 270 degrees, so
                        // the placeholder matches the rotated shape.
                        if (fromData instanceof ImageManager.Image
                                && ((ImageManager.Image) fromData).getDegreesRotated() % 180 != 0) {
                            size = MapperHelper.countNewSize(opts.outHeight, opts.outWidth,
                                    LayoutConstants.HEIGHT_FILMSTRIP);
                        } else {
                            size = MapperHelper.countNewSize(opts.outWidth, opts.outHeight,
                                    LayoutConstants.HEIGHT_FILMSTRIP);
                        }
                        if (size[0] > LayoutConstants.WIDTH_FILMSTRIP_MAX) {
                            size[0] = LayoutConstants.WIDTH_FILMSTRIP_MAX;
                        }
                        fromData.fileCorrupted();
                        // The extra height holds one separator row plus HEIGHT_REFLECTION, left
                        // unpainted below the gray rectangle.
                        bmp = Bitmap.createBitmap(size[0], size[1] + 1 + LayoutConstants.HEIGHT_REFLECTION,
                                Config.ARGB_8888);
                        Bitmap brokenIcon = BitmapFactory.decodeResource(mContext.getResources(),
                                R.drawable.photo_fail_gridview);
                        final Canvas c = new Canvas(bmp);
                        Paint p = new Paint();
                        p.setColor(Color.rgb(191, 191, 191));

                        c.drawRect(0, 0, size[0], size[1], p);
                        c.drawBitmap(brokenIcon, (size[0] - brokenIcon.getWidth()) / 2, (size[1] - brokenIcon.getHeight())
                                / 2, new Paint(Paint.ANTI_ALIAS_FLAG));
                        brokenIcon.recycle();
                        LOCK.lock();
                        INDEX_PREFETCHER = -1;
                        LOCK.unlock();
                        if (LAYOUT_CHANGED_A) {
                            return null;
                        } else {
                            return bmp;
                        }
                    } else {
                        if (fromData.getDataPath() != null) {
                            message = "Image Decode error for file path="
                                    + fromData.getDataPath() + " ("
                                    + "file exists ? " + new File(fromData.getDataPath()).exists()
                                    + ")";
                        }
                        counter = 5;
                    }
                } catch (OutOfMemoryError ex) {
                    message = ex.toString();
                    if (bmp != null) {
                        bmp.recycle();
                    }
                    bmp = null;
                } finally {
                    // Every exit from the attempt, including the early returns inside the try,
                    // releases LOCK if this thread still holds it.
                    if (LOCK.isHeldByCurrentThread()) {
                        LOCK.unlock();
                    }
                }
            } while (bmp == null && counter <= 3);

            // All attempts failed: release the claim and return the error bitmap.
            if (bmp == null) {
                Log.w(TAG, "ERROR when decode files[" + fromData.getDataPath() + "] msg=" + message);
                LOCK.lock();
                INDEX_PREFETCHER = -1;
                LOCK.unlock();
                return LAYOUT_CHANGED_A ? null : error;
            }

            // The cache is written only for non-DRM, non-corrupted items, with both Constants
            // cache switches on, the layout unchanged and the source marked savable. encode itself
            // skips a file name another thread is already encoding.
            if (bSaveToCache && Constants.MAKE_CACHE_IN_PREFETCHER && !fromData.isDrm() && !fromData.isCorrupted()
                    && Constants.SAVE_CACHE_FILE  && bmp !=null && !LAYOUT_CHANGED_A && isAbleToSave) {
                try {
                    t1 = System.currentTimeMillis();
                    // Writes the JPEG, then registers it as a filmstrip thumbnail row for still
                    // images; failures are only logged and the bitmap is still returned.
                    encode(cache_file, bmp);

                    if (!fromData.isVideo()) {
                        writeIntoDB(cacheFileName, fromData.fullSizeImageId(), bmp, true);
                    }
                    t2 = System.currentTimeMillis();
                    Constants.sdMemoryChecker();

                } catch (FileNotFoundException fe) {
                    Log.e(TAG, "file not found " + fe.getMessage() + fe.getCause());
                    fe.printStackTrace();
                } catch (Exception ie) {
                    Log.e(TAG, "other exception " + ie.getMessage());
                }
            }

            // encode or writeIntoDB may have recycled bmp on cancellation, so it is checked again
            // before being returned.
            if (bmp == null || bmp.isRecycled()) {
                Log.w(TAG, "ERROR when decode files[" + fromData.getDataPath() + "] msg=" + message);
                LOCK.lock();
                INDEX_PREFETCHER = -1;
                LOCK.unlock();
                return LAYOUT_CHANGED_A ? null : error;
            }
        } else if (mLayoutFlag == 10) {

            LAYOUT_CHANGED_A = false;
            String cacheFileName = MapperHelper.generateCacheFileName(fromData, mLayoutFlag,
                    LayoutConstants.HEIGHT_GRID);
            File cache_file = new File(cacheFileName);

            if(!cache_file.getParentFile().exists()){
                cache_file.getParentFile().mkdirs();
            }

            int counter = 0;
            t1 = System.currentTimeMillis();
            do {
                counter++;
                try {
                    // try to get existed files first
                    File raw_cache_file = new File(cacheFileName + ".raw");
                    if (raw_cache_file.exists()) {
                        t1 = System.currentTimeMillis();
                        bmp = bm_file_read_raw(pos, cacheFileName + ".raw", LayoutConstants.HEIGHT_GRID,
                                LayoutConstants.HEIGHT_GRID);
                        t2 = System.currentTimeMillis();
                        if (bmp != null) {
                            return LAYOUT_CHANGED_A ? null : bmp;
                        }
                    }

                    LOCK.lock();
                    raw_cache_file = new File(cacheFileName + ".raw");
                    boolean exists = raw_cache_file.exists();
                    LOCK.unlock();
                    if (exists) {
                        t1 = System.currentTimeMillis();
                        bmp = bm_file_read_raw(pos, cacheFileName + ".raw", LayoutConstants.HEIGHT_GRID,
                                LayoutConstants.HEIGHT_GRID);
                        t2 = System.currentTimeMillis();
                        if (bmp != null) {
                            return LAYOUT_CHANGED_A ? null : bmp;
                        }
                    }
                    // Claims pos and backs off if the thumbnail worker already has it; the finally
                    // block releases LOCK on that return.
                    LOCK.lock();
                    INDEX_PREFETCHER = pos;
                    if (INDEX_THUMBWORKER == INDEX_PREFETCHER) {
                        INDEX_PREFETCHER = -1;
                        return null;
                    }
                    LOCK.unlock();
                    if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                    if(fromData.isDrm()){
                        bmp = fromData.miniThumbBitmap();
                        if (bmp == null) {
                            bmp = MapperHelper.getDefaultBitmap(fromData, -1, mContext, mLayoutFlag, false);
                        }
                    }else{
                        // Non-DRM items go through MapperHelper.miniThumbBitmap at HEIGHT_GRID;
                        // this path draws no broken-image placeholder.
                        bmp = MapperHelper.miniThumbBitmap(mContext, this, fromData.getDataPath(),
                                LayoutConstants.HEIGHT_GRID, fromData.isVideo(), fromData, false);
                    }
                } catch (OutOfMemoryError ex) {
                    // Only the message is recorded; the loop retries while bmp is null and counter
                    // allows.
                    message = ex.toString();
                } finally {
                    if (LOCK.isHeldByCurrentThread()) {
                        LOCK.unlock();
                    }
                }
            } while (bmp == null && counter <= 3);

            t2 = System.currentTimeMillis();

            // The raw file is written as a HEIGHT_GRID square, and its database row is added only
            // if that write succeeded.
            if (bSaveToCache && Constants.MAKE_CACHE_IN_PREFETCHER && !fromData.isDrm() && !fromData.isCorrupted()
                    && Constants.SAVE_CACHE_FILE  && bmp !=null && !LAYOUT_CHANGED_A) {
                try {
                    System.currentTimeMillis();
                    if (bm_file_write_raw(pos, cacheFileName + ".raw", bmp, true)) {
                        if (!fromData.isVideo()) {
                            writeIntoDB(cacheFileName + ".raw", fromData.fullSizeImageId(), bmp, false);
                        }
                    }
                    System.currentTimeMillis();

                    Constants.sdMemoryChecker();

                } catch (Exception ie) {
                    Log.e(TAG, "other exception " + ie.getMessage());
                }
            }
            if (bmp == null || bmp.isRecycled()) {
                Log.w(TAG, "ERROR when decode files[" + fromData.getDataPath() + "] msg=" + message);
                LOCK.lock();
                INDEX_PREFETCHER = -1;
                LOCK.unlock();
                return LAYOUT_CHANGED_A ? null : error;
            }
        }
        // Common exit: release the prefetch claim, and drop the result if setViewMode ran during
        // the call.
        LOCK.lock();
        INDEX_PREFETCHER = -1;
        LOCK.unlock();
        return LAYOUT_CHANGED_A ? null : bmp;
    }

    /**
     * Thumbnail-worker counterpart of transform: builds and caches the bitmap for pos when no
     * cache file exists yet. Returns null when the cache already exists, when transform holds pos,
     * on cancellation, on failure, for corrupted files and for unknown layout flags. Otherwise it
     * returns the bitmap, unless setViewMode ran meanwhile.
     */
    public Bitmap createThumbnail(int pos, ImageManager.IImage fromData) {
        if (fromData == null) {
            return null;
        }

        Bitmap bmp = null;
        boolean bSaveToCache = true;
        if (mLayoutFlag == 20) {
            LAYOUT_CHANGED_B = false;
            String cacheFileName = MapperHelper.generateCacheFileName(fromData, mLayoutFlag,
                    LayoutConstants.HEIGHT_FILMSTRIP);
            File cache_file = new File(cacheFileName);

            if(!cache_file.getParentFile().exists()){
            	cache_file.getParentFile().mkdirs();
            }

            // Resets the counter field rather than a local; as in transform this allows up to four
            // attempts.
            counter = 0;
            boolean OOM = false;
            do {
                OOM = false;
                counter++;
                try {
                    // try to get existed files first
                    if (cache_file.exists()) {
                        return null;
                    }

                    // Claims pos and backs off if transform already has it. LOCK is released right
                    // after the check, so the decode below runs without it.
                    LOCK.lock();
                    INDEX_THUMBWORKER = pos;
                    if (INDEX_THUMBWORKER == INDEX_PREFETCHER) {
                        INDEX_THUMBWORKER = -1;
                        return null;
                    }
                    LOCK.unlock();

                    if (fromData.isDrm()) {
                        t1 = System.currentTimeMillis();
                        if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                        bmp = fromData.miniThumbBitmap();
                        if (bmp == null) {
                            bmp = MapperHelper.getDefaultBitmap(fromData, -1, mContext, mLayoutFlag, false);
                        }
                        t2 = System.currentTimeMillis();
                    } else if (!fromData.isDrm() && fromData.isVideo()) {
                        t1 = System.currentTimeMillis();
                        if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                        try {
                            bmp = fromData.thumbBitmap();
                        } catch (OutOfMemoryError ex) {
                            OOM = true;
                        }
                        t2 = System.currentTimeMillis();
                    } else {
                        // Decodes the original file with the same bounds pass and sample-size rule
                        // as transform, publishing its Options for cancelCurrentDecode.
                        t1 = System.currentTimeMillis();
                        BitmapFactory.Options opts =  new BitmapFactory.Options();
                        try {
                            mThumbworkerDecodeLock.lock();
                            mThumbWorkerOptions = opts;
                        } finally {
                            mThumbworkerDecodeLock.unlock();
                        }
                        opts.inJustDecodeBounds = true;
                        opts.inPreferredConfig = Config.RGB_565;
                        {
                            if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                            BitmapFactory.decodeFile(fromData.getDataPath(), opts);
                        }
                        t6 = System.currentTimeMillis();
                        opts.inJustDecodeBounds = false;
                        int scaleStep = opts.outHeight / mMaxHeight;
                        scaleStep = (scaleStep == 0) ? 1 : scaleStep;
                        boolean needExtraWidth = opts.outWidth * opts.outHeight / (scaleStep * scaleStep) > 307200;
                        opts.inSampleSize = needExtraWidth ? (int) Math.ceil(Math.sqrt(opts.outWidth
                                * opts.outHeight / 307200.0)) : scaleStep;
                        {
                            if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                            bmp = BitmapFactory.decodeFile(fromData.getDataPath(), opts);
                        }
                        t2 = System.currentTimeMillis();
                        try {
                            mThumbworkerDecodeLock.lock();
                            mThumbWorkerOptions = null;
                        } finally {
                            mThumbworkerDecodeLock.unlock();
                        }
                    }
                    // Same rotate, width-crop, resize and reflection steps as transform.
                    if (bmp != null) {
                        if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                        if (fromData instanceof ImageManager.Image) {
                            int rotation = ((ImageManager.Image) fromData).getDegreesRotated();
                            bmp = ImageManager.rotate(bmp, rotation);
                        }
                        int newSize[] = MapperHelper.countNewSize(bmp.getWidth(), bmp.getHeight(), mMaxHeight);
                        if (newSize[0] > LayoutConstants.WIDTH_FILMSTRIP_MAX) {
                            bmp = MapperHelper.CropForExtraWidth(bmp, newSize, LayoutConstants.WIDTH_FILMSTRIP_MAX);
                            newSize[0] = LayoutConstants.WIDTH_FILMSTRIP_MAX;
                        }
                        t3 = System.currentTimeMillis();
                        if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                        bmp = MapperHelper.resize(bmp, newSize[0], newSize[1]);
                        t4 = System.currentTimeMillis();
                        if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                        bmp = MapperHelper.addReflection(bmp, mReflectionBkg);
                        t5 = System.currentTimeMillis();

                    } else {
                        if (isCancelOperationAndRecycleBitmap(bmp)) return null;
                        // Out of memory: record the diagnostic and stop retrying.
                        if (OOM) {
                            if (fromData.getDataPath() != null) {
                                message = "Image Decode error for file path="
                                        + fromData.getDataPath() + " ("
                                        + "file exists ? "
                                        + new File(fromData.getDataPath()).exists() + ")";
                            }
                            counter = 5;
                        } else {
                            // display broken image if image is Corrupted
                            int size[] = new int[2];
                            size[0] = LayoutConstants.WIDTH_VIDEO;
                            size[1] = LayoutConstants.HEIGHT_FILMSTRIP;
                            // Marks the item as corrupted and returns null after the placeholder
                            // is drawn; the placeholder is neither returned nor cached.
                            fromData.fileCorrupted();
                            bmp = Bitmap.createBitmap(size[0], size[1]
                                    + LayoutConstants.HEIGHT_REFLECTION, Config.ARGB_8888);
                            Bitmap brokenIcon = BitmapFactory.decodeResource(mContext.getResources(),
                                    R.drawable.photo_fail_gridview);
                            final Canvas c = new Canvas(bmp);
                            Paint p = new Paint();
                            p.setColor(Color.rgb(191, 191, 191));
                            c.drawRect(0, 0, size[0], size[1], p);
                            c.drawBitmap(brokenIcon, (LayoutConstants.WIDTH_VIDEO - brokenIcon.getWidth()) / 2,
                                    (LayoutConstants.HEIGHT_FILMSTRIP - brokenIcon.getHeight()) / 2, new Paint(
                                            Paint.ANTI_ALIAS_FLAG));

                            brokenIcon.recycle();

                            LOCK.lock();
                            INDEX_THUMBWORKER = -1;
                            LOCK.unlock();
                            return null;
                        }
                    }
                } catch (OutOfMemoryError ex) {
                    // Records the message, sets OOM, frees any partial bitmap and lets the loop
                    // retry; the next attempt resets OOM to false.
                    message = ex.toString();
                    OOM = true;
                    if (bmp != null) {
                        bmp.recycle();
                    }
                    bmp = null;
                } finally {
                    if (LOCK.isHeldByCurrentThread()) {
                        LOCK.unlock();
                    }
                }
            } while (bmp == null && counter <= 3);

            if (bmp == null) {
                Log.w(TAG, "ERROR when decode files[" + fromData.getDataPath() + "] msg=" + message);
                LOCK.lock();
                INDEX_THUMBWORKER = -1;
                LOCK.unlock();
                return null;
            }

            // Unlike transform, this condition does not check MAKE_CACHE_IN_PREFETCHER.
            if (bSaveToCache && !fromData.isDrm() && !fromData.isCorrupted() && Constants.SAVE_CACHE_FILE
                    && bmp != null && !OOM && !LAYOUT_CHANGED_B) {
                try {
                    {
                        t1 = System.currentTimeMillis();
                        encode(cache_file, bmp);
                        if (!fromData.isVideo())
                            writeIntoDB(cacheFileName, fromData.fullSizeImageId(), bmp, true);
                    }
                    t2 = System.currentTimeMillis();
                    Constants.sdMemoryChecker();

                } catch (FileNotFoundException fe) {
                    Log.e(TAG, "file not found " + fe.getMessage() + fe.getCause());
                    fe.printStackTrace();
                } catch (Exception ie) {
                    Log.e(TAG, "other exception " + ie.getMessage());
                }
            }

            if (bmp == null || bmp.isRecycled()) {
                Log.w(TAG, "ERROR when decode files[" + fromData.getDataPath() + "] msg=" + message);
                LOCK.lock();
                INDEX_THUMBWORKER = -1;
                LOCK.unlock();
                return null;
            }
        } else if (mLayoutFlag == 10) {

            // Grid layout: work is skipped when either the raw file or a file at the plain cache
            // name already exists.
            LAYOUT_CHANGED_B = false;
            Log.i(TAG, "Create thumbnail for: " + fromData.getDataPath());
            String cacheFileName = MapperHelper.generateCacheFileName(fromData, mLayoutFlag,
                    LayoutConstants.HEIGHT_GRID);
            File cache_file = new File(cacheFileName);

            if(!cache_file.getParentFile().exists()){
            	cache_file.getParentFile().mkdirs();
            }

            counter = 0;
            t1 = System.currentTimeMillis();
            boolean OOM = false;
            do {
                counter++;
                try {
                    // try to get existed files first
                    File raw_cache_file = new File(cacheFileName + ".raw");
                    if (raw_cache_file.exists()) {
                        return null;
                    }
                    if (cache_file.exists()) {
                        return null;
                    }

                    // Claims pos and backs off if transform already has it; LOCK is released
                    // before decoding.
                    LOCK.lock();
                    INDEX_THUMBWORKER = pos;
                    if (INDEX_THUMBWORKER == INDEX_PREFETCHER) {
                        INDEX_THUMBWORKER = -1;
                        return null;
                    }
                    LOCK.unlock();
                    if (isCancelOperationAndRecycleBitmap(bmp)) return null;

                    if(fromData.isDrm()){
                        bmp = fromData.miniThumbBitmap();
                        if (bmp == null) {
                            bmp = MapperHelper.getDefaultBitmap(fromData, -1, mContext, mLayoutFlag, false);
                        }
                    }else{
                        bmp = MapperHelper.miniThumbBitmap(mContext, this, fromData.getDataPath(),
                                LayoutConstants.HEIGHT_GRID, fromData.isVideo(), fromData, false);
                    }
                } catch (OutOfMemoryError ex) {
                    message = ex.toString();
                    OOM = true;
                    if (bmp != null) {
                        bmp.recycle();
                    }
                    bmp = null;
                } finally {
                    if (LOCK.isHeldByCurrentThread()) {
                        LOCK.unlock();
                    }
                }
            } while (bmp == null && counter <= 3);

            t2 = System.currentTimeMillis();

            // Raw write and database row, as in transform's grid path.
            if (bSaveToCache && !fromData.isDrm() && !fromData.isCorrupted() && Constants.SAVE_CACHE_FILE
                    && bmp != null && !OOM && !LAYOUT_CHANGED_B) {
                try {
                    System.currentTimeMillis();
                    if (bm_file_write_raw(pos, cacheFileName + ".raw", bmp, true)) {
                        if (!fromData.isVideo()) {
                            writeIntoDB(cacheFileName + ".raw", fromData.fullSizeImageId(), bmp, false);

                        }

                    }
                    System.currentTimeMillis();
                    Constants.sdMemoryChecker();

                } catch (Exception ie) {
                    Log.e(TAG, "other exception " + ie.getMessage());
                }
            }

            if (bmp == null || bmp.isRecycled()) {
                Log.w(TAG, "ERROR when decode files[" + fromData.getDataPath() + "] msg=" + message);
                LOCK.lock();
                INDEX_THUMBWORKER = -1;
                LOCK.unlock();
                return null;
            }
        }
        // Every normal exit releases the worker claim, and a layout change during the call turns
        // the result into null.
        if (LAYOUT_CHANGED_B) {
            LOCK.lock();
            INDEX_THUMBWORKER = -1;
            LOCK.unlock();
            bmp = null;
        } else {
            LOCK.lock();
            INDEX_THUMBWORKER = -1;
            LOCK.unlock();
        }

        return bmp;
    }

    /**
     * Registers the bitmap's pixel count with the cache manager for the file's storage; does
     * nothing when canceled.
     */
    private void insertToFleCache(String absFilePath, Bitmap bmp) {
        if (isCancelOperationAndRecycleBitmap(bmp)) return;

        if (DeviceStorageManager.isFileOnPhoneStorage(absFilePath))
            FCM_PHONE.insert(absFilePath, bmp.getWidth() * bmp.getHeight());
        else
            FCM.insert(absFilePath, bmp.getWidth() * bmp.getHeight());
    }

    /**
     * Compresses bmp as JPEG at quality 85 into file. Skips when canceled or when another thread
     * is already encoding a file of the same name; the name is released in finally even if writing
     * fails. Only the name without its directory is compared, so equal names in different folders
     * also block each other.
     */
    private void encode(File file, Bitmap bmp) throws IOException {
        if (isCancelOperationAndRecycleBitmap(bmp)) return;

        if (!CheckEncodingFile(true, file.getName()))
            return;

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(CompressFormat.JPEG, 85, out);
        } finally {
            if (out != null)
                out.close();

            CheckEncodingFile(false, file.getName());
        }
    }

    /**
     * With bEncode true, claims fileName and returns false if it is already claimed; with false,
     * releases it and returns true. synchronized makes the check and the add one atomic step.
     */
    private synchronized boolean CheckEncodingFile(boolean bEncode, String fileName) {
        if (bEncode) {
            if (mSet.contains(fileName))
                return false;
            else
                mSet.add(fileName);
        } else
            mSet.remove(fileName);

        return true;
    }

    /**
     * Asks each in-flight decode to stop by calling requestCancelDecode on its published Options.
     * Each field is read under its own lock, so it cannot be cleared between the null check and
     * the call.
     */
    private void cancelCurrentDecode() {
        try {
            mThumbworkerDecodeLock.lock();
            if (mThumbWorkerOptions != null) {
                Log.d(TAG, "cancel thumbnail worker current decode");
                mThumbWorkerOptions.requestCancelDecode();
            }
        } finally {
            mThumbworkerDecodeLock.unlock();
        }
        try {
            mPrefetchDecodeLock.lock();
            if (mPrefetchOptions != null) {
                Log.d(TAG, "cancel prefetch current decode");
                mPrefetchOptions.requestCancelDecode();
            }
        } finally {
            mPrefetchDecodeLock.unlock();
        }
    }

    public void cancelOperation() {
        Log.d(TAG, "cancel current decode operation");
        // The flag is set before aborting, so steps after the aborted decode also see the
        // cancellation.
        mCancelOperation = true;
        cancelCurrentDecode();
    }

    /**
     * Must be called before new work after cancelOperation; until then every check returns true
     * and recycles the bitmaps passed to it.
     */
    public void startOperation() {
        Log.d(TAG, "decode operation start");
        mCancelOperation = false;
    }

    /**
     * for decode function canceled, the bitmap maybe included in return value
     * and some status error, so we have to judge the operating has been canceled in the middle of operating
     * @param b
     * @return is cancel the current decoding operation
     */
    private boolean isCancelOperationAndRecycleBitmap(Bitmap b) {
        // Recycles b only when canceled and b is not already recycled; callers must not use b
        // after a true return.
        if (mCancelOperation) {
            Log.d(TAG, "decode operation has been canceled");
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }

        return mCancelOperation;
    }

    /**
     * Removes a cache file whose database row is skipped because of cancellation.
     */
    private void deleteGarbageFile(String file) {
        try {
            Log.d(TAG, "delete garbage file " + file);
            File garbage = new File(file);
            garbage.delete();
        } catch (Exception e) {
            Log.e(TAG, "garbage file " + file + ", is not exists");
        }

    }

    @Override
    public void setViewMode(int layoutMode) {
        // Marks both paths' in-flight results as stale before the layout switches.
        LAYOUT_CHANGED_A = true;
        LAYOUT_CHANGED_B = true;
        super.setViewMode(layoutMode);
    }

    /**
     * Inserts a thumbnail row for cacheFileName with kind 101 for filmstrip JPEGs or 103 for raw
     * grid files, plus the source image id and the bitmap's size. The row goes to the phone or
     * external thumbnails URI, depending on where the file lives. On cancellation the cache file
     * is deleted instead, so it is not left without a row.
     */
    private void writeIntoDB(String cacheFileName, long fullSizeImageId, Bitmap bmp, boolean bFilmStripMode) {
        if (isCancelOperationAndRecycleBitmap(bmp)) {
            deleteGarbageFile(cacheFileName);
            return;
        }

        // The initial capacity matches the five values put below.
        ContentValues values = new ContentValues(5);
        values.put("_data", cacheFileName);
        if (bFilmStripMode)
            values.put("kind", 101);
        else
            values.put("kind", 103);
        values.put("image_id", fullSizeImageId);
        values.put("height", bmp.getHeight());
        values.put("width", bmp.getWidth());
        if(DeviceStorageManager.isFileOnPhoneStorage(cacheFileName))
            mContext.getContentResolver().insert(DeviceStorageManager.getPhonePhotosThumbsUri(), values);
        else
            mContext.getContentResolver().insert(DeviceStorageManager.getExternalPhotosThumbsUri(), values);
    }

    /**
     * Pausing holds LOCK until the matching resume call, stalling transform and createThumbnail at
     * their next LOCK.lock(). ReentrantLock requires the unlock to come from the thread that
     * locked it, or it throws IllegalMonitorStateException, and nested pauses on one thread need
     * as many resumes.
     */
    @Override
    public void pauseThumbnailCreation(boolean isPause) {
        if (isPause)
            LOCK.lock();
        else
            LOCK.unlock();

    }

}
