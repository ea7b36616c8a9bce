// Stand-in for the HTC social network client library (com.htc.socialnetwork): the client of one social network service; no account is signed in on this host, so its account calls refuse, while downloads of a given URL and the photo caches work.
package com.htc.socialnetwork;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SocialNetworkClient {
    private String mPhotoCachePath;
    private String mSmallPhotoCachePath;
    private final String mServiceName;
    private final SocialNetworkDataHelper mDataHelper;
    private final AtomicLong mNextKey = new AtomicLong();
    private final Map<Long, Thread> mPhotoDownloads = new ConcurrentHashMap<Long, Thread>();
    private final Map<Long, Thread> mSmallPhotoDownloads = new ConcurrentHashMap<Long, Thread>();

    public SocialNetworkClient() {
        this(null);
    }

    SocialNetworkClient(String serviceName) {
        mServiceName = serviceName;
        mDataHelper = new SocialNetworkDataHelper(serviceName);
    }

    public void setPhotoCache(String path, long maxBytes, boolean enable) {
        mPhotoCachePath = enable ? path : null;
    }

    public void setSmallPhotoCache(String path, long maxBytes, boolean enable) {
        mSmallPhotoCachePath = enable ? path : null;
    }

    public void setDisplaySize(int width, int height) {
    }

    public SocialNetworkDataHelper getDataHelper() {
        return mDataHelper;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getCachePath() {
        return mPhotoCachePath;
    }

    /** Signs out: on this host no account is signed in. */
    public void Logout() {
    }

    public Photo getPhotoById(String pid) throws SocialNetworkException, AuthenticationException {
        throw new AuthenticationException();
    }

    public List<Comment> getPhotoComments(String pid) throws SocialNetworkException, AuthenticationException {
        throw new AuthenticationException();
    }

    public void addPhotoComment(String pid, String comment) throws SocialNetworkException, AuthenticationException {
        throw new AuthenticationException();
    }

    public User getUserById(String uid) throws SocialNetworkException, AuthenticationException {
        throw new AuthenticationException();
    }

    public List<Album> getAlbums(String uid) throws SocialNetworkException, AuthenticationException {
        throw new AuthenticationException();
    }

    public List<Photo> getPhotos(String albumId) throws SocialNetworkException, AuthenticationException {
        throw new AuthenticationException();
    }

    public List<Photo> getRecentPhotos(String uid, int limit) throws SocialNetworkException, AuthenticationException {
        throw new AuthenticationException();
    }

    /** A photo is found by its id only through a signed-in account: the callback hears the refusal. */
    public long downloadPhotoById(String pid, boolean large, PhotoCallback callback, Bundle data) {
        callback.onError(new AuthenticationException(), data);
        return -1;
    }

    public long downloadPhotoByUrl(URL url, PhotoCallback callback, Bundle data) {
        return download(url, mPhotoCachePath, mPhotoDownloads, callback, data);
    }

    public long downloadSmallPhotoByUrl(URL url, PhotoCallback callback, Bundle data) {
        return download(url, mSmallPhotoCachePath, mSmallPhotoDownloads, callback, data);
    }

    public void stopDownloadPhoto(long key) {
        stop(mPhotoDownloads.remove(key));
    }

    public void stopDownloadSmallPhoto(long key) {
        stop(mSmallPhotoDownloads.remove(key));
    }

    public void stopDownloadAll(boolean isThumb) {
        Map<Long, Thread> downloads = isThumb ? mSmallPhotoDownloads : mPhotoDownloads;
        for (Long key : downloads.keySet()) {
            stop(downloads.remove(key));
        }
    }

    public void addPhotoToCache(Bitmap bmp, int quality, String fileName) throws SocialNetworkException {
        writeToCache(mPhotoCachePath, bmp, quality, fileName);
    }

    public void addSmallPhotoToCache(Bitmap bmp, int quality, String fileName) throws SocialNetworkException {
        writeToCache(mSmallPhotoCachePath, bmp, quality, fileName);
    }

    private static void stop(Thread download) {
        if (download != null) {
            download.interrupt();
        }
    }

    /** The file is named by the request's "filename", else by the URL's hash; the callback gets that name as its key. */
    private long download(final URL url, final String folder, final Map<Long, Thread> downloads,
            final PhotoCallback callback, final Bundle data) {
        final long key = mNextKey.incrementAndGet();
        String requested = data != null ? data.getString("filename") : null;
        final String name = requested != null ? requested : mServiceName + '_' + String.valueOf(url).hashCode();
        Thread download = new Thread("SocialNetworkClient download " + key) {
            @Override
            public void run() {
                try {
                    if (url == null || folder == null) {
                        throw new SocialNetworkException(2002);
                    }
                    File target = new File(folder, name);
                    InputStream in = url.openStream();
                    try {
                        OutputStream out = new FileOutputStream(target);
                        try {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) > 0 && !isInterrupted(); ) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                    if (isInterrupted()) {
                        target.delete();
                    } else if (downloads.remove(key) != null) {
                        callback.onDownloadFinished(null, name, data);
                    }
                } catch (Exception e) {
                    if (downloads.remove(key) != null) {
                        callback.onError(e, data);
                    }
                }
            }
        };
        downloads.put(key, download);
        download.start();
        return key;
    }

    private static void writeToCache(String folder, Bitmap bmp, int quality, String fileName) throws SocialNetworkException {
        if (folder == null) {
            throw new SocialNetworkException(2002);
        }
        try {
            OutputStream out = new FileOutputStream(new File(folder, fileName));
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
        } catch (java.io.IOException e) {
            throw new SocialNetworkException(2002);
        }
    }
}
