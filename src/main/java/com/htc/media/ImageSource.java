/*
 * Turns one still image file into a single-frame media source: it decodes the file to a Bitmap,
 * records its size and EXIF rotation in a MediaFormat, tells a prepare listener, and paints the
 * bitmap once onto a Surface. start() runs the decode task either on the caller's thread or on a
 * new thread. The task uses a panorama decoder when a retriever is present and reports panorama
 * metadata, and otherwise uses BitmapFactory with subsampling. read(buffer, time) reports the
 * frame state for a timestamp, outputToTarget draws and frees the bitmap, and stop() frees
 * everything and releases the surface. The mStated, mPrepared and mBitmap fields are shared
 * between these calls and the decode thread.
 */
package com.htc.media;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.htc.lib1.panoviewer.DataRetriever;
import com.htc.media.buffer.MediaBuffer;
import com.htc.media.interfaces.IMediaSource;
import com.htc.media.internal.BMPLoader;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

/**
 * The ImageSource is a media source class
 * used to get frame data of image files.
 * @hide
 */
public class ImageSource implements IMediaSource {
    /**
     * Caps on decoded size. They are static and mutable, so the drop to 960x540 in
     * prepareGeneralImageSource holds for every later instance in the process.
     */
    static int MAX_BITMAP_WIDTH = 1920;
    static int MAX_BITMAP_HEIGHT = 1080;
    private Surface mSurface = null;
    private long mDuration = 0;
    private String mImageSource = null;
    private SeekListener mSeekListener = null;
    /**
     * True from start() until stop(). While it is false, read and seek refuse work, and a decode
     * that finishes discards its bitmap.
     */
    private boolean mStated = false;
    private PrepareListener mPrepareListener = null;
    private ReleaseListener mReleaseListener = null;
    /**
     * Set after onPrepared fires, so the listener is told at most once. It also lets read report
     * Repeated once the bitmap has been drawn and freed.
     */
    private boolean mPrepared = false;
    private Thread mPrepareThread = null;
    /**
     * The decoded frame. It is null before decode, after outputToTarget draws it, and after stop.
     */
    private Bitmap mBitmap = null;
    private final MediaFormat mMediaFormat = new MediaFormat();
    private DataRetriever mPanoDataRetriever = null;

    ImageSource(String imageSource, long duration, Surface surface) {
        mSurface = surface;
        mDuration = duration;
        mImageSource = imageSource;

        // Width and height start at 0 so getFormat already holds both keys before the decode
        // finishes.
        mMediaFormat.setInteger(MediaFormat.KEY_WIDTH, 0);
        mMediaFormat.setInteger(MediaFormat.KEY_HEIGHT, 0);
    }

