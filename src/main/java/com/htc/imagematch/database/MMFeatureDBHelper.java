/*
 * Marks image feature rows as deleted in the feature content provider, either blocking the caller
 * or reporting through a callback. The public delete method checks the list of item IDs, then
 * hands it to a private AsyncTask run on a two-thread pool owned by each helper instance. The task
 * picks cloud or local selection by the first item's doc_id, batches one state update per item
 * through applyBatch, and passes the count or RETURN_ERROR to its listener from the background
 * thread. For blocking calls that listener is a FutureResponse, whose get waits until the task
 * reports.
 */
package com.htc.imagematch.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.htc.imagematch.database.utils.ItemUniqueId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MMFeatureDBHelper {
    public static final String TAG = MMFeatureDBHelper.class.getSimpleName();

    /**
     * Returned by the public delete when a listener is supplied, since the real count then arrives
     * only through the callback.
     */
    public static int RETURN_IGNORE = -1;
    /**
     * Returned for a rejected input list, a provider runtime failure or a failed batch; it is
     * negative so it can't be confused with a count, which is zero or more.
     */
    public static int RETURN_ERROR = -2;

    public interface OnTaskListener {
        // receives the number of items affected by the delete,
        // or RETURN_ERROR if any error occurs
        public void onTaskFinished(int numOfDeletedItems);
    }

    private Context mContext;
    /**
     * Fixed pool of two threads shared by every delete started from this instance, so at most two
     * run at once and later ones queue behind them.
     */
    private ExecutorService mExecutorService;

    public MMFeatureDBHelper(Context context) {
        mContext = context;
        mExecutorService = Executors.newFixedThreadPool(2);
    }

    /*
     *    deleteImageFeature marks the features of the given items as deleted.
     *    If the first item has a doc_id, the list is treated as cloud items,
     *    otherwise as local items identified by image_id or path.
     *
     * 	  @param itemUniqueIDList
     * 	  @param listener if null, the call blocks until the delete finishes
     * 	  @return int, RETURN_IGNORE if a listener is given, otherwise the number of
     * 	          items affected, or RETURN_ERROR if an error occurred
     */
    public int deleteImageFeature(List<ItemUniqueId> itemUniqueIDList,
            OnTaskListener listener) throws InterruptedException, ExecutionException {
        int deleteState;

        // A null or empty list returns RETURN_ERROR at once and no task starts, so a supplied
        // listener is never called in this case.
        if (itemUniqueIDList != null && itemUniqueIDList.size() > 0) {
            // Check if the input delete list is consistent, in other words, if there are more than 1 type of IDs in this list, then it can be considered as inconsistency problem.
            if (!ItemUniqueId.validateConsistency(itemUniqueIDList)) {
                Log.e(TAG,
                        "deleteImageFeature => The input list of item unique IDs are not consistent, such that there are more than 1 type of IDs in this list.");
                deleteState = RETURN_ERROR;
            } else {
                // Copies the list into an array for the varargs task parameter; with a listener
                // the result is RETURN_IGNORE, otherwise the count from the finished task.
                deleteState = deleteImageFeature(listener,
                        itemUniqueIDList.toArray(new ItemUniqueId[itemUniqueIDList
                                .size()]));
            }
        } else {
            deleteState = RETURN_ERROR;
        }

        return deleteState;
    }

    private int deleteImageFeature(OnTaskListener listener,
            ItemUniqueId... itemUniqueID) throws InterruptedException,
            ExecutionException {
        int result = RETURN_IGNORE;

        // A new task is created per call because an AsyncTask instance can be executed only once.
        DBDeleteAsyncTask dbDeleteAsyncTask = new DBDeleteAsyncTask();

        // A null listener selects the blocking path; only then is the result replaced with the
        // task's count instead of staying RETURN_IGNORE.
        if (listener == null) {
            result = deleteSync(dbDeleteAsyncTask, itemUniqueID);
        } else {
            deleteAsync(listener, dbDeleteAsyncTask, itemUniqueID);
        }

        return result;
    }

    private void deleteAsync(OnTaskListener listener,
            DBDeleteAsyncTask dbDeleteAsyncTask, ItemUniqueId[] itemUniqueID) {
        // The listener must be set before execution, because doInBackground reads it on the pool
        // thread when it finishes.
        dbDeleteAsyncTask.setOnTaskListener(listener);
        dbDeleteAsyncTask.executeOnExecutor(mExecutorService, itemUniqueID);
    }

    private int deleteSync(DBDeleteAsyncTask dbDeleteAsyncTask,
            ItemUniqueId[] itemUniqueID) throws InterruptedException,
            ExecutionException {
        // Acts as the task's listener so the calling thread can block on it; get waits with no
        // time limit until onTaskFinished stores the count.
        FutureResponse response = new FutureResponse();
        dbDeleteAsyncTask.setOnTaskListener(response);
        dbDeleteAsyncTask.executeOnExecutor(mExecutorService, itemUniqueID);
        return response.get();
    }

    /**
     * Future fed by the task callback rather than by the executor; it cannot be cancelled, so
     * isDone turns true only once a result is stored. Every access to the two fields goes through
     * synchronized methods, which makes the write on the pool thread visible to the waiting
     * caller.
     */
    public class FutureResponse implements OnTaskListener, Future<Integer> {
        private boolean mResultReceived;
        private Integer mResult;

        @Override
        public synchronized boolean isDone() {
            return mResultReceived || isCancelled();
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public Integer get() throws InterruptedException, ExecutionException {
            try {
                // A null timeout means wait without limit, so doGet cannot throw TimeoutException
                // here.
                return doGet(null);
            } catch (TimeoutException e) {
                // won't happen
                throw new AssertionError(e);
            }
        }

        @Override
        public Integer get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException,
                TimeoutException {
            // Converts the timeout to milliseconds for Object.wait; for example 2 SECONDS becomes
            // 2000, and 500 MICROSECONDS truncates to 0, which does not wait at all.
            return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
        }

        @Override
        public synchronized void onTaskFinished(int numOfDeletedItems) {
            mResult = numOfDeletedItems;
            mResultReceived = true;
            // Wakes any thread blocked in doGet; both fields are set first, so a woken waiter sees
            // the result.
            notifyAll();
        }

        // timeoutMs null waits without limit;
        // timeoutMs <= 0 does not wait and throws TimeoutException if no result yet
        private synchronized Integer doGet(Long timeoutMs)
                throws InterruptedException, ExecutionException,
                TimeoutException {
            if (!mResultReceived) {
                if (timeoutMs == null) {
                    // Loops so a spurious wakeup cannot return before onTaskFinished has run.
                    while (!mResultReceived) {
                        wait();
                    }
                } else if (timeoutMs > 0) {
                    // Waits once; it ends early on notifyAll, and if the time runs out without a
                    // result the check below throws.
                    wait(timeoutMs);
                }
            }

            if (!mResultReceived) {
                throw new TimeoutException();
            } else {
                return mResult;
            }
        }

    }

    /**
     * Runs one delete on the helper's pool and reports to its listener from doInBackground itself,
     * so the callback runs on the pool thread rather than the main thread.
     */
    private class DBDeleteAsyncTask extends
            AsyncTask<ItemUniqueId, Void, Integer> {
        private OnTaskListener mListener;

        private boolean mIsDeleteAllCloudContent;

        public void setOnTaskListener(OnTaskListener listener) {
            mListener = listener;
        }

        @Override
        protected Integer doInBackground(ItemUniqueId... itemUniqueID) {
            // Stays 0 when no IDs are given and the delete-all flag is false, so that case reports
            // zero items.
            int delete_stat = 0;

            try {
                // If unique IDs are given, then the remove request should be
                // for single item or multiple items
                if (itemUniqueID.length > 0) {
                    delete_stat = doDelete(itemUniqueID);
                } // If unique IDs are not given, and earlier the
                  // deleteAllCloudContent flag is set, then delete all data in
                  // the cloud when delete request is handled.
                else if (mIsDeleteAllCloudContent) {
                    delete_stat = doDeleteAllCloudContent();
                }
            } catch (RuntimeException e) {
                // A runtime exception from the provider becomes RETURN_ERROR, so the
                // listener is still told.
                Log.e(TAG, e.toString());
                delete_stat = RETURN_ERROR;
            }

            // The listener is called before returning, so a blocking caller in deleteSync is
            // released whether the delete succeeded or failed.
            if (mListener != null) {
                mListener.onTaskFinished(delete_stat);
            }

            return delete_stat;
        }

        private int doDelete(ItemUniqueId... itemUniqueID)
                throws IllegalArgumentException {
            if (!ItemUniqueId.validateConsistency(Arrays.asList(itemUniqueID))) {
                Log.e(TAG,
                        "doDelete => The input list of item unique IDs are not consistent, such that there are more than 1 type of IDs in this list.");
                return RETURN_ERROR;
            } else if (itemUniqueID[0].getDocId() != null) {
                return doCloudDelete(itemUniqueID);
            } else {
                return doLocalDelete(itemUniqueID);
            }
        }

        /**
         * Marks every row that has a doc_id as deleted in one update and returns the number of
         * rows the provider reports as changed.
         */
        private int doDeleteAllCloudContent() throws IllegalArgumentException {
            int delete_state = 0;
            ContentValues values = new ContentValues();
            values.put("state", FeatureDBContract.State.DELETE.toString());
            delete_state = mContext
                    .getContentResolver()
                    .update(FeatureDBContract.CONTENT_URI, values, "doc_id IS NOT NULL", null);

            return delete_state;
        }

        /**
         * Builds one update per item with a non-null doc_id, setting its state to DELETE, and
         * applies them as a single batch.
         */
        private int doCloudDelete(ItemUniqueId... itemUniqueID)
                throws IllegalArgumentException {
            int delete_state = 0;
            ContentResolver cr = mContext.getContentResolver();

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            for (ItemUniqueId uID : itemUniqueID) {
                String docID = uID.getDocId();

                if (docID != null) {
                    final String ID_SELECTION = "doc_id = ?";
                    final String[] ID_SELECTION_ARGS = new String[] { docID };

                    ops.add(ContentProviderOperation
                            .newUpdate(FeatureDBContract.CONTENT_URI)
                            .withSelection(ID_SELECTION, ID_SELECTION_ARGS)
                            .withValue(
                                    "state",
                                    FeatureDBContract.State.DELETE.toString())
                            .build());
                }
            }

            try {
                ContentProviderResult[] res = cr.applyBatch(
                        "com.htc.visual_search.provider", ops);

                // applyBatch gives one result per operation, so this counts updates sent, not rows
                // matched; three doc IDs yield 3 even if one matches no row.
                delete_state = res.length;
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
                delete_state = RETURN_ERROR;
            } catch (OperationApplicationException e) {
                Log.e(TAG, e.toString());
                delete_state = RETURN_ERROR;
            }

            return delete_state;
        }

        /**
         * Selects each local item by image_id when it is not -1, else by path; an item with
         * neither is skipped.
         */
        private int doLocalDelete(ItemUniqueId... itemUniqueID)
                throws IllegalArgumentException {
            int delete_state = 0;
            ContentResolver cr = mContext.getContentResolver();

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            for (ItemUniqueId uID : itemUniqueID) {
                long imageID = uID.getId();
                String path = uID.getPath();

                // Example: items with id 5, with id -1 and a path, and with id -1 and a null path
                // give two operations, so the batch returns 2.
                if (imageID != -1) {
                    final String ID_SELECTION = "image_id = ?";
                    final String[] ID_SELECTION_ARGS = new String[] { String
                            .valueOf(imageID) };

                    ops.add(ContentProviderOperation
                            .newUpdate(FeatureDBContract.CONTENT_URI)
                            .withSelection(ID_SELECTION, ID_SELECTION_ARGS)
                            .withValue(
                                    "state",
                                    FeatureDBContract.State.DELETE.toString())
                            .build());
                } else if (path != null) {
                    final String PATH_SELECTION = "path = ?";
                    final String[] PATH_SELECTION_ARGS = new String[] { path };

                    ops.add(ContentProviderOperation
                            .newUpdate(FeatureDBContract.CONTENT_URI)
                            .withSelection(PATH_SELECTION, PATH_SELECTION_ARGS)
                            .withValue(
                                    "state",
                                    FeatureDBContract.State.DELETE.toString())
                            .build());
                }
            }

            try {
                ContentProviderResult[] res = cr.applyBatch(
                        "com.htc.visual_search.provider", ops);

                // As with the cloud batch, this counts operations rather than affected rows.
                delete_state = res.length;
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
                delete_state = RETURN_ERROR;
            } catch (OperationApplicationException e) {
                Log.e(TAG, e.toString());
                delete_state = RETURN_ERROR;
            }

            return delete_state;
        }
    }
}
