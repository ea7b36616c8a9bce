package com.htc.album;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.ZoomButtonsController;
import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CachePhoto;
import java.util.ArrayList;

public class FullScreenView extends FrameLayout implements DisplayManager.DisplayComponent, OnMenuCallback {

    static int mScreenW;
    static int mScreenH;
    private OnlineDataCenter mDataCenter;
    private boolean mIsOnlineAlbum;

    private static ZoomButtonsController mZoomButtonsController = null;
    /**
     * Polls the zoom controls every 750 ms and hides them once they have stayed visible for a
     * while at scale 1 or below.
     */
    class UpdateZoomControlsRunnable implements Runnable {
        private long mDismiss = 0;
        @Override
        public void run() {
            if(mZoomButtonsController != null) {
                updateZoomButtonsEnabled();

                // Hide the zoom controls after a while when the image is not zoomed in
                if(mImageViews[1] != null && mImageViews[1].getScale() <= 1) {
                    if(mZoomButtonsController.isVisible()) {
                        // Each tick adds the 750 ms repost delay, so the controls hide after four
                        // consecutive unzoomed ticks (4 × 750 = 3000 ms).
                        mDismiss += 750;
                        if(mDismiss >= 3000) {
                            mZoomButtonsController.setVisible(false);
                            mDismiss = 0;
                        }
                    }
                } else {
                    // No image, or zoomed in: restart the countdown so only unbroken unzoomed time
                    // counts.
                    mDismiss = 0;
                }
            }

            // Reposts itself, so polling continues for as long as mHandler is set.
            if (mHandler != null)
                mHandler.postDelayed(this, 750);
        }

        void resetDismissTimer() {
            mDismiss = 0;
        }
    }

    
    /**
     * Loads details and comment counts for online photos in the background and reports results to
     * mHandler.
     */
    private class CommentFetcher  extends Thread {
        private boolean mStop = false;
        private ArrayList<Integer> mQueue = new ArrayList<Integer>();
        
        public CommentFetcher() {
            setName("CommentFetcher");            
        }
        
