/*
 * Runs cloud database jobs one at a time on a single HandlerThread owned by a lazily created
 * singleton. Each trigger wraps its job in a SyncCloudRunnable, sends it in a Message whose what
 * code names the job kind, and the handler runs it on that thread. The what codes let triggers
 * drop or merge pending jobs of the same kind. A full-table duplicate fill supersedes hash fills,
 * and deleting the cloud DB cancels every pending job. The first caller's application context is
 * kept and used by all jobs.
 */
package com.htc.mediamanager.cloud;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.MMService;
import com.htc.mediamanager.cloud.dbupdater.CloudDupColumnUpdater;
import com.htc.mediamanager.cloud.utils.CloudPrefUtils;

import java.util.HashSet;
import java.util.Set;

public class SyncCloudDBWorker {
    private final static String TAG = SyncCloudDBWorker.class.getSimpleName();
    private final static int MSG_FORCE_SYNC_TASK = 1;
    private final static int MSG_SPECIFIED_SYNC = 2;
    private final static int MSG_FILL_DUPLICATE_BY_HASH_TABLE = 5;
    private final static int MSG_FILL_DUPLICATE_BY_TABLE = 4;
    private final static int MSG_DELETE_CLOUD_DATABASE = 6;
    private SyncCouldHandler mSyncCouldHandler = null;
    /**
     * Holds hashes gathered by triggerFillDuplicateTaskByHash until a queued job drains them. It
     * is locked separately because callers add to it on their own threads while the job reads it
     * on the worker thread.
     */
    private HashSet<Long> mBeHandledHash1Set = new HashSet<Long>();

    private HandlerThread mSyncThread;
    private Context mContext;

    private static class LazyHolder {
        private static final SyncCloudDBWorker INSTANCE = new SyncCloudDBWorker();
    }

    /**
     * Runs once, during LazyHolder class initialization, so the thread starts on the first
     * getInstance call. The null check always passes here.
     */
    private SyncCloudDBWorker() {
        if(mSyncThread == null) {
            mSyncThread = new HandlerThread(TAG, Thread.NORM_PRIORITY);
            mSyncThread.start();
            mSyncCouldHandler = new SyncCouldHandler(mSyncThread.getLooper());
        }
    }

    public static SyncCloudDBWorker getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Stops the looper but does not recreate the thread, and the handler still refers to the
     * stopped looper.
     */
    public void quit() {
        if(mSyncThread != null) {
            mSyncThread.quit();
            mSyncThread = null;
        }
    }

    public synchronized void triggerForceSyncCloudDB(Context context) {
        if(mContext == null) {
            mContext = context.getApplicationContext();
        }
        // Drops any full sync still waiting in the queue, so repeated triggers collapse into one.
        // A sync that is already running is not affected.
        mSyncCouldHandler.removeMessages(MSG_FORCE_SYNC_TASK);

        SyncCloudRunnable runnable = new SyncCloudRunnable() {
            @Override
            public void run() {
                LOG.D(TAG, "MSG_FORCE_SYNC_TASK");
                new PPContentSyncer(mContext).syncPP2CloudDB();
            }
        };
        Message msg = mSyncCouldHandler.obtainMessage(MSG_FORCE_SYNC_TASK, runnable);
        mSyncCouldHandler.sendMessage(msg);
    }

    public synchronized void triggerSyncByUris(Context context, final Set<Uri> uris) {
        if(mContext == null) {
            mContext = context.getApplicationContext();
        }
        LOG.D(TAG, "triggerSyncByUris");
        // A queued full sync will cover these URIs, so the request is dropped. A full sync that is
        // already executing is no longer queued and does not count.
        if(mSyncCouldHandler.hasMessages(MSG_FORCE_SYNC_TASK)) {
            LOG.D(TAG, "triggerSyncByUris : Already has full sync task exists, so ignore the request");
        } else {
            SyncCloudRunnable runnable = new SyncCloudRunnable() {
                @Override
                public void run() {
                    new PPContentSyncer(mContext).syncPP2CloudDBByUris(uris);
                }
            };
            Message msg = mSyncCouldHandler.obtainMessage(MSG_SPECIFIED_SYNC, runnable);
            mSyncCouldHandler.sendMessage(msg);
       }
    }

