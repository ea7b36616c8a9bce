/*
 * Shows a scrollable grid of media items as thumbnails that the user can select, and keeps the set
 * of selected item ids. Thumbnails come from an in-memory LruCache keyed by item link; on a miss,
 * loadItemThumbnail asks the MediaSource for the nearest thumbnail and passes the ViewHolder
 * along. The ImageLoader callback later crops the result, may stamp a type indicator icon on it,
 * caches it, and posts it to the holder unless the holder has been given a newer request. Clicks
 * reach ItemSelectedManager, which calls onVHItemClick or onVHItemLongClick to toggle or add ids
 * in mSelectedItems and then notify the picker listener and the clip count view. Outstanding
 * requests are tracked in mPendingRequestItems so onStop can cancel them.
 */
package com.htc.videohighlights.fragment.picker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.LruCache;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.assetsloader.AssetsLoader;
import com.htc.media.aggregator.MediaAggregatorUtils;
import com.htc.media.aggregator.MediaSource;
import com.htc.media.aggregator.feed.Item;
import com.htc.media.aggregator.feed.Item.Media.Content;
import com.htc.media.aggregator.feed.Item.Thumbnail;
import com.htc.media.aggregator.service.RequestItem;
import com.htc.media.aggregator.service.ServiceRequestCallback;
import com.htc.videohighlights.fragment.QuickTipsManager;
import com.htc.videohighlights.fragment.view.ContentGridView;
import com.htc.videohighlights.util.CreatePickerItemFrameAsyncTask;
import com.htc.videohighlights.widget.VHGridCheckBox;
import com.htc.videohighlights.widget.VHGridView;
import com.htc.videohighlights.widget.VHProgressBar;
import com.htc.videohighlights.widget.VHWrapImageView;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV3;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.ui.LimitedSelectedClipView;
import com.htc.zeroediting.util.ThemeColorsUtils;
import com.htc.zeroediting.util.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply the grid adapter, saving, playlist and collaborator handling, and the
 * selectedItemUpdated hook; this base holds the shared thumbnail cache, selection state and grid
 * wiring.
 */
public abstract class BaseContentPicker extends BasePicker {
    public static interface LoadingListener {
        public void onStart();
        public void onEnd();
    }
    /**
     * Fraction passed to drawTypeIndicatorIcon with the target size when a type icon is drawn onto
     * a thumbnail.
     */
    private static final float INDICATOR_RATIO = .221f;
    /**
     * A ratio of 1 makes getTargetImageSize return the input size unchanged as floats.
     */
    public static final float SCALE_IMAGE_RATIO = 1f;
    public static final int MAX_SELECT_ITEM_COUNT = 16;
    /**
     * 32 MiB (33554432 bytes), the upper bound for the thumbnail cache measured in bitmap bytes.
     */
    public static final int MAX_CACHE_SIZE = 1024 * 1024 * 32;
    public static final int AUTO_SELECTION_BORDER_COLOR = 0xFFFFE400;
    /**
     * Matches burst cover file names, for example "IMAG0012_BURST003_COVER.jpg"; imageLoaded
     * checks it against the file name only, not the full path.
     */
    public static final Pattern BURST_SHOT_PATTERN = Pattern.compile("(.*IMAG\\d+_BURST)\\d+_COVER.*");
    public static String NO_CONTENT_INDICATOR_FILE_NAME = "no_content";

    protected ContentGridView mGridView = null;
    protected BaseAdapter mImageAdapter;
    protected LimitedSelectedClipView mLimitedSelectedClipView;
    protected final Activity mActivity;
    protected final ZeroEditingPreviewPlayerInterfaceV3 mPlayer;

    protected final ItemSelectedManager mItemSelectedManager = new ItemSelectedManager(this);
    /**
     * Ids of currently selected items; it is a synchronized set because loader callbacks and UI
     * code can both reach picker state.
     */
    protected final Set<Long> mSelectedItems = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Requests sent to the MediaSource and not yet finished; every access locks on this set, and
     * the loader callbacks remove entries as each request ends.
     */
    protected final HashSet<RequestItem<Bitmap>> mPendingRequestItems = new HashSet<RequestItem<Bitmap>>();
    protected final ImageLoader mImageLoader = new ImageLoader(this);
    /**
     * Items backing the grid, indexed by adapter position; cleanCache maps visible positions to
     * links through this list.
     */
    protected final List<Item> mItems = Collections.synchronizedList(new ArrayList<Item>());
    protected boolean mUserSelectable = true;
    protected int mNumColumns;
    protected float mItemHeight = 0;
    protected LoadingListener mLoadingListener = null;
    /**
     * Ids selected automatically; ViewHolder.setSelected(false) removes an id from this set as
     * well as from mSelectedItems.
     */
    protected final HashSet<Long> mAutoSelectedItems = new HashSet<Long>();
    private boolean mInUserSelectedContentMode = false;
    protected boolean mLoadingAnimationEnabled = true;
    protected boolean mGridViewScrollable = false;
    protected Object [] mSectionItems = null;
    /**
     * Id of the item most recently toggled by a normal click.
     */
    protected Long mCurrentSelectedItem = 0L;
    public QuickTipsManager mQuickTips = null;

    private final Handler mHandler = new Handler();
    /**
     * Thumbnail cache keyed by item link, sized in bytes through the sizeOf override in the
     * constructor.
     */
    protected final LruCache<String, Bitmap> mCacheMap;
    protected Point mDisplaySize;
    /**
     * Square item sizes in pixels used only to build the item frame images: 328 when the display
     * is rotated 90 or 270 degrees, otherwise 262.
     */
    public static final int DEFAULT_LANDSCAPE_ITEM_WIDTH = 328;
    public static final int DEFAULT_PORTRAIT_ITEM_WIDTH = 262;

