/*
 * Supplies album list and filmstrip views for a media list that AlbumObjectManager builds, and
 * turns positions into bitmaps, URIs and per-type counts. Bitmaps come from the shared mapper.
 * Views come from a view getter that holds the same list. A low-priority ThumbnailWorker thread
 * walks the list, creating thumbnails and pushing each into the view getter. Pick state,
 * fixed-size scroll sections and a cache of filmstrip widths are all keyed by list position.
 * setChildLayoutFlag, removeElements and onDestroy cancel the mapper, then stop and join the
 * worker before they change or release anything, and the first two start a fresh worker
 * afterwards.
 */
package com.htc.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DrmStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.htc.album.util.AlbumObjectManager;
import com.htc.album.util.MapperHelper;
import com.htc.album.util.PhotosAdapter;
import com.htc.album.util.ViewGetter4ImageList;
import com.htc.album.widget.AlbumAbsListView;
import com.htc.album.widget.AlbumGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Adapter over ImageManager items whose child views are ImageWithCheckBox. It also acts as a
 * SectionIndexer that groups every sSectionNum consecutive positions into one section.
 */
public class LocalPhotosAdapter extends PhotosAdapter<ImageManager.IImage, ImageWithCheckBox> implements SectionIndexer {

    private static final String LOG_TAG = "AlbumAdapter";

    /**
     * The list is shared by reference with the view getter and with each worker, so a deletion
     * through the view getter changes what the worker sees.
     */
    private ImageManager.IImageList mList;
    /**
     * Bit flags. registerContentObserver tests 0x1 for photos, 0x10 for videos, 0xe for DRM images
     * and 0xe0 for DRM videos.
     */
    private int mediaType;

    /**
     * Compared in removeElements to decide the last argument passed to deleteItems.
     */
    private String catagory;

    /**
     * Stays null until setChildLayoutFlag runs, or until removeElements finishes a deletion that
     * leaves the list non-empty.
     */
    private ThumbnailWorker worker;
    /**
     * Filmstrip width per position, used only when the layout flag is 20. It is cleared on
     * deletion because positions shift.
     */
    private HashMap<Integer, Integer> mFSWidth;

    private int COUNT = -1;

    private int mPickMode = PICK_NONE;
    /**
     * Null while not picking. It holds positions, not item ids.
     */
    private ArrayList<Integer> mPickedList;
    /**
     * Guards creation, replacement and changes of mPickedList in storePickIndex and setPickMode.
     */
    private Object mLockPickerList = new Object();

    /**
     * Items per section. It is static, so onConfigChange on any instance changes the grouping for
     * every instance.
     */
    static private int sSectionNum = 3;

    /**
     * Set by cancelDelete. removeElements checks it after deleteItems returns to decide whether to
     * restart prefetch, the worker and the mapper.
     */
    private boolean CANCEL_DELETE = false;

    /**
     * One sort base per section, taken from the first item of each group.
     */
    private Long[] sections = null;
    private int sec = -1;
    private boolean init;

    public static final int PICK_NONE = 0;
    public static final int PICK_SINGLE = 1;
    public static final int PICK_MULTIPLE = 2;

    @Override
    public boolean isItemPicked(int position) {
        return mPickedList == null ? false : mPickedList.contains(position);
    }

    /**
     * The list must be built before the view getter, which receives it, and before resetSections,
     * which reads it. No worker is started here.
     */
    public LocalPhotosAdapter(Context context, int cacheSize, int mediaType, String cat, String placeName, int layoutFlag) {
        super(context, cacheSize, cat);
        
        mLayoutFlag = layoutFlag;
        this.mediaType = mediaType;
        this.catagory = cat;
        mList = AlbumObjectManager.makeList(context, mediaType, cat, placeName);
        mMapper = new AlbumMapper(mContext);
        mViewGetter = new ViewGetter4ImageList(mContext, mList, mCacheSize, mMapper, layoutFlag);
        init = true;

        resetSections();
    }

