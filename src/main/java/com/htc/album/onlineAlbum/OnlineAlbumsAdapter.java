/*
 * Supplies list rows for an array of cached online albums, each row showing the album name, its
 * count text, a cover thumbnail and, for the "facebook" service, an update time. Construction
 * resolves a cache path and builds an Album2BitmapMapper, which getView asks for cover bitmaps.
 * When a cover download finishes, onDCDLfinished stores the path, decodes a square bitmap, gives
 * it to the mapper and, unless the scroll state is 2, posts notifyDataSetChanged to the UI thread.
 * The data center sits in a static field that every constructor overwrites, so all instances share
 * the most recent one. After onDestroy the album array and context are null, so no adapter method
 * that reads them may run.
 */
package com.htc.album.onlineAlbum;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.album.R;
import com.htc.album.LayoutConstants;
import com.htc.album.onlineItem.CacheAlbum;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.model.ContinuousFetchIterator;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkException;

import java.util.ArrayList;

public class OnlineAlbumsAdapter<E, T extends View, F extends ContinuousFetchIterator<E, T>> extends OnlineItemAdapter {

    private static final String tag = "albumsAdap";

    /**
     * Static and rewritten by every init call, so it holds the path from the most recently built
     * adapter.
     */
    private static String albumCachePath = null;

    private static final int cacheSize_M = 50;

    private static final String INDEX_ALBUM = "albumIndex";

    protected Activity mContext = null;
    /**
     * Static, so releaseAllResources and getView of any instance use the data center passed to the
     * newest constructor.
     */
    private static OnlineDataCenter mDataCenter = null;
    
    /**
     * Positions index straight into this array; updateData swaps in a new array and onDestroy sets
     * it to null.
     */
    private CacheAlbum[] mAlbums = null;
    private Drawable mEmptyIcon = null;
    private LayoutInflater mInflater = null;
    
    private Album2BitmapMapper mapper = null;
    /**
     * Set from outside through setScrollingState; the value 2 makes getView pass false to the
     * mapper and stops onDCDLfinished from refreshing the list.
     */
    private int mScrollerState = 0;
    
    public OnlineAlbumsAdapter(Activity ctx, OnlineDataCenter dataCenter, CacheAlbum[] albums) throws SocialNetworkException, AuthenticationException {
        mContext = ctx; 
        mDataCenter = dataCenter;
        mAlbums = albums;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        init();
    }
    
    /**
     * The list is copied into an array, so later changes to the list reach the adapter only
     * through updateData.
     */
    public OnlineAlbumsAdapter(Activity ctx, OnlineDataCenter dataCenter, ArrayList<CacheAlbum> albums) throws SocialNetworkException, AuthenticationException {
        this(ctx, dataCenter, albums.toArray(new CacheAlbum[0]));
    }
    
    @Override
    public int getCount() {
        return mAlbums.length;
    }

    @Override
    public Object getItem(int position) {
        return mAlbums[position];
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }
    
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        long t1 = 0, t2 = 0, t3 = 0;
        
        t1 = System.currentTimeMillis();
        // The service name picks both the row layout and whether updateName fills the update-time
        // view.
        boolean hasDate = mDataCenter.getServiceName().equals("facebook");
        if(convertView == null) {
            if(hasDate) {
                convertView = mInflater.inflate(R.layout.mainentry_online, null);
            } else {
                convertView = mInflater.inflate(R.layout.gallerydir_item, null);
            }
        }
        ImageView thumb = (ImageView) convertView.findViewById(R.id.mainentry_gallery_dir_album);
        // The row's tag carries the album it currently shows, replacing the album from any earlier
        // use of a recycled view.
        convertView.setTag(mAlbums[pos]);
        t2 = System.currentTimeMillis();
        updateName(convertView, mAlbums[pos], hasDate);    
        t3 = System.currentTimeMillis();
        
        Bitmap bmp = null;
        // The mapper gets true for every scroll state except 2.
        if(mScrollerState != 2) {
            bmp = mapper.transform(mAlbums[pos], true);
        } else {
            bmp = mapper.transform(mAlbums[pos], false);
        }
        
        // A missing bitmap falls back to the mapper's empty icon, so a recycled row never keeps
        // the previous album's cover.
        if(bmp == null) {
            thumb.setImageDrawable(mEmptyIcon);
        } else {
            thumb.setImageBitmap(bmp);
        }
        
