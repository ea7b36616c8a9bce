/*
 * Routes content-provider requests (query, insert, update, delete, bulk insert, batches, file
 * opens) to one of five sub-providers, picked by the first path segment of the uri through
 * SCHEMA_MATCHER, and logs each request's duration and calling process. onCreate builds the
 * sub-providers into the static mProviders array, starts a shared hash-computing thread, registers
 * broadcast receivers and starts observing PP state on the main looper. call() handles named
 * commands: it pauses, resumes and feeds the hash thread, starts or stops a background
 * deduplication task, and answers version, clone, sync and thumbnail requests. Deduplication tasks
 * run on a one-thread executor. Their type and task fields are read and written only through
 * synchronized accessors shared by call() and the running task.
 */
package com.htc.mediamanager.providers.media;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.CancelDedupAlert;
import com.htc.mediamanager.IntentServiceMedia;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.R;
import com.htc.mediamanager.cloud.CloudDBHelper;
import com.htc.mediamanager.cloud.PPContentObserver;
import com.htc.mediamanager.cloud.PPStateHelper;
import com.htc.mediamanager.cloud.SyncCloudDBWorker;
import com.htc.mediamanager.deduplicate.DeDuplicateThread;
import com.htc.mediamanager.providers.cloud.CloudProvider;
import com.htc.mediamanager.providers.location.LocationCacheProvider;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;
import com.htc.mediamanager.providers.tagcollection.TagCollectionProvider;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.IDGenerator;
import com.htc.mediamanager.utils.DumpDBUtils;
import com.htc.mediamanager.utils.NotificationUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MediaManagerProvider extends ContentProvider {
	private static final String MODULE_NAME = "MediaManagerProvider";
	private static final Uri MEDIA_MANAGER_URI = Uri.parse("content://mediamanager");
	private PPContentObserver mPPObserver;
	/**
	 * Shared by every instance and by the static doDeduplicateRequest. It is assigned in onCreate,
	 * so it stays null until a provider instance has been created, and every reader checks for
	 * null.
	 */
	private static DeDuplicateThread<String> mComputeHashThread;
	/**
	 * A pool of one thread, so dedup tasks started by call() run strictly one after another. A new
	 * task waits until a cancelled one has returned from doInBackground.
	 */
	private static final Executor DEDUP_TASK_EXCUTOR = Executors.newFixedThreadPool(1);
	/**
	 * Provider indices whose bulkInsert goes through the default ContentProvider loop instead of
	 * the sub-provider's own bulkInsert. The constructor adds index 1 once per instance, and
	 * contains() gives the same answer however many copies there are.
	 */
	private static ArrayList<Integer> disableBulkInsert = new ArrayList<Integer>();
	/**
	 * Provider indices whose batches use the default ContentProvider applyBatch. Index 0 is listed
	 * here, but checkApplyBatchOption can still send a marked index-0 batch to the sub-provider.
	 */
	private static ArrayList<Integer> disableApplyBatch = new ArrayList<Integer>();
	static {
		disableApplyBatch.add(0);
	}
	/**
	 * Indexed by the values in SCHEMA_MATCHER: 0 media, 1 media collection, 2 tag collection, 3
	 * location cache, 4 cloud. Slots are filled in onCreate and read by every routing method.
	 */
	private static IBaseProvider[] mProviders = new IBaseProvider[5];
	private static final HashMap<String, Integer> SCHEMA_MATCHER;
	
    // Maps the first path segment of a uri to the index of the provider in mProviders
    static {
		SCHEMA_MATCHER = new HashMap<String, Integer>();
		SCHEMA_MATCHER.put("Tag_info_Table", 2);
		SCHEMA_MATCHER.put("Image_tab_Table", 2);
		SCHEMA_MATCHER.put("Neg_Image_tab_Table", 2);
		SCHEMA_MATCHER.put("location_city", 3);
		SCHEMA_MATCHER.put("location_place", 3);
		SCHEMA_MATCHER.put("location_place_group", 3);
		SCHEMA_MATCHER.put("location_map", 3);
		SCHEMA_MATCHER.put("groups", 1);
		SCHEMA_MATCHER.put("albums", 1);
		SCHEMA_MATCHER.put("addresses", 1);
		SCHEMA_MATCHER.put("cloud_tag_info", 1);
		SCHEMA_MATCHER.put("cloud_tag_content", 1);
		SCHEMA_MATCHER.put("media", 0); // the media store's content directory; the SDK no longer names it
		SCHEMA_MATCHER.put("cloud", 4);
	}
	
	/**
	 * One receiver instance is registered twice in onCreate, once for power disconnect and once
	 * for scan-finished broadcasts.
	 */
	private BroadcastReceiver mDynamicMMReceiver = new MMReceiver();
	
	public MediaManagerProvider(){
		disableBulkInsert.add(1);
	}
	
	/**
	 * Queues an image's file path on the hash thread only when the user is PP-logged-in, the
	 * thread exists, MEDIA_TYPE is image, DATA is non-empty and deduplicate_hash1 is absent; in
	 * every other case it only logs why. Example: values with an image media type, _data "/x.jpg"
	 * and no hash1 lead to addtoQueue("/x.jpg", false) and a return before the log.
	 */
	static void doDeduplicateRequest(final Context context, ContentValues values) {
		Integer type = null;
		String path = null;
		boolean bIsSupport = PPStateHelper.getInstance().isPPLogin(context, false);
		if (bIsSupport) {
			if (mComputeHashThread != null && values != null) {
				type = values.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE);
				if (type != null && type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {	// Photo
					path = values.getAsString(MediaStore.Files.FileColumns.DATA);
					// A row that already carries deduplicate_hash1 is not queued here.
					if (path != null && !TextUtils.isEmpty(path) && values.getAsLong("deduplicate_hash1") == null){
						mComputeHashThread.addtoQueue(path, false);
						return;
					}
				}
			} else {
				Log.w(MODULE_NAME, "[doDeduplicateRequest] mComputeHashThread:" + mComputeHashThread + " , cv:" + values);
			}
		}
		Log.d(MODULE_NAME, String.format("[doDeduplicateRequest] Not add addtoQueue, type:%d, data:%s, isPPLogin:%b", type, path, bIsSupport));
	}

	/**
	 * Logs the tag, the elapsed milliseconds since bfTime and the message. Example: a bfTime 12 ms
	 * in the past gives "[query][12] uri=...".
	 */
	private void printMediaProviderLog(String preTag, String message, long bfTime) {
        long spendTime = System.currentTimeMillis() - bfTime; 
        LOG.D(MODULE_NAME, preTag+"[" + spendTime + "]" + message);
	}
	
	public String GetProviderCaller(Context ctx){
        // Matches the binder caller's pid against the running app processes to name the caller,
        // and falls back to "<unknown caller>" with the pid. Outside a binder call the pid is this
        // process's own.
        int pid = Binder.getCallingPid();

        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        
		List<ActivityManager.RunningAppProcessInfo> lstAppInfo = am.getRunningAppProcesses();
		// The platform returns null when it lists no process.
		if (lstAppInfo == null) {
			return "<unknown caller>, PID:"+pid;
		}
		Iterator<ActivityManager.RunningAppProcessInfo> iterAI = lstAppInfo.iterator();
		ActivityManager.RunningAppProcessInfo ai;
		
		while(iterAI.hasNext()){
			ai = iterAI.next();
			if(ai.pid == pid){
				return ai.processName + ", PID:"+pid;
			}
		}	
		return "<unknown caller>, PID:"+pid;		
	}

	@Override
	public boolean onCreate() {
		LOG.D(MODULE_NAME, "[onCreate]+ ");
		final Context context = getContext();
		IDGenerator.setAndroidId(context);
		// Each sub-provider gets onCreate(context) before it is stored, so no slot holds a
		// half-built provider.
		MediaManagerProviderImpl mMediaManagerProvider = new MediaManagerProviderImpl(this);
		mMediaManagerProvider.onCreate(context);
		mProviders[0] = mMediaManagerProvider;
		
		MediaCollectionProvider mMediaCollectionProvider = new MediaCollectionProvider(this);
		mMediaCollectionProvider.onCreate(context);
		mProviders[1] = mMediaCollectionProvider;
		
		TagCollectionProvider mTagProvider = new TagCollectionProvider();
		mTagProvider.onCreate(context);
		mProviders[2] = mTagProvider;
		
        IBaseProvider locationCacheProvider = new LocationCacheProvider(this);
        locationCacheProvider.onCreate(context);
        mProviders[3] = locationCacheProvider;
        
        IBaseProvider cloudProvider = new CloudProvider(this);
        cloudProvider.onCreate(context);
        mProviders[4] = cloudProvider;

		// A new hash thread replaces the static one each time a provider instance is created;
		// doDeduplicateRequest, call() and the dedup task all read this field.
		mComputeHashThread = new DeDuplicateThread<String>(context);
		mComputeHashThread.start();
		
		// A provider is created on the main thread, whose looper runs this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mPPObserver = new PPContentObserver(context);
				mPPObserver.startObserve();
			}
		});
		
		// Registration failures are printed and onCreate goes on. The scan-finished filter matches
		// only broadcasts with a file-scheme data uri, and only from senders holding the given
		// permission.
		try {
			IntentFilter powerConnectFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
			IntentFilter mmpScannedFilter = new IntentFilter("com.htc.intent.action.MMP_SCAN_FINISHED");
			mmpScannedFilter.addDataScheme("file");
			context.registerReceiver(mDynamicMMReceiver, powerConnectFilter);
			context.registerReceiver(mDynamicMMReceiver, mmpScannedFilter, "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM", null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			// Queries PP login state off the calling thread; the result is only logged here.
			new Thread() {
				@Override
				public void run() {
					boolean isPPLogin = PPStateHelper.getInstance().isPPLogin(getContext(), true);
					LOG.I(MODULE_NAME, "[onCreate] query PP state in background: isPPlogin = "+isPPLogin);
				}
			}.start();
		} catch (Exception e) {
			LOG.W(MODULE_NAME, "[onCreate] exception throwed when start a thread to query PP state = "+e.getMessage());
			e.printStackTrace();
		}
		
		LOG.D(MODULE_NAME, "[onCreate]-");
		return false;
	}
		
	/**
	 * Finds local images lacking deduplicate_hash1 and feeds their paths to the hash thread while
	 * keeping its queue below ten. The dedup type read at the start shapes the run: a charging run
	 * first waits for 90% battery, a user run shows toasts and notifications and starts
	 * MMPService, and an app or untyped run is limited to 200 rows.
	 */
	class FillMissedDeDuplicateTask extends AsyncTask<Void, Integer, Void> {
		
		private final int TOAST_MESSAGE_USER_NODUP = 0x00;
		private final int TOAST_MESSAGE_USER_DEDUP_START = 0x01;
		private final int TOAST_MESSAGE_USER_NODUP_WAIT_CLOUD_SYNC = 0x02;
		/**
		 * True only while a charging run sleeps for the battery to reach 90%. call() reads it to
		 * decide whether an app request may cancel a charging run.
		 */
		private boolean bWaitingFor90 = false;
		
		public boolean isWaitingFor90() {
			return bWaitingFor90;
		}
		
		@Override
		protected void onProgressUpdate(Integer... nResult) {
			try {
				Toast toast = null;
				switch (nResult[0]) {
				case TOAST_MESSAGE_USER_NODUP:
					toast = Toast.makeText(getContext(), R.string.mediamanager_dedup_toast_description_noduplicates, Toast.LENGTH_SHORT);
					break;
				case TOAST_MESSAGE_USER_DEDUP_START:
					toast = Toast.makeText(getContext(), R.string.mediamanager_dedup_toast_description_dedupstart, Toast.LENGTH_SHORT);
					break;
				case TOAST_MESSAGE_USER_NODUP_WAIT_CLOUD_SYNC:
					toast = Toast.makeText(getContext(), R.string.mediamanager_dedup_toast_description_wait_cloud_synchronization, Toast.LENGTH_SHORT);
					break;
				}
				if (toast != null)
					toast.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			int nIconId;
			Intent MMPIntent =  new Intent(getContext(), MMPService.class);
			MMPIntent.setAction("com.htc.mediamanager.MMPMonitorService");
			// A null type only logs an error and ends the run without touching the type or task
			// fields.
			String dedupType = getDedupType();
			if(dedupType == null){
				LOG.E(MODULE_NAME, "[FillMissedDeDuplicateTask] type is null");
			}else{
				LOG.D(MODULE_NAME, "[FillMissedDeDuplicateTask] type: " + dedupType + " +");

				nIconId = R.drawable.stat_notify_cloud_gallery;
				
				try {
					// Larger values mean lower priority on Android, so 11 sits just below
					// THREAD_PRIORITY_BACKGROUND (10). A failure to set it is ignored.
					android.os.Process.setThreadPriority(11);
				} catch (Exception e) {
					;
				}
				
				Context context = getContext();
				if (dedupType.equals("MMP_CALL_COMMAND_PARAM_DEDUP_CHARGING")) {
					// At 90% or more the loop breaks at once. Example: at 85% the flag is set and
					// the thread sleeps 60 s. cancel(true) interrupts that sleep, the exception is
					// logged, isCancelled() is true, and the run returns null without clearing the
					// type or task fields.
					do {
						float battery = getBatteryLevel(context);
						if(!(battery < 90)) {
							break;
						} else {
							bWaitingFor90 = true;
						}
						// Wait a minute before checking the battery level again.
						try {
							LOG.D(MODULE_NAME, "[FillMissedDeDuplicateTask] waiting for 90% batt");
							Thread.sleep(60 * 1000);
						} catch (Exception e) {
							LOG.D(MODULE_NAME, "[FillMissedDeDuplicateTask] Exception when waiting for 90% batt");
						}
						if (isCancelled()) {
							LOG.D(MODULE_NAME, "[FillMissedDeDuplicateTask] cancelled when waiting for 90% batt");
							return null;
						}
						
					} while (true);
				}
				bWaitingFor90 = false;
				
				Cursor cursor = null;

				// A local copy keeps the loop on one thread even if a later onCreate replaces the
				// static field.
				DeDuplicateThread<String> computeHashThread = mComputeHashThread;
				
				if (computeHashThread != null) {
					try {
						cursor = queryMissed(context);
						
						String title = context.getResources().getString(R.string.mediamanager_dedup_notification_title);
						String msg = context.getResources().getString(R.string.mediamanager_dedup_notification_description_doing);
						String msg1 = context.getResources().getString(R.string.mediamanager_dedup_notification_description_finished);
						String msg2 = context.getResources().getString(R.string.mediamanager_dedup_toast_description_wait_cloud_synchronization);
						// A non-empty result queues paths. A null or empty result only gives user
						// runs a toast.
						if (cursor != null && cursor.getCount() > 0) {
							int cursorCount = cursor.getCount();
							int nAdd = 0;
							boolean isComplete = false;
				
							NotificationUtils notifyUtil = NotificationUtils.getManager(context);
							Intent cancelIntent = new Intent();
							cancelIntent.setClass(context, CancelDedupAlert.class);
							cancelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Only user-started runs show a start toast, a progress notification
							// whose action opens CancelDedupAlert, and start MMPService.
							if(dedupType.equals("MMP_CALL_COMMAND_PARAM_DEDUP_BY_USER")){
								publishProgress(TOAST_MESSAGE_USER_DEDUP_START);
								notifyUtil.displayProgressNotification (828077, 
														   	title, msg, title, 
														   	nIconId, cancelIntent);
								context.startService(MMPIntent);
							}

							LOG.D(MODULE_NAME, "[FillMissedDeDuplicateTask] query cursor count: " + cursorCount);
							try {
								cursor.moveToFirst();
								while(!cursor.isAfterLast())
								{
									// Throttle: while the queue holds fewer than 10 items one path
									// is queued per pass. Otherwise the cursor steps back a row
									// and sleeps 500 ms, so the next moveToNext lands on the same
									// row again. Example: at row 0 with a full queue,
									// moveToPrevious goes before the first row and moveToNext
									// returns to row 0.
									if (computeHashThread.getQueueSize() < 10)
									{
										computeHashThread.addtoQueue(cursor.getString(0), false);
										nAdd++;
										// isComplete becomes true only once every row has been
										// queued. An early cancel or exception leaves it false, so
										// no completion notification is shown.
										if (nAdd == cursorCount) {
											isComplete = true;
										}
										// Example: 3 of 12 rows queued gives 25.0, sent to the
										// notification as 25.
										float progress = (nAdd/(float)cursorCount)*100;
										if(dedupType.equals("MMP_CALL_COMMAND_PARAM_DEDUP_BY_USER")){
											notifyUtil.sendProgressNotification (828077, (int)progress);
										}
										LOG.D(MODULE_NAME, "[FillMissedDeDuplicateTask] progress: " + nAdd + "/" + cursorCount);
									}
									else
									{
										// Queue is full: stay on this row and retry later
										cursor.moveToPrevious();
										// When cancel(true) interrupts this sleep, it throws into
										// the catch below, which ends the loop.
										Thread.sleep(500);
									}
									if(isCancelled())
									{
										LOG.D(MODULE_NAME, "[FillMissedDeDuplicateTask] cancelled while deduping");
										break;
									}
									else
									{
										cursor.moveToNext();
									}
								}
							} catch (Exception e) {
								LOG.D(MODULE_NAME, "[FillMissedDeDuplicateTask] Exception when deduping");
								e.printStackTrace();
							}
							finally {
								MMPUtils.close(cursor);
								
								// The progress notification is removed whatever the outcome. For a
								// finished user run, a one-shot notification with the same id
								// replaces it and opens the gallery with key_mm_dedup_complete
								// set.
								notifyUtil.sendCancelNotification(828077);

								if (isComplete && dedupType.equals("MMP_CALL_COMMAND_PARAM_DEDUP_BY_USER")) {
									Intent pendingintent = new Intent();
									pendingintent.setAction("com.htc.album.action.VIEW_GALLERY");
									pendingintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									pendingintent.putExtra("key_mm_dedup_complete", true);
									
									// When the cloud DB has any row with a non-null hash1, the
									// message asks the user to wait for cloud sync; otherwise it
									// reports the run as finished.
									if (CloudDBHelper.queryNotNullHash1InCloudDB(getContext()) > 0) {
										notifyUtil.oneShotNotification(828077, 
																 title, title, msg2, 
																 nIconId, pendingintent);
									} else {
										notifyUtil.oneShotNotification(828077, 
												 title, title, msg1, 
												 nIconId, pendingintent);
									}
									context.stopService(MMPIntent);
								}
							}
						}
						else if(dedupType.equals("MMP_CALL_COMMAND_PARAM_DEDUP_BY_USER"))
						{
							if(cursor == null || cursor.getCount() == 0) {
								LOG.D(MODULE_NAME, "[FillMissedDeDuplicateTask] No local duplicates to hide");
								// The toast follows the same cloud-hash rule as the final
								// notification: wait for cloud sync when cloud rows hold hashes,
								// otherwise report no duplicates.
								if (CloudDBHelper.queryNotNullHash1InCloudDB(getContext()) > 0) {
									publishProgress(TOAST_MESSAGE_USER_NODUP_WAIT_CLOUD_SYNC);
								} else {
									publishProgress(TOAST_MESSAGE_USER_NODUP);
								}
							}else{
								NotificationUtils notifyUtil = NotificationUtils.getManager(context);
								if (CloudDBHelper.queryNotNullHash1InCloudDB(getContext()) > 0) {
									notifyUtil.oneShotNotification(828077, 
											 title, title, msg2, 
											 nIconId, new Intent());
								} else {
									notifyUtil.oneShotNotification(828077, 
											 title, title, msg1, 
											 nIconId, new Intent());
								}
							}
						}
					} catch (Exception e) {
						LOG.E(MODULE_NAME, "[FillMissedDeDuplicateTask] Fail by: " + e, e);
					} finally {
						MMPUtils.close(cursor);
					}
				}
				
				// A cancelled run leaves the fields alone, because cancelDedup has already cleared
				// them and call() may have stored a newer task. Clearing only after a normal
				// finish keeps that newer task's state.
				if (!isCancelled())
				{
					setDedupType(null);
					setDedupTask(null);
				}
				
				LOG.D(MODULE_NAME, "[FillMissedDeDuplicateTask] -");
			}
			return null;
		}
	
		private float getBatteryLevel(Context context) {
			// Reads the sticky battery broadcast without registering a receiver and returns level
			// / scale * 100. Example: 45 / 50 gives 90.0. With both extras missing, -1 / -1 gives
			// 100.0, which ends the charging wait.
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryIntent = context.registerReceiver(null, ifilter);
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			float percentage = level / (float) scale * 100;
			LOG.D(MODULE_NAME, "Battery: " + percentage + "%");
			return percentage;
		}
		
		private Cursor queryMissed(Context context) {
			final Uri URI = Uri.parse(MEDIA_MANAGER_URI + "/"
					+ MediaStore.Files.getContentUri("external").toString().replace("content://", "")
					);
			final String[] PROJECT = new String[] {MediaStore.Files.FileColumns.DATA};
			// Selects DATA of non-DRM image rows with no hash1 that pass the local show filter,
			// newest first. For app-started or untyped runs, LIMIT 200 is added through the sort
			// string.
			final String SELECT = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
								+ " AND deduplicate_hash1 is NULL"
								+ " AND "+MPSQLDescriptions.getDefaultShowFilter_Local(context)+" AND (IFNULL(is_drm,0)=0)";
			String sort = "datetaken DESC";
			String dedupType = getDedupType();
			if (dedupType == null || dedupType.equals("MMP_CALL_COMMAND_PARAM_DEDUP_BY_APP")) {
				sort += " LIMIT 200";
			}
			return context.getContentResolver().query(URI, PROJECT, SELECT, null, sort);
		}
	}
	
	/**
	 * The type of the current dedup task, null when none runs. It is read and written only through
	 * the synchronized accessors below, which share the provider's monitor with call().
	 */
	private String mFillMissedDudupTaskType = null;
	private FillMissedDeDuplicateTask mFillMissedDedupTask = null;
	
	/**
	 * These accessors lock the same monitor as call(), so a task calling them waits while a
	 * command is being handled.
	 */
	synchronized void setDedupType(String type) {
		mFillMissedDudupTaskType = type;
	}
	
	synchronized String getDedupType() {
		return mFillMissedDudupTaskType;
	}
	
	synchronized void setDedupTask(FillMissedDeDuplicateTask task) {
		mFillMissedDedupTask = task;
	}
	
	synchronized FillMissedDeDuplicateTask getDedupTask() {
		return mFillMissedDedupTask;
	}
	
	@Override
	public synchronized Bundle call(String method, String arg, Bundle extras) {
		Bundle result = null;
		LOG.I(MODULE_NAME, "[call] method = "+method);
		LOG.I(MODULE_NAME, "[call] arg = "+arg);
		if (TextUtils.isEmpty(method)) {
			
		} else if (method.equals("MMP_CALL_COMMAND_GET_VERSION")) {
			result = new Bundle();
			result.putFloat("MMP_CALL_COMMAND_GET_VERSION", 1.6F);
		} else if (method.equals("MMP_CALL_COMMAND_PAUSE_HASH_COMPUTING")) {
			if (mComputeHashThread != null) {
				mComputeHashThread.freeze();
			}
		} else if (method.equals("MMP_CALL_COMMAND_RESUME_HASH_COMPUTING")) {
			if (mComputeHashThread != null) {
				mComputeHashThread.unfreeze();
			}
		} else if (method.equals("MMP_CALL_COMMAND_COMPUTE_HASH")) {
			if (extras != null) {
				// Paths are queued only when the hash thread exists and the user is PP-logged-in;
				// otherwise the items are dropped without a log.
				if (mComputeHashThread != null && PPStateHelper.getInstance().isPPLogin(getContext(), true)) {
					ArrayList<String> al = extras.getStringArrayList("key_arraylist_compute_hash_items");
					if (al != null && al.size() > 0) {
						for (String item : al) {
							LOG.D(MODULE_NAME, "[call] target is : " + item);
							mComputeHashThread.addtoQueue(item, false);
						}
					}
				}
			}
		} else if (method.equals("MMP_CALL_COMMAND_START_MISSED_DEDUP")) {
			if (!PPStateHelper.getInstance().isPPLogin(getContext(), true)) {
				LOG.D(MODULE_NAME, "[call] pp is not login, skip this operation");
			}else if(arg !=null){
				// With a run already going: a user run is never replaced; a charging run gives way
				// to a user request, or to an app request while it still waits for battery, and
				// otherwise the request is ignored; an app run is always cancelled and replaced.
				// With no current type, the request starts at once.
				String dedupType = getDedupType();
				FillMissedDeDuplicateTask dedupTask = getDedupTask();
				if(dedupType !=null) {
					if (dedupType.equals("MMP_CALL_COMMAND_PARAM_DEDUP_BY_USER")) {
						return result;
					}else if(dedupType.equals("MMP_CALL_COMMAND_PARAM_DEDUP_CHARGING")){
						if (arg.equals("MMP_CALL_COMMAND_PARAM_DEDUP_BY_USER")) {
							cancelDedup();
						}else if(arg.equals("MMP_CALL_COMMAND_PARAM_DEDUP_BY_APP") && dedupTask.isWaitingFor90()){
							cancelDedup();
						}else return result;
					}else if(dedupType.equals("MMP_CALL_COMMAND_PARAM_DEDUP_BY_APP")){
						cancelDedup();
					}
				}
				// The new type is stored before the task is submitted. Because call() still holds
				// the monitor, the task's first getDedupType waits and then sees this value.
				setDedupType(arg);
				setDedupTask(new FillMissedDeDuplicateTask());
				getDedupTask().executeOnExecutor(DEDUP_TASK_EXCUTOR);	
			}
		} else if(method.equals("MMP_CALL_COMMAND_STOP_MISSED_DEDUP")) {
			LOG.D(MODULE_NAME, "[call] MMP_CALL_COMMAND_STOP_MISSED_DEDUP");
			String dedupType = getDedupType();
			// A charging stop request cancels only a run that is not user-started. Any other
			// argument, including null, cancels whatever runs.
			if(arg != null && arg.equals("MMP_CALL_COMMAND_PARAM_DEDUP_CHARGING")){
				if(dedupType!=null && !dedupType.equals("MMP_CALL_COMMAND_PARAM_DEDUP_BY_USER"))
					cancelDedup();
			}else 
				cancelDedup();
		} else if (method.equals("MMP_CALL_COMMAND_GET_MMPDB_VERSION")) {
			result = new Bundle();
			result.putInt("MMP_CALL_COMMAND_GET_MMPDB_VERSION", MediaManagerProviderImpl.getDatabaseVersion(getContext()));
		} else if (method.equals("debug_dumpdb")) {
			DumpDBUtils.dumpDBToSdcard(getContext());
		} else if (method.equals("MMP_CALL_COMMAND_FORCE_SYNC_CLOUD_DB")) {
			LOG.D(MODULE_NAME, "[call] MMP_CALL_COMMAND_FORCE_SYNC_CLOUD_DB");
			SyncCloudDBWorker.getInstance().triggerForceSyncCloudDB(getContext());
		} else if (method.equals("com.htc.providers.mediamanager.Intent.ACTION_CLEARSOURCES")) {
			Intent clearSource = new Intent(getContext(), IntentServiceMedia.class);
			clearSource.setAction("com.htc.providers.mediamanager.Intent.ACTION_CLEARSOURCES");
			if (extras != null) {
				clearSource.putExtras(extras);
			}
			getContext().startService(clearSource);
		} else if (method.equals("MMP_CALL_COMMAND_CLONE_SOURCES")) {
			if (extras != null) {
				Uri sourceUri = extras.getParcelable("MMP_CALL_COMMAND_CLONE_SOURCES_SOURCE_URI");
				ArrayList<Uri> targetUri = extras.getParcelableArrayList("MMP_CALL_COMMAND_CLONE_SOURCES_DESTINATION_URI");
				// With non-null extras a Bundle is always returned, and an exception during
				// cloning is reported as a false result.
				result = new Bundle();
				try {
					boolean bResult = MMPCloneSourceUtils.MMPCloneSources(getContext(), sourceUri, targetUri, extras);
					result.putBoolean("MMP_CALL_COMMAND_GET_CLONE_SOURCES_RESULT", bResult);
				} catch (Exception e) {
					result.putBoolean("MMP_CALL_COMMAND_GET_CLONE_SOURCES_RESULT", false);
					e.printStackTrace();
				}
			}
		} else if(method.equals("MMP_CALL_COMMAND_RETRIEVE_THUMBNAIL_PATH")) {
			if (extras != null) {
				// Unparcelling the MediaObject list from the bundle needs a class loader that
				// knows MediaObject.
				extras.setClassLoader(MediaObject.class.getClassLoader());
				int desirdWidth = extras.getInt("MMP_KEY_INT_DESIRE_THUMBNAIL_WIDTH", 0);
				int desirdHeight = extras.getInt("MMP_KEY_INT_DESIRE_THUMBNAIL_HEIGHT", 0);
				LOG.D(MODULE_NAME, "[call] desired W/H is ("+desirdWidth+", "+desirdHeight+")");
				// Example: 320 x 240 gives 76800. A missing or zero dimension makes this 0 and
				// skips the command, so the result stays null.
				int desiredResolution = desirdWidth * desirdHeight;
				if (desiredResolution > 0) {
					ArrayList<MediaObject> moList = extras.getParcelableArrayList("MMP_CALL_COMMAND_RETRIEVE_THUMBNAIL_PATH");
					if ((moList != null) && (moList.size() > 0)) {
						ArrayList<Uri> uriList = new ArrayList<Uri>(moList.size());
						for (int i = 0; i < moList.size(); i++) {
							MediaObject mo = moList.get(i);
							// A null object keeps a null slot, so each output uri sits at the same
							// index as its input object.
							if (mo != null) {
								Uri uri = CloudDBHelper.ThumbnailHandle.getThumbnailPathBySpecificResolution(mo.getThumbnailList(), desiredResolution, mo.getDocId());
								uriList.add(uri);
							}else {
								LOG.W(MODULE_NAME, "[call] index ("+i+") of moList is null");
								uriList.add(null);
							}
							LOG.D(MODULE_NAME, "[call] finished: size of input moList = "+moList.size()+", size of output uriList = "+uriList.size());
						}
						if (uriList.size() > 0) {
							result = new Bundle();
							result.putParcelableArrayList("MMP_CALL_COMMAND_RETRIEVE_THUMBNAIL_PATH", uriList);
						}
					}else {
						LOG.W(MODULE_NAME, "[call] can't get ArrayList<MediaObject> from extras bundle, skip this operation.");
					}
				}
			}else {
				LOG.W(MODULE_NAME, "[call] input extras is null, skip this operation.");
			}
		} else {
			LOG.I(MODULE_NAME, "[call] nuknow command = "+method);
		}
		return result;
	}
	
	private void cancelDedup(){
		// With a task, cancel(true) interrupts it and both fields are cleared. Without one, only
		// the notification with the shared dedup id is removed.
		FillMissedDeDuplicateTask dedupTask = getDedupTask();
		if(dedupTask != null){
			dedupTask.cancel(true);
			setDedupTask(null);
			setDedupType(null);
		}else{
			try{
				NotificationUtils.getManager(getContext()).cancelNotification(828077);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues initialValues){
		// Same pattern in every routing method: resolve the index, throw IllegalStateException for
		// an unknown first segment or an empty slot, delegate, and log the time in finally even
		// when an exception escapes.
		Uri insResult;
		String debugString = "";
		long bfTime = System.currentTimeMillis();
		try{
			debugString = " uri="+uri+", initValues="+initialValues+", caller:"+GetProviderCaller(getContext());
	  		int match = getProviderIndexForUri(uri);
	  		if(match < 0 || mProviders[match] == null){
	  			throw new IllegalStateException("MediaManagerProvider::insert - Unknown URL: " + uri.toString());
	  		}
	  		insResult = mProviders[match].insert(uri, initialValues);
		}finally{
			printMediaProviderLog("[insert]", debugString, bfTime);		
		}
  		return insResult;
	}
	
    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selection,
            String[] selectionArgs, String sort) {
		// When a cursor comes back, its row count is put in front of the log text.
		Cursor cursor = null;
		String debugString = "";
		long bfTime = System.currentTimeMillis();
		try{
			debugString = " uri="+uri+", selection="+selection+", caller:"+GetProviderCaller(getContext());
			int match = getProviderIndexForUri(uri);
			if(match < 0 || mProviders[match] == null){
				throw new IllegalStateException("MediaManagerProvider::query - Unknown URL: " + uri.toString());
			}
			cursor = mProviders[match].query(uri, projectionIn, selection, selectionArgs, sort);
			if(cursor != null){
				debugString = "#"+cursor.getCount()+"#"+debugString;
			}
		}finally{
			printMediaProviderLog("[query]", debugString, bfTime);		
		}
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String userWhere,
            String[] whereArgs) {
        int count = 0;
		String debugString = "";
		long bfTime = System.currentTimeMillis();
		try{
			// whereArgs are joined with a trailing comma each, e.g. {"a","b"} gives "a,b,".
			if( whereArgs == null ){
				debugString = " uri="+uri+", userWhere="+userWhere+", initValues="+initialValues+", caller:"+GetProviderCaller(getContext());			
			}else{
				String strWhereArgs = "";
				for(String item : whereArgs){
					strWhereArgs+=item+",";
				}
				debugString = " uri="+uri+", userWhere="+userWhere+", whereArgs="+strWhereArgs+" initValues="+initialValues+", caller:"+GetProviderCaller(getContext());			
			}	
			int match = getProviderIndexForUri(uri);
			if(match < 0 || mProviders[match] == null){
				throw new IllegalStateException("MediaManagerProvider::update - Unknown URL: " + uri.toString());
			}
			count = mProviders[match].update(uri, initialValues, userWhere, whereArgs);
			debugString = "#"+count+"#"+debugString;
		}finally{
			printMediaProviderLog("[update]", debugString, bfTime);		
		}
        return count;
    }

    @Override
    public int delete(Uri uri, String userWhere, String[] whereArgs) {
        int count = 0;
		String debugString = "";
		long bfTime = System.currentTimeMillis();
		try{
	        // Unlike update, the log text is built only after the delete, so a failing delete logs
	        // an empty message.
	        int match = getProviderIndexForUri(uri);
      		if(match < 0 || mProviders[match] == null){
      			throw new IllegalStateException("MediaManagerProvider::delete - Unknown URL: " + uri.toString());
      		}
			count = mProviders[match].delete(uri, userWhere, whereArgs);
			if( whereArgs == null ){
				debugString = " uri="+uri+", userWhere="+userWhere + ", match:"+match + ", caller:"+GetProviderCaller(getContext());					
			}else{
				String strWhereArgs = "";
				for(String item : whereArgs){
					strWhereArgs+=item+",";
				}
				debugString = " uri="+uri+", userWhere="+userWhere+", whereArgs="+strWhereArgs + " match:"+match+ ", caller:"+GetProviderCaller(getContext());					
			}	
			debugString = "#"+count+"#"+debugString;
		}finally{
			printMediaProviderLog("[delete]", debugString, bfTime);		
		}
        return count;
    }
	
	@Override
    public int bulkInsert(Uri uri, ContentValues[] values){
		int count = 0;
		String debugString = "";
		long bfTime = System.currentTimeMillis();
		try{
	        int match = getProviderIndexForUri(uri);
	        if(match < 0 || mProviders[match] == null){
	  			throw new IllegalStateException("MediaManagerProvider::bulkInsert - Unknown URL: " + uri.toString());
	  		}
	        // The default bulkInsert calls insert() once per value, so each row comes back through
	        // this class's insert and its routing and logging.
	        if(disableBulkInsert.contains(match)){
	        	LOG.D(MODULE_NAME, "Do BulkInsert");
	        	count = super.bulkInsert(uri, values);
	        }else{
	        	count = mProviders[match].bulkInsert(uri, values);
	        }
			debugString = " uri="+uri+", caller:"+GetProviderCaller(getContext());
			debugString = "#"+count+"#"+debugString;
		}finally{
			printMediaProviderLog("[BulkInsert]", debugString, bfTime);		
		}
		return count;
	}

	private boolean CheckOperationsUri(ArrayList<ContentProviderOperation> operations, int index)
		throws OperationApplicationException {

		for (int i = 0; i < operations.size(); i++) {
			Uri temp = operations.get(i).getUri();
			int tmpIdx = getProviderIndexForUri(temp);
			if(tmpIdx != index) return false;
		}
		return true; 
	}

	private boolean checkApplyBatchOption(ArrayList<ContentProviderOperation> operations, int match){
		// Only media batches qualify, and only the first operation's uri is checked for that query
		// parameter holding the exact value "true".
		if(match != 0) return false;
		if(operations == null || operations.size() == 0) return false;
		return ("true".equals(operations.get(0).getUri().getQueryParameter("\u200bkey")));
	}
	/**
	 * Runs the default ContentProvider batch implementation.
	 * 
	 * @param operations
	 * @return
	 * @throws OperationApplicationException
	 */
	public ContentProviderResult[] applyBatchHelper(ArrayList<ContentProviderOperation> operations)throws OperationApplicationException{
		// The default implementation applies each operation through this provider's insert, update
		// or delete, so each one is routed on its own.
		return super.applyBatch(operations);
	}
	@Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)throws OperationApplicationException{
		ContentProviderResult[] result = null;
		String debugString = "";
		long bfTime = System.currentTimeMillis();
		Uri uri = operations.get(0).getUri();
		int match = getProviderIndexForUri(uri);
		boolean opsUrlSameType = CheckOperationsUri(operations, match); 
		if(!opsUrlSameType) return null;

		try{
			if(match < 0 || mProviders[match] == null){
				throw new IllegalStateException("MediaManagerProvider::applyBatch - Unknown URL: " + uri.toString());
			}
			if(checkApplyBatchOption(operations, match)){
				result = mProviders[match].applyBatch(operations);
			}else if (disableApplyBatch.contains(match)){
				LOG.D(MODULE_NAME, "Do ApplyBatch");
				result = super.applyBatch(operations);
			}else{
				result = mProviders[match].applyBatch(operations);
			}
			debugString = " uri="+uri+", caller:"+GetProviderCaller(getContext());
			if(result != null){
				debugString = "#"+result.length+"#"+debugString;
			}
		}finally{
			printMediaProviderLog("[applyBatch]", debugString, bfTime);		
		}
		
		return result;
	}
	
	@Override
    public ParcelFileDescriptor openFile (Uri uri, String mode) throws FileNotFoundException{
    	ParcelFileDescriptor pfd = null;
		String debugString = "";
		long bfTime = System.currentTimeMillis();
		try{
	    	debugString = " uri="+uri+", mode="+mode + ", caller:"+GetProviderCaller(getContext());
			int match = getProviderIndexForUri(uri);
			if(match != 0 || mProviders[match] == null){
				throw new IllegalStateException("MediaManagerProvider::applyBatch - Unknown URL: " + uri.toString());
			}
			pfd = mProviders[match].openFile(uri, mode);
			if(pfd != null){
				debugString = debugString+"("+pfd.getFileDescriptor()+")";
			}
		}finally{
			printMediaProviderLog("[openFile]", debugString, bfTime);		
		}
		return pfd;	
	}
	
	@Override
    public String getType(Uri uri) {
		// Uris that are not media uris get an empty string, not null.
		String result = "";
		if (getProviderIndexForUri(uri) == 0) {
			// A media item's type is the mime type its row holds.
			result = ((MediaManagerProviderImpl) mProviders[0]).getType(uri);
		}
		return result;
	}

	private int getProviderIndexForUri(Uri uri) {
		List<String> pathSegments = uri.getPathSegments();
		Integer ret = SCHEMA_MATCHER.get(pathSegments.get(0));
		return ret==null?-1:ret;
	}
}
