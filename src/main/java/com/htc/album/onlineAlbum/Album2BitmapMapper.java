/*
 * Maps cached online albums to square cover thumbnails and keeps each decoded bitmap in a
 * concurrent map keyed by album. A lookup checks that map first. It then tries a local copy of the
 * cover found through the data center. Otherwise it asks the data center to download the cover and
 * returns null in the meantime. The adapter given at construction receives the download callback,
 * and recycleBitmapPool empties the map and recycles every bitmap it held.
 */
package com.htc.album.onlineAlbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.htc.album.LayoutConstants;
import com.htc.album.R;
import com.htc.album.onlineItem.CacheAlbum;
import com.htc.album.osLVPluginOnlineAlbum.ListViewAdapterSNAlbums;
import com.htc.model.DataMapper;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class Album2BitmapMapper implements DataMapper<CacheAlbum, Bitmap> {
    private Context mContext = null;
    /**
     * Only one of the two adapter fields is set, by whichever constructor ran; that adapter is
     * passed to the download request.
     */
    private OnlineAlbumsAdapter mCBAdapter = null;
    private ListViewAdapterSNAlbums mCBAdapter2 = null;
    private String mCachePath = null;
    private OnlineDataCenter mDataCenter = null;
    private Drawable mEmptyIcon = null;

    private Bitmap mDefaultAlbum = null;
    /**
     * Holds decoded thumbnails per album until recycleBitmapPool recycles and drops them.
     */
    private ConcurrentHashMap<CacheAlbum, Bitmap> bitmaps = new ConcurrentHashMap<CacheAlbum, Bitmap>();

    public Album2BitmapMapper(Context ctx, String cachepath, OnlineAlbumsAdapter adapter, OnlineDataCenter dc) {
        mContext = ctx;
        mCBAdapter = adapter;
        mDataCenter = dc;
        mEmptyIcon = mContext.getResources().getDrawable(R.drawable.not_reach_list);
        mCachePath = cachepath;
    }

    public Album2BitmapMapper(Context ctx, String cachepath, ListViewAdapterSNAlbums adapter, OnlineDataCenter dc) {
        mContext = ctx;
        mCBAdapter2 = adapter;
        mDataCenter = dc;
        mEmptyIcon = mContext.getResources().getDrawable(R.drawable.not_reach_list);
        mCachePath = cachepath;
    }

    /**
     * On a miss with forceLoad false it returns null, so no file is read and no download starts.
     * On a forced miss it decodes the local cover at the thumbnail size and caches it. If there is
     * no file or no bitmap, it starts a download tagged with the album index and id and returns
     * null. An album without a cover URL also yields null.
     */
    public Bitmap transform(CacheAlbum album, boolean forceLoad) {
        Bitmap bmp = bitmaps.get(album);
        if (bmp == null) {
            if (!forceLoad) return null;
            try {
                // check if file exists
                String iconUrl = album.getCoverUrl();
                if (iconUrl != null) {
                    String filePath = mDataCenter.peekPhotoPathByUrl(iconUrl);
                    if (filePath != null && filePath.length() > 0)
                        bmp = mDataCenter.loadSquareBitmap2(filePath, LayoutConstants.SQR_THUMBNAIL_SIZE);

                    if (bmp != null) {
                        bitmaps.put(album, bmp);
                        return bmp;
                    }

                    // The bundle travels with the download so the callback can match the result to
                    // this album.
                    Bundle bundle = new Bundle();
                    bundle.putInt("itemIndex", album.getAlbumInd());
                    bundle.putString("albumId", album.getId());

                    if (mCBAdapter != null) {
                        mDataCenter.downloadPhotobyUrl(iconUrl, mCBAdapter, bundle);
                    } else if (mCBAdapter2 != null) {
                        mDataCenter.downloadPhotobyUrl(iconUrl, mCBAdapter2, bundle);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        return bmp;

    }

    public Drawable getEmptyIcon() {
        return mEmptyIcon;
    }

    @Override
    public Bitmap transform(CacheAlbum album, Bitmap oldBmp) {
        return transform(album);
    }


    public void addBitmap(CacheAlbum album, Bitmap bmp) {
        // Recycled bitmaps are never stored, so the map holds only usable bitmaps.
        if (!bmp.isRecycled()) {
            bitmaps.put(album, bmp);
        }
    }

    public void recycleBitmapPool() {
        // The values are copied and the map is cleared before recycling, so a lookup made during
        // the loop misses instead of returning a recycled bitmap.
        ArrayList<Bitmap> values = new ArrayList<Bitmap>();
        values.addAll(bitmaps.values());
        Bitmap temp;
        bitmaps.clear();
        int cnt = values.size();
        for (int i = 0; i < cnt; i++) {
            temp = values.get(i);
            temp.recycle();
        }
    }

    @Override
    public Bitmap transform(CacheAlbum fromData) {
        return transform(fromData, true);
    }

    public Bitmap getDefaultAlbum() {
        // Decoded once from a fixed resource on the first call and reused afterwards;
        // recycleBitmapPool does not touch it.
        if (mDefaultAlbum == null) {
            mDefaultAlbum = BitmapFactory.decodeResource(mContext.getResources(),
                    33685894);
        }
        return mDefaultAlbum;
    }

}
