/*
 * Cancels the face registration notification on receiving ACTION_FACE_REGISTER_DONE, which is sent
 * both when inserts finish and by the notification's cancel action; other actions are ignored.
 */
package com.htc.imagematch.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

	public static final String ACTION_FACE_REGISTER_DONE =
			"com.htc.imagematch.service.FACE_REGISTER_DONE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_FACE_REGISTER_DONE)) {
			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(
							Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(FaceRegisterService.NOTIFICATION_ID);
		}
	}
}
