package com.htc.album;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Process;
import android.util.Log;
import android.widget.FrameLayout;
import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.util.BitmapUtil;
import com.htc.album.util.ExifUtil;

import java.io.File;

public class FullScreenView extends FrameLayout implements OnMenuCallback, DisplayManager.DisplayComponent {
    private ImageManager.IImageList mAllImages;
    private boolean mViewSingleImage;
    int mCurrentPosition = 0;
    int mCurrentDirection = 0;
    private boolean mFirst = true;

    /**
     * Index is offset + 1: 0 previous, 1 current, 2 next.
     */
    private ImageViewTouch[] mImageViews = new ImageViewTouch[3];

    private OnlineDataCenter mDataCenter;
    private CachePhoto[] mOnlinePhotos;
    private OnlineAlbumTask mOnlineAlbumTask;
    private boolean mIsOnlineAlbum;

    /**
     * Screen size pushed to ScaladoLib before the single-image fallback decode.
     */
    static int mScreenW = 0;
    static int mScreenH = 0;

    /**
     * -1 means no pending DRM request; the getter resets it after posting a DRM full bitmap.
     */
    private int mDrmRequestPos = -1;

    private Prefetcher mAlbumPrefetch = null;

    /**
     * Background loader for the current image and its neighbours. It runs one thread, driven by
     * setPosition() and ended by stop().
     */
    class ImageGetter {
        // -1 means there is no position to load
        private int mCurrentPosition = -1;

        private Thread mGetterThread;
        private ImageGetterCallback mCB;
        private ImageManager.IGetBitmap_cancelable mLoad;
        private boolean mCancelCurrent = false;
        private boolean mDone = false;
        private boolean mReady = false;
        private boolean mLoadFullBitmap = false;

        /**
         * Set by the getter thread on its first run; 0 until then.
         */
        protected int mImageGetterTid = 0;

