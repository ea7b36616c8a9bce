/*
 * A worker that takes image file paths from the DeQueueThread queue and computes deduplication
 * hashes for each existing file with FeaturesExtraction. For each file it queues a provider update
 * that writes the hashes to the matching rows of the media manager files table. Updates pile up in
 * mOps and are applied as one batch once 100 are pending, or when the base class calls flush
 * because the queue ran empty. freeze and unfreeze, called from other threads, let a caller pause
 * processing; a frozen thread waits for unfreeze, or at most one minute per element, before
 * continuing.
 */
package com.htc.mediamanager.deduplicate;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.format.DateUtils;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.studio.image.features.FeaturesExtraction;

import imgfeature.DedupTag;
import imgfeature.Features;

import java.io.File;
import java.util.ArrayList;

public class DeDuplicateThread<T> extends DeQueueThread {
    private static final String TAG = "DeDuplicateThread";
    /**
     * Written under mLock and read by perform under the same lock, so an unfreeze notify cannot
     * slip in between the check and the wait.
     */
    private volatile boolean mFreezed = false;
    private final Object mLock = new Object();
    private FeaturesExtraction mFeatureExtrat = null;
    /**
     * Pending updates, touched only on the worker thread through perform and flush, and emptied
     * after every batch attempt.
     */
    private final ArrayList<ContentProviderOperation> mOps = new ArrayList<ContentProviderOperation>();
    private final Context mContext;

    public DeDuplicateThread(Context context) {
        mContext = context;
    }

    /**
     * Runs on the worker thread before the first element. It creates the extractor once and lowers
     * the priority to background plus one less-favorable step (10 + 1 = 11). Failures are only
     * printed, so the base preProcess still runs.
     */
    @Override
    protected void preProcess() {
        LOG.D(TAG, "[preProcess]");
        try {
            if (null == mFeatureExtrat) {
                mFeatureExtrat = new FeaturesExtraction();
            }
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.preProcess();
    }

    public void freeze() {
        LOG.D(TAG, "[freeze]");
        synchronized(mLock) {
            mFreezed = true;
        }
    }


    public void unfreeze() {
        LOG.D(TAG, "[unfreeze]");
        synchronized(mLock) {
            mFreezed = false;
            // Wakes a perform that is blocked in the freeze wait, so it resumes before its
            // one-minute limit.
            mLock.notify();
        }
    }

    @Override
    protected void perform(Object element) {
        LOG.D(TAG, "[perform] " + element);


        // The freeze check happens once per element before any work; once the wait ends by
        // unfreeze or by timeout, the element is processed even if the flag is still set.
        synchronized(mLock) {
            if (mFreezed) {
                try {
                    LOG.D(TAG, "[perform] caller suspend the thread");

                    mLock.wait(DateUtils.MINUTE_IN_MILLIS);
                    LOG.D(TAG, "[perform] caller resume the thread");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Null and non-String elements are dropped, but only after the freeze wait.
        if (null == element) {
            LOG.W(TAG,"[perform] pass element is null");
            return;
        }

        if ((element instanceof String) == false) {
            LOG.W(TAG,"[perform] pass element is not a string");
            return;
        }

        LOG.D(TAG,"[perform] start compute hash code : " + element);
        try {
            String filePath = (String)element;
            File imgFile = new File(filePath);
            // Paths that no longer exist are skipped with no update queued.
            if (imgFile.exists()) {
                // Relies on preProcess having created mFeatureExtrat; any exception thrown here is
                // caught and logged below, and the element yields no update.
                Features features = mFeatureExtrat.extractFeatureFromBitmap2Pb(4, imgFile.getAbsolutePath());
                if (null != features) {
                    DedupTag dedup = features.dedup;
                    // An update is built only when a dedup tag with a first hash exists; hash0,
                    // hash1 and hash2 go to the deduplicate_hash1, 2 and 3 columns respectively.
                    if (null != dedup && null != dedup.hash0) {
                        LOG.D(TAG,"[perform] selection = "
                                + "_data" + " = ? "
                                + " filePath:" + filePath
                                );
                        LOG.D(TAG,"[perform] DEDUPLICATE_HASH1 = " + dedup.hash0);
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
                        // Rows are matched by file path, so every row with this _data value
                        // receives the hashes.
                        builder.withSelection(
                                "_data" + " = ? ", new String[]{filePath}
                                );
                        builder.withValue("deduplicate_hash1", dedup.hash0);
                        builder.withValue("deduplicate_hash2", dedup.hash1);
                        builder.withValue("deduplicate_hash3", dedup.hash2);
                        ContentProviderOperation op = builder.build();
                        mOps.add(op);
                    }
                } else {
                    LOG.W(TAG,"[perform] comput image features fail");
                }
            }
        } catch (Exception e) {
            LOG.E(TAG,"[perform] comput image features exception by : " + e, e);
        }

        // flush after 100 updates
        if (mOps.size() >= 100) {
            batchUpdate();
        }



        LOG.D(TAG,"[perform] end compute hash code : " + element);
    }

    /**
     * Applies all pending operations in one applyBatch call on the mediamanager authority. mOps is
     * cleared in finally, so a batch that throws is logged and dropped, not retried. Nothing is
     * sent when there is no pending work or the context is null.
     */
    private void batchUpdate() {
        LOG.D(TAG, "[batchUpdate] " + mOps.size());
        if (mOps.size() > 0 && null != mContext) {
            try {
                mContext.getContentResolver().applyBatch("mediamanager", mOps);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                mOps.clear();
            }
        }

    }



    @Override
    protected void flush() {
        LOG.D(TAG,"[flush]");
        batchUpdate();
    }




}
