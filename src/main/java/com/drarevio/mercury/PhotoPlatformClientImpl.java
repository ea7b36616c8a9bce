/*
 * Binds to a remote photo platform service, tracks the connection in an atomic state, and relays
 * the service's callbacks to registered listeners on the builder's looper through a Handler that
 * uses integer message codes. connect() starts the bind; onServiceConnected stores the binder,
 * marks the client connected, posts code 1 and registers one listener stub, whose callbacks post
 * codes 3 to 6. disconnect() unregisters that stub, unbinds and runs onServiceDisconnected itself,
 * which posts code 2. Separately, requestAccess caches the device access result and a backoff
 * window in SharedPreferences before calling the REST service, and other methods launch the login,
 * store and video player activities.
 */
package com.drarevio.mercury;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.drarevio.mercury.data.UserData;
import com.drarevio.mercury.data.api.AccessControlService;
import com.drarevio.mercury.data.model.access.ActivateResponse;
import com.drarevio.mercury.data.model.access.DeviceAccessData;
import com.drarevio.mercury.provider.PhotoPlatformException;
import com.drarevio.mercury.util.Devices;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * <p>Basic implementation of {@link com.drarevio.mercury.PhotoPlatformClient}.  This class handles
 * connections, unregistering for {@link ConnectionCallbacks},
 * registration and unregistering for {@link com.drarevio.mercury.PhotoPlatformListener}
 * and is responsible for communicating with {@link com.drarevio.mercury.IPhotoPlatformClient}.</p>
 */
final class PhotoPlatformClientImpl implements ServiceConnection, PhotoPlatformClient {
    /**
     * TAG also names the SharedPreferences file, so renaming this class changes which file the
     * cached access result is read from.
     */
    private static final String TAG = PhotoPlatformClientImpl.class.getSimpleName();

    private final Context mContext;
    /**
     * Filled once from the builder's set, so it starts with no duplicates; every read and removal
     * locks on the list itself.
     */
    private final List<ConnectionCallbacks> mConnectionCallbacks =
            new ArrayList<ConnectionCallbacks>();
    /**
     * Guarded by its own monitor; registration rejects duplicates, so each listener is notified
     * once per event.
     */
    private final List<PhotoPlatformListener> mPhotoPlatformListeners =
            new ArrayList<PhotoPlatformListener>();
    /**
     * Runs on the looper given by the builder, the main looper by default, so all connection and
     * listener callbacks are delivered on that thread.
     */
    private final Handler mHandler;
    private final AccessControlService mAccessControlService;
    private final SharedPreferences mSharePreferences;
    private final DeviceAccessData mDeviceAccessData;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; getUserData uses it to
     * detect that no connection exists.
     */
    private IPhotoPlatformClient mService;

    // 0 = connected, 1 = connecting, 2 = disconnected, 3 = disconnecting
    AtomicInteger mConnectionState = new AtomicInteger(2);

    /**
     * One stub instance is both registered and unregistered, so the service sees the same binder
     * object in both calls.
     */
    private PhotoPlatformClientListener mClientListener = new PhotoPlatformClientListener();

    PhotoPlatformClientImpl(Context context, Looper looper,
            Set<ConnectionCallbacks> connectionCallbacks, AccessControlService service) {
        // Keeps the application context, so the client holds no reference to the activity or other
        // shorter-lived context it was built with.
        mContext = context.getApplicationContext();
        mHandler = new ClientResponseHandler(looper);
        mConnectionCallbacks.addAll(connectionCallbacks);
        mAccessControlService = service;
        mSharePreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mDeviceAccessData = new DeviceAccessData(tm);
    }

