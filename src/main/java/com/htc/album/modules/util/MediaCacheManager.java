package com.htc.album.modules.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.util.GalleryMedia;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thumbnail cache of a scene. Each item has a bitmap per decode level (1 low, 2 high
 * quality), decoded in the cache set its provider names (its size and colour depth) on a worker
 * thread and handed to the listener on the main thread. Bitmaps are kept per cache set up to the
 * set's size (else the low or high quality pool size), the least recently used dropped first.
 */
public class MediaCacheManager<T extends GalleryMedia> implements IMediaCacheManager {
    private static final String TAG = "MediaCacheManager";

    /** What the cache needs of its scene: the items and the cache set of each item and level. */
    public interface CacheDataProvider<T> {
        int getCacheSetID(int index, int level);

        int getCount();

        T getMediaAt(int index);

        int getOnScreenItemSize();

        boolean allowParallelDecodeAt(int index);

        int getScanPageSize();
    }

    /** Told when an item's bitmap of a level is ready or dropped. */
    public interface IBitmapRetrieverListener {
        void onBitmapUpdate(int index, GalleryBitmapDrawable drawable, int width, int height, int quality);

        void onBitmapReleased(int index, int quality);
    }

    /** A fragment that holds the cache its scenes share. */
    public interface IMediaCacheManagerHost {
        MediaCacheManager<GalleryMedia> getMediaCacheManager();
    }

    /** Gives a drawable to decode into, of a cache set's size and colour depth. */
    public interface IBitmapGetter {
        GalleryBitmapDrawable getBitmap(int fileCacheSetId, int width, int height, int colorDepth);
    }

    /** Opens an item's content. */
    public interface IMediaContentGetter {
        InputStream openMediaContent(GalleryMedia media) throws IOException;
    }

    /** A cache set: the size and colour depth of its bitmaps and whether it uses the file cache. */
    public static class CacheSetInfo {
        public final int mFileCacheSetID;
        public final int mWidth;
        public final int mHeight;
        public final int mColorDepth;
        public final boolean mEnableReadFileCache;
        public final boolean mEnableWriteFileCache;

        public CacheSetInfo(int fileCacheSetId, int width, int height, int colorDepth, boolean readFileCache, boolean writeFileCache) {
            mFileCacheSetID = fileCacheSetId;
            mWidth = width;
            mHeight = height;
            mColorDepth = colorDepth;
            mEnableReadFileCache = readFileCache;
            mEnableWriteFileCache = writeFileCache;
        }
    }

    private static final SparseArray<CacheSetInfo> sCacheSets = new SparseArray<CacheSetInfo>();

    static {
        // headers (portrait, landscape), grid thumbnails (low, high), highlights, DLNA, car mode, GIF previews
        int[][] sets = {{112, 720, 480}, {113, 480, 720}, {114, 480, 720}, {115, 720, 480}, {117, 96, 96}, {123, 256, 256},
                {121, 256, 256}, {124, 96, 96}, {125, 256, 256}, {127, 96, 96}, {129, 256, 256}, {138, 720, 480}, {140, 480, 720}};
        for (int[] s : sets) {
            sCacheSets.put(s[0], new CacheSetInfo(s[0], s[1], s[2], 32, true, true));
        }
    }

    /** The cache set of this id; null for an id no cache set has. */
    public static CacheSetInfo getCacheSetInfo(int cacheSetId) {
        synchronized (sCacheSets) {
            return sCacheSets.get(cacheSetId);
        }
    }

    private static final class Entry {
        final int cacheSetId;
        final GalleryBitmapDrawable drawable;
        final String path;

        Entry(int cacheSetId, GalleryBitmapDrawable drawable, String path) {
            this.cacheSetId = cacheSetId;
            this.drawable = drawable;
            this.path = path;
        }
    }

