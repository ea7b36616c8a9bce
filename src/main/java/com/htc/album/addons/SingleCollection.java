package com.htc.album.addons;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.opensense2.album.util.GalleryMedia;

/**
 * One item that another app hands over (a uri and its mime type), shown on its own.
 */
public class SingleCollection extends AlbumCollection {
    private final Uri mUri;
    private final String mMimeType;

    public SingleCollection(Context context, Uri uri, String mimeType) {
        super(context, 0, "com.htc.HTCAlbum.SINGLE", uri == null ? "com.htc.HTCAlbum.SINGLE" : uri.toString(), "");
        mUri = uri;
        mMimeType = mimeType;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /** The item: a file uri's file, or a content uri's row (its id and file); null when there is none. */
    public GalleryMedia getMedia(Context context) {
        if (mUri == null) return null;
        GalleryMedia media = new GalleryMedia();
        if ("file".equals(mUri.getScheme())) {
            media.setDataPath(mUri.getPath());
            return media;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(mUri, new String[] {"_id", "_data"}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) return null;
            media.setId(cursor.getLong(0));
            media.setDataPath(cursor.getString(1));
            return media;
        } catch (RuntimeException e) {
            Log.w("SingleCollection", "[getMedia] " + mUri + ": " + e);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public int getPhotoCount() {
        return mUri == null ? 0 : 1;
    }

    @Override
    public boolean supportPhysicalManagement() {
        return false;
    }
}
