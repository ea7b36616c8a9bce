/*
 * Turns a video-typed item into a JPEG still for a menu action. OnMenuItemSelected with an item
 * first stores the frame time and the share-as-video flag in fields, then starts the base
 * manager's background run, whose convert and convertedType read those fields. Convert writes the
 * decoded frame to the cache directory, and convertedType reports image/jpeg for it. A non-video
 * type, or the video flag, passes the uri and type through unchanged.
 */
package com.htc.album.processor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.htc.album.TabPluginDevice.ObserverAdapter;
import com.htc.album.helper.MenuManager;
import com.htc.opensense2.album.util.GalleryMedia;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Turns a Zoe (a short clip shown as a photo) into its still before a share or set-as: the frame
 * at the intent's "KEY_ZOE_EXTRACTION_INDEX" (ms, else the first) is written as a JPEG; a Zoe held
 * as an image, or shared as a video ("KEY_ZOE_SHARE_AS_VIDEO"), goes as it is.
 */
public class ZoeImageProcessorManager extends ImageProcessorManager implements MenuManager.OnMenuItemSelectedListener {
    /**
     * Both fields are set on the calling thread before each run and read by convert on the worker
     * thread, so a new selection overwrites them for that run.
     */
    private long mFrameTimeMs = 0;
    private boolean mAsVideo = false;

    public ZoeImageProcessorManager(Fragment fragment, OnImageProcessListener listener) {
        super(fragment, listener);
    }

    public ZoeImageProcessorManager(Activity activity, Fragment fragment, ObserverAdapter adapter, OnImageProcessListener listener) {
        super(activity, fragment, adapter, listener);
    }

    public void OnMenuItemSelected(int menuId, Intent intent) {
        startProcessing(menuId, intent);
    }

    public void OnMenuItemSelected(int menuId, GalleryMedia image, Intent intent) {
        // Negative values clamp to 0, so an extra of -5 takes the frame at 0 ms; a null intent
        // also means 0.
        mFrameTimeMs = intent == null ? 0 : Math.max(0, intent.getIntExtra("KEY_ZOE_EXTRACTION_INDEX", 0));
        mAsVideo = intent != null && intent.getBooleanExtra("KEY_ZOE_SHARE_AS_VIDEO", false);
        process(intent, image, image == null ? null : image.getUri(), image == null ? null : image.getMimeType());
    }

    private static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    @Override
    protected Uri convert(Context context, GalleryMedia media, Uri uri, String mimeType) throws Exception {
        if (!isVideo(mimeType) || mAsVideo) return uri;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // The retriever takes microseconds, so 1500 ms becomes 1,500,000 µs.
            Bitmap frame = retriever.getFrameAtTime(mFrameTimeMs * 1000);
            // A null frame makes the base run report failure with result code -1 and no file is
            // written.
            if (frame == null) return null;
            File out = new File(context.getCacheDir(), "zoe_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream os = new FileOutputStream(out)) {
                // Quality 95 on the 0–100 JPEG scale.
                frame.compress(Bitmap.CompressFormat.JPEG, 95, os);
            }
            return Uri.fromFile(out);
        } finally {
            // Runs on every path out of the try, including the early null return and any thrown
            // exception.
            retriever.release();
        }
    }

    @Override
    protected String convertedType(GalleryMedia media, String mimeType) {
        // This must make the same decision as convert, so that the result's type describes the
        // file its uri points to.
        return isVideo(mimeType) && !mAsVideo ? "image/jpeg" : mimeType;
    }
}
