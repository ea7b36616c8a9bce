/*
 * Runs face registration on an IntentService worker thread and reports its progress.
 * onHandleIntent builds the album, feature database helper and table helper under the app's files
 * directory, then runs FaceRegistration with this service as its listener. The callbacks send
 * local broadcasts for start, insert progress, insert completion and completion, and keep a
 * progress notification up to date. They also update a static status that other code reads through
 * the static getters. onRegisterInsert must come before any progress call, because it creates the
 * notification builder and sets the maximum that the progress callback uses.
 */
package com.htc.imagematch.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.htc.imagematch.database.AndroidFeatureHelper;
import com.htc.imagematch.database.FeatureDBHelper;
import com.htc.imagematch.face.FaceAlbum;
import com.htc.imagematch.face.FaceRegistration;
import com.htc.imagematch.utils.TableIOHelper;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.visual_search.R;

public class FaceRegisterService
        extends IntentService
        implements FaceRegistration.OnRegisterProgressListener
{
	public static final String ACTION_PROGRESS_START = "com.htc.imagematch.service.PROGRESS_START";
	public static final String ACTION_PROGRESS_INSERT = "com.htc.imagematch.service.PROGRESS_INSERT";
	public static final String ACTION_PROGRESS_INSERT_DONE = "com.htc.imagematch.service.PROGRESS_INSERT_DONE";
	public static final String ACTION_PROGRESS_DONE = "com.htc.imagematch.service.PROGRESS_DONE";
	public static final String EXTRA_KEY_MAX_PROGRESS = "extra.key.max.progress";
	public static final String EXTRA_KEY_CUR_PROGRESS = "extra.key.cur.progress";
	public static final int NOTIFICATION_ID = 1;

	private static final long REGISTER_PROGRESS_UPDATE_INTERVAL = 500;    // in ms
	/**
	 * Shared by every instance and all callers; it stays null until resetAllStaticVariables or
	 * onRegisterInsert runs, so getRegisterStatus can return null.
	 */
	private static RegisterStatus sRegisterStatus;

	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;
	private int mMaxProgress;
	/**
	 * Time of the last sent progress update; because it starts at 0, the first progress call
	 * always passes the interval check.
	 */
	private long mLastProgressUpdate;

	public enum RegisterStatus {
		INIT,
		REGISTERING,
		DONE
	}

	public static void resetAllStaticVariables() {
		sRegisterStatus = RegisterStatus.INIT;
	}

	public static RegisterStatus getRegisterStatus() {
		return sRegisterStatus;
	}

	public static boolean isRegistering() {
		return sRegisterStatus == RegisterStatus.REGISTERING;
	}

	public FaceRegisterService()
	{
		super(FaceRegisterService.class.getCanonicalName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mMaxProgress = 0;
		mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The album and TableIOHelper share the app's private files directory as their root, and
		// the helper is initialised before FaceRegistration receives it.
		String albumStoragePath = getFilesDir().getAbsolutePath() + "/album";
		FaceAlbum album = new FaceAlbum(albumStoragePath);
		FeatureDBHelper featureDBHelper = new FeatureDBHelper(this);
		TableIOHelper tableIOHelper = TableIOHelper.INSTANCE;
		tableIOHelper.init(getFilesDir().getAbsolutePath());

		FaceRegistration registration = new FaceRegistration(album,
				new AndroidFeatureHelper(featureDBHelper),
				tableIOHelper);
		registration.setOnRegisterProgressListener(this);
		// register runs synchronously on the worker thread and calls the listener methods below
		// while it works; intents queued in the meantime wait until it returns.
		registration.register();
	}

	@Override
	public void onRegisterInsert(int maxProgress) {
		sRegisterStatus = RegisterStatus.REGISTERING;
		// Kept for onRegisterInsertProgress, which uses it to detect the final update and as the
		// total shown in the notification.
		mMaxProgress = maxProgress;

		// trigger broadcast
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS_START);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY_MAX_PROGRESS, maxProgress);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		// The notification's action sends ACTION_FACE_REGISTER_DONE, which NotificationReceiver
		// handles by cancelling this notification.
		Intent intentCancel = new Intent(NotificationReceiver.ACTION_FACE_REGISTER_DONE);
		PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(this, 0, intentCancel, 0x08000000);
		// mBuilder is created only here, and onRegisterInsertProgress updates this same builder,
		// so the progress calls depend on this callback having run first.
		mBuilder = new Notification.Builder(this)
				.setContentTitle(getString(R.string.title_image_matching))
				.setSmallIcon(R.drawable.stat_notify_visual_search)
				.addAction(R.drawable.common_delete_on,
						HtcResUtil.toUpperCase(this, getString(android.R.string.cancel)),
						pendingIntentCancel);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	@Override
	public void onRegisterInsertProgress(int curProgress) {
		long currentTime = System.currentTimeMillis();
		long timeDiff = currentTime - mLastProgressUpdate;
		// Updates are throttled to one per 500 ms, but the final value always goes out; with a
		// maximum of 10, calls at 1000, 1300 and 1600 ms send, skip and send, and progress 10
		// always sends.
		if (curProgress == mMaxProgress ||
				timeDiff > REGISTER_PROGRESS_UPDATE_INTERVAL) {
			// trigger broadcast
			Intent intent = new Intent();
			intent.setAction(ACTION_PROGRESS_INSERT);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_KEY_CUR_PROGRESS, curProgress);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			mBuilder.setContentText(curProgress + "/" + mMaxProgress)
					.setProgress(mMaxProgress, curProgress, false);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

			mLastProgressUpdate = currentTime;
		}
	}

	@Override
	public void onRegisterInsertDone() {
		// trigger insert done broadcast
		Intent insertDoneIntent = new Intent();
		insertDoneIntent.setAction(ACTION_PROGRESS_INSERT_DONE);
		insertDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(insertDoneIntent);

		// trigger notification receiver to clear notification
		Intent notifyDoneIntent = new Intent(NotificationReceiver.ACTION_FACE_REGISTER_DONE);
		// This is sent through the context rather than LocalBroadcastManager, so it reaches
		// receivers beyond the local manager, such as NotificationReceiver.
		sendBroadcast(notifyDoneIntent);
	}

	@Override
	public void onRegisterDone() {
		// The status is set before the broadcast, so a receiver that queries getRegisterStatus on
		// ACTION_PROGRESS_DONE sees DONE.
		sRegisterStatus = RegisterStatus.DONE;
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS_DONE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
