/*
 * Feeds a photo grid or gallery from an array of cached online photos, using a Photo2BitmapMapper
 * for bitmaps and a ViewGetter4OnlinePhoto to build and cache item views. requestDownload starts a
 * download and marks a flag for each position; the results come back to onDCDLfinished, which
 * records the file path and passes the new bitmap to the activity, or to onDCDLError, which posts
 * a delayed retry while the failure count is low. The SectionIndexer methods split the items into
 * sections one grid row long, and these are rebuilt on configuration changes. The context must be
 * a MainActivity, since several methods cast it.
 */
package com.htc.album.onlineAlbum;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.htc.album.ImageWithCheckBox;
import com.htc.album.LayoutConstants;
import com.htc.album.MainActivity;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.onlineItem.DataCenterCallback;
import com.htc.album.onlineItem.PhotoDownloadStatusListener;
import com.htc.album.util.PhotosAdapter;
import com.htc.album.util.ViewGetter4OnlinePhoto;
import com.htc.album.widget.AlbumGallery;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkException;

import java.util.ArrayList;

public class OnlinePhotosAdapter extends PhotosAdapter<CachePhoto, ImageWithCheckBox> implements DataCenterCallback,
        SectionIndexer,
        PhotoDownloadStatusListener {

    private static final String tag = "OnlinePhotosAdapter";

    private OnlineDataCenter mDataCenter = null;

    private CachePhoto[] mPhotos = null;
    private String[] mPhotoIds = null;
    /**
     * One in-flight flag for each position; it is reallocated as all false whenever downloads are
     * cancelled, so requestDownload is not blocked afterwards.
     */
    private boolean[] isDownloading;

    private boolean mIsListValid = false;
    /**
     * Set by every download error, so that the next onScrollEnd clears the failure counts.
     */
    private boolean mIsDLFailCountNeedReset = false;

    private String mAlbumId = "";

    /**
     * Items per section, equal to one grid row; it starts at the portrait value until
     * reflashSections runs.
     */
    private int mSectionNum = LayoutConstants.NUM_OF_ITEMS_IN_GRID_ONE_ROW_PORT;
    private String[] mSections = null;
    /**
     * Guards the joint recomputation of mSectionNum and mSections.
     */
    private final Object SectionLock = new Object();

    /**
     * Bound to the thread that builds the adapter; retries are posted to it.
     */
    private Handler mHandler = new Handler();

    public OnlinePhotosAdapter(Context ctx, String service, CachePhoto[] photos, int cacheSize,
            int layoutMode, String albumId, boolean validList) throws SocialNetworkException, AuthenticationException {
        super(ctx, cacheSize, null);
        mDataCenter = OnlineDataCenter.getDataCenter(service, ctx);
        mPhotos = photos;
        mLayoutFlag = layoutMode;
        mAlbumId = albumId;
        mIsListValid = validList;
        // Runs last because init reads mPhotos and mLayoutFlag, which are assigned above.
        init(photos);
    }

    public boolean isListValid() {
        return mIsListValid;
    }

    @Override
    public void onDCDLfinished(CachePhoto photo, String path, Bundle extras) {

        // The callback acts only when the activity state is 5; in any other state it does nothing
        // at all.
        if (((MainActivity) mContext).getActivityState() == 5) {
            int itemInd = extras.getInt("itemIndex");
            if (itemInd < 0 || mPhotos.length <= itemInd) {
                Log.w(tag, "[HTCAlbum][OnlinePhotosAdapter][onDCDLfinished]: Invalid index: "
                        + itemInd + "/" + mPhotos.length);
                return;
            }
            final CachePhoto cphoto = mPhotos[itemInd];

            // A thumbnail result fills the path only if none is set, while a full result always
            // overwrites it, so a thumbnail never replaces a full-size path.
            boolean thumbPhoto = extras.getBoolean("key_thumb");
            if (thumbPhoto) {
                if (cphoto.getActualDLPath() == null) {
                    cphoto.setActualDLPath(path);
                }
            } else {
                cphoto.setActualDLPath(path);
            }

            final ImageWithCheckBox view = mViewGetter.getCachedView(itemInd);
            // No refresh happens for an index the view getter does not cover, or for a thumbnail
            // whose bitmap is already cached.
            if (!mViewGetter.isInRange(itemInd) || (thumbPhoto && mViewGetter.isInCache(itemInd))) {
                // stale item, nothing to refresh
            } else {
                final Bitmap bitmap;
                // Transform calls on the mapper are serialized with any other code that locks it.
                synchronized (mMapper) {
                    bitmap = ((Photo2BitmapMapper) mMapper).transform(itemInd, cphoto);
                }
                if (bitmap != null) {
                    mViewGetter.setBitmapIntoCache(itemInd, bitmap);
                    ((MainActivity) mContext).onViewItemPrepared(itemInd, view, bitmap);
                }
            }
            // Clearing the flag lets this position be requested again.
            isDownloading[itemInd] = false;
        }
    }

    @Override
    public boolean isItemPicked(int index) {
        return false;
    }

    @Override
    public void onDCDLError(Exception e, Bundle bundle) {
        int pos = bundle.getInt("itemIndex");
        isDownloading[pos] = false;
        final int tempPos = pos;
        final CachePhoto current = getItem(tempPos);
        // A retry is posted only while getDLFailCount() stays below 2 after DLFail(); otherwise
        // the photo waits until onScrollEnd resets the counts.
        current.DLFail();

        if (current.getDLFailCount() < 2) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    String url = current.getUrl();
                    int positionInd = current.getPhotoInd();
                    // The retry uses tempPos for the in-flight flag and the photo's own index for
                    // the bundle, the same two values requestDownload normally receives.
                    requestDownload(tempPos, url, positionInd);
                }
            }, 1000);
        }
        mIsDLFailCountNeedReset = true;
        e.printStackTrace();
        Log.e(tag, "[HTCAlbum][OnlinePhotosAdapter][onDCDLError]: " + e.toString());
    }

    public void setThumbCallback(boolean register) {
        if (register) {
            // Callbacks are keyed by this adapter's album id.
            mDataCenter.registerThumbCB(mAlbumId, this);
        } else {
            mDataCenter.unregisterThumbCB(mAlbumId, this);
        }
    }

    /**
     * pos selects the in-flight flag, while index travels in the bundle as "itemIndex", which the
     * callbacks read. The flag is set only when the download call did not throw, and a duplicate
     * request for a busy position is ignored.
     */
    public void requestDownload(int pos, String urlStr, int index) {
        if (isDownloading[pos] == false) {
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("itemIndex", index);
                mDataCenter.downloadPhotobyUrl(urlStr, this, bundle);
                isDownloading[pos] = true;
            } catch (Exception e) {
                Log.e(tag, "[HTCAlbum][OnlinePhotosAdapter][requestDownload]: " + e.toString());
            }
        }
    }

    /**
     * Photo ids are copied into a separate array. The mapper must exist before the view getter,
     * which is built with it.
     */
    private void init(CachePhoto[] photos) throws SocialNetworkException, AuthenticationException {
        String photoCachePath = OnlineAlbumHelper.getCachePath(mContext);
        int count = photos.length;
        mPhotoIds = new String[count];
        isDownloading = new boolean[count];
        for (int i = 0; i < count; i++) {
            mPhotoIds[i] = photos[i].getId();
        }
        mMapper = new Photo2BitmapMapper(mContext, photoCachePath, this, mDataCenter);
        mViewGetter = new ViewGetter4OnlinePhoto(mContext, mPhotos, mCacheSize, mMapper, mLayoutFlag);
    }

    public CachePhoto[] getPhotos() {
        return mPhotos;
    }

    @Override
    public Bitmap getBitmap(int position) {
        // Asks the mapper directly, with no lock on it.
        return mMapper.transform(position, mPhotos[position]);
    }

    @Override
    public int getCount() {
        return mPhotos.length;
    }

    @Override
    public CachePhoto getItem(int position) {
        return mPhotos[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Uri getUri(int pos) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored because views come from the view getter; if it has none, the view
        // mode is applied again and the lookup retried.
        ImageWithCheckBox view = mViewGetter.get(position);
        if (view == null) {
            mViewGetter.changeViewMode(mLayoutFlag, mCacheSize);
            view = mViewGetter.get(position);
        }
        // In layout mode 20, each view's width follows the width of its cached bitmap.
        if (mLayoutFlag == 20) {
            Bitmap bmp = mViewGetter.getCachedBitmap(position);
            if (bmp != null) {
                view.setLayoutParams(new AlbumGallery.LayoutParams(bmp.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return view;
    }

    @Override
    public void releaseResource() {
        // Stops listening and clears the cursor first, then cancels downloads and resets every
        // flag before the views are released.
        mDataCenter.unregisterDLListner(this);
        ((MainActivity) mContext).setProgressCursor(false);
        mDataCenter.cancelAllDL(this);
        isDownloading = new boolean[mPhotoIds.length];
        mViewGetter.release();
    }

    @Override
    public ArrayList<Integer> getPickList() {
        return null;
    }

    @Override
    public void removeElements(ArrayList<Integer> pos) {
    }

    public void removeElements(Integer[] pos) {
    }

    @Override
    public void setPickMode(int pickMode) {

    }

    @Override
    public void storePickIndex(int index, boolean forceAdd, boolean forceRemove) {
    }

    public String[] getPhotoIds() {
        return mPhotoIds;
    }

    @Override
    public int getPositionForSection(int section) {
        // Example with mSectionNum 4: section 3 starts at position 12, and position 13 belongs to
        // section 3.
        return mSectionNum * section;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position / mSectionNum;
    }

    private void reflashSections() {
        synchronized (SectionLock) {
            if (Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation) {
                mSectionNum = LayoutConstants.NUM_OF_ITEMS_IN_GRID_ONE_ROW_LAND;
            } else {
                mSectionNum = LayoutConstants.NUM_OF_ITEMS_IN_GRID_ONE_ROW_PORT;
            }
            Log.i(tag, "[reflashSections] mSectionNum=" + mSectionNum);
            int count = getCount();
            // Rounds up, so a final partial row gets its own section. Example: 10 items with 4 per
            // row give 3 sections labelled "1 / 10", "5 / 10" and "10 / 10". Zero items give an
            // empty array.
            int sec = count / mSectionNum;
            if (count % mSectionNum != 0) {
                sec++;
            }
            mSections = new String[sec];
            for (int sectionIndex = 0; sectionIndex < sec - 1; sectionIndex++) {
                final int current = getPositionForSection(sectionIndex) + 1;
                mSections[sectionIndex] = current + " / " + count;
            }
            if (sec > 0) {
                mSections[sec - 1] = count + " / " + count;
            }
        }
    }

    @Override
    public Object[] getSections() {
        synchronized (SectionLock) {

        }
        // Sections are built on the first call; after that, the array from the latest
        // reflashSections is returned.
        if (mSections == null) {
            reflashSections();
        }
        return mSections;
    }

    @Override
    public void onScrollEnd() {
        // The counts are reset only if an error happened since the last reset, which lets failed
        // photos be retried again.
        if (!mIsDLFailCountNeedReset) {
            return;
        }
        for (CachePhoto temp: mPhotos) {
            temp.resetDLFailCount();
        }
        mIsDLFailCountNeedReset = false;
    }

    @Override
    public void setPrefetchEnable(boolean enable) {
        super.setPrefetchEnable(enable);
        // Turning prefetch off cancels downloads, clears every flag, stops listening and hides the
        // progress cursor.
        if (!enable && mDataCenter != null) {
            mDataCenter.cancelAllDL(this);
            isDownloading = new boolean[mPhotoIds.length];
            mDataCenter.unregisterDLListner(this);
            ((MainActivity) mContext).setProgressCursor(false);
        }
    }

    @Override
    public void onDownloadStatusChanged(int stauts) {
        ((MainActivity) mContext).setProgressCursor(stauts == 51);
    }

    @Override
    public void setChildLayoutFlag(int flag, int maxCache) {
        super.setChildLayoutFlag(flag, maxCache);
        mDataCenter.unregisterDLListner(this);
        ((MainActivity) mContext).setProgressCursor(false);
        int status = mDataCenter.registerDLListner(this);
        onDownloadStatusChanged(status);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigChange(int newScreenWidth, int newScreenHeight) {
        // Rebuilds the sections for the row size of the new orientation.
        reflashSections();
    }

}
