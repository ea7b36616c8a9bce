package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.FastCameraImagePreviewHelper;

/**
 * Decodes the camera's last shot (or burst or selfie cover: srcType 4099, 4098, 4100) in the
 * background when the camera opens the gallery, so the viewer can show it before the media store
 * has it.
 */
public class DecodePreViewImage {
    private static final String TAG = "DecodePreViewImage";
    private static final int PREVIEW_SIZE = 1024;
    private volatile Bitmap mBitmap = null;
    private volatile String mFilePath = null;
    private int mSrcType = 0;
    private Thread mThread = null;

    public void startDecode(Activity activity, Intent intent, int srcType) {
        mSrcType = srcType;
        String last = intent == null ? null : intent.getStringExtra("camera_last_file_path");
        final String path = FastCameraImagePreviewHelper.instance().getCoverImageFilePath(last);
        mFilePath = path;
        if (path == null) {
            Log.w(TAG, "[startDecode] no file: " + last);
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mBitmap = decode(path, PREVIEW_SIZE);
            }
        }, TAG);
        mThread.start();
    }

    /** Decodes the file at about size pixels on its longer side. */
    static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= size) options.inSampleSize *= 2;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The decoded preview once it is ready (waits at most timeoutMs), else null. */
    public Bitmap getBitmap(long timeoutMs) {
        Thread t = mThread;
        if (t != null && timeoutMs > 0) {
            try {
                t.join(timeoutMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return mBitmap;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getSrcType() {
        return mSrcType;
    }
}
