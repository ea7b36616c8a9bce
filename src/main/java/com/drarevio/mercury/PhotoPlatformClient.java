package com.drarevio.mercury;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.drarevio.mercury.data.UserData;
import com.drarevio.mercury.data.api.AccessControlService;
import com.drarevio.mercury.provider.PhotoPlatformException;
import com.squareup.okhttp.OkHttpClient;

import java.util.HashSet;
import java.util.Set;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * <p>A client for accessing the PhotoPlatform service.  An instance is created using
 * {@link com.drarevio.mercury.PhotoPlatformClient.Builder PhotoPlatformClient.Builder}.</p>.
 */

public interface PhotoPlatformClient {

    /**
     * <p>Builder for creating instances of {@link com.drarevio.mercury.PhotoPlatformClient}</p>.
     */
    public static final class Builder {
        /**
         * Kept only to hand to the client in build(); the client stores its application context
         * instead.
         */
        private final Context mContext;
        /**
         * A set, so adding the same callbacks instance more than once still registers it a single
         * time.
         */
        private final Set<ConnectionCallbacks> mConnectionCallbacks =
                new HashSet<ConnectionCallbacks>();
        private Looper mLooper;
        private AccessControlService mService;

        /**
         * Creates a {@link com.drarevio.mercury.PhotoPlatformClient.Builder} instance that
         * can be used to build a
         * {@link com.drarevio.mercury.PhotoPlatformClient} instance.
         * @param context The application context to use.
         */
        public Builder(Context context) {
            mContext = context;
            // Connection and listener events are dispatched on the thread of this looper, which is
            // the main thread of the context.
            mLooper = context.getMainLooper();
        }

        /**
         * Creates a {@link com.drarevio.mercury.PhotoPlatformClient.Builder} instance that
         * can be used to build a
         * {@link com.drarevio.mercury.PhotoPlatformClient} instance.
         * @param context The application context to use.
         * @param listener An initial {@link ConnectionCallbacks} listener to be added.
         */
        public Builder(Context context, ConnectionCallbacks listener) {
            this(context);
            // Goes into the same set as any later additions, so passing a listener that is already
            // present has no extra effect.
            mConnectionCallbacks.add(listener);
        }

        /**
         * Builds a configured {@link com.drarevio.mercury.PhotoPlatformClient} instance.
         * @return A configured {@link com.drarevio.mercury.PhotoPlatformClient}.
         */
        public PhotoPlatformClient build() {
            // Each call to build() creates a new REST service with its own OkHttpClient, so built
            // clients share no HTTP state.
            mService = new RestAdapter.Builder()
                    .setEndpoint("https://api.photoplatform.example/api/")
                    .setClient(new OkClient(new OkHttpClient()))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String message) {
                            // Tagged with the service interface name, so any HTTP logging of this
                            // client appears under one log tag at info level.
                            Log.i(AccessControlService.class.getSimpleName(), message);
                        }
                    })
                    .build()
                    .create(AccessControlService.class);
            // The client copies the callbacks set into its own list, so changes made to this
            // builder afterwards do not reach an already built client.
            return new PhotoPlatformClientImpl(mContext, mLooper, mConnectionCallbacks, mService);
        }
    }

    /**
     * <p>Starts the platform activity.  If the application associated with the
     * client is not installed, this start will take the user to the Google Play Store.</p>
     *
     * @param activity          The activity through which to start the intent
     * @param packageManager    The package manager used to detect if the PhotoPlatform app
     *                          is installed
     * @param doneIntent        The {@link android.app.PendingIntent} to be executed when the user
     *                          has completed what he/she is doing. This is where you
     *                          should handle completing the app (if so desired). This intent must
     *                          have an {@link android.app.Activity} as its destination.
     * @param hideDone          hide "done" action button from Cloud UI
     * @throws PhotoPlatformException If the {@link android.content.pm.PackageManager} is null.
     */
    void startPhotoPlatformActivity(Activity activity, PackageManager packageManager,
                                    PendingIntent doneIntent, boolean hideDone)
            throws PhotoPlatformException;

    /**
     * <p>Plays the video for streaming. Redirects to com.htc.video.PlayerActivity.</p>
     *
     * @param context           The context through which to start the intent
     * @param uri               The video streaming uri. A null uri is ignored.
     * @param mimeType          The video mime type, like video/mp4.
     */
    void playVideo(Context context, Uri uri, String mimeType);

    /**
     * Starts the request for whether this device may access Photo Platform.
     * @param listener the callback
     * @param cm activity ConnectivityManager
     */
    void requestAccess(AccessControlCallbacks listener, ConnectivityManager cm);

    /**
     * Fetch last result
     * @return true if access granted; false otherwise
     */
    boolean requestAccess();

    /**
     * Gets the user data from the service. Null if it could not be retrieved.
     * @throws PhotoPlatformException if the service is not connected.
     */
    UserData getUserData();

    /**
     * <p>Returns {@code true} if currently connected to the service.  Connecting is how
     * communication takes place, and is required before operating on photo platform data.</p>
     */
    boolean isConnected();

    /**
     * <p>Checks if the Photo Platform application is installed correctly.
     *
     * @param packageManager            The package manager used to determine if the
     *                                  Photo Platform app is installed.
     * @return                          Returns true if PhotoPlatform is installed.
     * @throws PhotoPlatformException   Thrown if the package manager is {@code null}.
     */
    boolean isPhotoPlatformInstalled(PackageManager packageManager) throws PhotoPlatformException;

    /**
     * <p>Connects to the service.  Connecting is how communication takes place, and is required
     * before operating on photo platform data.</p>
     *
     * <p>After successfully connecting, the registered {@link ConnectionCallbacks}
     * will be triggered.</p>
     *
     * <p>This method has no effect if there is an outstanding call to connect() or
     * the client is already connected.</p>
     */
    void connect();

    /**
     * <p>Disconnects from the service.  Communication to the service cannot take place
     * after disconnecting.</p>
     *
     * <p>This method has no effect if there is no connection to the service or a call to connect()
     * is still outstanding.</p>
     */
    void disconnect();

    /**
     * <p>Unregisters connection callbacks.</p>
     *
     */
    void unregisterConnectionCallbacks(ConnectionCallbacks connectionCallbacks);

    /**
     * <p>Registers the PhotoPlatform Listener so the client can listen to the callback.</p>
     * @see com.drarevio.mercury.PhotoPlatformListener
     *
     */
    void registerPhotoPlatformListener(PhotoPlatformListener listener);

    /**
     * <p>Unregisters the PhotoPlatform Listener.</p>
     * @see com.drarevio.mercury.PhotoPlatformListener
     *
     */
    void unregisterPhotoPlatformListener(PhotoPlatformListener listener);

}
