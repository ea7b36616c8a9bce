/*
 * Runs thumbnail cache cleanup as a started Android service whose work happens on its own
 * background thread with a Looper. onCreate prepares the cache storage path and starts that
 * thread. run() then publishes mServiceLooper and mServiceHandler. onStartCommand waits for the
 * handler and turns each intent into a message (what is the message id, arg1 the start id, obj the
 * intent). handleMessage checks the intent, its extras and the storage, then deletes unneeded
 * gallery thumbnails and, for ids other than refresh, trims the listed folders and broadcasts a
 * finish intent.
 */
package com.htc.MediaCacheService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.cache.CacheStorage;
import com.htc.opensense2.album.cache.CacheStorage.Storage;

public class MediaCacheService extends Service implements Runnable
{
	private static final String TAG = "MediaCacheService";

    private static final String ACTION_DELETE_THUMBNAILS = "com.htc.mediacacheservice.ACTION_DELETE_THUMBS";
    /**
     * Broadcast from doDeleteThumbnail's finally block, carrying the request's thumbnail prefix,
     * folders and message id.
     */
    private static final String ACTION_SCANFINISH = "com.htc.mediacacheservice.Action_SCANFINISH";

    // define message property
    private volatile ServiceHandler mServiceHandler = null;
	/**
	 * Both fields are volatile because run() writes them on the worker thread while onStartCommand
	 * and onDestroy poll them on the main thread.
	 */
	private volatile Looper mServiceLooper = null;
    /**
     * Default message id; for the delete action it is replaced by the caller's "msgid" extra, so a
     * caller sending 12000 selects the refresh-only path.
     */
    private final static int MESSAGE_ID_SCAN_AND_DETECT = 11000;
    private final static int MESSAGE_ID_REFRESH = 12000;

	@Override
    public void onCreate()
    {
        if (Constants.DEBUG) Log.d(TAG, "[MediaCacheService][MediaCacheService][onCreate]+" + Thread.currentThread().getId());
        // Done on the main thread before the worker starts, so it precedes any message handling.
        CacheStorage.initInternalStoragePath(getApplicationContext());
        Thread thr = new Thread(null, this, TAG);
        thr.start(); 
		if (Constants.DEBUG) Log.d(TAG, "[MediaCacheService][onCreate]-");

    }
    
    @Override
    public void onDestroy() {
    	if (Constants.DEBUG) Log.d(TAG, "[MediaCacheProvider][MediaCacheService][onDestroy]+" + Thread.currentThread().getId());
        // Wait for mServiceLooper/mServiceHandler to initial
        while (mServiceLooper==null) {
    	   synchronized (this) {
    	    try {
    	        wait( 100 );
    	    } catch ( InterruptedException ex ) {}
    	   }
        }
    	// Ending Looper.loop() lets run() return and the worker thread finish; messages still
    	// queued are dropped.
    	mServiceLooper.quit();
        if (Constants.DEBUG) Log.d(TAG, "[MediaCacheProvider][MediaCacheService][onDestroy]-");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (Constants.DEBUG) Log.d(TAG, "[MediaCacheProvider][MediaCacheService][onStartCommand]+" + Thread.currentThread().getId());
        // Wait for mServiceLooper/mServiceHandler to initial
        while (mServiceHandler==null) {
	       synchronized (this) {
	        try {
	            wait( 100 );
	        } catch ( InterruptedException ex ) {}
	       }
        }
        if (intent == null) {
            Log.e(TAG, "Intent is null in onStartCommand: ", new NullPointerException());
            // The no-argument stopSelf stops the service whatever other start requests are
            // pending.
            stopSelf();
        }
        else {
            Bundle b = intent.getExtras();
            String action = intent.getAction();
    		Message msg;
            int msgid = MESSAGE_ID_SCAN_AND_DETECT;
            if (ACTION_DELETE_THUMBNAILS.equals(action)) {
                try {
                    int id = b.getInt("msgid");
                    msgid = id;
                    // Removes queued messages with the same id so only this newest request for it
                    // stays. If the intent has no extras, getInt throws and the catch returns
                    // without queuing or stopping.
                    mServiceHandler.removeMessages(msgid); //in order to insert this newest task
                }
                catch (Exception ex) {
                    Log.e(TAG, "[MediaCacheService][onStartCommand]" + ex);
                    return START_NOT_STICKY;
                }
            }
    		msg = mServiceHandler.obtainMessage();
    		msg.what = msgid;
    		// Carrying the start id lets handleMessage call stopSelf(startId), which stops the
    		// service only if no later start has arrived.
    		msg.arg1 = startId;
    		msg.obj = intent;
    		mServiceHandler.sendMessage(msg);
            if (Constants.DEBUG) Log.d(TAG, "[MediaCacheProvider][MediaCacheService][onStartCommand]-" + action);
        }
        return START_NOT_STICKY;
    }
    
