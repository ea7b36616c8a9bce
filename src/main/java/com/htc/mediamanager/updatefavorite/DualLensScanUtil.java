/*
 * Finds dual lens photos still waiting for a depth map and passes their paths to a bound dual lens
 * service, with one initalizeEngine call per path. scanDualLensContents queries the media table
 * and queues the paths in mPending. If the service is already connected, the queue is flushed at
 * once; otherwise a bind is started, and the ServiceConnection flushes the queue when
 * onServiceConnected arrives. mPending is shared by the caller's thread and the connection
 * callback, so both touch it only under its own lock. unbindDualLensService ends the binding;
 * queued paths stay and go out after the next scan binds again.
 */
package com.htc.mediamanager.updatefavorite;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.text.TextUtils;

import com.htc.duallensservice.IDuallensService;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.util.ArrayList;

/**
 * Hands the dual lens photos whose depth map is not made yet (htc_type has 0x20, not 0x400) to the
 * dual lens service, which makes their depth maps in the background.
 */
public class DualLensScanUtil {
    private static final String TAG = "DualLensScanUtil";
    private final Context mContext;
    private final ArrayList<String> mPending = new ArrayList<String>();
    private IDuallensService mService;
    private boolean mBound;

    /**
     * Stays registered while mBound is true. After onServiceDisconnected the binding still holds,
     * so scans only queue paths until the system calls onServiceConnected again, and that flush
     * sends them.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = IDuallensService.Stub.asInterface(binder);
            flush();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public DualLensScanUtil(Context context) {
        mContext = context;
    }

    /** volume: a path prefix the scan is limited to, or empty for all storage. */
    public void scanDualLensContents(String volume) {
        // IFNULL counts a missing htc_type as 0, which fails the first test. For example, htc_type
        // 0x120 passes (0x120&32=32, 0x120&1024=0), while 0x420 is skipped.
        String where = "media_type=1 AND IFNULL(htc_type,0)&32>0 AND IFNULL(htc_type,0)&1024=0";
        String[] args = null;
        if (!TextUtils.isEmpty(volume)) {
            where += " AND _data LIKE ?";
            args = new String[] {volume + "%"};
        }
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, new String[] {"_data"},
                    where, args, "datetaken DESC");
            synchronized (mPending) {
                while (c != null && c.moveToNext()) {
                    mPending.add(c.getString(0));
                }
            }
        } catch (Exception e) {
            LOG.W(TAG, "[scanDualLensContents] " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        LOG.D(TAG, "[scanDualLensContents] pending " + mPending.size());
        if (mPending.isEmpty()) {
            return;
        }
        if (mService != null) {
            flush();
        } else if (!mBound) {
            Intent intent = new Intent("com.htc.duallensservice.ConnectRemoteService")
                    .setClassName(mContext, "com.htc.duallensservice.Dualservice");
            mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void flush() {
        synchronized (mPending) {
            for (String path : mPending) {
                try {
                    mService.initalizeEngine(path, "MediaManager");
                } catch (Exception e) {
                    LOG.W(TAG, "[flush] " + path + ": " + e);
                }
            }
            // Cleared only after every path has been tried, failures included, so a failed path
            // comes back only if a later scan finds it again.
            mPending.clear();
        }
    }

    public void unbindDualLensService() {
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mService = null;
    }
}
