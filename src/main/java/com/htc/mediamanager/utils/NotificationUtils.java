/*
 * Posts, updates and cancels status-bar notifications, each keyed by an int row_id that also
 * serves as the notification id and the PendingIntent request code. A single lazily created
 * instance holds three Hashtables keyed by row_id: the builder last used, and the id of the
 * progress or one-shot notification shown for it. Both display calls first cancel anything already
 * recorded for the same row_id. updateProgressNotification rebuilds a stored builder, so it acts
 * only after a display call has stored one. The nested Handler runs on the main looper, so other
 * threads can queue throttled progress updates and cancels that are applied there.
 */
package com.htc.mediamanager.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.htc.mediamanager.LOG;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * Singleton that displays, updates and cancels progress and one-shot notifications.
 * <p>
 * Progress and cancel requests sent through {@link #sendProgressNotification} and
 * {@link #sendCancelNotification} are handled on the main thread.
 */


public class NotificationUtils {
    
    
    /**
     * Lazily creates the single instance under the class lock; the context given on the first call
     * fixes the application context used from then on, and later context arguments are ignored.
     */
    public static synchronized NotificationUtils getManager(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationUtils(context);
        }
        return sInstance;
    }

    private NotificationUtils(Context context) {

        // The application context is kept rather than the caller's, so the singleton does not hold
        // a reference to the caller's context.
        mContext = context.getApplicationContext();
        mCompoundIdNotificationTable = new Hashtable<Integer, Notification.Builder>();
        mCompoundIdProgressNotificationIdTable = new Hashtable<Integer, Integer>();
        mCompoundIdOneshotNotificationIdTable = new Hashtable<Integer, Integer>();
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The handler is bound to the main looper, so every queued progress or cancel message is
        // applied on the main thread, whatever thread sent it.
        mNotificationHandler = new NotificationHandler(mContext, Looper.getMainLooper());

        // cancelAll removes every notification this app has posted, including any posted before
        // this instance existed, so the empty tables match what is on screen.
        removeAllNotifications();
    }

    private void removeAllNotifications() {
        LOG.D(TAG, "Remove all notifications");
        mNotificationManager.cancelAll();
        mCompoundIdNotificationTable.clear();
        mCompoundIdProgressNotificationIdTable.clear();
        mCompoundIdOneshotNotificationIdTable.clear();
    }

    
    
    /**
     * Posts an ongoing progress notification for row_id that starts at "0%" and returns the built
     * Notification, or null if posting throws; in that case nothing is recorded for row_id.
     */
    public Notification displayProgressNotification(int row_id, String title, String description, String tickerText, int iconDrawableId, Intent notificationIntent) {

        Notification notification = null;


        // Long.toHexString widens the int first, so a negative row_id such as -1 logs as
        // ffffffffffffffff.
        LOG.D(TAG, "Displaying progress notification for item: 0x" + Long.toHexString(row_id));
        cancelNotification(row_id);
        // A null intent becomes an empty Intent so PendingIntent.getActivity always has one to
        // wrap.
        if (notificationIntent == null) {
            notificationIntent = new Intent();
        }


        // Progress notifications use row_id as request code, as one-shot ones do.
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, row_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setOngoing(true) keeps the user from swiping it away and setWhen(0) gives a fixed
        // timestamp; no progress bar is set until the first update.
        Notification.Builder notificationBuilder = new Notification.Builder(mContext).setContentTitle(title).setContentText(description).setContentInfo("0%").setContentIntent(contentIntent).setSmallIcon(iconDrawableId).setOngoing(true).setWhen(0);
        notification = notificationBuilder.build();
        //if notification manager crash, cancel the notification and give up.
        try {
            setNotificationVisibility(notification);
            mNotificationManager.notify(row_id, notification);
        } catch (Exception e){
            LOG.E(TAG, "notification manager crash on notify");
            // On failure, cancelNotification drops anything partly posted and clears the tables,
            // so later updates for row_id return early.
            cancelNotification(row_id);
            return null;
        }
        // The builder is kept so that updates change only the progress and info text and then
        // rebuild.
        mCompoundIdNotificationTable.put(row_id, notificationBuilder);
        // Because cancelNotification just removed row_id, put normally returns null and
        // removeOldIfExist does nothing; a previous id, if present, would be cancelled.
        removeOldIfExist(mCompoundIdProgressNotificationIdTable.put(row_id, row_id));
        return notification;
    }

    /**
     * Updates the progress notification for the given item with the given percentProgress.
     * @param percentProgress The current progress as a percent value [0-100]
     */
    public void updateProgressNotification(int row_id, int percentProgress) {
        LOG.D(TAG, "Updating progress notification for item: 0x" + Long.toHexString(row_id) + ", current progress = " + percentProgress + " %");
        // Returns when no builder is stored, for example after cancelNotification or a failed
        // display, so late updates for a cancelled item do nothing.
        if (!mCompoundIdNotificationTable.containsKey(row_id)) {
            LOG.D(TAG, "Could not update progress notification for item: 0x" + Long.toHexString(row_id) + " - not found in mCompoundIdNotificationTable");
            return;
        }
        Notification.Builder notificationBuilder = mCompoundIdNotificationTable.get(row_id);
        // This is a determinate bar out of 100: for percentProgress 45 the bar shows 45/100 and
        // the info text becomes "45 %". The value is not clamped to 0-100 here.
        notificationBuilder.setProgress(100, percentProgress, false);
        notificationBuilder.setContentInfo(String.valueOf(percentProgress) + " %");
        Notification notification = notificationBuilder.build();
        try {
            setNotificationVisibility(notification);
            // The id posted is the one recorded for the progress notification, which equals
            // row_id, so notify replaces the shown notification in place. A failure is only logged
            // and the entry stays, so a later update tries again.
            mNotificationManager.notify(mCompoundIdProgressNotificationIdTable.get(row_id), notification);
        } catch (Exception e) {
            LOG.E(TAG, "updateProgressNotification fail:" + e.getMessage());
        }
    }

    /**
     * Cancels progress and one-shot notifications for the given item.
     * @param row_id The notification id of the item
     */
    public void cancelNotification(int row_id) {
        LOG.D(TAG, "cancel notification for item: 0x" + Long.toHexString(row_id));
        try {
            // get returns null for an id never recorded, which removeOldIfExist ignores, so
            // cancelling an unknown row_id only logs.
            removeOldIfExist(mCompoundIdProgressNotificationIdTable.get(row_id));
            removeOldIfExist(mCompoundIdOneshotNotificationIdTable.get(row_id));
        } catch (Exception e){
            LOG.E(TAG, "The Notification Manager has thrown an exception");
        } finally {
            // After this call no table holds row_id, whether or not the manager calls succeeded.
            mCompoundIdNotificationTable.remove(row_id);
            mCompoundIdProgressNotificationIdTable.remove(row_id);
            mCompoundIdOneshotNotificationIdTable.remove(row_id);
        }
    }

    
    /**
     * Posts a dismiss-on-tap notification for row_id after clearing any earlier one. Unlike the
     * progress path, a notify failure is only logged, and the builder and id are still recorded.
     */
    public void oneShotNotification(int row_id, String ticker, String contentTitle, String contentText, int iconDrawableId, Intent classToLaunchIntent) {
        LOG.E(TAG, "Displaying one-shot notification for item: 0x" + Long.toHexString(row_id));
        cancelNotification(row_id);
        
        // row_id is the request code, so with FLAG_UPDATE_CURRENT a matching earlier PendingIntent
        // for the same row_id is reused with its extras replaced by those of classToLaunchIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, row_id, classToLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = new Notification.Builder(mContext)
            .setContentIntent(contentIntent)
            .setSmallIcon(iconDrawableId)
            .setAutoCancel(true)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setWhen(0);
        Notification notification = notificationBuilder.build();
        try {
            setNotificationVisibility(notification);
            mNotificationManager.notify(row_id, notification);
        }catch (Exception e){
            LOG.E(TAG, "oneShotNotification fail");
        }
        mCompoundIdNotificationTable.put(row_id, notificationBuilder);
        // Recording the id lets cancelNotification remove this one-shot later; put returns the
        // previous one-shot id for row_id, normally null after the cancel above.
        removeOldIfExist(mCompoundIdOneshotNotificationIdTable.put(row_id, row_id));
    }

    /**
     * Cancels a potentially non-existing notification.
     * @param oldNotificationId A notification id to remove, may be {@code null}
     */
    private void removeOldIfExist(Integer oldNotificationId) {
        // Null means no notification was recorded for that slot. Cancel failures are caught and
        // logged so callers such as cancelNotification go on to clear their tables.
        if (oldNotificationId != null) {
            LOG.E(TAG, "Removing notification, id: " + oldNotificationId);
            try{
                mNotificationManager.cancel(oldNotificationId);
            }catch(Exception e){
                LOG.E(TAG, "Notification manager crashed on cancel.");
            }
        }
    }
    
    /**
     * Runs on the looper passed in, which is the main looper when NotificationUtils creates it,
     * and turns messages into calls on the singleton; arg1 carries row_id and arg2 the percent.
     */
    public static class NotificationHandler extends Handler {
        
        public NotificationHandler(Context conext, Looper looper) {
            super(looper);
            mContext = conext.getApplicationContext();
        }
        private static final int MSG_NOTIFICATION_PROGRESS = 1001;
        private static final int MSG_NOTIFICATION_CANCEL = 1002;
            
        private static final int MSG_ACTION_SUCCESS = 1003;

        private Context mContext = null;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_NOTIFICATION_PROGRESS:
                    // Goes back through getManager rather than a stored reference, so the handler
                    // acts on the single instance.
                    NotificationUtils.getManager(mContext).updateProgressNotification(msg.arg1, msg.arg2);
                    break;
                case MSG_NOTIFICATION_CANCEL:
                    NotificationUtils.getManager(mContext).cancelNotification(msg.arg1);
                    break;
                case MSG_ACTION_SUCCESS:
                    msg.getData();
                    break;
                default:
                    LOG.W(TAG, "this should not happen");
            }
        }

        public void sendProgressNotification(int row_id, int percentProgress) {
            // Acts as a throttle: while any progress message is queued, for any row_id, new ones
            // are dropped. A burst of calls yields one update carrying the first value, not the
            // latest, so the bar can skip values.
            if (!hasMessages(MSG_NOTIFICATION_PROGRESS)) {
                Message m = obtainMessage(MSG_NOTIFICATION_PROGRESS, row_id, percentProgress);
                sendMessage(m);
            }
        }

        public void sendCancelNotification(int row_id) {
            // The -1 in arg2 is a filler; the cancel case reads only arg1.
            Message m = obtainMessage(MSG_NOTIFICATION_CANCEL, row_id, -1);
            // Pending progress messages for every row_id are removed before the cancel is queued,
            // so no queued update runs before it; other rows lose their pending update too.
            removeMessages(MSG_NOTIFICATION_PROGRESS);
            sendMessage(m);
        }
    }

    /**
     * Callable from any thread; the update is applied later on the main thread and may be dropped
     * by the handler's throttle.
     */
    public void sendProgressNotification(int row_id, int percentProgress) {
        mNotificationHandler.sendProgressNotification(row_id, percentProgress);
    }

    public void sendCancelNotification(int row_id) {
        mNotificationHandler.sendCancelNotification(row_id);
    }
    
    private static final String TAG = NotificationUtils.class.getSimpleName();
    private Context mContext;
    private final NotificationManager mNotificationManager;
    private final NotificationHandler mNotificationHandler;
    /**
     * All three tables are keyed by row_id; the two id tables map it to the notification id
     * posted, which this code always sets to row_id itself.
     */
    private Hashtable<Integer, Notification.Builder> mCompoundIdNotificationTable;
    private Hashtable<Integer, Integer> mCompoundIdProgressNotificationIdTable;
    private Hashtable<Integer, Integer> mCompoundIdOneshotNotificationIdTable;
    
    private static NotificationUtils sInstance;
    private static int NOTIFICATION_VISIBILITY_PUBLIC = 1;
    /**
     * On API 21 and above, this sets the public visibility field by reflection to 1, the value of
     * Notification.VISIBILITY_PUBLIC. Any failure is logged and the notification keeps its default
     * visibility; below API 21 it does nothing.
     */
    public static void setNotificationVisibility(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Field visibilityField = Notification.class.getField("visibility");
                visibilityField.set(notification, NOTIFICATION_VISIBILITY_PUBLIC);
            } catch (Exception ex) {
                LOG.E(TAG, "[setNotificationVisibility]e= " + ex);
            }
        }
    }
}