    protected final Context mContext;
    protected CacheDataProvider<T> mProvider;
    protected IBitmapRetrieverListener mListener;
    private final ArrayList<Integer> mCacheSets = new ArrayList<Integer>();
    private final SparseArray<Integer> mCacheSetSizes = new SparseArray<Integer>();
    private int mLQPoolSize = 0;
    private int mHQPoolSize = 0;
    private int mMaxDecodeLevel = 2;
    private boolean mCatchTokenExpired = false;
    private boolean mPaused = false;
    private boolean mReleased = false;
    private int mGeneration = 0;
    private IMediaContentGetter mContentGetter = null;
    /** key (index, level) in access order */
    private final LinkedHashMap<Long, Entry> mEntries = new LinkedHashMap<Long, Entry>(64, 0.75f, true);
    private final HashMap<Long, Integer> mPending = new HashMap<Long, Integer>();
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public MediaCacheManager(Context context, IBitmapRetrieverListener listener, CacheDataProvider<T> provider) {
        mContext = context == null ? null : context.getApplicationContext();
        mListener = listener;
        mProvider = provider;
    }

    private static long key(int index, int level) {
        return ((long) index << 8) | (level & 0xff);
    }

    private static int indexOf(long key) {
        return (int) (key >> 8);
    }

    public void addCacheSet(int cacheSetId) {
        if (!mCacheSets.contains(cacheSetId)) mCacheSets.add(cacheSetId);
        synchronized (sCacheSets) {
            if (sCacheSets.get(cacheSetId) == null) {
                sCacheSets.put(cacheSetId, new CacheSetInfo(cacheSetId, 256, 256, 32, true, true));
            }
        }
    }

    public void setCacheSetSize(int cacheSetId, int size) { mCacheSetSizes.put(cacheSetId, size); }
    public void setLQPoolSize(int size) { mLQPoolSize = size; }
    public void setHQPoolSize(int size) { mHQPoolSize = size; }
    public void setMaxDecodeLevel(int level) { mMaxDecodeLevel = level; }
    public void catchAccessTokenExpiredError(boolean enable) { mCatchTokenExpired = enable; }
    public void setOnBitmapRetrieverListener(IBitmapRetrieverListener listener) { mListener = listener; }
    public void setDataProvider(CacheDataProvider<T> provider) { mProvider = provider; }
    public void setMediaContentGetter(IMediaContentGetter getter) { mContentGetter = getter; }

    /** Decodes the items of the scan window that starts at index (the index alone when it is a header, below 0). */
    public void startPrecacheAt(int index, boolean force) {
        CacheDataProvider<T> provider = mProvider;
        if (mReleased || mPaused || provider == null) return;
        int last = index;
        if (index >= 0) {
            int window = Math.max(1, provider.getOnScreenItemSize()) * Math.max(1, provider.getScanPageSize());
            last = Math.min(provider.getCount(), index + window) - 1;
        }
        for (int level = 1; level <= mMaxDecodeLevel; level++) {
            for (int i = index; i <= last; i++) {
                request(provider, i, level, force);
            }
        }
    }

