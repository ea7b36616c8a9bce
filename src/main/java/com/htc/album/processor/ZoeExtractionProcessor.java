package com.htc.album.processor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.util.ImageManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Takes the video out of Zoes: for each Zoe photo of the intent's stream (EXTRA_STREAM) the result
 * intent's stream holds the Zoe's video file; a Zoe without a video stays as it is.
 */
public class ZoeExtractionProcessor extends BaseProcessor {
    private static final String TAG = "ZoeExtractionProcessor";

    /** Extracts on a background thread; the listener hears the end on the activity's thread. */
    public static void startProcess(final Activity activity, final Intent intent, final OnProcessListener listener) {
        if (activity == null || intent == null) return;
        if (listener != null) listener.OnProcessBegin();
        new Thread(new Runnable() {
            public void run() {
                final Intent result = extract(intent);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (listener != null) listener.OnProcessEnd(result);
                    }
                });
            }
        }, TAG).start();
    }

    static Intent extract(Intent intent) {
        ArrayList<Uri> sources = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (sources == null) return null;
        ArrayList<Uri> results = new ArrayList<Uri>(sources.size());
        for (Uri uri : sources) {
            String video = (uri != null && "file".equals(uri.getScheme())) ? ImageManager.getZoeVideo(uri.getPath()) : null;
            results.add(video != null ? Uri.fromFile(new File(video)) : uri);
        }
        Log.d(TAG, "[extract] " + results);
        Intent result = new Intent(intent);
        result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, results);
        return result;
    }
}