        public ImageGetter() {
            mGetterThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    if( mImageGetterTid <= 0 ){
                        mImageGetterTid = Process.myTid();
                    }

                    int lastPosition = -1;
                    // Handshake with setPosition(): each pass starts by setting mReady and
                    // notifying under the lock, so a caller blocked in setPosition() learns the
                    // previous pass has ended. The wait sits under a single if, not a loop, so any
                    // notify starts one more pass: a new position, the same position again, or
                    // stop().
                    while (!mDone) {
                        synchronized (ImageGetter.this) {
                            mReady = true;
                            ImageGetter.this.notify();
                            if (mCurrentPosition == -1 || lastPosition == mCurrentPosition) {
                                try {
                                    ImageGetter.this.wait();
                                } catch (InterruptedException e) {
                                    // An interrupt restarts the loop, so mDone is checked again
                                    // before waiting.
                                    continue;
                                }
                            }
                            lastPosition = mCurrentPosition;
                            mReady = false;
                        }
                        // A null callback ends the thread just as stop() does.
                        if (mDone || mCB == null) {
                            break;
                        }
                        if (lastPosition == -1) {
                            continue;
                        }
                        // With a count of 0 every offset is out of range; only online albums still
                        // post a callback for it.
                        int imageCount = 0;
                        if(mIsOnlineAlbum){
                            if(mOnlinePhotos != null){
                                imageCount = getPhotosCountOnline();
                            }
                        } else {
                            if (mAllImages != null) {
                                imageCount = mAllImages.getCount();
                            } else {
                                imageCount = 0;
                            }
                        }
                        int[] order = mCB.loadOrder();
                        for (int i = 0; i < order.length; i++) {
                            int offset = order[i];
                            // Offsets index mImageViews as offset + 1, so loadOrder() entries must
                            // stay within -1..1. At position 5, offset -1 loads image 4 into view
                            // 0.
                            int imageNumber = lastPosition + offset;
                            if (imageNumber >= 0 && imageNumber < imageCount) {
                                if(mIsOnlineAlbum){
                                    Bitmap b = null;
                                    short indicatorState = 6;
                                    if(mCB.wantsThumbnail(lastPosition, offset)){
                                        if(mDataCenter == null || mOnlinePhotos == null || mOnlinePhotos[imageNumber] == null)
                                            continue;

                                        final String thumbUrl = mOnlinePhotos[imageNumber].getThumbUrl();
                                        final String localThumb = mDataCenter.peekPhotoThumbByUrl(thumbUrl);

                                        final String photoUrl = mOnlinePhotos[imageNumber].getUrl();
                                        final String localPhoto = mDataCenter.peekPhotoPathByUrl(photoUrl);

                                        String dataPath = null;
                                        indicatorState = 6;

                                        // Indicator state is 8 when the downloaded photo file
                                        // exists. Otherwise, once a thumb path is known, it is 7
                                        // if no download is running for this index and 6 if one
                                        // is. The state is set from localThumb even when that file
                                        // is missing, and dataPath then stays null.
                                        if(null != localPhoto && localPhoto.length() > 0 ){
                                            File f = new File(localPhoto);
                                            if(f.exists()){
                                                dataPath = localPhoto;
                                                indicatorState = 8;
                                            }
                                        }

                                        if (null == dataPath && null != localThumb) {
                                            File f = new File(localThumb);
                                            if (f.exists()) {
                                                dataPath = localThumb;
                                            }

                                            final boolean isDownloading = mOnlineAlbumTask.downloading(imageNumber);
                                            if( !isDownloading )
                                                indicatorState = 7;
                                            else
                                                indicatorState = 6;
                                        }
                                        if (mAlbumPrefetch != null)
                                            mAlbumPrefetch.get(imageNumber);

                                        if( dataPath != null ){
                                            mImageViews[offset + 1].setPath(dataPath);
                                            b = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                                            BitmapFactory.Options op = new BitmapFactory.Options();
                                            // A bounds-only decode reads just the dimensions
                                            // without allocating pixels. These and the 1x1
                                            // placeholder are handed to DecodeFileBySkia.
                                            op.inJustDecodeBounds = true;
                                            BitmapFactory.decodeFile(dataPath, op);
                                            int w = op.outWidth;
                                            int h = op.outHeight;
                                            BitmapUtil.DecodeFileBySkia(dataPath, b, w, h, 0, 0);
                                        }

                                    }
                                    if (mHandler != null) {
                                        // Posted even when no thumbnail was wanted or found; b is
                                        // then null and the state stays 6.
                                        mHandler.post(onlineCallback(lastPosition, offset, true, b, indicatorState));
                                    }
                                } else {
                                    ImageManager.IImage image = mAllImages.getImageAt(imageNumber);
                                    if (image == null || isCanceled())
                                        break;

                                    Bitmap b = null;
                                    boolean isDrm = false;
                                    boolean isDrmThumb = false;
                                    boolean isExif = false;

                                    if (mCB.wantsThumbnail(lastPosition, offset)) {
                                        String dataPath = image.getDataPath();

                                        Log.d("FullScreenView", "image index=" + imageNumber + ", uri=" +image.fullSizeImageUri() + ", path=" + image.getDataPath());
                                        mImageViews[offset + 1].setPath(dataPath);

                                        System.currentTimeMillis();
                                        // A cached entry wins even when entry.b is null. The EXIF
                                        // path is then skipped and the bitmap comes from the
                                        // fallbacks below.
                                        AlbumImage entry = getItem(imageNumber);
                                        if (entry != null) {
                                            if (entry.b != null)
                                                b = entry.b;
                                        } else {
                                            byte[] jpegData = ExifUtil.getExifThumbnail(dataPath);
                                            if (jpegData != null) {
                                                int degree = image.getDegreesRotated();
                                                b = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                                                if (b != null) {
                                                    if (degree != 0) {
                                                        Matrix matrix = new Matrix();
                                                        int width = b.getWidth();
                                                        int height = b.getHeight();
                                                        // Rotation is about the centre and createBitmap
                                                        // recomputes the bounds, so a 160x120 EXIF thumbnail
                                                        // at 90 degrees comes back as 120x160. The source is
                                                        // recycled once the rotated copy exists.
                                                        matrix.setRotate(degree, width / 2, height / 2);
                                                        Bitmap bb = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);

                                                        b.recycle();
                                                        b = bb;
                                                    }

                                                    // Set only when the EXIF thumbnail actually decoded;
                                                    // a cached entry leaves it false.
                                                    isExif = true;
                                                }
                                            }
                                        }
                                        System.currentTimeMillis();

                                        if (entry != null)
                                            isDrm = entry.bDrm;
                                        else
                                            isDrm = image.isDrm();

                                        if (isDrm) {
                                            int type = -1;
                                            if (entry != null)
                                                type = entry.drmType;
                                            else
                                                type = ((ImageManager.DrmMedia) image).getDrmType();

                                            // Only DRM type 1 is reported as a full image. Every
                                            // other type, including the -1 default, is flagged as
                                            // a thumbnail.
                                            if (type == 1)
                                                isDrmThumb = false;
                                            else
                                                isDrmThumb = true;
                                        }

                                        // Last try before thumbBitmap() in single-image mode. The
                                        // cast assumes every image in that mode is a
                                        // SingleImageList.UriImage and throws otherwise. The
                                        // screen size is pushed first.
                                        if ((b == null) && (mViewSingleImage) && (image != null) && !(image.isDrm())) {
                                            ScaladoLib.sInstance().OnConfigChange(mScreenW, mScreenH);
                                            b = ((ImageManager.SingleImageList.UriImage)image).scaladoThumbBitmap();
                                            Log.d("FullScreenView", "final trying in image getter, b is " + b);
                                        }

                                        if (b == null) {
                                            if (!isDrm) {
                                                if (b == null) {
                                                    try {
                                                        b = image.thumbBitmap();
                                                    } catch (OutOfMemoryError er) {
                                                        // Out of memory leaves b null and pauses 100 ms
                                                        // before going on; the image then takes the corrupt
                                                        // path below.
                                                        Log.w("FullScreenView", "system memory currently low", er);
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (InterruptedException e) {
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // DRM thumbnails are decoded only for the current
                                                // image. Neighbours still get a drmCallback, with a
                                                // null bitmap.
                                                if(offset == 0){ // current image
                                                    try {
                                                        ((ImageManager.DrmMedia) image).setDrmStateToNonCheck();
                                                        b = image.thumbBitmap();
                                                    } catch (OutOfMemoryError er) {
                                                        Log.w("FullScreenView", "system memory currently low", er);
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (InterruptedException e) {
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if (mAlbumPrefetch != null)
                                            mAlbumPrefetch.get(mCurrentPosition);

                                        // DRM images always go through drmCallback, even with a
                                        // null bitmap, so they never reach the corrupt path.
                                        if (isDrm && mHandler != null) {
                                            mHandler.post(drmCallback(lastPosition, offset, b, isDrmThumb, entry));
                                        } else if (b != null) {
                                            if (mHandler != null) {
                                                mHandler.post(callback(lastPosition, offset, true, b, false, isExif, entry));
                                            }
                                        } else {
                                            Log.w("FullScreenView", "image " + imageNumber + " is corrupt again");

                                            // Without a handler nothing is marked corrupt and
                                            // nothing is posted.
                                            if (mHandler != null) {
                                                if (entry != null)
                                                    entry.bCorrupt = true;

                                                if (image != null)
                                                    ((ImageManager.IImage) image).fileCorrupted();

                                                mHandler.post(callback(lastPosition, offset, true, b, true, isExif, entry));
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Out-of-range online slots still get a callback, with no bitmap
                                // and state 6.
                                if (mIsOnlineAlbum ) {
                                    if (mHandler != null) {
                                        mHandler.post(onlineCallback(lastPosition, offset, true, null, (short) 6));
                                    }
                                }
                            }
                        }
                        // the first load pass is done
                        if (!isCanceled()) {
                            // mFirst clears only after a thumbnail pass that was not canceled.
                            mFirst = false;
                        }

                        // Full-size decodes run as a second pass, after every slot's thumbnail has
                        // been posted.
                        if (mLoadFullBitmap) {
                            for (int i = 0; i < order.length; i++) {
                                int offset = order[i];
                                int imageNumber = lastPosition + offset;
                                if (imageNumber >= 0 && imageNumber < imageCount) {
                                    Bitmap b = null;

                                    if (mCB.wantsFullImage(lastPosition, offset)) {
                                        Log.d("FullScreenView", "------------- start load full image -----------------");
                                        ImageManager.IImage image = mAllImages.getImageAt(lastPosition + offset);

                                        if (image == null || isCanceled())
                                            break;


                                        if (!image.isDrm()) {
                                            int sizeToUse = mCB.fullImageSizeToUse(
                                                    lastPosition, offset);
                                            if (image != null && !isCanceled()) {
                                                // Kept in mLoad so setPosition() and cancelCurrent()
                                                // on another thread can abort this decode.
                                                mLoad = image.fullSizeBitmap_cancelable(sizeToUse);
                                            }

                                            System.currentTimeMillis();
                                            if (mLoad != null) {
                                                b = null;
                                                try {

                                                    b = mLoad.get();
                                                    Uri photoUri = image.fullSizeImageUri();
                                                    // Only file-scheme UriImage results are rotated
                                                    // here.
                                                    if (b != null && image instanceof ImageManager.SingleImageList.UriImage && photoUri != null
                                                                && photoUri.getScheme().equals("file")) {
                                                        int degree = image.getDegreesRotated();
                                                        if (degree != 0) {
                                                            Matrix matrix = new Matrix();
                                                            int width = b.getWidth();
                                                            int height = b.getHeight();
                                                            matrix.setRotate(degree, width / 2, height / 2);
                                                            Bitmap bb = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
                                                            b.recycle();
                                                            b = bb;
                                                        }
                                                    }
                                                } catch (OutOfMemoryError e) {
                                                    Log.e("FullScreenView", "couldn't load full size bitmap for ", e);
                                                }
                                                // Cleared so a later cancel does not reach a
                                                // finished load.
                                                mLoad = null;
                                                System.currentTimeMillis();

                                                if (b != null) {
                                                    // A canceled result would be dropped by the
                                                    // callback, so it is recycled here.
                                                    if (isCanceled()) {
                                                        b.recycle();
                                                    } else if (mHandler != null) {
                                                        mHandler.post(callback(lastPosition, offset, false, b, false, false, null));
                                                    }
                                                }
                                            }
                                        } else {
                                            if (image == null && isCanceled())
                                                break;
                                            try {
                                                b = ((ImageManager.DrmMedia) image).forceMakeThumbBitmap();
                                            } catch (OutOfMemoryError oome) {
                                                Log.e("FullScreenView", "couldn't load full size bitmap for ", oome);
                                            }
                                            if (b != null) {
                                                if (isCanceled()) {
                                                    b.recycle();
                                                } else if (mHandler != null) {
                                                    mHandler.post(drmCallback(lastPosition, offset, b, false, getItem(imageNumber)));
                                                    // Reset only when the DRM bitmap was actually
                                                    // posted.
                                                    mDrmRequestPos = -1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Posted after every pass, canceled ones included, with the cancel state
                        // at that moment.
                        if (mHandler != null)
                            mHandler.post(completedCallback(isCanceled()));
                    }
                }

                private Runnable callback(final int position, final int offset, final boolean isThumb, final Bitmap b, final boolean isCorruptAgain, final boolean isExif, final AlbumImage entry) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the handler thread; results for a position that is no longer
                            // current are dropped.
                            if (isCanceled() || position != mCurrentPosition || mCB == null) {
                                return;
                            }
                            mCB.imageLoaded(position, offset, b, isThumb, isCorruptAgain, isExif, entry);
                        }
                    };
                }

                private Runnable onlineCallback(final int position, final int offset, final boolean isThumb, final Bitmap b, final short indicatorState) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            // Stale or canceled bitmaps are recycled here because no view will
                            // take them.
                            if (isCanceled() || position != mCurrentPosition ) {
                                if( b != null ){
                                    b.recycle();
                                }
                                return;
                            }

                            if (mCB == null)
                                return;

                            mCB.onlineImageLoaded(position, offset, b, isThumb, indicatorState, null);
                        }
                    };
                }

                private Runnable drmCallback(final int position,final int offset, final Bitmap b, final boolean bThumb, final AlbumImage entry) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            if (isCanceled() || position != mCurrentPosition) {
                                if (b != null)
                                    b.recycle();

                                return;
                            }

                            if (mCB == null)
                                return;

                            mCB.drmImageLoaded(position, offset, b, bThumb, entry);
                        }
                    };
                }

                private Runnable completedCallback(final boolean canceled) {
                    return new Runnable() {
                        public void run() {
                            if (mCB != null)
                                mCB.completed(canceled);
                        }
                    };
                }
            });

            // Started from the constructor at minimum priority; with no position set, the loop
            // just waits.
            mGetterThread.setName("ImageGettter");
            mGetterThread.setPriority(Thread.MIN_PRIORITY);
            mGetterThread.start();
        }

        /**
         * The tid is recorded by the getter thread itself, so before that thread has run this does
         * nothing. -16 is a Linux nice value, where lower means higher priority; it overrides the
         * MIN_PRIORITY set at start.
         */
        public void raisePriorityToTop() throws IllegalArgumentException {
            if (mImageGetterTid <= 0 ||
                    mGetterThread == null ||
                    mGetterThread.isAlive() == false) {
                return;
            }
            Process.setThreadPriority(mImageGetterTid, -16);

        }

        /**
         * The flag is reset before the lock is released, and isCanceled() takes the same lock, so
         * isCanceled() never sees it set from here. The lasting effect is the cancel of the
         * in-flight load.
         */
        private void cancelCurrent() {
            synchronized (this) {
                if (!mReady) {
                    mCancelCurrent = true;
                    ImageManager.IGetBitmap_cancelable load = mLoad;
                    if (load != null) {
                        load.cancel();
                    }
                    mCancelCurrent = false;
                }
            }
        }

        /**
         * Sets mDone without waking the thread; a waiting thread exits only after its next notify.
         */
        private void setFinishWithoutNotify() {
            mDone = true;
        }

        /**
         * Only direction 1 or -1 resets anything; 0 leaves both neighbours as they are. For DRM
         * types other than 1, the neighbour's full bitmap is recycled and dropped.
         */
        private void resetPreNextState() {
            if (mCurrentDirection == 1) {
                // for previous image
                // end with swipe previous 2 next, then immediately switch direction to next
                // which means we need to reset previous image
                if (mImageViews[0].getScale() > 1f) {
                    mImageViews[0].setImageBitmapResetBase(mImageViews[0].mThumbBitmap, true, true);
                }
                if (mImageViews[0].mbDrm) {
                    if (mImageViews[0].mDrmType != 1) {
                        if (mImageViews[0].mFullBitmap != null && !mImageViews[0].mFullBitmap.isRecycled()) {
                            mImageViews[0].mFullBitmap.recycle();
                        }
                        mImageViews[0].mFullBitmap = null;
                    }
                }
            } else if (mCurrentDirection == -1) {
                // for next image
                // end with swipe next 2 previous, then immediately switch direction to previous
                // which means we need to reset next image
                if (mImageViews[2].getScale() > 1f) {
                    mImageViews[2].setImageBitmapResetBase(mImageViews[2].mThumbBitmap, true, true);

                }
                if (mImageViews[2].mbDrm) {
                    if (mImageViews[2].mDrmType != 1) {
                        if (mImageViews[2].mFullBitmap != null && !mImageViews[2].mFullBitmap.isRecycled())
                            mImageViews[2].mFullBitmap.recycle();
                        mImageViews[2].mFullBitmap = null;
                    }
                }
            }
        }

        private boolean isCanceled() {
            synchronized (this) {
                return mCancelCurrent;
            }
        }

        /**
         * Blocks until the getter is idle. If a pass is running (mReady false), it raises the
         * cancel flag, aborts the in-flight full-size load and waits for the loop to come back to
         * the top. mReady is also false before the thread has first run, so the first call waits
         * for the thread to start.
         */
        public void setPosition(int position, ImageGetterCallback cb) {
            synchronized (this) {
                if (!mReady) {
                    try {
                        mCancelCurrent = true;
                        ImageManager.IGetBitmap_cancelable load = mLoad;
                        if (load != null) {
                            load.cancel();
                        }
                        ImageGetter.this.notify();
                        ImageGetter.this.wait();

                        mCancelCurrent = false;
                    } catch (InterruptedException e) {
                        // If we were interrupted, that means we need to
                        // go process again. So do nothing.
                    }
                }
            }

            // Written outside the lock; the thread reads both only after the notify below wakes
            // it.
            mCurrentPosition = position;
            mCB = cb;

            synchronized (this) {
                notify();
            }
        }

        /**
         * Wakes the thread and joins it. A running pass is not canceled, so this returns only
         * after that pass ends. References are dropped only after the join.
         */
        public void stop() {
            synchronized (this) {
                mDone = true;
                notify();
            }
            try {
                mGetterThread.join();
            } catch (InterruptedException e) {
            }

            release();
        }

        /**
         * After this, raisePriorityToTop() returns early because mGetterThread is null.
         */
        private void release() {
            if (mGetterThread != null)
                mGetterThread = null;

            if (mLoad != null)
                mLoad = null;

            if (mCB != null)
                mCB = null;
        }
    }

    /**
     * The want, size and order queries are called on the getter thread. The loaded and completed
     * results arrive on the handler thread.
     */
    interface ImageGetterCallback {
        // offset is the position relative to the current position that was asked for.
        // that is, want previous image, that's -1. want next image, that's +1.
        // the current position, which is the most important, is 0.

        boolean wantsThumbnail(int position, int offset);

        /**
         * Asked only when full loading is on, after the thumbnail pass.
         */
        boolean wantsFullImage(int position, int offset);

        /**
         * Passed to fullSizeBitmap_cancelable(); not asked for DRM images.
         */
        int fullImageSizeToUse(int position, int offset);

        void imageLoaded(int position, int offset, Bitmap b, boolean isThumb, boolean isCorruptAgain, boolean bExif, AlbumImage entry);

        void drmImageLoaded(int position, int offset, Bitmap b, boolean isThumb, AlbumImage entry);

        void onlineImageLoaded(int position, int offset, Bitmap bitmap,
                               boolean isThumb, short indicatorState, AlbumImage entry);

        // when loading, this order is used
        int[] loadOrder();

        /**
         * canceled is true when the pass ended under a cancel.
         */
        void completed(boolean canceled);
    }
}