    private void request(CacheDataProvider<T> provider, final int index, final int level, boolean force) {
        final long k = key(index, level);
        if (!force && (mEntries.containsKey(k) || mPending.containsKey(k))) return;
        final int cacheSetId = provider.getCacheSetID(index, level);
        final CacheSetInfo info = getCacheSetInfo(cacheSetId);
        final T media = provider.getMediaAt(index);
        if (info == null || media == null) return;
        final int generation = mGeneration;
        mPending.put(k, generation);
        mWorker.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = decode(media, info);
                mMainHandler.post(new Runnable() {
                    public void run() {
                        if (mPending.get(k) != null && mPending.get(k) == generation) mPending.remove(k);
                        if (mReleased || generation != mGeneration || bitmap == null) return;
                        GalleryBitmapDrawable drawable = new GalleryBitmapDrawable(bitmap);
                        drawable.setQuality(level);
                        drawable.setSourceDimention(bitmap.getWidth(), bitmap.getHeight());
                        drawable.setDrm(media.isDrm());
                        if (mCatchTokenExpired) drawable.setTokenExpired(media.isTokenExpired());
                        mEntries.put(k, new Entry(cacheSetId, drawable, media.getDataPath()));
                        trim(cacheSetId, level);
                        IBitmapRetrieverListener listener = mListener;
                        if (listener != null) listener.onBitmapUpdate(index, drawable, bitmap.getWidth(), bitmap.getHeight(), level);
                    }
                });
            }
        });
    }

    /** Drops the least recently used bitmaps of a cache set beyond its size. */
    private void trim(int cacheSetId, int level) {
        Integer setSize = mCacheSetSizes.get(cacheSetId);
        int capacity = setSize != null ? setSize : (level == 1 ? mLQPoolSize : mHQPoolSize);
        if (capacity <= 0) return;
        int count = 0;
        for (Entry e : mEntries.values()) {
            if (e.cacheSetId == cacheSetId) count++;
        }
        Iterator<Map.Entry<Long, Entry>> it = mEntries.entrySet().iterator();
        while (count > capacity && it.hasNext()) {
            Map.Entry<Long, Entry> e = it.next();
            if (e.getValue().cacheSetId != cacheSetId || !isEvictable(indexOf(e.getKey()))) continue;
            it.remove();
            count--;
            IBitmapRetrieverListener listener = mListener;
            if (listener != null) listener.onBitmapReleased(indexOf(e.getKey()), (int) (e.getKey() & 0xff));
        }
    }

    /** Whether the bitmaps of this index may be dropped to make room. */
    protected boolean isEvictable(int index) {
        return true;
    }

    protected Bitmap decode(GalleryMedia media, CacheSetInfo info) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = open(media)) {
                if (in == null) return null;
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, info.mWidth, info.mHeight);
            opts.inPreferredConfig = info.mColorDepth == 16 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            try (InputStream in = open(media)) {
                return in == null ? null : BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Exception e) {
            Log.w(TAG, "[decode] " + media.getDataPath() + ": " + e);
            return null;
        }
    }

    /** The largest power of two that keeps the bitmap at least as big as the cache set's size. */
    static int sampleSize(int width, int height, int targetWidth, int targetHeight) {
        int sample = 1;
        while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) sample *= 2;
        return sample;
    }

    private InputStream open(GalleryMedia media) throws IOException {
        if (mContentGetter != null) return mContentGetter.openMediaContent(media);
        String path = media.getDataPath();
        if (path != null && new java.io.File(path).isFile()) return new FileInputStream(path);
        Uri uri = media.getUri();
        return (uri == null || mContext == null) ? null : mContext.getContentResolver().openInputStream(uri);
    }

    /** The best bitmap of the item at hand (high quality first). */
    public GalleryBitmapDrawable getBitmap(int index) {
        for (int level = mMaxDecodeLevel; level >= 1; level--) {
            Entry e = mEntries.get(key(index, level));
            if (e != null) return e.drawable;
        }
        return null;
    }

    /** Decodes the item again (its file changed). */
    public void refresh(int index, boolean force) {
        CacheDataProvider<T> provider = mProvider;
        if (mReleased || provider == null) return;
        for (int level = 1; level <= mMaxDecodeLevel; level++) {
            if (force) mEntries.remove(key(index, level));
            request(provider, index, level, force);
        }
    }

    public void refresh(String path, boolean force) {
        for (Integer index : getIndexMap(path)) refresh(index, force);
    }

    /** Drops the bitmaps of this file; true when some were held. */
    public boolean removeCache(String path) {
        boolean removed = false;
        Iterator<Entry> it = mEntries.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (path != null && path.equals(e.path)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /** The indexes whose bitmaps were decoded from this file. */
    public ArrayList<Integer> getIndexMap(String path) {
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        for (Map.Entry<Long, Entry> e : mEntries.entrySet()) {
            Integer index = indexOf(e.getKey());
            if (path != null && path.equals(e.getValue().path) && !indexes.contains(index)) indexes.add(index);
        }
        return indexes;
    }

    /** The items moved: every bitmap is dropped and decodes under way are ignored. */
    public void resetIndexTable() {
        mGeneration++;
        mEntries.clear();
        mPending.clear();
    }

    public void pause() { mPaused = true; }
    public void resume() { mPaused = false; }
    public boolean isPaused() { return mPaused; }

    public void release() {
        mReleased = true;
        mWorker.shutdownNow();
        mEntries.clear();
        mPending.clear();
        mListener = null;
        mProvider = null;
    }
}
