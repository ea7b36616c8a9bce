/*
 * Keeps a feature database on the device in step with the image media store, from a background
 * service. A scan, run by ScanAllTask at start and on screen-on or by scanAllChanges, compares
 * media-store image ids with the ids in the feature database. It yields three lists: removed
 * images, new images, and images carrying favorite flag 16. processChanges deletes the removed ids
 * from the face, geo, feature, tag and link tables at once, and splits new images into batches of
 * 256 that it posts to a handler on a HandlerThread. One static status, locked by stslocker, and
 * static assigned and finished counters are shared with other classes; they drive an optional
 * foreground notification that polls progress until the status is EXIT. onDestroy undoes
 * onCreate's setup, saves the last update time and the unsupported ids to shared preferences, and
 * resets the static state.
 */
package com.htc.inteabm.mservice;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.MediaStore.Images.ImageColumns;
import android.app.Notification;
import android.util.Log;

import com.htc.inteabm.faceapp.FaceDBHelper;
import com.htc.inteabm.faceapp.FaceLinkTableHelper;
import com.htc.inteabm.feature.FeatureExtractLogger;
import com.htc.inteabm.feature.FeatureProvider;
import com.htc.inteabm.featuredb.AFeatureDBHelper;
import com.htc.inteabm.geoinfo.GeoDBHelper;
import com.htc.inteabm.geoinfo.GeoRawLoader;
import com.htc.inteabm.geoinfo.GeoinfoJNI;
import com.htc.inteabm.learner.FaceLearner;
import com.htc.inteabm.tagdb.TabManager;
import com.htc.inteabm.utils.MediaManagerStoreHelper;
import com.htc.inteabm.utils.Utils;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.visual_search.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most state is static, so it outlives any one service instance and is reached through the static
 * accessors; onCreate, onDestroy and resetAllStaticVar each reset part of it.
 */
public class BKMediaService extends Service
{

	/*Service Module Variables*/
	public final static String BKSERVICE_BROATCAST_STR = "BKSERVICE_BROADCAST";
	/**
	 * The same id serves the progress updates, startForeground and the delayed cancel in
	 * onDestroy, so all three act on one notification.
	 */
	public final static int   notification_id    = 771107;
	private final static String LOG_TAG       = "BKMediaService";

	/*Job Dispath Variables*/
	private final static int sUserDefinedCode = 1234;
	/**
	 * Guards sExtractionStatus. Boxing 1 takes the object from the Integer cache, so this field
	 * and tasklocker hold the same object and share one monitor.
	 */
	private final static Integer stslocker = 1;
	/**
	 * Read and written only through GetExtractionStatus and SetExtractionStatus, which both lock
	 * stslocker.
	 */
	private static BKMediaService.E_EXTRACTION_STATUS sExtractionStatus = BKMediaService.E_EXTRACTION_STATUS.INIT;
	/**
	 * Transitions in this class: a scan moves INIT or WAITING to SCANNING, processChanges sets
	 * EXTRACTING when it queues images, processSelectedImage sets JOINING, and the notification
	 * loop stops on EXIT.
	 */
	public enum E_EXTRACTION_STATUS
	{
		INIT,
		SCANNING,
		DELETING,
		WAITING,
		EXTRACTING,
		JOINING,
		EXIT
	}


	/**
	 * Bundle keys for the three parallel arrays in each batch message; index j of the path, id and
	 * msg arrays describes the same image.
	 */
	private final static String BUNDLE_PATH	= "path";
	private final static String BUNDLE_ID	= "id";
	private final static String BUNDLE_MSG	= "msg";

	/**
	 * Maps an image id (Long) to its DATE_TAKEN. getAddedImages fills it, and each onCreate
	 * replaces it with an empty map.
	 */
	public static ConcurrentHashMap Date_taken_map;
	/**
	 * Message codes carried by each entry. processChanges treats any MSG_IMG_DELETED entry as a
	 * deletion whatever its path, and treats other jpg or png entries as extraction work.
	 */
	private final static int MSG_IMG_ADDED		= 1;
	private final static int MSG_IMG_MODIFIED	= 2;
	private final static int MSG_IMG_DELETED	= 3;
	private final static int MSG_RESCANALL		= 4;

	/*Options*/
	private final int   mBatchJobCount			= 256;
	public final static String temp_zoe_cover = "vs_TempCover.jpg";
	/**
	 * Images queued for extraction since the last reset. The notification computes progress as
	 * sFinishedTask*100/sAssignedTask.
	 */
	static int sAssignedTask = 0;
	static int sFinishedTask = 0;

	static public FeatureProvider.E_FEATURE_DB_HANDLE_TYPE current_featrue_type;
	/**
	 * Synchronized list, created in onCreate only if absent and cleared in onDestroy.
	 */
	public static List sync_skip_list;


	/**
	 * Partial wake lock shared across instances. onCreate releases one that is still held before
	 * taking a new one; onDestroy releases it and drops the reference.
	 */
	private static PowerManager.WakeLock wl = null;

	/**
	 * Handler on the background HandlerThread. processChanges posts batches to it, and it stays
	 * null until the first onCreate that passes the feature check.
	 */
	static BKMediaService.ServiceHandler sServiceHandler;
	final static Integer tasklocker = 1;

	/**
	 * Media-store image ids (Long), newest datetaken first; null when the query returns no rows.
	 */
	private ArrayList mImageIDList;
	/**
	 * Image ids from the feature database. getDeletedIdx binary-searches them, so they must be in
	 * ascending order.
	 */
	private ArrayList mFeatureDBIDList;
	/**
	 * Unsupported ids that stopService and onDestroy merge into the stored UnsupportList.
	 */
	ArrayList mUnsupportList;

	SharedPreferences settings;
	private final String strSortByTimeDesc = "datetaken DESC";
	String AlbumHideWhere = "";
	/**
	 * Results of the latest scan; a field stays as it was when its computation is skipped.
	 */
	Media[] addMediaList;
	Media[] deleteMediaList;
	Media[] burstModifyList;
	/*System Status*/
	Context  mContext          = null;
	FeatureExtractLogger mFeatureExtractLogger;

	FeatureProvider.AfterFeatureExtract mAfterFaceDetect;

	private long mScanAllStartT;
	/**
	 * Starts at 2; onDestroy and resetAllStaticVar set it to 1.
	 */
	static int sExtractThreadCount = 2;
	/**
	 * Last feature update time in ms. ScanAllTask loads it from FEATURE_UPDATE_TIME, and
	 * stopService and onDestroy write it back.
	 */
	static long sUpdateT = 0;
	/**
	 * Wall-clock time at which the latest ScanAllTask began, set even when that task skips its
	 * scan.
	 */
	static long sLastUpdateT = 0;

