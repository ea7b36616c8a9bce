/*
 * Turns requests for photo covers into bitmaps on a background thread and hands each result back
 * to the caller's thread through BitmapReadyCallback. requestCover puts a request in a queue and
 * posts one message to the background handler. That handler drops positions outside the decode
 * range, answers corrupted photos with a null cover, and serves cache hits without decoding.
 * Otherwise it decodes local photos at once, or downloads online ones first and decodes them when
 * the download result comes back. onResume must run before any request is accepted, and onPause
 * tears the thread down again.
 */
package com.htc.album.mapview.locationtab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.htc.album.mapview.locationtab.cloud.CloudPhotoDownloadCallback;
import com.htc.album.mapview.locationtab.cloud.CloudPhotoDownloader;
import com.htc.album.mapview.locationtab.cloud.PhotoDownloadResult;
import com.htc.album.mapview.locationtab.decoder.PhotoFactory;
import com.htc.album.mapview.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Both inner handlers keep an implicit reference to this loader; the annotation only silences
 * lint's leak warning about that.
 */
@SuppressLint("HandlerLeak")
class BitmapLoader {

    private static final String TAG = BitmapLoader.class.getSimpleName();
    private static final int EVENT_BITMAP_REQUEST = 8000;
    private static final int EVENT_CLOUD_PHOTO_DOWNLOADED = 8001;
    /**
     * Set from the caller's thread and read on the background thread for each request; while it is
     * null, no request is filtered by position.
     */
    private DecodeIndexRange mDecodeIndexRange;

