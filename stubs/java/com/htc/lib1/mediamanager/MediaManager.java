// Stand-in for the HTC media manager client library's MediaManager (com.htc.lib1.mediamanager): binds this app's own
// com.htc.mediamanager.MMService and calls its provider (content://mediamanager); it holds no media logic of its own.
package com.htc.lib1.mediamanager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MediaManager {
    private static final String TAG = "MediaManager";
    private static final String SERVICE_CLASS = "com.htc.mediamanager.MMService";
    private static final String ACTION_GROUP_UPDATE_COMPLETED = "com.htc.mediamanager.Intent.ACTION_GROUP_UPDATE_COMPLETED";
    private static final String PERMISSION_ACCESS_MM = "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM";
    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

    public interface onMMServiceStatusListener {
        void onServiceConnected();

        void onServiceDisconnected();

        void onServiceConnectionError(String errorReason);
    }

    public interface onGroupInfoChangeListener {
        void onCollectionListUpdate(int taskId, ArrayList<Collection> collections, int mode, int level, Bundle extras);

        void onGroupStatusChanged(int taskId, int state, int level, Bundle extras);
    }

    public interface onExpandResultListener {
        void onExpandResult(int taskId, ArrayList<MediaObject> mediaObjects, int mode, Bundle extras);

        void onCollectionUpdated(int taskId, Collection collection, Bundle extras);

        void onExpandStatusChanged(int taskId, int state, Bundle extras);
    }

    public interface onServiceStateListener {
        void onMediaChange();

        void onFiltered(int beShownServices, Bundle extras);
    }

    public interface onCollectionChangeListener {
        void onCollectionChange();
    }

    public interface onHideSQLWhereStringCallbackListener {
        void onHideSQLWhereStringCallback(String where);
    }

    public interface onShouldShowRequestPermissionRationaleListener {
        void onResult(boolean showRationale);
    }

    public interface onGrantPermissionListener {
        void onGrantPermissionResult(String[] permissions, int[] grantResults);
    }

    private final Context mContext;
    private final String mIdentify;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IMediaCollectionManager mService;
    private boolean mBound;
    private onMMServiceStatusListener mStatusListener;
    private onGroupInfoChangeListener mGroupListener;
    private onExpandResultListener mExpandListener;
    private onServiceStateListener mServiceStateListener;
    private onCollectionChangeListener mCollectionChangeListener;
    private BroadcastReceiver mCollectionChangeReceiver;
    private ContentObserver mMediaObserver;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = IMediaCollectionManager.Stub.asInterface(binder);
            if (mService == null) {
                if (mStatusListener != null) {
                    mStatusListener.onServiceConnectionError("no binder from " + SERVICE_CLASS);
                }
                return;
            }
            try {
                mService.setGroupInfoChangeListener(mIdentify, mGroupListener == null ? null : mGroupStub);
                mService.setExpandResultListener(mIdentify, mExpandListener == null ? null : mExpandStub);
                mService.setServiceStateListener(mIdentify, mServiceStateListener == null ? null : mServiceStateStub);
            } catch (RemoteException e) {
                Log.w(TAG, "[onServiceConnected] " + e);
            }
            if (mStatusListener != null) {
                mStatusListener.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            if (mStatusListener != null) {
                mStatusListener.onServiceDisconnected();
            }
        }
    };

    private final IonGroupInfoChangeListener.Stub mGroupStub = new IonGroupInfoChangeListener.Stub() {
        @Override
        public void onGroupStatusChanged(int taskId, int state, int level, Bundle extras) {
            onGroupInfoChangeListener l = mGroupListener;
            if (l != null) {
                l.onGroupStatusChanged(taskId, state, level, extras);
            }
        }

        @Override
        public void onCollectionListUpdate(int taskId, List<Collection> list, int mode, int level, Bundle extras) {
            onGroupInfoChangeListener l = mGroupListener;
            if (l != null) {
                l.onCollectionListUpdate(taskId, list == null ? null : new ArrayList<Collection>(list), mode, level, extras);
            }
        }
    };

    private final IonExpandResultListener.Stub mExpandStub = new IonExpandResultListener.Stub() {
        @Override
        public void onExpandStatusChanged(int taskId, int state, Bundle extras) {
            onExpandResultListener l = mExpandListener;
            if (l != null) {
                l.onExpandStatusChanged(taskId, state, extras);
            }
        }

        @Override
        public void onExpandResult(int taskId, List<MediaObject> result, int mode, Bundle extras) {
            onExpandResultListener l = mExpandListener;
            if (l != null) {
                l.onExpandResult(taskId, result == null ? null : new ArrayList<MediaObject>(result), mode, extras);
            }
        }

        @Override
        public void onCollectionUpdated(int taskId, Collection collection, Bundle extras) {
            onExpandResultListener l = mExpandListener;
            if (l != null) {
                l.onCollectionUpdated(taskId, collection, extras);
            }
        }
    };

    private final IonServiceStateListener.Stub mServiceStateStub = new IonServiceStateListener.Stub() {
        @Override
        public void onFiltered(int result, Bundle extras) {
            onServiceStateListener l = mServiceStateListener;
            if (l != null) {
                l.onFiltered(result, extras);
            }
        }
    };

    public MediaManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mIdentify = mContext.getPackageName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    /** Binds the media manager service; the status listener hears when it is connected. */
    public boolean connect() {
        if (mBound) {
            return true;
        }
        Intent intent = new Intent().setClassName(mContext, SERVICE_CLASS);
        try {
            mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            mBound = false;
        }
        if (!mBound && mStatusListener != null) {
            mStatusListener.onServiceConnectionError("bind failed: " + SERVICE_CLASS);
        }
        return mBound;
    }

    public void disConnect() {
        unRegisterOnCollectionChangeListener();
        if (mMediaObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mMediaObserver);
            mMediaObserver = null;
        }
        if (mService != null) {
            try {
                mService.clear(mIdentify);
            } catch (RemoteException e) {
                Log.w(TAG, "[disConnect] " + e);
            }
        }
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mService = null;
    }

    public boolean isConnected() {
        return mService != null;
    }

    public void setMMServiceStatusListener(onMMServiceStatusListener listener) {
        mStatusListener = listener;
    }

    public void setGroupInfoChangeListener(onGroupInfoChangeListener listener) {
        mGroupListener = listener;
        if (mService != null) {
            try {
                mService.setGroupInfoChangeListener(mIdentify, listener == null ? null : mGroupStub);
            } catch (RemoteException e) {
                Log.w(TAG, "[setGroupInfoChangeListener] " + e);
            }
        }
    }

    public void setExpandResultListener(onExpandResultListener listener) {
        mExpandListener = listener;
        if (mService != null) {
            try {
                mService.setExpandResultListener(mIdentify, listener == null ? null : mExpandStub);
            } catch (RemoteException e) {
                Log.w(TAG, "[setExpandResultListener] " + e);
            }
        }
    }

    /** The listener hears the service's filter changes and every change of the media manager's media. */
    public void setServiceStateListener(onServiceStateListener listener) {
        mServiceStateListener = listener;
        if (mService != null) {
            try {
                mService.setServiceStateListener(mIdentify, listener == null ? null : mServiceStateStub);
            } catch (RemoteException e) {
                Log.w(TAG, "[setServiceStateListener] " + e);
            }
        }
        if (listener != null && mMediaObserver == null) {
            mMediaObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    onServiceStateListener l = mServiceStateListener;
                    if (l != null) {
                        l.onMediaChange();
                    }
                }
            };
            mContext.getContentResolver().registerContentObserver(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, true,
                    mMediaObserver);
        }
    }

    /** The listener hears the service's ACTION_GROUP_UPDATE_COMPLETED broadcast. */
    public void registerOnCollectionChangeListener(onCollectionChangeListener listener) {
        unRegisterOnCollectionChangeListener();
        mCollectionChangeListener = listener;
        mCollectionChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onCollectionChangeListener l = mCollectionChangeListener;
                if (l != null) {
                    l.onCollectionChange();
                }
            }
        };
        mContext.registerReceiver(mCollectionChangeReceiver, new IntentFilter(ACTION_GROUP_UPDATE_COMPLETED),
                PERMISSION_ACCESS_MM, null, Context.RECEIVER_EXPORTED);
    }

    public void unRegisterOnCollectionChangeListener() {
        mCollectionChangeListener = null;
        if (mCollectionChangeReceiver != null) {
            try {
                mContext.unregisterReceiver(mCollectionChangeReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "[unRegisterOnCollectionChangeListener] " + e);
            }
            mCollectionChangeReceiver = null;
        }
    }

    /** Returns the task id, or -1 when the service is not connected. */
    public int startGrouping(int sourceType, int supportedMediaType, int startLevel, Bundle extras) {
        try {
            return mService == null ? -1 : mService.startGrouping(mIdentify, sourceType, supportedMediaType, startLevel, extras);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /** Asks the service to name the collections of this source and level anew; false when it cannot. */
    public boolean requestUpdateCollectionName(int sourceType, int level, Bundle extras) {
        try {
            return mService != null && mService.requestUpdateCollectionName(mIdentify, sourceType, level, extras);
        } catch (RemoteException e) {
            return false;
        }
    }

    public void stopGrouping() {
        try {
            if (mService != null) {
                mService.stopGrouping(mIdentify);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "[stopGrouping] " + e);
        }
    }

    public Collection getCollection(int sourceType, String collectionType, String id, Bundle extras) {
        try {
            return mService == null ? null : mService.getCollection(sourceType, collectionType, id, extras);
        } catch (RemoteException e) {
            return null;
        }
    }

    public int expand(Collection collection, int supportedMediaType, Bundle extras) {
        try {
            return mService == null ? -1 : mService.expand(mIdentify, collection, supportedMediaType, extras);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public void cancelExpand(Bundle extras) {
        try {
            if (mService != null) {
                mService.cancelExpand(mIdentify, extras);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "[cancelExpand] " + e);
        }
    }

    public int addToCollection(long[] mediaIds, Collection collection, Bundle extras) {
        try {
            return mService == null ? -1 : mService.addToCollection(mediaIds, collection, extras);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int addToCollection_Cloud(String[] docIds, Collection collection, Bundle extras) {
        try {
            return mService == null ? -1 : mService.addToCollection_Cloud(docIds, collection, extras);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public List<MediaObject> getMediaObjectsByDocIds(String[] docIds) {
        try {
            return mService == null ? null : mService.getMediaObjectsByDocIds(docIds);
        } catch (RemoteException e) {
            return null;
        }
    }

    /** The collection's where clauses over all media types, as the service exports them. */
    public Bundle exportCollectionToBundle(Collection collection) {
        try {
            return mService == null ? null : mService.exportCollectionToBundle(collection, 1023, null);
        } catch (RemoteException e) {
            return null;
        }
    }

    public ArrayList<ServiceObject> getServices(int filter, Bundle extras) {
        try {
            List<ServiceObject> list = mService == null ? null : mService.getServices(filter, extras);
            return list == null ? null : new ArrayList<ServiceObject>(list);
        } catch (RemoteException e) {
            return null;
        }
    }

    /** Binds the service for one call; the where string reaches the listener. False when the service cannot be bound. */
    public static boolean getAlbumHideSQLWhereString(Context context, final onHideSQLWhereStringCallbackListener listener,
            final Bundle extras) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ServiceConnection once = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                String where = null;
                IMediaCollectionManager service = IMediaCollectionManager.Stub.asInterface(binder);
                try {
                    where = service == null ? null : service.getAlbumHideSQLWhereString(extras);
                } catch (RemoteException e) {
                    Log.w(TAG, "[getAlbumHideSQLWhereString] " + e);
                }
                app.unbindService(this);
                if (listener != null) {
                    listener.onHideSQLWhereStringCallback(where);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            return app.bindService(new Intent().setClassName(app, SERVICE_CLASS), once, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            return false;
        }
    }

    /** content://mediamanager/media/… → content://media/… */
    public static Uri convertURI_MMPtoMP(Uri uri) {
        return uri == null ? null : Uri.parse(uri.toString().replace("content://mediamanager/", "content://"));
    }

    /** The media store URI of the item, in its images (0), video (1) or files (2) table. */
    public static Uri convertURI_MMPtoMP(Uri uri, int type, Bundle extras) {
        if (uri == null) {
            return null;
        }
        long id;
        try {
            id = ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return convertURI_MMPtoMP(uri);
        }
        if (id < 0) {
            return convertURI_MMPtoMP(uri);
        }
        Uri base;
        if (type == 0) {
            base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (type == 1) {
            base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            base = MediaStore.Files.getContentUri("external");
        }
        return ContentUris.withAppendedId(base, id);
    }

    /** content://media/… → content://mediamanager/media/… */
    public static Uri convertURI_MPtoMMP(Uri uri) {
        return uri == null ? null : Uri.parse(uri.toString().replace("content://media/", "content://mediamanager/media/"));
    }

    public static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        MediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
    }

    /** Copies the media manager's data of the source item to the given items (provider command MMP_CALL_COMMAND_CLONE_SOURCES). */
    public static boolean cloneSources(Context context, Uri source, ArrayList<Uri> destinations, Bundle extras) {
        Bundle args = extras != null ? new Bundle(extras) : new Bundle();
        args.putParcelable("MMP_CALL_COMMAND_CLONE_SOURCES_SOURCE_URI", source);
        args.putParcelableArrayList("MMP_CALL_COMMAND_CLONE_SOURCES_DESTINATION_URI", destinations);
        try {
            Bundle result = context.getContentResolver().call(MediaManagerStore.CONTENT_URI,
                    "MMP_CALL_COMMAND_CLONE_SOURCES", null, args);
            return result != null && result.getBoolean("MMP_CALL_COMMAND_GET_CLONE_SOURCES_RESULT");
        } catch (RuntimeException e) {
            Log.w(TAG, "[cloneSources] " + e);
            return false;
        }
    }

    /** The media manager's permissions that are not granted yet, or null when none is missing. */
    public static String[] getLostPermissions(Context context) {
        ArrayList<String> lost = new ArrayList<String>();
        for (String p : REQUIRED_PERMISSIONS) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                lost.add(p);
            }
        }
        return lost.isEmpty() ? null : lost.toArray(new String[lost.size()]);
    }

    /** The media manager shares the caller's process here, so it shows no rationale of its own. */
    public static boolean shouldShowRequestPermissionRationale(Context context,
            onShouldShowRequestPermissionRationaleListener listener) {
        if (listener == null) {
            return false;
        }
        listener.onResult(false);
        return true;
    }

    /** Reports the permissions' current grant state; the host grants or refuses them at install. */
    public static boolean grantPermissions(Context context, String[] permissions, onGrantPermissionListener listener) {
        if (permissions == null || listener == null) {
            return false;
        }
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = context.checkSelfPermission(permissions[i]);
        }
        listener.onGrantPermissionResult(permissions, results);
        return true;
    }
}