    @Override
    public void setChildLayoutFlag(int layoutFlag, int size) {
        super.setChildLayoutFlag(layoutFlag, size);
        if (mMapper != null) {
            ((AlbumMapper)mMapper).cancelOperation();
        }
        if (worker != null) {
            worker.stopWorking();
            // If the join is interrupted, the worker is still dropped and replaced below.
            try {
                Log.d(LOG_TAG, "join worker in setChildLayout");
                long start = System.currentTimeMillis();
                worker.join();
                long end = System.currentTimeMillis();
                Log.d(LOG_TAG, "join time: " + (end - start));
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, e.toString());
            }
            worker = null;
        }
        ((AlbumMapper)mMapper).startOperation();
        worker = new ThumbnailWorker(mContext, mList, (AlbumMapper)mMapper);
        worker.start();
    }

    /**
     * Does nothing when no worker exists or its thread has ended.
     */
    public void setThumbWorkerEnable(boolean enable) {
        if (worker != null && worker.isAlive()) {
            worker.setThumbWorkerEnable(enable);
        }
    }

    public void setThumbWorkerForSingleTask(int pos) {
        if (worker != null && worker.isAlive()) {
            worker.setThumbWorkerForSingleTask(pos);
        }
    }

    @Override
    public Bitmap getBitmap(int position) {
        ImageManager.IImage img = mList.getImageAt(position);
        Bitmap bmp = null;
        if (img != null && !img.isDrm()) {
            // retry a few times when memory runs low
            int i = 0;
            do {
                i++;
                try {
                    bmp = mMapper.transform(position, img);
                } catch(OutOfMemoryError e) {
                    Log.w(LOG_TAG, "Low memory when create bitmap for path=" + img.getDataPath());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {}
                }
            } while (bmp == null && i <= 3);
            if (bmp == null)
                bmp = MapperHelper.getDefaultBitmap(img, position, mContext, mLayoutFlag, false);
            mViewGetter.setBitmapIntoCache(position, bmp);
        } else if (img != null) {
            do {
                try {
                    bmp = MapperHelper.getDefaultBitmap(img, position, mContext, mLayoutFlag, false);
                } catch(OutOfMemoryError e) {
                    Log.w(LOG_TAG, "Low memory when create default bitmap");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {}
                }
            } while (bmp == null);
        }
        return bmp;
    }

    /**
     * Makes one createThumbnail attempt, the same call the worker uses, with no retry. A failure
     * or a mapper other than AlbumMapper falls back to the default bitmap, which is then cached.
     */
    public Bitmap getClearlyBitmap(int position) {
        ImageManager.IImage img = mList.getImageAt(position);
        Bitmap bmp = null;
        if (img != null) {
            try {
                if (mMapper instanceof AlbumMapper)
                    bmp = ((AlbumMapper)mMapper).createThumbnail(position, img);
            } catch(OutOfMemoryError e) {
                Log.w(LOG_TAG, "Low memory when create bitmap for path=" + img.getDataPath());
            }
            if (bmp == null)
                bmp = MapperHelper.getDefaultBitmap(img, position, mContext, mLayoutFlag, false);
            if (mViewGetter != null)
                mViewGetter.setBitmapIntoCache(position, bmp);
        }
        return bmp;
    }

    /**
     * Sets a flag that removeElements reads after deleteItems returns, and asks the list to stop
     * deleting.
     */
    public void cancelDelete() {
        CANCEL_DELETE = true;

        if (mList instanceof ImageManager.ImageListUber)
            ((ImageManager.ImageListUber)mList).cancelDeleting();
    }

    @Override
    public void removeElements(ArrayList<Integer> list) {
        if (list != null && !list.isEmpty()) {
            // The flags are reset first so that a cancel left over from an earlier deletion does
            // not suppress the restart.
            CANCEL_DELETE = false;
            if (mList instanceof ImageManager.ImageListUber)
                ((ImageManager.ImageListUber)mList).resetCancelDelete();
            if (mMapper != null) {
                ((AlbumMapper)mMapper).cancelOperation();
            }
            if (worker != null) {
                worker.stopWorking();
                try {
                    Log.d(LOG_TAG, "Join worker thread in removeElements");
                    long start = System.currentTimeMillis();
                    worker.join();
                    long end = System.currentTimeMillis();
                    Log.d(LOG_TAG, new StringBuilder().append("Join time: ").append(end - start).toString());
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, e.toString());
                }
                worker = null;
            }
            mViewGetter.setPrefetchEnable(false);

            if (mFSWidth != null) {
                mFSWidth.clear();
            }

            int i = 0;

            int imageLen = 0;
            int videoLen = 0;
            int drmImageLen = 0;
            int drmVideoLen = 0;

            // The first pass only counts, so each array below can be sized exactly for the second
            // pass.
            for(i = 0; i < list.size(); i++) {
                ImageManager.IImage img = mList.getImageAt(list.get(i));

                if (img.isVideo()) {
                    if (img.isDrm())
                        ++drmVideoLen;
                    else
                        ++videoLen;
                } else {
                    if (img.isDrm())
                        ++drmImageLen;
                    else
                        ++imageLen;
                }
            }

            int[] images = new int[imageLen];
            int[] videos = new int[videoLen];

            int[] drmImages = new int[drmImageLen];
            int[] drmVideos = new int[drmVideoLen];

            int imageIndex = 0;
            int videoIndex = 0;
            int drmImageIndex = 0;
            int drmVideoIndex = 0;

            // Input order is kept within each array. Example: positions [2,5,7], where 5 is a
            // plain video and 7 a DRM image, give images {2}, videos {5}, drmImages {7} and
            // drmVideos {}.
            for(i = 0; i < list.size(); i++) {
                ImageManager.IImage img = mList.getImageAt(list.get(i));

                if (img.isVideo()) {
                    if (img.isDrm())
                        drmVideos[drmVideoIndex++] = list.get(i);
                    else
                        videos[videoIndex++] = list.get(i);
                } else {
                    if (img.isDrm())
                        drmImages[drmImageIndex++] = list.get(i);
                    else
                        images[imageIndex++] = list.get(i);
                }
            }

            // The last argument is false only for the MY_FAVORITES category.
            mViewGetter.deleteItems(images, videos, drmImages, drmVideos, !catagory.equals("com.htc.HTCAlbum.MY_FAVORITES"));

            // After a cancel, prefetch stays off, no worker is started, the sections are not
            // rebuilt and the mapper is not restarted.
            if (!CANCEL_DELETE) {
            mViewGetter.setPrefetchEnable(true);

            // A worker is started again only if items remain.
            if (mList.getCount() > 0) {
                worker = new ThumbnailWorker(mContext, mList, (AlbumMapper)mMapper);
                worker.start();
            }

            resetSections();

            if (mMapper != null) {
                ((AlbumMapper)mMapper).startOperation();
            }
            }
        }
    }

    public ImageManager.IImageList getImageList() {
        return mList;
    }

    @Override
    public void storePickIndex(int position, boolean pickFlag, boolean unpickFlag) {
        synchronized (mLockPickerList) {
            if (mPickedList == null)
                mPickedList = new ArrayList<Integer>();

            if (pickFlag) {
                if (!mPickedList.contains(position))
                    mPickedList.add(position);
            }
            else if (unpickFlag) {
                // Boxing matters here: remove(Object) removes the value. With the list [4,9],
                // removing 9 gives [4]; an int argument would mean index 9.
                mPickedList.remove(new Integer(position));
            }
            else {
                if (!mPickedList.contains(position))
                    mPickedList.add(position);
                else
                    mPickedList.remove(new Integer(position));
            }
        }
    }

    @Override
    public ArrayList<Integer> getPickList() {
        return mPickedList != null ? mPickedList : null;
    }

    @Override
    public void setPickMode(int pickMode) {
        synchronized (mLockPickerList) {
            mPickMode = pickMode;
            if (mPickedList != null && mPickMode == PICK_NONE) {
                mViewGetter.clearCache();
                mPickedList.clear();
                mPickedList = null;
            }
            else if (mPickMode != PICK_NONE)
                mPickedList = new ArrayList<Integer>();
        }
    }

    @Override
    public void releaseResource() {
        if (worker != null) {
            worker.stopWorking();
        }
        if (mViewGetter != null) {
            mViewGetter.release();
        }
        if (mMapper != null) {
            ((AlbumMapper)mMapper).cancelOperation();
            ((AlbumMapper)mMapper).write_data();
        }
    }

    @Override
    public Uri getUri(int pos){
        return mList.getImageAt(pos).fullSizeImageUri();
    }

    @Override
    public int getCount() {
        return mList != null ? mList.getCount() : 0;
    }

    @Override
    public ImageManager.IImage getItem(int position) {
        return mList.getImageAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    /**
     * Decodes thumbnails on a MIN_PRIORITY thread from a queue of tasks. Each sequential task
     * queues the next position unless the worker is paused. Single requests decode one position
     * without moving currentPos.
     */
    class ThumbnailWorker extends Thread {
        private static final String TAG = "ThumbnailWorker";

        /**
         * Once set, the loop exits after its current task. A Java thread cannot be started again,
         * so each restart creates a new worker.
         */
        private boolean stop = false; // not be able to start after stop
        /**
         * When true, run() does not queue the next sequential position.
         */
        private boolean pause = false;

        /**
         * Guards currentDecodePos and currentFile, which the worker writes and stopWorking reads
         * for its log line.
         */
        private final Object CURRENT_FILE_LOCK = new Object();
        private String currentFile = null;
        /**
         * Thread id read in run(). raisePriorityWhenLeave resets it to 0.
         */
        private int mTid = 0;
        /**
         * Mirrors the last progress-cursor state so the cursor is switched on only once per busy
         * stretch.
         */
        private boolean working = false;

        private final ImageManager.IImageList mList;

        private LinkedBlockingQueue<WorkerTask> queue;
        /**
         * The context must be a MainActivity, or the cast throws ClassCastException.
         */
        private MainActivity mActivity;

        private final AlbumMapper mapper;

        /**
         * Position of the last sequential task taken. The chain resumes at currentPos + 1.
         */
        private int currentPos;
        private int currentDecodePos;

        public ThumbnailWorker(Context context, ImageManager.IImageList list, AlbumMapper mapper) {
            super(TAG);
            mActivity = (MainActivity)context;
            setPriority(Thread.MIN_PRIORITY);
            mList = list;
            this.mapper = mapper;
            currentPos = 0;
            currentDecodePos = 0;
            currentFile = null;

            queue = new LinkedBlockingQueue<ThumbnailWorker.WorkerTask>();
            // The seed task makes the worker begin at position 0 once started.
            queue.add(new WorkerTask(0));
        }

        @Override
        public void run() {
            if (mTid <= 0)
                mTid = android.os.Process.myTid();

            while (!stop) {
                try {
                    // Blocks until a task arrives. stopWorking adds a dummy task so this returns.
                    WorkerTask task = queue.take();
                    int currentQueuePos;
                    if (task.mSingleTaskReq) {
                       currentQueuePos = task.mIndex;
                       Log.d(TAG, "take single req position " + currentQueuePos);
                    }
                    else {
                       currentQueuePos = task.mIndex;
                       // Updated even when the task is skipped below, so the chain continues after
                       // the newest position.
                       currentPos = task.mIndex;
                    }
                    if (stop) {
                        synchronized (CURRENT_FILE_LOCK) {
                            currentDecodePos = currentQueuePos;
                            currentFile = "stop thumbworker";
                        }
                        break;
                    }

                    // Example: with tasks 5 and 6 queued, 5 is taken and skipped because 6 is
                    // waiting. Then 6 is decoded and 7 is queued. Duplicate tasks for one position
                    // collapse the same way.
                    if (queue.size() > 0 && !task.mSingleTaskReq)
                        continue; // skip outdated sequential tasks, only the latest one is decoded

                    ImageManager.IImage currentOne = null;
                    Bitmap bitmap = null;

                    if (!stop) {
                        currentOne = mList.getImageAt(currentQueuePos);
                        synchronized (CURRENT_FILE_LOCK) {
                            currentDecodePos = currentQueuePos;
                            if (currentOne != null)
                                currentFile = currentOne.getDataPath();
                            else
                                currentFile = "image not found at " + currentQueuePos;
                        }

                        // currentOne may be null when the position is outside the list. It is
                        // passed to the mapper as is.
                        bitmap = mapper.createThumbnail(currentQueuePos, currentOne);
                    }

                    // Switches the cursor on only for the first successful bitmap after an idle
                    // period.
                    if (!stop && !working && bitmap != null)
                        enableProgressCursor(true);

                    if (bitmap != null && !stop) {
                        // Uses the enclosing adapter's mViewGetter as it is at this moment.
                        mViewGetter.forceCallBack(currentQueuePos, bitmap);
                    }
                    
                    // While paused, the chain stops here. setThumbWorkerEnable(true) or a single
                    // request restarts it.
                    if (pause) {
                        enableProgressCursor(false);
                    }
                    else
                        if (!addTask(currentPos + 1, false))
                            enableProgressCursor(false);
                } catch (InterruptedException e) {
                    // An interrupt does not end the loop; only stop does.
                    e.printStackTrace();
                }
            }
            // Runs once the loop ends, whether it broke on the stop check or saw stop at the loop
            // test.
            synchronized (CURRENT_FILE_LOCK) {
                currentDecodePos = -1;
                currentFile = "Decode Complete!!";
            }
            enableProgressCursor(false);
        }

        private void enableProgressCursor(boolean isWorking) {
            working = isWorking;
            mActivity.setProgressCursor(isWorking);
        }

        /**
         * A position plus a flag. The one-argument constructor makes a sequential task.
         */
        class WorkerTask {
            int mIndex = 0;
            boolean mSingleTaskReq = false;

            WorkerTask(int idx) {
                mIndex = idx;
            }

            WorkerTask(int idx, boolean singleTaskReq) {
                mIndex = idx;
                mSingleTaskReq = singleTaskReq;
            }
        }

        /**
         * Only indices below count are queued. For example, with 10 items, indices 0 to 9 are
         * accepted. A false return tells run() the chain has ended so it can clear the progress
         * cursor.
         */
        private boolean addTask(int index, boolean singleTaskReq) {
            if (index < mList.getCount()) {
                queue.add(new WorkerTask(index, singleTaskReq));
                return true;
            }
            return false;
        }

        /**
         * Raises the worker to normal priority and clears mTid, so a later run() would read the id
         * again.
         */
        private void raisePriorityWhenLeave() {
            Log.d(LOG_TAG, "set thread priority to normal");
            setPriority(Thread.NORM_PRIORITY);
            mTid = 0;
        }

        /**
         * Does not wait for the thread to end; callers that need that call join() afterwards.
         * setThumbWorkerEnable(false) only sets pause and queues nothing.
         */
        public void stopWorking() {
            int cur = 0;
            String file = null;
            synchronized (CURRENT_FILE_LOCK) {
                cur = currentDecodePos;
                file = currentFile;
            }
            Log.d(TAG, "[stopWorking] Stop working, now join #" + cur + ", " + file);

            
            setThumbWorkerEnable(false);
            stop = true;
            raisePriorityWhenLeave();
            // wake up the worker blocked on the queue
            queue.add(new WorkerTask(0));
            mActivity.setProgressCursor(false);
            
        }

        /**
         * Enabling queues currentPos + 1 even if a task is already pending. The skip rule in run()
         * collapses the duplicates.
         */
        public void setThumbWorkerEnable(boolean enable) {
            pause = !enable;
            if (enable) {
                addTask(currentPos + 1, false);
            }
        }

        /**
         * Also clears pause, so after this position is decoded the sequential chain resumes from
         * currentPos + 1. Positions at or beyond the count are dropped by addTask.
         */
        public void setThumbWorkerForSingleTask(int pos) {
            pause = false;
            Log.d(TAG, "add single req to queue " + pos);
            
            addTask(pos, true);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ImageWithCheckBox imgView = null;

        if (position < 0 || position >= getCount())
            return view;
        if (mViewGetter == null)
            return convertView;

        // AlbumAbsListView parents also pass their visible range to the getter.
        if (parent instanceof AlbumAbsListView) {
            AlbumAbsListView listView = (AlbumAbsListView) parent;
            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();

            imgView = mViewGetter.get(position, firstVisible, lastVisible);
        } else {
            imgView = mViewGetter.get(position);
        }

        if (imgView == null || mList.getCount() == 0) {
            return convertView;
        }
        
        view = imgView;

        // Cached views are reused across calls. The tags below are only ever switched on, so this
        // reset is what clears earlier ones.
        imgView.resetState(mLayoutFlag, null);

         // Checkboxes are shown only in multiple-pick mode with layout flag 10.
         if (mPickedList != null && mPickMode == PICK_MULTIPLE && mLayoutFlag == 10) {
             imgView.setCheckedEnable(true);
             imgView.setScaleType(ImageView.ScaleType.FIT_XY);
             imgView.setChecked(mPickedList.contains(position));
         }
        
         // deleteView is keyed by position.
         if (DisplayManager.deleteView != null && DisplayManager.deleteView.containsKey(position)) {
             imgView.setMakeDelete(true);
         }

        ImageManager.IImage img = mList.getImageAt(position);
        // DRM items are cast to DrmMedia, and the callback runs only once their DRM state has been
        // checked.
        if (img.isDrm()) {
            ImageManager.DrmMedia drm = (ImageManager.DrmMedia)img;
            if (drm.IsDrmStateBeenChecked())
                DrmManager.onDrmImageCallback(drm, imgView);
        } else {
            imgView.setDrmTagEnable(false);
            String mimeType = img.getMimeType();
            if (mimeType != null && mimeType.contains("video"))
                imgView.setVideoTagEnable(true);
            else if (mimeType != null && mimeType.contains("gif")) {
                DisplayManager.sGIFParser.SetData(img.getDataPath());
                if (DisplayManager.sGIFParser.frameCount() > 1)
                    imgView.setVideoTagEnable(true);
            }
        }

        // Layout 20 is the filmstrip. Each position's width is computed once and cached, and the
        // item height is fixed.
        if (mLayoutFlag == 20) {
            if (mFSWidth == null)
                mFSWidth = new HashMap<Integer, Integer>(getCount());
            if (!mFSWidth.containsKey(position)) {
                if (this.mList.getImageAt(position).isVideo()) {
                    mFSWidth.put(position, LayoutConstants.WIDTH_VIDEO);
                }
                else {
                    BitmapFactory.Options temp_opt = new BitmapFactory.Options();
                    // Reads only the image bounds, without allocating pixels.
                    temp_opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(img.getDataPath(), temp_opt);
                    // If the decode fails and reports 0 by 0, the video width and the filmstrip
                    // height are used instead.
                    if (temp_opt.outWidth == 0 && temp_opt.outHeight == 0) {
                        temp_opt.outWidth = LayoutConstants.WIDTH_VIDEO;
                        temp_opt.outHeight = LayoutConstants.HEIGHT_FILMSTRIP;
                    }

                    int[] newSize;
                    // For 90 or 270 degree rotations, width and height are swapped. A 4000x3000
                    // image rotated 90 degrees is passed as 3000x4000.
                    if (img instanceof ImageManager.Image && ((ImageManager.Image)img).getDegreesRotated() % 180 != 0) {
                        newSize = MapperHelper.countNewSize(temp_opt.outHeight, temp_opt.outWidth, LayoutConstants.HEIGHT_FILMSTRIP);
                    }
                    else {
                        newSize = MapperHelper.countNewSize(temp_opt.outWidth, temp_opt.outHeight, LayoutConstants.HEIGHT_FILMSTRIP);
                    }
                    // Only the width, newSize[0], is used, and it is capped at
                    // WIDTH_FILMSTRIP_MAX.
                    if (newSize[0] > LayoutConstants.WIDTH_FILMSTRIP_MAX)
                        newSize[0] = LayoutConstants.WIDTH_FILMSTRIP_MAX;
                    mFSWidth.put(position, newSize[0]);
                }
            }
            // The tag holds width, total height (filmstrip height plus 1 plus reflection height)
            // and position.
            imgView.setTag(new int[] {mFSWidth.get(position), LayoutConstants.HEIGHT_FILMSTRIP + 1 + LayoutConstants.HEIGHT_REFLECTION, position});
            imgView.setLayoutParams(new AlbumGallery.LayoutParams(mFSWidth.get(position), ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        return view;
    }

    /**
     * Drops one cached filmstrip width so the next getView for that position measures it again.
     */
    public void cacheModified(int pos) {
        if (mFSWidth != null) {
            mFSWidth.remove(pos);
        }
    }

    /**
     * Clears the cached view's image and redraws it, then removes the cached bitmap for pos.
     */
    public void removeBitmapFromView(int pos) {
        ImageView view = mViewGetter.getCachedView(pos);
        if (view != null) {
            view.setImageBitmap(null);
            view.invalidate();
       }
       mViewGetter.removeCachedBitmap(pos);
       mViewGetter.touch(pos);
    }

    @Override
    public void setPrefetchEnable(boolean enable) {
        super.setPrefetchEnable(enable);
    }

    public HashMap<String, String> getBucketIds() {
        return mList.getBucketIds();
    }

    public boolean isDrm(int pos) {
        return mList.getImageAt(pos).isDrm();
    }

    /**
     * Each count getter here delegates to ImageListUber and returns -1 when the list is any other
     * type.
     */
    public int getImageCount() {
        if (mList instanceof ImageManager.ImageListUber)
            return ((ImageManager.ImageListUber)mList).getImageCount();
        else
            return -1;
    }

    public int getVideoCount() {
        if (mList instanceof ImageManager.ImageListUber)
            return ((ImageManager.ImageListUber)mList).getVideoCount();
        else
            return -1;
    }

    public int getNonDrmImageCount() {
        if (mList instanceof ImageManager.ImageListUber)
            return ((ImageManager.ImageListUber)mList).getNonDrmImageCount();
        else
            return -1;
    }

    public int getNonDrmVideoCount() {
        if (mList instanceof ImageManager.ImageListUber)
            return ((ImageManager.ImageListUber)mList).getNonDrmVideoCount();
        else
            return -1;
    }

    public int getSharableDrmImageCount() {
        if (mList instanceof ImageManager.ImageListUber)
            return ((ImageManager.ImageListUber)mList).getSharableImageCount();
        else
            return -1;
    }

    public int getSharableDrmVideoCount() {
        if (mList instanceof ImageManager.ImageListUber)
            return ((ImageManager.ImageListUber)mList).getSharableVideoCount();
        else
            return -1;
    }

    public int getSetAsDrmImageCount() {
        if (mList instanceof ImageManager.ImageListUber)
            return ((ImageManager.ImageListUber)mList).getCanSetAsImageCount();
        else
            return -1;
    }

    public int getSetAsDrmVideoCount() {
        if (mList instanceof ImageManager.ImageListUber)
            return ((ImageManager.ImageListUber)mList).getCanSetAsVideoCount();
        else
            return -1;
    }

    public int getAllDrmContentCount() {
        if (mList instanceof ImageManager.ImageListUber)
            return ((ImageManager.ImageListUber)mList).getDrmContentCount();
        else
            return -1;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return sSectionNum*sectionIndex;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position/sSectionNum;
    }

    @Override
    public Object[] getSections() {
        if (sections == null)
            resetSections();

        return sections;
    }

    /**
     * Number of sections is count divided by sSectionNum, rounded up. Ten items in groups of 3
     * give 4 sections, starting at positions 0, 3, 6 and 9. An empty list leaves any earlier array
     * unchanged.
     */
    public void resetSections() {
        int size = getCount();
        if (size > 0) {
            sec = size/sSectionNum;
            if (size%sSectionNum != 0)
                sec++;
            if (sections != null)
                sections = null;
            sections = new Long[sec];
            for (int i = 0 ; i < sec ; i++) {
                ImageManager.IImage img = mList.getImageAt(getPositionForSection(i));
                sections[i] = img.getSortBase();
            }
        }
    }

    /**
     * A null observer is ignored. Each matching URI is watched with its descendants, and
     * phone-storage URIs are added when supported. Example: mediaType 0x11 watches the photo and
     * video URIs only.
     */
    public void registerContentObserver(ContentObserver o) {
        if (o != null) {
            ContentResolver resolver = mContext.getContentResolver();
            boolean support = DeviceStorageManager.isSupportPhoneStorage();

            if ((mediaType & 0x1) != 0) {
                resolver.registerContentObserver(DeviceStorageManager.getExternalPhotosUri(), true, o);
                if (support)
                    resolver.registerContentObserver(DeviceStorageManager.getPhonePhotosUri(), true, o);
            }
            if ((mediaType & 0x10) != 0) {
                resolver.registerContentObserver(DeviceStorageManager.getExternalVideosUri(), true, o);
                if (support)
                    resolver.registerContentObserver(DeviceStorageManager.getPhoneVideosUri(), true, o);
            }
            if ((mediaType & 0xe) != 0)
                resolver.registerContentObserver(DrmStore.Images.CONTENT_URI, true, o);
            if ((mediaType & 0xe0) != 0)
                resolver.registerContentObserver(DrmStore.Video.CONTENT_URI, true, o);
        }
    }

    @Override
    public void onDestroy() {
        if (mMapper != null) {
            ((AlbumMapper)mMapper).cancelOperation();
        }
        if (mList != null) {
            if (worker != null) {
                worker.stopWorking();
                try {
                    Log.d(LOG_TAG, "Join worker thread in destroy");
                    long start = System.currentTimeMillis();
                    worker.join();
                    long end = System.currentTimeMillis();
                    Log.d(LOG_TAG, "Join time: " + (end - start));
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, e.toString());
                }
                worker = null;
            }
            mList.closeCursor();
        }
    }

    @Override
    public void onConfigChange(int width, int height) {
        if (width > height)
            sSectionNum = 4;
        else
            sSectionNum = 3;

        resetSections();
    }

    @Override
    public void onScrollEnd() {
    }
    /**
     * Pauses the mapper's thumbnail creation, separately from the worker's pause flag.
     */
    public void pauseThumbnailCreation(boolean needPause){
        mMapper.pauseThumbnailCreation(needPause);
    }
    /**
     * Clears the view getter's cache, if one exists.
     */
    public void clearCache() {
        if (mViewGetter != null) {
            mViewGetter.clearCache();
        }
    }
}