    public synchronized void triggerFillDuplicateTaskByHash(Context context, Long... hashs) {
        if(mContext == null) {
            mContext = context.getApplicationContext();
        }
        // A queued full-table fill will redo every row anyway, so the hashes are not even
        // recorded.
        if(mSyncCouldHandler.hasMessages(MSG_FILL_DUPLICATE_BY_TABLE)){
            LOG.D(TAG, "triggerFillDuplicateTaskByHash. Do nothing because it has MSG_FILL_DUPLICATE_BY_TABLE");
            return;
        }
        if(hashs != null && hashs.length > 0) {
            for(int i = 0; i != hashs.length; i++) {
                synchronized(mBeHandledHash1Set) {
                    mBeHandledHash1Set.add(hashs[i]);
                }
            }
        }
        SyncCloudRunnable runnable = new SyncCloudRunnable() {
            @Override
            public void run() {
                HashSet<Long> toHandleHash1List;
                synchronized(mBeHandledHash1Set) {
                    // Taking a snapshot and clearing under the lock sends hashes added during the
                    // update to the next job, so none is lost or processed twice.
                    toHandleHash1List = (HashSet<Long>)mBeHandledHash1Set.clone();
                    mBeHandledHash1Set.clear();
                }
                if(toHandleHash1List != null) {
                    CloudDupColumnUpdater updateDuplicate = new CloudDupColumnUpdater(mContext);
                    int operationSize = updateDuplicate.updateSpecifiedRows(toHandleHash1List);
                    LOG.D(TAG, "[triggerFillDuplicateTaskByHash] updateDuplicateSize : " + operationSize);
                    if(operationSize > 0) {
                        MMService.sendCollectionChangeBroadcast(mContext);
                    }
                }
            }
        };

        // Replaces any pending hash job. The new job still sees earlier hashes, because they stay
        // in the set until a job drains it.
        mSyncCouldHandler.removeMessages(MSG_FILL_DUPLICATE_BY_HASH_TABLE);
        Message msg = mSyncCouldHandler.obtainMessage(MSG_FILL_DUPLICATE_BY_HASH_TABLE, runnable);

        // With more than 20 pending hashes the job runs at once. Otherwise it waits 3 s, and each
        // call restarts that wait, so a burst of small calls produces one job holding all their
        // hashes.
        if(mBeHandledHash1Set.size() > 20) {
            mSyncCouldHandler.sendMessage(msg);
        } else {
            mSyncCouldHandler.sendMessageDelayed(msg, 3000);
        }
    }

    /**
     * Delayed 10 s, this replaces both kinds of pending duplicate job. When it runs it empties the
     * hash set first, since the full-table update covers those rows.
     */
    public synchronized void triggerFillDuplicateTask(Context context) {
        if(mContext == null) {
            mContext = context.getApplicationContext();
        }
        SyncCloudRunnable runnable = new SyncCloudRunnable() {
            @Override
            public void run() {
                synchronized(mBeHandledHash1Set) {
                    mBeHandledHash1Set.clear();
                }
                CloudDupColumnUpdater updateCloudDuplicate = new CloudDupColumnUpdater(mContext);
                int operationSize = updateCloudDuplicate.updateFullTable();
                LOG.D(TAG, "[triggerFillDuplicateTask] updateDuplicateSize : " + operationSize);
                if(operationSize > 0) {
                    MMService.sendCollectionChangeBroadcast(mContext);
                }
            }
        };
        mSyncCouldHandler.removeMessages(MSG_FILL_DUPLICATE_BY_HASH_TABLE);
        mSyncCouldHandler.removeMessages(MSG_FILL_DUPLICATE_BY_TABLE);
        Message msg = mSyncCouldHandler.obtainMessage(MSG_FILL_DUPLICATE_BY_TABLE, runnable);
        mSyncCouldHandler.sendMessageDelayed(msg, 10000);
    }

    synchronized void triggerDeleteCloudDB(Context context) {
        if(mContext == null) {
            mContext = context.getApplicationContext();
        }
        SyncCloudRunnable runnable = new SyncCloudRunnable() {
            @Override
            public void run() {
                int delCount = CloudDBHelper.deleteAllCloudDBContents(mContext);
                if(delCount > 0) {
                    // The PP database version is reset only when rows were actually deleted.
                    CloudPrefUtils.resetPPDatabaseVersion(mContext);
                    MMService.sendCollectionChangeBroadcast(mContext);
                }
                LOG.D(TAG, "Delete CloudDB delCount : " + delCount);
            }
        };
        // Cancels every pending job of every kind, so no queued sync or fill runs before the wipe.
        mSyncCouldHandler.removeCallbacksAndMessages(null);
        Message msg = mSyncCouldHandler.obtainMessage(MSG_DELETE_CLOUD_DATABASE, runnable);
        mSyncCouldHandler.sendMessage(msg);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        quit();
    }

    private class SyncCouldHandler extends Handler {
        public SyncCouldHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            if(msg != null) {
                LOG.D(TAG, "msg.what : " + msg.what);
                if(msg.obj != null) {
                    ((SyncCloudRunnable )msg.obj).run();
                }
            }
        }
    }
}
