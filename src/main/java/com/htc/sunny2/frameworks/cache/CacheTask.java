package com.htc.sunny2.frameworks.cache;

import android.graphics.Bitmap;

import com.htc.album.modules.util.GalleryBitmapDrawable;

/**
 * One thumbnail cache request: the source file (its modify time and size), the cache set it is
 * made for, the bitmap read or to be written, and where the cache file is.
 */
public class CacheTask {
    public int mCacheSet;
    public int mCustomCacheSetID;
    public String mFilePath;
    public long mModifyTime;
    public int mFileSize;
    public int mPosition;
    /** The JPEG quality of the cache file (0: the default). */
    public int mFactor = 0;
    public Bitmap mCacheBmp = null;
    public boolean mIsSkiaDecodeBitmap = false;
    public GalleryBitmapDrawable mBitmapDrawable = null;
    public String mCacheOutputPath = null;
    public long mFileCacheSize = 0;
    public boolean mLoadFromExif = false;
    public boolean mIsZoe = false;
    public boolean mIsVideo = false;
    public String mIdentifier = null;

    public CacheTask(int cacheSet, String filePath, long modifyTime, int fileSize, int position) {
        mCacheSet = cacheSet;
        mCustomCacheSetID = cacheSet;
        mFilePath = filePath;
        mModifyTime = modifyTime;
        mFileSize = fileSize;
        mPosition = position;
    }

    public void release() {
        mCacheBmp = null;
        mBitmapDrawable = null;
        mCacheOutputPath = null;
        mFileCacheSize = 0;
    }
}
