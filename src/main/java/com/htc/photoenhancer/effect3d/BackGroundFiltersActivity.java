/*
 * Shows a photo full screen, loads its dual-lens depth data, and lets the user pick one of four
 * background filters and tap a focus point, with the result drawn by a ForegrounderSurfaceView and
 * saved as a merged JPEG. onCreate reads the source path and dual-lens controller key from the
 * intent. It shows the still image in mImageView under a progress dialog and starts asynchronous
 * dual-lens initialisation. Each completion callback posts a Runnable through mHandler: dual-lens
 * init starts InitSurfacerViewTask, which builds mEffectParamInfo and requests a strength map, and
 * the first strength map creates the surface view. Later maps, from taps on the surface, are
 * pushed straight into it. Saving runs from the action bar item through the merged-image callback,
 * a media scan and a result intent, then finishes the activity.
 */
package com.htc.photoenhancer.effect3d;

import com.htc.photoenhancer.R;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.app.ProgressDialog;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.photoenhancer.BaseActivity;
import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.dualLens.IDualLensCallback;
import com.htc.photoenhancer.effect3d.render.EffectBaseParam;
import com.htc.photoenhancer.effect3d.widget.ForegrounderSurfaceView;
import com.htc.photoenhancer.refocus.control.IRefocusCallback;
import com.htc.photoenhancer.refocus.control.RefocusController;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.TwoWayGallery;
import com.htc.matrix.MatrixUtility;

import java.util.UUID;

