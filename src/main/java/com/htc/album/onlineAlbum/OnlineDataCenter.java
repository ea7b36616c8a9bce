/*
 * Client-side front end through which the album UI reaches an out-of-process data center service,
 * with one lazily created instance for "facebook" and one for "flickr". Callers get an instance
 * through getDataCenter, which registers their Context and binds the shared service connection
 * through one registered context; unbindContext moves the binding to another context or, when none
 * remain, releases everything. List and user queries go through the bound service and turn an
 * error code carried by a lone returned item into an exception, while comment and single-photo
 * lookups call the social network client directly. Full-size downloads are shared per URL: waiting
 * callbacks collect in wLists under photoLock, the service reports back through mCallback, and
 * results are fanned out on a single-thread callback executor. The count of active downloads in
 * download_keys drives status notifications to registered listeners, and static helpers decode,
 * scale and crop bitmaps into square thumbnails.
 */
package com.htc.album.onlineAlbum;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.album.ImageManager;
import com.htc.album.LayoutConstants;
import com.htc.album.onlineItem.CacheAlbum;
import com.htc.album.onlineItem.CacheComment;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.onlineItem.CacheUser;
import com.htc.album.onlineItem.DataCenterCallback;
import com.htc.album.onlineItem.DownloadCapsule;
import com.htc.album.onlineItem.PhotoDownloadStatusListener;
import com.htc.album.util.MapperHelper;
import com.htc.album.util.OrderedConcurrentHashMap;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.Comment;
import com.htc.socialnetwork.Photo;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.util.media.ImageUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class OnlineDataCenter {

            private static final String tag = "OnlineDataCenter";
            /**
             * Guards the waiting sets in wLists together with the fan-out to their callbacks, so a
             * capsule cannot join a set while that set's callbacks are being run and cleared.
             */
            private static ReentrantLock photoLock = new ReentrantLock();

            /**
             * Single-thread pool for download lookups and cancel requests, created on first use by
             * the constructor or getWorker and discarded by shutdownWorker; with one thread, its
             * tasks run strictly in submission order.
             */
            private static ExecutorService worker = null;
            /**
             * Separate single-thread pool used for finished full-size and thumbnail results and
             * for reporting a refused download request, so that callback work stays off the binder
             * thread and the download worker.
             */
            private static ExecutorService cbWorker = null;
            private static final int WORKER_SIZE = 1;

            private static OrderedConcurrentHashMap<String, CachePhoto> sPhotos = new OrderedConcurrentHashMap<String, CachePhoto>();
            /**
             * Maps each URL being downloaded to the key the service returned for it; the map going
             * from empty to non-empty or back triggers status notifications, and registerDLListner
             * reports whether it is empty.
             */
            private static Map<String, Long> download_keys = new ConcurrentHashMap<String, Long>();
            /**
             * Maps a URL to the callbacks waiting for it; a non-empty set means a download for
             * that URL has already been requested, so later requests only join the set. Sets are
             * cleared and removed when the result or error arrives.
             */
            private static Map<String, Set<DownloadCapsule>> wLists = Collections.synchronizedMap(new HashMap<String, Set<DownloadCapsule>>());

            /**
             * Contexts of current clients, most recently registered at index 0; several methods
             * take element 0 for cache paths, and an empty list makes finished results and new
             * download requests do nothing.
             */
            private static Vector<Context> mRegCtxs = new Vector<Context>();
            /**
             * The registered context through which the service is currently bound, or null when
             * unbound; unbindContext must call unbindService on this same context.
             */
            private static Context mBindingContext = null;
            /**
             * Per-service instances shared by all callers, created on first request and reset to
             * null when the last context unregisters.
             */
            private static OnlineDataCenter facebookDC = null;
            private static OnlineDataCenter flickrDC = null;

            /**
             * Listeners for the overall downloading status; the vector itself is the monitor held
             * while adding, removing and notifying.
             */
            private static Vector<PhotoDownloadStatusListener> mDLListeners = new Vector<PhotoDownloadStatusListener>();
            /**
             * Thumbnail callbacks keyed by service name plus album ID, so "flickr" and album "42"
             * give the key "flickr42"; only one callback is kept per key.
             */
            private static ConcurrentHashMap<String, DataCenterCallback> thumbCBs = new ConcurrentHashMap<String, DataCenterCallback>();
            /**
             * Binder proxy to the data center service; null until onServiceConnected runs and
             * again after a disconnect or unbind, which is why callers go through the wait in
             * getMService.
             */
            private static IDataCenterService mService = null;

            /**
             * The same connection object is used for every bind and unbind, since unbindService
             * must be given the instance that was bound.
             */
            private static ServiceConnection mConnection = new ServiceConnection() {
                        public void onServiceConnected(ComponentName className, IBinder service) {
                            Log.d(tag, "[HTCAlbum][OnlineDataCenter][onServiceConnected]: Begin");

                            mService = IDataCenterService.Stub.asInterface(service);

                            try {
                                // Registers mCallback right after connecting so download results
                                // and errors reach this process; a failure here is only logged and
                                // mService stays set.
                                mService.registerCallback(mCallback);
                            } catch (RemoteException e) {
                                Log.d(tag, "[HTCAlbum][OnlineDataCenter][onServiceConnected]: RemoteException");
                            }

                            Log.d(tag, "[HTCAlbum][OnlineDataCenter][onServiceConnected]: End");

                        }

                        public void onServiceDisconnected(ComponentName className) {
                            // Clearing the proxy makes the next getMService call wait up to about
                            // three seconds for a reconnect before failing.
                            mService = null;
                            Log.d(tag, "[HTCAlbum][OnlineDataCenter][onServiceDisconnected]");
                        }
                    };


            /**
             * Delivers a finished full-size download to every callback waiting on its URL;
             * mCallback queues it on the callback worker.
             */
            private static class DownloadFinishedRunnable implements Runnable {
                        private String mPath = null;
                        private Bundle mBundle = null;
                        private CachePhoto mPhoto = null;

                        public DownloadFinishedRunnable(CachePhoto photo, String path, Bundle bundle) {
                            mPath = path;
                            mBundle = bundle;
                            mPhoto = photo;
                        }

                        public void run() {
                            if (mPath != null || mBundle != null) {
                                if (mRegCtxs.size() != 0) {
                                    // download_key is read as the URL that indexes wLists and
                                    // download_keys, matching the bundle
                                    // insertToListAndDLIfNeccesary sends with each request.
                                    String key = mBundle.getString("download_key");

                                    Set<DownloadCapsule> list = wLists.get(key);
                                    if (list != null && list.size() > 0) {
                                        try {
                                            // Held across the loop so no new capsule can join this
                                            // set between notifying and clearing it; a request
                                            // that arrives afterwards finds no set and starts a
                                            // fresh download.
                                            photoLock.lock();

                                            for (DownloadCapsule cap : list) {
                                                Bundle temp = cap.getExtras();
                                                DataCenterCallback dcb = cap.getDCB();
                                                dcb.onDCDLfinished(mPhoto, mPath, temp);
                                            }

                                            // Clearing, removing and decrementing after the loop
                                            // means each waiter is told once and the URL stops
                                            // counting as downloading; decDLCnt fires status 52 if
                                            // this was the last active download.
                                            list.clear();
                                            wLists.remove(key);
                                            decDLCnt(key);

                                        } finally {
                                            photoLock.unlock();
                                        }

                                    }
                                    // Dropping the references makes any second run of this
                                    // runnable a no-op, since both checks above then fail.
                                    mPath = null;
                                    mBundle = null;

                                }
                            }
                        }

            }

            /**
             * Binder callback the service invokes on a binder thread of this process; finished
             * results are handed to the callback worker, while errors are delivered directly on
             * the binder thread.
             */
            private static IDataCenterServiceCallBack mCallback = new IDataCenterServiceCallBack.Stub() {
                        @Override
                        public void onDCDLError(Bundle extras) throws RemoteException {
                            // Thumbnail errors carry key_thumb true and are ignored here; only
                            // full-size downloads have waiters in wLists.
                            boolean thumb = extras.getBoolean("key_thumb");
                            if (!thumb) {

                                String key = extras.getString("download_key");

                                // The count is lowered before the waiters are notified, so status
                                // listeners may hear of the change before the waiting callbacks
                                // run.
                                decDLCnt(key);

                                Log.e(tag, "[HTCAlbum][OnlineDataCenter][onDCDLError]: download error" + key + Thread.currentThread().getId());

                                Set<DownloadCapsule> list = wLists.get(key);
                                if (list != null && list.size() > 0) {

                                    try {
                                        photoLock.lock();
                                        // Each waiter gets a null exception with its own extras,
                                        // called on the binder thread while photoLock is held.
                                        for (DownloadCapsule cap : list) {
                                            Bundle temp = cap.getExtras();
                                            cap.getDCB().onDCDLError(null, temp);
                                        }

                                        list.clear();
                                        wLists.remove(key);

                                    } finally {
                                        photoLock.unlock();
                                    }

                                }
                            }
                        }

                        @Override
                        public void onDCDLfinished(final CachePhoto photo, final String path, final Bundle extras) throws RemoteException {

                            // Results that arrive after every client has unregistered are dropped.
                            if (mRegCtxs.size() == 0) {
                                return;
                            }

                            boolean thumb = extras.getBoolean("key_thumb");
                            // Thumbnail results go to the single callback registered for the key;
                            // if registerThumbCB was never called or stopLoadingThumbs removed it,
                            // the result is discarded.
                            if (thumb) {
                                String key = extras.getString("download_key");

                                final DataCenterCallback dcb = thumbCBs.get(key);
                                if (dcb != null) {
                                    getCBWorker().execute(new Runnable() {

                                                public void run() {
                                                    // Checked again because contexts may unregister
                                                    // while the task waits in the callback queue.
                                                    if (mRegCtxs.size() != 0) {
                                                        dcb.onDCDLfinished(photo, path, extras);
                                                    }
                                                }
                                            });
                                }
                            } else {
                                getCBWorker().execute(new DownloadFinishedRunnable(photo, path, extras));
                            }
                        }
                    };


            /**
             * Cleared by invokeStatusChange to stop a notifier thread that is still running; the
             * new notifier sets it back when it starts.
             */
            private static volatile boolean statusValid = true;
            /**
             * Thread currently delivering a status change; a notifier stops as soon as this field
             * no longer refers to itself.
             */
            private static volatile Thread invoker = null;
            private static final Object invokerLock = new Object();


            /**
             * Builds the client for the named service, sets its display size and cache directory,
             * and makes sure the download worker exists; getDataCenter keeps one instance per
             * service.
             */
            private OnlineDataCenter(String serviceName, Context ctx) throws SocialNetworkException {
                        mServiceName = serviceName;
                        mClient = SocialNetworkFactory.getSNClientByName(serviceName, ctx);
                        mClient.setDisplaySize(LayoutConstants.REC_PHOTO_WIDTH, LayoutConstants.REC_PHOTO_HEIGHT);
                        OnlineAlbumHelper.setCacheDir(ctx, mClient);

                        if (worker == null) {
                            worker = Executors.newFixedThreadPool(WORKER_SIZE);
                        }

                    }

            /**
             * Binds through the oldest registered context first, since registration inserts at
             * index 0 and this loop walks from the end; walking backwards also keeps the remaining
             * indexes valid when a context is removed. ServiceViewActivity contexts, and contexts
             * whose bindService returns false or throws SecurityException, are dropped from
             * mRegCtxs. The first success is stored in mBindingContext; if every attempt fails
             * nothing is bound and the list may end up empty.
             */
            private static synchronized void bindServiceIfNecessary() {
                        boolean bResult = false;
                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][bindServiceIfNecessary]: Begin");

                        if (mBindingContext == null) {

                            int cnt = mRegCtxs.size();
                            for (int i = cnt - 1; i >= 0; i--) {
                                Context context = mRegCtxs.get(i);

                                bResult = false;
                                // Bind to the service if the context is not a ServiceViewActivity
                                if (false == (context instanceof ServiceViewActivity)) {
                                    try {
                                        // The interface's class name serves as the intent action,
                                        // and BIND_AUTO_CREATE starts the service if it is not
                                        // running.
                                        Intent intent = new Intent(IDataCenterService.class.getName());
                                        bResult = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                                    } catch (SecurityException e) {
                                        Log.e(tag, "[HTCAlbum][OnlineDataCenter][bindServiceIfNecessary]: SecurityException");
                                    }
                                }

                                if (bResult) {
                                    Log.d(tag, "[HTCAlbum][OnlineDataCenter][bindServiceIfNecessary]: bind success: " + context.toString());
                                    mBindingContext = context;
                                    break;
                                } else {
                                    Log.e(tag, "[HTCAlbum][OnlineDataCenter][bindServiceIfNecessary]: bind failed: " + context.toString());
                                    mRegCtxs.remove(context);
                                }
                            }

                            Log.d(tag, "[HTCAlbum][OnlineDataCenter][bindServiceIfNecessary]: End");
                        } else {
                            Log.d(tag, "[HTCAlbum][OnlineDataCenter][bindServiceIfNecessary]: is bound.");
                        }
                    }

            /**
             * Moves the context to the front of mRegCtxs, removing any earlier entry so a context
             * never appears twice; it does not bind by itself.
             */
            public static synchronized void registerContext(Context ctx) {
                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][registerContext]: Begin");

                        mRegCtxs.remove(ctx);
                        mRegCtxs.add(0, ctx);
                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][registerContext]: " + ctx.toString() + " context size: " + mRegCtxs.size());

                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][registerContext]: End");
                    }

            /**
             * Maps the data center's error codes onto SocialNetworkException codes: 888 becomes
             * 2010, 889 becomes 2008, and anything else falls back to 2000.
             */
            private SocialNetworkException getSocialNetworkException(int errorCode) {
                        int socialErrCode = 2000;
                        switch (errorCode) {
                    case 888:
                        Log.e(tag, "[HTCAlbum][OnlineDataCenter][getSocialNetworkException]: ERROR_NETWORK");
                        socialErrCode = 2010;
                        break;
                    case 889:
                        Log.e(tag, "[HTCAlbum][OnlineDataCenter][getSocialNetworkException]: ERROR_COMMUNICATIONS");
                        socialErrCode = 2008;
                        break;
                    default:
                        break;

                }

                return new SocialNetworkException(socialErrCode);
            }

            private SocialNetworkException getOtherException() {
                int socialErrCode = 2000;
                return new SocialNetworkException(socialErrCode);
            }

            private AuthenticationException getAuthenticatioException() {
                return new AuthenticationException();
            }

            /**
             * Polls mService every 100 ms, at most 30 times, and throws the exception mapped from
             * 889, code 2008, if it is still null. An interrupted sleep is only printed and the
             * loop goes on, so the wait stays about three seconds; calling this on the UI thread
             * blocks that thread for that long.
             */
            private IDataCenterService getMService() throws SocialNetworkException {
                int cnt = 0;
                // Wait up to about three seconds for the service connection
                while (mService == null && cnt < 30) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    cnt++;
                }

                if (mService == null) throw getSocialNetworkException(889);

                return mService;
            }

            /**
             * The service reports failure as a one-element list whose only item carries an error
             * code: 888, 889 and 1222 become SocialNetworkException, 890 becomes
             * AuthenticationException, and any other code returns the list as is. For example, a
             * list holding one user with code 890 throws instead of returning. A RemoteException
             * is printed and null is returned, while an unreachable service throws from
             * getMService.
             */
            public List<CacheUser> getFriends(String userId) throws SocialNetworkException, AuthenticationException {

                Log.d(tag, "[HTCAlbum][OnlineDataCenter][getFriends]Begin");
                List<CacheUser> friends = null;
                int errorCode = 0;
                try {
                    friends = getMService().getFriends(mServiceName, userId);

                    if (friends != null && friends.size() == 1) {
                        CacheUser dummy = friends.get(0);
                        errorCode = checkErrorCode(dummy);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                switch (errorCode) {
                    case 888:
                        throw getSocialNetworkException(888);
                    case 889:
                        throw getSocialNetworkException(889);
                    case 890:
                        throw getAuthenticatioException();
                    case 1222:
                        throw getOtherException();
                    default:
                        break;
                }

                if (friends == null) {
                    Log.d(tag, "[HTCAlbum][OnlineDataCenter][getFriends]: null list");

                } else {
                    Log.d(tag, "[HTCAlbum][OnlineDataCenter][getFriends]: " + friends.size() + " friends");

                }

                Log.d(tag, "[HTCAlbum][OnlineDataCenter][getFriends]End");
                return friends;
            }

            /**
             * Unlike the list queries, the returned user is always checked for an error code, with
             * the same mapping as getFriends; after a RemoteException the code stays 0 and null is
             * returned.
             */
            public CacheUser getUserById(String userId) throws SocialNetworkException, AuthenticationException {

                int errorCode = 0;
                CacheUser user = null;
                try {
                    user = getMService().getUserById(mServiceName, userId);
                    errorCode = checkErrorCode(user);

                } catch (RemoteException e) {
                    Log.e(tag, "[HTCAlbum][OnlineDataCenter][getUserById]: RemoteException");
                    e.printStackTrace();

                }

                switch (errorCode) {
                    case 888:
                        throw getSocialNetworkException(888);
                    case 889:
                        throw getSocialNetworkException(889);
                    case 890:
                        throw getAuthenticatioException();
                    case 1222:
                        throw getOtherException();
                    default:
                        break;
                }

                return user;

            }


            /**
             * Same one-item error convention as getFriends, with maxNum passed straight to the
             * service; the cast needs the returned list to be an ArrayList or a ClassCastException
             * is thrown.
             */
            public List<CachePhoto> getRecentPhotos(String userId, int maxNum) throws SocialNetworkException, AuthenticationException {
                Log.d(tag, "[HTCAlbum][OnlineDataCenter][getRecentPhotos]: Begin");
                ArrayList<CachePhoto> photos = null;
                int errorCode = 0;
                try {
                    photos = (ArrayList<CachePhoto>) getMService().getRecentPhotos(mServiceName, userId, maxNum);

                    if (photos != null && photos.size() == 1) {
                        CachePhoto dummy = photos.get(0);
                        errorCode = checkErrorCode(dummy);
                    }

                } catch (RemoteException e) {
                    Log.e(tag, "[HTCAlbum][OnlineDataCenter][getRecentPhotos]: RemoteException");
                    e.printStackTrace();
                }

                switch (errorCode) {
                    case 888:
                        throw getSocialNetworkException(888);
                    case 889:
                        throw getSocialNetworkException(889);
                    case 890:
                        throw getAuthenticatioException();
                    case 1222:
                        throw getOtherException();
                    default:
                        break;
                }

                Log.d(tag, "[HTCAlbum][OnlineDataCenter][getRecentPhotos]: End");
                return photos;
            }


            /**
             * Registers the context if it is new, binds if nothing is bound yet, and returns the
             * shared instance for the client's service name. Only "facebook" and "flickr" are
             * recognised; any other name returns null, although the context is still registered.
             * Unlike registerContext, an already registered context keeps its place in the list.
             */
            public static OnlineDataCenter getDataCenter(SocialNetworkClient client, Context ctx) throws SocialNetworkException {
                Log.d(tag, "[HTCAlbum][OnlineDataCenter][getDataCenter]: Begin");
                OnlineDataCenter center = null;
                String serviceName = client.getServiceName();

                if (!mRegCtxs.contains(ctx)) {
                    mRegCtxs.add(0, ctx);
                }

                bindServiceIfNecessary();
                Log.d(tag, "[HTCAlbum][OnlineDataCenter][getDataCenter]: " + serviceName);
                if (serviceName.equals("facebook")) {
                    if (facebookDC == null) {
                        facebookDC = new OnlineDataCenter(serviceName, ctx);
                    }

                    center = facebookDC;

                } else if (serviceName.equals("flickr")) {
                    if (flickrDC == null) {
                        flickrDC = new OnlineDataCenter(serviceName, ctx);
                    }

                    center = flickrDC;
                }

                Log.d(tag, "[HTCAlbum][OnlineDataCenter][getDataCenter]: End");
                return center;
            }


            /**
             * Moves the context to the front, binds if needed and returns the shared instance:
             * "flickr" gets the flickr instance, and every other name, null included, gets the
             * facebook one.
             */
            public static OnlineDataCenter getDataCenter(String serviceName, Context ctx) throws SocialNetworkException {
                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][getDataCenter]: Begin");

                registerContext(ctx);
                bindServiceIfNecessary();

                Log.d(tag, "[HTCAlbum][OnlineDataCenter][getDataCenter]: " + serviceName);
                OnlineDataCenter center = null;

                if ("flickr".equals(serviceName)) {
                    if (flickrDC == null) {
                        flickrDC = new OnlineDataCenter("flickr", ctx);
                    }

                    center = flickrDC;
                } else {
                    if (facebookDC == null) {
                        facebookDC = new OnlineDataCenter("facebook", ctx);
                    }
                    center = facebookDC;
                }

                Log.d(tag, "[HTCAlbum][OnlineDataCenter][getDataCenter]: End");
                return center;
            }


            /**
             * Reads the error code carried by a returned item; the caller must pass a non-null
             * item.
             */
            private int checkErrorCode(OnlineItem item) {
                        return item.getErrorCode();
                    }


            /**
             * Builds a square thumbnail without the disk cache: a subsampled decode, then scaling
             * the shorter side to decodeSize, then a centre crop. Returns null when either size
             * read from the file is below 1 or the decode fails.
             */
            public Bitmap loadSquareBitmap2(String filePath, int decodeSize) {
                        Bitmap bitmap = null;
                        int[] nDimensionSrc = ImageUtil.getOriginalSize(filePath);

                        if (nDimensionSrc[0] < 1 || nDimensionSrc[1] < 1) return null;

                        bitmap = bitmapDecodeBySample(filePath, decodeSize);
                        if (bitmap != null) {
                            bitmap = bitmapResizeByProportion(bitmap, decodeSize);
                            bitmap = bitmapCropCenter(bitmap, decodeSize, decodeSize);
                        }
                        return bitmap;
                    }

            /**
             * Two-pass decode: the first call only fills the bounds in options, then the sample
             * size from ImageManager.computeSampleSize is applied to the real decode in RGB_565
             * without dithering, which uses half the memory of ARGB_8888. Returns null when the
             * file cannot be decoded.
             */
            public static Bitmap bitmapDecodeBySample(String szFilePath, int nTarget) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(szFilePath, options);

                        options.inSampleSize = ImageManager.computeSampleSize(options, nTarget);
                        options.inJustDecodeBounds = false;
                        options.inDither = false;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        return BitmapFactory.decodeFile(szFilePath, options);

                    }

            /**
             * Scales so the shorter side equals nDimTarget while keeping the aspect ratio. The
             * ratio is computed in int before being stored as float, so the long side is
             * truncated: target 100 gives 100x200 for a 300x600 source and 100x233 for a 300x700
             * one. The source is recycled by bitmapResize when a new bitmap is made.
             */
            public static Bitmap bitmapResizeByProportion(Bitmap bitmapSrc, int nDimTarget) {
                        Bitmap bitmapNew = null;
                        if (bitmapSrc == null) return null;
                        float nWidth = 0;
                        float nHeight = 0;


                        int nWidthSrc = bitmapSrc.getWidth();
                        int nHeightSrc = bitmapSrc.getHeight();


                        if (nWidthSrc < nHeightSrc) {
                            nWidth = nDimTarget;
                            nHeight = nDimTarget * nHeightSrc / nWidthSrc ;
                        } else if (nWidthSrc > nHeightSrc) {
                            nWidth = nDimTarget * nWidthSrc / nHeightSrc ;
                            nHeight = nDimTarget;
                        } else {
                            nWidth = nDimTarget;
                            nHeight = nDimTarget;
                        }

                        bitmapNew = bitmapResize(bitmapSrc, (int) nWidth, (int) nHeight);
                        return bitmapNew;

                    }


            /**
             * Scales the whole source by separate x and y factors with filtering; 300x600 to
             * 100x200 uses one third on both axes. Bitmap.createBitmap may hand back the source
             * itself, and the source is recycled whenever a different object comes back, including
             * null after OutOfMemoryError, so callers must not use bitmapSrc afterwards.
             */
            public static Bitmap bitmapResize(Bitmap bitmapSrc, int nWidth, int nHeight) {
                        Bitmap bitmapNew = null;
                        if (bitmapSrc == null) return null;

                        Matrix matrix = new Matrix();

                        int nWidthSrc = bitmapSrc.getWidth();
                        int nHeightSrc = bitmapSrc.getHeight();
                        float scaleWidth = ((float) nWidth) / nWidthSrc;
                        float scaleHeight = ((float) nHeight) / nHeightSrc;
                        matrix.postScale(scaleWidth, scaleHeight);
                        try {
                            bitmapNew = Bitmap.createBitmap(bitmapSrc, 0, 0, nWidthSrc, nHeightSrc, matrix, true);
                        } catch (java.lang.OutOfMemoryError e) {
                            bitmapNew = null;
                        }
                        if (bitmapSrc.equals(bitmapNew) == false) {
                            bitmapSrc.recycle();
                        }
                        return bitmapNew;
                    }


            /**
             * Cuts a nWidthDest by nHeightDest window from the middle: a 100x200 source cropped to
             * 100x100 starts at x 0, y 50. If the window is larger than the source a margin turns
             * negative, createBitmap throws and null is returned. As in bitmapResize, the source
             * is recycled unless the same object came back.
             */
            public static Bitmap bitmapCropCenter(Bitmap bitmapSrc, int nWidthDest, int nHeightDest) {
                        Bitmap bitmapNew = null;
                        if (bitmapSrc == null) return null;

                        int nWidthSrc = bitmapSrc.getWidth();
                        int nHeightSrc = bitmapSrc.getHeight();
                        int nXMargin = (nWidthSrc - nWidthDest) / 2;
                        int nYMargin = (nHeightSrc - nHeightDest) / 2;
                        try {
                            bitmapNew = Bitmap.createBitmap(bitmapSrc, nXMargin, nYMargin, nWidthDest, nHeightDest);
                        } catch (Exception e) {
                            bitmapNew = null;
                        }

                        if (bitmapSrc.equals(bitmapNew) == false) {
                            bitmapSrc.recycle();
                        }
                        return bitmapNew;
                    }

            /**
             * A source that is already exactly decodeSize square serves as its own cache entry and
             * nothing is written. Otherwise the cache name comes from the target dimensions; when
             * OnlineAlbumHelper.countNewSize returns null the shorter side is used, so 800x600
             * becomes 600x600. A non-empty cached file is decoded; otherwise MapperHelper builds
             * the thumbnail and the service is asked to write it. Any exception is logged and
             * whatever bitmap was obtained so far, possibly null, is returned.
             */
            public Bitmap loadSquareBitmap(String filePath, int decodeSize) {

                Bitmap bitmap = null;

                int[] nDimensionSrc = ImageUtil.getOriginalSize(filePath);

                if (nDimensionSrc[0] < 1 || nDimensionSrc[1] < 1) return null;

                String cachedFileName = null;
                String cachedFileName2 = null;
                if (nDimensionSrc[0] == decodeSize && nDimensionSrc[1] == decodeSize) {
                    cachedFileName = filePath;
                } else {
                    int[] newDimensions = OnlineAlbumHelper.countNewSize(nDimensionSrc[0], nDimensionSrc[1], decodeSize, decodeSize);
                    if (newDimensions == null) {
                        if (nDimensionSrc[0] > nDimensionSrc[1]) {
                            newDimensions = new int[2];
                            newDimensions[0] = nDimensionSrc[1];
                            newDimensions[1] = nDimensionSrc[1];
                        } else {
                            newDimensions = new int[2];
                            newDimensions[0] = nDimensionSrc[0];
                            newDimensions[1] = nDimensionSrc[0];
                        }
                    }


                    // The relative name is kept apart because writeToCacheDir hands it to the
                    // service, while the full path is only used to look for an existing file.
                    cachedFileName2 = OnlineAlbumHelper.generateFileName(filePath, newDimensions[0], newDimensions[1], -1);
                    cachedFileName = mClient.getCachePath() + cachedFileName2;

                }
                try {
                    File file = new File(cachedFileName);

                    // An empty file counts as missing, so the thumbnail is built again.
                    if (file.exists() && file.length() > 0) {
                        bitmap = BitmapFactory.decodeFile(cachedFileName);

                    } else {
                        bitmap = MapperHelper.miniThumbBitmap(null, this, filePath, decodeSize, false, null);

                        if (bitmap != null) {
                            writeToCacheDir(bitmap, 100, cachedFileName2);
                        }
                    }
                } catch (Exception e) {
                    Log.e(tag, "[HTCAlbum][OnlineDataCenter][loadSquareBitmap]: Exception" + e.getMessage());
                }

                if (bitmap == null) {

                    Log.e(tag, "[HTCAlbum][OnlineDataCenter][loadSquareBitmap]: null bitmap");
                }
                return bitmap;
            }



            /**
             * Decodes the full file, then resizes it to a small fixed height: size 11 gives 82 for
             * portrait and 58 for landscape or square images, with the width following the aspect
             * ratio in float. A 600x800 image gives 82 / 800 * 600 = 61.5, cast to 61x82; an
             * 800x600 image gives about 77x58.
             */
            public Bitmap loadCommentBitmap(String filePath) {
                        Bitmap bitmap = null;

                        int size = 11;
                        int[] nDimensionSrc = ImageUtil.getOriginalSize(filePath);

                        if (nDimensionSrc[0] < 1 || nDimensionSrc[1] < 1) return null;

                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][loadResizedBitmap]: " + nDimensionSrc[0] + " : " + nDimensionSrc[1]);
                        float nWidth = 0;
                        float nHeight = 0;

                        if (nDimensionSrc[0] < nDimensionSrc[1]) {
                            nHeight = size * 7 + 5;
                            nWidth = nHeight / nDimensionSrc[1] * nDimensionSrc[0];

                        } else if (nDimensionSrc[0] > nDimensionSrc[1]) {
                            nHeight = size * 5 + 3;
                            nWidth = nHeight / nDimensionSrc[1] * nDimensionSrc[0];
                        } else {
                            nWidth  = nHeight = size * 5 + 3;
                        }

                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][loadResizedBitmap]: " + nWidth + " : " + nHeight);
                        bitmap = BitmapFactory.decodeFile(filePath);
                        bitmap = MapperHelper.resize(bitmap, (int) nWidth, (int) nHeight);
                        return bitmap;

                    }

            /**
             * Hands the bitmap, quality and relative path to the service, which writes the file; a
             * RemoteException is only logged, but an unreachable service throws from getMService.
             */
            public void writeToCacheDir(Bitmap bitmap, int quality, String filePath) throws SocialNetworkException {
                        try {
                            getMService().addPhotoToCahe(mServiceName, bitmap, quality, filePath);
                        } catch (RemoteException e) {
                            Log.e(tag, "[HTCAlbum][OnlineDataCenter][writeToCacheDir]: RemoteException");
                        }
                    }


            /**
             * Callers must pass the same Context object that registered. If it held the binding,
             * the service is unbound and mService cleared at once, then another registered context
             * takes over the binding. When no contexts remain, both instances cancel their
             * downloads and drop their listeners, are discarded, and the factory is released, so
             * the next getDataCenter builds fresh instances. cancelAllDL only queues its work,
             * which runs on the download worker after this method returns.
             */
            public static synchronized void unbindContext(Context ctx) {
                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][unbindContext]: Begin");

                        mRegCtxs.remove(ctx);
                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][unbindContext]: " + ctx.toString() + "context size: " + mRegCtxs.size());
                        if (ctx == mBindingContext) {

                            Log.d(tag, "[HTCAlbum][OnlineDataCenter][unbindContext]: unbinding: " + mBindingContext.toString());
                            mBindingContext.unbindService(mConnection);
                            mBindingContext = null;
                            mService = null;
                            Log.d(tag, "DC IDataCenterService DisConnected");

                            if (mRegCtxs.size() > 0) {
                                bindServiceIfNecessary();
                            }

                        }

                        if (mRegCtxs.size() == 0) {
                            Log.d(tag, "[HTCAlbum][OnlineDataCenter][unbindContext]: No more clients. release resources.");
                            if (facebookDC != null) {
                                facebookDC.cancelAllDL(null);
                                facebookDC.clearDLListener();
                                facebookDC = null;
                            }

                            if (flickrDC != null) {
                                flickrDC.cancelAllDL(null);
                                flickrDC.clearDLListener();
                                flickrDC = null;
                            }

                            SocialNetworkFactory.release();
                            mBindingContext = null;
                        }

                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][unbindContext]: End " + mRegCtxs.size());
                    }


            /**
             * Client for this instance's service, used directly for comments, single photos, login
             * data and the cache path.
             */
            private SocialNetworkClient mClient = null;
            /**
             * Passed to every service call so the service knows which network a request belongs
             * to.
             */
            private String mServiceName = null;


            /**
             * Builds the full-size cache path for a URL from the most recently registered context,
             * without checking that the file exists; null or empty input gives null. At least one
             * context must be registered, since Vector.get(0) throws on an empty list.
             */
            public String peekPhotoPathByUrl(String uri) {
                        String rtnPath = null;
                        if (uri != null && uri.length() != 0) {

                            Context ctx = mRegCtxs.get(0);
                            rtnPath = OnlineAlbumHelper.getCachePath(ctx) + OnlineAlbumHelper.getImageFileName(ctx, mServiceName, uri);
                        }

                        return rtnPath;
                    }



            /**
             * Starts an asynchronous fetch and always returns null, with the path delivered
             * through dcc. A string that java.net.URL rejects is only logged and dcc is never
             * called, and a null or empty string returns at once. On the worker, a cached file is
             * reported straight away with a null photo; otherwise the request joins or starts a
             * shared download.
             */
            public String downloadPhotobyUrl(String urlStr, DataCenterCallback dcc, Bundle bundle) {
                        try {

                            if (urlStr == null || urlStr.length() < 1) return null;

                            URL url = new URL(urlStr);
                            if (url != null) {
                                final Bundle extras = bundle;
                                final String uri = urlStr;
                                final DataCenterCallback dcb = dcc;

                                getWorker().execute(new Runnable() {

                                            public void run() {
                                                if (mRegCtxs.size() != 0) {
                                                    String newPath = peekPhotoPathByUrl(uri);
                                                    CachePhoto photo = sPhotos.get(uri);

                                                    File file = (newPath == null ? null : new File(newPath));

                                                    // A path whose file does not exist yet counts as no
                                                    // path, so the download is requested.
                                                    if (file == null || !file.exists()) newPath = null;

                                                    if (newPath == null || newPath.length() == 0) {
                                                        DownloadCapsule cap = new DownloadCapsule(dcb, extras);

                                                        insertToListAndDLIfNeccesary(uri, cap);
                                                    } else {
                                                        // Cache hit: the callback runs on the download
                                                        // worker thread, not on the callback worker.
                                                        dcb.onDCDLfinished(null, newPath, extras);
                                                    }

                                                }
                                            }
                                        });
                            }

                        } catch (MalformedURLException e) {
                            Log.e(tag, "[HTCAlbum][OnlineDataCenter][downloadPhotobyUrl]: MalformedURLException");

                        }

                        return null;
                    }


            /**
             * Joins a running download for the URL or asks the service to start one, all under
             * photoLock, so two requests for one URL cannot both start downloads. The request
             * bundle carries the URL as download_key, which mCallback later uses to find the
             * waiters. A returned key of -1 means the service refused, and the callback gets
             * exception code 2010 on the callback worker. An empty set left by cancelAllDL is
             * reused rather than replaced. Exceptions, including a failed wait in getMService, are
             * only logged and no callback is made.
             */
            private void insertToListAndDLIfNeccesary(final String url, final DownloadCapsule cap) {

                        if (mRegCtxs.size() == 0) {
                            return;
                        }

                        photoLock.lock();
                        try {
                            Set<DownloadCapsule> list = wLists.get(url);
                            if (list != null && list.size() != 0) {
                                // a download for this url is already running, just wait for it
                                list.add(cap);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("download_key", url);
                                long dl_key = getMService().downloadPhotobyUrl(mServiceName, url, null, bundle);
                                if (dl_key != -1) {
                                    incDLCnt(url, dl_key);
                                    if (list == null) {
                                        // A TreeSet orders its elements by comparison, so
                                        // DownloadCapsule must be comparable, and capsules that
                                        // compare equal are kept only once.
                                        list = Collections.synchronizedSet(new TreeSet<DownloadCapsule>());
                                        wLists.put(url, list);
                                    }
                                    list.add(cap);
                                } else {
                                    getCBWorker().execute(new Runnable() {
                                                public void run() {
                                                    Bundle extras = cap.getExtras();
                                                    cap.getDCB().onDCDLError(new SocialNetworkException(2010), extras);
                                                }
                                            });
                                }
                            }

                        } catch (Exception e) {
                            Log.e(tag, "[HTCAlbum][OnlineDataCenter][insertToListAndDLIfNeccesary]: Exception");
                            e.printStackTrace();
                        } finally {
                            photoLock.unlock();
                        }

                    }

            /**
             * Removes this callback's waiting entry for the URL through a probe capsule with null
             * extras, matched by the TreeSet's comparison. The download itself goes on and its
             * count is not touched, so other waiters and the status are unaffected.
             */
            public void cancelDL(final String url, final DataCenterCallback dcb) {

                        photoLock.lock();
                        try {
                            if (wLists.containsKey(url)) {
                                Set<DownloadCapsule> list = wLists.get(url);
                                list.remove(new DownloadCapsule(dcb, null));
                            }
                        } finally {
                            photoLock.unlock();
                        }
                    }


            /**
             * Photos of one album, with the same one-item error convention and exceptions as
             * getFriends.
             */
            public List<CachePhoto> getPhotos(String aid) throws SocialNetworkException, AuthenticationException {

                        List<CachePhoto> photos = null;
                        int errorCode = 0;
                        try {
                            photos = getMService().getPhotos(mServiceName, aid);

                            if (photos != null && photos.size() == 1) {
                                CachePhoto dummy = photos.get(0);
                                errorCode = checkErrorCode(dummy);
                            }

                        } catch (RemoteException e) {
                            Log.e(tag, "[HTCAlbum][OnlineDataCenter][getPhotos]: RemoteException");
                            e.printStackTrace();
                        }

                        switch (errorCode) {
                            case 888:
                                throw getSocialNetworkException(888);
                            case 889:
                                throw getSocialNetworkException(889);
                            case 890:
                                throw getAuthenticatioException();
                            case 1222:
                                throw getOtherException();
                            default:
                                break;
                        }

                        return photos;
                    }

            /**
             * Albums of one user, with the same one-item error convention and exceptions as
             * getFriends.
             */
            public List<CacheAlbum> getAlbums(String userId) throws SocialNetworkException, AuthenticationException {
                        List<CacheAlbum> albums = null;
                        int errorCode = 0;
                        try {
                            albums = getMService().getAlbums(mServiceName, userId);

                            if (albums != null && albums.size() == 1) {
                                CacheAlbum dummy = albums.get(0);
                                errorCode = checkErrorCode(dummy);
                            }

                        } catch (RemoteException e) {
                            Log.e(tag, "[HTCAlbum][OnlineDataCenter][getAlbums]: RemoteException");
                            e.printStackTrace();

                        }

                        switch (errorCode) {
                            case 888:
                                throw getSocialNetworkException(888);
                            case 889:
                                throw getSocialNetworkException(889);
                            case 890:
                                throw getAuthenticatioException();
                            case 1222:
                                throw getOtherException();
                            default:
                                break;
                        }

                        return albums;

                    }

            /**
             * One list reused by every getPhotoComments call on this instance: each call clears
             * and refills it and returns the same object, so a caller holding an earlier result
             * sees it change.
             */
            List<CacheComment> mlistComment = Collections.synchronizedList(new ArrayList<CacheComment>());

            /**
             * Fetches comments from the client rather than the service and wraps each in a
             * CacheComment; an exception or an empty result leaves the shared list empty.
             */
            public List<CacheComment> getPhotoComments(String szPhotoID) {

                        List<Comment> com = null;
                        mlistComment.clear();

                        try {
                            com = mClient.getPhotoComments(szPhotoID);
                        } catch (Exception e) {
                            Log.e(tag, "[HTCAlbum][OnlineDataCenter][getPhotoComments]: " + e.getMessage());
                        }

                        if (com == null || com.size() == 0) {
                            Log.w(tag, "[HTCAlbum][OnlineDataCenter][getPhotoComments]: no Comments!!");
                        } else {
                            Log.d(tag, "[HTCAlbum][OnlineDataCenter][getPhotoComments]: " + com.size());
                            for (Comment c : com) {
                                CacheComment cacheComment = new CacheComment(c);
                                mlistComment.add(cacheComment);

                            }
                        }

                        return mlistComment;
                    }

            /**
             * Fetches one photo from the client and wraps it in a CachePhoto; returns null when no
             * photo comes back or any exception is thrown.
             */
            public CachePhoto getPhotoByID(String szPhotoID) {
                        Photo photo = null;
                        CachePhoto cp = null;
                        try {
                            photo = mClient.getPhotoById(szPhotoID);
                            if (photo != null) {
                                cp = new CachePhoto(photo, -1);
                            }

                        } catch (Exception e) {
                            Log.e(tag, "[HTCAlbum][OnlineDataCenter][getPhotoByID]: " + e.getMessage());
                        }
                        return cp;
                    }

            /**
             * Counts comments by fetching the whole list from the client; any failure counts as 0.
             */
            public int getPhotoCommentCount(String szPhotoID) {
                        List<Comment> com = null;
                        int nCommentCount = 0;
                        try {
                            com = mClient.getPhotoComments(szPhotoID);
                        } catch (Exception e) {
                            Log.w(tag, "[HTCAlbum][OnlineDataCenter][getPhotoCommentCount]: no comments");
                        }
                        if (com != null) {
                            nCommentCount = com.size();
                        }

                        return nCommentCount;

                    }


            /**
             * Returns true only when addPhotoComment returned without throwing.
             */
            public boolean setPhotoComments(String szPhotoID, String szComment) {
                        boolean bResult = false;
                        try {
                            mClient.addPhotoComment(szPhotoID, szComment);
                            bResult = true;
                        } catch (Exception e) {
                            Log.e(tag, "[HTCAlbum][OnlineDataCenter][setPhotoComments]: Exception: " + e.getMessage());
                        }

                        return bResult;
                    }

            /**
             * Queued on the download worker, so it runs after lookups queued before it. Under
             * photoLock it empties every waiting set, for both services because wLists is static,
             * and removes each URL's key, so listeners get status 52 once the map is empty; then
             * it asks the service to stop all downloads for this service name. The emptied sets
             * stay in wLists and waiting callbacks are not told; a later result for such a URL
             * finds an empty set and does nothing.
             */
            public void cancelAllDL(final DataCenterCallback dcb) {

                getWorker().execute(new Runnable() {

                            public void run() {
                                photoLock.lock();
                                try {
                                    Set<Map.Entry<String, Set<DownloadCapsule>>> set = wLists.entrySet();
                                    Iterator<Map.Entry<String, Set<DownloadCapsule>>> itr = set.iterator();
                                    DownloadCapsule cap = new DownloadCapsule(dcb, null);
                                    while (itr.hasNext()) {
                                        Map.Entry<String, Set<DownloadCapsule>> entry = itr.next();
                                        Set<DownloadCapsule> list = entry.getValue();
                                        list.clear();
                                        decDLCnt(entry.getKey());
                                    }

                                    IDataCenterService service = null;

                                    try {
                                        service = getMService();
                                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][cancelAllDL]: stop all downloads");
                                        service.stopAllDownloads(mServiceName, false);
                                    } catch (Exception e) {
                                        Log.e(tag, "[HTCAlbum][OnlineDataCenter][cancelAllDL]: Exception");
                                        e.printStackTrace();
                                    }

                                } finally {
                                    photoLock.unlock();

                                }

                            }
                        });
            }

            /**
             * Asks the service to remove the user for this network; any failure, a missing
             * connection included, is only logged.
             */
            public void removeUser(String userID) {
                        try {
                            getMService().removeUser(mServiceName, userID);
                        } catch (Exception e) {
                            Log.e(tag, "[HTCAlbum][OnlineDataCenter][removeUser]: Exception");
                            e.printStackTrace();
                        }

                    }

            /**
             * Uses the most recently registered context for the reset and ignores every other
             * code; with no registered context nothing happens.
             */
            private void handleSocialNetworkException(SocialNetworkException e) {
                        int errorCode = e.getErrorCode();

                        // cache access error: reset the cache directory
                        if (errorCode == 2002 && mRegCtxs.size() > 0) {
                            OnlineAlbumHelper.setCacheDir(mRegCtxs.get(0), mClient);
                        }

                    }

            /**
             * Logs the calling thread's ID.
             */
            public void onError(Exception exception, Bundle bundle) {
                        Log.e(tag, "[HTCAlbum][OnlineDataCenter][onError]: thread error: " + Thread.currentThread().getId());

                    }


            public String getServiceName() {
                        return mServiceName;
                    }


            public void savePathsHM() {
            }

            private void restoreOldPhotos(Context ctx) {
            }


            /**
             * Creates the single-thread download worker on first use or after shutdownWorker.
             */
            public static Executor getWorker() {
                        if (worker == null) {
                            worker = Executors.newFixedThreadPool(WORKER_SIZE);
                        }

                        return worker;
                    }

            /**
             * Synchronized creation of the single-thread callback worker; with one thread,
             * callbacks are delivered in the order they were queued.
             */
            public static synchronized Executor getCBWorker() {

                        if (cbWorker == null) {
                            cbWorker = Executors.newFixedThreadPool(WORKER_SIZE);
                        }

                        return cbWorker;
                    }


            /**
             * Stops both pools at once, interrupting running tasks and dropping queued ones, and
             * clears the fields so the next getWorker or getCBWorker call creates fresh pools.
             */
            public static void shutdownWorker() {
                        if (worker != null) {
                            worker.shutdownNow();
                        }

                        worker = null;

                        if (cbWorker != null) {
                            cbWorker.shutdownNow();
                        }

                        cbWorker = null;

                    }


            /**
             * Reads the active user from the client's data helper; a SocialNetworkException gives
             * null.
             */
            public String getActiveUserId() {
                        String uzId = null;
                        try {
                            SocialNetworkDataHelper dataHelper = mClient.getDataHelper();
                            uzId = dataHelper.getActiveUserId();
                        } catch (SocialNetworkException e) {
                            Log.e(tag, "[HTCAlbum][OnlineDataCenter][getActiveUserId]: SocialNetworkException");
                            e.printStackTrace();
                        }

                        return uzId;
                    }

            public SocialNetworkDataHelper getDataHelper() {

                        return mClient.getDataHelper();
                    }

            /**
             * Logs out, then removes the active account; an exception from either step reaches the
             * caller, and a failed logout skips the removal.
             */
            public void clearLoginData() throws SocialNetworkException {
                        mClient.Logout();
                        mClient.getDataHelper().removeActiveAccount();
                    }


    /**
     * Adds the listener once and returns the current state as the same values listeners later
     * receive: 51 while any download key is recorded, 52 otherwise.
     */
    public int registerDLListner(PhotoDownloadStatusListener listener) {
            synchronized (mDLListeners) {
                if (!mDLListeners.contains(listener)) {
                    mDLListeners.add(listener);
                }
            }

            return download_keys.size() > 0 ? 51 : 52;
        }

        public void unregisterDLListner(PhotoDownloadStatusListener listener) {
            synchronized (mDLListeners) {
                mDLListeners.remove(listener);
            }

        }

        /**
         * Removes every listener; unbindContext calls it when the last context leaves.
         */
        public void clearDLListener() {
            synchronized (mDLListeners) {
                mDLListeners.clear();
            }

        }

    /**
     * Records the service key for a URL and fires 51 only on the change from empty to non-empty;
     * recording a URL already present replaces its key without a new notification.
     */
    private void incDLCnt(String url, long dl_key) {
        synchronized (download_keys) {
            boolean wasEmpty = download_keys.size() == 0;
            download_keys.put(url, dl_key);

            if (wasEmpty && download_keys.size() > 0) {
               invokeStatusChange(51);
            }
        }

    }

        /**
         * Removes the URL's key and fires 52 only when this removal empties the map; a URL that is
         * not present changes nothing. Returns the removed key or null. Calls from mCallback, the
         * callback worker and cancelAllDL are serialised on download_keys.
         */
        private static Long decDLCnt(String url) {
            synchronized (download_keys) {
                boolean wasNotEmpty = download_keys.size() != 0;
                Long dl_key = download_keys.remove(url);

                if (wasNotEmpty && download_keys.size() == 0) {
                                 invokeStatusChange(52);
                }

                return dl_key;
            }   
        }

    /**
     * Starts a new notifier thread for each status change. It first clears statusValid and waits
     * up to one second for the previous notifier to finish. invoker is set before start, so the
     * new thread finds itself there; it sets statusValid back and calls the listeners in order
     * while holding mDLListeners. This runs inside the caller's download_keys lock, so the wait
     * also delays other count changes. With no listeners nothing happens and the status is not
     * stored.
     */
    private static void invokeStatusChange(final int newStatus) {
            if (mDLListeners == null || mDLListeners.size() == 0) {
                return;
            }

            statusValid = false;
            Thread previous = invoker;
            if (previous != null) {
                try {
                    previous.join(1000);
                } catch (InterruptedException e) {

                    Log.e(tag, "[HTCAlbum][OnlineDataCenter][invokeStatusChange]: InterruptedException");
                    e.printStackTrace();
                }
            }

            // notify the listeners on a separate thread
            final Thread next = new Thread(new Runnable() {   
                    public void run() {
                        statusValid = true;
                        synchronized (mDLListeners) {
                            int cnt = mDLListeners.size();
                            for (int i = 0; i < cnt; i++) {

                                // Checked before each listener, so a notifier stops early once a
                                // newer change has cleared statusValid or replaced invoker, and a
                                // stale status is not delivered after a newer one.
                                if (!statusValid || invoker != Thread.currentThread()) {
                                    return;
                                }
                                mDLListeners.get(i).onDownloadStatusChanged(newStatus);
                            }
                        }
                        synchronized (invokerLock) {
                            // Only the current notifier clears invoker, so an older thread
                            // finishing late cannot erase a newer one.
                            if (invoker == Thread.currentThread()) {
                                invoker = null;
                            }
                        }
                    }
                });

            next.setName("DLListenerInvoker");
            synchronized (invokerLock) {
                invoker = next;
            }
            next.start();
        }

    /**
     * Copies the array into an ArrayList for the service call and asks the service to load the
     * album's thumbnails, whose results reach the callback set by registerThumbCB through
     * mCallback. Returns the service's answer, or false on any failure, a missing connection
     * included.
     */
    public boolean startLoadingThumbs(String albumID, CachePhoto[] array) {
                    boolean bResult = false;
                    String key = mServiceName + albumID;
                    int size = array.length;
                    ArrayList<CachePhoto> photos = new ArrayList<CachePhoto>(size);
                    
                    for(int i=0;i<size;i++)
                            photos.add(array[i]);
                    
                    try {
                        bResult = getMService().startLoadingAlbum(mServiceName, albumID, photos);
                    } catch (Exception e) {
                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][startLoadingThumbs]: Exception");
                        e.printStackTrace();
                    }
                    return bResult;
                }
    
                /**
                 * Asks the service to stop, then drops the album's thumbnail callback even if the
                 * stop call failed, so later thumbnail results for the album are discarded.
                 */
                public void stopLoadingThumbs(String albumID) {
                    
                    try {
                        getMService().stopLoadingAlbum(mServiceName, albumID);
                    } catch (Exception e) {
                        Log.d(tag, "[HTCAlbum][OnlineDataCenter][stopLoadingThumbs]: Exception");
                        e.printStackTrace();
                    }
                    String key = mServiceName + albumID;
                    thumbCBs.remove(key);
                }
    
    
                /**
                 * Sets the only callback for this album's thumbnails, replacing any earlier one;
                 * always returns false.
                 */
                public boolean registerThumbCB(String albumID, DataCenterCallback cb) {
                    String key = mServiceName + albumID; 
                    DataCenterCallback remove = thumbCBs.put(key, cb);
                    return false;
                }
    
                /**
                 * Removes the mapping only if it still points to cb, so a newer registration
                 * survives; always returns false.
                 */
                public boolean unregisterThumbCB(String albumID, DataCenterCallback cb) {
                    String key = mServiceName + albumID;
                    thumbCBs.remove(key, cb);
                    return false;
                }

                /**
                 * Builds the thumbnail cache path for a URL from the most recently registered
                 * context, without checking the file; at least one context must be registered.
                 */
                public String peekPhotoThumbByUrl(String urlStr) {   
                    String rtnPath  = null;
                    Context ctx = mRegCtxs.get(0);
                    rtnPath = OnlineAlbumHelper.getThumbCachePath(ctx)+OnlineAlbumHelper.getThumbFilePathByUrl(ctx,mServiceName, urlStr);     
                    return rtnPath;
                }

}