    private NonUiHandler mNonUiHandler;
    /**
     * Starts empty so get() returns null until onResume replaces it; the NonUiHandler constructor
     * reads it.
     */
    private WeakReference<Context> mContextRef = new WeakReference<>(null);
    private HandlerThread mHandlerThread;
    private final int EVENT_BITMAP_DECODED = 9000;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the loader; arg1 carries the item position.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case EVENT_BITMAP_DECODED:
                    updatePhotoCover((DecodeBitmap) msg.obj, msg.arg1);
                    break;
            }

        }
    };
    private BitmapReadyCallback mBitmapReadyCallback;

    public BitmapLoader(BitmapReadyCallback callback) {
        mBitmapReadyCallback = callback;
    }

    /**
     * When no callback is set, decoded covers are dropped.
     */
    private void updatePhotoCover(DecodeBitmap decodeBitmap, int itemPosition) {
        if (mBitmapReadyCallback != null) {
            Logger.logD(TAG, "callback onBitmapDecoded");
            mBitmapReadyCallback.onBitmapReady(decodeBitmap, itemPosition);
        }
    }

    /**
     * Runs every decode on the HandlerThread looper and also takes download results, which it
     * reposts to itself as messages.
     */
    private class NonUiHandler extends Handler implements CloudPhotoDownloadCallback{

        private PhotoFactory mPhotoFactory = new PhotoFactory();
        /**
         * A concurrent queue because addRequest runs on the caller's thread while
         * handleBitmapRequest polls on the background thread; each added request posts one
         * message, and each message polls one entry in FIFO order.
         */
        private Queue<DecodePhotoInfo> mRequestedInfoList = new ConcurrentLinkedQueue<>();
        private PhotoCacheController mCacheController;
        private CloudPhotoDownloader mCloudPhotoDownloader;

        public NonUiHandler(Looper looper) {
            super(looper);
            mCacheController = new PhotoCacheController();

            // With no context the downloader stays null, and online photos are then skipped
            // without any cover being delivered.
            Context context = mContextRef.get();
            if (context != null) {
                mCloudPhotoDownloader = new CloudPhotoDownloader(context, this);
            } else {
                Logger.logW(TAG, "context is null, can't int CloudPhotoDownloader");
            }
        }

        void addRequest(DecodePhotoInfo decodePhotoInfo) {
            mRequestedInfoList.add(decodePhotoInfo);
            sendEmptyMessage(EVENT_BITMAP_REQUEST);
        }

        /**
         * Clears queued requests and stops downloads, then removes pending messages, including any
         * download result that was already posted.
         */
        void reset() {
            clearRequests();
            removeMessages();
        }

        private void clearRequests() {
            mRequestedInfoList.clear();
            if (mCloudPhotoDownloader != null) {
                mCloudPhotoDownloader.stopDownload();
            }
        }

        private void removeMessages() {
            removeMessages(EVENT_BITMAP_REQUEST);
            removeMessages(EVENT_CLOUD_PHOTO_DOWNLOADED);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_BITMAP_REQUEST:
                    handleBitmapRequest();
                    break;
                case EVENT_CLOUD_PHOTO_DOWNLOADED:
                    // The downloaded stream is decoded here on the background thread and then
                    // follows the same path as a local decode.
                    PhotoDownloadResult downloadResult = (PhotoDownloadResult) msg.obj;
                    DecodeBitmap decodeBitmap = mPhotoFactory.decodeBitmapFrom(downloadResult.inputStream, downloadResult.decodePhotoInfo);
                    onBitmapDecoded(downloadResult.decodePhotoInfo, decodeBitmap);
                    break;
            }
        }

        private void handleBitmapRequest() {
            DecodePhotoInfo decodePhotoInfo = mRequestedInfoList.poll();
            if (decodePhotoInfo == null) {
                Logger.logD(TAG, "no photo info anymore");
                return;
            }
            // A request outside the visible range is dropped without any callback.
            if (mDecodeIndexRange != null && !mDecodeIndexRange.isInRange(decodePhotoInfo.getItemPosition())) {
                Logger.logD(TAG , "photo in out of screen in bitmap loader, no need to decode");
                return ;
            }
            if (isPhotoCorrupted(decodePhotoInfo)) {
                Logger.logD(TAG, "Requested cover is corrupted, no need to decode");
                // A null cover is still delivered, so the UI gets an answer for this position.
                requestUpdatePhotoCover(null, decodePhotoInfo.getItemPosition());
                return;
            }
            DecodeBitmap decodeBitmap;
            PhotoCacheRetrieveResult retrieveResult = retrievePhotoCache(decodePhotoInfo);
            // When the cache result is usable, the caches are refreshed according to its status
            // and the cached bitmap is delivered without decoding.
            if (!retrieveResult.status.isDecodeOperationNecessary(decodePhotoInfo)) {
                updateCacheByRetrieveStatus(decodePhotoInfo, retrieveResult);
                requestUpdatePhotoCover(retrieveResult.decodeBitmap, decodePhotoInfo.getItemPosition());
                return;
            }

            // For online photos the cover arrives later through onCloudPhotoDownloaded, not from
            // this call.
            if (decodePhotoInfo.isOnline()) {
                if (mCloudPhotoDownloader != null) {
                    mCloudPhotoDownloader.downloadPhoto(decodePhotoInfo);
                }
            } else {
                decodeBitmap = mPhotoFactory.decodeBitmapFrom(decodePhotoInfo);
                onBitmapDecoded(decodePhotoInfo, decodeBitmap);
            }
        }

        private void updateCacheByRetrieveStatus(DecodePhotoInfo decodePhotoInfo, PhotoCacheRetrieveResult retrieveResult) {
            mCacheController.updateByRetrieveStatus(mContextRef.get(), decodePhotoInfo, retrieveResult);
        }

        private void updateBothCaches(DecodePhotoInfo decodePhotoInfo, DecodeBitmap decodeBitmap) {
            mCacheController.updateBothCaches(mContextRef.get(), decodePhotoInfo, decodeBitmap);
        }

        private PhotoCacheRetrieveResult retrievePhotoCache(DecodePhotoInfo decodePhotoInfo) {
            return mCacheController.retrieve(mContextRef.get(), decodePhotoInfo);
        }

        /**
         * The order is to store in the caches, then record corruption, then post the result to the
         * UI handler.
         */
        private void onBitmapDecoded(DecodePhotoInfo decodePhotoInfo, DecodeBitmap decodeBitmap) {
            updateBothCaches(decodePhotoInfo, decodeBitmap);
            markPhotoCorruptedIfNeed(decodePhotoInfo, decodeBitmap);
            requestUpdatePhotoCover(decodeBitmap, decodePhotoInfo.getItemPosition());
        }

        private void markPhotoCorruptedIfNeed(DecodePhotoInfo decodePhotoInfo, DecodeBitmap decodeBitmap) {
            // Recording a corrupted photo makes later requests for it hit isPhotoCorrupted and
            // skip decoding.
            if (DecodeBitmap.isCorrupted(decodeBitmap)) {
                CorruptedPhotoManger.getInstance().addCorruptedPhotoId(decodePhotoInfo);
            }
        }

        @Override
        public void onCloudPhotoDownloaded(PhotoDownloadResult downloadResult) {
            Logger.logD(TAG, ">>>>onCloudPhotoDownloaded");
            this.obtainMessage(EVENT_CLOUD_PHOTO_DOWNLOADED, downloadResult).sendToTarget();
            Logger.logD(TAG, "<<<<onCloudPhotoDownloaded");
        }

        private void requestUpdatePhotoCover(DecodeBitmap decodeBitmap, int itemPosition) {
            // arg2 is unused and is set to 0.
            mUiHandler.obtainMessage(EVENT_BITMAP_DECODED, itemPosition, 0, decodeBitmap).sendToTarget();
        }
    }


    public void onResume(Context applicationContext) {
        // The context must be set first because the NonUiHandler constructor reads it to create
        // the downloader.
        mContextRef = new WeakReference<>(applicationContext);

        mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mNonUiHandler = new NonUiHandler(mHandlerThread.getLooper());
    }

    public void onPause() {
        stop();
    }

    private void stop() {
        mNonUiHandler.reset();
        // quitSafely lets messages that are already due finish; nulling the fields turns
        // requestCover and resetRequestBitmap into no-ops until the next onResume.
        mNonUiHandler.getLooper().quitSafely();
        mHandlerThread = null;
        mNonUiHandler = null;
    }

    public void resetRequestBitmap() {
        if (mNonUiHandler != null) {
            mNonUiHandler.reset();
        }
    }

    public void requestCover(DecodePhotoInfo decodePhotoInfo) {
        // Requests made before onResume or after onPause are ignored.
        if (mNonUiHandler != null) {
            mNonUiHandler.addRequest(decodePhotoInfo);
        }
    }

    public void setDecodeIndexRange(DecodeIndexRange indexRange) {
        mDecodeIndexRange = indexRange;
    }

    private boolean isPhotoCorrupted(DecodePhotoInfo decodePhotoInfo) {
        return CorruptedPhotoManger.getInstance().isPhotoCorrupted(decodePhotoInfo);
    }
}
