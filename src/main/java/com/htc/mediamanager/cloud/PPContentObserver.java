/*
 * Watches the platform documents provider and turns bursts of change notifications into one cloud
 * database sync on a background thread. The observer records each changed URI in a shared list and
 * re-arms a delayed message. When that message fires, the handler removes duplicate URIs and asks
 * SyncCloudDBWorker for either a full sync or a sync of just those URIs. startObserve must be
 * called before any change is received, and endObserve stops delivery.
 */
package com.htc.mediamanager.cloud;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.drarevio.mercury.provider.PhotoPlatformContract;
import com.htc.mediamanager.LOG;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PPContentObserver {
    private static final String TAG = PPContentObserver.class.getSimpleName();
    private static final Uri PP_URI = PhotoPlatformContract.Documents.CONTENT_URI;

    private final Context mContext;
    /**
     * Holds the URIs reported since the last sync. The observer fills it and the handler drains
     * it, both under the list's own lock.
     */
    private final ArrayList<Uri> mAlPPUris = new ArrayList<Uri>();
    private Observer mObserver = null;

    private final HandlerThread mHandlerThread;
    private final Handler mNotifyHandler;
    private final int MAX_QUERY_URIs = 10;

    public PPContentObserver(Context context) {
        mContext = context;
        // This thread's looper runs both the observer's onChange and the delayed sync message.
        mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mNotifyHandler = new NofifyHander(mHandlerThread.getLooper());
    }

    @Override
    protected void finalize() {
        try {
            endObserve();
            mHandlerThread.quit();

            super.finalize();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * start/stop observe PP document change
     */
    public void startObserve() {
        LOG.D(TAG, "startObserve");
        if (mObserver == null) {
            try {
                mObserver = new Observer(mNotifyHandler);
                // Passing true also registers for descendant URIs, so changes to individual
                // documents are reported, not only changes to the root URI.
                mContext.getContentResolver().registerContentObserver(PP_URI, true, mObserver);
            } catch (Exception e) {
                e.printStackTrace();
                mObserver = null;
            }
        }else {
            LOG.W(TAG, "startObserve already be invoked");
        }
    }

    public void endObserve() {
        LOG.D(TAG, "endObserve");
        if (mObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }
    
    /**
     * Debounce: any pending sync message is dropped and a new one is posted 3000 ms out. Changes
     * at 0, 1 and 2 seconds therefore lead to one sync at about 5 seconds.
     */
    private void raiseSyncRequest() {
        if(mNotifyHandler.hasMessages(1)) {
            mNotifyHandler.removeMessages(1);
        }

        mNotifyHandler.sendMessageDelayed(mNotifyHandler.obtainMessage(1), 3000);
    }
    
    /**
     * Chooses a full sync when no URIs were gathered or when the root documents URI itself was
     * among them.
     */
    private boolean shouldForceSync(Set<Uri> ppUris) {
        // nothing collected: fall back to a full sync
        if (ppUris == null || ppUris.size() == 0) {
            return true;
        }
        
        for (Uri uri : ppUris) {
            if (uri.equals(PhotoPlatformContract.Documents.CONTENT_URI)) {
                return true;
            }
        }
        
        return false;
    }
   
    class NofifyHander extends Handler {
        public NofifyHander(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                synchronized (mAlPPUris) {
                	Set<Uri> ppUriSet = new HashSet<Uri>();
                	
					for (Uri uri : mAlPPUris) {
						ppUriSet.add(uri);
					}

                    // The list is cleared while still locked, so URIs reported afterwards start a
                    // new batch.
                    mAlPPUris.clear();

                    // 10 or more distinct URIs go to a full sync rather than a per-URI sync. For
                    // example, 12 notifications about 3 documents give a set of 3 and a sync of
                    // those URIs.
                    if(ppUriSet.size() >= 10) {
                        SyncCloudDBWorker.getInstance().triggerForceSyncCloudDB(mContext);
                    }else if(shouldForceSync(ppUriSet)) {
                    	SyncCloudDBWorker.getInstance().triggerForceSyncCloudDB(mContext);
					}else {
						SyncCloudDBWorker.getInstance().triggerSyncByUris(mContext, ppUriSet);
					}
                }
            }
        }
    }

    class Observer extends ContentObserver {
		public Observer(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			LOG.D(TAG, "Observer::onChange " + uri.toString());
			
			synchronized (mAlPPUris) {
                mAlPPUris.add(uri);
            }
			
			raiseSyncRequest();
		}
	}
}