    private final class ServiceHandler extends Handler
    {
		@Override
        public void handleMessage(Message msg)
        {
            if (Constants.DEBUG) Log.d(TAG, "[MediaCacheService][ServiceHandler]+" + Thread.currentThread().getId());

            if (msg == null) {
                Log.e(TAG, "[MediaCacheService][handleMessage]-msg is null");
                return;
            }
            // Each missing piece (intent, action, extras, known storage, mounted storage) ends
            // this start and skips all work.
            Intent eit = (Intent) msg.obj;
            if (eit == null) {
                if (Constants.DEBUG) Log.d(TAG, "[MediaCacheService][handleMessage]-null-1");
                stopSelf(msg.arg1);
                return;
            }
            String action = eit.getAction();
            if (action == null) {
                if (Constants.DEBUG) Log.d(TAG, "[MediaCacheService][handleMessage]-null-2");
                stopSelf(msg.arg1);
                return;
            }
            Bundle b = eit.getExtras();
            if (b == null) {
                if (Constants.DEBUG) Log.d(TAG, "[MediaCacheService][handleMessage]-null-3");
                stopSelf(msg.arg1);
                return;
            }
            
            // A missing "storage" extra reads as 0; WhichStorage maps the number to a Storage, and
            // UNKNOW is rejected.
            int s = b.getInt("storage", 0);
            Storage sm = CacheStorage.WhichStorage(s);
            if (sm == CacheStorage.UNKNOW) {
                if (Constants.DEBUG) Log.d(TAG, "[MediaCacheService][handleMessage]-null-4," + sm.id);
                stopSelf(msg.arg1);
                return;
            }        	
            if (CacheStorage.isSotrageMounted(sm)==false) {
                if (Constants.DEBUG) Log.d(TAG, "[MediaCacheService][handleMessage]-null-5-unmount," + sm.id);
                stopSelf(msg.arg1);
                return;
            }

            MediaCacheScanRes.Code bRes = MediaCacheScanRes.S_OK;
             
            try {
                int msgid = msg.what;
                // Only the delete action does work; any other action falls straight through to the
                // finally block.
                if (action.equals(ACTION_DELETE_THUMBNAILS)) {
                    // The refresh id only clears unneeded gallery thumbnails; any other id also
                    // trims the listed folders down to "max".
                    if (msgid == MESSAGE_ID_REFRESH) {
                       deleteUselessThumbnail(sm);
                    }
                    else {
            	       deleteUselessThumbnail(sm);
                       String thumbs = b.getString("thumbnail");
                       int MAX = b.getInt("max");
                       String folders = b.getString("folders");
                       bRes = doDeleteThumbnail(sm, thumbs, folders, MAX, msgid);
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Exception in handleMessage", e);
            }
            finally {
                if (Constants.DEBUG) Log.d(TAG, "[MediaCacheService][ServiceHandler]-action=" + action + "," + bRes);
                // Runs even after an exception, so every handled start is released.
                stopSelf(msg.arg1);
            }
        }    	
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Strips spaces and splits the comma list, e.g. "DCIM, Camera" becomes {"DCIM","Camera"}, then
     * removes queued messages with this id. The finish broadcast is always sent, even when the
     * folder list is null and replace throws.
     */
    private MediaCacheScanRes.Code doDeleteThumbnail(Storage sm, String thumbprefix, String folders, int MAX, int nMsgId)
    {
        if (Constants.DEBUG) Log.d(TAG, "[MediaCacheService][doDeleteThumbnail]+" + Thread.currentThread().getId());
        MediaCacheScanRes.Code bRes = MediaCacheScanRes.S_OK;
        try {
            folders = folders.replace(" ", "");
            String[] subFolders = folders.split(",");
            if (subFolders != null) {
            	bRes = ThumbnailFile.RemoveMAXThumbnails(sm, subFolders, MAX);
            }
            
    	    if (mServiceHandler != null) {
                mServiceHandler.removeMessages(nMsgId);
    	    }
        } catch (Exception e) {
            Log.e(TAG, "exception in doMediaCacheScanner()", e);
        }
        finally {
            // Send broadcast notify scan finish action        
            Intent scanfinishIntent = new Intent(ACTION_SCANFINISH, null);
            scanfinishIntent.putExtra("thumbnail", thumbprefix);
            scanfinishIntent.putExtra("folders", folders);
            scanfinishIntent.putExtra("msgid", nMsgId);
            sendBroadcast(scanfinishIntent); 
        }
        if (Constants.DEBUG) Log.d(TAG, "[MediaCacheService][doDeleteThumbnail]-");
        return bRes;
    }

    /**
     * Clears gallery thumbnails for the given storage, then calls
     * removeGalleryThumbnailWithoutCurrentStorage; only the first call's result is returned, and
     * exceptions are logged only in debug builds.
     */
    private MediaCacheScanRes.Code deleteUselessThumbnail(Storage sm)
    {
    	MediaCacheScanRes.Code bRes = MediaCacheScanRes.S_OK;
    	try {
    	Context context =null;    
    	GalleryCacheMaker thumbnailmaker = new GalleryCacheMaker(this);
    	context  = getApplicationContext();
    	bRes = thumbnailmaker.removeGalleryThumbnail(context, sm);
    	
    	thumbnailmaker.removeGalleryThumbnailWithoutCurrentStorage(sm);
    	}
    	catch(Exception ex)
    	{
    		if (Constants.DEBUG) Log.d(TAG, "[MediaCacheService][deleteUselessThumbnail]" + ex);
    	}
		
    	return bRes;
    }
    
	@Override
	public void run() {
		Looper.prepare();
		mServiceLooper = Looper.myLooper();
		// Created after Looper.prepare, so the handler binds to this thread's looper and
		// handleMessage runs here, off the main thread.
		mServiceHandler = new ServiceHandler();
		// one step below background priority
		Process.setThreadPriority(11);
		// Blocks until onDestroy quits the looper.
		Looper.loop();
	}
}
