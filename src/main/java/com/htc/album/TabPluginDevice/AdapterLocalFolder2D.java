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

import com.htc.album.AlbumUtility.Log;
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
    private MediaManager mMediaManager = null;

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

    /** Asks the media manager for the albums (once connected). */
    @Override
    protected void onLoad(Bundle dataBundle) {
        if (mMediaManager == null) {
            mMediaManager = new MediaManager(mContext);
            mMediaManager.setMMServiceStatusListener(new MediaManager.onMMServiceStatusListener() {
                public void onServiceConnected() {
                    mMediaManager.setGroupInfoChangeListener(mGroupListener);
                    group();
                }

                public void onServiceDisconnected() {
                }

                public void onServiceConnectionError(String errorReason) {
                    Log.w(TAG, "[onLoad] " + errorReason);
                    onListReady(new ArrayList<AlbumCollection>());
                }
            });
            mMediaManager.connect();
        } else if (mMediaManager.isConnected()) {
            group();
        }
    }

    private void group() {
        if (mMediaManager.startGrouping(0, mMediaTypes, 0, mExtras) < 0) {
            Log.w(TAG, "[group] media manager refused");
            onListReady(new ArrayList<AlbumCollection>());
        }
    }

    private final MediaManager.onGroupInfoChangeListener mGroupListener = new MediaManager.onGroupInfoChangeListener() {
        public void onCollectionListUpdate(int taskId, ArrayList<Collection> collections, int mode, int level, Bundle extras) {
            ArrayList<AlbumCollection> list = new ArrayList<AlbumCollection>();
            if (collections != null) {
                for (Collection c : collections) {
                    AlbumCollection album = new AlbumCollection(mContext, c);
                    album.setSupportedMediaTypes(mMediaTypes);
                    list.add(album);
                }
            }
            onListReady(list);
        }

        public void onGroupStatusChanged(int taskId, int state, int level, Bundle extras) {
        }
    };

    /** On the media manager's thread: the covers are decoded, then the list is shown. */
    private void onListReady(final ArrayList<AlbumCollection> list) {
        final HashMap<String, Bitmap> covers = new HashMap<String, Bitmap>();
        for (AlbumCollection album : list) {
            MediaObject cover = album.getData() == null ? null : album.getData().getCoverMedia();
            Bitmap bitmap = cover == null ? null : decodeCover(cover.getDataPath());
            if (bitmap != null) covers.put(album.getId(), bitmap);
        }
        onLoadFinished(RETRIEVER_MODE.LATEST, new Runnable() {
            public void run() {
                mList = list;
                mCovers.clear();
                mCovers.putAll(covers);
            }
        });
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

    @Override
    public void release() {
        super.release();
        if (mMediaManager != null) {
            mMediaManager.setGroupInfoChangeListener(null);
            mMediaManager.disConnect();
            mMediaManager = null;
        }
    }
}
