/*
 * Decodes one cache item's picture into a bitmap on an IterationTaskThread, in a single step.
 * onIterate picks the source (video frame, stream, file descriptor or file path), decodes it,
 * stores the bitmap and its size on the item, and returns false so the thread ends the task after
 * that one step. For still images read from a descriptor or path, a bounds pass picks a
 * power-of-two sample size first. Every path then stretches the result to the item's exact target
 * size, when one is set.
 */
package com.htc.sunny2.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.htc.album.AlbumUtility.Log;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Decodes a cache item's image at its target size into the item's bitmap: from its stream, file
 * descriptor or file; a video (a Zoe's) gives its frame at the Zoe index (else its first frame).
 */
public class IterationDecodeTask extends IterationTaskGallery {
    private static final String TAG = "IterationDecodeTask";
    private int mZoeIndex = -1;
    private int mDecodeFlag = 0;
    private boolean mDecoded = false;

    public IterationDecodeTask() {
        // The id this kind of task reports through getID.
        mID = 1;
    }

    /**
     * A negative index, the default, means the frame at time 0 is taken instead of a frame by
     * index.
     */
    public void setZoeIndex(int index) { mZoeIndex = index; }
    public void setDecodeFlag(int flag) { mDecodeFlag = flag; }
    public int getDecodeFlag() { return mDecodeFlag; }

    @Override
    public void onSetup() {
        // Reset so a reused task decodes again after a new setup.
        mDecoded = false;
    }

    @Override
    public boolean onIterate() {
        CacheItem item = mCacheItem;
        // mDecoded keeps a second call from decoding again before the next onSetup.
        if (item != null && !mDecoded) {
            try {
                // A failing decode is only logged, so the thread goes on with its next task.
                item.mCacheBmp = item.mIsVideo ? decodeVideoFrame(item) : decodeImage(item);
            } catch (Exception e) {
                Log.w(TAG, "[onIterate] " + item.mFilePath + ": " + e);
            }
            item.isDecodeSuccess = item.mCacheBmp != null;
            if (item.mCacheBmp != null) {
                // The stored size is that of the final, possibly scaled, bitmap, not of the
                // source.
                item.mCacheWidth = item.mCacheBmp.getWidth();
                item.mCacheHeight = item.mCacheBmp.getHeight();
            }
        }
        mDecoded = true;
        // False: all the work is done in this one step.
        return false;
    }

    private Bitmap decodeVideoFrame(CacheItem item) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A file descriptor, when the item has one, is read in preference to the path.
            if (item.mParcelFileDescriptor != null) retriever.setDataSource(item.mParcelFileDescriptor.getFileDescriptor());
            else retriever.setDataSource(item.mFilePath);
            Bitmap frame = mZoeIndex >= 0 ? retriever.getFrameAtIndex(mZoeIndex) : retriever.getFrameAtTime(0);
            return frame == null ? null : scale(frame, item);
        } finally {
            // Released in finally, so the retriever is freed even when a frame read throws.
            retriever.release();
        }
    }

    private Bitmap decodeImage(CacheItem item) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (item.mInputStream != null) {
            // A stream is decoded at full size in one pass, with no bounds pass or sampling, and
            // then scaled.
            return scale(BitmapFactory.decodeStream(item.mInputStream, null, opts), item);
        }
        if (item.mParcelFileDescriptor != null) {
            // First pass reads only the size into opts; the same descriptor is then decoded for
            // real.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(item.mParcelFileDescriptor.getFileDescriptor(), null, opts);
            setSampleSize(opts, item);
            return scale(BitmapFactory.decodeFileDescriptor(item.mParcelFileDescriptor.getFileDescriptor(), null, opts), item);
        }
        if (item.mFilePath == null) return null;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(item.mFilePath, opts);
        // Only this path records the source size on the item.
        item.mSourceWidth = opts.outWidth;
        item.mSourceHeight = opts.outHeight;
        setSampleSize(opts, item);
        // The stream is closed by try-with-resources after the decode.
        try (InputStream in = new FileInputStream(item.mFilePath)) {
            return scale(BitmapFactory.decodeStream(in, null, opts), item);
        }
    }

    /**
     * Doubles the sample while halving again still keeps both sides at or above the target.
     * Example: source 4000x3000, target 500x375 gives 2, 4, then 8 (500x375), and stops at 16
     * because 250 < 500. With no target the sample stays 1.
     */
    private static void setSampleSize(BitmapFactory.Options opts, CacheItem item) {
        int sample = 1;
        if (item.mTargetWidth > 0 && item.mTargetHeight > 0) {
            while (opts.outWidth / (sample * 2) >= item.mTargetWidth && opts.outHeight / (sample * 2) >= item.mTargetHeight) sample *= 2;
        }
        // Must be cleared, or the following decode would again return only bounds and no bitmap.
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
    }

    /** Scales to the target size when one is set. */
    private static Bitmap scale(Bitmap bitmap, CacheItem item) {
        if (bitmap == null || item.mTargetWidth <= 0 || item.mTargetHeight <= 0) return bitmap;
        // Already the exact size: the same bitmap is returned, with no copy.
        if (bitmap.getWidth() == item.mTargetWidth && bitmap.getHeight() == item.mTargetHeight) return bitmap;
        // Stretched to the exact target size with filtering; the aspect ratio is not kept.
        return Bitmap.createScaledBitmap(bitmap, item.mTargetWidth, item.mTargetHeight, true);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onEnd() {
    }
}
