/*
 * Keeps the feature table in step with the images in the media store, on a background thread. Both
 * sources are queried sorted by id and walked together with a CursorJoiner. An image found only in
 * the media store gets its features extracted and is queued as NEW. A feature row found only in
 * the table is queued as DELETE, keeping its stored tag and modeler states, and ids found on both
 * sides are skipped. After the cursors close, the queued rows are written in one transaction, even
 * after an exception or a cancel. A horizontal progress dialog runs on the UI thread, its OK
 * button cancels the task, and both ending paths call the activity's init.
 */
package com.htc.imagematch;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.os.AsyncTask;
import android.util.Log;

import com.htc.imagematch.activity.ImageSelectActivity;
import com.htc.imagematch.database.FeatureDBContract;
import com.htc.imagematch.database.FeatureDBHelperTransaction;
import com.htc.imagematch.utils.FeatureExtractHelper;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.visual_search.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes no input and returns no result; progress is always published as the pair (max, current).
 */
public class LocalFeatureExtractAsyncTask extends AsyncTask<Void, Integer, Void> {
    public static final String TAG = LocalFeatureExtractAsyncTask.class.getSimpleName();
    private final Context mContext;
    /**
     * Held weakly so the task does not keep the activity alive; every callback re-reads it and
     * does nothing UI-related when it has been collected.
     */
    private WeakReference<ImageSelectActivity> mImageSelectActivity;
    /**
     * Created only in onPreExecute, and only when the activity still exists; otherwise it stays
     * null, which the progress and finish handlers check.
     */
    private HtcProgressDialog mProgressDialog;


    public LocalFeatureExtractAsyncTask(ImageSelectActivity activity) {
        // The application context backs the content resolver and the database helper, so the
        // worker thread never touches the activity itself.
        mContext = activity.getApplicationContext();
        mImageSelectActivity = new WeakReference<ImageSelectActivity>(activity);
    }

    protected Void doInBackground(Void... params) {
        Log.i(TAG, "doInBackground syncAllCloudFeature");
        syncAllLocalFeature();
        return null;
    }

    /**
     * Collects the wrappers in a local list during the join and writes them only at the end, so
     * the feature table is not modified while its cursor is open.
     */
    private void syncAllLocalFeature() {
        Cursor cursorF = null;
        Cursor cursorMM = null;
        List<LocalFeatureExtractWrapper> localFeatures = new ArrayList<LocalFeatureExtractWrapper>();
        ContentResolver contentResolver = mContext.getContentResolver();
        try {
            cursorMM = contentResolver.query(MediaManagerStore.Images.EXTERNAL_CONTENT_URI,
                    new String[]{"_id",
                            "_data"
                    }, null,
                    null,
                    "_id ASC");

            // Reads only rows with no doc_id that are not already DELETE, so a row marked deleted
            // earlier comes back as RIGHT only once. Columns are read by index below (0 id, 1
            // path, 2 tag blob, 3 and 4 modeler state names), so their order here must not change.
            cursorF = contentResolver.query(FeatureDBContract.CONTENT_URI,
                    new String[]{"image_id",
                            "path",
                            "ixdadex_tag",
                            "ash_modeler_state",
                            "face_modeler_state",

                    }, "doc_id IS NULL AND state != ?",
                    new String[]{FeatureDBContract.State.DELETE.toString()},
                    "image_id ASC");
            // This exits only when both sources are empty or missing; the finally block still runs
            // and commits an empty list.
            if ((cursorMM == null || cursorMM.getCount() == 0) && (cursorF == null || cursorF.getCount() == 0)) {
                return;
            }
            FeatureExtractHelper featureExtract = new FeatureExtractHelper(mContext);
            LocalFeatureExtractWrapper wrapper = null;
            // The joiner needs both cursors sorted in the same order on their join keys, which is
            // why both queries sort by id ascending.
            CursorJoiner joiner = new CursorJoiner(
                    cursorMM, new String[] {"_id"},
                    cursorF, new String[] {"image_id"});
            // A BOTH result consumes one row from each cursor, so it adds 2 and the count ends at
            // the maximum. Example: 3 media rows and 2 feature rows sharing 1 id give LEFT 2, BOTH
            // 2 and RIGHT 1, which adds up to 5 = 3 + 2.
            int maxProgress = cursorMM.getCount() + cursorF.getCount();
            int curProgress = 0;
            for (CursorJoiner.Result joinerResult : joiner) {
                switch (joinerResult) {
                    case LEFT:
                        //New image and perform feature extraction!
                        byte[] features = featureExtract.getSerializedIxdadexTag(cursorMM.getString(1));
                        wrapper = new LocalFeatureExtractWrapper(cursorMM.getLong(0),
                                cursorMM.getString(1),
                                features,
                                FeatureDBContract.State.NEW,
                                FeatureDBContract.ModelerState.OUT,
                                FeatureDBContract.ModelerState.OUT);
                        publishProgress(maxProgress, ++curProgress);
                        break;
                    case RIGHT:
                        //Image no longer exists, mark its feature as deleted
                        wrapper = new LocalFeatureExtractWrapper(cursorF.getLong(0),
                                cursorF.getString(1),
                                cursorF.getBlob(2),
                                FeatureDBContract.State.DELETE,
                                FeatureDBContract.ModelerState.valueOf(cursorF.getString(3)),
                                FeatureDBContract.ModelerState.valueOf(cursorF.getString(4)));
                        publishProgress(maxProgress, ++curProgress);
                        break;
                    case BOTH:
                        // Cleared so the wrapper from an earlier row is not added again for a
                        // matched id.
                        wrapper = null;
                        curProgress += 2;
                        publishProgress(maxProgress, curProgress);
                        break;
                }
                // Skips rows with id -1, no path or no tag bytes, such as a new image whose
                // extraction returned null.
                if(wrapper != null && wrapper.imageId != -1 &&
                        wrapper.path != null && wrapper.serializedIxdadexTag != null){
                    localFeatures.add(wrapper);
                }
                // Checked after every row, so a cancel stops the walk, but the rows gathered so
                // far are still written.
                if(isCancelled()) break;
            }
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }finally {
            if(cursorF!= null){
                cursorF.close();
            }
            if(cursorMM != null){
                cursorMM.close();
            }
            // Runs in finally, so it also runs after the early return, after an exception and
            // after a cancel.
            doDBTransaction(localFeatures);
        }
    }

