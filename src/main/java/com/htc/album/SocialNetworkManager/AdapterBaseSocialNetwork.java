/*
 * Abstract BaseAdapter with a synchronized item list and two message channels. A data handler
 * bound to the main looper sends SYNC_DATA and SYNC_DATA_COMPLETE to the subclass hooks. A UI
 * handler, supplied by the host through setUIHandler, receives messages sent with
 * onUIUpdateNotify. requestLoadData runs onHandleDoInBackground on a background thread, then uses
 * runOnUiThread to queue SYNC_DATA_COMPLETE on the data handler, which ends in
 * onNotifySyncDatacomplete.
 */
package com.htc.album.SocialNetworkManager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AdapterBaseSocialNetwork
			  extends BaseAdapter
		      implements NotifyBaseData,
		                 NotifyBaseUI {

	private static final String LOG_TAG = AdapterBaseSocialNetwork.class.getName();
	
	protected Activity			mActParent = null;
	protected LayoutInflater	mLayoutInflater = null;
	protected Intent			mIntent = null;	
	
	public AdapterBaseSocialNetwork(Activity ctx) {
		mActParent = ctx;
		// Uses the application context rather than the activity for inflation.
		mLayoutInflater = LayoutInflater.from( mActParent.getApplicationContext() );
	}

	public void setItemRequest(Object obj){
		// Any non-Intent object throws ClassCastException here; null is stored as null.
		mIntent = (Intent)obj;
	}

	private Handler mHandlerUI = null;

	/**
	 * Single calls are locked, but iterating still needs a synchronized block on the list itself.
	 */
	protected List 					mList = Collections.synchronizedList(new ArrayList());
	public abstract void syncBackgroundService( String szFilter, Handler handler );
	public abstract void syncListItem( Object[] value );
	public abstract void onHandleDoInBackground();

	public abstract void onNotifySyncData( Message msgData );  
	public abstract void onNotifySyncDatacomplete( Message msgData );
	public abstract void onErrorConnection();
	public abstract void onErrorNoList();
	
	public Handler getDataHandler() {
		// Always returns null; messages reach the data handler only through onDataUpdateNotify.
		return null;
	}

	public void onDataUpdateNotify(int message, Object objBundle, int delayTime) {
		if (mHandlerData != null) {
			// delayTime is in milliseconds; 0 queues the message for the next pass of the main
			// looper.
			mHandlerData.sendMessageDelayed( mHandlerData.obtainMessage(message, objBundle), delayTime );
		}
	}

	public void setDataHandler(Handler hHandler) {
	}
	
	public Handler getUIHandler() {
		return null;
	}

	public void onUIUpdateNotify(int message, Object objBundle) {
		if (mHandlerUI != null) {
			// Does nothing until setUIHandler has supplied a handler.
			mHandlerUI.obtainMessage(message, objBundle).sendToTarget();
		}
	}

	public void setUIHandler(Handler hHandler) {
		mHandlerUI = hHandler; 
	}

	/**
	 * Because it is bound to the main looper, handleMessage runs on the main thread whichever
	 * thread sends.
	 */
	private Handler mHandlerData =  
		new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			onMessageHandler( msg );
		}
	};

	public void onMessageHandler(Message msg) {
		switch(msg.what){
		case CommonMessageID.SYNC_DATA_COMPLETE:
			onNotifySyncDatacomplete( msg );
			break;
		case CommonMessageID.SYNC_DATA:
			onNotifySyncData( msg );
			break;
		}
	}

	public class requestLoadData extends AsyncTask<Integer, Integer, Integer> {	

		@Override
		protected Integer doInBackground(Integer... nUrl) {	
			onHandleDoInBackground();
			// With no parent activity, no completion message is sent.
			if (mActParent != null)
			{
				mActParent.runOnUiThread( new Runnable() {
				    public void run() {
				    	Log.d(LOG_TAG, "[HTCAlbum][AdapterBaseSocialNetwork][run]: ...");
				    	// Goes through the data handler with no delay, so onNotifySyncDatacomplete
				    	// runs on a later main-thread pass with msg.obj null.
				    	onDataUpdateNotify(CommonMessageID.SYNC_DATA_COMPLETE, null, 0);
				    }
				});
			}

			return new Integer(1);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onProgressUpdate(Integer... nValue) {
		}

		@Override
		protected void onPostExecute(Integer nResult) {
		}
		
	}

}
