/*
 * Abstract list-activity base that runs subclass setup hooks and routes UI messages through its
 * own Handler. onCreate builds a fresh handler, then calls syncExternalRequest, initPageComponents
 * and onHandleDataLoadPrepareItem(false), in that order, so each hook can rely on the ones before
 * it. onUIUpdateNotify queues a message, and onMessageHandler later turns it into showing or
 * removing the load dialog. onDestroy drops pending messages and nulls the handler, so
 * notifications sent after that are ignored.
 */
package com.htc.album.SocialNetworkManager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.htc.album.onlineItem.CachePhoto;
import com.htc.app.HtcListActivity;
import com.htc.widget.HtcListView;

public abstract class ActivityMainBaseHost
			  extends HtcListActivity
			  implements NotifyBaseUI {

	private static final String LOG_TAG = ActivityMainBaseHost.class.getName();

	/**
	 * Per-service photo and user details, with strings starting empty; mServiceInfo stays null
	 * until a subclass assigns it, and getServiceInfo returns it unchanged.
	 */
	public class ServiceInfo {
		public CachePhoto	mPhoto = null;
		public String mServiceName = "";
		public String mPhotoID = "";
		public String mUserID = "";
		public String mUserName = "";
	}
	
	protected ServiceInfo 	mServiceInfo = null;
	protected Object		mItemSelected = null;

	private Handler mHandlerUI = new Handler() {
		public void handleMessage(Message msg) {
			onMessageHandler(msg);
		}
	};

@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Replaces the field-initialized handler, so messages are handled on the looper of the
		// thread running onCreate; each one is forwarded to onMessageHandler.
		mHandlerUI = new Handler() {
			public void handleMessage(Message msg) {
				onMessageHandler(msg);
			}
		};

		syncExternalRequest();
		initPageComponents();
		// Passes false, so the first load is prepared without an error check.
		onHandleDataLoadPrepareItem(false);
	}

	public void onDestroy() {
		super.onDestroy();		
		// Passing null removes every pending callback and message; once the field is nulled,
		// onUIUpdateNotify does nothing and getUIHandler returns null.
		mHandlerUI.removeCallbacksAndMessages(null);
		mHandlerUI = null;
	}

	public abstract void syncExternalRequest();
	public abstract void setHeaderView();
	public abstract void setActivityTitle();
	public abstract void initPageComponents();
	public abstract void RelayoutPageView(boolean bRelayout);	
	public abstract void onHandleDataLoadPrepareItem(boolean bCheckError);
	public abstract void onHandleDoInBackground();
	public abstract void onNotifyDataLoadComplete( Object viewObject );	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// if return true, it will show options menu
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean bRet = false;

		// The only case is default, so every item goes to the superclass.
		switch (item.getItemId()) {
		default:
			bRet = super.onContextItemSelected(item);
			break;
		}
		return bRet;
	}

	protected void onListItemClick(HtcListView l, View v, int position, long id) {
		;
	}

	protected ServiceInfo getServiceInfo(){
		return mServiceInfo;
	}

	public Handler getUIHandler() {
		return mHandlerUI;
	}

	public void onUIUpdateNotify(int nMessageID, Object objBundle) {
		if (mHandlerUI != null) {
			// The ID becomes msg.what and the bundle msg.obj, and the message is handled on a
			// later pass of the handler's looper, not inside this call.
			mHandlerUI.obtainMessage(nMessageID, objBundle).sendToTarget();
		}
	}

	/**
	 * Ignores its argument, so this class's handler cannot be replaced from outside.
	 */
	public void setUIHandler(Handler hHandler) {
	}

	public void onMessageHandler(Message msg) {
		switch(msg.what){
		case CommonMessageID.SHOW_LOADDIALOG:
			// The message ID is reused as the dialog ID, so the HIDE case below removes exactly
			// the dialog this case shows; any other ID is ignored.
			showDialog(CommonMessageID.SHOW_LOADDIALOG);
		break;
		case CommonMessageID.HIDE_LOADDIALOG:
			removeDialog(CommonMessageID.SHOW_LOADDIALOG);
		break;
		}
	}

}
