/*
 * Saves a pixel buffer as a JPEG on a background thread, then finishes the save on the UI thread.
 * After a good write it copies EXIF data and the source's last-modified time to the new file and
 * starts a media scan. When the scan completes, it clones source data onto the scanned uri and
 * broadcasts a finish intent with the path and uri. It then runs the post runnable and finishes
 * the activity. The activity is held weakly, and each step that needs it is skipped if it is gone.
 */
package com.htc.photoenhancer;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.photoenhancer.utility.FileSaveUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SaveFileTask extends AsyncTask<ByteBuffer, Void, Boolean> {
    private static final String TAG = SaveFileTask.class.getSimpleName();

    /**
     * Weak, so a running save does not keep a closed activity in memory.
     */
    protected WeakReference<Activity> mActivity;
    protected String mSrcFilePath;
    protected Uri mSrcUri;
    protected String mSaveFilePath;
    protected int mWidth;
    protected int mHeight;
    /**
     * Runs after a failed write before the failure toast, or after a good save just before the
     * activity finishes; it is optional.
     */
    protected Runnable mPostRunnable;

    public SaveFileTask(Activity activity, String srcFilePath, Uri srcUri, String saveFilePath, int width, int height) {
        mActivity = new WeakReference<Activity>(activity);
        mSrcFilePath = srcFilePath;
        mSrcUri = srcUri;
        mSaveFilePath = saveFilePath;
        mWidth = width;
        mHeight = height;
    }

    public void setPostRunnable(Runnable runnable) {
        mPostRunnable = runnable;
    }

    @Override
    protected Boolean doInBackground(ByteBuffer... params) {
        // Only the first buffer is used; the JPEG is written at quality 100.
        ByteBuffer buf = params[0];
        boolean isSucceed = FileSaveUtils.saveBufferToJPEG(mSrcFilePath, mSaveFilePath, buf, mWidth, mHeight, 100, false);

        return isSucceed;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Activity activity = mActivity.get();
        if (activity != null) {
            // The success path ends in the scan listener, not here.
            if (result) {
                Toast.makeText(activity, R.string.refocus_save_success, Toast.LENGTH_LONG).show();

                // Copy the attribute data from source file to saved photo
                ExifUtil.modifiedExifData(mSrcFilePath, mSaveFilePath, mWidth, mHeight);

                // Gives the saved photo the same last-modified time as the source.
                long date = PEUtils.getLastModified(mSrcFilePath);
                PEUtils.setLastModified(mSaveFilePath, date);

                // finish in the media scan listener
                FileSaveUtils.scanFile(activity, mSaveFilePath, "image/jpeg", getMediaScanListener());
            } else {
                if (mPostRunnable != null) {
                    mPostRunnable.run();
                }
                Toast.makeText(activity, R.string.refocus_save_fail, Toast.LENGTH_LONG).show();
            }
        }
    }

    protected MediaScannerConnection.OnScanCompletedListener getMediaScanListener() {
        return new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String newFilePath, final Uri uri) {
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.d(TAG, "onScanCompleted: " + newFilePath + ", uri: " + uri);
                }

                Activity activity = mActivity.get();
                // If the activity is gone, no clone, broadcast or finish takes place and the post
                // runnable does not run.
                if (activity != null) {
                    ArrayList<Uri> uriList = new ArrayList<Uri>();
                    uriList.add(uri);
                    MediaManager.cloneSources(activity, mSrcUri, uriList, null);

                    // Receivers read the extras "result", "filePath" and "uriString".
                    Intent intent = new Intent("com.htc.photoenhancer.facemorph.finish");
                    Bundle bundle = new Bundle();
                    bundle.putInt("result", Activity.RESULT_OK);
                    bundle.putString("filePath", newFilePath);
                    bundle.putString("uriString", uri.toString());
                    intent.putExtras(bundle);
                    activity.sendBroadcast(intent);

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mPostRunnable != null) {
                                mPostRunnable.run();
                            }
                            // Read again because the runnable runs later, when the activity may
                            // already be gone.
                            Activity activity = mActivity.get();
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    });
                }
            }
        };
    }

}