    @Override
    public boolean isConnected() {
        return (mConnectionState.get() == 0);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The state is set to connected before code 1 is posted because the handler checks
        // isConnected() at delivery and drops the message otherwise. A failed listener
        // registration is only logged; the client stays connected but receives no state events.
        mService = IPhotoPlatformClient.Stub.asInterface(service);
        mConnectionState.set(0);
        mHandler.sendMessage(mHandler.obtainMessage(1));
        try {
            mService.registerListener(mClientListener);
        } catch(Exception e) {
            Log.w(TAG, "Unable to register " + PhotoPlatformClientListener.class.getSimpleName(), e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Also called directly by disconnect(). Code 2 is delivered only if the state is still
        // disconnected when handled, so a reconnect before delivery suppresses it.
        mService = null;
        mConnectionState.set(2);
        mHandler.sendMessage(mHandler.obtainMessage(2));
    }

    @Override
    public void connect() {
        // The compare-and-set lets only a disconnected client start a bind; calls while
        // connecting, connected or disconnecting just log and return.
        if (mConnectionState.compareAndSet(2, 1)) {
            boolean bounded = mContext.bindService(createServiceIntent(), this, Context.BIND_AUTO_CREATE);
            if (!bounded) {
                // A refused bind goes back to disconnected so a later connect() can retry; no
                // callback is fired in this case.
                mConnectionState.set(2);
            }
        } else {
            Log.w(TAG, "Trying to connect when the current state is not STATE_DISCONNECTED" +
                    " but " + mConnectionState.get());
        }
    }

    @Override
    public void disconnect() {
        // Only a connected client may disconnect; a client still in the connecting state cannot be
        // disconnected by this method.
        if (mConnectionState.compareAndSet(0, 3)) {
            if (mService != null) {
                try {
                    mService.unregisterListener(mClientListener);
                } catch(Exception e) {
                    Log.w(TAG, "Unable to unregister " + PhotoPlatformClientListener
                            .class.getSimpleName(), e);
                }
            }
            mContext.unbindService(this);
            // Unbinding does not trigger onServiceDisconnected, so finish the transition here
            onServiceDisconnected(null);
        } else {
            Log.w(TAG, "Trying to disconnect when the current state is not " +
                    "STATE_CONNECTED but " + mConnectionState.get());
        }

    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
        synchronized (mConnectionCallbacks) {
            // Callbacks can only be added through the Builder; removal waits for any handler loop
            // that is iterating the list.
            mConnectionCallbacks.remove(connectionCallbacks);
        }
    }

    @Override
    public void registerPhotoPlatformListener(PhotoPlatformListener listener) {
        synchronized (mPhotoPlatformListeners) {
            // Membership uses equals(), so a listener that compares equal to a registered one is
            // ignored.
            if(!mPhotoPlatformListeners.contains(listener)) {
                mPhotoPlatformListeners.add(listener);
            }
        }
    }

    @Override
    public void unregisterPhotoPlatformListener(PhotoPlatformListener listener) {
        synchronized (mPhotoPlatformListeners) {
            mPhotoPlatformListeners.remove(listener);
        }
    }

    /**
     * Error code 6 marks a call made before the remote binder is available.
     */
    private PhotoPlatformException newNotConnectedException() {
        return new PhotoPlatformException(6,
                "Remote service is not connected yet.  " +
                        "Ensure that connect() is called with a ConnectionCallbacks registered.");
    }

    /**
     * PhotoPlatformException is thrown without a throws clause, so it is unchecked here. Remote
     * failures are logged and yield null rather than an exception.
     */
    @Override
    public synchronized UserData getUserData() {
        if (mService == null) {
            throw newNotConnectedException();
        }
        UserData userData = null;
        try {
            userData = mService.getUserData();
        } catch (Exception e) {
            Log.w(TAG, "Unable to get user data", e);
        }
        return userData;
    }

    /**
     * Both the login and service intents start from this, so the remote side receives the caller's
     * package name in the calling_package extra.
     */
    private Intent createIntentWithCallingPackage() {
        Intent intent = new Intent();
        intent.putExtra("calling_package", mContext.getPackageName());
        return intent;
    }

    private Intent createLoginIntent(PendingIntent doneIntent) {
        Intent intent = createIntentWithCallingPackage();

        intent.setComponent(new ComponentName("com.drarevio.mercury",
                "com.drarevio.mercury.ui.LoginActivity"));

        // The login screen is launched in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The done_intent extra is absent rather than null when no PendingIntent is given.
        if (doneIntent != null) {
            intent.putExtra("done_intent", doneIntent);
        }

        return intent;
    }

    private Intent createServiceIntent() {
        Intent intent = createIntentWithCallingPackage();
        intent.setComponent(new ComponentName("com.drarevio.mercury",
                "com.drarevio.mercury.service.remote.PhotoPlatformRemoteService"));

        return intent;
    }

    @Override
    public void startPhotoPlatformActivity(Activity activity, PackageManager packageManager,
            PendingIntent doneIntent, boolean hideDone) throws PhotoPlatformException {
        // Wraps the activity and delegates to the private overload that holds the install check.
        ActivityStarter activityStarter = new ActivityStarter(activity);
        startPhotoPlatformActivity(activityStarter, packageManager, doneIntent, hideDone);
    }

    @Override
    public void playVideo(Context context, Uri uri, String mimeType) {
        // A null context or uri makes this a silent no-op; a null mimeType is passed on to
        // setDataAndType unchanged.
        if (context != null && uri != null) {
            Intent intent = createVideoStreamingIntent(uri, mimeType);
            context.startActivity(intent);
        }
    }

    /**
     * Targets an explicit player activity inside the platform package without checking that it is
     * installed, so startActivity can throw ActivityNotFoundException.
     */
    private Intent createVideoStreamingIntent(Uri uri, String mimeType) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.drarevio.mercury",
                "com.htc.video.PlayerActivity"));
        intent.setDataAndType(uri, mimeType);
        return intent;
    }


    private void startPhotoPlatformActivity(ActivityStarter activityStarter, PackageManager
            packageManager, PendingIntent doneIntent, boolean hideDone) throws
            PhotoPlatformException {
        // A null PackageManager throws here before any activity is started.
        if (!isPhotoPlatformInstalled(packageManager)) {
            startPlayStore(activityStarter);
        } else {
            Intent loginIntent = createLoginIntent(doneIntent);
            // hide_done is always present, false included.
            loginIntent.putExtra("hide_done", hideDone);
            activityStarter.startActivity(loginIntent);
        }
    }

    /**
     * The market scheme is tried first; if no activity handles it, the web store page is opened,
     * and a failure there propagates to the caller.
     */
    private void startPlayStore(ActivityStarter activityStarter) {
        try {
            activityStarter.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.drarevio.mercury")));
        } catch (ActivityNotFoundException e) {
            // Google Play store not installed?
            activityStarter.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.drarevio.mercury")));
        }
    }

    /**
     * Answers in this order: stored grant gives true at once; no ConnectivityManager or no active
     * network gives false; an unexpired backoff gives false; otherwise a new backoff is recorded
     * and the REST service is called asynchronously. Any exception becomes an AccessControlError
     * with code 0.
     */
    @Override
    public void requestAccess(final AccessControlCallbacks listener, ConnectivityManager cm) {
        final boolean DEBUG = true;
        try {
            // Only a successful service response writes pref_access, so once it is true no further
            // network request is made from here.
            if(mSharePreferences.getBoolean("pref_access", false)) {
                if(DEBUG) {
                    Log.d(TAG, "Fetch stored access true");
                }
                listener.onResponse(newActivateResponse(true), null);
            } else if(cm == null) {
                Log.e(TAG, "Null ConnectivityManager");
                listener.onResponse(newActivateResponse(false), null);
            } else {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if(netInfo == null || ! netInfo.isConnectedOrConnecting()) {
                    Log.e(TAG, "No active network");
                    listener.onResponse(newActivateResponse(false), null);
                } else {
                    final long lastTimestamp;
                    // Locking on the shared application context makes the read, check and write of
                    // the backoff atomic between concurrent calls, so two calls cannot both pass
                    // the check.
                    synchronized (mContext) {
                        lastTimestamp = mSharePreferences.getLong("pref_access_timestamp", 0);
                        long duration = mSharePreferences.getLong("pref_access_duration", 0);
                        long now = System.currentTimeMillis();
                        // Back off for the stored duration, capped at one day
                        if(now - lastTimestamp < Math.min(86400000L, duration)) {
                            if (DEBUG) {
                                Log.d(TAG, "Backoff remaining:" + (now - lastTimestamp));
                            }
                            listener.onResponse(newActivateResponse(false), null);
                            return;
                        }

                        // A full day is written before the request, so later calls back off until
                        // the response replaces it with the server's duration or a network failure
                        // clears it.
                        duration = 86400000L;
                        if (DEBUG) {
                            Log.d(TAG, "Put duration:" + duration + " timestamp:" + now);
                        }
                        mSharePreferences.edit()
                                .putLong("pref_access_duration", duration)
                                .putLong("pref_access_timestamp", now)
                                .apply();
                    }
                    if(DEBUG) {
                        Log.d(TAG, "Refresh result through service");
                    }

                    // The previous attempt time is sent as the last ping, or 0 if there was none.
                    mDeviceAccessData.setLastPing(lastTimestamp);

                    mAccessControlService.requestAccess(Devices.uniqueId(),
                                                        mDeviceAccessData,
                                                        new InternalCallback(listener));

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "RequestAccess failure:", e);
            // The error code is 0 and the message is the exception's message.
            listener.onResponse(null, new AccessControlError(0, e.getMessage()));
        }
    }

    @Override
    public boolean requestAccess() {
        boolean res = false;
        try {
            res = mSharePreferences.getBoolean("pref_access", false);
            Log.d(TAG, "Get stored access:" + res);
        } catch (Exception e) {
            Log.e(TAG, "Get stored access failure", e);
        }
        return res;
    }

    private ActivateResponse newActivateResponse(boolean item) {
        // Durations are stored in milliseconds but reported in seconds; with nothing stored the
        // default gives 86400000 / 1000 = 86400.
        return new ActivateResponse(item, mSharePreferences.getLong("pref_access_duration",
                86400000L) / 1000);
    }

    @Override
    public boolean isPhotoPlatformInstalled(PackageManager pm) throws PhotoPlatformException {
        if (pm == null) {
            throw new PhotoPlatformException(4,
                    "PackageManager is null.");
        }
        boolean photoPlatformInstalled = true;
        try {
            // getApplicationInfo throws NameNotFoundException for a missing package, which is what
            // marks the app as not installed.
            pm.getApplicationInfo("com.drarevio.mercury", 0);
        } catch (PackageManager.NameNotFoundException e) {
            photoPlatformInstalled = false ;
        }
        return photoPlatformInstalled;
    }

    /**
     * Codes 1 and 2 report connection changes, 3 to 6 forward service events. Messages posted in
     * this class for codes 1 and 2 carry no object, so every registered callback is notified; a
     * ConnectionCallbacks object would target just that one.
     */
    class ClientResponseHandler extends Handler {

        public ClientResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // connected
                    // The state is rechecked at delivery, so a connect message that was overtaken
                    // by a disconnect is dropped.
                    if (isConnected()) {
                        if (msg.obj != null && msg.obj instanceof ConnectionCallbacks) {
                            ConnectionCallbacks connectionCallbacks = (ConnectionCallbacks)msg.obj;
                            connectionCallbacks.onConnected();
                        } else {
                            synchronized (mConnectionCallbacks) {
                                for(ConnectionCallbacks connectionCallbacks : mConnectionCallbacks) {
                                    connectionCallbacks.onConnected();
                                }
                            }
                        }
                    }
                    break;
                case 2: // disconnected
                    if (mConnectionState.get() == 2) {
                        if (msg.obj != null && msg.obj instanceof ConnectionCallbacks) {
                            ConnectionCallbacks connectionCallbacks = (ConnectionCallbacks)msg.obj;
                            connectionCallbacks.onDisconnected();
                        } else {
                            synchronized (mConnectionCallbacks) {
                                for(ConnectionCallbacks connectionCallbacks : mConnectionCallbacks) {
                                    connectionCallbacks.onDisconnected();
                                }
                            }
                        }
                    }
                    break;
                case 3: // user state changed
                    // Service events that arrive after disconnect() has started are dropped here
                    // instead of reaching listeners.
                    if (mConnectionState.get() == 0) {
                        synchronized (mPhotoPlatformListeners) {
                            for (PhotoPlatformListener listener : mPhotoPlatformListeners) {
                                listener.onUserStateChanged(msg.arg1);
                            }
                        }
                    }
                    break;
                case 4: // sync state changed
                    if (mConnectionState.get() == 0) {
                        synchronized (mPhotoPlatformListeners) {
                            for (PhotoPlatformListener listener : mPhotoPlatformListeners) {
                                // obj is the boxed Boolean placed by obtainMessage(4, inSync).
                                listener.onSyncStateChanged((Boolean) msg.obj);
                            }
                        }
                    }
                    break;
                case 5: // link state changed by service type
                    if (mConnectionState.get() == 0) {
                        synchronized (mPhotoPlatformListeners) {
                            for (PhotoPlatformListener listener : mPhotoPlatformListeners) {
                                // arg1 carries the processing flag as 1 or 0 and arg2 the service
                                // type.
                                listener.onLinkStateChanged(msg.arg1 == 1 ? true : false, msg.arg2);
                            }
                        }
                    }
                    break;
                case 6: // link state changed by service type and source id
                    if (mConnectionState.get() == 0) {
                        synchronized (mPhotoPlatformListeners) {
                            for (PhotoPlatformListener listener : mPhotoPlatformListeners) {
                                // arg1 is the service type, obj the source id and arg2 the link
                                // state, matching the order used when posting code 6.
                                listener.onLinkStateChanged(msg.arg1, (String)msg.obj, msg.arg2);
                            }
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }


    /**
     * Receives the REST access result; on success it caches the grant and the server's duration,
     * which becomes the next backoff window.
     */
    private class InternalCallback implements retrofit.Callback<ActivateResponse> {

        private final AccessControlCallbacks mListener;

        private InternalCallback(AccessControlCallbacks listener) {
            mListener = listener;
        }

        @Override
        public void success(ActivateResponse activateResponse, Response response) {
            // With a null listener the response is discarded and nothing is cached.
            if(mListener != null) {
                mSharePreferences.edit()
                        .putBoolean("pref_access", activateResponse.access)
                        .putLong("pref_access_duration", activateResponse.duration * 1000L)
                        .apply();
                Log.d(TAG, "Put response Access:" + activateResponse.access + " Duration:" +
                        activateResponse.duration * 1000L);
                mListener.onResponse(activateResponse, null);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            if(mListener != null) {
                if(retrofitError == null) {
                    Log.e(TAG, "Invalid error");
                    mListener.onResponse(null, new AccessControlError(-1,
                            "invalid error"));
                } else if(retrofitError.isNetworkError()) {
                    Log.e(TAG, "Network error message:" + retrofitError.getMessage() +
                            " url:" + retrofitError.getUrl(), retrofitError);
                    // A network failure reports no access but removes the backoff, so the next
                    // call reads a duration of 0 and retries at once.
                    mListener.onResponse(newActivateResponse(false), null);
                    mSharePreferences.edit()
                            .remove("pref_access_timestamp")
                            .remove("pref_access_duration")
                            .apply();
                } else {
                    // HTTP error statuses keep the one-day backoff written before the request.
                    Response r = retrofitError.getResponse();
                    if(r == null) {
                        Log.e(TAG, "Invalid empty response: networkError=" +
                                retrofitError.isNetworkError(), retrofitError);
                        mListener.onResponse(null, new AccessControlError(-1,
                                "invalid empty response"));
                    } else {
                        Log.e(TAG, "Error status:" + r.getStatus() + " reason:" +
                                r.getReason(), retrofitError);
                        mListener.onResponse(null, new AccessControlError(r.getStatus(), r.getReason()));
                    }
                }
            }
        }
    }

    /**
     * Service callbacks arrive on binder threads; each is turned into a handler message so
     * listeners run on the looper thread and only while connected.
     */
    private class PhotoPlatformClientListener extends IPhotoPlatformClientListener.Stub {
        @Override
        public void onUserStateChanged(int userState) throws RemoteException {
            mHandler.sendMessage(mHandler.obtainMessage(3, userState, 0));
        }

        @Override
        public void onSyncStateChanged(boolean inSync) throws RemoteException {
            mHandler.sendMessage(mHandler.obtainMessage(4, inSync));
        }

        @Override
        public void onLinkStateChanged(boolean processing, int serviceType)
                throws RemoteException {
            mHandler.sendMessage(mHandler.obtainMessage(5,
                    processing ? 1 : 0, serviceType));
        }

        @Override
        public void onLinkStateChangedWithId(final int serviceType, final String sourceId,
                                             final int linkState) throws RemoteException {
            mHandler.sendMessage(mHandler.obtainMessage(6,
                    serviceType, linkState, sourceId));
        }
    }
}
