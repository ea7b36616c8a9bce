/*
 * Keeps two position-keyed caches for an album list: a pool of item views limited by count, and a
 * bitmap cache limited by total pixel count that evicts the entries farthest from the current
 * center position. touch() records the center and queues it. A low-priority Prefetcher thread
 * takes the newest queued position and widens a window around it, calling onFetch for each new
 * position. onFetch turns the element into a bitmap through the mapper, stores it, and pushes it
 * to any pooled view through onCallBack. get() hands out a pooled, recycled or new view showing a
 * cached or default bitmap. Removal listeners recycle evicted bitmaps, and
 * release()/changeViewMode() stop the thread before the caches are torn down.
 */
package com.htc.album.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.htc.album.ImageWithCheckBox;
import com.htc.album.LayoutConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractViewGetter<F, I extends View> {
    public interface AlbumDataListener<K, V> {
        boolean onRemoved(K key, V value);
    }

    /**
     * Runs in one of two modes chosen by the constructor flag. As a view pool it is bounded by
     * entry count, evicts the oldest key in mapKeys and keeps removed views for reuse. As a bitmap
     * cache it is bounded by MAX_CACHE_SIZE pixels and evicts by distance from mCenterPos. After
     * clear() both mapKeys and map are null, and put, get and containKey treat that as a dead
     * cache.
     */
    protected class AlbumCacheMap<V> {
        /**
         * Sum of width*height of the stored bitmaps; only the bitmap mode updates it.
         */
        private long mCurrentSize;
        private int maxCache = 10;
        private ConcurrentHashMap<Integer, V> map = new ConcurrentHashMap<Integer, V>();
        /**
         * Access order of keys, oldest first; get() moves a key to the end. Null means the cache
         * was cleared.
         */
        private ArrayList<Integer> mapKeys = new ArrayList<Integer>();
        private ReentrantLock LOCK = new ReentrantLock(false);
        /**
         * Views taken out by remove() in pool mode; retrieveRecycler() hands them out again.
         */
        private LinkedList<V> mViewRecycler = new LinkedList<V>();
        private AlbumDataListener<Integer, V> dataListener = null;
        private boolean isViewPool;

        public AlbumCacheMap(int maxCache, boolean usingCount) {
            this.maxCache = maxCache;
            this.isViewPool = usingCount;
        }

        public boolean put(Integer key, V value) {
            boolean result = false;
            // Rejects null values, a cleared cache, or keys below the start position. In bitmap
            // mode the rejected bitmap is recycled here, so callers must not use it after a false
            // return.
            if (value == null || mapKeys == null || key < AbstractViewGetter.this.getStartPosition()) {
                if (!this.isViewPool && value != null) {
                    Bitmap bmp = (Bitmap) value;
                    bmp.recycle();
                }
                result = false;
            } else if (isViewPool) {
                mapKeys.add(key);
                this.map.put(key, value);
                V obj;
                Integer kk;
                if (mapKeys.size() > this.maxCache) {
                    Log.e("AbstractViewGetter", "The worset way to remove cache View in here!");
                    kk = mapKeys.remove(0);
                    if (kk != null) {
                        obj = map.remove(kk);
                        if (this.dataListener != null) {
                            this.dataListener.onRemoved(kk, obj);
                        }
                    }
                }
                result = true;
            } else {
                // Bitmap mode. The dead-cache check is repeated at every step because clear() may
                // run on another thread between them; each check recycles the new bitmap and
                // rejects it.
                if (recycleIfMapInvalid((Bitmap) value)) {
                    return false;
                }
                Bitmap bmp = (Bitmap) value;
                // Pixel cost of the new entry, e.g. a 200x150 bitmap costs 30000.
                long valueSize = bmp.getHeight() * bmp.getWidth();
                Bitmap oldValue = null;
                LOCK.lock();
                try {
                    // An existing bitmap at this key is taken out first so its pixels do not count
                    // against the new one. It is handed to the listener only after the new bitmap
                    // is stored or rejected.
                    oldValue = (Bitmap) this.map.remove(key);
                    if (oldValue != null) {
                        synchronized (mapKeys) {
                            mapKeys.remove(key);
                        }
                        mCurrentSize -= oldValue.getHeight() * oldValue.getWidth();
                    }
                } finally {
                    LOCK.unlock();
                }
                ArrayList<Integer> tmpKeys = null;
                if (mapKeys != null) {
                    synchronized (mapKeys) {
                        // A snapshot lets the eviction loop walk keys while other threads change
                        // mapKeys.
                        tmpKeys = (ArrayList<Integer>) mapKeys.clone();
                    }
                }
                if (recycleIfMapInvalid((Bitmap) value)) {
                    return false;
                }
                // Evict entries farther from the center than the new one until it fits.
                for (int i = 0; i < tmpKeys.size(); i++) {
                    try {
                        LOCK.lock();
                        if (recycleIfMapInvalid((Bitmap) value)) {
                            return false;
                        }
                        // Stops evicting as soon as the new bitmap fits.
                        if (mCurrentSize + valueSize <= MAX_CACHE_SIZE) {
                            break;
                        }
                        Integer k = tmpKeys.get(i);
                        if (this.map.containsKey(k)) {
                            // With mCenterPos 50 and new key 55, an entry at 40 (distance 10) is
                            // evicted, but an entry at 53 (distance 3) is kept because farther
                            // returns the new key. Entries are tried in access order, oldest
                            // first.
                            Integer removeKey = farther(k, key);
                            if (!removeKey.equals(key)) {
                                synchronized (mapKeys) {
                                    mapKeys.remove(removeKey);
                                }
                                V obj = map.remove(removeKey);
                                mCurrentSize -= ((Bitmap) obj).getHeight() * ((Bitmap) obj).getWidth();
                                if (this.dataListener != null) {
                                    this.dataListener.onRemoved(removeKey, obj);
                                }
                            }
                        }
                    } finally {
                        LOCK.unlock();
                    }
                }
                try {
                    LOCK.lock();
                    // If evicting every farther entry still did not make room, the new bitmap is
                    // rejected. The replaced old bitmap is also released, so the position is left
                    // with no cached bitmap.
                    if (mCurrentSize + valueSize> MAX_CACHE_SIZE) {
                        ((Bitmap) value).recycle();
                        if (oldValue != null && this.dataListener != null) {
                            this.dataListener.onRemoved(key, (V) oldValue);
                        }
                        return false;
                    }
                    if (recycleIfMapInvalid((Bitmap) value)) {
                        return false;
                    }
                    synchronized (mapKeys) {
                        // The new key goes to the end of the order, making it the most recently
                        // used.
                        mapKeys.add(key);
                    }
                    this.map.put(key, value);
                    if (oldValue != null && this.dataListener != null) {
                        this.dataListener.onRemoved(key, (V) oldValue);
                    }
                    mCurrentSize += valueSize;
                    result = true;
                } finally {
                    LOCK.unlock();
                }
            }

            return result;
        }

        /**
         * Recycles the bitmap and returns true once clear() has nulled mapKeys, so put can bail
         * out without leaking it.
         */
        private boolean recycleIfMapInvalid(Bitmap bmp) {
            boolean result;
            if (mapKeys == null) {
                bmp.recycle();
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        private Integer farther(Integer key1, Integer key2) {
            // On a tie in distance key2 wins, so put keeps the existing entry rather than evicting
            // it for an equally distant new one.
            return (Math.abs(key1 - mCenterPos) > Math.abs(key2 - mCenterPos)) ? key1 : key2;
        }

        /**
         * Acts only when the key is listed in mapKeys. Pool mode clears the view's animation and
         * parks the view in the recycler for get(int) to reuse. Bitmap mode subtracts its pixels.
         * Either way the listener then sees the value.
         */
        public V remove(Integer key) {
            V obj = null;
            boolean present;
            LOCK.lock();
            try {
                synchronized (mapKeys) {
                    present = mapKeys.remove(key);
                }
                if (present) {
                    obj = map.remove(key);
                    if (obj != null) {
                        if (!this.isViewPool) {
                            mCurrentSize -= ((Bitmap) obj).getHeight() * ((Bitmap) obj).getWidth();
                        } else {
                            if (obj instanceof View) {
                                ((View) obj).clearAnimation();
                            }
                            mViewRecycler.add(obj);
                        }

                        if (this.dataListener != null) {
                            this.dataListener.onRemoved(key, obj);
                        }
                    }
                }
            } finally {
                LOCK.unlock();
            }
            return obj;
        }

        /**
         * Takes the oldest parked view; returns null in bitmap mode or when none are parked.
         */
        public V retrieveRecycler() {
            V re = null;
            if (this.isViewPool && mViewRecycler != null && mViewRecycler.size() > 0) {
                re = mViewRecycler.remove();
            }
            return re;
        }

        public V get(Integer key) {
            if (mapKeys == null) {
                return null;
            }
            // Keys outside the start..last positions always read as absent. A hit moves the key to
            // the end of mapKeys, shielding it from the next count-based eviction.
            if (key < AbstractViewGetter.this.getStartPosition() || key > AbstractViewGetter.this.getLastPosition()) {
                return null;
            } else {
                synchronized (mapKeys) {
                    if (mapKeys.remove(key)) {
                        mapKeys.add(key);
                    }
                }
                return map.get(key);
            }
        }

        public boolean containKey(Integer key) {
            if (mapKeys == null) {
                return false;
            }
            // Same range rule as get, so a stored entry whose position has fallen outside
            // start..last reports as missing.
            if (key < AbstractViewGetter.this.getStartPosition() || key > AbstractViewGetter.this.getLastPosition()) {
                return false;
            } else {
                synchronized (mapKeys) {
                    return mapKeys.contains(key);
                }
            }
        }

        public Integer[] keys() {
            Integer[] keys = null;
            // Returns a snapshot array. If mapKeys is already null the resulting exception is
            // logged and null is returned, which callers treat as an empty pool.
            try {
                keys = new Integer[mapKeys.size()];
                keys = mapKeys.toArray(keys);
            } catch (Exception e) {
                keys = null;
                Log.i("AbstractViewGetter", e.toString());
            }
            return keys;
        }

        public int getMaxCacheSize() {
            return this.maxCache;
        }

        /**
         * Under LOCK, mapKeys and map are nulled so concurrent puts and lookups see a dead cache.
         * Listener calls, which use key 0 for every value, run after the lock is released.
         */
        private void clear() {
            ConcurrentHashMap<Integer, V> temp = null;
            try {
                LOCK.lock();
                synchronized (mapKeys) {
                    mapKeys.clear();
                    mapKeys = null;
                }
                temp = map;
                map = null;
                mCurrentSize = 0;

                if (this.isViewPool && mViewRecycler != null && mViewRecycler.size() > 0) {
                    mViewRecycler.clear();
                }
            } finally {
                LOCK.unlock();
            }
            if (temp != null) {
                if (dataListener != null) {
                    Collection<V> allValue = temp.values();
                    for (V v : allValue) {
                        this.dataListener.onRemoved(0, v);
                    }
                }
                temp.clear();
            }
        }

        public void setDataListener(AlbumDataListener<Integer, V> listener) {
            this.dataListener = listener;
        }
    }

    /**
     * For the newest queued position it grows a window [start, end] one position at a time,
     * alternating sides. It stops when the window covers every item, is balanced and holds
     * cacheMapMaxCache positions, cannot grow further, or a newer position arrives.
     */
    private class Prefetcher extends Thread {
        private int start = -1;
        private int end = -1;
        private boolean prefetch = true;
        private boolean stopPrefetch = false;
        private int cacheMapMaxCache = 0;
        private boolean isLinear;

        public Prefetcher(int layoutType, int maxCache) {
            super("GetterPrefetcher Thread");
            this.cacheMapMaxCache = maxCache;
            setPriority(Thread.MIN_PRIORITY);
            isLinear = (layoutType == 10);
        }

        private boolean hasNewPorsition() {
            return preFetchQueue.size() > 0;
        }

        /**
         * Setting the flag alone would not wake a thread blocked in take(), so a dummy 0 is
         * queued. After take() returns it, the inner loop is skipped by the flag and the outer
         * loop ends. Priority is raised so the join in release() does not wait on a
         * minimum-priority thread.
         */
        public void stopPrefetch() {
            this.stopPrefetch = true;
            preFetchQueue.add(0);

            if (AbstractViewGetter.this.prefetcher != null) {
                Log.d(LOG_TAG, "Raise getter prefetcher thread priority to normal.");
                AbstractViewGetter.this.prefetcher.setPriority(Thread.NORM_PRIORITY);
            }
        }

        public void setPrefetchEnable(boolean enable) {
            this.prefetch = enable;
        }

        @Override
        public void run() {
            try {
                while (!this.stopPrefetch) {
                    // Blocks until touch() or stopPrefetch() queues a value.
                    int position = preFetchQueue.take();
                    if (position == STOP_PRE_FETCH_FLAG) {
                        return;
                    }

                    // Skips stale positions so only the latest touched one is prefetched.
                    if (hasNewPorsition()) {
                        continue;
                    }
                    // An empty window (count 0). On the first pass position-start is -1 and
                    // end-position is 0, so the else branch fetches start-1, which is the position
                    // itself.
                    start = position + 1;
                    end = position;
                    while (!this.stopPrefetch && this.prefetch) {
                        int totalCacheElement = end - start + 1;
                        boolean fetched = false;

                        // Once every item is in the window there is nothing left to fetch.
                        if (totalCacheElement == getCount()) {
                            break;
                        }

                        // The left side is longer, so the right side grows. At the last position
                        // the left grows instead, but only below the cap. Starting from 10 with
                        // cap 5, the window goes [10], [9,10], [9,11], [8,11], [8,12], then stops
                        // as balanced and full.
                        if ((position - start) > (end - position)) {
                            if (end + 1 <= AbstractViewGetter.this.getLastPosition()) {
                                AbstractViewGetter.this.onFetch(end + 1);
                                end++;
                                fetched = true;
                            } else if (totalCacheElement < cacheMapMaxCache) {
                                AbstractViewGetter.this.onFetch(start - 1);
                                start--;
                                fetched = true;
                            }
                        } else if ((position - start) == (end - position) && totalCacheElement == cacheMapMaxCache) {
                            break;
                        } else {
                            // Near the list start the right side keeps growing while under the
                            // cap. From position 0 with cap 5 the window becomes [0..4], then
                            // nothing is fetched and the loop breaks.
                            if (start > AbstractViewGetter.this.getStartPosition()) {
                                AbstractViewGetter.this.onFetch(start - 1);
                                start--;
                                fetched = true;
                            } else if (totalCacheElement < cacheMapMaxCache) {
                                AbstractViewGetter.this.onFetch(end + 1);
                                end++;
                                fetched = true;
                            }
                        }

                        // Returns to take() when neither side could grow or a newer position has
                        // been queued.
                        if (!fetched || hasNewPorsition()) {
                            break;
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected final String LOG_TAG = "AbstractViewGetter";
    private Prefetcher prefetcher;
    /**
     * Last touched position; it is the center both for bitmap eviction and for isInRange.
     */
    protected int mCenterPos;
    /**
     * Set by release() so a fetch already in progress discards its result.
     */
    private boolean stopSign;
    protected AlbumCacheMap<Bitmap> mCacheMap;
    private AlbumDataListener<Integer, Bitmap> mBitmapDataListener;
    protected AlbumCacheMap<I> mViewPool;
    protected int mLayoutFlag;
    protected int cacheSize;
    /**
     * A value that, when taken from the queue, ends the prefetch thread's run.
     */
    protected static int STOP_PRE_FETCH_FLAG = Integer.MIN_VALUE;
    // Upper bound on the total pixel count held by the bitmap cache.
    private static final long MAX_CACHE_SIZE = 1333500L;
    /**
     * Guards swapping the cache references in clearCache and the put-then-lookup pair in
     * forceCallBack.
     */
    private ReentrantLock GETTER_LOCK = new ReentrantLock(false);

    protected Context mContext;
    protected AbstractAlbumMapper<F> mMapper;
    /**
     * Positions handed from touch() to the prefetch thread.
     */
    protected LinkedBlockingQueue<Integer> preFetchQueue = new LinkedBlockingQueue<Integer>();

    /**
     * The prefetch thread is started here but stays idle until touch() queues a position.
     */
    public AbstractViewGetter(Context context, int cacheSize, AbstractAlbumMapper<F> mapper, int ViewMode) {
        mContext = context;
        mMapper = mapper;
        changeViewMode(ViewMode, cacheSize);
    }

    /**
     * Stop the prefetch thread and release all cached resources.
     */
    public void release() {
        // Raised first so an in-flight onFetch stops storing bitmaps before the caches are
        // cleared.
        this.stopSign = true;

        if (prefetcher != null && prefetcher.isAlive()) {
            prefetcher.stopPrefetch();
            // The interrupt together with the queued wake-up value makes sure take() returns, so
            // the join cannot hang.
            prefetcher.interrupt();
            long t1 = System.currentTimeMillis();
            try {
                Log.d(LOG_TAG, "Join getter prefetch thread");
                prefetcher.join();// In case of call back after clean resource.
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, e.toString());
            }
            long t2 = System.currentTimeMillis();
            Log.d(LOG_TAG, "Getter prefetch join time: " + (t2 - t1));
        }
        prefetcher = null;
        clearCache();
    }

    protected abstract I getNewView(int position);

    public abstract int getCount();

    protected abstract F getElement(int position);

    protected abstract Bitmap getDefaultBitmap(int position);

    protected abstract void makeDefaultView(I imgGrid, Bitmap mBitmap);

    public abstract void deleteItems(int[] start, int[] middle, int[] end, int[] start_pos, boolean _backgroundmusic);

    protected abstract void onCallBack(int callbackPosition, I view, Bitmap data);

    protected abstract void onViewRemove(Integer key, I view);

    protected abstract int getStartPosition();

    protected abstract int getLastPosition();

    /**
     * References are swapped to null under GETTER_LOCK so other methods skip the caches, while the
     * slower clearing and recycling happen outside the lock. The view pool is cleared first; the
     * bitmap listener then finds mViewPool null and recycles each bitmap directly.
     */
    public void clearCache() {
        AlbumCacheMap<I> tempPool = null;
        AlbumCacheMap<Bitmap> tempCache = null;
        boolean gc = false;
        GETTER_LOCK.lock();
        try {
            if (mViewPool != null) {
                tempPool = mViewPool;
                mViewPool = null;
                gc = true;
            }
            if (mCacheMap != null) {
                tempCache = mCacheMap;
                mCacheMap = null;
                gc = true;
            }
        } finally {
            GETTER_LOCK.unlock();
        }
        if (tempPool != null) {
            tempPool.clear();
        }
        if (tempCache != null) {
            tempCache.clear();
        }

        if (gc) {
            System.gc();
        }
    }

    /**
     * Change the view mode and bitmap cache size.
     * 
     * @param layout_type the target layout mode to which would be changed
     * @param cacheSz the cache bitmap size for expected display units
     */
    public void changeViewMode(int layout_type, int cacheSz) {
        // cacheSize keeps the given value, while the local copy is made odd so the window is
        // symmetric, e.g. 20 becomes 21: the center plus 10 on each side. The view pool then gets
        // 21/2 = 10 slots.
        this.cacheSize = cacheSz;
        this.mLayoutFlag = layout_type;

        if (cacheSz > 0 && cacheSz % 2 == 0) {
            cacheSz++;
        }

        // Stops the old thread and clears the old caches before new ones are built, then
        // re-enables fetching.
        release();
        this.stopSign = false;

        mCacheMap = new AlbumCacheMap<Bitmap>(cacheSz, false);
        mBitmapDataListener = new AlbumDataListener<Integer, Bitmap>() {
            // If a pooled view at the same key still shows this bitmap, the drawable is cleared
            // and the bitmap recycled on the UI thread, with the check repeated there since the
            // view may have changed meanwhile. Otherwise the bitmap is recycled at once. The pool
            // lookup also refreshes that key's access order.
            public boolean onRemoved(Integer key, final Bitmap object) {
                if (object != null) {

                    if (mViewPool != null) {
                        final View v = (View) mViewPool.get(key);
                        if (v != null && v instanceof ImageWithCheckBox) {
                            if (object.equals(((ImageWithCheckBox) v).getBitmap())) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (object.equals(((ImageWithCheckBox) v).getBitmap())) {
                                            ((ImageWithCheckBox) v).setImageDrawable(null);
                                        }
                                        object.recycle();
                                    }
                                });
                                return true;
                            }
                        }
                    }
                    object.recycle();
                }

                return false;
            }
        };
        mCacheMap.setDataListener(mBitmapDataListener);

        mViewPool = new AlbumCacheMap<I>(cacheSz / 2, true);
        mViewPool.setDataListener(new AlbumDataListener<Integer, I>() {
            // Tells the pool whether the evicted key lies outside the current in-range window.
            public boolean onRemoved(Integer key, I object) {
                return !isInRange(key);
            }
        });

        // The prefetch window cap equals the bitmap cache's entry count.
        this.prefetcher = new Prefetcher(mLayoutFlag, cacheSz);
        this.prefetcher.start();
    }

    /**
     * Rebuilds caches dropped by clearCache so get() and touch() keep working after release(). It
     * uses cacheSize as stored, without the odd adjustment.
     */
    protected void checkCacheMaps() {
        if (mViewPool == null) {
            mViewPool = new AlbumCacheMap<I>(cacheSize / 2, true);
        }
        if (mCacheMap == null) {
            mCacheMap = new AlbumCacheMap<Bitmap>(cacheSize, false);
            mCacheMap.setDataListener(mBitmapDataListener);
        }
    }

    /**
     * Retrieve specified position's View if available.
     * 
     * @param position the target position to retrieve.
     * @param firstVisible the position of the first available display unit
     * @param lastVisible the position of the last available display unit
     * @return View The specified position related View object
     */
    public I get(final int position, int firstVisible, int lastVisible) {
        checkCacheMaps();
        // Before a new view is added, the pool is trimmed. removeCount is how far the pool plus
        // one more portrait row would exceed its maximum. When that is zero or more, views lying
        // over 9 positions outside the visible range are removed until the count is used up.
        // Removed views go to the recycler, which get(position) reuses at once.
        if (!mViewPool.containKey(position)) {
            Integer[] retainKeys = mViewPool.keys();
            int removeCount = 0;
            if (retainKeys != null) {
                removeCount = retainKeys.length
                        + LayoutConstants.NUM_OF_ITEMS_IN_GRID_ONE_ROW_PORT
                        - mViewPool.getMaxCacheSize();
            }
            if (retainKeys != null && removeCount >= 0) {
                for (int i = 0; i < retainKeys.length; i++) {
                    int key = retainKeys[i];
                    if (key + 9 < firstVisible || key - 9 > lastVisible) {
                        if (key != position) {
                            mViewPool.remove(key);
                            removeCount--;
                            Log.d(LOG_TAG, "curr=" + position + ", remove old View pos=" + key + ", firstVisible=" + firstVisible + ", lastVisible=" + lastVisible);
                        }
                    }
                    if (removeCount <= 0) {
                        break;
                    }
                }
            }
        }
        return get(position);
    }

    /**
     * Retrieve specified position's View if available.
     * 
     * @param position the target position to retrieve.
     * @return View The specified position related View object
     */
    public I get(final int position) {
        checkCacheMaps();
        final I view;
        // A missing view comes from the recycler, or from getNewView when the recycler is empty,
        // and is pooled under this position. A put rejected for a position below the start still
        // returns the view.
        if (mViewPool.containKey(position)) {
            view = mViewPool.get(position);
        } else {
            I fromRecycler = mViewPool.retrieveRecycler();
            view = (fromRecycler != null) ? fromRecycler : getNewView(position);
            mViewPool.put(position, view);
        }

        Bitmap bmp = null;
        if (mCacheMap.containKey(position)) {
            bmp = mCacheMap.get(position);
        } else {
            // Blocks the calling thread, retrying every 500 ms, until getDefaultBitmap returns a
            // bitmap; out-of-memory errors are caught and retried too.
            do {
                try {
                    bmp = getDefaultBitmap(position);
                } catch (OutOfMemoryError e) {
                    Log.w("AbstractViewGetter", "Low memory when create default bitmap");
                }
                if (bmp == null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                    }
                }
            } while (bmp == null);
        }

        if (bmp != null && view != null) {
            // The tag holds the bitmap's width, height and the position, in that order.
            view.setTag(new int[] { bmp.getWidth(), bmp.getHeight(), position });
            makeDefaultView(view, bmp);
        }
        return view;
    }

    /**
     * A flag to tell whether the specified position's bitmap in cache or not.
     * 
     * @param position the target position to look up bitmap cache.
     */
    public boolean isInCache(int position) {
        // Also false for positions outside start..last, because containKey filters them.
        return (mCacheMap != null) ? mCacheMap.containKey(position) : false;
    }

    /**
     * Set a bitmap into the cache.
     * 
     * @param position the target position to cache the bitmap.
     * @param data the cache item going to be put in the cache.
     */
    public void setBitmapIntoCache(int position, Bitmap data) {
        // The caller gives up the bitmap either way: put recycles it when rejected, and it is
        // recycled here when the cache is gone.
        if (mCacheMap != null) {
            mCacheMap.put(position, data);
        } else {
            data.recycle();
        }
    }

    /**
     * Set a View into the cache.
     * 
     * @param position the target position to cache the View.
     * @param data the cache View going to be put in the cache.
     */
    public void setViewIntoCache(int position, I data) {
        if (mViewPool != null) {
            mViewPool.put(position, data);
        }
    }

    /**
     * Remove the View in the cache.
     * 
     * @param position the target position to remove the related View in cache.
     * @return Boolean A flag indicates the removal successful or not.
     */
    public boolean removeCachedView(int position) {
        // True only if a view was pooled there; that view moves to the recycler.
        return mViewPool != null ? (mViewPool.remove(position) != null) : false;
    }

    /**
     * Retrieve the cache Bitmap which already cached in memory.
     * 
     * @param position the target position to retrieve the related Bitmap in
     *            cache.
     * @return Bitmap The cache Bitmap object located in that position.
     */
    public Bitmap getCachedBitmap(int position) {
        return (mCacheMap != null && mCacheMap.containKey(position)) ? mCacheMap.get(position) : null;
    }

    /**
     * Retrieve the cache View which already cached in memory.
     * 
     * @param position the target position to retrieve the related View in
     *            cache.
     * @return View The cache View object located in that position.
     */
    public I getCachedView(int position) {
        return (mViewPool != null && mViewPool.containKey(position)) ? mViewPool.get(position) : null;
    }

    /**
     * Remove the cached Bitmap located in the specified position.
     * 
     * @param position the target position to release the bitmap reference.
     * @return always null.
     */
    public Bitmap removeCachedBitmap(int position) {
        // The cache's listener recycles the removed bitmap, so nothing usable can be returned.
        if (mCacheMap != null) {
            mCacheMap.remove(position);
        }
        return null;
    }

    /**
     * Runs on the prefetch thread. stopSign and the cache are checked again after transform, since
     * the transform can be slow and release() or a forceCallBack may have happened meanwhile; the
     * losing bitmap is recycled. onCallBack is likewise called from this thread.
     */
    protected void onFetch(final int currentPosition) {
        final F item = getElement(currentPosition);
        if (mCacheMap == null || item == null || this.stopSign)
            return;
        if (mCacheMap.containKey(currentPosition))
            return;
        Bitmap bmp = mMapper.transform(currentPosition, item);
        if (this.stopSign || bmp == null || mCacheMap.containKey(currentPosition)) {
            if (bmp != null) {
                bmp.recycle();
            }
            return;
        }

        if (mCacheMap.put(currentPosition, bmp)) {
            if (!this.stopSign && mViewPool != null && this.mViewPool.containKey(currentPosition)) {
                I view = this.mViewPool.get(currentPosition);

                onCallBack(currentPosition, view, bmp);
            }
        }
    }

    public void forceCallBack(int position, Bitmap bmp) {
        if (bmp == null)
            return;

        boolean recycleBmp = true;
        I cachedView = null;
        GETTER_LOCK.lock();
        try {
            // Holding GETTER_LOCK keeps clearCache from swapping caches between storing the bitmap
            // and finding its view. The callback itself runs after the lock is released.
            boolean storeBitmapSuccessfull = (mCacheMap != null) ? mCacheMap.put(position, bmp) : false;
            if (storeBitmapSuccessfull) {
                recycleBmp = false;
                if (mViewPool != null) {
                    cachedView = mViewPool.get(position);
                }
            }
        } finally {
            GETTER_LOCK.unlock();
        }

        if (cachedView != null)
            onCallBack(position, cachedView, bmp);

        if (recycleBmp) {
            bmp.recycle();
        }
    }

    public boolean isInRange(int position) {
        // Strict bounds: with cacheSize 21 and center 50 the half-width is 10, so 41..59 are in
        // range and 40 and 60 are not. The position must also lie within start..last.
        return (position < (mCenterPos + (this.cacheSize - 1) / 2)
                && position > (mCenterPos - (this.cacheSize - 1) / 2)
                && position >= getStartPosition() && position <= getLastPosition());
    }

    /**
     * Enable and disable the prefetch behavior.
     * 
     * @param enable the target status to prefetch or not.
     */
    public void setPrefetchEnable(boolean enable) {
        if (this.prefetcher != null) {
            this.prefetcher.setPrefetchEnable(enable);
        }
    }

    /**
     * A flag to notify running prefetch thread to fetch the specified position.
     * Run this method when there's any display unit has been visible by user.
     * 
     * @param position the target position to prefetch.
     */
    public void touch(int position) {
        checkCacheMaps();
        // The center is set before the position is queued, so bitmaps fetched for it are weighed
        // against the new center during eviction.
        this.mCenterPos = position;
        this.preFetchQueue.add(position);
    }

}
