// Stand-in for the HTC panorama viewer library (lib1.panoviewer).
package com.htc.lib1.panoviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import java.io.InputStream;

/** Reads a panorama image: no Panorama+ metadata on this host, thumbnails decoded from the image. */
public class DataRetriever {
    private Context mContext;
    private Uri mUri;

    public void setDataSource(Context context, Uri uri) { mContext = context; mUri = uri; }

    /** A file path source: read straight from the file. */
    public void setDataSource(String path) { mContext = null; mUri = path == null ? null : Uri.fromFile(new java.io.File(path)); }

    public boolean extractMetaDataAsBoolean(String key) { return false; }

    public Bitmap decodeThumbnail(int reqWidth, int reqHeight, int quality, int mode, boolean keepRatio, Object options) {
        if (mUri == null) return null;
        try (InputStream in = mContext == null ? new java.io.FileInputStream(mUri.getPath()) : mContext.getContentResolver().openInputStream(mUri)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            return b == null || reqWidth <= 0 || reqHeight <= 0 ? b : Bitmap.createScaledBitmap(b, reqWidth, reqHeight, true);
        } catch (Exception e) {
            return null;
        }
    }

    public void Release() { mContext = null; mUri = null; }
}
