/*
 * Caches one square buddy-icon bitmap per CacheUser in a concurrent map and fills it on demand. A
 * forced transform looks up a local file for the user's icon URL, loads it as a square thumbnail
 * and caches it. If no bitmap can be loaded, it asks the data center to download the icon, passing
 * the friends adapter and extras that identify the user. addBitmap and remove edit the map
 * directly, and recycleBitmapPool empties it and recycles every bitmap it held.
 */
package com.htc.album.onlineAlbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.htc.album.LayoutConstants;
import com.htc.album.onlineItem.CacheUser;
import com.htc.model.DataMapper;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class User2BitmapMapper implements DataMapper<CacheUser, Bitmap> {

    private Context mContext = null;
    private FriendsAdapter mCBAdapter = null;
    private String mCachePath = null;
    private OnlineDataCenter mDataCenter = null;

    private Drawable mEmptyIcon = null;
    private ConcurrentHashMap<CacheUser, Bitmap> bitmaps = new ConcurrentHashMap<CacheUser, Bitmap>();

    public User2BitmapMapper(Context ctx, String cachepath, FriendsAdapter adapter, OnlineDataCenter dc) {
        mContext = ctx;
        mCBAdapter = adapter;
        mDataCenter = dc;

        // placeholder icon shown until a buddy icon is loaded
        mEmptyIcon = mContext.getResources().getDrawable(33685895);
        mCachePath = cachepath;
    }

    @Override
    public Bitmap transform(CacheUser fromData) {
        return transform(fromData, false);
    }

    /**
     * Returns a cached bitmap whenever there is one. Otherwise it returns null unless forceLoad is
     * set. With forceLoad, the local copy is tried first, and a download is requested only when no
     * bitmap was loaded. In that case, or on any exception, the result is null.
     */
    public Bitmap transform(CacheUser user, boolean forceLoad) {

        Bitmap ret = bitmaps.get(user);
        if (ret == null) {
            if (forceLoad) {
                try {
                    String url = user.getBuddyIconUrl();
                    if (url != null) {

                        // A null or empty path means no local copy is known, so loadSquareBitmap
                        // is skipped and the code falls through to the download request.
                        String path = mDataCenter.peekPhotoPathByUrl(url);

                        if (path != null && path.length() > 0)
                            ret = mDataCenter.loadSquareBitmap(path, LayoutConstants.SQR_THUMBNAIL_SIZE);

                        if (ret != null) {

                            // Caching here lets later non-forced calls return this bitmap without
                            // reading the file again.
                            bitmaps.put(user, ret);
                            return ret;
                        }

                        // not cached yet, request a download
                        Bundle extras = new Bundle();
                        // The user's index and id travel with the download request, so whoever
                        // receives these extras can match the result to this user.
                        extras.putInt("itemIndex", user.getFriendInd());
                        extras.putString("itemId", user.getId());

                        mDataCenter.downloadPhotobyUrl(url, mCBAdapter, extras);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        }
        return ret;
    }

    public Drawable getEmptyIcon() {
        return mEmptyIcon;
    }

    @Override
    public Bitmap transform(CacheUser user, Bitmap oldBmp) {

        return transform(user, false);
    }

    public void addBitmap(CacheUser user, Bitmap bmp) {

        bitmaps.put(user, bmp);
    }

    /**
     * Values are copied out and the map cleared before any bitmap is recycled, so the map never
     * hands out a recycled bitmap. Bitmaps callers obtained earlier are recycled too and can no
     * longer be drawn.
     */
    public void recycleBitmapPool() {
        final ArrayList<Bitmap> bmps = new ArrayList<Bitmap>();
        bmps.addAll(bitmaps.values());
        bitmaps.clear();
        final int cnt = bmps.size();
        for (int i = 0; i < cnt; i++) {
            final Bitmap temp = bmps.get(i);
            temp.recycle();
        }
        bmps.clear();
    }

    /**
     * Removes the entry without recycling it and returns the removed bitmap, or null if the user
     * had none.
     */
    public Bitmap remove(CacheUser user) {
        return bitmaps.remove(user);
    }

}
