/*
 * Finishes its activity when a broadcast with the DLNA_SERVICE_ACTIVITY action arrives. The
 * activity is held weakly, so the receiver does not keep it alive. A flag guards register and
 * unregister, so repeated calls do nothing, and neither call acts once the activity has been
 * collected.
 */
package com.htc.album.mapview.htcgmapview.v2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

class DLNAReceiver extends BroadcastReceiver{
	private WeakReference<Activity> mActivityRef;
	private boolean mIsRegistered = false;
	private static final String DLNA_SERVICE_ACTIVITY = "com.htc.album.DLNA_SERVICE_ACTIVITY";

	public DLNAReceiver(Activity activity){
		mActivityRef = new WeakReference<Activity>(activity);
	}

	public void register(){
		if(!mIsRegistered){
			IntentFilter filter = new IntentFilter();
			filter.addAction(DLNA_SERVICE_ACTIVITY);
			Activity activity = mActivityRef.get();
    		if(activity != null){
    			// Only senders holding the named permission can deliver this broadcast. The flag
    			// is set only after registration has gone through.
    			activity.registerReceiver(this, filter, "com.htc.permission.APP_MEDIA", null);
    			mIsRegistered = true;
    		}
		}
	}

	public void unregister(){
		if(mIsRegistered){
			Activity activity = mActivityRef.get();
    		if(activity != null){
    			activity.unregisterReceiver(this);
    			mIsRegistered = false;
    		}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if(DLNA_SERVICE_ACTIVITY.equals(action)){
			//finish activity due to DLNA operation
			Activity activity = mActivityRef.get();
    		if(activity != null){
    			activity.finish();
    		}
		}
	}

}
