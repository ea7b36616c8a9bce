/*
 * Handles a notification tap. It looks up the intent's task id in the "taskId" string set of the
 * default shared preferences. If the id is there, it broadcasts the id so the running editor can
 * come to the front. If not, it launches the full-screen activity with extras copied from the
 * incoming intent plus the current collection data. Each command ends with stopSelf, and the
 * service is not restarted by the system.
 */
package com.htc.zeroediting.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.htc.videohighlight.mediacollection.VideoHighlightCollection;
import com.htc.videohighlights.fragment.FragmentInput;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class IntentDispatcher extends Service {
	public static final String TAG = "NotificationService";
	
	/**
	 * The key is spelled "takId", and the outgoing broadcast uses the same spelling, so senders
	 * and receivers must match it exactly.
	 */
	private static final String KEY_TASK_ID = "takId";
	
    protected static final Logger LOG = Logger.getLogger(IntentDispatcher.class.getName());
    
	public IntentDispatcher() {
		super();
	}
	
	public void onCreate() {
	    super.onCreate();
	}

	/**
	 * Only logs the caller name from the bundle's "name" extra; it does nothing else.
	 */
	public void onStart(int startId, Bundle extra) {
		if(extra!=null)
			Log.d(TAG,"onStart "+ Integer.valueOf(startId).toString()+" from "+extra.getString("name"));
		else
			Log.d(TAG,"onStart with null Bundle");  
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Returns true only when the stored set contains the decimal text of taskId. For example, 42
	 * is looked up as "42", and a missing extra gives -1, looked up as "-1". A missing preferences
	 * object or a missing set both give false.
	 */
	boolean isAppAlive(int taskId) {
		boolean bRet = false;

		Log.d(TAG, "ExportZero notfication taskId = "+taskId);
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
		if(share == null){
			Log.d(TAG, "ExportZero notfication id is not found in SharedPreferences & SharedPreferences == null");
		}
		else{
			Set<String> set = new HashSet<String>(); 
			set = share.getStringSet("taskId", null);
			if(set == null){
				Log.d(TAG, "ExportZero notfication id is not found in SharedPreferences & get taskId == null");
			}
			else {
				Log.d(TAG, "ExportZero notfication HashSet size = " + set.size());
				set.contains(Integer.toString(taskId));
				if(set.contains(Integer.toString(taskId))) {
					Log.d(TAG, "ExportZero notfication id is found in SharedPreferences");
					bRet = true;
				}
				else {
					Log.d(TAG, "ExportZero notfication id is not found in SharedPreferences");
				}
			}
		}

		return bRet;
	}

	@Override
	public int onStartCommand(Intent inputIntent, int flags, int startId) {
		Log.d(TAG, "+++ onStartCommand() - inputIntent: " + inputIntent + "  flags: " + flags + "  startId: " + startId);

		int taskId = -1;
		boolean bIsAppAlive = true;

		// The value is -1 when the extra is absent.
		taskId = inputIntent.getIntExtra(KEY_TASK_ID, -1);
		bIsAppAlive = isAppAlive(taskId);
		
		if(bIsAppAlive == true){
			Log.d(TAG, "ExportZero notfication Zero is alive");
			// [Notification] Bring video editor to front
			Log.d(TAG, "Notification send intent to moveTaskToFront");
			Intent intent = new Intent("com.htc.ZeroEditingMainActivity.NotificationBroadcast");
			intent.putExtra("key","hello,this is Zero broadcast");
			intent.putExtra("takId",taskId);
			sendBroadcast(intent);
			Log.d(TAG, "ExportZero notfication sendBroadcast");
		}
		else{
			Log.d(TAG, "ExportZero notfication Zero has been killed");

			// [Notification] Bring video editor to front
			Intent intent = inputIntent;
			if(intent != null) {
				try {
					// The incoming intent is replaced by a new launch intent. The original stays
					// in inputIntent so its extras can be copied across one by one.
					intent = new Intent("com.htc.videohighlight.launch_fullscreen");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The new-task flag is needed because a Service context has no activity task
					// of its own to start into.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					
                    intent.putExtra("query_string", inputIntent.getStringExtra("query_string"));
                    intent.putExtra("event_id", inputIntent.getStringExtra("event_id"));
                    intent.putExtra("query_parameter_string", inputIntent.getStringArrayExtra("query_parameter_string"));
                    intent.putExtra("display_name", inputIntent.getStringExtra("display_name"));
                    intent.putExtra("project_date", inputIntent.getStringExtra("project_date"));
                    intent.putExtra("cover_ids", inputIntent.getIntArrayExtra("cover_ids"));
                    intent.putExtra("folder_type", inputIntent.getStringExtra("folder_type"));
                    // Collection data comes from the current FragmentInput state in this process,
                    // not from the incoming intent.
                    intent.putExtra("collection_data", (VideoHighlightCollection) FragmentInput.getCurrent().getEventValue(6));

					Log.d(TAG, "ExportZero notfication startActivity com.htc.videohighlight.launch_fullscreen");
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.d(TAG, "ExportZero notfication com.htc.zeroediting.FullScreen ActivityNotFoundException");
				}
			}
		}

		// Runs on both branches, so each notification tap is one short-lived service run.
		stopSelf();

		Log.d(TAG, "--- onStartCommand()");
		// If the process is killed, the system does not recreate the service unless new start
		// intents are pending.
		return Service.START_NOT_STICKY;
	}
}