    private void preparePanaormaSource() {
        try {
            // Any exception here is only logged and leaves mBitmap null, which takes the error
            // branch below.
            mBitmap = mPanoDataRetriever.decodeThumbnail(MAX_BITMAP_WIDTH,
                    MAX_BITMAP_HEIGHT,
                    16,
                    2,
                    false,
                    null);
        } catch (Exception e) {
            Log.e("ImageSource", "failed to decode Pana image");
        }
        if (mBitmap == null) {
            if (mPrepareListener != null) {
                mPrepareListener.onPrepareError(new Exception("Failed to decode image"));
            }
        } else {
            int w, h;

            updateRotationInfo();
            w = mBitmap.getWidth();
            h = mBitmap.getHeight();
            mMediaFormat.setInteger(MediaFormat.KEY_WIDTH, w);
            mMediaFormat.setInteger(MediaFormat.KEY_HEIGHT, h);

            if (mPrepareListener != null && !mPrepared) {
                android.util.Log.i("ImageSource", "\tperformance end prepare image source (pano) for " + mImageSource + " " + hashCode());
                mPrepareListener.onPrepared(0);
                mPrepared = true;
            }
            // stop() may run on another thread while the decode is in progress. In that case the
            // new bitmap is freed at once even though onPrepared has fired.
            if (!mStated && mBitmap != null) {
                // recycle, if it already stopped.
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }

    private void prepareGeneralImageSource() {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            try {
                // Sets a field looked up by reflection. If the field is missing or not accessible,
                // the size caps are lowered for this decode and all later ones.
                Field allocField = BitmapFactory.Options.class.getField("inNativeAlloc");
                allocField.setBoolean(opts, true);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                MAX_BITMAP_WIDTH = 960;
                MAX_BITMAP_HEIGHT = 540;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                MAX_BITMAP_WIDTH = 960;
                MAX_BITMAP_HEIGHT = 540;
            }
            // decodeBounds leaves inJustDecodeBounds true. It must be reset here, or decodeFile
            // would return only the bounds and a null bitmap.
            decodeBounds(opts);
            opts.inJustDecodeBounds = false;
            updateRotationInfo();
            mBitmap = BitmapFactory.decodeFile(mImageSource, opts);
            if (mBitmap == null) {
                if (mPrepareListener != null) {
                    mPrepareListener.onPrepareError(new Exception("Failed to decode image"));
                }
            } else {
                int w, h;

                w = mBitmap.getWidth();
                h = mBitmap.getHeight();
                mMediaFormat.setInteger(MediaFormat.KEY_WIDTH, w);
                mMediaFormat.setInteger(MediaFormat.KEY_HEIGHT, h);

                if (mPrepareListener != null && !mPrepared) {
                    android.util.Log.i("ImageSource", "\tperformance end prepare image source for " + mImageSource + " " + hashCode());
                    mPrepareListener.onPrepared(0);
                    mPrepared = true;
                }
                if (!mStated && mBitmap != null) {
                    // recycle, if it already stopped.
                    mBitmap.recycle();
                    mBitmap = null;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Reads just the BMP header through BMPLoader. Any failure returns null, and decodeBounds then
     * falls back to BitmapFactory's own bounds pass. The stream is closed in finally on every
     * path.
     */
    private BMPLoader.BitmapHeader getBitmapHeader() {
        BMPLoader.BitmapHeader header = null;
        BMPLoader loader = new BMPLoader();
        BufferedInputStream s = null;

        try {
            s = new BufferedInputStream(new FileInputStream(mImageSource));
            header = loader.getBMPImageHeader(s);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return header;
    }

    /**
     * Decode task, which prepares (decodes) the image frame.
     */
    private final Runnable mDecodeProc = new Runnable() {
        /**
         * Main method of the decode task. The image frame is prepared here.
         */
        @Override
        public void run() {
            try {
                android.util.Log.i("ImageSource", "performance start prepare image source for " + mImageSource + " " + ImageSource.this.hashCode());

                // Check panorama metadata, and decide use general method or panorama methods to decode image
                if (mPanoDataRetriever != null) {
                    try {
                        // If the retriever's native library cannot be linked, the image is decoded
                        // the general way instead.
                        mPanoDataRetriever.setDataSource(mImageSource);
                    } catch(java.lang.UnsatisfiedLinkError e){
                        Log.e("ImageSource", "error performance " + e.getLocalizedMessage());
                        prepareGeneralImageSource();
                        return;
                    }
                    boolean isPano = mPanoDataRetriever.extractMetaDataAsBoolean("ISPANORAMA");
                    Log.i("ImageSource", "isPanaoramaPlus: "+ isPano +" " + ImageSource.this.hashCode());
                    if (isPano) {
                        preparePanaormaSource();
                    } else {
                        prepareGeneralImageSource();
                    }
                } else {
                    prepareGeneralImageSource();
                }
            } catch (NullPointerException e) {
                Log.e("ImageSource", "Failed to decode image " + e.getLocalizedMessage());
                e.printStackTrace();

                if (mPrepareListener != null) {
                    mPrepareListener.onPrepareError(new Exception("Failed to decode image"));
                }
            }
        }
    };

    /**
     * Store the EXIF orientation and the derived rotation in the media format.
     */
    private void updateRotationInfo() {
        if (mMediaFormat != null) {
            try {
                ExifInterface ei = new ExifInterface(mImageSource);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                // The raw EXIF code is stored under ExifOrientation and the derived degrees under
                // Rotation. Consumers that need the mirroring in TRANSPOSE or TRANSVERSE must read
                // the raw code.
                mMediaFormat.setInteger("ExifOrientation", orientation);

                // Mirrored orientations keep only their turn: TRANSPOSE maps to 90 like ROTATE_90,
                // and TRANSVERSE maps to 270. Undefined or flip-only codes give 0.
                switch (orientation) {
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
                    break;
                }
                mMediaFormat.setInteger("Rotation", orientation);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void decodeBounds(BitmapFactory.Options opts) {
        opts.inJustDecodeBounds = true;
        if (mImageSource.toLowerCase(Locale.getDefault()).endsWith(".bmp")) {
            BMPLoader.BitmapHeader header = getBitmapHeader();
            if (header != null) {
                opts.outWidth = header.mWidth;
                // BMP headers store a negative height for top-down images, so the absolute value
                // is used.
                opts.outHeight = Math.abs(header.mHeight);
            } else {
                BitmapFactory.decodeFile(mImageSource, opts);
            }
        } else {
            BitmapFactory.decodeFile(mImageSource, opts);
        }
        // Example: a 4000x3000 image with a cap of 1920 gives max 4000, 4000/1920 = 2.08, and ceil
        // gives inSampleSize 3. A 2000x1000 image gives ceil(1.04) = 2.
        if (opts.outWidth > MAX_BITMAP_WIDTH || opts.outHeight > MAX_BITMAP_WIDTH) {
            opts.inSampleSize = (int)Math.ceil((float)Math.max(opts.outWidth, opts.outHeight) / MAX_BITMAP_WIDTH);
        }
    }

    /**
     * Factory method for new ImageSource object.
     *
     * @param imageSource
     *            the file path of image source
     * @param duration
     *            the duration of expected output.
     * @param surface
     *            the target surface for output bitmap.
     * @return a new ImageSource object.
     */
    static public IMediaSource create(String imageSource, long duration, Surface surface) {
        ImageSource is = new ImageSource(imageSource, duration, surface);
        return is;
    }

    /*
     * (non-Javadoc)
     * @see com.htc.media.interfaces.IMediaSource#setSeekListener(com.htc.media.interfaces.IMediaSource.SeekListener)
     */
    @Override
    public void setSeekListener(SeekListener l) {
        mSeekListener = l;
    }

    /*
     * (non-Javadoc)
     * @see com.htc.media.interfaces.IMediaSource#start(boolean)
     */
    @Override
    public int start(boolean sync) {
        // The thread is created even when sync is true, so the return below sees a non-null thread
        // and gives 0.
        mPrepareThread = new Thread(mDecodeProc, "ImageDecode");
	mPrepareThread.setPriority(Thread.MAX_PRIORITY);

        // Set before decoding starts so that the decode task keeps its bitmap instead of freeing
        // it.
        mStated = true;
        if (sync) {
            mDecodeProc.run();
        } else {
            mPrepareThread.start();
        }
        return mPrepareThread == null ? 3 : 0;
    }

    @Override
    public int start(boolean sync, long startPos) {
    	// A still image has no timeline, so startPos is ignored.
    	return start(sync);
    }

    /*
     * (non-Javadoc)
     * @see com.htc.media.interfaces.IMediaSource#stop(boolean)
     */
    @Override
    public int stop(boolean sync) {
        // Cleared first so that a decode still running on the thread frees its own result when it
        // finishes.
        mStated = false;
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mReleaseListener != null) {
            mReleaseListener.onRelease();
        }
        if (mSurface != null) {
            // The source releases the surface it was given. After stop() the surface must not be
            // drawn on again.
            mSurface.release();
        }
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.htc.media.interfaces.IMediaSource#seek(long, int)
     */
    @Override
    public boolean seek(long time, int mode) {
        // Succeeds only while started, and completes at once because every time shows the same
        // frame.
        if (!mStated) {
            return false;
        }
        if (mSeekListener != null) {
            mSeekListener.onSeekComplete(time);
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.htc.media.interfaces.IMediaSource#getFormat()
     */
    @Override
    public MediaFormat getFormat() {

        return mMediaFormat;
    }

    /*
     * (non-Javadoc)
     * @see com.htc.media.interfaces.IMediaSource#setPerpareListener(com.htc.media.interfaces.IMediaSource.PrepareListener)
     */
    @Override
    public void setPerpareListener(PrepareListener l) {
        mPrepareListener = l;
    }

    /*
     * (non-Javadoc)
     * @see com.htc.media.interfaces.IMediaSource#setReleaseListener(com.htc.media.interfaces.IMediaSource.ReleaseListener)
     */
    @Override
    public void setReleaseListener(ReleaseListener l) {
        mReleaseListener = l;
    }

    @Override
    public int read(MediaBuffer bufferOutput) {
        // Returns the same code that read(buffer, time) gives when the source is not started.
        return 3;
    }

    /*
     * (non-Javadoc)
     * @see com.htc.media.interfaces.IMediaSource#setSeekTimeout(long)
     */
    @Override
    public void setSeekTimeout(long timeoutUS) {
    }

    /*
     * (non-Javadoc)
     * @see com.htc.media.interfaces.IMediaSource#enableFrameAccuracySeek(boolean enable)
     */
    @Override
    public void enableFrameAccuracySeek(boolean enable) {
    }

    @Override
    public int read(MediaBuffer bufferOutput, long seekToUs) {
        if (!mStated){
            return 3;
        }
        bufferOutput.setSourceComponent(this);

        // Example: with mDuration 3000000, a read at 3000000 sets EOS and Repeated. A read at
        // 1000000 gives Decoded with the bitmap's byte count while the bitmap is held, Repeated
        // once it has been drawn and freed, and Not_Ready before preparation.
        bufferOutput.pts = seekToUs;
        if (seekToUs >= mDuration) {
            bufferOutput.EOS = true;
            bufferOutput.bufferState = BufferState.Repeated;
        } else if (mBitmap != null) {
            bufferOutput.bufferState = BufferState.Decoded;
            bufferOutput.size = mBitmap.getByteCount();
        } else if (mPrepared) {
            bufferOutput.bufferState = BufferState.Repeated;
        } else {
            bufferOutput.bufferState = BufferState.Not_Ready;
        }

        return 0;
    }

    @Override
    public void outputToTarget() {
        // Draws only once per decode. The bitmap is freed after posting, so later calls do nothing
        // and read switches to Repeated.
        if (mBitmap != null) {
            try {
                Canvas canvas = mSurface.lockCanvas(null);
                Rect dstRect = canvas.getClipBounds();
                Bitmap bitmap = mBitmap;
                Rect srcRect = new Rect();
                srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // Widens or narrows the clip rectangle horizontally to match the image's aspect
                // ratio.
                dstRect = getDrawRect(srcRect, dstRect);
                canvas.drawBitmap(bitmap, null, dstRect, null);
                mSurface.unlockCanvasAndPost(canvas);
                bitmap.recycle();

                mBitmap = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Surface.OutOfResourcesException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    private Rect getDrawRect(Rect src, Rect dst) {
        // Ratios within 0.1 of each other are treated as equal, and the whole target is used with
        // slight stretching.
        float ratio = (float) src.width() / src.height();
        float dstRatio = (float) dst.width() / dst.height();

        if (Math.abs(ratio - dstRatio) <= 0.1) {
            return dst;
        }

        // Scales the image to the target height and centres it horizontally from x = 0. Top and
        // bottom stay unchanged, and dst is modified in place. Example: a 1080x1920 image in a
        // 1920x1080 target gives width 1080*(1080/1920) = 607, gap 1313, left 656 and right 1263.
        // A 1920x1080 image in a 1080x1080 target gives gap -840, so the image spans -420 to 1500
        // and is cropped at both sides.
        int width = (int) (src.width() * ((float) dst.height() / src.height()));

        int gap = dst.width() - width;
        dst.left = gap / 2;
        dst.right = width + dst.left;

        return dst;
    }
}