        return convertView;
    }
    
    /**
     * The cache path must be resolved first because the mapper is built with it, and the empty
     * icon comes from that mapper.
     */
    private void init() throws SocialNetworkException, AuthenticationException {
        albumCachePath = OnlineAlbumHelper.getCachePath(mContext);
        mapper = new Album2BitmapMapper(mContext, albumCachePath, this, mDataCenter);
        mEmptyIcon = mapper.getEmptyIcon();

        loadAlbums();
        
    }
    
    private void loadAlbums() {
        int count = mAlbums.length;
    }
    
    /**
     * The name width is measured once per album and cached on it. Example: with display width 480,
     * count width 40, thumbnail 100 and buffer 20, budget = 320; a title measuring 400 gets max
     * width 320 - 20 = 300, which is stored. A title that fits stores nothing, so it is measured
     * again on every bind. Any exception is printed and leaves the row partly filled.
     */
    private void updateName(View v, CacheAlbum cAlbum, boolean hasDate) {
        try {
            TextView title = (TextView)v.findViewById(R.id.mainentry_dirname);
            String name = cAlbum.getName();
            if (name != null) {
                title.setText(cAlbum.getName());    
                TextView count = (TextView)v.findViewById(R.id.mainentry_dircnt);
                count.setText(cAlbum.getCntString());
                count.setVisibility(View.VISIBLE);
                if(cAlbum.getNameMaxWidth() != 0) {
                    title.setMaxWidth(cAlbum.getNameMaxWidth());
                } else {
                    // Clears a max width left from an earlier album on a recycled row, so the
                    // measurement below gives the title's full width.
                    title.setMaxWidth(2000); //give a big long to reset
                    // Measuring with zero specs (UNSPECIFIED) yields each view's natural width.
                    title.measure(0, 0);
                    count.measure(0, 0);
                    int budget = LayoutConstants.WINDOW_DISP_WIDTH - count.getMeasuredWidth() -
                                    LayoutConstants.SQR_THUMBNAIL_SIZE -
                                    LayoutConstants.MAX_ROW_BUDGET_BUFFER[LayoutConstants.getResolution()];
                    if(title.getMeasuredWidth() > budget) {
                        budget = budget - LayoutConstants.MAX_ROW_BUDGET_BUFFER[LayoutConstants.getResolution()];
                        title.setMaxWidth(budget);
                        cAlbum.setNameMaxWidth(budget);
                    }
                }
            }
            if(hasDate) {
                TextView date = (TextView)v.findViewById(R.id.onlineUpdateTime);
                String dateStr = cAlbum.getUpdateTimeStr(mContext);
                date.setText(dateStr);    
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void releaseAllResources() {
        if(mapper != null) {
            mapper.recycleBitmapPool();
        }

        mDataCenter.cancelAllDL(this);
    }
    
    
    
    /**
     * Linear search by id; -1 is returned for a null or empty array, for no match, or when the
     * loop throws, such as on a null element.
     */
    private int findAlbum(String albumId) {
        int albumInd = -1;
        if(mAlbums == null || mAlbums.length == 0) {
            return albumInd;
        } else {
            try {
                int cnt = mAlbums.length;
                for(int i = 0; i < cnt; i++) {
                    if(TextUtils.equals(mAlbums[i].getId(), albumId)) {
                        return i;
                    }
                }
            } catch (Exception e) {
                return albumInd;
            }
        }
        return albumInd;
    }
    
    
    @Override
    public synchronized void onDCDLfinished(CachePhoto photo, String path, Bundle extras) {
        int itemInd = extras.getInt("itemIndex");
        String albumId = extras.getString("albumId");
        CacheAlbum album = (itemInd >= 0 && itemInd < mAlbums.length) ? mAlbums[itemInd] : null;
        if(album == null || !TextUtils.equals(album.getId(), albumId)) {
            int newInd = findAlbum(albumId);
            if(newInd < 0) {
                return;
            } else {
                album = mAlbums[newInd];
                album.setAlbumInd(newInd);
            }
        }
        
        album.setCoverDLPath(path);

        // The bitmap is decoded on the callback's thread, but notifyDataSetChanged has to run on
        // the UI thread, hence runOnUiThread. If decoding returns null the cover path is still
        // stored, but nothing is redrawn.
        Bitmap bitmap = mDataCenter.loadSquareBitmap(path, LayoutConstants.SQR_THUMBNAIL_SIZE);
        if(bitmap != null) {
            mapper.addBitmap(album, bitmap);
            if(mScrollerState != 2)
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public void resetOnConfigurationChanged() {
        // Forwards the configuration change to every album; with a null array it does nothing.
        if(mAlbums != null) {
            int cnt = mAlbums.length;
            for(int i = 0; i < cnt; i++) {
                mAlbums[i].resetOnConfigurationChanged();
            }
        }
    }
    
    @Override
    public void onDCDLError(Exception ex, Bundle bundle) {
        ex.printStackTrace();
        Log.d(tag, "Loading error");
    }
    
    public void updateData(ArrayList<CacheAlbum> albums) {
        // The album objects in the new list keep whatever state they carry, such as a cached name
        // width.
        mAlbums = albums.toArray(new CacheAlbum[0]);
        notifyDataSetChanged();
    }
    
    public void setScrollingState(int state) {
        mScrollerState = state;
    }
    
    public int getScrollingState() {
        return mScrollerState;
    }
    
    /**
     * Unlike releaseAllResources, this does not cancel downloads that are still pending.
     */
    public void onDestroy() {
        mAlbums = null;
        if(mapper != null) {
            mapper.recycleBitmapPool();
        }
        mContext = null;
        mEmptyIcon = null;
        mInflater = null;
    }
}
