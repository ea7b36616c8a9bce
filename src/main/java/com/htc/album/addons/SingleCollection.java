package com.htc.album.addons;

import android.content.Context;
import android.net.Uri;

import com.htc.album.TabPluginDevice.AlbumCollection;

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

    @Override
    public int getPhotoCount() {
        return mUri == null ? 0 : 1;
    }

    @Override
    public boolean supportPhysicalManagement() {
        return false;
    }
}