	private Looper mServiceLooper;
	static boolean sIsZoe = false;//Whether the zoe cover is selected
	static boolean sIsZoeV1 = false;
	static Uri sSelectedImageUri = Uri.parse("");
	/**
	 * onCreate and onDestroy both read this to decide whether to register and unregister the
	 * screen-on receiver, so set it before the service starts and leave it until it stops.
	 */
	private static boolean sRegisterScreenOnReceiver = false;
	/**
	 * When true, onCreate shows the progress notification and runs in the foreground, and the
	 * screen-on receiver is not used.
	 */
	private static boolean foreground_service = false;
	/**
	 * StopNotificaionThread sets it to end the progress loop; onCreate and resetAllStaticVar clear
	 * it.
	 */
	static boolean interrupt_notification_thread = false;
	static String sZoeCoverPath="";//record the path of zoe cover

	BKListPacker mListPacker;
	private BKMediaService.LocalBinder mLocBin = new BKMediaService.LocalBinder(this);
    /**
     * Synchronized list of unsupported ids gathered at runtime. stopService and onDestroy merge it
     * into the UnsupportList preferences and then clear it.
     */
    public static List sync_unsupport_id_list;
    public static ArrayList HideIdList;

    static {
        // The native libraries load when the class is first used; if one is missing,
        // UnsatisfiedLinkError is thrown before any member runs.
        System.loadLibrary("HMSGallery_bvjni");
        System.loadLibrary("HMSGallery_feature_extractor");
    }

	/**
	 * Reads under stslocker so a value set on another thread is seen. The INIT default is always
	 * overwritten inside the block.
	 */
	public static BKMediaService.E_EXTRACTION_STATUS GetExtractionStatus()
	{
		BKMediaService.E_EXTRACTION_STATUS ret = BKMediaService.E_EXTRACTION_STATUS.INIT;
		synchronized(stslocker)
		{
			ret = BKMediaService.sExtractionStatus;
		}
		return ret;
	}
	/** Whether the scan has read the media and feature tables yet. */
	public enum E_READFROM_DB_STATUS
	{
		READING,
		FINISH
	}

	/** The tables are read once the scan has left INIT, SCANNING and DELETING. */
	public static BKMediaService.E_READFROM_DB_STATUS GetReadFromDBStatus()
	{
		BKMediaService.E_EXTRACTION_STATUS status = GetExtractionStatus();
		return (status == BKMediaService.E_EXTRACTION_STATUS.INIT || status == BKMediaService.E_EXTRACTION_STATUS.SCANNING
				|| status == BKMediaService.E_EXTRACTION_STATUS.DELETING) ? E_READFROM_DB_STATUS.READING : E_READFROM_DB_STATUS.FINISH;
	}

	/** The service's state can be acted on: it is not starting, scanning, deleting or joining. */
	public static boolean CheckValid()
	{
		return GetReadFromDBStatus() == E_READFROM_DB_STATUS.FINISH
				&& GetExtractionStatus() != BKMediaService.E_EXTRACTION_STATUS.JOINING;
	}

	/**
	 * Only sets a flag. The notification thread sees it at its next check, up to 700 ms later, and
	 * then posts a final 100%.
	 */
	public static void StopNotificaionThread()
	{
		interrupt_notification_thread = true;
	}
	public static void SetExtractionStatus(BKMediaService.E_EXTRACTION_STATUS status)
	{
		synchronized(stslocker)
		{
			BKMediaService.sExtractionStatus = status;
		}
	}

	public static void SetExtractThreadCount(int count)
	{
		sExtractThreadCount  = count;
	}

    public static String getZoeCoverPath() {
    	return sZoeCoverPath;
    }

    public static boolean IsZoe() {
    	return sIsZoe;
    }
    public static boolean IsZoeV1() {
    	return sIsZoeV1;
    }
    public static void SetForegroundService(boolean b)
	{
		foreground_service = b;
	}

    public static boolean getIfForegroundService()
	{
		return foreground_service;
	}


	public static void SetRegisterScreenOnReceiver(boolean b)
	{
		sRegisterScreenOnReceiver = b;
	}

	public static boolean getRegisterScreenOnReceiver()
	{
		return sRegisterScreenOnReceiver;
	}

	public static int GetAssignedTask()
	{
		return sAssignedTask;
	}

	public static int GetFinishedTask()
	{
		return sFinishedTask;
	}

