/*
 * Holder that implements both notify contracts with two settable handlers and no other logic. Each
 * notify method silently does nothing until its handler is set. Data messages can be delayed,
 * while UI messages are queued at once.
 */
package com.htc.album.SocialNetworkManager;

import android.os.Handler;

public class  NotifyMessenger    
					implements NotifyBaseData,
					           NotifyBaseUI {

	private Handler 	mHandlerData = null;
	private Handler 	mHandlerUI = null;
	
	public NotifyMessenger(){
	}
	
	public Handler getDataHandler() {
		return mHandlerData;
	}

	public void onDataUpdateNotify(int message, Object objBundle, int delayTime) {
		if (mHandlerData != null) {
			// delayTime is in milliseconds; 0 queues the message without waiting.
			mHandlerData.sendMessageDelayed( mHandlerData.obtainMessage(message, objBundle), delayTime );
		}
	}

	public void setDataHandler(Handler hHandler) {
		mHandlerData = hHandler; 
	}
	
	public Handler getUIHandler() {
		return mHandlerUI;
	}

	public void onUIUpdateNotify(int message, Object objBundle) {
		if (mHandlerUI != null) {
			mHandlerUI.obtainMessage(message, objBundle).sendToTarget();
		}
	}

	public void setUIHandler(Handler hHandler) {
		mHandlerUI = hHandler; 
	}

}
