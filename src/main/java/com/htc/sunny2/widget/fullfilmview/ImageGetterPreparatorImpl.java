package com.htc.sunny2.widget.fullfilmview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.LruCache;
import android.widget.Adapter;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.fullfilmview.FullFilmViewPreparator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Prepares the bitmaps of a full-screen view: decodes an item's image file, sampled down to the
 * view's size, on a worker thread, keeps the last TEXTURE_MAX_COUNT of them and tells the update
 * listener (on the main thread) when one is ready. Work runs only while resumed.
 */
public class ImageGetterPreparatorImpl implements FullFilmViewPreparator {
    private static final String TAG = "ImageGetterPreparatorImpl";

    /** Told on the main thread that an item's bitmap is ready (or could not be made). */
    public interface IUpdateListener {
        void onItemPrepared(int index, boolean success);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<Integer> mPending = new HashSet<>();
    private final Set<Integer> mFailed = new HashSet<>();
    private final Map<Integer, Runnable> mPendingDecode = new HashMap<>();
    private LruCache<Integer, Bitmap> mCache = new LruCache<>(7);
    private HandlerThread mWorker = null;
    private Handler mWorkerHandler = null;
    private IUpdateListener mListener = null;
    /** Told when an item's image is there (success) or cannot be had (error). */
    private com.htc.album.modules.download.IImageDownloadCallback mDownloadCallback = null;
    private Adapter mAdapter = null;
    private boolean mResumed = false;
    private boolean mRaisePriorityOnce = false;
    private boolean mCacheEnabled = true;
    private boolean mIsSceneLocalPhotoZoeFrames = false;
    private boolean mStopHQDecodeSincePurge = false;
    private int mMaxCount = 7;
    private int mExtremeQualityIndex = -1;
    private int mWidth = 0, mHeight = 0;

    public ImageGetterPreparatorImpl(Context context) {
    }

    /** values: TEXTURE_MAX_COUNT, the number of bitmaps kept (default 7). */
    public void init(Context context, Context sunnyContext, Bundle values) {
        mMaxCount = Math.max(1, values == null ? 7 : values.getInt("TEXTURE_MAX_COUNT", 7));
        mCache = new LruCache<>(mCacheEnabled ? mMaxCount : 1);
        if (mWorker == null) {
            mWorker = new HandlerThread(TAG);
            mWorker.start();
            mWorkerHandler = new Handler(mWorker.getLooper());
        }
    }

    /** As init; then the callback runs on the preparator's thread (work to do once it is set up). */
    public void init(Context context, Context sunnyContext, Bundle values, Runnable backgroundCallback) {
        init(context, sunnyContext, values);
        if (backgroundCallback != null) mWorkerHandler.post(backgroundCallback);
    }

    public void setDownloadStateCallback(com.htc.album.modules.download.IImageDownloadCallback callback) {
        mDownloadCallback = callback;
    }

    public void setUpdateListener(IUpdateListener listener) {
        mListener = listener;
    }

    /** The next request is served before those already waiting. */
    public void raisePriorityOnce() {
        mRaisePriorityOnce = true;
    }

    /** Off: only the bitmap asked for last is kept. */
    public void setCacheEnabled(boolean enabled) {
        mCacheEnabled = enabled;
        clear();
    }

    public void setIsSceneLocalPhotoZoeFrames(boolean isZoeFrames) {
        mIsSceneLocalPhotoZoeFrames = isZoeFrames;
    }

    /** The items to prepare; a new list drops what was prepared for the old one. */
    public synchronized void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mExtremeQualityIndex = -1;
        clear();
    }

    /** The size the bitmaps are prepared for. */
    public void setTargetSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void resume(boolean resume) {
        mResumed = resume;
    }

    public synchronized void purge() {
        clear();
        mStopHQDecodeSincePurge = true;
    }

    public synchronized void resetStopHQDecodeSincePurge() {
        mStopHQDecodeSincePurge = false;
    }

