package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The device's albums (the media store's folders), as the media manager groups them (source type
 * 0), each shown with its cover and name. The covers are decoded on the media manager's thread;
 * the list is shown on the scene's.
 */
public class AdapterLocalFolder2D extends ObserverAdapter {
    private static final String TAG = "AdapterLocalFolder2D";
    private static final int COVER_SIZE = 256;

    protected ArrayList<AlbumCollection> mList = new ArrayList<AlbumCollection>();
    protected final Bundle mExtras;
    /** The media types the albums are grouped from. */
    protected final int mMediaTypes;
    private final HashMap<String, Bitmap> mCovers = new HashMap<String, Bitmap>();

    public AdapterLocalFolder2D(Activity context, Handler messageQueue, int nAdaptorID, int nTypeFlag, Bundle extras,
            CollectionManager<? extends AlbumCollection> iCollectionManager) {
        super(context, messageQueue, nAdaptorID, extras);
        mMediaTypes = nTypeFlag;
        mExtras = extras;
    }

    public String getIdentity() {
        return TAG;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public AlbumCollection getItem(int position) {
        return (position < 0 || position >= mList.size()) ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** A cell: the album's cover above its name. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout cell = (LinearLayout) convertView;
        if (cell == null) {
            cell = new LinearLayout(mContext);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(4, 4, 4, 4);
            ImageView cover = new ImageView(mContext);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackgroundColor(Color.DKGRAY);
            cell.addView(cover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, COVER_SIZE / 2));
            TextView name = new TextView(mContext);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            name.setSingleLine(true);
            cell.addView(name);
        }
        AlbumCollection album = getItem(position);
        ((ImageView) cell.getChildAt(0)).setImageBitmap(album == null ? null : mCovers.get(album.getId()));
        ((TextView) cell.getChildAt(1)).setText(album == null ? "" : album.getDisplayName());
        return cell;
    }

    /**
     * Asks the media manager for the albums (once connected). The first load shows the cached list
     * (preload cache, else full cache) while the media manager groups.
     */
    @Override
    protected void onLoad(Bundle dataBundle) {
        if (getLastLoadState() == RETRIEVER_MODE.NONE) {
            ArrayList<AlbumCollection> cached = onLoadPreloadCache(mContext, null);
            if (cached == null) cached = onLoadFullCache(mContext);
            if (cached != null && cached.size() > 0) showList(RETRIEVER_MODE.PRELOAD, cached, new HashMap<String, Bitmap>());
        }
        groupByMediaManager(TAG);
    }

    /** The media manager source grouped (0: the albums). */
    protected int getGroupSourceType() {
        return 0;
    }

    @Override
    protected int startGrouping(MediaManager mediaManager) {
        return mediaManager.startGrouping(getGroupSourceType(), mMediaTypes, 0, mExtras);
    }

    @Override
    protected void onGroupCollectionsReady(ArrayList<Collection> collections) {
        onListReady(items(collections, mMediaTypes, AlbumCollection::new));
    }

    /**
     * On the media manager's thread: subclasses see the list, a separator goes before the virtual
     * albums (if enabled), the list is cached (without separators), the covers are decoded, then
     * the list is shown.
     */
    private void onListReady(final ArrayList<AlbumCollection> list) {
        onBackgroundListReadyNotify(list);
        requestWriteCache(new ArrayList<AlbumCollection>(list));
        if (enableVirtualAlbumsSeparator()) {
            for (int i = 1; i < list.size(); i++) {
                AlbumCollection album = list.get(i);
                if (album != null && album.isVirtual() && list.get(i - 1) != null && !list.get(i - 1).isVirtual()) {
                    list.add(i, null);
                    break;
                }
            }
        }
        final HashMap<String, Bitmap> covers = new HashMap<String, Bitmap>();
        for (AlbumCollection album : list) {
            MediaObject cover = album == null || album.getData() == null ? null : album.getData().getCoverMedia();
            Bitmap bitmap = cover == null ? null : decodeCover(cover.getDataPath());
            if (bitmap != null) covers.put(album.getId(), bitmap);
        }
        showList(RETRIEVER_MODE.LATEST, list, covers);
    }

    /** Shows the list on the scene's thread, then ends the load (onLoadDataEnd, with the list's size). */
    private void showList(RETRIEVER_MODE mode, final ArrayList<AlbumCollection> list, final HashMap<String, Bitmap> covers) {
        onLoadFinished(mode, new Runnable() {
            public void run() {
                mList = list;
                mCovers.clear();
                mCovers.putAll(covers);
            }
        });
        Runnable end = new Runnable() {
            public void run() {
                onLoadDataEnd(list.size());
            }
        };
        if (mMessageQueue != null && mMessageQueue.getLooper().getThread() != Thread.currentThread()) {
            mMessageQueue.post(end);
        } else {
            end.run();
        }
    }

    /** On the scene's thread, after a load's list is shown (getLastLoadState tells which load). */
    protected void onLoadDataEnd(Integer result) {
    }

    /** On the loading thread: the latest list, before it is cached and shown; may be changed in place. */
    public synchronized void onBackgroundListReadyNotify(ArrayList<AlbumCollection> list) {
    }

    /** Whether a separator (a null entry) goes between the albums and the virtual albums. */
    protected boolean enableVirtualAlbumsSeparator() {
        return false;
    }

    /** Drops the separators (null entries) from the list. */
    protected void removeSeparatorFromList(ArrayList<AlbumCollection> list) {
        while (list.remove(null)) {
        }
    }

    /** Posts a message to the scene's message queue. */
    protected void onPostMessage(int what, int arg1, int arg2) {
        if (mMessageQueue != null) mMessageQueue.obtainMessage(what, arg1, arg2, this).sendToTarget();
    }

    /** Whether the scene shows its loading dialog while this adapter loads. */
    protected boolean showSceneLoadingDialog() {
        return true;
    }

    /** The cached list shown first; the albums have none of their own. */
    protected ArrayList<AlbumCollection> onLoadPreloadCache(Context context, AlbumCacher.IFileCacheHeader pCacheHeader) {
        return null;
    }

    /** The fully cached list, read when there is no preload cache; none by default. */
    protected ArrayList<AlbumCollection> onLoadFullCache(Context context) {
        return null;
    }

    /** Writes the latest list to the preload and full caches; false when it is not written. */
    protected synchronized boolean requestWriteCache(ArrayList<AlbumCollection> list) {
        if (list == null) return false;
        onWritePreloadCache(mContext, list, 0);
        onWriteFullCache(mContext, list);
        return true;
    }

    protected void onWritePreloadCache(Context context, ArrayList<AlbumCollection> list, int nCachePriority) {
    }

    protected void onWriteFullCache(Context context, ArrayList<AlbumCollection> list) {
    }

    /** How many albums the preload cache keeps (0 or less: all). */
    protected int getPreloadCacheSize() {
        return -1;
    }

    private static Bitmap decodeCover(String path) {
        if (path == null) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
        int sample = 1;
        while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= COVER_SIZE) sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
