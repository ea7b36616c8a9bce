/*
 * Uploads items to Google Drive on a four-thread pool, with `publish` queuing each item by
 * priority and at most four uploads in flight at once. `tryExecuteTask` takes the next queued item
 * whenever a slot is free, and each finished or failed task frees its slot and pulls the next one
 * before calling the caller's callback. Each `PublishTask` retries its Drive calls with an
 * exponential back-off whose counter is shared by all tasks under `_lock`. `stop` sets the abort
 * flag that tasks check between steps. The static `getOrCreateFolder` separately reuses or creates
 * the root folder before publishing begins.
 */
package com.htc.duoexporter.publisher;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GDriveItemPublisher implements IItemPublisher {
    private static final String TAG = "GDriveItemPublisher";

    /**
     * Guards `_abort`, `_penddingThread`, `_queue`, `_backOffCount` and the two time totals, which
     * pool threads and callers both touch.
     */
    private final Object _lock = new Object();
    private boolean _abort = false;
    /**
     * Number of free upload slots; starts equal to the pool size of 4, is decremented when a task
     * is submitted and incremented when one finishes or fails.
     */
    private int _penddingThread = 4;
    /**
     * Ordered by `Pair.compareTo`, so the item with the smallest `_priority` is removed first.
     */
    private final PriorityQueue<Pair> _queue = new PriorityQueue<>();
    /**
     * Back-off step shared by all tasks: raised by each failed attempt up to 10 and reset to 0
     * after any successful Drive call, so one success shortens everyone's next wait.
     */
    private int _backOffCount = 0;
    private long _waitingTime = 0;
    private long _uploadTime = 0;
    private final GoogleAccountCredential _gCredential;
    private final ConnectivityManager mConnectivityManager;
    public ExecutorService _executor;

    public static class PermissionState extends IItemPublisher.PermissionState {
    }

    /**
     * Only prepares the credential, pool and connectivity service; no network call is made here,
     * and Drive clients are built per request by `createGDrive`.
     */
    public GDriveItemPublisher(android.content.Context context, String accountName) {
        // GoogleAccountCredential
        List<String> list = new ArrayList<String>();
        list.add("https://www.googleapis.com/auth/drive");
        _gCredential = GoogleAccountCredential.usingOAuth2(context, list);
        _gCredential.setSelectedAccountName(accountName);

        _executor = Executors.newFixedThreadPool(4);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns the same value whatever `env` is.
     */
    public static String HostDomain(Env env) {
        return "googledrive.com";
    }

    /**
     * Returns the same value whatever `env` is.
     */
    public static String ManageLink(Env env) {
        return "https://drive.google.com/?tab=wo&authuser=0#query?view=2&filter=collections&containers=0&sourceClientService=DriveSdk&sourceId=YOUR_PROJECT_NUMBER";
    }

    /**
     * Static twin of `createGDrive` for use before an instance exists; `context` is not used.
     */
    private static Drive createDrive(android.content.Context context, final GoogleAccountCredential gCredential) {
        Drive drive = null;

        // Drive
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = new GsonFactory();

        drive = new Drive.Builder(transport, jsonFactory, gCredential)
                .setHttpRequestInitializer(new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) {
                        gCredential.initialize(request);
                        request.setConnectTimeout(180000);  // 3 minutes connect timeout
                        request.setReadTimeout(180000);  // 3 minutes read timeout
                    }
                }).setApplicationName("DuoShare").build();

        return drive;
    }

    /**
     * Returns the folder id in `mOther` with state `OK`; an auth error that needs user consent
     * gives `NeedRequestPermission`, and any other failure gives `Fail`, in both cases with the
     * exception attached.
     */
    public static PermissionState getOrCreateFolder(android.content.Context context, String accountName, String rootId, String title) {
        PermissionState result = new PermissionState();
        try {
            boolean create = true;

            // GoogleAccountCredential
            List<String> list = new ArrayList<String>();
            list.add("https://www.googleapis.com/auth/drive");
            final GoogleAccountCredential gCredential = GoogleAccountCredential.usingOAuth2(context, list);
            gCredential.setSelectedAccountName(accountName);

            // An existing `rootId` is reused only if it is not in the trash; a trashed one falls
            // through to creating a new folder.
            if (rootId != null) {
                try {
                    Log.i(TAG, "[getOrCreateFolder] get folder " + title);
                    Drive drive = createDrive(context, gCredential);
                    File folder = drive.files().get(rootId).execute();
                    if(folder.getLabels().getTrashed() == false) {
                        result.mOther = rootId;
                        create = false;
                    }
                } catch (UserRecoverableAuthIOException e) {
                    throw e;
                } catch (GoogleJsonResponseException e) {
                    // Only the first error's reason is inspected; `notFound` is tolerated so a
                    // deleted folder gets recreated, while any other reason aborts the whole call.
                    String reason = e.getDetails().getErrors().get(0).getReason();
                    if (!"notFound".equals(reason)) {
                        throw e;
                    } else {
                        Log.w(TAG, "[getOrCreateFolder] folder not found " + rootId);
                    }
                }
            }

            if (create) {
                // Up to 10 create attempts with a local back-off of 2^(n/2) + random 0..1 seconds.
                // Example: attempt 0 waits 1–2 s, attempt 8 waits 16–17 s. If all 10 fail, the
                // last error makes the result Fail.
                for (int execution = 0; execution < 10; ++execution) {
                    try {
                        Log.i(TAG, "[getOrCreateFolder] create folder " + title);
                        Drive drive = createDrive(context, gCredential);
                        // The new folder has no parent set, so it is created at the top level of
                        // the account's Drive.
                        File folder = new File();
                        folder.setTitle(title);
                        folder.setMimeType("application/vnd.google-apps.folder");
                        folder = drive.files().insert(folder).execute();
                        result.mOther = folder.getId();
                        break;
                    } catch (UserRecoverableAuthIOException e) {
                        e.printStackTrace();
                        throw e;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (execution == 9) throw e;
                        double pow = Math.pow(2, execution / 2.0) + Math.random();
                        long t = (long)(pow * 1000);
                        Log.w(TAG, "Back-off '" + title + "' waiting time " + t + "ms");
                        Thread.sleep(t);
                    }
                }
            }
        } catch (UserRecoverableAuthIOException e) {
            e.printStackTrace();
            result.mState = PermissionState.State.NeedRequestPermission;
            result.mException = e;
        } catch (Exception e) {
            e.printStackTrace();
            result.mState = PermissionState.State.Fail;
            result.mException = e;
        }

        return result;
    }

    @Override
    public void setEnvironment(Env env) {
    }

    @Override
    public boolean supportParallel() {
        return true;
    }

    @Override
    public Context preprocess(Context context, List<Item> list) throws Exception {
        // Builds the share link from `rootId` and returns the same `Context` object, changed in
        // place.
        context.link = "https://viewer.example/host/" + context.rootId;
        return context;
    }

    @Override
    public void resignPermission(android.content.Context context, OnResignPermission callback) {
        // Reports completion at once with a null state.
        callback.onResignPermission(null);
    }

    @Override
    public void postprocess(Context context) throws Exception {
    }

    @Override
    public void publish(Item item, OnProgressCallback callback) throws Exception {
        // Queues first so that, when no slot is free, the item waits until a running task
        // completes and calls `tryExecuteTask`.
        synchronized (_lock) {
            _queue.add(new Pair(item, callback));
            tryExecuteTask();
        }
    }

    /**
     * Starts at most one task per call; further queued items start as each running task ends. Does
     * nothing after `stop`, when all slots are busy or when the queue is empty.
     */
    private void tryExecuteTask() {
        synchronized (_lock) {
            if (!_abort && _penddingThread > 0 && _queue.size() > 0) {
                final Pair pair = _queue.remove();
                Log.i(TAG, String.format(Locale.US, "Execute task %s priority %d", pair._item._sourcePath, pair._item._priority));
                PublishTask task = new PublishTask(new OnProgressCallback() {
                    @Override
                    public void onStart(Item item) {
                        pair._callback.onStart(item);
                    }

                    @Override
                    public void onError(Item item, Exception e) {
                        // The slot is released before the caller's callback runs, so a slow
                        // callback does not hold up the next upload.
                        synchronized (_lock) {
                            ++_penddingThread;
                        }
                        tryExecuteTask();

                        pair._callback.onError(item, e);
                    }

                    @Override
                    public void onFinish(Item item, String id, long uploadTime, long waitTime) {
                        synchronized (_lock) {
                            ++_penddingThread;
                        }
                        tryExecuteTask();

                        pair._callback.onFinish(item, id, uploadTime, waitTime);
                    }
                });
                task.executeOnExecutor(_executor, pair._item);
                // Done under the same lock as the check, so two concurrent calls cannot both take
                // the last slot.
                _penddingThread--;
            }
        }
    }

    @Override
    public void stop() throws Exception {
        synchronized (_lock) {
            // Running tasks see this at their next `checkAbort`, and `shutdownNow` interrupts
            // their threads.
            _abort = true;
            _queue.clear();
            _executor.shutdownNow();
            Log.i(TAG, String.format(Locale.US, "Publish finish, upload time %d ms, waiting time %d ms !!",
                            _uploadTime, _waitingTime));
        }
    }

    /**
     * Uploads one item and always ends with exactly one `onFinish` or `onError` through the
     * wrapping callback, which is what frees its slot.
     */
    private class PublishTask extends AsyncTask<Item, Integer, Boolean> {
        private final OnProgressCallback _callback;
        private Exception _e = null;
        /**
         * Total sleep time spent backing off for this item, reported in `onFinish` and added to
         * `_waitingTime`.
         */
        private long _itemWaitingTime = 0;

        public PublishTask(OnProgressCallback callback) {
            _callback = callback;
        }

        @Override
        protected Boolean doInBackground(Item... items) {
            Item item = items[0];
            Log.i(TAG, "Upload file '" + item._title + "'");
            long startTime = System.currentTimeMillis();
            if (_callback != null) {
                // Runs on the pool thread, not the UI thread.
                _callback.onStart(item);
            }

            boolean interrupt = false;
            int abort = 0;

            try {
                checkAbort();
                // Each attempt repeats the whole upload, including creating a new Drive entry.
                for (int execution = 0; execution < 10; ++execution) {
                    try {
                        File uploadFile;
                        if (item._mime.equals("application/folder")) {
                            uploadFile = publishFolder(item, execution);
                        } else {
                            uploadFile = publishFile(item, execution);
                        }

                        long uploadTime = System.currentTimeMillis() - startTime;
                        synchronized (_lock) {
                            _waitingTime += _itemWaitingTime;
                            _uploadTime += uploadTime;
                        }
                        Log.i(TAG, "Upload file '" + item._title + "' done");
                        if (_callback != null) {
                            _callback.onFinish(item, uploadFile.getId(), uploadTime, _itemWaitingTime);
                        }
                        return true;
                    } catch (AbortException | UserRecoverableAuthIOException e) {
                        throw e;
                    } catch (Exception e) {
                        if (e instanceof QuotaExceededException) {
                            throw e;
                        }
                        Log.w(TAG, "Upload file " + item._title + "' get exception !!");
                        e.printStackTrace();
                        _e = e;
                        // Matches the exact class only, so subclasses of
                        // `GoogleJsonResponseException` are retried without a quota check.
                        if (e.getClass().equals(GoogleJsonResponseException.class)) {
                            GoogleJsonResponseException ge = (GoogleJsonResponseException) e;
                            Log.w(TAG, "GoogleJsonResponseException " + ge.getDetails());
                            String reason = ge.getDetails().getErrors().get(0).getReason();

                            if ("quotaExceeded".equals(reason)) {
                                throw new QuotaExceededException();
                            }
                        }

                        // A failure while the device is offline counts toward the three-strike
                        // limit below.
                        interrupt = isConnectionNotAvailable();
                    }

                    if (interrupt) {
                        ++abort;
                    }

                    // Gives up after 3 attempts counted as offline. Otherwise the loop ends
                    // after 10 attempts.
                    if (abort != 3 && execution != 9)
                    {
                        // exponential back-off with jitter, shared by all tasks
                        try {
                            long t;
                            synchronized (_lock) {
                                if (_backOffCount < 10) {
                                    ++_backOffCount;
                                }
                                // Example: with `_backOffCount` 1 the wait is 2^0.5 s plus 0–1 s,
                                // about 1414–2414 ms; at the cap of 10 it is 32–33 s.
                                double pow = Math.pow(2, _backOffCount / 2.0) + Math.random();
                                t = (long)(pow * 1000);
                            }

                            _itemWaitingTime += t;
                            Log.w(TAG, "Back-off '" + item._title + "' waiting time " + t + "ms");
                            Thread.sleep(t);
                        } catch (InterruptedException ignored) {
                            ignored.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                _e = e;
            }

            // Reached after an exception or after the retries run out; `_e` holds the last
            // recorded error.
            if (_callback != null) {
                _callback.onError(item, _e);
            }
            Log.w(TAG, "Upload file fail !! '" + item._title + "'");
            return false;
        }

        private void checkAbort() throws AbortException {
            synchronized (_lock) {
                if (_abort) {
                    throw new AbortException();
                }
            }
        }

        /**
         * Creates the folder under `_folderId`, or at the top level when that is null, then grants
         * read access to anyone. A failure in either call makes `doInBackground` retry both steps.
         */
        private File publishFolder(Item item, int execution) throws Exception {
            checkAbort();
            Drive drive = createGDrive();
            File folder = new File();
            folder.setTitle(item._title);
            folder.setMimeType("application/vnd.google-apps.folder");
            if (item._folderId != null) {
                List<ParentReference> ref = new ArrayList<>();
                ref.add(new ParentReference().setId(item._folderId));
                folder.setParents(ref);
            }
            folder = drive.files().insert(folder).execute();

            Permission perm = new Permission();
            perm.setValue("");
            perm.setType("anyone");
            perm.setRole("reader");
            checkAbort();
            drive.permissions().insert(folder.getId(), perm).execute();

            synchronized (_lock) {
                _backOffCount = 0;
            }
            return folder;
        }

        /**
         * Uploads the content in a single request under the placeholder title "temp", then sets
         * the real title in a separate update with its own retries. If every rename attempt fails,
         * the uploaded file is still returned under the placeholder title.
         */
        private File publishFile(Item item, int execution) throws Exception {
            checkAbort();
            Drive drive = createGDrive();

            java.io.File content = new java.io.File(item._sourcePath);
            FileContent fileContent = new FileContent(item._mime, content);
            File folder = new File();
            folder.setTitle("temp");
            folder.setMimeType(item._mime);
            List<ParentReference> ref = new ArrayList<>();
            ref.add(new ParentReference().setId(item._folderId));
            folder.setParents(ref);
            Drive.Files.Insert file = drive.files().insert(folder, fileContent);
            MediaHttpUploader uploader = file.getMediaHttpUploader();
            // Sends the whole file in one request instead of a resumable chunked upload.
            uploader.setDirectUploadEnabled(true);
            folder = file.execute();

            synchronized (_lock) {
                _backOffCount = 0;
            }

            Log.i(TAG, "Set file title '"+ item._title + "'");
            boolean interrupt = false;
            int notConnectedCount = 0;

            for (int i = 0; i < 10; ++i) {
                try {
                    checkAbort();
                    drive = createGDrive();
                    folder.setTitle(item._title);
                    Drive.Files.Update request = drive.files().update(folder.getId(), folder);
                    request.setFields("title");
                    request.execute();
                    synchronized (_lock) {
                        _backOffCount = 0;
                    }
                    break;
                } catch (UserRecoverableAuthIOException e) {
                    throw e;
                } catch (Exception e) {
                    Log.w(TAG, "Set file title '" + item._title + "' get exception !!");
                    e.printStackTrace();

                    // Lets `stop` end the rename loop instead of backing off again.
                    checkAbort();

                    if (e.getClass().equals(GoogleJsonResponseException.class)) {
                        GoogleJsonResponseException ge = (GoogleJsonResponseException) e;
                        Log.w(TAG, "GoogleJsonResponseException " + ge.getDetails());
                        String reason = ge.getDetails().getErrors().get(0).getReason();
                        if ("quotaExceeded".equals(reason)) {
                            throw new QuotaExceededException();
                        }
                    }

                    interrupt = isConnectionNotAvailable();
                }

                if (interrupt) {
                    ++notConnectedCount;
                }

                // Stops after three offline failures or ten attempts; the file is returned either
                // way.
                if (notConnectedCount == 3 || i == 9) {
                    break;
                }
                long t;
                synchronized (_lock) {
                    if (_backOffCount < 10) {
                        ++_backOffCount;
                    }
                    double pow = Math.pow(2, _backOffCount / 2.0) + Math.random();
                    t = (long) (pow * 1000);
                }
                _itemWaitingTime += t;
                Log.w(TAG, "Back-off '" + item._title + "' waiting time " + t + "ms");
                Thread.sleep(t);
                // Cleared so only attempts made while offline count toward `notConnectedCount`.
                interrupt = false;
            }
            return folder;
        }
    }

    /**
     * Builds a new Drive client for each request, sharing this publisher's credential.
     */
    private Drive createGDrive() {
        Drive drive = null;

        // Drive
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = new GsonFactory();

        drive = new Drive.Builder(transport, jsonFactory, _gCredential)
                .setHttpRequestInitializer(new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) {
                        _gCredential.initialize(request);
                        request.setConnectTimeout(180000);  // 3 minutes connect timeout
                        request.setReadTimeout(180000);  // 3 minutes read timeout
                    }
                }).setApplicationName("DuoShare").build();

        return drive;
    }

    private boolean isConnectionNotAvailable() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // True when there is no active network or it is not connected.
        return (info == null) || !info.isConnected();
    }

    /**
     * Keeps an item with its caller's callback so both come back out of `_queue` together.
     */
    static class Pair implements Comparable<Pair> {
        public Item _item;
        public OnProgressCallback _callback;

        public Pair(Item item, OnProgressCallback callback) {
            _item = item;
            _callback = callback;
        }

        @Override
        public int compareTo(Pair o) {
            return _item.compareTo(o._item);
        }
    }
}
