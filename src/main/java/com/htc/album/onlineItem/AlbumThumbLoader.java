/*
 * Downloads the thumbnails of one album's photos through the social network service and tracks a
 * status slot for each photo, so loading can be stopped and resumed. startLoading walks the list,
 * skips photos whose thumbnail file already exists in the cache directory, and stores the id that
 * downloadSmallPhoto returns for the others. stopLoading clears the active flag and cancels every
 * stored id. onDownloadReturned sets a slot back to done or idle. Each request carries mKey, the
 * service name concatenated with the album id.
 */
package com.htc.album.onlineItem;

import android.os.Bundle;

import com.htc.album.onlineAlbum.OnlineAlbumHelper;
import com.htc.album.onlineAlbum.SocialNetworkService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class AlbumThumbLoader {

    /**
     * A status slot holds one of these two markers or a download id from downloadSmallPhoto. Only
     * values other than these two are treated as downloads in flight.
     */
    private static final long STATUS_DONE = Long.MIN_VALUE;
    private static final long STATUS_IDLE = 0;
    private String mAlbumId = "";
    private String mService = null;

    private List<CachePhoto> mPhotos = null;
    /**
     * Parallel to mPhotos and sized once in the constructor, so it only covers the photos present
     * at construction time.
     */
    private long[] mDLStatus = null;

    private SocialNetworkService mSNService = null;
    private String mKey = null;

    private boolean mActive = false;

    public AlbumThumbLoader(String service, SocialNetworkService snservice, String albumId,
            List<CachePhoto> photos) {
        mService = service;
        mSNService = snservice;
        mAlbumId = albumId;
        mPhotos = photos;

        mKey = service + albumId;

        mDLStatus = new long[mPhotos.size()];
    }

    /**
     * Only idle or done slots are considered, so a photo with a stored download id is not
     * requested again. A done photo whose file still exists is skipped by the file check. Both
     * return paths give false.
     */
    public boolean startLoading() {
        mActive = true;

        final int cnt = mPhotos.size();
        // mActive is tested every iteration and again just before each request, so a stopLoading
        // call during the loop ends it early.
        for (int i = 0; i < cnt && mActive; i++) {
            if (mDLStatus[i] == STATUS_IDLE || mDLStatus[i] == STATUS_DONE) {
                try {
                    CachePhoto p = mPhotos.get(i);
                    URL tu = new URL(p.getThumbUrl());
                    String filename = OnlineAlbumHelper.getThumbFilePathByUrl(mSNService, mService, p.getThumbUrl());

                    // skip thumbnails already in the cache
                    File f = new File(OnlineAlbumHelper.getThumbCachePath(mSNService) + filename);

                    if (!f.exists()) {

                        Bundle extras = new Bundle();
                        extras.putBoolean("key_thumb", true);
                        extras.putString("albumId", mAlbumId);
                        extras.putInt("itemIndex", i);
                        extras.putString("photoId", p.getId());
                        extras.putString("download_key", mKey);
                        extras.putString("filename", filename);

                        if (mActive == false)
                            return false;
                        mDLStatus[i] = mSNService.downloadSmallPhoto(mService, tu, extras);
                    }
                } catch (MalformedURLException e) {
                    // A malformed thumbnail URL skips only that photo; its slot keeps its old
                    // value.
                    continue;
                }
            }
        }

        return false;
    }

    /**
     * Cancels each slot holding a download id, but does not reset the slots. They keep their ids
     * until onDownloadReturned updates them, and until then startLoading will not request those
     * photos again.
     */
    public boolean stopLoading() {
        mActive = false;

        long[] statusArray = mDLStatus;
        int cnt = statusArray.length;
        for (int index = 0; index < cnt; index++) {
            long status = statusArray[index];
            if (status != STATUS_DONE && status != STATUS_IDLE) {
                mSNService.stopDownloadSmallPhoto(mService, status);
            }
        }
        return false;
    }

    /**
     * ind is trusted first. If the photo there has a different id, the index is found by searching
     * for photoId, and an unknown id (-1) leaves every slot unchanged. A failed download puts the
     * slot back to idle, so the next startLoading retries it.
     */
    public void onDownloadReturned(boolean success, int ind, String photoId) {
        CachePhoto p = mPhotos.get(ind);

        if (p != null) {
            if (p.getId().equals(photoId) == false) {
                ind = findPhotoInd(photoId);
            }

            if (ind >= 0 && ind < mDLStatus.length) {
                if (success) {
                    mDLStatus[ind] = STATUS_DONE;
                } else {
                    mDLStatus[ind] = STATUS_IDLE;
                }
            }
        }
    }

    /**
     * Linear search limited to the status array length; returns -1 when no photo has this id.
     */
    private int findPhotoInd(String photoId) {

        final int cnt = mDLStatus.length;
        List<CachePhoto> photos = mPhotos;
        for (int i = 0; i < cnt; i++) {
            if (photos.get(i).getId().equals(photoId))
                return i;
        }
        return -1;
    }

}