	/**
	 * Paired with the sAssignedTask increment in processChanges under the same lock; these two
	 * counters feed the notification percentage.
	 */
	public static void AddFinishedTask()
	{
		synchronized (tasklocker)
		{
			sFinishedTask++;
		}
		return;
	}
	/**
	 * onDestroy and resetAllStaticVar reset the stored URI to Uri.parse("").
	 */
	public static void setSelectedImageUri(Uri uri) {
		sSelectedImageUri = uri;
	}
    /**
     * stopSelf only asks the system to stop the service, so the preference writes below still run
     * during this call.
     */
    public void stopService()
    {
        stopSelf();

		SharedPreferences settings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		settings.edit().putLong("FEATURE_UPDATE_TIME", BKMediaService.sUpdateT).commit();

        // Runs only when runtime ids exist. The saved list is mUnsupportList plus the new ids
        // without duplicates: stored [4,7] with runtime [7,9] gives [4,7,9], saved as ULSize=3 and
        // USID0 to USID2.
        if(BKMediaService.sync_unsupport_id_list!=null && BKMediaService.sync_unsupport_id_list.size()>0)
        {
        	try
        	{
		        SharedPreferences complexSetting = getSharedPreferences("UnsupportList", Context.MODE_PRIVATE);
		        SharedPreferences.Editor  complexEditor  = complexSetting.edit();
		        ArrayList tempUnsuppList = new ArrayList();
		        tempUnsuppList.addAll(mUnsupportList);
		        for(int i=0;i<BKMediaService.sync_unsupport_id_list.size();i++)
		        {
		             if(!tempUnsuppList.contains((Long)BKMediaService.sync_unsupport_id_list.get(i)))
		                 tempUnsuppList.add((Long)BKMediaService.sync_unsupport_id_list.get(i));
		        }
		        complexEditor.putInt("ULSize", tempUnsuppList.size());
		        for(int i=0;i<tempUnsuppList.size();i++)
		        {
		               complexEditor.putLong("USID"+i, ((Long)tempUnsuppList.get(i)).longValue());
		        }
                // Cleared before commit so onDestroy does not merge the same ids again.
                BKMediaService.sync_unsupport_id_list.clear();
		        complexEditor.commit();
            }
            catch(IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
        }

    }

	/**
	 * Recomputes the removed, flag-16 and added lists into the fields without applying them;
	 * processChanges is not called here.
	 */
	public void scanAllChanges(Uri constContentUri, long modifiedSince)
    {
		mScanAllStartT = System.currentTimeMillis();
		mFeatureExtractLogger.SetStartLog(mScanAllStartT);

		mImageIDList = getImageIDList(MediaManagerStore.Images.EXTERNAL_CONTENT_URI);
		mFeatureDBIDList = getDBImageIDList();
		// Only moves forward from INIT or WAITING and leaves a later status alone.
		if(GetExtractionStatus() == BKMediaService.E_EXTRACTION_STATUS.INIT || GetExtractionStatus() == BKMediaService.E_EXTRACTION_STATUS.WAITING)
			SetExtractionStatus(BKMediaService.E_EXTRACTION_STATUS.SCANNING);

		if(mImageIDList!=null)
		{
	        	if(mFeatureDBIDList!=null)
	        		deleteMediaList = getDeletedImages(mImageIDList,mFeatureDBIDList) ;
	        	if(mFeatureDBIDList!=null)
	        		burstModifyList = getBurstModifyList() ;
			Cursor updateCursor = null;
			// modifiedSince is compared with DATE_MODIFIED, so it must be in that column's unit.
			if(modifiedSince > 0){
				   updateCursor = getApplicationContext().getContentResolver().query(constContentUri
						, new String[]{ImageColumns._ID, ImageColumns.DATA, ImageColumns.DATE_MODIFIED, "favorite"}
						, ImageColumns.DATE_MODIFIED+">="+modifiedSince
						,null
						,null);
			}else{
			   updateCursor = getApplicationContext().getContentResolver().query(constContentUri,
					 new String[]{ImageColumns._ID, ImageColumns.DATA, ImageColumns.DATE_MODIFIED, "favorite"}
					,null, null, null);
			}
			if(updateCursor!=null)
			{
				updateCursor.moveToFirst();
				// The added list comes from the two id lists, not from updateCursor; the cursor
				// only gates this step, and a null cursor skips it.
				addMediaList = getAddedImages(mImageIDList, mFeatureDBIDList, -1);
			    if (updateCursor != null)
			    {
			        updateCursor.close();
			    }
			}
		}

    }

	/**
	 * Sets up everything a scan needs and then starts one. When visual search is disabled it
	 * returns at once and leaves every field unset, which onDestroy mirrors with the same check.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		if (!Utils.IsVisualSearchEnable()) {
			Log.d(LOG_TAG, "Visual_search flag not open!!");
			return;
		}
		// The wake lock is static, so one left by an earlier instance is released before a new one
		// replaces it.
		if(wl!=null && wl.isHeld())
    	{
    		wl.release();
    	}

    	PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
    	wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VisualSearch_1800");
    	// 1800000 ms is 30 minutes; after that the lock releases itself even if onDestroy never
    	// runs.
    	wl.acquire(1800000);

		interrupt_notification_thread = false;
		mContext = getApplicationContext();
		mFeatureExtractLogger = new FeatureExtractLogger(false);

   		// The progress thread and startForeground run only in foreground mode.
   		if(foreground_service)
   		{
   			/*-----------------notification show-----------------------*/
   			/*-------cancel notification by broadcast-----*/
	   		Intent cancelIntent = new Intent("com.htc.visual_search.USER_CANCEL_NOTIFICATION");
			// The cancel action sends a broadcast and does not call the service directly.
			PendingIntent contentIntent = PendingIntent.getBroadcast(
					mContext, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	   		final NotificationManager mNotificationManager;
	   		mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
	   		final Notification.Builder mBuilder = new Notification.Builder(mContext);
	   		mBuilder.setContentTitle(mContext.getString(R.string.title_feature_extract))
	   	    			.setContentText("")
	   	    			.setSmallIcon(R.drawable.stat_notify_visual_search)
						.addAction(R.drawable.common_delete_on, HtcResUtil.toUpperCase(mContext,mContext.getString(R.string.button_cancel)), contentIntent);

	   	    /* single thread that keeps the notification progress up to date */
           new Thread(new Runnable() {
			// Polls every 700 ms until the status reaches EXIT or StopNotificaionThread sets the
			// interrupt flag.
			public void run() {

				Utils.LogDebug(LOG_TAG, "thread for update notification start");

				int feature_progress;
				// The sAssignedTask == 0 check keeps the divisions below from dividing by
				// zero.
				while (GetExtractionStatus() != BKMediaService.E_EXTRACTION_STATUS.EXIT && (interrupt_notification_thread == false)) {
					// While the loop runs, an exact 100% is shown as 99; 300 of 300 gives 99 and
					// 150 of 300 gives 50. Only the update after the loop shows 100.
					if (BKMediaService.sAssignedTask == 0)
						feature_progress = 0;
					else if (((BKMediaService.sFinishedTask * 100) / BKMediaService.sAssignedTask) == 100)
						feature_progress = ((BKMediaService.sFinishedTask * 100) / BKMediaService.sAssignedTask) - 1;
					else
						feature_progress = (BKMediaService.sFinishedTask * 100) / BKMediaService.sAssignedTask;

					mNotificationManager.notify(notification_id, mBuilder.setContentText(BKMediaService.this.getString(R.string.desc_feature_extract_progress_content) + Integer.toString(feature_progress) + "%").build());
					Utils.LogDebug(LOG_TAG, "notification show progress = " + Integer.toString(feature_progress));

					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				//let user always can see the 100%
				mNotificationManager.notify(notification_id, mBuilder.setContentText(BKMediaService.this.getString(R.string.desc_feature_extract_progress_content) + "100%").build());
				Utils.LogDebug(LOG_TAG, "notification show progress = 100");

				Utils.LogDebug(LOG_TAG, "thread for update notification end");
			}
		   }).start();
			// The notification built here has empty text; the thread started above replaces it
			// with progress under the same id.
			startForeground(notification_id, mBuilder.build());
			/*--------------notification show finished--------------------*/
		}
		
		// GeoCity.raw is copied once from the app resource into the files directory. A failed copy
		// is only logged, and the loader below still runs on that path.
		File candidate_check = new File(mContext.getFilesDir().getAbsolutePath()+"/GeoCity.raw");
		if(!candidate_check.exists())
		{
			try
			{
				Utils.CopyFileFromRaw(mContext, R.raw.geocity, candidate_check);
				Log.e(LOG_TAG,"GeoCity.raw doesn't exist, copy file from raw folder");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		String rawfile_path = mContext.getFilesDir().getAbsolutePath()+"/GeoCity.raw";
		GeoRawLoader geoloc = new GeoRawLoader(rawfile_path);
        geoloc.execute();

        mUnsupportList = new ArrayList<Long>();
        // Registered only outside foreground mode; onDestroy tests the same two flags before it
        // unregisters.
        if(sRegisterScreenOnReceiver  && foreground_service == false){
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(Intent.ACTION_SCREEN_ON);
	        mContext.registerReceiver(ScreenStatusReceiver, filter);
       	}
        sIsZoe = false;
        sZoeCoverPath = "";
        SetExtractionStatus(BKMediaService.E_EXTRACTION_STATUS.INIT);
        sFinishedTask = 0;
        mListPacker = new BKListPacker();
        HideIdList = new ArrayList();

        // Created only when absent, so ids gathered before this instance are kept.
        if(BKMediaService.sync_unsupport_id_list==null)
        {
        	BKMediaService.sync_unsupport_id_list = Collections.synchronizedList(new ArrayList());
        }
        if(BKMediaService.sync_skip_list==null)
        {
        	BKMediaService.sync_skip_list = Collections.synchronizedList(new ArrayList());
        }

        Date_taken_map = new ConcurrentHashMap();

        // A Looper handles one message at a time, so the posted batches are processed in order on
        // this background-priority thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        sServiceHandler = new ServiceHandler(mServiceLooper);

		settings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

		// Only the execute call is inside the dblocker block. doInBackground runs later on another
		// thread without this lock.
		synchronized(FeatureProvider.dblocker)
        {
			ScanAllTask scanTask = BKMediaService.this.new ScanAllTask();
			scanTask.execute();
        }

	}

	/**
	 * Tears down in this order: notification, extraction, receiver, handler thread, static state,
	 * saved data, wake lock, geo native data, skip list.
	 */
	@Override
	public void onDestroy() {

		if (!Utils.IsVisualSearchEnable()) {
			Log.d(LOG_TAG, "Visual_search flag not open!!");
			super.onDestroy();
			return;
		}
		if(foreground_service)
		{
			stopForeground(true);
			StopNotificaionThread();
			// new Handler() binds to the calling thread's looper, here the main thread, and
			// cancels the notification 500 ms later.
			new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {

							NotificationManager mNotificationManager =(NotificationManager)BKMediaService.this.getSystemService(Context.NOTIFICATION_SERVICE);
							mNotificationManager.cancel(notification_id);
							Utils.LogDebug(LOG_TAG,"send cancel notification success");


						}
					}, 500);

		}

		FeatureProvider.StopExtract();

		// Broadcasts INVOKE_CHECK_STATUS only when extraction was running as destroy began.
		if(GetExtractionStatus()==BKMediaService.E_EXTRACTION_STATUS.EXTRACTING)
		{
			Intent task_finish = new Intent();
            task_finish.setAction("com.htc.visual_search.INVOKE_CHECK_STATUS");
            this.sendBroadcast(task_finish);
		}

		// Must mirror the register condition in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		if(ScreenStatusReceiver != null && sRegisterScreenOnReceiver == true && foreground_service == false)
		{
			mContext.unregisterReceiver(ScreenStatusReceiver);
		}
	        //handler command process finished
	        mServiceLooper.quit();
	        // Queued batches are dropped. Once its looper has quit, the handler no longer delivers
	        // messages sent to it.
	        if(sServiceHandler!=null)
	        {
	        	sServiceHandler.removeCallbacksAndMessages(null);
	        }
	        sSelectedImageUri = Uri.parse("");
	        sExtractThreadCount  = 1;
	        sFinishedTask = 0;
	        sAssignedTask = 0;
	        foreground_service = false;
	        sRegisterScreenOnReceiver  = false;

		// sUpdateT holds either the stored value or the newer time found by ScanAllTask.
		SharedPreferences settings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		settings.edit().putLong("FEATURE_UPDATE_TIME", BKMediaService.sUpdateT).commit();



	        // Same merge as in stopService. If stopService already ran, the runtime list is empty
	        // and nothing is rewritten.
	        if(BKMediaService.sync_unsupport_id_list!=null)
	        {
	        	try
	        	{
	        		if(BKMediaService.sync_unsupport_id_list.size()>0)
	        		{
				        SharedPreferences complexSetting = getSharedPreferences("UnsupportList", Context.MODE_PRIVATE);
				        SharedPreferences.Editor  complexEditor  = complexSetting.edit();
				        ArrayList tempUnsuppList = new ArrayList();
				        tempUnsuppList.addAll(mUnsupportList);
				        for(int i=0;i<BKMediaService.sync_unsupport_id_list.size();i++)
				        {
				             if(!tempUnsuppList.contains((Long)BKMediaService.sync_unsupport_id_list.get(i)))
				                 tempUnsuppList.add((Long)BKMediaService.sync_unsupport_id_list.get(i));
				        }
				        complexEditor.putInt("ULSize", tempUnsuppList.size());
				        for(int i=0;i<tempUnsuppList.size();i++)
				        {
				               complexEditor.putLong("USID"+i, ((Long)tempUnsuppList.get(i)).longValue());
				        }
                        BKMediaService.sync_unsupport_id_list.clear();
				        complexEditor.commit();
	        		}
	            }
	            catch(IndexOutOfBoundsException e)
	            {
	                e.printStackTrace();
	            }
	        }
	        if(wl!=null)
	        {
	        	if(wl.isHeld())
	    	   	{
	    	    	wl.release();
	    	    }
	        	wl = null;
	        }
	        
	    	GeoinfoJNI geonative = new GeoinfoJNI();
	    	geonative.GeoCityUninit();
	    	if(BKMediaService.sync_skip_list!=null){
				BKMediaService.sync_skip_list.clear();
			}
	    	Utils.LogDebug(LOG_TAG,"BKMediaService exit!");
    	super.onDestroy();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

    @Override
	public IBinder onBind(Intent intent) {
		return mLocBin;
	}

	/**
	 * Returns shared state to its start values without touching the looper, wake lock or receiver.
	 * Unlike onDestroy, it also clears interrupt_notification_thread and sets the status to INIT.
	 */
	public static void resetAllStaticVar()
	{
		if(sServiceHandler!=null)
		{
			sServiceHandler.removeCallbacksAndMessages(null);
		}
		interrupt_notification_thread = false;
		sSelectedImageUri = Uri.parse("");
	    sExtractThreadCount  = 1;
	    sAssignedTask = 0;
	    sFinishedTask = 0;
	    foreground_service = false;
	    sRegisterScreenOnReceiver  = false;
	    BKMediaService.SetExtractionStatus(BKMediaService.E_EXTRACTION_STATUS.INIT);
		return;
	}

    /**
     * Returns image ids newest datetaken first, or null when there are no rows. The filter keeps
     * rows where favorite is NULL, where flag 64 is clear, or where flags 64 and 128 are both set.
     * In SQLite, & and >> share one precedence and group left to right, so favorite&64>>6 means
     * (favorite&64)>>6.
     */
    public ArrayList getImageIDList(Uri constContentUri){
        Cursor cr = null;
        ArrayList temp = null;
        cr = getApplicationContext().getContentResolver().query(constContentUri, new String[]{ImageColumns._ID}," ((( favorite IS NULL ) OR( favorite&64>>6=0 ) OR( favorite&64>>6=1 AND favorite&128>>7=1 ))) ", null, strSortByTimeDesc);
        try {
            if (cr != null && cr.moveToFirst()) {
                temp = new ArrayList();
                int ID = cr.getColumnIndexOrThrow(ImageColumns._ID); 
                do {
                    long iID = cr.getLong(ID);
                    temp.add(iID);
                } 
                while (cr.moveToNext());
            }
        } catch (Exception e) {
            // Errors are only logged, so a partly filled list can be returned.
            e.printStackTrace();
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return temp;
    }
	/**
	 * Ids of the rows matching AlbumHideWhere, in ascending order; null when there are none.
	 */
	public ArrayList getHideImageIDList(){
        Cursor cr=null;
        ArrayList temp = null;
        cr = getApplicationContext().getContentResolver().query(MediaManagerStore.Images.EXTERNAL_CONTENT_URI, new String[]{ImageColumns._ID},AlbumHideWhere, null, ImageColumns._ID + " ASC");
        try {
            if (cr != null && cr.moveToFirst()) {
                temp = new ArrayList();
                int ID = cr.getColumnIndexOrThrow(ImageColumns._ID);
                do {
                     long iID = cr.getLong(ID);
                     temp.add(iID);
                 } while (cr.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return temp;
    }
	/**
	 * Boxes the feature database's image ids into Longs. Null means the database has no image
	 * records, and callers then skip the delete and flag-16 steps.
	 */
	private ArrayList getDBImageIDList()
	{
		long[] rlt = new AFeatureDBHelper(mContext).DBToImageIdArray(true);
		if(rlt == null) {
			Log.i(LOG_TAG, "No image record in feature database!");
			return null;
		}
		ArrayList <Long> dbImageIDList = new ArrayList<Long>();
		for (long element : rlt) {
			dbImageIDList.add(element);
		}
		return dbImageIDList;
	}
	
	/**
	 * Returns positions in DBIDList, not ids, whose id is absent from imageIDList, or null if
	 * there are none. Each media id is binary-searched in the DB array and the matched position is
	 * marked in a BitSet; unmarked positions are returned. For DB [2,5,9] and media [9,2],
	 * positions 0 and 2 are marked, giving [1], the position of id 5.
	 */
	private int[] getDeletedIdx(ArrayList imageIDList, ArrayList DBIDList)
	{

        long nanostart = System.currentTimeMillis();
	    int nDBSize = DBIDList.size();
	    BitSet bs = new BitSet(nDBSize);

	    Object[] DBIDArray = DBIDList.toArray();

	    for(int mi=0; mi < imageIDList.size(); ++mi)
	    {
	       long mid_s = (Long)imageIDList.get(mi);
	       // Binary search needs DBIDList in ascending order; any other order misses matches and
	       // reports images as deleted.
	       int idx = Arrays.binarySearch(DBIDArray, mid_s);
	       if(idx >= 0)
		       bs.set(idx);
	    }
	
	    ArrayList delete_list = new ArrayList();
	    for(int di = 0; di < nDBSize; di++)
	    {
	       if(!bs.get(di))	
		    	delete_list.add(di);//need to delete data
	    }
        int N_Count=0;
        int[] rlt = null;
        if(delete_list.size()>0)
        {
           rlt = new int[delete_list.size()];
           Iterator iter = delete_list.iterator();
           while (iter.hasNext()) {
                   Integer id= (Integer) iter.next();
                   rlt[N_Count] = id;
                   N_Count++;
           }
        }

        Utils.LogDebug(LOG_TAG, "getDeletedIdx new elapsed : "+(System.currentTimeMillis() - nanostart));

        return rlt;

    }
	/**
	 * Returns media-store images whose id is not in DBIDList, newest datetaken first, or null when
	 * there are none. A null DBIDList makes every id new. A limit of -1 means no cap; any other
	 * value stops the loop after that many accepted rows.
	 */
	private Media[] getAddedImages(ArrayList imageIDList, ArrayList DBIDList, int limit){
        Media[] rlt = null;
        if(imageIDList == null)return rlt;
        ArrayList add_list = new ArrayList();
        if(DBIDList!=null)
        {
	/* A HashSet lookup is much faster than contains() on the list */
	        	HashSet DBIDSet = new HashSet(DBIDList);
		        // Both collections hold Long, and contains boxes iImageID to Long, so equal ids
		        // match.
		        Iterator iter = imageIDList.iterator();
		        while (iter.hasNext()) {
		            long iImageID = (Long)iter.next();
		            if(!DBIDSet.contains(iImageID))
		                add_list.add(iImageID);
		        }
        }
        else
        	add_list.addAll(imageIDList);
        if(add_list.size()>0){
            ArrayList stringlist = new ArrayList();
            Iterator aditer = null;
            StringBuilder temp=new StringBuilder(" IN(");

	    // Builds one IN list: ids 7 and 3 give _id IN(7,3). Its length grows with the number of
	    // new ids.
	    int nlen=0;
            aditer = add_list.iterator();
            while(aditer.hasNext()){
                long id = (Long)aditer.next();
                if(nlen>0)
                    temp.append(",");
                temp.append(id);
                nlen++;
            }
            temp.append(")");

            final String selection = ImageColumns._ID + temp;

            Cursor cr = getApplicationContext().getContentResolver().query(MediaManagerStore.Images.EXTERNAL_CONTENT_URI, new String[]{ImageColumns._ID, ImageColumns.DATA, "favorite", ImageColumns.DATE_TAKEN}
                    , selection
                    , null, strSortByTimeDesc);
            if (cr != null && cr.moveToFirst()) {
                int ID = cr.getColumnIndexOrThrow(ImageColumns._ID);
                int Data = cr.getColumnIndexOrThrow(ImageColumns.DATA);
                int Status = cr.getColumnIndexOrThrow("favorite");
                int Date_t = cr.getColumnIndexOrThrow(ImageColumns.DATE_TAKEN);
                int mEbklimit_count = 0;

                do {
                    // favorite is read as an int. With the test below, a value of 0 or 48 passes
                    // and 16 does not.
                    long status = cr.getInt(Status);
                    // skip zoe images unless they are the zoe cover
                    if((status & 16) != 16
                            || (status & 32) == 32)
                    {
                        long iimageid = cr.getLong(ID);
                        String sData = cr.getString(Data);
                        long datetaken = cr.getLong(Date_t);
                        // The map exists only after onCreate has created it; before that, dates
                        // are not recorded.
                        if(BKMediaService.Date_taken_map!=null)
                        	BKMediaService.Date_taken_map.put(iimageid, datetaken);

                        // The last argument, 1, equals MSG_IMG_ADDED.
                        stringlist.add(new Media(sData, iimageid, null, 1));
                        ++mEbklimit_count;
                        if(limit!=-1 && mEbklimit_count>=limit)
                            break;
                    }

                } while (cr.moveToNext());
            }
            if(stringlist.size()>0){
                rlt = new Media[stringlist.size()];
                int i =0;
                Iterator iter = stringlist.iterator();
                while (iter.hasNext()) {
                        rlt[i] = (Media)iter.next();
                        i++;
                }
            }

            if (cr!= null){
                    cr.close();
            }

        }
        return rlt;
    }
	/**
	 * Turns the positions from getDeletedIdx into entries with empty paths and code 3
	 * (MSG_IMG_DELETED), so processChanges deletes them. Returns null when either list is null or
	 * nothing is missing.
	 */
	private Media[] getDeletedImages(ArrayList imageIDList, ArrayList DBIDList){
        Media[] rlt = null;
        if(imageIDList == null || DBIDList==null)return rlt;
        
        int[] deletelist = null;
        deletelist = getDeletedIdx(imageIDList, DBIDList);
        if(deletelist!=null){
            rlt = new Media[deletelist.length];
            for(int k=0;k<deletelist.length;k++){
                long id = (Long)DBIDList.get(deletelist[k]);
                rlt[k]= new Media("",id, null,3);
            }
        }

        return rlt;
    }
	/**
	 * Finds images with favorite flag 16 set and flag 32 clear that already have a feature record,
	 * and returns them with code 3, so processChanges removes their records. Needs
	 * mFeatureDBIDList to be non-null, which callers check. indexOf scans the list for each row,
	 * so the cost is rows times DB size.
	 */
	private Media[] getBurstModifyList(){
        Media[] rlt = null;
        ArrayList BurstList = null;

        String sSQLString = "favorite & 16=16";

        Cursor cr = getApplicationContext().getContentResolver().query(MediaManagerStore.Images.EXTERNAL_CONTENT_URI
				,new String[]{ImageColumns._ID, ImageColumns.DATA, "favorite"}
				,sSQLString
				,null
				,strSortByTimeDesc);

        if(cr != null && cr.moveToFirst())
        {
           BurstList  = new ArrayList();
           int ID = cr.getColumnIndexOrThrow(ImageColumns._ID); 
           int Data = cr.getColumnIndexOrThrow(ImageColumns.DATA);	 
           int Status = cr.getColumnIndexOrThrow("favorite");
	    
           do {
                long iID = cr.getLong(ID);
                long status = cr.getInt(Status);
                int id_index = mFeatureDBIDList.indexOf(iID);
				if (( status & 16)==16
				&&( status & 32)!=32
				&&id_index != -1){

                     String sImagePath = cr.getString(Data);
					 Utils.LogDebug(LOG_TAG,"getBurstModifyList cover change: path :"+sImagePath);
                     BurstList.add(new Media(sImagePath, iID, null, 3));
                }
            } while (cr.moveToNext());
        }

       if(BurstList!=null && BurstList.size()>0)
       {
          rlt = new Media[BurstList.size()];
          for(int i=0; i < BurstList.size(); i++)
          {
              rlt[i]= (Media)BurstList.get(i);
          }
       }

        if(cr!=null)
          cr.close();
        return rlt;
    }


	/**
	 * Applies one change list. Entries that are jpg or png files, plus any MSG_IMG_DELETED entry,
	 * are split into ids to delete and images to extract. Deletions hit the databases at once on
	 * the calling thread; additions are only queued to the handler in batches.
	 */
	final void processChanges(Media[] mediaList )
	{
          if(mediaList==null || mediaList.length<=0)return;
          ArrayList deleted_list = new ArrayList();
          ArrayList add_list = new ArrayList();
          for(Media e:mediaList )
          {
               // getPath must not return null, even for deleted entries, because it is lowercased
               // before the message code is checked.
               String str = e.getPath().toLowerCase();
               if(str.endsWith(".jpg") || str.endsWith(".png") || e.getMessage() == BKMediaService.MSG_IMG_DELETED)
               {
                    if(e.getMessage() == BKMediaService.MSG_IMG_DELETED)
                           deleted_list.add(e.getID());
                    if(e.getMessage() != BKMediaService.MSG_IMG_DELETED)
                           add_list.add(e);
               }
          }


          if(mContext!=null && deleted_list!=null && deleted_list.size()>0)
          {
                  Log.i(LOG_TAG, "Deleted image number:"+deleted_list.size());
                  AFeatureDBHelper aFeatureDBHelper = new AFeatureDBHelper(mContext);
                  FaceDBHelper aFaceDBHelper = new FaceDBHelper(mContext);
                  FaceLinkTableHelper aLinkHelper = new FaceLinkTableHelper(mContext);
                  GeoDBHelper aGeoHelper = new GeoDBHelper(mContext);
                  TabManager tabmgr = new TabManager(mContext);
                  // Joins ids with commas and no trailing comma ([5,9,12] gives 5,9,12), and every
                  // helper call below receives that same string.
                  StringBuilder DB_accessparameter=new StringBuilder("");

                  for(int i = 0; i < deleted_list.size(); i++)
                  {
                      if( i == (deleted_list.size()-1) )
                         DB_accessparameter.append(deleted_list.get(i));
                      else
                         DB_accessparameter.append(deleted_list.get(i) +",");
                  }

                  aFaceDBHelper.DeleteRecordByID(DB_accessparameter.toString());
                  aGeoHelper.DeleteRecordByID(DB_accessparameter.toString());
                  aFeatureDBHelper.DeleteRecordByID(DB_accessparameter.toString());
                  tabmgr.deleteImageTagInfobyIds(DB_accessparameter.toString());

                  // The learner gets the deleted ids before the face-link rows are removed and
                  // reloads its table afterwards; keep this order around DeleteRecordByMediaId.
                  FaceLearner learner = new FaceLearner(mContext, true);
                  learner.Init();
                  learner.prepareToDelete(deleted_list);
                  aLinkHelper.DeleteRecordByMediaId(DB_accessparameter.toString());
                  learner.reloadTable();
                  learner.deleteUserFromAlbum();

                  //unsupported image updated
                  SharedPreferences complexSetting = mContext.getSharedPreferences("UnsupportList", Context.MODE_PRIVATE);
                  // After deletions, the stored unsupported list is shrunk to ids still in the
                  // media store. Ids are read from USID0 to USID(n-1), defaulting to -1, and
                  // checked with one IN query.
                  int unsuppimgsize = complexSetting.getInt("ULSize", 0);
                  if(unsuppimgsize>0)
                  {
	                  ArrayList unsuppimglist = new ArrayList();
	                  for(int i=0;i<unsuppimgsize;i++)
	                  {
	                			long id = complexSetting.getLong("USID"+i, -1);
	                    	unsuppimglist.add(id);
	                  }

	                  StringBuilder unsuppimglist_para = new StringBuilder("");
	                  for(int i = 0; i < unsuppimglist.size(); i++)
	                  {
	                      if( i == (unsuppimglist.size()-1) )
	                          unsuppimglist_para.append(unsuppimglist.get(i));
	                      else
	                          unsuppimglist_para.append(unsuppimglist.get(i) +",");
	                  }

	                  ArrayList  shrinkunsuppimglist = MediaManagerStoreHelper.queryIdList(mContext.getContentResolver()
	      				                                                              	  ,MediaManagerStore.Images.EXTERNAL_CONTENT_URI
	      				                                                                  ,ImageColumns._ID+" IN ("+unsuppimglist_para+")");
	                  // clear plus commit wipes the whole UnsupportList file, and the remaining
	                  // ids are then written back under new consecutive keys.
	                  SharedPreferences.Editor  complexEditor  = complexSetting.edit();
	                  complexEditor.clear();
	                  complexEditor.commit();

	                  int shrinkunsuppsize = shrinkunsuppimglist.size();
	                  complexEditor.putInt("ULSize", shrinkunsuppsize);

	                  for(int i=0;i<shrinkunsuppsize;i++)
	                       complexEditor.putLong("USID"+i, ((Long)shrinkunsuppimglist.get(i)).longValue());
	                  complexEditor.commit();
	                  Log.i(LOG_TAG, "Shrink unsupported image list:"+shrinkunsuppsize);
                  }
          }
          if(add_list!=null && add_list.size()>0 && sServiceHandler!=null)
          {
				// The status becomes EXTRACTING only when at least one image is queued.
				BKMediaService.SetExtractionStatus(BKMediaService.E_EXTRACTION_STATUS.EXTRACTING);
                // The batch count is a ceiling division by 256: 600 images give 599/256+1 = 3
                // batches, and 256 images give 1.
                int nblomb = ((add_list.size()-1)/mBatchJobCount)+1;


					synchronized (tasklocker) {
						// The full count is added under the lock before any batch is posted, so
						// the total is set before the first batch can be handled.
						BKMediaService.sAssignedTask += add_list.size();
					}

                for(int i = 0; i < nblomb; i++)
                {
                    Message msg = null;
					if(sServiceHandler != null)
					{
                    	msg = sServiceHandler.obtainMessage();
                    	msg.what = BKMediaService.sUserDefinedCode;
					}
                    Bundle bundle = new Bundle();
                    if(add_list!=null)
                    {
                        // Full batches hold 256 images and the last one holds the rest: 600 -
                        // 2*256 = 88.
                        int ndd = mBatchJobCount;
                        if(i == (nblomb-1))
                        {
                            ndd = add_list.size() - i*mBatchJobCount;
                        }


                        String[] str = new String[ndd];
                        long ID[]    = new long[ndd];
                        int msg_type[] = new int[ndd];
                        for(int j=0;j<ndd;j++)
                        {
                            str[j] = ((Media)add_list.get(j+i*mBatchJobCount)).getPath();
                            ID[j]  = ((Media)add_list.get(j+i*mBatchJobCount)).getID();
                            msg_type[j]  = ((Media)add_list.get(j+i*mBatchJobCount)).getMessage();
                        }
                        bundle.putStringArray(BKMediaService.BUNDLE_PATH, str);
                        bundle.putLongArray(BKMediaService.BUNDLE_ID, ID);
                        bundle.putIntArray(BKMediaService.BUNDLE_MSG, msg_type);
                    }

					if(BKMediaService.sServiceHandler!=null && msg!=null)
                    {
                    	msg.setData(bundle);
                      	BKMediaService.sServiceHandler.sendMessage(msg);
                    }
                }
            }
		return;
	}
	/**
	 * Extracts one jpg or png synchronously on the caller's thread, setting the status to JOINING
	 * first. Returns true for any jpg or png path, even when no handler exists and nothing was
	 * extracted; other paths or a null entry give false.
	 */
	final boolean processSelectedImage(Media selected, FeatureProvider.E_FEATURE_DB_HANDLE_TYPE type)
	{
        FeatureProvider featureprovider;
        boolean rlt = false;

		if(selected != null)
		{
			final String str = selected.getPath().toLowerCase();
			if(str.endsWith(".jpg") || str.endsWith(".png"))
			{
				if(BKMediaService.sServiceHandler!=null)
				{
				    BKMediaService.SetExtractionStatus(BKMediaService.E_EXTRACTION_STATUS.JOINING);
					long mediaId = selected.getID();
					File selectedfile = new File(selected.getPath());
					featureprovider = new FeatureProvider(mContext, mListPacker, mAfterFaceDetect, type, null);
					featureprovider.ExtractSingleImageFeature(selectedfile, mediaId, type);

				}
				Log.i(LOG_TAG, "Join Media Id: "+selected.getID()+ " Path: "+ selected.getPath()+" type: "+ type);
				rlt = true;
			}
		}
        return rlt;
	}
	/**
	 * Holds the service weakly so the binder does not keep it reachable; getService returns null
	 * once the service has been collected.
	 */
	public static class LocalBinder extends Binder {

        private WeakReference<BKMediaService> mService;

        public LocalBinder(BKMediaService aService) {
            mService = new WeakReference<BKMediaService>(aService);
        }

        public BKMediaService getService() {
            return mService.get();
        }

    }
	/**
	 * Runs on the HandlerThread. Each message first moves INIT or WAITING to SCANNING. For
	 * sUserDefinedCode messages with a bundle and non-empty path and id arrays, it reads the
	 * arrays and builds an ADD_DB FeatureProvider stamped with msg.when, the message's uptime in
	 * ms.
	 */
	private final class ServiceHandler  extends Handler {

		public ServiceHandler(Looper processLooper) {
			super(processLooper);
		}
		@Override
	    public void handleMessage(Message msg)
		{


			if(GetExtractionStatus() == BKMediaService.E_EXTRACTION_STATUS.INIT || GetExtractionStatus() == BKMediaService.E_EXTRACTION_STATUS.WAITING)
				BKMediaService.SetExtractionStatus(BKMediaService.E_EXTRACTION_STATUS.SCANNING);
			Utils.LogDebug(LOG_TAG, "Service handle new added image, assigned task = "+BKMediaService.sAssignedTask+ ", finished task = " +BKMediaService.sFinishedTask);

			Bundle message_bundle = msg.getData();
			String[] str			 = null;
			long[] id 			 = null;
			int[] msg_type  		 = null;
			FeatureProvider featureprovider = null;

			if(msg.what == BKMediaService.sUserDefinedCode && message_bundle!=null)
			{
				str = message_bundle.getStringArray(BKMediaService.BUNDLE_PATH);
				id  = message_bundle.getLongArray(BKMediaService.BUNDLE_ID);
				msg_type = message_bundle.getIntArray(BKMediaService.BUNDLE_MSG);
				int nlen = 0;
				// nlen stays 0 when either array is missing, so no provider is built.
				if(str!=null && id!=null)
					nlen = str.length;
				if(nlen>0)
				{
					featureprovider = new FeatureProvider(mContext, mListPacker, mAfterFaceDetect, FeatureProvider.E_FEATURE_DB_HANDLE_TYPE.ADD_DB, null);
					featureprovider.currentTime = msg.when;
				}
		}

			return;
	}
    }
	private BroadcastReceiver ScreenStatusReceiver = new BroadcastReceiver(){
		// screen on receiver: rescans the images while the service is running
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

       if(Intent.ACTION_SCREEN_ON.equals(action))
       {
           // Scans only if the system's list of running services includes this service.
           if(BKMediaService.isBKServiceRunning(BKMediaService.this))
           {
               Utils.LogDebug(BKMediaService.LOG_TAG, "onReceive: Screen on");

				/* the scan runs in an AsyncTask so the main thread is not blocked */
				ScanAllTask scanTask = BKMediaService.this.new ScanAllTask(true);
				scanTask.execute();
           }
           else
           {
               this.abortBroadcast();
           }

       }
		}
	};

	/**
	 * Runs a full scan on a background thread; the constructor flag only adds a pause in
	 * onPostExecute. doInBackground always returns null.
	 */
	private final class ScanAllTask extends AsyncTask<Void, Void, Media[]> {

		private boolean bNeedWait = false;

		public ScanAllTask(boolean needwait) {

			super();
			bNeedWait = needwait;
		}

		public ScanAllTask() {

			super();
			bNeedWait = false;
		}

		@Override
		protected Media[] doInBackground(Void... params)
		{

            	boolean interrupt_feature_extract = false;
				// Loads the stored time first, so sUpdateT starts from it even when the scan is
				// skipped.
				long Lastupdatetime = settings.getLong("FEATURE_UPDATE_TIME", 0);
				BKMediaService.sUpdateT = Lastupdatetime;

				/*
				 * skip when another scan task is already running
				 */
				if(GetExtractionStatus() != BKMediaService.E_EXTRACTION_STATUS.INIT && GetExtractionStatus() != BKMediaService.E_EXTRACTION_STATUS.WAITING)
				{
					Utils.LogDebug(LOG_TAG,"Another scan all task is ongoing skip this action");
					 interrupt_feature_extract = true;
				}
				// Stamped even for a skipped scan.
				BKMediaService.sLastUpdateT = System.currentTimeMillis();

				if(interrupt_feature_extract == false)
					SetExtractionStatus(BKMediaService.E_EXTRACTION_STATUS.SCANNING);
				
				// Runs even when the scan is skipped, replacing mImageIDList with fresh ids.
				mImageIDList=getImageIDList(MediaManagerStore.Images.EXTERNAL_CONTENT_URI);

				final String[] PROJ = new String[]{ImageColumns._ID, ImageColumns.DATA, ImageColumns.DATE_MODIFIED, "favorite"};
				Cursor cur = null;
            	if(interrupt_feature_extract == false)
            	{
				cur = mContext.getContentResolver().query(MediaManagerStore.Images.EXTERNAL_CONTENT_URI
						, PROJ
						, " ((( favorite IS NULL ) OR( favorite&64>>6=0 ) OR( favorite&64>>6=1 AND favorite&128>>7=1 ))) "
						, null
						, strSortByTimeDesc);
            	}
/*
*				store the modification time of the latest image as the last update time
*/
				if(cur != null)
				{
					if(cur.moveToFirst())
					{
		       	        int date_modified = cur.getColumnIndexOrThrow(ImageColumns.DATE_MODIFIED);

		       	        // DATE_MODIFIED is in seconds, and times 1000 gives ms: 1500000000 becomes
		       	        // 1500000000000. The first row is the newest by datetaken, and its time is
		       	        // stored only if it is larger than the saved one.
		       	        long temp = (cur.getLong(date_modified))*1000;

		       	        if(temp>Lastupdatetime)
		       	        {
		       	        	settings.edit().putLong("FEATURE_UPDATE_TIME", temp).commit();
		       	        	BKMediaService.sUpdateT = temp;
		       	        }
					}
   				cur.close();
				}
   	       	/*End of verify time stamp*/

   	       	if(interrupt_feature_extract == false)
   	       	{
				mScanAllStartT = System.currentTimeMillis(); //starting point of scan
				mFeatureExtractLogger.SetStartLog(mScanAllStartT);


				mFeatureDBIDList = getDBImageIDList();



				// When the feature database is empty, these fields keep their values from an
				// earlier scan, and getAddedImages then treats every image as new.
				if(mFeatureDBIDList!=null)
					deleteMediaList = getDeletedImages(mImageIDList,mFeatureDBIDList) ;
				if(mFeatureDBIDList!=null)
					burstModifyList = getBurstModifyList() ;

					/*create a fresh list then sort and compare with the FeatureDB list */
				cur = getApplicationContext().getContentResolver().query(MediaManagerStore.Images.EXTERNAL_CONTENT_URI
							, PROJ
		       	       		," ((( favorite IS NULL ) OR( favorite&64>>6=0 ) OR( favorite&64>>6=1 AND favorite&128>>7=1 ))) "
		       	       		,null,null);

				if(cur!=null)
				{

					cur.moveToFirst();
					// This local list shadows the addMediaList field, which this scan leaves
					// unchanged.
					Media[] addMediaList = getAddedImages(mImageIDList, mFeatureDBIDList, -1);
	                cur.close();
	                cur = null;
		        	// Deletions go first, so removed ids are gone before additions are queued; the
		        	// flag-16 entries come last and also delete.
		        	processChanges(deleteMediaList) ;
		        	processChanges(addMediaList);
		        	processChanges(burstModifyList);

   	           }
            }
				return null;
		}

		@Override
		protected void onPostExecute(Media[] mlist) {

			// onPostExecute runs on the main thread, so this pause blocks that thread for 600 ms.
			if (bNeedWait) {
				try {
					Thread.sleep(600);
				} catch (Exception e) {
					;
				}
			}
		}
	}

	/**
	 * Compares this class's name with every running service the system reports; a null context
	 * gives false.
	 */
	public static boolean isBKServiceRunning(Context context){
	    if(context!=null){
	        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

	        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	            if (BKMediaService.class.getName().equals(service.service.getClassName()))
	            {
	                return true;
	            }
	        }
	    }

	    return false;
	}
}