    /**
     * The transaction is always ended in finally, even if binding a row throws partway through the
     * list.
     */
    private void doDBTransaction(List<LocalFeatureExtractWrapper> localFeatures){
        FeatureDBHelperTransaction fDBHelperTrans = new FeatureDBHelperTransaction(mContext);
        try {
            fDBHelperTrans.beginTransactionLocalFeature();

            for(LocalFeatureExtractWrapper localFeature :localFeatures){
                fDBHelperTrans.bindLocalFeature(
                        localFeature.imageId,
                        localFeature.path,
                        localFeature.serializedIxdadexTag,
                        localFeature.state,
                        localFeature.ashModelerState,
                        localFeature.faceModelerState
                );
            }
        }catch (Exception ex){
            Log.e(TAG, ex.toString());
        }finally {
            fDBHelperTrans.endTransaction();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ImageSelectActivity activity = mImageSelectActivity.get();
        if(activity != null) {
            mProgressDialog = new HtcProgressDialog(activity);
            mProgressDialog.setTitle(activity.getString(R.string.title_local_feature_extract_dialog));
            mProgressDialog.setMessage(activity.getString(R.string.msg_local_feature_extract_dialog));
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity
                    .getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) interrupts the worker; once it returns, onCancelled runs
                    // instead of onPostExecute.
                    LocalFeatureExtractAsyncTask.this.cancel(true);
                    dialog.dismiss();
                    ImageSelectActivity activity = mImageSelectActivity.get();
                    if(activity != null) {
                        // Shows the activity's loading indicator while the background work winds
                        // down.
                        activity.showLoadingDialog();
                    }
                }
            });
            // With back-key cancel turned off, the OK button is the only way to stop the task from
            // the dialog.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // An empty format hides the "current/max" count and leaves only the bar and the
            // percentage.
            mProgressDialog.setProgressNumberFormat("");
            mProgressDialog.show();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        ImageSelectActivity activity = mImageSelectActivity.get();
        if(activity != null) {
            // Both ending paths call init, so the activity reloads whether the task finished or
            // was cancelled.
            activity.init();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        ImageSelectActivity activity = mImageSelectActivity.get();
        if(activity != null) {
            activity.init();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Takes exactly the two values sent by publishProgress; both the maximum and the current
        // value are set on every update.
        if (values != null && values.length == 2 && mProgressDialog != null) {
            int maxProgress = values[0];
            int curProgress = values[1];
            mProgressDialog.setMax(maxProgress);
            mProgressDialog.setProgress(curProgress);
        }
    }
}