public class BackGroundFiltersActivity extends BaseActivity implements GestureDetector.OnGestureListener
{
    private static final String TAG = "BackGroundFiltersActivity";
    ImageView mImageView;
    ImageView mFocusIndicator;
    GestureDetector mGestureDetector;
    /**
     * Gallery position of the chosen filter, starting at 0; it indexes mBackGroundFiltersGalleries
     * to get the action bar subtitle.
     */
    int mCurrentFilter = 0;
    /**
     * Built in onCreate and applied by the adapter to every item label.
     */
    ColorStateList mAdapterTextColorStateList;   
    private ActionBarExt mActionBar = null;
    private ActionBarContainer mActionContainer = null; 
    Effect3DActionBarTitleView mActionItemSave = null;
    SystemUiController mSystemUiController;
    ForegrounderSurfaceView mSurfacerView = null;
    /**
     * Pairs initDualLens with deinitDualLens, so callbacks are registered once and torn down only
     * if they were registered.
     */
    private boolean mbInitDuaLens = false;
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    private HtcProgressDialog mHtcProgressDialog;
    AnimationDrawable mFocusAnimationDrawable;
    /**
     * The no-argument Handler constructor binds to the looper of the constructing thread, so every
     * Runnable posted here runs on that thread.
     */
    EffectHandler mHandler = new EffectHandler(this);
    String mSrcFilePath;
    String mDualLenControllerKey;
    Bitmap mBitmap;
    /**
     * One slot per gallery position, filled lazily by the adapter and recycled in release().
     */
    Bitmap[] mIconBitmap = new Bitmap[4];
    /**
     * Total length of one focus animation cycle, summed in initView; for example, five frames of
     * 100 ms give 500 ms before the indicator hides.
     */
    private long mHideFocusDelayMillis = 0;
    /**
     * A new random key for each activity instance; every RefocusController.getInstance call here
     * uses it.
     */
    String mRefocusControllerKey = UUID.randomUUID().toString();
    /**
     * True only while gallery item 1 is selected; it is passed to setTouchPoint and, inverted, to
     * setStrengthMap.
     */
    boolean mIsZoomBlurEffect = false;
    /**
     * The still image stays on screen until the surface has drawn its first frame; after that the
     * image, the dialog and the tap hint all change about 20 ms later.
     */
    com.htc.photoenhancer.effect3d.widget.EffectRendererCallback mEffectRendererCallback = new com.htc.photoenhancer.effect3d.widget.EffectRendererCallback()
    {
        @Override
        public void OnFirstFrameDrawn()
        {
            Log.d(TAG, "OnFirstFrameDrawn ");
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mImageView.setVisibility(View.GONE);
                }
            }, 20);
            mHandler.hideProgressDialog(20);
            mHandler.showToast(R.string.photo_enhancer_foregrounder_tap, 20);
        }
        @Override
        public void OnImageSaveCompleted(boolean bSuccess, String savedPath)
        {
            Log.d(TAG, "OnFileSaveFinished ,bSuccess = " + bSuccess + " savedPath ="+ savedPath);
            // On failure the activity stays open: a toast shows and the dialog is hidden at once,
            // so the user can try again.
            if(bSuccess)
            {
                mHandler.onSaveCompleted(savedPath);
            }
            else
            {
                mHandler.showToast(R.string.refocus_save_fail, 0);
                mHandler.hideProgressDialog();
            }
        }
    };
    /**
     * Maps gallery positions to surface filter codes: 0→1, 1→2, 2→3, 3→0. Taps are ignored until
     * the first strength map has created the surface view. Any other id leaves the filter
     * unchanged but still becomes mCurrentFilter.
     */
    private EnhancerAdapterView.OnItemClickListener mGalleryOnClickListener =new EnhancerAdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View v, int id, long time)
        {
            if (mSurfacerView == null)
            {
                Log.d(TAG, "GalleryOnClickListener fail. SurfacerView is null");
                return;
            }
            // Set before the switch so later touches and strength maps use the new mode.
            mIsZoomBlurEffect = (1 == id);
            switch (id)
            {
                case 0:
                    Log.d(TAG, "GalleryOnClickListener: RADICAL");
                    mSurfacerView.setBackgroundfilter(1);
                    break;
                case 1:
                    Log.d(TAG, "GalleryOnClickListener: ZOOM");
                    mSurfacerView.setBackgroundfilter(2);
                    break;
                case 2:
                    Log.d(TAG, "GalleryOnClickListener: CARTOON");
                    mSurfacerView.setBackgroundfilter(3);
                    break;
                case 3:
                    Log.d(TAG, "GalleryOnClickListener: SPLIT_COLOR");
                    mSurfacerView.setBackgroundfilter(0);
                    break;
                default:
                    break;
            }
            Log.d(TAG, "GalleryOnClickListener: setBackgroundfilter success");
            mCurrentFilter = id;
            if(mActionItemSave != null){
                mActionItemSave.setSecondaryText(getResources().getString(mBackGroundFiltersGalleries[mCurrentFilter]));
            }
            // Each pick restarts the 5 s timer for hiding the system UI.
            mHandler.hideSystemUi(5000);
        }
    };
    /**
     * Only onDualLensInited acts; the other two callbacks are empty.
     */
    private IDualLensCallback mDualLensCallback = new IDualLensCallback()
    {

        @Override
        public void onGetImageCompleted(String path, boolean success, Bitmap bitmap, int caller)
        {
        }

        @Override
        public void onGetCurveTypeCompleted(String path, int caller, int curveType)
        {
        }

        @Override
        public void onDualLensInited(String path, boolean success, int caller)
        {
            Log.d(TAG, "onDualLensInited");
            // asyncInit was passed getHashCode() as the caller, so completions for other callers
            // of the same controller are ignored.
            if(caller == getHashCode()){
                Log.d(TAG, "onGetImageCompleted: " + success);
                mHandler.onDuallensInited(success);
            }
        }
    };

    /**
     * Packs the saved path and content URI (null when the scan gave none) into the result intent;
     * the handler then returns it with RESULT_OK.
     */
    private MediaScannerConnection.OnScanCompletedListener mOnScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener()
    {
        public void onScanCompleted(String path, Uri uri)
        {
            Log.d(TAG, "onScanCompleted " + path);
            Bundle bundle = new Bundle();
            bundle.putString("SaveType", "image");
            bundle.putString("FilePath", path);
            bundle.putString("UriString", uri != null ? uri.toString() : null);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            mHandler.onScanCompleted(intent);
        }
    };
    /**
     * Posted by showFocusIndicator once the animation has played through one full cycle.
     */
    private Runnable mHideFocusIndicatorRunnable = new Runnable()
    {
        public void run()
        {
            mFocusIndicator.setVisibility(View.INVISIBLE);
            mFocusAnimationDrawable.stop();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate:");
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mSystemUiController = new SystemUiController(getWindow().getDecorView());
        mSystemUiController.setOnVisibilityChangeListener(new SystemUiController.OnVisibilityChangeListener()
        {
            @Override
            public void onVisibilityChange(boolean visible)
            {
                Log.d(TAG, "onVisibilityChange. +++ " + visible);
                // Whenever the system UI reappears, it is scheduled to hide again after 5 s, and
                // the action bar and gallery follow its visibility.
                if (visible)
                {
                    mHandler.hideSystemUi(5000);
                }
                showHideControls(visible);
                Log.d(TAG, "onVisibilityChange. ---");
            }
        });
        // A state list uses the first entry that matches, so the pressed state comes first and the
        // empty set acts as the default.
        int[][] states = {
                new int[] { android.R.attr.state_pressed }, new int[] {}
        };

        int[] colors = {
                CustSkinnable.getColor_Overlay(this),
                CustSkinnable.getColor_Tabfont(this)
        };
        mAdapterTextColorStateList = new ColorStateList(states, colors);
        setContentView(R.layout.specific_enhancer_effect3d_backgroundfilters_page);
        Intent intent = getIntent();
        if (null != intent)
        {
            // Without extras, both the controller key and the source path stay null.
            if (null != intent.getExtras())
            {
                mDualLenControllerKey = intent.getExtras().getString("DualLenControllerKey");
                mSrcFilePath = intent.getExtras().getString("FilePath");
                Log.d(TAG, "onCreate: srcFilePath = " + mSrcFilePath);
            }
            else
            {
                Log.e(TAG, "onCreate: getExtras fail. Extras is null");
            }
        }
        else
        {
            Log.e(TAG, "onCreate: getIntent fail. Intent is null");
        }
        // initView must run first, because the action bar setup and reLayout read mGalleries,
        // mTwoWayGallery and mBackGroundFiltersGalleries.
        initView();
        initListener();
        initActionBar();
        mGestureDetector = new GestureDetector(this, this);
        mOrientation = this.getResources().getConfiguration().orientation;
        Log.d(TAG, "onCreate: orientation " + mOrientation);
        // reLayout dereferences mActionBar, which only chooseBrowseActionBar sets, so it must
        // follow initActionBar.
        reLayout(mOrientation);
        // The dialog stays up until OnFirstFrameDrawn, or until a failure finishes the activity.
        showProgressingDialog(getResources().getString(33817293));
       
        // initDualLens returns false only if it has already run; a failed init shows up later as
        // onDualLensInited(false).
        if (!initDualLens())
        {
            Log.e(TAG, "onCreate: initDualLens fail. finish");
            finish(); 
        }
        mHandler.hideSystemUi(5000);
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy:");
        // Unregisters the controller callbacks before any bitmaps or the surface view are
        // released.
        deinitDualLens();
        hideProgressingDialog();
        Drawable d = mImageView.getDrawable();
        if (d instanceof BitmapDrawable)
        {
            Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
            bitmap.recycle();
        }
        
        // The effect parameters exist only if InitSurfacerViewTask got a depth map.
        if (mEffectParamInfo != null)
        {
            mEffectParamInfo.release();
            mEffectParamInfo = null;
        }
        release();        
        super.onDestroy();
    }
    
    /**
     * Frees the source bitmap and the cached gallery icons. It also releases the surface view and
     * sets it to null, so the null checks elsewhere skip it afterwards.
     */
    private void release(){
    	if(mBitmap != null){
    		mBitmap.recycle();
    	}
    	if(mIconBitmap != null){
    		for(Bitmap icon: mIconBitmap){
    			if(icon != null){
    				icon.recycle();
    			}
    		}
    	}
    	
        if (mSurfacerView != null)
        {
            mSurfacerView.release();
            mSurfacerView = null;
        }
    }
    @Override
    protected void onResume()
    {
        Log.d(TAG, " onResme:");
        if (mSurfacerView != null)
        {
            mSurfacerView.onResume();
        }
        super.onResume();
    }
    @Override
    protected void onPause()
    {
        Log.d(TAG, " onPause:");
        if (mSurfacerView != null)
        {
            mSurfacerView.onPause();
        }
        super.onPause();
    }
    /**
     * Size of the surface view on screen, set by reLayoutSurfaceView; touch points are divided by
     * these values to normalise them.
     */
    int mImageViewWidth;
    int mImageViewHeight;
    /**
     * Pixel size of the source file, read in initView; used for aspect ratio, portrait detection
     * and focus mapping.
     */
    int mImageOriWidth;
    int mImageOriHeight;
    private RelativeLayout mGalleries;
    private TwoWayGallery mTwoWayGallery;
    private BackGroundFiltersAdapter mBackGroundFiltersAdapter;
    int[] mBackGroundFiltersGalleries;
    EffectBaseParam mEffectParamInfo;
    private void initView()
    {
        mImageView = (ImageView)findViewById(R.id.background_filter_frame);
        mFocusIndicator = (ImageView)findViewById(R.id.focus_indicator);
        mGalleries = (RelativeLayout)findViewById(R.id.galleries);
        mTwoWayGallery = (TwoWayGallery)findViewById(R.id.effects_luncher_pages);
        mTwoWayGallery.setAcceptLongClick(false);
        mTwoWayGallery.setItemFocusable(true);
        mTwoWayGallery.setFocusable(false);
        mFocusAnimationDrawable = (AnimationDrawable)getResources().getDrawable(R.drawable.enhancer_focus_animation);
        mFocusIndicator.setImageDrawable(mFocusAnimationDrawable);
        // initView runs once per activity, so this sum is not added to twice.
        for(int i = 0; i < mFocusAnimationDrawable.getNumberOfFrames(); i++)
        {
            mHideFocusDelayMillis += mFocusAnimationDrawable.getDuration(i);
        }
        // Alpha 153 of 255 gives a black backdrop at about 60% opacity.
        int color = Color.argb(153, 0, 0, 0);
        mTwoWayGallery.setBackgroundColor(color);
        mBackGroundFiltersGalleries = Effect3DConstant.BACKGROUNDFILTERS_LUNCH_GALLERY_NAME;
        mBackGroundFiltersAdapter = new BackGroundFiltersAdapter(this, this);
        mTwoWayGallery.setAdapter(mBackGroundFiltersAdapter);
        // The bitmap is decoded at the file's full original size.
        int size[] = ImageUtil.getImageSizeFromFile(mSrcFilePath);
        mImageOriWidth = size[0];
        mImageOriHeight = size[1];
        mBitmap = ImageUtil.createBitmap(mSrcFilePath, mImageOriWidth, mImageOriHeight);
        if (null != mBitmap)
        {
            mImageView.setImageBitmap(mBitmap);
        }
        else
        {
            Log.d(TAG, "bitmap is null");
        }
    }

    /**
     * Rebuilds the action bar contents each time it is called, but creates the save item only once
     * and reuses it.
     */
    private void chooseBrowseActionBar()
    {
        if (mActionBar == null)
        {
            mActionBar = new ActionBarExt(getWindow(), getActionBar());
        }
        mActionContainer = mActionBar.getCustomContainer();
        mActionContainer.removeAllViews();
        mActionContainer.setBackUpEnabled(false);

        if (mActionItemSave == null)
        {
            mActionItemSave = new Effect3DActionBarTitleView(this);
            mActionItemSave.setEnabled(true);
            mActionItemSave.setFocusable(true);
            mActionItemSave.setIconAndText(34078887, 33817179);
            mActionItemSave.setSecondaryText(getResources().getString(mBackGroundFiltersGalleries[mCurrentFilter]));
            mActionItemSave.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The still image is shown again while the merged image is written next to the
                    // source; the outcome arrives in OnImageSaveCompleted.
                    showProgressingDialog(getResources().getString(33817293));
                    mImageView.setVisibility(View.VISIBLE);
                    mSurfacerView.getMergedImage(mSrcFilePath, FileSaveUtils.getJPGSavePath(mSrcFilePath));
                }
            });
            mActionItemSave.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mActionContainer.addLeftView(mActionItemSave);
        mGalleries.setVisibility(View.VISIBLE);
    }
    /**
     * Both callbacks are registered before asyncInit, so its completion reaches onDualLensInited.
     */
    private boolean initDualLens()
    {
        Log.d(TAG, "initDualLens:");
        boolean ret = true;
        if (mbInitDuaLens)
        {
            Log.w(TAG, "initDualLens: initailzied");
            ret = false;
        }
        else
        {
            mbInitDuaLens = true;
            DualLensController.getInstance(mDualLenControllerKey).regDualLensCallback(mDualLensCallback);
            RefocusController.getInstance(mRefocusControllerKey).regGenerateImageCallback(mGenerateImageCallback);
            Log.d(TAG, "initDualLens: DualLensController asyncInit: " + mSrcFilePath);
            DualLensController.getInstance(mDualLenControllerKey).asyncInit(this, mSrcFilePath, getHashCode());
        }
        return ret;
    }

    /**
     * Reverses initDualLens and also asks the refocus controller to deinitialise in the
     * background. It returns true only when init had run.
     */
    private boolean deinitDualLens()
    {
        Log.d(TAG, "deinitDualLens:");
        boolean ret = false;
        if (!mbInitDuaLens)
        {
            Log.w(TAG, "deinitDualLens: No initailzie before");
        }
        else
        {
            mbInitDuaLens = false;
            DualLensController.getInstance(mDualLenControllerKey).unregDualLensCallback(mDualLensCallback);
            RefocusController.getInstance(mRefocusControllerKey).unregGenerateImageCallback(mGenerateImageCallback);
            RefocusController.getInstance(mRefocusControllerKey).deinitInBackground(mDualLenControllerKey);
            Log.d(TAG, "deinitDualLens: DualLensController asyncDeinit");
            ret = true;
        }
        return ret;
    }

    private void initListener()
    {
        mTwoWayGallery.setOnItemClickListener(mGalleryOnClickListener);
    }

    /**
     * A null path or MIME type is logged and dropped. Otherwise a single-file scan is started, and
     * its completion goes to mOnScanCompletedListener.
     */
    final void scanFile(String path, String mimeType)
    {
        if (path == null || mimeType == null)
        {
            Log.w(TAG, "scanFile fail: Argument is emtpy");
            return;
        }
        String [] paths = {path};
        String [] mimeTypes = {mimeType};
        MediaManager.scanFile(getBaseContext(), paths, mimeTypes, mOnScanCompletedListener);
    }
    @Override
    protected void setupActionBarInternal(ActionBarContainer customContainer)
    {
        chooseBrowseActionBar();
    }

    final void showHideControls(boolean isShow)
    {
        Log.d(TAG, "[showHideControls]");
        if (isShow)
        {
            this.getActionBar().show();
            mGalleries.setVisibility(View.VISIBLE);
        }
        else
        {
            this.getActionBar().hide();
            mGalleries.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mOrientation = newConfig.orientation;
        Log.d(TAG, "onConfigurationChanged: orientation " + mOrientation);
        reLayout(mOrientation);
    }

    /**
     * Both orientations pin the gallery to the bottom with no margins. Landscape uses a drawable
     * backdrop and an opaque full-screen action bar, and portrait uses the 60% black and a
     * transparent bar. The surface view is then resized for the new screen.
     */
    private void reLayout(int orientation)
    {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGalleries.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(0, 0, 0, 0);
            mGalleries.setLayoutParams(params);
            mTwoWayGallery.setBackgroundResource(R.drawable.common_app_bkg_down_full);
            mActionBar.setTransparentEnabled(false);
            mActionBar.setFullScreenEnabled(true);
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGalleries.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(0, 0, 0, 0);
            mGalleries.setLayoutParams(params);
            int color = Color.argb(153, 0, 0, 0);
            mTwoWayGallery.setBackgroundColor(color);
            mActionBar.setFullScreenEnabled(false);
            mActionBar.setTransparentEnabled(true);
        }
        reLayoutSurfaceView();
    }

    /**
     * Fits the source aspect ratio into the screen, first by width and then by height if too tall.
     * For example, a 1080x1920 screen and a 4000x3000 image give 1080x810. A 1920x1080 screen and
     * a 3000x4000 image first give a height of 2560, which is too tall, so the size becomes
     * 810x1080. Integer division truncates. It does nothing before the surface exists, which is
     * why UpdateViewRunnable calls it again.
     */
    final void reLayoutSurfaceView()
    {
        if (mSurfacerView == null)
        {
            Log.d(TAG, "reLayoutSurfaceView fail. SurfacerView is null");
            return;
        }
        Point r = PEUtils.getScreenSize(this);
        int newWidth = r.x;
        int newHeight = r.y;
        mImageViewWidth = newWidth;
        mImageViewHeight = newWidth * mImageOriHeight / mImageOriWidth;
        if(mImageViewHeight > newHeight)
        {
            mImageViewWidth = newHeight * mImageOriWidth / mImageOriHeight;
            mImageViewHeight = newHeight; 
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mImageViewWidth, mImageViewHeight);
        mSurfacerView.setLayoutParams(params);
    }

    /**
     * The dialog is created once, cannot be cancelled, and is reused with a new message on each
     * call.
     */
    final void showProgressingDialog(String title)
    {
        if (mHtcProgressDialog == null)
        {
            mHtcProgressDialog = new HtcProgressDialog(this);
            mHtcProgressDialog.setCancelable(false);
            mHtcProgressDialog.setCanceledOnTouchOutside(false);
        }
        mHtcProgressDialog.setMessage(title);
        mHtcProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mHtcProgressDialog.show();
    }
    final void hideProgressingDialog()
    {
        if (mHtcProgressDialog != null && mHtcProgressDialog.isShowing())
        {
            mHtcProgressDialog.dismiss();
        }
    }
    /**
     * Centres the indicator on the touch point; a 100x100 drawable tapped at (300, 400) is placed
     * at (250, 350). Removing the pending hide first means repeated taps each get a full animation
     * cycle.
     */
    private void showFocusIndicator(int x, int y)
    {
        mFocusAnimationDrawable.stop();

        int w = mFocusAnimationDrawable.getIntrinsicWidth();
        int h = mFocusAnimationDrawable.getIntrinsicHeight();
        int left = x - (w / 2);
        int top = y - (h / 2);

        mFocusIndicator.setX(left);
        mFocusIndicator.setY(top);
        mFocusIndicator.invalidate();
        mFocusIndicator.setVisibility(View.VISIBLE);
        mFocusAnimationDrawable.start();
        mHandler.removeCallbacks(mHideFocusIndicatorRunnable);
        mHandler.postDelayed(mHideFocusIndicatorRunnable, mHideFocusDelayMillis);
    }

    /**
     * Returning true consumes the down event so the touch listener keeps receiving the gesture;
     * the focus work itself is posted through mHandler.
     */
    @Override
    public boolean onDown(MotionEvent e)
    {
        float touchX = e.getX();
        float touchY = e.getY();
        showFocusIndicator((int)touchX, (int)touchY);
        mHandler.onTouchDown(touchX, touchY);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {}

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }
    /**
     * Installed on the surface view in UpdateViewRunnable; it is the only path from touches to the
     * gesture detector.
     */
    View.OnTouchListener mSurfaceViewTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            return mGestureDetector.onTouchEvent(event);
        }
    };
    /**
     * The caller id given to asyncInit and compared in onDualLensInited.
     */
    final int getHashCode(){
    	return hashCode();
    }
    /**
     * Only onGetStrengthMapCompleted acts; the strength map arrives after InitSurfacerViewTask or
     * a tap requests it.
     */
    private IRefocusCallback mGenerateImageCallback = new IRefocusCallback()
    {

        @Override
        public void onGenerateImageCompleted(Bitmap bitmap)
        {
        }

        @Override
        public void onSaveImageCompleted(String path)
        {
        }

        @Override
        public void onGetStrengthMapCompleted(byte[] strengthMap, int width, int height)
        {
            Log.d(TAG, "onGetStrengthMapCompleted, strengthMap: " + strengthMap + ",width:" + width + ", height: " + height);
            // A map is usable only if it is non-null and both dimensions are positive.
            boolean result = (strengthMap != null && width > 0 && height > 0);
            boolean bIsPortrait = mImageOriHeight > mImageOriWidth;
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                Log.d(TAG, "isPortrait = " + bIsPortrait + " mImageOriHeight =" + mImageOriHeight + " mImageOriWidth = "+ mImageOriWidth);
            }
            
            // For portrait sources the buffer is rotated and the dimensions are swapped, so a
            // 400x300 map becomes 300x400.
            if(result && bIsPortrait){
                strengthMap = MatrixUtility.rotateBuff(strengthMap, width, height);
                int temp = width;
                width = height;
                height = temp;
            }
            // Once the surface exists, a valid map replaces the live one and an invalid one is
            // ignored. Before that, the map is posted to create the surface. An invalid map is
            // replaced by a 1x1 placeholder so the surface is still created.
            if (mSurfacerView != null)
            {
                if (result)
                {
                    mSurfacerView.setStrengthMap(strengthMap, width, height, !mIsZoomBlurEffect);
                }
                else
                {
                    Log.w(TAG, "onGetStrengthMapCompleted, skip updating strength map");
                }
            }
            else
            {
                if (!result)
                {
                    Log.w(TAG, "onGetStrengthMapCompleted, strengthMap is null");
                    strengthMap = new byte[1];
                    width = height = 1;
                }
                mHandler.updateView(strengthMap, width, height);
            }
        }
    };
}