    private synchronized void clear() {
        mCache = new LruCache<>(mCacheEnabled ? mMaxCount : 1);
        mPending.clear();
        mPendingDecode.clear();
        mFailed.clear();
        if (mWorkerHandler != null) mWorkerHandler.removeCallbacksAndMessages(null);
    }

    public void release() {
        clear();
        if (mWorker != null) mWorker.quitSafely();
        mWorker = null;
        mWorkerHandler = null;
    }

    public synchronized boolean isFailed(int index) {
        return mFailed.contains(index);
    }

    /** Forgets a failure (or a prepared bitmap) so the item is decoded again. */
    public synchronized void reset(int index) {
        mFailed.remove(index);
        mCache.remove(index);
    }

    /** The prepared bitmap of the item, or null (then it is asked for, while resumed). */
    public synchronized Bitmap getBitmap(int index) {
        Bitmap bitmap = mCache.get(index);
        if (bitmap == null) request(index);
        return bitmap;
    }

    /** Decodes the item once more at the full size of its file (the view's size at least). */
    public synchronized boolean setExtremeQualityItemIndex(int index) {
        if (mStopHQDecodeSincePurge || mAdapter == null || index < 0 || index >= mAdapter.getCount() || mWorkerHandler == null) {
            return false;
        }
        mExtremeQualityIndex = index;
        mPending.remove(index);
        mCache.remove(index);
        return request(index);
    }

    private boolean request(int index) {
        if (!mResumed || mWorkerHandler == null || mAdapter == null || index < 0 || index >= mAdapter.getCount()
                || mPending.contains(index) || mFailed.contains(index)) {
            return false;
        }
        final String path = pathOf(mAdapter.getItem(index));
        final Adapter adapter = mAdapter;
        final int item = index;
        final boolean extreme = index == mExtremeQualityIndex;
        final int width = mWidth, height = mHeight;
        mPending.add(index);
        Runnable decode = new Runnable() {
            public void run() {
                final Bitmap bitmap = decode(path, extreme ? 0 : width, extreme ? 0 : height);
                synchronized (ImageGetterPreparatorImpl.this) {
                    if (adapter != mAdapter || mPendingDecode.get(item) != this || !mPending.remove(item)) {
                        return;
                    }
                    mPendingDecode.remove(item);
                    if (bitmap == null) mFailed.add(item);
                    else mCache.put(item, bitmap);
                }
                mMainHandler.post(new Runnable() {
                    public void run() {
                        IUpdateListener listener = mListener;
                        if (listener != null) listener.onItemPrepared(item, bitmap != null);
                        com.htc.album.modules.download.IImageDownloadCallback callback = mDownloadCallback;
                        if (callback != null && bitmap != null) {
                            callback.onDownloadSuccess(item, path, 0, android.net.Uri.fromFile(new java.io.File(path)), null);
                        } else if (callback != null) {
                            callback.onDownloadError(item, path, 0, null);
                        }
                    }
                });
            }
        };
        mPendingDecode.put(index, decode);
        if (mRaisePriorityOnce) {
            mRaisePriorityOnce = false;
            mWorkerHandler.postAtFrontOfQueue(decode);
        } else {
            mWorkerHandler.post(decode);
        }
        return true;
    }

    /** The image file of an item: its display file, or a local item's data file. */
    public static String pathOf(Object item) {
        if (item instanceof IMediaData) return ((IMediaData) item).getDisplayImageFilePath();
        if (item instanceof GalleryMedia) return ((GalleryMedia) item).getDataPath();
        return null;
    }

    /** The file sampled down by powers of two to no less than width x height (0: full size). */
    static Bitmap decode(String path, int width, int height) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.w(TAG, "[decode] not an image: " + path);
            return null;
        }
        int sample = 1;
        while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "[decode] out of memory: " + path);
            return null;
        }
    }
}
