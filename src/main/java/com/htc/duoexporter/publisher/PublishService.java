/*
 * Runs one export-and-upload task at a time as an Android started service, driven by intent
 * actions. bindTask builds the task context, exporter and publisher, then publishes a root folder.
 * When the folder is ready, processItems queues the already-exported items for upload and hands
 * the others to the exporter. After preprocessing, uploadFiles publishes the queue. Each finished
 * upload shrinks mTotalList, and checkTaskFinish either reports progress or runs postprocess,
 * sends the result and ends the task. All task state lives in fields guarded by _lock, a zero
 * mTaskId marks the service idle, and clients get replies through Messengers carried in intent
 * extras.
 */
package com.htc.duoexporter.publisher;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.htc.duoexporter.publisher.Common.PostInfo;
import com.htc.duoexporter.publisher.IItemPublisher.Env;
import com.htc.duoexporter.publisher.IItemPublisher.Folder;
import com.htc.duoexporter.publisher.IItemPublisher.Item;
import com.htc.duoexporter.publisher.IItemPublisher.OnProgressCallback;
import com.htc.duoexporter.publisher.IItemPublisher.OnResignPermission;
import com.htc.duoexporter.publisher.IItemPublisher.PermissionState;
import com.htc.duoexporter.publisher.IItemPublisher.PermissionState.State;
import com.htc.exporter.BokehExporter;
import com.htc.exporter.IHtmlExporterWrapper;
import com.htc.exporter.IHtmlExporterWrapper.ExportItem;
import com.htc.exporter.IHtmlExporterWrapper.OnFinishItemsListener;
import com.htc.exporter.MacroImageExporter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public class PublishService extends Service {
    private final static String TAG = "PublishService";
    /**
     * PublishBinder declares no members, so binding gives a client no calls; every command arrives
     * as a start intent through onStartCommand.
     */
    private final IBinder mBinder = new PublishBinder();

    private IItemPublisher mItemPublisher;
    private IHtmlExporterWrapper mExporter;

    /**
     * Set only by an error abort and cleared by endTask; while true, later aborts and late upload
     * callbacks are ignored, and checkTask reports the failure code.
     */
    private boolean mFail = false;
    /**
     * Zero means no task is bound; otherwise it holds the bind time truncated to int and
     * identifies the task in checkTask, bindCallback and cleanTask.
     */
    private int mTaskId = 0;
    private Serializable mBindingData = null;
    private String mHandlerActivityClassName = "";
    private int mMode = -1;

    /**
     * Items whose files are ready to publish; uploadFiles drains it from the end.
     */
    private ArrayList<Item> mUploadList = null;
    /**
     * Export items not yet uploaded; its size drives progress, and an empty list means the task is
     * done.
     */
    private ArrayList<ExportItem> mTotalList = null;
    /**
     * Share targets that get the final link after a successful upload; endTask does not clear it,
     * but bindTask overwrites it.
     */
    private ArrayList<PostInfo> mPostInfoList = null;
    /**
     * Size of mTotalList when processItems ran, used as the denominator of the progress
     * percentage.
     */
    private int mTotalNumber = 0;
    /**
     * Messenger of the current client, used by sendMessage; bindCallback can replace it so a
     * reconnecting client gets later progress.
     */
    private Messenger mMessenger;
    /**
     * Taken from the publisher at bind time; when true, uploads start right after the folder is
     * created instead of waiting for the exporter.
     */
    private boolean mParallel = true;

    private IItemPublisher.Context mContext = null;
    /**
     * Guards every task field; the publisher and exporter callbacks run on other threads, and each
     * re-enters through methods that take this lock.
     */
    private final Object _lock = new Object();

    private NotificationHelper mNotificationHelper;

    /**
     * mStartTime is the bind time in ms, and the two totals add up the per-item times reported by
     * the publisher callbacks, all in ms.
     */
    private long mStartTime;
    private long mTotalUploadTime;
    private long mUploadWaitingTime;

    @Override
    public void onCreate() {
        Log.d(TAG, "Creating Service");
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients may bind, but the binder has no methods, so binding only keeps the service
        // alive.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "PublishService onTaskRemoved::" + rootIntent);
        Log.d(TAG, "PublishService rootIntent package::" + rootIntent.getPackage());
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "PublishService onStartCommand::" + startId);
        // A null intent, or one with no action, throws here before any command is dispatched.
        String action = intent.getAction();
        Log.d(TAG, "service receive action:" + action);

        // An unknown action falls through every branch and does nothing.
        if (action.equals("com.htc.duoexporter.BIND_TASK"))
            bindTask(intent);
        else if (action.equals("com.htc.duoexporter.CANCEL_TASK"))
            abortTask(null, false);
        else if (action.equals("com.htc.duoexporter.BIND_CALLBACK"))
            bindCallback(intent);
        else if (action.equals("com.htc.duoexporter.CHECK_TASK"))
            checkTask(intent);
        else if (action.equals("com.htc.duoexporter.CLEAN_TASK"))
            cleanTask(intent);
        else if (action.equals("com.htc.duoexporter.STOP_SERVICE"))
            stop();

        // Not sticky, so a killed service is not restarted with a null intent; any running task is
        // simply lost.
        return Service.START_NOT_STICKY;
    }

    /**
     * Replies to the Messenger carried in the intent itself rather than the stored one, so a
     * caller that is not the bound client still gets its answer.
     */
    private void sendMessageByIntent(Message message, Intent intent) {
        synchronized (_lock) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Without a bundle or a messenger extra the reply is silently dropped; a send
                    // failure is only printed.
                    Messenger msger = (Messenger) bundle.get("messenger");
                    if (msger != null)
                        msger.send(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends to the task's current client; after endTask nulls mMessenger, messages are dropped.
     */
    private void sendMessage(Message message) {
        synchronized (_lock) {
            try {
                if (mMessenger != null)
                    mMessenger.send(message);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Can run twice per task: from the folder callback when the publisher runs in parallel, and
     * again after preprocess. The loop empties mUploadList, so a second call publishes only what
     * is still left.
     */
    private void uploadFiles() {
        synchronized (_lock) {
            try {
                // Nothing is sent until the root folder id is known, since every item is placed in
                // that folder.
                if (mTaskId == 0 || mItemPublisher == null
                        || mContext.rootId == null || mUploadList.size() == 0)
                    return;

                while (mContext.rootId != null && mUploadList.size() != 0) {
                    int count = mUploadList.size();
                    // Takes items from the tail, so uploads are queued in reverse of the order
                    // processItems added them.
                    Item item = mUploadList.remove(count - 1);
                    item._folderId = mContext.rootId;
                    Log.d(TAG, "Add upload file " + item._sourcePath);
                    // publish may return before the upload ends; completion or failure comes back
                    // through the callback, which takes _lock again.
                    mItemPublisher.publish(item,
                            new IItemPublisher.OnProgressCallback() {

                                @Override
                                public void onStart(Item item) {
                                }

                                @Override
                                public void onFinish(Item item, String id, long totalUploadTime, long uploadWaitingTime) {
                                    synchronized (_lock) {
                                        // A zero id means the task was ended or cleaned, and a
                                        // failed state or stopped publisher means it was aborted,
                                        // so late upload callbacks are ignored.
                                        if (mTaskId == 0 || mFail || mItemPublisher == null)
                                            return;

                                        // Per-item times add up, so with parallel uploads these
                                        // totals can exceed the elapsed time.
                                        mTotalUploadTime += totalUploadTime;
                                        mUploadWaitingTime += uploadWaitingTime;

                                        Log.d(TAG, "Finish upload file " + item._sourcePath);
                                        // Removes the ExportItem that processItems bound to this
                                        // upload item, so mTotalList shrinks by exactly the
                                        // finished file.
                                        mTotalList.remove(item._bindObject);
                                        checkTaskFinish();
                                    }
                                }

                                @Override
                                public void onError(Item item, Exception ex) {
                                    // Any upload error fails the whole task, but the error is kept
                                    // until the client cleans it.
                                    Log.d(TAG, "ItemPublisher get error ");
                                    ex.printStackTrace();
                                    abortTask(ex, true);
                                }
                            });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called after each finished upload and again after a permission retry. An empty list finishes
     * the task; otherwise it reports progress unless the task has failed.
     */
    private void checkTaskFinish() {
        synchronized (_lock) {
            if (mTotalList.isEmpty()) {
                try {
                    Log.d(TAG, "Run postprocess");
                    // postprocess runs once all items are uploaded, with the context that
                    // preprocess returned.
                    mItemPublisher.postprocess(mContext);
                } catch (IItemPublisher.TokenExpireException expireEx) {
                    // An expired token triggers a permission re-sign; the retry runs on a new
                    // thread and re-enters this method, which takes _lock again and runs
                    // postprocess once more.
                    Log.w(TAG, "Run postprocess fail, token expire try yo resign permission !!");

                    // trying resign permission
                    mItemPublisher.resignPermission(this, new OnResignPermission() {

                        @Override
                        public void onResignPermission(PermissionState state) {
                            // When the re-sign does not succeed, the task fails with the exception
                            // reported by the state, which may be null; abortTask then takes the
                            // manual-abort path.
                            if (state.mState != State.OK) {
                                Log.e(TAG, "Run postprocess fail, resign permission fail");
                                if (state.mException != null)
                                    state.mException.printStackTrace();
                                abortTask(state.mException, true);

                                return;
                            }

                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        Log.d(TAG, "Run postprocess, again");
                                        // If the task was aborted meanwhile, the publisher is null
                                        // and the retry is skipped.
                                        if (mItemPublisher != null)
                                            checkTaskFinish();
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Run postprocess fail !!");
                                        ex.printStackTrace();
                                        abortTask(ex, true);
                                    }
                                }
                            }).start();

                        }
                    });
                    return;
                } catch (Exception ex) {
                    Log.e(TAG, "Run preprocess fail");
                    ex.printStackTrace();
                    // Any other postprocess error fails the task and skips the success reply.
                    abortTask(ex, true);
                    return;
                }

                // Sends the same code that checkTask reports for a bound task with an empty list,
                // together with the final link.
                Message msg = Message.obtain();
                msg.what = -2147483642;
                msg.getData().putString("link", mContext.link);

                // The divisions are on longs, so each value is whole seconds; for example, 12345
                // ms gives 12.0.
                float uploadTime = (System.currentTimeMillis() - mStartTime) / 1000;
                float totalUploadTime = mTotalUploadTime / 1000;
                float uploadWaitingTime = mUploadWaitingTime / 1000;

                msg.getData().putString("uploadTime", String.valueOf(uploadTime));
                msg.getData().putString("totalUploadTime", String.valueOf(totalUploadTime));
                msg.getData().putString("uploadWaitingTime", String.valueOf(uploadWaitingTime));

                sendMessage(msg);

                // The notification bar is set to 100 before endTask drops the helper.
                mNotificationHelper.updatePregressBar(100);

                // to process post info...
                String link = mContext.link;
                if (mPostInfoList != null && mPostInfoList.size() > 0) {
                    // The helper, link, title and target path are copied into locals first because
                    // endTask nulls mNotificationHelper and mContext.
                    NotificationHelper notifyHelper = mNotificationHelper;
                    // endTask(false) resets task state but keeps the notifications, so the user
                    // still sees the upload finish.
                    endTask(false);
                    processPostInfoList(notifyHelper, mPostInfoList, link);
                } else {
                    NotificationHelper notifyHelper = mNotificationHelper;
                    String title = mContext.title;
                    String targetPath = mContext.targetPath;

                    endTask(false);
                    // The completion notification gets a fresh random id from getNotifyNum.
                    notifyHelper.issueCompleteNotificationBack(getNotifyNum(), link, mMode, title, targetPath);
                }

                Log.d(TAG, "progress " + 100 + "%");
                Log.d(TAG, "Task complete, UploadTime: " + (System.currentTimeMillis() - mStartTime) / 1000
                        + " TotalUploadTime: " + mTotalUploadTime / 1000
                        + " UploadWaitingTime: " + mUploadWaitingTime / 1000);
            } else if (!mFail) {
                // Integer percentage of finished items; for example, with 8 items and 2 left, (8 -
                // 2) * 100 / 8 = 75.
                int p = (mTotalNumber - mTotalList.size()) * 100 / mTotalNumber;

                Message msg = Message.obtain();
                msg.what = -2147483641;
                msg.arg1 = p;
                sendMessage(msg);

                mNotificationHelper.updatePregressBar(p);
                Log.d(TAG, "progress " + p + "%");
            }
        }
    }

    /**
     * Concatenates the decimal digits of four numbers in 0..98. For example, 5, 42, 7 and 13 give
     * "542713", which parses to 542713. The largest result is 98989898, which fits in an int.
     */
    private int getNotifyNum() {
        // random notification id built from four random numbers below 99
        Random rnd = new Random();
        String notifyNum = "";
        notifyNum += rnd.nextInt(99);
        notifyNum += rnd.nextInt(99);
        notifyNum += rnd.nextInt(99);
        notifyNum += rnd.nextInt(99);
        return Integer.parseInt(notifyNum);
    }

    /**
     * Runs after the task has ended, so it relies only on its arguments and mMode, which endTask
     * leaves unchanged.
     */
    private void processPostInfoList(NotificationHelper notifyHelper, ArrayList<PostInfo> postInfoList, String link) {
        if (postInfoList != null && postInfoList.size() > 0) {
            for (PostInfo info : postInfoList) {
                Log.i(TAG, "Post " + info._packageName);
                // Each share target gets the final link before the delayed posts start.
                info._shareLink = link;
            }

            // Posting is handed to DelayPostHelper; its callbacks only log, so this service does
            // not follow the result.
            DelayPostHelper displayPostHelper =
                    new DelayPostHelper(this);
            displayPostHelper.post(link, postInfoList, mMode,
                    new DelayPostHelper.OnProgressCallback() {

                        @Override
                        public void onProgress(PostInfo info) {
                            Log.i(TAG, "DelayPostHelper process: " + info._packageName);
                        }

                        @Override
                        public void onFinish() {
                            Log.i(TAG, "DelayPostHelper finish");
                        }
                    });
        }
    }

    /**
     * Runs under _lock from the folder callback once the root id is known. It sets the progress
     * denominator and splits the items into a ready upload queue and a set the exporter still has
     * to finish.
     */
    private void processItems() {
        mTotalNumber = mTotalList.size();
        mUploadList = new ArrayList<Item>();
        ArrayList<ExportItem> processItems = new ArrayList<IHtmlExporterWrapper.ExportItem>();

        for (ExportItem exportItem : mTotalList) {
            // Only files the exporter already produced are queued now; the rest wait for
            // finishExportItems.
            if (exportItem.ready) {
                File file = new File(exportItem.filePath);

                // The upload title is the item's override title when set, otherwise the file name
                // from its path.
                Item item = new Item(
                        exportItem.filePath,
                        (exportItem.overrideTitle != null) ? exportItem.overrideTitle : file.getName(),
                        exportItem.mime, null);
                item._priority = exportItem.priority;
                // The back link lets an upload callback remove the right entry from mTotalList.
                item._bindObject = exportItem;
                mUploadList.add(item);
            } else {
                processItems.add(exportItem);
            }
        }

        // finish remain
        int processItemNumber = processItems.size();
        // The callback runs when the remaining files are prepared. Only then does preprocess run,
        // and uploadFiles publishes what is left in the queue.
        mExporter.finishExportItems(processItems, new OnFinishItemsListener() {

            @Override
            public void onFilePrepareComplete() {
                try {
                    Log.d(TAG, "Run preprocess");
                    // preprocess gets the current context and upload list and returns the context
                    // that the uploads and postprocess use from then on.
                    mContext = mItemPublisher.preprocess(mContext, mUploadList);

                    uploadFiles();
                } catch (IItemPublisher.TokenExpireException expireEx) {
                    Log.w(TAG, "Run preprocess fail, token expire try yo resign permission !!");

                    // trying resign permission
                    mItemPublisher.resignPermission(PublishService.this, new OnResignPermission() {

                        @Override
                        public void onResignPermission(PermissionState state) {
                            if (state.mState != State.OK) {
                                Log.e(TAG, "Run preprocess fail, resign permission fail");
                                if (state.mException != null)
                                    state.mException.printStackTrace();
                                abortTask(state.mException, true);

                                return;
                            }

                            // After a successful re-sign, preprocess and the upload are retried
                            // once on a new thread; a second failure aborts the task.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        Log.d(TAG, "Run preprocess, again");
                                        mContext = mItemPublisher.preprocess(mContext, mUploadList);
                                        uploadFiles();
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Run preprocess fail !!");
                                        ex.printStackTrace();
                                        abortTask(ex, true);
                                    }
                                }
                            }).start();

                        }
                    });
                } catch (Exception ex) {
                    Log.e(TAG, "Run preprocess fail");
                    ex.printStackTrace();
                    abortTask(ex, true);
                }
            }
        });
    }

    /**
     * Starts a task unless one is bound. The reply carries the new task id in arg1, or 0 when busy
     * or when setup throws.
     */
    private void bindTask(Intent intent) {
        try {
            Log.d(TAG, "[Command] Bind task");
            synchronized (_lock) {
                // Only one task at a time; a second bind gets arg1 0 and leaves the running task
                // alone.
                if (mTaskId != 0) {
                    Message msg = Message.obtain();
                    msg.what = -2147483647;
                    msg.arg1 = 0;
                    sendMessageByIntent(msg, intent);
                    return;
                }

                Bundle data = intent.getExtras();

                // Missing extras fall back to defaults, so an intent with no account type targets
                // the googleDrive publisher.
                String accountName = data.getString("accountName", "unknown");
                String accountType = data.getString("accountType", "googleDrive");
                // Env.valueOf throws on an unknown name, which lands in the catch and replies with
                // 0.
                Env env = Env.valueOf(data.getString("env", IItemPublisher.Env.Production.toString()));
                String rootTitle = data.getString("title", "unknown");
                String parent = data.getString("parent", null);
                mBindingData = data.getSerializable("bindingData");
                mMessenger = (Messenger) data.get("messenger");
                mHandlerActivityClassName = data.getString("handler_activity");
                // "share_mdoe" is the key as written; Bundle.getInt returns 0 when it is missing,
                // which selects the MacroImageExporter branch.
                mMode = data.getInt("share_mdoe");
                mContext = new IItemPublisher.Context();
                mContext.accountName = accountName;
                mContext.title = data.getString("share_title", "");
                mContext.targetPath = data.getString("target_path", "");

                // The start time and the task id come from one clock read; the id is the low 32
                // bits of that value.
                mTaskId = (int) (mStartTime = System.currentTimeMillis());

                // Mode 0 uses MacroImageExporter, and modes 1 and 3 both use BokehExporter; any
                // other mode creates no exporter.
                if (mMode == 0) {
                    mExporter = new MacroImageExporter(this, data.getString("export_workspace"));
                } else if (mMode == 1) {
                    mExporter = new BokehExporter(this, data.getString("export_workspace"));
                } else if (mMode == 3) {
                    mExporter = new BokehExporter(this, data.getString("export_workspace"));
                }

                // Any account type other than these two throws, so setup fails and the reply is 0.
                if ("googleDrive".equals(accountType))
                    mItemPublisher = new GDriveItemPublisher(this, accountName);
                else if ("htcShare".equals(accountType))
                    mItemPublisher = new HtcShareItemPublisher(this, accountName,
                            data.getString("authToken", null));
                else
                    throw new Exception();

                mItemPublisher.setEnvironment(env);
                // The parallel flag is read once here and used when the folder callback fires.
                mParallel = mItemPublisher.supportParallel();
                // The progress notification is keyed by the task id.
                mNotificationHelper = new NotificationHelper(this, mHandlerActivityClassName);
                mNotificationHelper.startNotification(mTaskId, mMode);

                // The export items and post targets come from parcelable list extras, so the
                // sender must use these exact keys.
                mTotalList =
                        intent.getParcelableArrayListExtra("export_data");
                mPostInfoList =
                        intent.getParcelableArrayListExtra("postList");

                // Uploads need a parent folder, so the first publish creates the root folder, and
                // everything else starts from its callback.
                Folder folder = new Folder(rootTitle, parent);
                mItemPublisher.publish(folder, new OnProgressCallback() {

                    @Override
                    public void onStart(Item item) {
                    }

                    @Override
                    public void onError(Item item, Exception ex) {
                        Log.d(TAG, "ItemPublisher get error ");
                        ex.printStackTrace();
                        abortTask(ex, true);
                    }

                    @Override
                    public void onFinish(Item item, String id, long totalUploadTime, long uploadWaitingTime) {
                        Log.d(TAG, "Finish prepare folder " + id);

                        boolean shouldParallelUpload = false;
                        synchronized (_lock) {
                            // A task that was ended before the folder was ready is dropped here.
                            if (mTaskId == 0)
                                return;

                            // The folder id becomes the root for every item upload and lifts the
                            // guard in uploadFiles.
                            mContext.rootId = id;

                            mTotalUploadTime += totalUploadTime;
                            mUploadWaitingTime += uploadWaitingTime;

                            // processItems runs under the lock, but uploadFiles is called after
                            // the block, so the lock is not held while the call begins.
                            processItems();
                            shouldParallelUpload = mParallel;
                        }

                        // do non blocking call uploadFiles
                        if (shouldParallelUpload)
                            uploadFiles();
                    }
                });

                // The success reply is sent right after the folder publish begins, before any
                // upload finishes.
                Message msg = Message.obtain();
                msg.what = -2147483647;
                msg.arg1 = mTaskId;
                sendMessageByIntent(msg, intent);
            }
        } catch (Exception ex) {
            // Setup failure clears any partly built state and cancels its notifications.
            ex.printStackTrace();
            endTask(true);

            Message msg = Message.obtain();
            msg.what = -2147483647;
            msg.arg1 = 0;
            sendMessageByIntent(msg, intent);
        }
    }

    /**
     * Reports the task state to the intent's Messenger. A failed task gets the error code, an
     * empty list the finished code, an unfinished list the running code, and an idle service a
     * fourth code.
     */
    private void checkTask(Intent intent) {
        try {
            Log.d(TAG, "[Command] Check task");
            synchronized (_lock) {
                Message msg = Message.obtain();
                if (mTaskId != 0) {
                    if (mFail) {
                        msg.what = -2147483643;
                    } else {
                        if (mTotalList.isEmpty())
                            msg.what = -2147483642;
                        else
                            msg.what = -2147483646;
                    }

                    // A missing taskId extra makes the unboxing throw, so the catch prints it and
                    // no reply is sent.
                    int taskId = (Integer) intent.getExtras().get("taskId");
                    if (taskId == 0)
                        taskId = mTaskId;

                    // A taskId of 0 means the current task; the binding data and link are added
                    // only when the id matches.
                    if (mTaskId == taskId) {
                        if (mBindingData != null)
                            msg.getData().putSerializable("bindingData", mBindingData);

                        msg.getData().putString("link", mContext.link);
                    }
                } else {
                    msg.what = -2147483645;
                }

                sendMessageByIntent(msg, intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lets a client that reconnects take over progress messages for a running task, given the
     * matching task id.
     */
    private void bindCallback(Intent intent) {
        try {
            Log.d(TAG, "[Command] Bind callback");
            synchronized (_lock) {
                if (mTaskId == 0)
                    return;

                Bundle data = intent.getExtras();
                int taskId = (Integer) data.get("taskId");
                if (mTaskId != taskId)
                    return;

                // Replacing the stored Messenger sends later progress and result messages to this
                // client.
                mMessenger = (Messenger) data.get("messenger");

                // send progress directly
                int p = 0;
                // Before processItems runs, mTotalNumber is 0, so the guard avoids a division by
                // zero and reports 0.
                if (mTotalNumber != 0)
                    p = (mTotalNumber - mTotalList.size()) * 100 / mTotalNumber;

                Message msg = Message.obtain();
                msg.what = -2147483640;
                msg.arg1 = p;
                sendMessageByIntent(msg, intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases a task only after it has failed or finished its list; a running task or a wrong id
     * is left alone.
     */
    private void cleanTask(Intent intent) {
        try {
            Log.d(TAG, "[Command] Clean task");
            synchronized (_lock) {
                if (mTaskId == 0)
                    return;

                int taskId = (Integer) intent.getExtras().get("taskId");
                // endTask(true) also cancels this task's notifications.
                if (mTaskId == taskId && (mFail || mTotalList.isEmpty()))
                    endTask(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the task either on request or on error. keepError false ends the task at once; true
     * keeps the failed state so checkTask can report it until cleanTask.
     */
    private void abortTask(Exception abortException, boolean keepError) {
        try {
            Log.d(TAG, "[Command] Abort task");
            synchronized (_lock) {
                // Idle or already failed tasks are skipped, so repeated errors from parallel
                // uploads report only once.
                if (mTaskId == 0 || mFail)
                    return;

                Message msg = Message.obtain();
                // The class must be exactly AbortException, so a subclass takes the error path.
                if (abortException == null || abortException.getClass().equals(IItemPublisher.AbortException.class)) {
                    // manual abort
                    msg.what = -2147483644;
                    // Emptying the list lets cleanTask treat a manually aborted task as done.
                    mTotalList.clear();
                } else {
                    // has error --> mark upload fail
                    abortException.printStackTrace();
                    msg.what = -2147483643;

                    // The exact class decides arg1: QuotaExceededException gets its own code, and
                    // every other error shares one.
                    if (abortException.getClass().equals(IItemPublisher.QuotaExceededException.class))
                        msg.arg1 = 1073741825;
                    else
                        msg.arg1 = 1073741824;

                    // The failed flag makes later upload callbacks and progress updates return
                    // early.
                    mFail = true;

                    mNotificationHelper.issueErrorNorification(null, null, msg.arg1).build();
                }

                // The publisher is stopped and dropped first, so upload callbacks that follow see
                // null and do nothing.
                try {
                    if (mItemPublisher != null)
                        mItemPublisher.stop();
                    mItemPublisher = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (mExporter != null)
                    mExporter.cancelPrepare();
                mExporter = null;

                // The client learns of the abort before any reset; with keepError false, endTask
                // then nulls the Messenger.
                sendMessage(msg);

                if (keepError == false)
                    endTask(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stop() {
        try {
            Log.d(TAG, "[Command] Stop service");
            // keepError false resets all task state before the service stops itself.
            abortTask(null, false);
            stopSelf();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets every task field to the idle state, with mTaskId 0; it does nothing when already
     * idle. complete decides whether the notifications are cancelled.
     */
    private void endTask(boolean complete) {
        synchronized (_lock) {
            if (mTaskId == 0)
                return;

            try {
                if (mItemPublisher != null)
                    mItemPublisher.stop();
                mItemPublisher = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (mExporter != null)
                mExporter.cancelPrepare();
            mExporter = null;

            // mPostInfoList, mMode and mHandlerActivityClassName are not reset; the next bindTask
            // overwrites them.
            mFail = false;
            mContext = null;
            mTaskId = 0;
            mBindingData = null;
            mUploadList = null;
            mTotalList = null;
            mTotalNumber = 0;
            mMessenger = null;

            // With complete false, as on success, the notifications stay visible; only the helper
            // reference is dropped.
            if (complete && mNotificationHelper != null)
                mNotificationHelper.cancelAll();
            mNotificationHelper = null;

            mStartTime = 0;
            mTotalUploadTime = 0;
            mUploadWaitingTime = 0;
        }
    }

    public class PublishBinder extends Binder {
    }
}
