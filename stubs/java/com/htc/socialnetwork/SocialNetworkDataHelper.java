// Stand-in for the HTC social network client library (com.htc.socialnetwork): the client's album and photo rows of one service, kept in memory; no account is signed in on this host.
package com.htc.socialnetwork;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SocialNetworkDataHelper {
    private final String mServiceId;
    private final List<ContentValues> mAlbums = new ArrayList<ContentValues>();
    private final List<ContentValues> mPhotoCaches = new ArrayList<ContentValues>();

    SocialNetworkDataHelper(String serviceId) {
        mServiceId = serviceId;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public String getActiveUserId() throws SocialNetworkException {
        return null;
    }

    public Map<String, Object> getActiveUserData() throws SocialNetworkException {
        return new HashMap<String, Object>();
    }

    /** Forgets the signed-in account: on this host there is none. */
    public void removeActiveAccount() {
    }

    public String getUserRowId(String uid, String currentUserRowId) throws SocialNetworkException {
        return null;
    }

    public synchronized void insertAlbum(ContentValues values) throws SocialNetworkException {
        mAlbums.add(new ContentValues(values));
    }

    /** The album rows kept for one user row, each as column name to text. */
    public synchronized List<HashMap<String, String>> getAlbumData(String userRowId) throws SocialNetworkException {
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        for (ContentValues row : mAlbums) {
            if (!String.valueOf(userRowId).equals(row.getAsString("uid"))) continue;
            HashMap<String, String> map = new HashMap<String, String>();
            for (String key : row.keySet()) {
                map.put(key, row.getAsString(key));
            }
            list.add(map);
        }
        return list;
    }

    public synchronized void deleteAlbums(String userRowId) throws SocialNetworkException {
        remove(mAlbums, "uid", userRowId, null, null);
    }

    public synchronized void insertPhotoCache(ContentValues[] values) throws SocialNetworkException {
        for (ContentValues v : values) {
            mPhotoCaches.add(new ContentValues(v));
        }
    }

    public synchronized void deletePhotoCaches(String albumId, String serviceId) throws SocialNetworkException {
        remove(mPhotoCaches, "album_id", albumId, "sid", serviceId);
    }

    private static void remove(List<ContentValues> rows, String key, String value, String key2, String value2) {
        for (Iterator<ContentValues> it = rows.iterator(); it.hasNext(); ) {
            ContentValues row = it.next();
            if (String.valueOf(value).equals(row.getAsString(key))
                    && (key2 == null || String.valueOf(value2).equals(row.getAsString(key2)))) {
                it.remove();
            }
        }
    }
}
