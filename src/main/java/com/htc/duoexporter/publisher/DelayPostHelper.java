/*
 * Shows share notifications: each notification's tap launches a share intent built by
 * ShareIntentFactory, and its ticker and title name the target app. post() picks the path: an
 * empty or null PostInfo list yields a single notification for a share link, while a non-empty
 * list yields one notification per entry, and progress is reported after each one. Every
 * notification gets a newly drawn random id from getNotifyNum. The app name comes from getAppName,
 * which queries installed ACTION_SEND text/plain handlers. The context, notification manager and
 * intent factory are set once in the constructor and shared by all methods.
 */
package com.htc.duoexporter.publisher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.htc.duoexporter.R;
import com.htc.duoexporter.publisher.Common.PostInfo;
import com.htc.duoexporter.util.CustSkinnable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class DelayPostHelper {
	private final Context mContext;
	private final NotificationManager mNotificationManager;
	private final ShareIntentFactory mShareIntentFactory;

	public DelayPostHelper(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mShareIntentFactory = new ShareIntentFactory(context);
	}

	/**
	 * callback must be non-null on both branches, because onFinish is called even when the list is
	 * empty.
	 */
	public void post(String shareLink, List<PostInfo> infoList, int shareType,
			OnProgressCallback callback) {
		if (infoList == null || infoList.size() <= 0) {
			postByIntent(shareLink, shareType);
		} else {
			final List<PostInfo> silentPostList = new ArrayList<PostInfo>();

			for (PostInfo info : infoList) {
				Log.i("DelayPostHelper","Post "+ info._packageName);
				// The notification is posted before onProgress, so the callback sees items that
				// are already shown.
				postByIntent(info, shareType);

				callback.onProgress(info);
			}

			for (final PostInfo info : silentPostList) {
				// In this loop only Facebook entries get a notification; the others are only
				// reported as progress.
				if (info._packageName.equals("com.facebook.katana"))
					postToFacebook(info);

				callback.onProgress(info);
			}
		}

		// Runs once per call, after every onProgress call.
		callback.onFinish();
	}

	/**
	 * Returns the label of the first text/plain ACTION_SEND handler whose package name contains
	 * appName as a substring, so "com.foo" also matches "com.foo.bar". Returns null when no
	 * handler matches.
	 */
	private static String getAppName(Context con, String appName) {
		String apkName = null;
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shareIntent.setType("text/plain");

		PackageManager pkgManager = con.getPackageManager();
		List<ResolveInfo> activityList = pkgManager.queryIntentActivities(shareIntent, 1);
		for (ResolveInfo app : activityList) {
			if (app.activityInfo.applicationInfo.packageName.contains(appName)) {
				apkName = app.loadLabel(pkgManager).toString();
				break;
			}
		}
		return apkName;
	}

	/**
	 * Fallback used by postToFacebook; the body text is the raw message resource with no name
	 * formatted into it.
	 */
	private void postByIntent(PostInfo info) {
		final Intent shareIntent = mShareIntentFactory.createIntentByPostInfo(info);
		// With request code 0 and FLAG_UPDATE_CURRENT, an existing pending intent that matches
		// this one is reused and gets the new extras.
		PendingIntent mPendingShareIntent = PendingIntent.getActivity(mContext, 0, shareIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		String tickerTxt = mContext
				.getString(R.string.duo_share_notifcation_title_post_by_intent);
		String nTitle = mContext.getString(R.string.duo_share_notifcation_title_post_by_intent);
		String nMsg = mContext.getString(R.string.duo_share_notifcation_msg_post_by_intent);

		// Replaces the {dest} placeholder in the resource string with the label of the target app.
		tickerTxt = tickerTxt.replace("{dest}", getAppName(mContext, info._packageName));
		nTitle = nTitle.replace("{dest}", getAppName(mContext, info._packageName));

		final Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(R.drawable.stat_sys_upload_anim0).setTicker(tickerTxt)
				.setContentIntent(mPendingShareIntent).setContentTitle(nTitle).setContentText(nMsg)
				.setAutoCancel(true);

		// Notification.Builder.setColor exists only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final int multiply = CustSkinnable.getColor_Multiply(mContext);
			builder.setColor(multiply);
		}

		mNotificationManager.notify(getNotifyNum(), builder.build());
	}

	/**
	 * Formats a product name into the message for shareType 3, 0 or 1; for example, 1 inserts the
	 * ufocus string. Any other value returns the message unformatted.
	 */
	private String getIntentMessage(int shareType) {
		String msg = mContext.getString(R.string.duo_share_notifcation_msg_post_by_intent);

		if (shareType == 3) {
			String username = mContext.getString(R.string.duo_share_duoexpoter_foregrounder);
			msg = String.format(Locale.US, msg, username);
		} else if (shareType == 0) {
			String username = mContext.getString(R.string.duo_share_duoexpoter_dimension_plus);
			msg = String.format(Locale.US, msg, username);
		} else if (shareType == 1) {
			String username = mContext.getString(R.string.duo_share_duoexpoter_ufocus);
			msg = String.format(Locale.US, msg, username);
		}
		return msg;
	}

	/**
	 * Link-only path used when post() gets no PostInfo list; FLAG_ONE_SHOT lets the pending intent
	 * fire only once.
	 */
	private void postByIntent(String shareLink, int shareType) {
		Intent shareIntent = mShareIntentFactory.createIntentByUrl(shareLink);
		final PendingIntent mPendingShareIntent = PendingIntent.getActivity(mContext, 0,
				shareIntent, PendingIntent.FLAG_ONE_SHOT);

		// These completion strings get no {dest} replacement, since no package is known here.
		String tickerTxt = mContext.getString(R.string.duo_share_notification_title_complete);
		String nTitle = mContext.getString(R.string.duo_share_notification_title_complete);
		String nMsg = getIntentMessage(shareType);

		final Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(R.drawable.stat_sys_upload_anim0).setTicker(tickerTxt)
				.setContentIntent(mPendingShareIntent).setContentTitle(nTitle).setContentText(nMsg)
				.setAutoCancel(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final int multiply = CustSkinnable.getColor_Multiply(mContext);
			builder.setColor(multiply);
		}

		mNotificationManager.notify(getNotifyNum(), builder.build());
	}

	/**
	 * Same as the private PostInfo variant, except that the body text comes from getIntentMessage
	 * and the notification manager is looked up again instead of using the field.
	 */
	public void postByIntent(PostInfo info, int shareType) {
		final NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Generate intent to post.
		Intent intent = mShareIntentFactory.createIntentByPostInfo(info);
		PendingIntent mPendingShareIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		String tickerTxt = mContext
				.getString(R.string.duo_share_notifcation_title_post_by_intent);
		String nTitle = mContext.getString(R.string.duo_share_notifcation_title_post_by_intent);
		String nMsg = getIntentMessage(shareType);

		tickerTxt = tickerTxt.replace("{dest}", getAppName(mContext, info._packageName));
		nTitle = nTitle.replace("{dest}", getAppName(mContext, info._packageName));

		final Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(R.drawable.stat_sys_upload_anim0).setTicker(tickerTxt)
				.setContentIntent(mPendingShareIntent).setContentTitle(nTitle).setContentText(nMsg)
				.setAutoCancel(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final int multiply = CustSkinnable.getColor_Multiply(mContext);
			builder.setColor(multiply);
		}

		mNotificationManager.notify(getNotifyNum(), builder.build());
	}

	/**
	 * Any exception from building the Facebook intent or from posting the notification sends the
	 * item to the generic intent path instead.
	 */
	private void postToFacebook(PostInfo info) {
		try {
			final Intent shareIntent = mShareIntentFactory.createFacebookIntentByPostInfo(info);
			sendPostedNotification(info, shareIntent);
		} catch (Exception e) {
			e.printStackTrace();
			postByIntent(info);
		}
	}

	/**
	 * Shows a notification that launches the caller-supplied intent, with the title naming the app
	 * for info._packageName.
	 */
	public void sendPostedNotification(PostInfo info, Intent intent) {
		PendingIntent mPendingShareIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		String tickerTxt = mContext
				.getString(R.string.duo_share_notifcation_title_post_by_intent);
		String nTitle = mContext.getString(R.string.duo_share_notifcation_title_post_by_intent);
		String nMsg = mContext.getString(R.string.duo_share_notifcation_msg_post_by_intent);

		tickerTxt = tickerTxt.replace("{dest}", getAppName(mContext, info._packageName));
		nTitle = nTitle.replace("{dest}", getAppName(mContext, info._packageName));

		final Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(R.drawable.stat_sys_upload_anim0).setTicker(tickerTxt)
				.setContentIntent(mPendingShareIntent).setContentTitle(nTitle).setContentText(nMsg)
				.setAutoCancel(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final int multiply = CustSkinnable.getColor_Multiply(mContext);
			builder.setColor(multiply);
		}

		mNotificationManager.notify(getNotifyNum(), builder.build());
	}

	/**
	 * Joins four draws from 0 to 98 as decimal text; for example, 12, 5, 40 and 7 give "125407",
	 * which becomes 125407. The largest result is 98989898, which fits in an int, and four zeros
	 * give 0.
	 */
	private int getNotifyNum() {
		Random rnd = new Random();
		String notifyNum = "" + rnd.nextInt(99) + rnd.nextInt(99) + rnd.nextInt(99)
				+ rnd.nextInt(99);
		return Integer.parseInt(notifyNum);
	}

	/**
	 * onProgress fires once per list item after its notification; onFinish fires once at the end
	 * of post().
	 */
	public interface OnProgressCallback {
		public void onProgress(PostInfo info);

		public void onFinish();
	}
}
