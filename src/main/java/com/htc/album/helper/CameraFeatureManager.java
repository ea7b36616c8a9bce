/*
 * Reads a single long of camera feature bits from a content provider on a background thread and
 * caches it. doCameraFeatureQuery cancels any earlier task, then runs a new one on
 * AsyncTask.THREAD_POOL_EXECUTOR. doInBackground asks for the "dof_features_state" column and
 * reads only the first row. It falls back to -1 when the resolver, cursor or row is missing or the
 * query throws. onPostExecute runs on the main thread, stores the value in mCameraFeatures and
 * hands it to the callback. isCameraModeSwitchDuoLens reads only that cached value, so it reports
 * false until a query finishes with a value other than -1.
 */
package com.htc.album.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

/**
 * Manager class for querying camera capability
 */
public class CameraFeatureManager
{
    private static final String LOG_TAG = CameraFeatureManager.class.getName();
    private CameraFeatureQueryTask mCameraFeatureQueryTask = null;
    /**
     * -1 means no result yet or a failed query; only onPostExecute writes it.
     */
    private long mCameraFeatures = -1;
    
    public interface CameraFeatureQueryCallback
    {
        public void onCameraFeatureQueryResult(long features);
    }
    
    /**
     * check camera feature support for duo lens mode switch or not.
     * @return true if all feature bits of mask 0x121 are set
     * */
    public boolean isCameraModeSwitchDuoLens()
    {
        // The -1 test is needed because -1 has every bit set and would otherwise pass the mask.
        // For example, 0x1A1 & 0x121 = 0x121 gives true, while 0x101 & 0x121 = 0x101 gives false.
        return -1 != mCameraFeatures && (mCameraFeatures & 0x121L) == 0x121L;
    }
    
    /**
     * query device features
     * @param context
     * @param callback
     */
    public void doCameraFeatureQuery(Context context, CameraFeatureQueryCallback callback)
    {
        // Returns before touching the running task, so an earlier query is left as it was and the
        // callback is never called.
        if(context == null)
        {
            Log.w(LOG_TAG, "[doCameraFeatureQuery]null context");
            return;
        }
        
        // Cancelling first matters because AsyncTask skips onPostExecute for a cancelled task, so
        // a stale query cannot later overwrite the cache or call the old callback.
        checkAndStopQueryTask();        
        mCameraFeatureQueryTask = new CameraFeatureQueryTask(context, callback);
        mCameraFeatureQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * check if device feature query task exist and stop it
     */
    private synchronized void checkAndStopQueryTask()
    {
        if(mCameraFeatureQueryTask == null) return;
        
        // Unless the task is both cancelled and finished, it is cancelled with interruption and
        // the reference is dropped. Cancelling a task that has already finished has no effect.
        if(!mCameraFeatureQueryTask.isCancelled() || mCameraFeatureQueryTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            mCameraFeatureQueryTask.cancel(true);
            mCameraFeatureQueryTask = null;
        }
    }
    
    private class CameraFeatureQueryTask extends AsyncTask<Integer, Integer, Long>
    {
        private Context mContext = null;
        private CameraFeatureQueryCallback mCallback = null;
        
        public CameraFeatureQueryTask(Context context, CameraFeatureQueryCallback callback)
        {
            mContext = context;
            mCallback = callback;
        }
        
        
        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Long doInBackground(Integer... params)
        {
            long result = -1;
            if(Constants.DEBUG)
            {
                Log.d(LOG_TAG, "[CameraFeatureQueryTask][doInBackground] + ");
            }
            
            // The query asks for one column, and only column 0 of the first row is read.
            Uri camera_features_Uri = Uri.parse("content://com.htc.camera/features");
            try
            {
                ContentResolver cr = mContext.getContentResolver();
                if(cr != null)
                {
                    Cursor cursor = null;
                    try
                    {
                        if(Constants.DEBUG)
                        {
                            Log.d(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]cr.query + ");
                        }
                        
                        // Elapsed time is measured only for the debug log below.
                        long begin = SystemClock.elapsedRealtime();
                        cursor = cr.query(camera_features_Uri, new String[]{"dof_features_state"}, null, null, null);
                        long end = SystemClock.elapsedRealtime();
                        if(Constants.DEBUG)
                        {
                            Log.d2(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]cr.query - , ", (end - begin), " ms");
                        }
                        
                        // A null cursor or a cursor with no rows leaves result at -1; each case is
                        // only logged.
                        if( cursor == null)
                        {
                            Log.w(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]null cursor");
                        }
                        else if(!cursor.moveToNext())
                        {
                            Log.w(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]cursor has no next row");
                        }
                        else
                        {
                            result = cursor.getLong(0);
                            
                            if(Constants.DEBUG)
                            {
                                Log.d2(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]result = ", result);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.w(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]Exception: " + ex);
                    }
                    finally
                    {
                        if(cursor != null)
                        {
                            // Closed in finally, so the cursor is released even when the query or
                            // read throws.
                            cursor.close();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // The outer catch covers failures from getContentResolver itself, which happen
                // outside the inner try.
                Log.w(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]Exception: " + e);
            }
            
            if(Constants.DEBUG)
            {
                Log.d(LOG_TAG, "[CameraFeatureQueryTask][doInBackground] - ");
            }
            
            return result;
        }
        
        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Long result)
        {
            super.onPostExecute(result);
            // The cache is set even when result is -1, so a failed query resets a value that an
            // earlier query had stored.
            mCameraFeatures = result;
            if(mCallback != null)
            {
                mCallback.onCameraFeatureQueryResult(result);
            }
            
        }

    }

}