    private Bitmap mVideoIcon;
    private Bitmap mBurstIcon;
    private Bitmap mZoeIcon;
    private Bitmap mPanoramaIcon;
    private Bitmap m3DMacroIcon;
    private Bitmap mSlowMotionIcon;
    
    protected Resources mResources;
    
    /**
     * Callback for thumbnail requests; each request carries its ViewHolder as user object 0, which
     * is how a result finds the cell it belongs to.
     */
    protected static class ImageLoader implements ServiceRequestCallback<Bitmap> {
        private static final double SHOW_IMAGE_ANIMATION_DURATION = 0.25d;
        /**
         * Weak so that in-flight requests do not keep a destroyed picker alive; every callback
         * does nothing once the picker is gone.
         */
        private final WeakReference<BaseContentPicker> mBaseContentPicker;
        /**
         * Created with the picker, so results are posted back to the Looper of the thread that
         * built the picker.
         */
        private final Handler handler = new Handler();

        public ImageLoader(BaseContentPicker baseContentPicker) {
            this.mBaseContentPicker = new WeakReference<BaseContentPicker>(baseContentPicker);
        }

        @Override
        public void onLoad(final RequestItem<Bitmap> item, final Bitmap temp) {
            final BaseContentPicker baseContentPicker = mBaseContentPicker.get();
            if (baseContentPicker != null) {
                synchronized (baseContentPicker.mPendingRequestItems) {
                    baseContentPicker.mPendingRequestItems.remove(item);
                }
                // The holder must be the first user object; loadItemThumbnail passes it there when
                // it calls requestImage.
                if (item.getUserObjects().length >= 1 && item.getUserObjects()[0] instanceof ViewHolder) {
                    final ViewHolder holder = (ViewHolder) item.getUserObjects()[0];
                    final Bitmap bitmap;
                    if (temp != null) {
                        // The image is cropped to a square of mItemHeight, e.g. 262.4 rounds to
                        // 262 and gives a 262x262 target, before any indicator icon is drawn.
                        PointF targetSize = baseContentPicker.getTargetImageSize(Math.round(baseContentPicker.mItemHeight), Math.round(baseContentPicker.mItemHeight));
                        final Bitmap tempCroppedImage = MediaAggregatorUtils.cropImageToTargetSize(temp, targetSize, 0.0f, true, true);
                        // The cache result is replaced with the cropped version before imageLoaded
                        // draws the type icon, so the icon is only in the bitmap kept in
                        // mCacheMap.
                        item.promoteCacheResult(tempCroppedImage);
                        bitmap = baseContentPicker.imageLoaded(tempCroppedImage, holder);
                    } else {
                        List<Content> contents = holder.mItem.getMedia().getContents();
                        // With no image returned, a placeholder icon is scaled to a fixed fraction
                        // of the item height, e.g. round(262 * 0.352) = 92 pixels square.
                        int size = Math.round(baseContentPicker.mItemHeight * 0.352f);
                        final Bitmap tempBackupImage;
                        // Only the first content entry's MIME-like type decides the placeholder:
                        // one containing "video" gets the loading icon, any other gets the warning
                        // icon.
                        if (contents.get(0).getType().toLowerCase(Locale.ENGLISH).contains("video")) {
                            tempBackupImage =  BitmapFactory.decodeResource(baseContentPicker.mResources, R.drawable.icon_default_loading_dlna_light);
                        } else {
                            tempBackupImage =  BitmapFactory.decodeResource(baseContentPicker.mResources, R.drawable.icon_default_warning_light);
                        }
                        bitmap = Bitmap.createScaledBitmap(tempBackupImage, size, size, true);
                    }
                    // The placeholder is cached too, so a later bind of the same link reuses it if
                    // its size matches the requested size.
                    baseContentPicker.mCacheMap.put(holder.mItem.getLink(), bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            double startTime = ViewUtils.getSeconds();
                            if (bitmap != null) {
                                // Grid cells are recycled; if the holder has since been given a
                                // different request, this result is stale and is not shown,
                                // although it stays cached.
                                if (holder.mLastRequestItem != null && !item.equals(holder.mLastRequestItem)) {
                                    LOG.log(Level.CONFIG, "The reqeustItem was not matched: " + String.valueOf(item));
                                } else {
                                    if (holder.mImageViewContainer != null) {
                                        holder.mImageViewContainer.setVisibility(View.VISIBLE);
                                    }
                                    // Real thumbnails fill the cell with CENTER_CROP, while the
                                    // smaller placeholder icon is centered at its own size.
                                    if (temp != null) {
                                        holder.mImageview.setScaleType(ScaleType.CENTER_CROP);
                                    } else {
                                        holder.mImageview.setScaleType(ScaleType.CENTER);
                                    }
                                    holder.mImageview.setVisibility(View.VISIBLE);
                                    VHWrapImageView.setImageBitmapWithoutRelayout(holder.mImageview, bitmap);
                                }
                            } else {
                                if (holder.mImageViewContainer != null) {
                                    holder.mImageViewContainer.setVisibility(View.VISIBLE);
                                }
                                holder.mImageview.setScaleType(ScaleType.CENTER);
                                holder.mImageview.setVisibility(View.VISIBLE);
                                VHWrapImageView.setImageDrawableWithoutRelayout(holder.mImageview, baseContentPicker.mResources.getDrawable(R.drawable.icon_default_warning_light));
                                LOG.log(Level.WARNING, "Fail to load image");
                            }
                            // The fade pair swaps the progress bar for the image; the progress bar
                            // is hidden only when the fade-out ends.
                            if (baseContentPicker.mLoadingAnimationEnabled) {
                                holder.fadeInAnimation = ViewUtils.fadeIn(holder.mImageViewContainer, SHOW_IMAGE_ANIMATION_DURATION, null, true);
                                holder.fadeOutAnimation = ViewUtils.fadeOut(holder.mProgressBar, SHOW_IMAGE_ANIMATION_DURATION, new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.mProgressBar.setVisibility(View.INVISIBLE);
                                    }
                                }, true);
                            }
                            LOG.log(Level.INFO, "Load image for " + holder.mItem.getLink() + ", width = " + (bitmap != null? bitmap.getWidth(): null) + ", height = " + 
                                    (bitmap != null? bitmap.getHeight(): null) + ", duration = " + (ViewUtils.getSeconds() - startTime));  
                        }
                    });
                } else {
                    LOG.log(Level.SEVERE, "Illegal user objects");
                }
            }
        }

        @Override
        public void onError(RequestItem<Bitmap> item, Exception ex) {
            BaseContentPicker baseContentPicker = mBaseContentPicker.get();
            if (baseContentPicker != null) {
                synchronized (baseContentPicker.mPendingRequestItems) {
                    baseContentPicker.mPendingRequestItems.remove(item);
                }
                showUnknownSourceImage(baseContentPicker, item);
                LOG.log(Level.WARNING, null, ex);
            }
        }
        
        /**
         * Picks and scales a placeholder like the null-image path of onLoad and caches it under
         * the item link.
         */
        private void showUnknownSourceImage(final BaseContentPicker baseContentPicker, final RequestItem<Bitmap> item) {
            if (item.getUserObjects().length >= 1 && item.getUserObjects()[0] instanceof ViewHolder) {
                final ViewHolder holder = (ViewHolder) item.getUserObjects()[0];
                List<Content> contents = holder.mItem.getMedia().getContents();
                int size = Math.round(baseContentPicker.mItemHeight * 0.352f);
                final Bitmap tempCroppedImage;
                if (contents.get(0).getType().toLowerCase(Locale.ENGLISH).contains("video")) {
                    Bitmap tempBackupImage =  BitmapFactory.decodeResource(baseContentPicker.mResources, R.drawable.icon_default_loading_dlna_light);
                    tempCroppedImage = Bitmap.createScaledBitmap(tempBackupImage, size, size, true);
                } else {
                    Bitmap tempNoSupportImage =  BitmapFactory.decodeResource(baseContentPicker.mResources, R.drawable.icon_default_warning_light);
                    tempCroppedImage = Bitmap.createScaledBitmap(tempNoSupportImage, size, size, true);
                }
                baseContentPicker.mCacheMap.put(holder.mItem.getLink(), tempCroppedImage);
                // Posted through the image view, not through the handler, so it runs on the UI
                // thread and skips the fade animations.
                holder.mImageview.post(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.mLastRequestItem != null && !item.equals(holder.mLastRequestItem)) {
                            LOG.log(Level.CONFIG, "The reqeustItem was not matched: " + String.valueOf(item));
                            return;
                        }
                        if (holder.mImageViewContainer != null) {
                            holder.mImageViewContainer.setVisibility(View.VISIBLE);
                        }
                        holder.mImageview.setScaleType(ScaleType.CENTER);
                        holder.mImageview.setVisibility(View.VISIBLE);
                        VHWrapImageView.setImageBitmapWithoutRelayout(holder.mImageview, tempCroppedImage);
                    }
                });
            } else {
                LOG.log(Level.SEVERE, "Illegal user objects");
            }
        }
        
        @Override
        public void onCancel(RequestItem<Bitmap> item) {
            BaseContentPicker baseContentPicker = mBaseContentPicker.get();
            if (baseContentPicker != null) {
                synchronized (baseContentPicker.mPendingRequestItems) {
                    baseContentPicker.mPendingRequestItems.remove(item);
                }
                LOG.log(Level.INFO, "Load image operation was canceled");
            }
        }
    }

    protected Activity getActivity() {
        return mActivity;
    }

    /**
     * Inner class so that setSelected can update the picker's selection sets directly; it is kept
     * as the grid view's tag and passed to requests as user object 0.
     */
    public class ViewHolder {
        protected VHProgressBar mCEClipDownloading;
        protected RelativeLayout mRL;
        protected ProgressBar mProgressBar;
        protected ImageView mImageview;
        protected VHGridCheckBox mCheckBox;
        protected VHWrapImageView mCheckBoxBG;
        protected TextView mTextView;
        protected TextView mTextView1;
        protected TextView mTextView2;
        protected View mImageViewContainer;
        /**
         * The request currently bound to this cell; loader callbacks compare against it to drop
         * results meant for an earlier item.
         */
        protected RequestItem<Bitmap> mLastRequestItem;
        boolean mSelected = false;
        protected Animation fadeInAnimation = null;
        protected Animation fadeOutAnimation = null;
        protected Item mItem = null;
        protected int mPosition = -1;

        ViewHolder() {
        }

        /**
         * Cancels the previous request before storing the new one, so a recycled cell keeps at
         * most one request in flight.
         */
        public void setReqeustItem(RequestItem<Bitmap> reqeustItem) {
            cancelLastRequestItem();
            mLastRequestItem = reqeustItem;
        }
        
        public void cancelLastRequestItem() {
            if (mLastRequestItem != null) {
                mLastRequestItem.cancel();
                mLastRequestItem = null;
            }
        }

        /**
         * Items with a negative id cannot change selection; for other items the cell flag and the
         * picker sets are updated together.
         */
        public void setSelected(boolean b) {
            if (mItem != null && mItem.getId() < 0) {
                return;
            }
            mSelected = b;

            if (mItem != null) {
                if (mSelected) {
                    mSelectedItems.add(mItem.getId());
                } else {
                    mSelectedItems.remove(mItem.getId());
                    mAutoSelectedItems.remove(mItem.getId());
                }
            }
        }
        
        protected void setItem(Item item) {
            mItem = item;
        }
    }

    /**
     * Builds the cache and icons and wires the grid; without a context or root it only logs,
     * leaving the grid and adapter unset.
     */
    public BaseContentPicker(Activity activity, Context context, PickerViewPager viewPage, ZeroEditingPreviewPlayerInterfaceV3 player,
            final ViewGroup root, ContentGridView gridView, int pickerType, PickerListener listener, int numColumn, AnimationChecker checker,
            boolean bEnableZoePlay) {
        super(viewPage, root, pickerType);
        setAnimationChecker(checker);
        // Uses an eighth of the heap limit; Runtime.maxMemory is Long.MAX_VALUE when there is no
        // limit, and its eighth cast to int is -1, which the check below replaces with the cap.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8);
        mPlayer = player;
        mActivity = activity;
        mDisplaySize = new Point();
        // E.g. a 512 MiB heap gives 64 MiB, over the cap, so the cache gets 33554432 bytes.
        if (maxMemory <= 0 || maxMemory > MAX_CACHE_SIZE) {
            maxMemory = MAX_CACHE_SIZE;
        }
        LOG.log(Level.INFO, "Create LruCache for thumbnails, size = " + maxMemory);
        mCacheMap = new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in bytes rather than number of items.
                return value.getByteCount();
            }
        };
        mResources = context.getResources();
        // Needs mActivity and mResources, which are assigned above this call.
        createBackgroundImages(pickerType);
        
        mVideoIcon = BitmapFactory.decodeResource(mResources, R.drawable.icon_indicator_video_l);
        mBurstIcon = BitmapFactory.decodeResource(mResources, R.drawable.icon_indicator_burst_shot_l);
        mZoeIcon = BitmapFactory.decodeResource(mResources, R.drawable.icon_indicator_zoe_l);
        mPanoramaIcon = BitmapFactory.decodeResource(mResources, R.drawable.icon_indicator_panorama_plus_l);
        m3DMacroIcon = BitmapFactory.decodeResource(mResources, R.drawable.icon_indicator_3d_macro_l);
        mSlowMotionIcon = BitmapFactory.decodeResource(mResources, R.drawable.icon_indicator_slow_motion_l);
        
        if (context != null && root != null) {
            setContext(activity);
            setResourceContext(context);
            setPickerListener(listener);

            mLimitedSelectedClipView = (LimitedSelectedClipView) root.findViewById(R.id.limited_selected_clip_view);
            mLimitedSelectedClipView.setVisibility(View.VISIBLE);
            
            mGridView = gridView;
            // The focus drawable is set and then replaced by one with alpha 0, which leaves the
            // selector transparent.
            mGridView.setSelector(ThemeColorsUtils.getFocusColor(activity));
            Drawable dr = ThemeColorsUtils.getFocusColor(activity);
            dr.setAlpha(0);
            mGridView.setSelector(dr);
            mGridView.setDrawSelectorOnTop(false);
            mGridView.setFocusableInTouchMode(false);
            setContentView(mGridView);
            if (mGridView ==null) {
                LOG.log(Level.SEVERE, "HighlightPicker has no mGridView");
            } else {
                // The adapter and column count are set only when a grid view was passed in.
                mImageAdapter = createAdapter();
                mNumColumns = numColumn;
                mGridView.setNumColumns(getNumColumns());
                mGridView.setAdapter(mImageAdapter);
                mGridView.setOnItemClickListener(mItemSelectedManager);
                mGridView.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        } else {
            LOG.log(Level.SEVERE, "Illegal arguments");
        }
    }
    
    /**
     * Starts an async task that builds the item frame images at a square size chosen from the
     * current screen rotation.
     */
    protected void createBackgroundImages(int pickerType) {
        int screenRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int itemSize = (screenRotation == Surface.ROTATION_270 || screenRotation == Surface.ROTATION_90)? 
                DEFAULT_LANDSCAPE_ITEM_WIDTH: DEFAULT_PORTRAIT_ITEM_WIDTH;
        new CreatePickerItemFrameAsyncTask(this, mResources, new Point(itemSize, itemSize), pickerType).execute(new Boolean[] { false,false,false });
    }
    
    @Override
    public void start2Pick(VideoEditorProject project, PickerListener listener, boolean supportZoe) {
        super.start2Pick(project, listener, supportZoe);
        LOG.log(Level.INFO, "Enter BaseContentPicker");
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getSize(mDisplaySize);
    }
    
    @Override
    public void onStop(boolean bPause) {
        LOG.log(Level.INFO, "Leave BaseContentPicker");
        // The pending set is copied and emptied under its lock, then the requests are cancelled
        // from the copy, so any onCancel that runs during the loop does not change the collection
        // being iterated.
        LinkedList<RequestItem<Bitmap>> pendingRequestItems = new LinkedList<RequestItem<Bitmap>>();
        synchronized (this.mPendingRequestItems) {
            pendingRequestItems.addAll(this.mPendingRequestItems);
            this.mPendingRequestItems.clear();
        }
        try {
            for (RequestItem<Bitmap> item:pendingRequestItems) {
                item.cancel();
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, null, ex);
        }
        super.onStop(bPause);
    }
    
    /**
     * Compares the full grid height with the given screen height, e.g. 10 items in 3 columns is
     * ceil(3.33) = 4 rows, and 4 * 262 = 1048 is taller than 960, so this returns true.
     */
    public boolean isRequireScrollBar(int screenHeight) {
        boolean shouldShowScrollBar = false;
        if(this.mItems.size() >= 0){
            double totalRows = Math.ceil((float) mItems.size() / getNumColumns());
            double viewHeight = totalRows * mItemHeight;
            if(viewHeight> screenHeight){
                shouldShowScrollBar = true;
            }
        }
        return shouldShowScrollBar;
    }

    /**
     * Clears the selection, lets the subclass react, then detaches the video project.
     */
    public void resetContentPicker() {
        mSelectedItems.clear();
        selectedItemUpdated();
        setVideoProject(null);
    }

    @Override
    public void setScrollEnabled(boolean enable) {
        if (mGridView != null) {
            mGridViewScrollable = enable;
            mGridView.setScrollEnabled(enable);
        } else {
            LOG.log(Level.SEVERE, "mGridView was null : " + mGridView);
        }
    }

    @Override
    public boolean isScrollEnabled() {
        return mGridViewScrollable;
    }

    @Override
    public boolean isScrollToTop() {
        if (mGridView != null) {
            return mGridView.isScrollToTop();
        }
        LOG.log(Level.SEVERE, "mGridView was null : " + mGridView);
        return false;
    }

    @Override
    public boolean isScrollToBottom() {
        if (mGridView != null) {
            return mGridView.isScrollToBottom();
        }
        LOG.log(Level.SEVERE, "mGridView was null : " + mGridView);
        return false;
    }

    public void scrollToTop() {
        if (mGridView != null) {
            mGridView.smoothScrollToPositionFromTop(0, 0);
        } else {
            LOG.log(Level.SEVERE, "mGridView was null : " + mGridView);
        }
    }

    public void setScrollToTopListener(Runnable listener) {
        if (mGridView != null) {
            mGridView.setScrollToTopListener(listener);
        } else {
            LOG.log(Level.SEVERE, "mGridView was null : " + mGridView);
        }
    }

    @Override
    public int getBackupTouchSlop() {
        if (mGridView != null) {
            return mGridView.getBackupTouchSlop();
        }
        LOG.log(Level.SEVERE, "mGridView was null : " + mGridView);
        return 0;
    }

    protected abstract BaseAdapter createAdapter();

    public abstract void save(boolean bBypassMutex);
    
    public abstract void saveNoContentIndicatorFile();

    protected abstract void selectedItemUpdated();

    /**
     * Receives grid item clicks and forwards them to the picker through a weak reference, so the
     * grid's listener does not keep the picker alive.
     */
    protected static class ItemSelectedManager implements View.OnLongClickListener, VHGridView.OnItemClickListener {
        private final WeakReference<BaseContentPicker> mBaseContentPickerReference;

        public ItemSelectedManager(BaseContentPicker picker) {
            this.mBaseContentPickerReference = new WeakReference<BaseContentPicker>(picker);
        }

        @Override
        public void onItemClick(VHGridView parent, View view, int position, long id) {
            BaseContentPicker picker = mBaseContentPickerReference.get();
            if (picker != null) {
                picker.mGridView.setDrawSelectorOnTop(false);
                // The view's tag is passed on unchecked; onVHItemClick tests whether it is a
                // ViewHolder.
                Object object = view.getTag();
                picker.onVHItemClick(object);

            }
        }

        @Override
        public boolean onLongClick(View v) {
            LOG.log(Level.WARNING, " onLongClick(v)");
            return false;
        }

        public boolean onLongClick(Object object) {
            BaseContentPicker picker = mBaseContentPickerReference.get();
            if (picker != null) {
                picker.onVHItemLongClick(object);
            }
            return false;
        }

    }

    /**
     * Toggles selection for the clicked cell when the picker accepts user input and
     * isItemAllowToSelect allows it.
     */
    protected void onVHItemClick(Object object) {

        if (object instanceof ViewHolder) {
            if (mUserSelectable) {
                ViewHolder holder = (ViewHolder) object;
                if (!isItemAllowToSelect(holder)) {
                    return;
                }
                setInUserSelectedContentMode(true);
                // Recorded before the toggle, so it names the clicked item whether it ends up
                // selected or not.
                mCurrentSelectedItem = (Long) holder.mItem.getId();  
                // The toggle is based on mSelectedItems, not the holder's own flag, so both stay
                // in step even when the cell was recycled.
                holder.setSelected(!mSelectedItems.contains(holder.mItem.getId()));
                if (mPickerListener != null) {
                    mPickerListener.onSingleItemSelect(getPickerName(), null, holder);
                } else {
                    LOG.log(Level.WARNING, "mPickerListener was null: " + mPickerListener);
                }
                // The clip count view is refreshed after the listener has seen the change.
                updateTimeBarSecondsAndLevel();
            }
        } else {
            LOG.log(Level.SEVERE, "Fail to retrieve ViewHolder from getTag(): " + object);
        }
    }

    /**
     * A long press only adds the item and never removes it; the view and subclass are refreshed in
     * both branches.
     */
    protected void onVHItemLongClick(Object object) {
        if (object != null && object instanceof ViewHolder && mUserSelectable) {
            ViewHolder holder = (ViewHolder) object;                
            // Selects only when the id is not already selected.
            if(!this.mSelectedItems.contains(holder.mItem.getId()) ){
                holder.setSelected(!mSelectedItems.contains(holder.mItem.getId()));
            }
            
            setInUserSelectedContentMode(true);
            if (mPickerListener != null) {
                mPickerListener.onSingleItemSelect(getPickerName(), null, (Object[]) null);
            } else {
                LOG.log(Level.WARNING, "mPickerListener was null: " + mPickerListener);
            }
            updateTimeBarSecondsAndLevel();
            selectedItemUpdated();
            updateView();
        } else {
            // Reached when the tag is not a ViewHolder or user selection is off; the view is still
            // refreshed and the listener is still notified.
            LOG.log(Level.WARNING, " onVHItemLongClick:2 ");
            updateView();
            selectedItemUpdated();
            setInUserSelectedContentMode(true);
            
            if (mPickerListener != null) {
                mPickerListener.onSingleItemSelect(getPickerName(), null, (Object[]) null);
            } else {
                LOG.log(Level.WARNING, "mPickerListener was null: " + mPickerListener);
            }            
            if(!(object instanceof ViewHolder)){                
                LOG.log(Level.SEVERE, "Fail to retrieve ViewHolder from getTag(): " + object);
            }
        }
    }

    /**
     * Returns the final cell bitmap, with an indicator icon chosen from the item's type bit flags
     * or, failing those, from its content type and file name.
     */
    public Bitmap imageLoaded(Bitmap temp, ViewHolder holder) {
        Bitmap bitmap;
        List<Content> contents = holder.mItem.getMedia().getContents();

        PointF targetSize = getTargetImageSize(Math.round(mItemHeight), Math.round(mItemHeight));
        // The grid's horizontal spacing, as a positive x and a negative y offset, is used as the
        // icon margin.
        Point marginPoint = new Point(mGridView.getHorizontalSpacing(), -mGridView.getHorizontalSpacing());
        // Flags are tested in a fixed order and the first match wins, e.g. flags 0x48 set both 8
        // and 0x40 and get the panorama icon.
        if ((holder.mItem.getHtcType() & 1) != 0
                || (holder.mItem.getHtcType() & 2) != 0) { // ZOE_SELECTOR
            bitmap = MediaAggregatorUtils.drawTypeIndicatorIcon(temp, holder.mItem.getOrientation(), mZoeIcon,
                    targetSize, INDICATOR_RATIO, marginPoint, false, SCALE_IMAGE_RATIO);
        } else if ((holder.mItem.getHtcType() & 8) != 0) { // PANORAMA
            bitmap = MediaAggregatorUtils.drawTypeIndicatorIcon(temp, holder.mItem.getOrientation(), mPanoramaIcon,
                    targetSize, INDICATOR_RATIO, marginPoint, false, SCALE_IMAGE_RATIO);

        } else if ((holder.mItem.getHtcType() & 0x40) != 0) { // 3DMACRO
            bitmap = MediaAggregatorUtils.drawTypeIndicatorIcon(temp, holder.mItem.getOrientation(), m3DMacroIcon,
                    targetSize, INDICATOR_RATIO, marginPoint, false, SCALE_IMAGE_RATIO);

        } else if ((holder.mItem.getHtcType() & 4) != 0) { // SLOWMOTION
            bitmap = MediaAggregatorUtils.drawTypeIndicatorIcon(temp, holder.mItem.getOrientation(), mSlowMotionIcon,
                    targetSize, INDICATOR_RATIO, marginPoint, false, SCALE_IMAGE_RATIO);
        } else { // other
            // With no type flag, only the first content entry is examined, and an empty content
            // list falls through to a plain crop.
            if (contents.size() > 0) {
                Content c = contents.get(0);
                if (c.getType().toLowerCase(Locale.ENGLISH).contains("video")) {

                    bitmap = MediaAggregatorUtils.drawTypeIndicatorIcon(temp, holder.mItem.getOrientation(), mVideoIcon,
                            targetSize, INDICATOR_RATIO, marginPoint, false, SCALE_IMAGE_RATIO);
                } else {
                    // Only the last path segment of the link is matched, so directory names never
                    // affect the result.
                    File nofile = new File(holder.mItem.getLink());

                    Matcher mt = BURST_SHOT_PATTERN.matcher(nofile.getName());
                    if (mt.matches()) { // BURSTSHOT
                        bitmap = MediaAggregatorUtils.drawTypeIndicatorIcon( 
                                            temp, holder.mItem.getOrientation(), mBurstIcon, 
                                            targetSize, INDICATOR_RATIO, marginPoint, false, SCALE_IMAGE_RATIO);
                    } else if (AssetsLoader.ZOE_PATTERN.matcher(nofile.getName()).matches()
                            && nofile.getName().toString().toLowerCase(Locale.ENGLISH).contains("_shot")) {
                        bitmap = MediaAggregatorUtils.drawTypeIndicatorIcon(temp, holder.mItem.getOrientation(),
                                mZoeIcon, targetSize, INDICATOR_RATIO, marginPoint, false, SCALE_IMAGE_RATIO);
                    } else { // other
                        bitmap = MediaAggregatorUtils.cropImageToTargetSize(temp, targetSize, holder.mItem.getOrientation(), true, true);
                    }
                }
            } else { // other
                bitmap = MediaAggregatorUtils.cropImageToTargetSize(temp, targetSize, holder.mItem.getOrientation(), true, true);
            }
        }
        
        return bitmap;
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    /**
     * Updates the column count used by isRequireScrollBar and pushes it to the grid when the grid
     * exists.
     */
    public void setNumColumns(int count) {
        mNumColumns = count;
        if (mGridView != null) {
            mGridView.setNumColumns(mNumColumns);
        } else {
            LOG.log(Level.WARNING, "mGridView was null");
        }
    }
    
    /**
     * Binds a thumbnail to a cell: from the cache when possible, otherwise through an asynchronous
     * request whose result comes back through mImageLoader.
     */
    protected void loadItemThumbnail(ViewHolder holder, MediaSource mediaSource, Item item, Point size) {
        if (mediaSource != null) {
            List<Thumbnail> thumbnails = item.getMedia().getThumbnails();
            RequestItem<Bitmap> reqest = null;
            double startTime = ViewUtils.getSeconds();
            // Items with a null link share the "emptykey" cache key.
            Bitmap result = mCacheMap.get(item.getLink() != null? item.getLink(): "emptykey");
            // A cached bitmap is used only if it is not recycled and has exactly the requested
            // pixel size; otherwise a new request is made.
            if (result != null && !result.isRecycled() &&
                    (result.getWidth() == size.x && result.getHeight() == size.y)) {
                // Any request still running for this recycled cell is cancelled so its late result
                // does not replace the cached image.
                holder.cancelLastRequestItem();
                if (mLoadingAnimationEnabled) {
                    holder.mProgressBar.setVisibility(View.INVISIBLE);
                }     
                if (holder.mImageViewContainer != null) {
                    holder.mImageViewContainer.setVisibility(View.VISIBLE);
                }
                
                holder.mImageview.setVisibility(View.VISIBLE);
                holder.mImageview.setScaleType(ScaleType.CENTER_CROP);
                VHWrapImageView.setImageBitmapWithoutRelayout(holder.mImageview, result);              
                LOG.log(Level.INFO, "Retrieve image from cache for " + holder.mItem.getLink() + " ," + holder.mImageview.getAlpha() + ", seconds = " +
                        (ViewUtils.getSeconds() - startTime));
            } else {
                if (thumbnails.size() > 0) {
                    try {
                        PointF targetSize = getTargetImageSize(size.x, size.y);
                        // The container stays hidden until the loader makes it visible, which
                        // avoids showing the previous item's image.
                        if (holder.mImageViewContainer != null) {
                            holder.mImageViewContainer.setVisibility(View.INVISIBLE);
                        }
                        // Requests the thumbnail closest to the target size, scoped to the page,
                        // with the holder as user object 0 for the callback.
                        reqest = mediaSource.requestImage(
                                MediaAggregatorUtils.getNearstThumbnail(thumbnails, targetSize),
                                targetSize, MediaSource.REQUEST_SCOPE.PAGE, mImageLoader, holder);
                        // Registered so that onStop can cancel the request; the callbacks remove
                        // it.
                        synchronized (mPendingRequestItems) {
                            mPendingRequestItems.add(reqest);
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, null, ex);
                    }
                } else {
                    VHWrapImageView.setImageDrawableWithoutRelayout(holder.mImageview, mResources.getDrawable(R.drawable.icon_default_warning_light));
                    if (mLoadingAnimationEnabled) {
                        holder.mProgressBar.setVisibility(View.INVISIBLE);
                    }
                    LOG.log(Level.WARNING, "No thumbnail to " + holder.mItem.getLink());
                }
                // A null request means there were no thumbnails or requestImage threw, and in both
                // cases the warning icon is shown at once.
                if (reqest == null) {
                    VHWrapImageView.setImageDrawableWithoutRelayout(holder.mImageview, mResources.getDrawable(R.drawable.icon_default_warning_light));
                    if (mLoadingAnimationEnabled) {
                        holder.mProgressBar.setVisibility(View.INVISIBLE);
                    }          
                } else {
                    // Binding the new request also cancels the cell's previous one.
                    holder.setReqeustItem(reqest);
                }
            }
        } else {
            // Without a media source the cell gets a blank white bitmap of the requested size.
            Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            if (holder.mImageViewContainer != null) {
                holder.mImageViewContainer.setVisibility(View.VISIBLE);
            }
            
            holder.mImageview.setVisibility(View.VISIBLE);
            holder.mImageview.setScaleType(ScaleType.CENTER_CROP);
            VHWrapImageView.setImageBitmapWithoutRelayout(holder.mImageview, bitmap);
            LOG.log(Level.SEVERE, "mediaSource was null"); 
        }
    }

    public boolean isUserSelectable() {
        return mUserSelectable;
    }

    public void setUserSelectable(boolean enable) {
        mUserSelectable = enable;
        LOG.log(Level.INFO, "setUserSelectable(): " + enable);
    }

    @Override
    public void setEnableItemClick(boolean enable) {
        super.setEnableItemClick(enable);
        setUserSelectable(enable);
    }

    /**
     * Empties the selection and refreshes the view, the subclass, the clip count and the listener.
     */
    public void deselectAll() {
        mSelectedItems.clear();
        updateView();
        selectedItemUpdated();
        setInUserSelectedContentMode(true);
        // the user is not select any item
        updateTimeBarSecondsAndLevel();
        if (mPickerListener != null) {
            mPickerListener.onSingleItemSelect(getPickerName(), null, (Object[]) null);
        } else {
            LOG.log(Level.WARNING, "mPickerListener was null: " + mPickerListener);
        }
    }

    /**
     * Leaves exactly one id selected; remainId is added even if no item in mItems has it.
     */
    public void deselectAll(Long remainId) {
        mSelectedItems.clear();
        mSelectedItems.add(remainId);
        updateView();
        selectedItemUpdated();
        setInUserSelectedContentMode(true);
        if (mPickerListener != null) {
            mPickerListener.onSingleItemSelect(getPickerName(), null, (Object[]) null);
        } else {
            LOG.log(Level.WARNING, "mPickerListener was null: " + mPickerListener);
        }
    }

    /**
     * Adds every item's id straight to the set, bypassing the negative-id check in
     * ViewHolder.setSelected.
     */
    public void selectAll() {
        Iterator<Item> items = mItems.iterator();
        while (items.hasNext()) {
            Item item = items.next();
            mSelectedItems.add(item.getId());
        }
        setInUserSelectedContentMode(true);
        updateView();
        selectedItemUpdated();
        if (mPickerListener != null) {
            mPickerListener.onSingleItemSelect(getPickerName(), null, (Object[]) null);
        } else {
            LOG.log(Level.WARNING, "mPickerListener was null: " + mPickerListener);
        }
    }

    public int getSelecteditemCount() {
        return mSelectedItems.size();
    }

    public int getAllItemsCount() {
        return mItems.size();
    }

    public LoadingListener getLoadingListener() {
        return mLoadingListener;
    }

    public void setLoadingListener(LoadingListener mLoadingListener) {
        this.mLoadingListener = mLoadingListener;
    }

    /**
     * Read-only view over the live set, so callers see later changes but cannot change it.
     */
    public Set<Long> getSelectedIds() {
        return Collections.unmodifiableSet(mSelectedItems);
    }
    

    public boolean isLoadingAnimationEnabled() {
        return mLoadingAnimationEnabled;
    }

    public void setLoadingAnimationEnabled(boolean mLoadingAnimationEnabled) {
        this.mLoadingAnimationEnabled = mLoadingAnimationEnabled;
    }

    /**
     * With SCALE_IMAGE_RATIO at 1, (262, 262) becomes (262.0, 262.0).
     */
    public final PointF getTargetImageSize(int width, int height) {
        return new PointF(width * SCALE_IMAGE_RATIO, height * SCALE_IMAGE_RATIO);
    }
    
    /**
     * With bAllClean false, keeps only the cache entries whose links belong to the visible grid
     * positions; with true, empties the cache.
     */
    public void cleanCache(boolean bAllClean) {
        LOG.log(Level.INFO, "Visible postions: " + mGridView.getFirstVisiblePosition() + " to " + mGridView.getLastVisiblePosition() + ", isAll = " + bAllClean);
        if (!bAllClean) {
            // Iterates a snapshot so entries can be removed from the live cache inside the loop.
            Map<String, Bitmap> cacheMapSnapShot = mCacheMap.snapshot();
            HashSet<String> visibleImages = new HashSet<String>();
            // E.g. positions 6 to 14 visible with 12 items: positions 6 to 11 keep their links,
            // and 12 to 14 are only logged.
            for (int i = mGridView.getFirstVisiblePosition(); i <= mGridView.getLastVisiblePosition(); i ++) {
                if (i >= 0 && i < mItems.size()) {
                    Item item = mItems.get(i);
                    visibleImages.add(item.getLink());
                } else {
                    LOG.log(Level.WARNING, "Visible position was out of range: " + i + ", mItems.size = " + mItems.size());
                }
            }
            LOG.log(Level.INFO, "Visible ids: " + visibleImages.toString());
            for (String key: cacheMapSnapShot.keySet()) {
                if (!visibleImages.contains(key)) {
                    mCacheMap.remove(key);
                }
            }
        } else {
            mCacheMap.evictAll();
        }
    }
    
    /**
     * Resets the project's latest media time to 0, clears its user-selected URIs, and saves the
     * project through the player; it does nothing but log when no project is set.
     */
    protected void saveAndCleanSelectedItemsChanges() {
        if (mVideoProject != null) {
            this.mVideoProject.setLatestMediaTime(0);
            mVideoProject.setUserSelectedUris(null);
            mPlayer.saveProejctChanges(mVideoProject);  
            LOG.log(Level.INFO, "Remove all userSelectedUris in metadata.xml");
        } else {
            LOG.log(Level.SEVERE, "mVideoProject was null");
        }
    }

    public boolean isInUserSelectedContentMode() {
        return mInUserSelectedContentMode;
    }
    
    protected void setInUserSelectedContentMode(boolean bInUserSelectedContentMode) {
        this.mInUserSelectedContentMode = bInUserSelectedContentMode;
    }

    
    public abstract void onPlaylistUpdated(VideoEditorProject project);

    /**
     * At least three frames are required; this only redraws, and the frames are not kept here.
     */
    @Override
    public void updateItemFrames(BitmapDrawable[] frames) {
        if (frames.length >= 3) {
            updateView();
        } else {
            LOG.log(Level.SEVERE, "Illegal image arrays: " + Arrays.toString(frames));
        }
    }
    
    

    public abstract void setCollaboratorId(String id);

    @Override
    public void onDestroy() {
        LOG.log(Level.INFO, "BaseContentPicker.onDestroy()");
        mCacheMap.evictAll();
        mItems.clear();
        if (mGridView != null) {
            mGridView.setOnScrollListener((VHGridView.OnScrollListener) null);
            mGridView.setOnItemClickListener((VHGridView.OnItemClickListener) null);
            mGridView.destroy();
        }
    }
    

    /**
     * Shows the number of selected items in the clip view; it must be called after mSelectedItems
     * changes.
     */
    protected void updateTimeBarSecondsAndLevel() {
        mLimitedSelectedClipView.setNumClips(mSelectedItems.size());
    }
    
    /**
     * Reports translation as always complete, and its scroll-to-top check does nothing.
     */
    public static class DummyAnimationChecker implements AnimationChecker {

        @Override
        public boolean isTranslationComplete() {
            return true;
        }

        @Override
        public void checkScrollToTop() {
            
        }
        
    }

}
