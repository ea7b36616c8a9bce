/*
 * Gives menu actions a local copy of a cloud item. A menu selection hands the item's uri and type
 * to the base manager's background run, which calls convert off the UI thread. An http or https
 * uri is downloaded into the app's cache directory, and that file's uri becomes the result; any
 * other scheme is returned unchanged, and the type always stays as given.
 */
package com.htc.album.processor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.htc.album.TabPluginDevice.ObserverAdapter;
import com.htc.album.helper.MenuManager;
import com.htc.opensense2.album.util.GalleryMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a cloud item into a local file before a share or set-as (the action needs a local
 * file); a local item goes as it is.
 */
public class OnlineImageProcessorManager extends ImageProcessorManager implements MenuManager.OnMenuItemSelectedListener {

    public OnlineImageProcessorManager(Fragment fragment, OnImageProcessListener listener) {
        super(fragment, listener);
    }

    public OnlineImageProcessorManager(Activity activity, Fragment fragment, ObserverAdapter adapter, OnImageProcessListener listener) {
        super(activity, fragment, adapter, listener);
    }

    public void OnMenuItemSelected(int menuId, Intent intent) {
        startProcessing(menuId, intent);
    }

    /**
     * With a null image both uri and type are null, so the base run skips convert and reports
     * failure with result code -1.
     */
    public void OnMenuItemSelected(int menuId, GalleryMedia image, Intent intent) {
        process(intent, image, image == null ? null : image.getUri(), image == null ? null : image.getMimeType());
    }

    @Override
    protected Uri convert(Context context, GalleryMedia media, Uri uri, String mimeType) throws Exception {
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) return uri;
        // A uri with no last path segment, such as a bare host, gets a fixed file name.
        String name = uri.getLastPathSegment() == null ? "cloud_item" : uri.getLastPathSegment();
        // The millisecond timestamp keeps repeated fetches of items with the same last segment in
        // separate files.
        File out = new File(context.getCacheDir(), "online_" + System.currentTimeMillis() + "_" + name);
        // Try-with-resources closes both streams even when the copy throws; the exception then
        // reaches the base run, which logs it and reports failure.
        try (InputStream in = new URL(uri.toString()).openStream(); FileOutputStream os = new FileOutputStream(out)) {
            in.transferTo(os);
        }
        return Uri.fromFile(out);
    }
}
