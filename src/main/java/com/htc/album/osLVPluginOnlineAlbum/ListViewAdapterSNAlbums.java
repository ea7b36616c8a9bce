/*
 * Backs a plug-in list of one social network user's online albums. loadData gets or creates the
 * data center for the requested service, then fills mAlbums from the local cache or from the
 * server, with a synthetic recent-photos album put first. getItemViewProxy turns each album into a
 * row whose cover bitmap comes from mMapper, and onItemClick opens MainActivity for the chosen
 * album. onDCDLfinished stores a downloaded cover and refreshes the list on the UI thread, while
 * unloadData clears the albums and bitmaps so the next load starts fresh.
 */
package com.htc.album.osLVPluginOnlineAlbum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.htc.album.LayoutConstants;
import com.htc.album.MainActivity;
import com.htc.album.R;
import com.htc.album.SocialNetworkManager.AdapterBaseSocialNetworkPlugin;
import com.htc.album.SocialNetworkManager.SeparatorTag;
import com.htc.album.onlineAlbum.Album2BitmapMapper;
import com.htc.album.onlineAlbum.OnlineAlbumHelper;
import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CacheAlbum;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.onlineItem.DataCenterCallback;
import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.opensense.plugin.ItemViewProxy;
import com.htc.socialnetwork.Album;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.widget.HtcAdapterView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ListViewAdapterSNAlbums extends AdapterBaseSocialNetworkPlugin implements
        DataCenterCallback {
    private static final String LOG_TAG = ListViewAdapterSNAlbums.class.getName();

    public ListViewAdapterSNAlbums(Context hostContext, Context pluginContext) {
        super(hostContext, pluginContext);
    }

    @Override
    public void setDataBundle(Bundle extras) {
        Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][setDataBundle]: Begin");
        if (extras != null) {
            // Intent.class.cast passes null through, so a missing extra leaves the adapter
            // untouched, but a Parcelable of another type makes it throw ClassCastException.
            Intent intent = Intent.class.cast(extras.getParcelable("ONLINEALBUMLIST"));
            // get current profile info
            if (intent != null) {
                setItemRequest(intent);
            }
        }
        Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][setDataBundle]: End");
    }

    @Override
    public void loadData() {
        Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][loadData]: Begin");
        try {
            // The data center is created only once and reused on later loads; its service type is
            // read from the servicetype extra of mIntent, so mIntent must be set before loadData
            // runs.
            if (mDataCenter == null) {
                mDataCenter = OnlineDataCenter.getDataCenter(
                        mIntent.getStringExtra("servicetype"),
                        getHostContext().getApplicationContext());
            }
        } catch (SocialNetworkException e) {
            Log.e(LOG_TAG,"[HTCAlbum][ListViewAdapterSNAlbums][loadData]: SocialNetworkException");
            e.printStackTrace();
            // On failure the error is reported through onDataUpdateNotify with code 10061 and no
            // sync runs, so mAlbums stays as it was.
            onDataUpdateNotify(10061, null, 0);
            return;
        }
        syncServiceData();
        Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][loadData]: End");
    }

    @Override
    public void unloadData() {
        Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][unloadData]: Begin");
        // Albums and pooled bitmaps are dropped before the host application context is unbound
        // from OnlineDataCenter.
        resetServiceData();
        OnlineDataCenter.unbindContext(getHostContext().getApplicationContext());
        Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][unloadData]: End");
    }

    @SuppressWarnings("deprecation")
    public List<ExteriorListAdapter.ExteriorContextMenuItem> getExteriorContextMenuItems(int position) {
        // Not support context menu currently.
        return null;
    }

    public boolean onContextItemSelected(int position, HtcAdapterView.AdapterContextMenuInfo menuInfo) {
        // Not support context menu currently.
        return false;
    }

    /**
     * Opens MainActivity through the ONLINE_ALBUM action, passing the album id and name, the
     * service name and the profile itemId from the request.
     */
    public void onItemClick(int position) {
        try {
            // A null mAlbums or an out-of-range position throws here, and the outer catch swallows
            // it, so the click does nothing.
            CacheAlbum cAlbum = mAlbums[position];
            if (cAlbum != null) {
                Intent intent_t = new Intent("com.htc.HTCAlbum.ONLINE_ALBUM");
                intent_t.putExtra("albumId", cAlbum.getId());
                intent_t.putExtra("servicetype", mDataCenter
                        .getServiceName());
                intent_t.putExtra("itemName", cAlbum.getName());
                intent_t.putExtra("itemId", mIntent
                        .getStringExtra("itemId"));
                intent_t.setClass(getHostContext(), MainActivity.class);
                // Only the synthetic recent-photos album, which the sync methods create with this
                // id, carries its photos in the Intent; every other album is opened by albumId
                // alone.
                if (cAlbum.getId().equals("com.htc.album.recent_photos")) {
                    List<CachePhoto> photos = cAlbum.getPhotoObjects();
                    int cnt = photos.size();
                    String[] photoIds = new String[cnt];
                    ArrayList<URL> thumbUrls = new ArrayList<URL>();
                    ArrayList<URL> urls = new ArrayList<URL>();
                    long[] takenTime = new long[cnt];
                    long[] updateTime = new long[cnt];
                    ArrayList<URL> links = new ArrayList<URL>(cnt);

                    // Each list gets exactly one entry per photo, null when the string is not a
                    // valid URL, so index i means the same photo in all six extras; for example,
                    // three photos where the second has a bad link give links [l0, null, l2].
                    for (int i = 0; i < cnt; i++) {
                        CachePhoto p = photos.get(i);
                        photoIds[i] = p.getId();

                        URL thumUrl = null;
                        try {
                            thumUrl = new URL(p.getThumbUrl());
                        } catch (Exception e) {
                            // Do nothing
                        }
                        thumbUrls.add(thumUrl);

                        URL url = null;
                        try {
                            url = new URL(p.getUrl());
                        } catch (Exception e) {
                            // Do nothing
                        }
                        urls.add(url);

                        takenTime[i] = p.getTime();
                        updateTime[i] = p.getLastUpdateTime();

                        URL link = null;
                        try {
                            link = new URL(p.getLink());
                        } catch (Exception e) {
                            // Do nothing
                        }
                        links.add(link);
                    }

                    intent_t.putExtra("photoIds", photoIds);
                    // The URL lists go in as Serializable extras, which works because ArrayList
                    // and URL are both Serializable.
                    intent_t.putExtra("thumbUrls", thumbUrls);
                    intent_t.putExtra("urls", urls);
                    intent_t.putExtra("takenTime", takenTime);
                    intent_t.putExtra("updateTime", updateTime);
                    intent_t.putExtra("links", links);
                }
                getHostContext().startActivity(intent_t);
            }
        } catch (Exception e) {
            // Maybe mAlbums[position] is not ready.
        }
    }

    /**
     * Returns the same separator key for every position, whatever album sits there.
     */
    public Object getItemSeparationKey(int position) {
        return SeparatorTag.SEPARABLE_MIDDLE;
    }

    /**
     * Expects a position inside mAlbums, with mDataCenter and mMapper set; both sync paths build
     * mMapper whenever mAlbums is set.
     */
    public ItemViewProxy getItemViewProxy(int position) {
        ItemViewProxy itemView = ItemViewProxy.obtain();
        // Returns the proxy unfilled when none could be obtained or when albums are not loaded
        // yet.
        if (itemView == null || mAlbums == null)
            return itemView;

        // Only the facebook service shows an update date, and that choice also picks the row
        // layout that has a time field.
        final boolean hasDate = mDataCenter.getServiceName().equals("facebook");

        // Facebook albums use a layout with an update date
        if (hasDate) {
            itemView.setItemLayout(R.layout.item_faccbook_albums_list);
        } else {
            itemView.setItemLayout(R.layout.item_flickr_albums_list);
        }

        // Setting texts
        setAlbumTextView(itemView, mAlbums[position], hasDate);

        // Setting cover image
        Bitmap bitmap = mMapper.transform(mAlbums[position], true);
        // When the mapper has no bitmap for this album, its empty icon is shown; onDCDLfinished
        // refreshes the list once a cover has been added.
        if (bitmap == null)
            itemView.setObject(R.id.album_list_photo, "setImageDrawable", mMapper.getEmptyIcon());
        else
            itemView.setObject(R.id.album_list_photo, "setImageBitmap", bitmap);

        return itemView;
    }

    public void onErrorConnection() {
        // Not Implement.
    }

    public void onErrorNoList() {
        // Not Implement.
    }

    public void onSyncListComplete() {
        // Not Implement.
    }

    public void onSyncPhotoComplete() {
        // Not Implement.
    }

    public void syncServiceData() {

        // The onlinealbumcache extra, false when absent, chooses the locally stored album data
        // over a server request.
        if (true == mIntent.getBooleanExtra("onlinealbumcache", false))
            syncServiceDataFromCache();
        else
            syncServiceDataFromServer();
    }

    /**
     * Clearing mAlbums matters because both sync paths assign it only while it is null; without
     * this reset, a later sync keeps the old array and only rebuilds mMapper.
     */
    public void resetServiceData() {

        if (mMapper != null)
            mMapper.recycleBitmapPool();

        if (mAlbums != null)
            mAlbums = null;
    }

    public void syncListItem(Object[] data) {
        if (data != null && data.length == 0) {
        }
    }

    public void onMessageHandler(Message msg) {
        super.onMessageHandler(msg);
    }

    public void onDCDLError(Exception ex, Bundle download_info) {
        // Not Support.
    }

    /**
     * download_info gives the position and id of the album the cover was fetched for, and path is
     * the saved file of the downloaded cover.
     */
    public void onDCDLfinished(CachePhoto photo, String path, Bundle download_info) {
        int itemInd = download_info.getInt("itemIndex");
        String albumId = download_info.getString("albumId");

        // An itemIndex past the end of the current array drops the result, even when the album
        // still exists at a lower position.
        if (mAlbums != null && mAlbums.length > itemInd) {

            CacheAlbum album = mAlbums[itemInd];

            // When the album at itemIndex has a different id, albumId is searched for instead; for
            // example, if position 2 now holds another album and the wanted one sits at 0, the
            // cover goes to position 0 and that album's index is set to 0.
            if (!TextUtils.equals(album.getId(), albumId)) {
                itemInd = findAlbum(albumId);

                if (itemInd < 0) {
                    // album is gone
                    return;
                }

                album = mAlbums[itemInd];
                album.setAlbumInd(itemInd);
            }

            album.setCoverDLPath(path);

            // The saved file is decoded as a square bitmap of SQR_THUMBNAIL_SIZE; a null result
            // leaves the path recorded but the row unchanged.
            Bitmap bitmap = mDataCenter.loadSquareBitmap(path,
                    LayoutConstants.SQR_THUMBNAIL_SIZE);

            if (bitmap != null) {
                // runOnUiThread makes notifyDataSetChanged run on the UI thread no matter which
                // thread delivers this callback, and it needs the host context to be an Activity.
                mMapper.addBitmap(album, bitmap);
                ((Activity) getHostContext()).runOnUiThread(this.mRunnableNotifyDataChange);
            }
        }
    }

    public void onDownloadStatusChanged(int stauts) {

    }

    /**
     * One shared Runnable is posted for every cover refresh, so no new one is allocated per
     * download.
     */
    private Runnable mRunnableNotifyDataChange = new Runnable(){
        public void run(){
            ListViewAdapterSNAlbums.this.notifyDataSetChanged();
        }
    };
    
    /**
     * Name and photo count are set together only when the album has a name, and the time text is
     * set only when bHasDate is true.
     */
    private void setAlbumTextView(ItemViewProxy pv, CacheAlbum cAlbum, boolean bHasDate) {
        final String szName = cAlbum.getName();
        TextView v = new TextView(getHostContext());

        if (szName != null) {
            pv.setTextViewText(R.id.album_list_text, cAlbum.getName());
            pv.setTextViewText(R.id.album_list_text_number, cAlbum.getCntString());
        }

        if (bHasDate) {
            String szDate = cAlbum.getUpdateTimeStr(getHostContext());
            pv.setTextViewText(R.id.album_list_text_time, szDate);
        }
    }

    /**
     * Scans in order and returns the first position whose album id equals albumId (two null ids
     * also match), or -1 when it is absent, when there are no albums, or when a null entry throws
     * before a match.
     */
    private int findAlbum(String albumId) {

        int result = -1;

        if (mAlbums == null || mAlbums.length == 0)
            return result;

        try {
            for (int i = 0, cnt = mAlbums.length; i < cnt; i++) {
                if (TextUtils.equals(mAlbums[i].getId(), albumId)) {
                    result = i;
                    break;
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    private void syncServiceDataFromCache() {
        Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][syncServiceDataFromCache]: Begin");
        // itemId names the user whose albums are listed; it must be present, because
        // szUserID.equals is called on it below.
        final String szUserID = mIntent.getStringExtra("itemId");
        int nIndex = 0;
        List<CacheAlbum> albums_temp = Collections
                .synchronizedList(new ArrayList<CacheAlbum>());
        SocialNetworkDataHelper pHelper = mDataCenter.getDataHelper();
        try {
            String szRowID = null;
            // The logged-in user's album rows are keyed by that user's own _id, while a contact's
            // row id is looked up under the active user's _id.
            if (szUserID.equals(pHelper.getActiveUserId()))
                // logged-in user
                szRowID = (String) pHelper.getActiveUserData().get("_id");
            else {
                String szUserData = (String) pHelper.getActiveUserData().get("_id");
                // contact user
                szRowID = pHelper.getUserRowId(szUserID, szUserData);
            }

            // Each cached row becomes an Album, and update_time feeds both the create and the
            // update time; a missing or non-numeric number field is left unset, because parsing
            // null also throws NumberFormatException, and the row is still kept.
            List<HashMap<String, String>> listAlbumCache = pHelper.getAlbumData(szRowID);
            for (HashMap<String, String> albumCache : listAlbumCache) {
                Album album = new Album();

                album.setCoverUrl(albumCache.get("cover_url"));

                try {
                    album.setCreateTime(Long.parseLong(albumCache.get("update_time")));
                } catch (NumberFormatException e) {
                    // Not Supported.
                }
                try {
                    album.setId(albumCache.get("album_id"));
                } catch (NumberFormatException e) {
                    // Not Supported.
                }
                album.setName(albumCache.get("album_name"));

                try {
                    album.setPhotoAmount(Integer.parseInt(albumCache.get("photo_count")));
                } catch (NumberFormatException e) {
                    // Not Supported.
                }
                try {
                    album.setUpdateTime(Long.parseLong(albumCache.get("update_time")));
                } catch (NumberFormatException e) {
                    // Not Supported.
                }

                // nIndex counts cached albums from 0 in row order, and it is assigned before the
                // recent album is inserted in front.
                CacheAlbum cAlbum = new CacheAlbum(album, nIndex);

                albums_temp.add(cAlbum);
                nIndex++;
            }

        } catch (SocialNetworkException e) {
            // A read failure reports code 10061 but does not return, so the method goes on to the
            // recent-photos step with whatever albums were built so far.
            e.printStackTrace();
            onDataUpdateNotify(10061, null, 0);
        }

        // Add recent photo album at the top.
        try {
            // Any exception while building the recent album is swallowed, leaving the list without
            // it.
            List<CachePhoto> listRecentPhotos = mDataCenter.getRecentPhotos(szUserID,
                    30);

            if (listRecentPhotos != null && listRecentPhotos.size() > 0) {
                int cnt = listRecentPhotos.size();
                Album recent = new Album();
                // The first returned photo supplies the cover id, the cover URL and both album
                // times; a thumb URL that throws leaves the cover URL unset.
                CachePhoto cover = listRecentPhotos.get(0);

                recent.setCoverPhoto(cover.getId());

                try {
                    recent.setCoverUrl(cover.getThumbUrl().toString());
                } catch (Exception e) {
                }

                recent.setCreateTime(cover.getLastUpdateTime());
                // onItemClick checks for this id to put the photo list itself into the Intent.
                recent.setId("com.htc.album.recent_photos");
                recent.setName(((Activity) getHostContext()).getString(R.string.recent_photos));
                recent.setPhotoAmount(listRecentPhotos.size());

                String[] photoIds = new String[cnt];
                for (int i = 0; i < cnt; i++) {
                    photoIds[i] = listRecentPhotos.get(i).getId();
                }

                recent.setPhotos(photoIds);
                recent.setUpdateTime(cover.getLastUpdateTime());
                CacheAlbum recent_c = new CacheAlbum(recent, 0);
                recent_c.setPhotoObjects(listRecentPhotos);
                // Inserting at position 0 shifts every cached album down one place; for example, 4
                // cached albums become 5 rows with the recent album first.
                albums_temp.add(0, recent_c);
            }
        } catch (Exception e) {
        }
        Log.d(LOG_TAG,
                "[HTCAlbum][ListViewAdapterSNAlbums][syncServiceDataFromServer]: All Albums: "
                        + albums_temp.size());

        // loading covers
        if (mAlbums == null) {
            // mAlbums takes the new array only while it is null, so an existing array is kept and
            // this list is dropped; toArray never returns null, so the next check always passes
            // and a new mapper replaces any earlier one.
            mAlbums = albums_temp.toArray(new CacheAlbum[0]);
        }
        if (mAlbums != null) {
            // The cast requires the host context to be an Activity, and because this line is
            // outside any try block, any other context type throws out of the sync.
            String szCachePath = OnlineAlbumHelper.getCachePath((Activity) getHostContext());
            Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][syncServiceDataFromCache]: "
                    + mAlbums.length);
            Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][syncServiceDataFromCache]: "
                    + szCachePath);
            // The mapper gets the cache path and data center, plus this adapter as its
            // DataCenterCallback.
            mMapper = new Album2BitmapMapper(getHostContext(), szCachePath, this, mDataCenter);
        }

        Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][syncServiceDataFromCache]: End");
    }

    private void syncServiceDataFromServer() {
        Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][syncServiceDataFromServer]: Begin");
        // get current profile userID
        final String szUserID = mIntent.getStringExtra("itemId");
        List<CacheAlbum> albums_temp = Collections
                .synchronizedList(new ArrayList<CacheAlbum>());

        try {
            // If getAlbums throws, albums_temp stays the empty list made above, and a null return
            // is replaced below, so later steps always have a list.
            albums_temp = mDataCenter.getAlbums(szUserID);
        } catch (Exception e) {
        }

        if (albums_temp == null) {
            albums_temp = Collections.synchronizedList(new ArrayList<CacheAlbum>());
            Log.e(LOG_TAG,
                    "[HTCAlbum][ListViewAdapterSNAlbums][syncServiceDataFromServer]: getAlbums returned null!!");
        }

        Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][syncServiceDataFromServer]: "
                + "Albums: " + albums_temp.size());

        // Add recent photo album at the top.
        try {
            List<CachePhoto> photos = mDataCenter.getRecentPhotos(szUserID,
                    30);

            if (photos != null && photos.size() > 0) {
                int cnt = photos.size();
                Album recent = new Album();
                CachePhoto cover = photos.get(0);

                recent.setCoverPhoto(cover.getId());

                try {
                    recent.setCoverUrl(cover.getThumbUrl().toString());
                } catch (Exception e) {
                }

                recent.setCreateTime(cover.getLastUpdateTime());
                recent.setId("com.htc.album.recent_photos");
                recent.setName(((Activity) getHostContext()).getString(R.string.recent_photos));
                recent.setPhotoAmount(photos.size());

                String[] photoIds = new String[cnt];
                for (int i = 0; i < cnt; i++) {
                    photoIds[i] = photos.get(i).getId();
                }

                recent.setPhotos(photoIds);
                recent.setUpdateTime(cover.getLastUpdateTime());
                CacheAlbum recent_c = new CacheAlbum(recent, 0);
                recent_c.setPhotoObjects(photos);
                // If the list from getAlbums rejects insertion, the surrounding catch swallows the
                // exception and no recent album appears.
                albums_temp.add(0, recent_c);
            }
        } catch (Exception e) {
        }

        Log.d(LOG_TAG,
                "[HTCAlbum][ListViewAdapterSNAlbums][syncServiceDataFromServer]: All Albums: "
                        + albums_temp.size());

        // loading covers
        if (mAlbums == null) {
            // As in the cache path, an existing mAlbums is kept and the fetched list is discarded;
            // only a null mAlbums takes the new array.
            mAlbums = albums_temp.toArray(new CacheAlbum[0]);
        }
        if (mAlbums != null) {
            String szCachePath = OnlineAlbumHelper.getCachePath((Activity) getHostContext());

            Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][syncServiceDataFromServer]: "
                    + mAlbums.length);
            Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][syncServiceDataFromServer]: "
                    + szCachePath);
            mMapper = new Album2BitmapMapper(getHostContext(), szCachePath, this, mDataCenter);
        }
        Log.d(LOG_TAG, "[HTCAlbum][ListViewAdapterSNAlbums][syncServiceDataFromServer]: End");

    }

}
