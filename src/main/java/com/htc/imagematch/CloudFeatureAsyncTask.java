/*
 * Reconciles cloud feature rows in the feature database with the photo rows in the photo platform
 * database on a background thread, then writes the differences in one transaction.
 * syncAllCloudFeature opens a cursor on each database from a start id and walks both in step by
 * id, like a merge. Ids found only on the photo platform side become NEW records, ids found only
 * on the feature side become DELETE records, and matching ids are skipped. The collected records
 * go to doDBTransaction, and two preference keys hold the resume id and a started flag, so a
 * cancelled or failed run continues from where it stopped on the next execution.
 */
package com.htc.imagematch;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.htc.imagematch.database.FeatureDBContract;
import com.htc.imagematch.database.FeatureDBHelper;
import com.htc.imagematch.database.FeatureDBHelperTransaction;
import com.htc.imagematch.database.FeatureDBHelperUtils;
import com.htc.imagematch.database.PhotoPlatformDBHelper;
import com.htc.imagematch.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudFeatureAsyncTask extends AsyncTask<Void, Void, Void> {
    public final static String TAG = CloudFeatureAsyncTask.class.getSimpleName();

    /**
     * Held for the life of the task and handed to every database helper created in
     * syncAllCloudFeature and doDBTransaction.
     */
    private Context mContext;

    public CloudFeatureAsyncTask(Context context) {
        mContext = context;
    }

    /**
     * Runs the whole sync on the worker thread; the result is always null, and onPostExecute does
     * nothing with it.
     */
    @Override
    protected Void doInBackground(Void... params) {
        Log.i(TAG, "doInBackground syncAllCloudFeature");
        syncAllCloudFeature();
        return null;
    }

    /**
     * Must run off the main thread because it reads both databases from the start id onward; its
     * effects are the transaction written in the finally block and the two preference values saved
     * there.
     */
    private void syncAllCloudFeature() {

        // If a sync-all is already in progress, resume from the last synced photo id stored in pref
        long id = 0;
        boolean isSyncAllStarted = PrefUtils.getBoolean("pref.cloud.feature.sync.all.started", false);
        if (isSyncAllStarted) {
            id = PrefUtils.getLong("pref.cloud.feature.sync.all.id", 0);
        }
        else {
            // A fresh run starts from id 0 and marks itself started, so if it stops before both
            // cursors are drained, the next run uses the stored id instead.
            PrefUtils.put("pref.cloud.feature.sync.all.started", true);
        }
        // Set only when both cursors are drained or a cursor is missing; it alone decides whether
        // the started flag is cleared at the end.
        boolean isSyncAllCompleted = false;

        // Open DB
        FeatureDBHelper fDBHelper = new FeatureDBHelper(mContext);
        PhotoPlatformDBHelper ppDBHelper = new PhotoPlatformDBHelper(mContext);

        String selectedColumnsF[] = {
                "image_id",
                "doc_id",
                "ixdadex_tag",
                "ash_modeler_state",
                "face_modeler_state",
        };

        String selectedColumnsPP[] = {
                "_id",
                "dockey",
                "ixdadex_version",
                "ixdadex_num_faces",
                "ixdadex_features",
        };

        long startTime = System.currentTimeMillis();

        Cursor cursorF = null;
        Cursor cursorPP = null;
        int counterNew = 0;
        int counterDel = 0;
        // Records collected during the walk; nothing is written to the feature database until the
        // finally block passes this list to doDBTransaction.
        java.util.List<CloudFeatureWrapper> listCloudFeatures = new ArrayList<>();
        try {
            long thisId = -1;
            long newImageId = -1;
            String newDocId = null;
            byte[] newSerializedIxdadexTag = null;
            FeatureDBContract.State newState = null;
            FeatureDBContract.ModelerState newASHModelerState = null;
            FeatureDBContract.ModelerState newFaceModelerState = null;
            long idPP = -1;
            long idF = -1;

            cursorF = fDBHelper.getCursorFromIdCloud(selectedColumnsF, id);
            cursorPP = ppDBHelper.getCursorFromId(selectedColumnsPP, id);

            // The merge pairs rows correctly only if both cursors are ordered by ascending id; if
            // either cursor is null, the else branch below runs instead.
            if (cursorPP != null && cursorF != null) {

                Log.d(TAG, "[PROFILE] lastSyncAllId: " + id + " cursorF: " + cursorF.getCount() + " cursorPP: " + cursorPP.getCount());

                // Set up cursorPP
                if (!cursorPP.moveToFirst()) {
                    // Long.MAX_VALUE marks an exhausted cursor: it compares greater than any real
                    // id, so the remaining rows of the other cursor all fall into the branch for
                    // the smaller id.
                    idPP = Long.MAX_VALUE;
                } else {
                    idPP = PhotoPlatformDBHelper.getID(cursorPP);
                }

                // Set up cursorFDB
                if (!cursorF.moveToFirst()) {
                    idF = Long.MAX_VALUE;
                } else {
                    idF = FeatureDBHelperUtils.getImageID(cursorF);
                }

                // Example: photo platform ids 1, 2, 4 and feature ids 2, 3. First 1 is smaller on
                // the photo side, so it becomes NEW. Then 2 is on both sides, so both cursors
                // advance. Then 3 is smaller on the feature side, so it becomes DELETE. Then 4 is
                // left against MAX_VALUE, so it becomes NEW. Finally both ids are MAX_VALUE and
                // the walk completes.
                do {
                    // A photo platform id lower than the current feature id has no feature row
                    // yet, so the record takes its doc key and tag from the photo platform cursor,
                    // with both modeler states OUT.
                    if (idF > idPP) {
                        // new data
                        thisId = idPP;
                        newImageId = idPP;
                        newDocId = PhotoPlatformDBHelper.getDocKey(cursorPP);
                        newSerializedIxdadexTag = PhotoPlatformDBHelper.getSerializedIxdadexTag(cursorPP);

                        // Set as new
                        newState = FeatureDBContract.State.NEW;
                        newASHModelerState = FeatureDBContract.ModelerState.OUT;
                        newFaceModelerState = FeatureDBContract.ModelerState.OUT;

                        // Statistics increased
                        counterNew++;

                        // Move to next
                        if (!cursorPP.moveToNext()) {
                            idPP = Long.MAX_VALUE;
                        } else {
                            idPP = PhotoPlatformDBHelper.getID(cursorPP);
                        }
                    } else if (idF < idPP) {
                        // delete data
                        thisId = idF;
                        newImageId = idF;
                        newDocId = FeatureDBHelperUtils.getDocId(cursorF);
                        newSerializedIxdadexTag = FeatureDBHelperUtils.getSerializedIxdadexTag(cursorF);

                        // Reset as deleted
                        newState = FeatureDBContract.State.DELETE;
                        newASHModelerState = FeatureDBHelperUtils.getASHModelerState(cursorF);
                        newFaceModelerState = FeatureDBHelperUtils.getFaceModelerState(cursorF);

                        // Statistics increased
                        counterDel++;

                        // Move to next
                        if (!cursorF.moveToNext()) {
                            idF = Long.MAX_VALUE;
                        } else {
                            idF = FeatureDBHelperUtils.getImageID(cursorF);
                        }

                    } else {
                        // check if end of queue
                        if (idF == Long.MAX_VALUE && idPP == Long.MAX_VALUE) {
                            isSyncAllCompleted = true;
                            break;
                        }
                        // Move next
                        else {
                            // Ids present on both sides need no change, so both cursors step
                            // forward, and the fields below are nulled so the add check writes no
                            // record.
                            thisId = idF;

                            // Move to next
                            if (!cursorPP.moveToNext()) {
                                idPP = Long.MAX_VALUE;
                            } else {
                                idPP = PhotoPlatformDBHelper.getID(cursorPP);
                            }

                            // Move to next
                            if (!cursorF.moveToNext()) {
                                idF = Long.MAX_VALUE;
                            } else {
                                idF = FeatureDBHelperUtils.getImageID(cursorF);
                            }

                            // Already in sync, nothing to record
                            newDocId = null;
                            newSerializedIxdadexTag = null;
                            newASHModelerState = null;
                            newFaceModelerState = null;
                        }
                    }
                    // id follows the last handled id even when no record is added, so a cancel
                    // leaves the resume point at the latest step; isCancelled is tested after each
                    // step.
                    id = thisId;
                    // A null doc id or tag, whether read from a cursor or set by the matched
                    // branch, drops the step without a record.
                    if (id != -1 && newDocId != null && newSerializedIxdadexTag != null) {
                        listCloudFeatures.add(new CloudFeatureWrapper(newImageId, newDocId, newSerializedIxdadexTag, newState, newASHModelerState, newFaceModelerState));
                    }

                } while(!isCancelled());

            } else {

                // If PhotoPlatformDB does not exist, then all photos are removed from PhotoPlatformDB, we need to turn all state to deleted
                if (cursorPP == null) {
                    fDBHelper.updateAllCloudToState(FeatureDBContract.State.DELETE);
                }

                isSyncAllCompleted = true;
            }
        }
        catch (Exception e) {
            // Any exception ends the walk early; the finally block still writes what was collected
            // and saves the id reached, and the started flag stays set so the next run resumes.
            Log.e(TAG, e.toString());
        }
        finally {
            if (cursorF != null) cursorF.close();
            if (cursorPP != null) cursorPP.close();
            // The transaction runs even after a cancel or an exception, so records gathered before
            // the stop are still written.
            doDBTransaction(listCloudFeatures);
            PrefUtils.put("pref.cloud.feature.sync.all.id", id);
            // A cancelled or failed run leaves the flag true, which makes the next run read the
            // stored id instead of starting at 0.
            if (isSyncAllCompleted)
                PrefUtils.put("pref.cloud.feature.sync.all.started", false);
        }
    }

    /**
     * Writes every record inside one transaction, opened and ended on a new
     * FeatureDBHelperTransaction; an empty list still opens and ends a transaction.
     */
    private void doDBTransaction(List<CloudFeatureWrapper> listFeatures) {
        long trans_start = System.currentTimeMillis();
        FeatureDBHelperTransaction fDBHelperTrans = new FeatureDBHelperTransaction(mContext);
        fDBHelperTrans.beginTransactionCloudFeature();

        for (CloudFeatureWrapper cFW : listFeatures) {
            fDBHelperTrans.bindCloudFeature(cFW.getImageId(), cFW.getDocId(), cFW.getSerializedIxdadexTag(), cFW.getState(), cFW.getASHModelerState(), cFW.getFaceModelerState());
        }
        fDBHelperTrans.endTransaction();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

    }

}