        public void run() {
            // The thread ends once it is stopped or the album is no longer online.
            while( !mStop && mIsOnlineAlbum ) {
                int position = -1;                
                
                synchronized (mQueue) {
                    if( mQueue.size() > 0 ) {
                        // Only the most recently queued position is handled; older requests are
                        // dropped.
                        position = mQueue.get( mQueue.size()-1 );
                        mQueue.clear();
                    }
                }
                
                if( position == -1 ) {
                    synchronized (this) {
                        // Wakes any thread waiting on this fetcher before it goes idle; append and
                        // cancel wake it again.
                        this.notify();
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread.
                            mStop = true;
                        }
                    }
                    
                    continue;
                }
                
                if( !mStop && position != -1 && mDataCenter != null ) {                    
                    int count = 0;
                    
                    CachePhoto photo = getPhotoOnline(position);
                    if( photo != null ) {
                        
                        String photoid = "";
                        if( photo != null )
                            photoid = photo.getId();
                        
                        if( !photo.isDetailed() && mDataCenter != null ) {
                            CachePhoto photoRet = mDataCenter.getPhotoByID( photoid );
                            if( photoRet != null ) {
                                // Fill in the photo's details
                                photo.setDetailed( true );
                                photo.setTitle( photoRet.getTitle() );
                                photo.setDescription( photoRet.getDescription() );
                            }
                        }
                        
                        if( mDataCenter != null )
                            count = mDataCenter.getPhotoCommentCount( photoid );
                        
                        if( !mStop &&  mHandler != null ) {
                            // 2346: uploader detail update, 2345: comment count update
                            mHandler.removeMessages( 2346 );
                            Message msg = Message.obtain( mHandler , 2346, position, -1);
                            mHandler.sendMessage( msg );
                            // A comment count message is sent only when the count is positive.
                            if( count > 0 ) {
                                mHandler.removeMessages( 2345 );
                                msg = Message.obtain( mHandler , 2345, position, count );
                                mHandler.sendMessage( msg );
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * The position is queued under the queue lock, then the fetcher is woken under its own
         * lock.
         */
        public void append( int Position ) {
            synchronized (mQueue) {
                mQueue.add( Position );
            }
            
            synchronized (this) {
                this.notify();
            }
        }
        
        public void cancel() {
            // The flag is set before notifying, so the woken thread sees it and leaves its loop.
            mStop = true;
            synchronized (this) {
                this.notify();
            }
        }
    }

    private ImageViewTouch[] mImageViews = new ImageViewTouch[3];    
    private PartialDecodeCB mPartialDecodeCB = new PartialDecodeCB();
    
    /**
     * type 0 uses rect; type 1 uses panx, pany and fingerUp.
     */
    class PartialDecode {
        int type;
        int nativeInt;
        Rect rect;
        int panx;
        int pany;
        boolean fingerUp;
        
        PartialDecode( int nativeInt, Rect rect ) {
            type = 0; // 0: zoom, 1: pan
            this.nativeInt = nativeInt;
            this.rect = rect;
        }
        
        PartialDecode( int nativeInt, int panx, int pany, boolean fingerUp ) {
            type = 1; // 0: zoom, 1: pan
            this.nativeInt = nativeInt;
            this.panx = panx;
            this.pany = pany;
            this.fingerUp = fingerUp;
        }
    }
    
    class PartialDecodeThread extends Thread {
        
        ArrayList<PartialDecode> mQueue;
        Bitmap b;
        boolean mDone = true;
        
        PartialDecodeThread() {
            super("PartialDecodeThread");
            // mScreenW and mScreenH must be set before this thread is created, because the bitmap
            // is sized from them.
            b = Bitmap.createBitmap(mScreenW, mScreenH, Bitmap.Config.RGB_565);
            mQueue = new ArrayList<PartialDecode>();
            mDone = false;
        }

        public void raisePriorityToTop() throws IllegalArgumentException {
        }
        
        
        public void addRect(Rect rect, int index) {
            synchronized(this) {
                AlbumImage img = getItem(index);
                // Requests for a missing image or one with mNative at or below zero are ignored.
                if (img != null && img.mNative > 0) {
                    PartialDecode tmp = new PartialDecode( img.mNative, rect );
                    mQueue.add(tmp);
                    notify();
                }
            }
        }
        
        public void addPan(int panx, int pany, int index, boolean up) {
            synchronized(this) {
                AlbumImage img = getItem(index);
                if (img != null && img.mNative > 0) {
                    PartialDecode tmp = new PartialDecode( img.mNative, panx, pany, up );
                    mQueue.add(tmp);
                    notify();
                }
            }
        }
        
        public void cancelCurrent() {
            ScaladoLib.sInstance().AbortPartialDecode();
        }

        /**
         * Recycles the bitmap, aborts any running decode and wakes the loop so it can see mDone.
         */
        public void exit() {
            synchronized(this) {
                mDone = true;
            }
            if (b != null && !b.isRecycled()) {
                b.recycle();
                b = null;
            }
            cancelCurrent();
            synchronized(this) {
                notify();
            }
        }
        
        public void run() {
            while (!mDone) {
                synchronized(this) {
                    // Wakes any thread waiting on this one on every pass.
                    notify();
                    if (mQueue.size() == 0) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // Tasks run in FIFO order. The decode runs while this lock is held, so
                        // addRect and addPan block until it returns.
                        PartialDecode task = mQueue.remove(0);   
                        cancelCurrent();
                        doPartialDecode( task );
                    }
                }
            }
        }

        private void doPartialDecode( PartialDecode task ) {
            if( task.type == 0 ) {
                int retCode;
                
                retCode = ScaladoLib.sInstance().PartialDecodeZoom(
                    b, task.rect.left, task.rect.top, task.rect.right, task.rect.bottom, task.nativeInt);
                    
                // A zoom result is delivered only when the return code is -1.
                if (retCode == -1) {
                    mPartialDecodeCB.execute( b );
                }
            } else if( task.type == 1 ) {
                int retCode;
                
                retCode = ScaladoLib.sInstance().PartialDecodePan(
                    b, task.panx, task.pany, task.nativeInt, task.fingerUp );
                    
                // A pan result is delivered only when the return code is 0 and the finger has been
                // lifted.
                if (retCode == 0 && task.fingerUp ) {
                    mPartialDecodeCB.execute( b );
                }
            }
        }
    }
}
