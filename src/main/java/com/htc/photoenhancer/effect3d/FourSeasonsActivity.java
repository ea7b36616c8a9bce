/*
 * Shows a photo with a depth-based four-season particle effect, and saves the result as a JPEG or
 * an MP4. onCreate decodes the source file, starts a background HandlerThread and asks
 * DualLensController to initialise. Its callback posts message 6 to mHandle, which posts message 3
 * to the background handler. That handler builds the depth map and mEffectParamInfo, then posts
 * message 0, which creates the EffectBaseView. Saving flows through the render callback or
 * VideoSaveFileTask to message 1, then a media scan, then message 2, which returns the result and
 * finishes.
 */
package com.htc.photoenhancer.effect3d;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.matrix.MatrixMediaOutput;
import com.htc.photoenhancer.BaseActivity;
import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.PEConst;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.dualLens.IDualLensCallback;
import com.htc.photoenhancer.effect3d.render.Effect3DviewCreator;
import com.htc.photoenhancer.effect3d.render.EffectBaseParam;
import com.htc.photoenhancer.effect3d.render.Effect3DRenderCallback;
import com.htc.photoenhancer.effect3d.view.EffectBaseView;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.TwoWayGallery;
import com.htc.photoenhancer.utility.SystemUiController;

import java.io.File;
import java.io.IOException;

public class FourSeasonsActivity extends BaseActivity {

    private static final String LOG_TAG ="FourSeasonsActivity";

    /**
     * Source image decoded at its full file size; it is shown in mImageView until the first 3D
     * frame is drawn, and it is passed to createParam as the colour image.
     */
    Bitmap mBitmap = null;

    /**
     * Built once on the background thread from the depth map and the assets; message 0 needs it
     * non-null to create the surface view, and VideoSaveFileTask both writes its mAssest and
     * renders from it.
     */
    EffectBaseParam mEffectParamInfo;
    EffectBaseView mSurfacerView;
    RelativeLayout mSurfacerViewContainer;

    private TwoWayGallery mTwoWayGallery;
    private FourSeasonsAdapter mFourSeasonsAdapter;
    String mDualLenControllerKey;
    String mSrcFilePath;

    ImageView mImageView;

    /**
     * Index into mFourSeasonsGalleries for the chosen season; it changes only after setParticle
     * reports success, and it picks the label shown under the save action.
     */
    int mCurrentSeason = 0;

    /**
     * Original pixel size of the source file, used for aspect-ratio layout, for the portrait test
     * and for createParam; both values divide in reLayoutSurfaceView, so they must be nonzero.
     */
    int mImageOriWidth;
    int mIimageOriHeight;

    int[] mFourSeasonsGalleries;

    SystemUiController mSystemUiController;
    private HtcAlertDialog mSavedialog;

    private RelativeLayout mGalleries;

    private ActionBarExt mActionBar = null;
    private ActionBarContainer mActionContainer = null;
    Effect3DActionBarTitleView mActionItemSave = null;
    ActionBarItemView mActionItemDate = null;
    ActionBarItemView mActionItemLocation = null;

    ColorStateList mAdapterTextColorStateList;

    private Toast mToast;
    private Bitmap mDateBmp = null;
    /**
     * Toggle states of the date and location action items; they decide which text overlays go onto
     * the live view and into the saved video.
     */
    boolean mIsDateHight = false;
    boolean mIsLocationHight = false;
    /**
     * Set only by the geotag callback; while false, onResume asks for the address again.
     */
    boolean mIsLocationInfoExist = false;

    private HtcProgressDialog mHtcProgressDialog;
    /**
     * Guards against registering the dual-lens callback twice and against deinit without a prior
     * init.
     */
    private boolean mbInitDuaLens = false;

    /**
     * Flags for the system UI toggle handshake between the surface click listener and the
     * visibility listener: toggling marks a change we caused ourselves, and ignoreClick swallows
     * one tap after an outside change.
     */
    boolean mSystemUiVisible = true;
    boolean mSystemUiToggling = false;
    boolean mSystemUiIgnoreClick = false;
    boolean mSystemUiInited = false;

    int mImageType;
    /**
     * True from the moment a video save starts; it stops onResume from restarting rendering that
     * the save paused, and message 8 clears it again.
     */
    boolean mSaveAsVideo;

    int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity; every result from worker threads and callbacks is posted here to touch views.
     */
    EffectHandle mHandle = new EffectHandle();
    HandlerThread mThread = null;
    Handler mBackgroundHandle = null;
    String mLocationInfo;
    /**
     * Cache of decoded gallery icons, indexed by adapter position; getView fills it on demand and
     * release recycles its entries.
     */
    Bitmap[] mIconBitmap = new Bitmap[4];

    /**
     * Set to 1 when controls are shown and to 0 when they are hidden, by showHideControls.
     */
    private static int mPriviewType = 0;
    ////////////////////// Private Functions //////////////////////
    private void release() {
        if (mThread != null) {
            mThread.quit();
        }
        // release background image
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mDateBmp != null) {
            mDateBmp.recycle();
            mDateBmp = null;
        }

        if (mIconBitmap != null) {
            for (Bitmap bitmap : mIconBitmap) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        // The surface view is released here, after onDestroy has already released
        // mEffectParamInfo.
        if(mSurfacerView!=null){
            mSurfacerView.release();
            mSurfacerView=null;
        }
        ExifControlManager.getInstance().deinit();
    }

    ////////////////////// Override Functions //////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate:");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mSystemUiController = new SystemUiController(getWindow().getDecorView());
        // The first visibility callback only marks the controller as initialised. Later, in
        // landscape, a change to visible that no tap of ours started sets ignoreClick, so the next
        // tap on the surface does not hide the UI again.
        mSystemUiController.setOnVisibilityChangeListener(new SystemUiController.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(final boolean visible) {
                Log.d(LOG_TAG, "onVisibilityChange. +++ " + visible);
                mSystemUiVisible = visible;
                if (mSystemUiInited && mOrientation == Configuration.ORIENTATION_LANDSCAPE && mSystemUiVisible && (!mSystemUiToggling)) {
                    Log.d(LOG_TAG, "SystemUiIgnoreClick set  as True");
                    mSystemUiIgnoreClick = true;
                }
                mSystemUiInited = true;
                mSystemUiToggling = false;
                showHideControls(mSystemUiVisible ? 0 : 1);
                Log.d(LOG_TAG, "onVisibilityChange. ---");
            }
        });

        // The first matching state set wins, so the pressed colour must come before the empty set,
        // which matches every state.
        int[][] states = new int[][]{
                new int[]{  android.R.attr.state_pressed},
                new int[]{}
        };
        int[] focus_colors = new int[]{
            CustSkinnable.getColor_Overlay(this),
            CustSkinnable.getColor_Tabfont(this)
        };
        mAdapterTextColorStateList = new ColorStateList(states, focus_colors);

        setContentView(R.layout.specific_enhancer_effect3d_fourseasons_page);

        // A missing intent or missing extras only logs; mSrcFilePath then stays null for the later
        // steps.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                mDualLenControllerKey = intent.getExtras().getString("DualLenControllerKey");
                mSrcFilePath = intent.getExtras().getString("FilePath");

                Log.d(LOG_TAG, "onCreate: srcFilePath = " + mSrcFilePath);
            } else {
                Log.e(LOG_TAG, "onCreate: getExtras fail. Extras is null");
            }
        } else {
            Log.e(LOG_TAG, "onCreate: getIntent fail. Intent is null");
        }

        initBackgroundHandler();
        initView();
        initListener();
        initActionBar();

        mOrientation = getResources().getConfiguration().orientation;
        Log.d(LOG_TAG, "onCreate: orientation " + mOrientation);
        // reLayout dereferences mActionBar, so the action bar must already be set up at this
        // point.
        reLayout(mOrientation);

        // The spinner stays up until the first 3D frame is drawn (message 5), or until the
        // activity finishes on failure.
        showProgressingDialog(getResources().getString(R.string.photo_enhancer_processing));
        // initDualLens returns false only when it has already been called, so a second init
        // finishes the activity.
        if (!initDualLens()) {

            Log.e(LOG_TAG, "onCreate: initDualLens fail. finish");
            finish();
        }
        mSaveAsVideo = false;
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy:");
        deinitDualLens();
        deinitBackgroundHandler();

        hideProgressingDialog();
        Drawable bd = mImageView.getDrawable();
        if (bd instanceof BitmapDrawable) {
            ((BitmapDrawable) bd).getBitmap().recycle();
        }

        if (mEffectParamInfo != null) {
            mEffectParamInfo.release();
            mEffectParamInfo = null;
        }

        release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, " onResme:");
        super.onResume();
        if (mSurfacerView!=null&&!mSaveAsVideo) {
            mSurfacerView.onResume();
        }
        // Asks for the geotag address again whenever it is still missing; the answer comes back
        // through m_ExifCallback.
        if(!mIsLocationInfoExist) {
            ExifControlManager.getInstance().getGeoTagAddress(mSrcFilePath);
        }
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, " onPause:");

        hideToast();
        if(mSurfacerView!=null){
            mSurfacerView.onPause();
        }
        super.onPause();
    }

    ////////////////////// View Functions //////////////////////
    private void initView() {
        mImageView = (ImageView) findViewById(R.id.four_seasons_frame);
        mSurfacerViewContainer =(RelativeLayout)findViewById(R.id.effect3d_viewer_parent);
        mGalleries = (RelativeLayout) findViewById(R.id.galleries);

        mTwoWayGallery = (TwoWayGallery) findViewById(R.id.effects_luncher_pages);
        mTwoWayGallery.setAcceptLongClick(false);
        mTwoWayGallery.setItemFocusable(true);
        mTwoWayGallery.setFocusable(false);
        int translucentColor = Color.argb(153, 0, 0, 0);
        mTwoWayGallery.setBackgroundColor(translucentColor);

        mFourSeasonsGalleries = Effect3DConstant.FOURSEASON_LUNCH_GALLERY_NAME;
        mFourSeasonsAdapter = new FourSeasonsAdapter(this, this);
        mTwoWayGallery.setAdapter(mFourSeasonsAdapter);

        int[] imageSize = ImageUtil.getImageSizeFromFile(mSrcFilePath);
        mImageOriWidth = imageSize[0];
        mIimageOriHeight = imageSize[1];

        mBitmap = ImageUtil.createBitmap(mSrcFilePath, mImageOriWidth, mIimageOriHeight);
        if (mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
        } else {
            Log.d(LOG_TAG, "bitmap is null");
        }

        ExifControlManager.getInstance().init(getBaseContext(), m_ExifCallback);
    }

    /**
     * Idempotent: it creates and starts the worker thread and its handler only when they are
     * missing, so the handler is always bound to a looper that is running.
     */
    private boolean initBackgroundHandler() {
        if (mThread == null) {
            mThread = new HandlerThread("FourSeasonsActivityBackgroundHandler");
            mThread.start();
        }

        if (mBackgroundHandle == null) {
            Looper looper = mThread.getLooper();
            Handler.Callback callback = new FourSeasonsActivity.HandleCallback();
            mBackgroundHandle = new Handler(looper, callback);
        }

        return true;
    }

    /**
     * Waits up to 10 tries of 300 ms (about 3 s) for the worker thread to stop. HandlerThread.quit
     * returns true while a looper can still be reached and false once the thread has ended, so a
     * false result marks the thread as gone and ends the loop. If it is still alive after the
     * tenth try, the method returns false.
     */
    private boolean deinitBackgroundHandler() {
        boolean result = true;
        int retry = 10;
        while (retry > 0) {
            if (mThread != null) {
                if (!mThread.quit()) {
                    mThread = null;
                }
            }

            if (null == mThread) {
                break;
            }

            try {
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }

            retry--;
            if (0 == retry) {
                Log.e(LOG_TAG, "stop() fail. handler thread stop fail.");
                result = false;
            }
        }
        if (mBackgroundHandle != null) {
            mBackgroundHandle = null;
        }

        return result;
    }

    /**
     * Registers the callback and then starts asynchronous init, passing this activity's hash code.
     * The callback compares that hash, so replies meant for another user of the same controller
     * key are dropped.
     */
    private boolean initDualLens() {
        Log.d(LOG_TAG, "initDualLens:");
        if (mbInitDuaLens) {
            Log.w(LOG_TAG, "initDualLens: initailzied");
            return false;
        }

        // Init DualLens
        mbInitDuaLens = true;
        DualLensController.getInstance(mDualLenControllerKey).regDualLensCallback(mDualLensCallback);
        showProgressingDialog(getResources().getString(R.string.photo_enhancer_processing));
        Log.d(LOG_TAG, "initDualLens: DualLensController asyncInit: " + mSrcFilePath);
        DualLensController.getInstance(mDualLenControllerKey).asyncInit(this, mSrcFilePath,getHashCode());

        return true;
    }

    /**
     * Mirror of initDualLens: it unregisters first, then starts asynchronous deinit; it is a no-op
     * returning false when init never ran.
     */
    private boolean deinitDualLens() {
        Log.d(LOG_TAG, "deinitDualLens:");
        if (!mbInitDuaLens) {
            Log.w(LOG_TAG, "deinitDualLens: No initailzie before");
            return false;
        }

        // Deinit DualLens
        mbInitDuaLens = false;
        DualLensController.getInstance(mDualLenControllerKey).unregDualLensCallback(mDualLensCallback);
        Log.d(LOG_TAG, "deinitDualLens: DualLensController asyncDeinit");
        DualLensController.getInstance(mDualLenControllerKey).asyncDeinit();

        return true;
    }

    /**
     * The scan result comes back on mOnScanCompletedListener, which posts message 2; a null path
     * or MIME type skips the scan, and then the activity is never finished with a result.
     */
    final void scanFile(String path, String mimeType) {
        if (path == null || mimeType == null) {
            Log.w(LOG_TAG, "scanFile fail: Argument is emtpy");
            return;
        }

        MediaManager.scanFile(getBaseContext(), new String[] { path },
                new String[] { mimeType }, mOnScanCompletedListener);
    }

    private void initListener() {
        mTwoWayGallery.setOnItemClickListener(mGalleryOnClickListener);
    }

    @Override
    protected void setupActionBarInternal(ActionBarContainer customContainer) {
        chooseBrowseActionBar();
    }

    /**
     * Builds each action item only once and re-adds the cached views to the cleared container
     * every time, so calling this again keeps the toggle state and the secondary text.
     */
    private void chooseBrowseActionBar() {
        if (mActionBar == null) {
            mActionBar = new ActionBarExt(getWindow(), getActionBar());
        }

        mActionContainer = mActionBar.getCustomContainer();
        mActionContainer.removeAllViews();
        mActionContainer.setBackUpEnabled(false);

        if (mActionItemSave == null) {
            mActionItemSave = new Effect3DActionBarTitleView(this);
            mActionItemSave.setEnabled(true);
            mActionItemSave.setFocusable(true);
            mActionItemSave.setIconAndText(R.drawable.icon_enhancer_effect3d_save, R.string.photo_enhancer_save);
            // The secondary text under Save names the season selected at the moment; the gallery
            // click listener updates it after setParticle succeeds.
            mActionItemSave.setSecondaryText(getResources().getString(mFourSeasonsGalleries[mCurrentSeason]));
            mActionItemSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSaveDialog();
                }
            });
            mActionItemSave.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mActionContainer.addLeftView(mActionItemSave);

        if (mActionItemLocation == null) {
            mActionItemLocation = new ActionBarItemView(this);
            mActionItemLocation.setIcon(getResources().getDrawable(R.drawable.icon_btn_check_in_dark));
            mActionItemLocation.setEnabled(true);
            mActionItemLocation.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.enhancer_cut_paste_action_item_selector));
            mActionItemLocation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "[initActionBar] ActionItemDate onclick");

                    // Without resolved location text the toggle is not flipped, and a toast tells
                    // the user that the photo has no GPS data.
                    if (mIsLocationInfoExist && mLocationInfo != null) {
                        if (!mIsLocationHight) {
                            mIsLocationHight = true;
                            mActionItemLocation.setSelected(true);
                        } else {
                            mIsLocationHight = false;
                            mActionItemLocation.setSelected(false);
                        }

                        onLocationToggleChanged(mIsLocationHight);
                    } else {
                        showToast(getResources().getString(R.string.photo_enhancer_effect3d_no_gps_info));
                    }
                }
            });
        }
        mActionContainer.addRightView(mActionItemLocation);

        if (mActionItemDate == null) {
            mActionItemDate = new ActionBarItemView(this);
            // The date icon is generated once and kept in mDateBmp so release can recycle it.
            mDateBmp = drawDateIcon(this);
            mActionItemDate.setIcon(mDateBmp);
            mActionItemDate.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.enhancer_cut_paste_action_item_selector));
            mActionItemDate.setEnabled(true);
            mActionItemDate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "[initActionBar] ActionItemDate onclick");

                    // Flips the date state and the selected look together, then pushes the overlay
                    // change to the render view.
                    if (!mIsDateHight) {
                        mIsDateHight = true;
                        mActionItemDate.setSelected(true);
                    } else {
                        mIsDateHight = false;
                        mActionItemDate.setSelected(false);
                    }
                    onDateToggleChanged(mIsDateHight);
                }
            });
        }
        mActionContainer.addRightView(mActionItemDate);
        mGalleries.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the calendar drawable at its intrinsic size into a new ARGB bitmap, then writes the
     * day of month centred horizontally at a baseline taken from a dimension. The XOR transfer
     * mode makes the digits cut through the icon pixels rather than paint over them.
     */
    private Bitmap drawDateIcon(final Context context) {
        Log.d(LOG_TAG, "drawDateIcon:");
        Resources resources = context.getResources();
        Drawable iconDrawable = resources.getDrawable(R.drawable.icon_btn_calendar_today_dark);
        int iconDateY = (int) resources.getDimension(R.dimen.enhancer_3d_icon_date_baseline);
        int bmpWidth = iconDrawable.getIntrinsicWidth();
        int bmpHeight = iconDrawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        iconDrawable.setBounds(0, 0, bmpWidth, bmpHeight);
        iconDrawable.draw(canvas);

        Paint fontPaint = new Paint();
        // Attribute indices follow how they are read: 2 is the colour, 0 the text size, 3 the font
        // family name and 1 the style.
        TypedArray textTa = context.obtainStyledAttributes(null, R.styleable.enhancer_TextAttr, 0, R.style.photoeditor_03);
        fontPaint.setColor(textTa.getColor(2, Color.TRANSPARENT));
        fontPaint.setTextSize((float)textTa.getDimensionPixelSize(0, 0));
        fontPaint.setTypeface(Typeface.create(
                textTa.getString(3),
                textTa.getInt(1, -1)));
        fontPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        fontPaint.setTextAlign(Paint.Align.CENTER);
        fontPaint.setAntiAlias(true);

        String exifKey = "DateTime";
        String dateText = ExifControlManager.getInstance().getExifDayInMonthString(mSrcFilePath, exifKey);

        // When the EXIF data has no day, today's day of the month is used, so the icon always
        // shows a number.
        if (null == dateText) {
            Log.d(LOG_TAG, "dateText is null");
            Time t = new Time();
            t.setToNow();
            dateText = String.valueOf(t.monthDay);
        }

        canvas.drawText(dateText, bmpWidth/2, iconDateY, fontPaint);
        Log.d(LOG_TAG, "drawDateIcon: dateText = " + dateText);

        textTa.recycle();
        return bitmap;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mOrientation = newConfig.orientation;
        Log.d(LOG_TAG, "onConfigurationChanged: orientation " + mOrientation);
        reLayout(mOrientation);
    }

    /**
     * Both orientations pin the gallery strip to the bottom with no margins. Landscape uses a
     * full-bleed drawable and an opaque, full-screen action bar; portrait uses the translucent
     * colour and a transparent action bar. It then refits the surface view for the new screen
     * size.
     */
    private void reLayout(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGalleries.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(0, 0, 0, 0);
            mGalleries.setLayoutParams(params);

            mTwoWayGallery.setBackgroundResource(R.drawable.common_app_bkg_down_full);
            mActionBar.setTransparentEnabled(false);
            mActionBar.setFullScreenEnabled(true);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGalleries.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(0, 0, 0, 0);
            mGalleries.setLayoutParams(params);

            int translucentColor = Color.argb(153, 0, 0, 0);
            mTwoWayGallery.setBackgroundColor(translucentColor);
            mActionBar.setFullScreenEnabled(false);
            mActionBar.setTransparentEnabled(true);
        }

        reLayoutSurfaceView();
    }

    /**
     * Fits the image aspect ratio to the screen width first, then to the height if needed. Screen
     * 1080x1920, image 4000x3000: height = 1080*3000/4000 = 810, which fits, so the view is
     * 1080x810. Screen 1920x1080, image 3000x4000: height = 1920*4000/3000 = 2560, which is more
     * than 1080, so height = 1080 and width = 1080*3000/4000 = 810.
     */
    final void reLayoutSurfaceView() {
        if (mSurfacerView == null) {
            Log.d(LOG_TAG, "reLayoutSurfaceView fail. SurfacerView is null");
            return;
        }

        Point size = PEUtils.getScreenSize(this);
        int screenWidth = size.x;
        int screenHeight = size.y;
        int newWidth;
        int newHeight;

        newHeight = screenWidth * mIimageOriHeight / mImageOriWidth;
        if (newHeight > screenHeight) {
            newHeight = screenHeight;
            newWidth = screenHeight * mImageOriWidth / mIimageOriHeight;
        } else {
            newWidth = screenWidth;
        }

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(newWidth, newHeight);
        mSurfacerView.setLayoutParams(params);

    }

    /**
     * Shows at most one save chooser at a time. Item 0 asks the render view for a merged JPEG.
     * Item 1 pauses rendering and starts VideoSaveFileTask; both paths end in message 1 or message
     * 8.
     */
    final void showSaveDialog() {
        if (mSavedialog != null && mSavedialog.isShowing()) {
            Log.d(LOG_TAG, "Save dialog is showing");
            return;
        }

        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.photo_enhancer_save));
        String[] items = new String[] {
            getResources().getString(R.string.photo_enhancer_fourseason_save_dialog_savephoto),
            getResources().getString(R.string.photo_enhancer_fourseason_save_dialog_savevideo),
        };
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if( item == 0 ) {
                    showProgressingDialog(getResources().getString(R.string.photo_enhancer_processing));
                    // The still preview is shown again while the merged image is produced; message
                    // 1 then leads to finishing.
                    mImageView.setVisibility(View.VISIBLE);
                    mSurfacerView.getMergedImage(0, mSrcFilePath, FileSaveUtils.getJPGSavePath(mSrcFilePath));
                } else if (item == 1) {
                    showProgressingDialog(getResources().getString(R.string.photo_enhancer_processing));
                    // The particle is read before pausing, so the video uses the season shown on
                    // screen.
                    int particle = mSurfacerView.getParticle();
                    mSurfacerView.onPause();
                    mSaveAsVideo = true;
                    File file = new File(mSrcFilePath);
                    String fileName = file.getName();
                    // The video name is the first underscore-separated part of the base name. For
                    // example, "/a/b/shot_1.jpg" gives "shot", so the path becomes "/a/b/shot.mp4"
                    // before FileSaveUtils turns it into the save path.
                    String fileNameWithOutExt = fileName.substring(0, fileName.lastIndexOf("."));
                    String videoFilePath = file.getParent()+"/"+(fileNameWithOutExt.split("_"))[0]+".mp4";
                    Log.d(LOG_TAG, "videoFilePath = "+videoFilePath);
                    Bitmap[] dateTimeBmp = null;
                    // Builds the same three date bitmaps as onDateToggleChanged, because the video
                    // renderer does not share the surface view's overlays. A null result leaves
                    // the video without a date.
                    if(mIsDateHight){
                        String[] dateString = ExifControlManager.getInstance().getExifDate(mSrcFilePath,"DateTime");
                        Log.d(LOG_TAG, "dateString = "+dateString);
                        if(dateString != null){
                            dateTimeBmp = new Bitmap[3];
                            int yearTextBitmapWidth = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_year_text_bitmap_width);
                            int yearTextBitmapHeight = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_year_text_bitmap_height);
                            dateTimeBmp[0] = ImageUtil.getTextBitmap(dateString[0], yearTextBitmapWidth, yearTextBitmapHeight,9.7f,0.0f,4.8f,255,113,10.0f,null,Color.WHITE,Paint.Style.FILL);

                            int dateTextBitmapWidth = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_date_text_bitmap_width);
                            int dateTextBitmapHeight = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_date_text_bitmap_height);
                            dateTimeBmp[1] = ImageUtil.getTextBitmap(dateString[1], dateTextBitmapWidth, dateTextBitmapHeight,7.3f,0.0f,3.7f,255,268,10.0f,null,Color.WHITE,Paint.Style.FILL);

                            int dayTextBitmapWidth = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_day_text_bitmap_width);
                            int dayTextBitmapHeight = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_day_text_bitmap_height);
                            dateTimeBmp[2] = ImageUtil.getTextBitmap(dateString[2], dayTextBitmapWidth, dayTextBitmapHeight,9.8f,0.0f,4.9f,255,98,10.0f,null,Color.WHITE,Paint.Style.FILL);
                        }
                    }else{
                        dateTimeBmp = null;
                        Log.d(LOG_TAG, "No show date time");
                    }
                    Bitmap locationBmp = null;
                    // Location text is rendered at the width for the current orientation, as in
                    // onLocationToggleChanged; with no resolved address the video gets no location
                    // overlay.
                    if(mIsLocationHight){
                        if(mIsLocationInfoExist && mLocationInfo!=null){
                            int orientation = getResources().getConfiguration().orientation;
                            int locationTextBitmapHeight = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_location_text_bitmap_height);
                            int locationBitmapWidth;

                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                Log.d(LOG_TAG, "orientation = LANDSCAPE");
                                locationBitmapWidth = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_location_text_bitmap_landscape_width);
                                locationBmp = ImageUtil.getTextBitmap(mLocationInfo, locationBitmapWidth, locationTextBitmapHeight,5.0f,0.0f,2.5f,255,50,10.0f,null,Color.WHITE,Paint.Style.FILL);
                            } else {
                                Log.d(LOG_TAG, "orientation = Portrait");
                                locationBitmapWidth = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_location_text_bitmap_portrait_width);
                                locationBmp = ImageUtil.getTextBitmap(mLocationInfo, locationBitmapWidth, locationTextBitmapHeight,5.0f,0.0f,2.5f,255,50,10.0f,null,Color.WHITE,Paint.Style.FILL);
                            }

                        }else{
                            Log.d(LOG_TAG, "Video saved no GPS info.");
                            locationBmp = null;
                        }
                    }else{
                        Log.d(LOG_TAG, "No show location");
                    }

                    // The assets come from the surface view and are written into mEffectParamInfo
                    // by the task constructor, so the surface view must exist before this point.
                    Bitmap[] assest=mSurfacerView.getSeasonAsset();
                    VideoSaveFileTask saveFileTask = new VideoSaveFileTask(FourSeasonsActivity.this, 1,assest, dateTimeBmp,locationBmp,particle, FileSaveUtils.getMP4SavePath(videoFilePath));
                    saveFileTask.execute();
                }
                dialog.dismiss();
            }
        });
        mSavedialog = builder.show();
    }

    /**
     * 0 shows the action bar and the gallery strip, 1 hides both; any other value only resets
     * mPriviewType to 0.
     */
    final void showHideControls(int toggle) {
        Log.d(LOG_TAG, "[showHideControls] " + toggle);
        if(toggle==0){
            mPriviewType=1;
        }else{
            mPriviewType=0;
        }
        switch (toggle) {
        case 0:
            getActionBar().show();
            mGalleries.setVisibility(View.VISIBLE);
            break;
        case 1:
            getActionBar().hide();
            mGalleries.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Overlay slots 0, 1 and 2 hold the bitmaps named year, date and day, built from the three
     * parts returned by getExifDate. Turning the toggle off clears all three, and a null date
     * leaves the current overlays unchanged.
     */
    final void onDateToggleChanged(boolean date) {
        Log.d(LOG_TAG, "onDateToggleChanged: " + date);

        if (mSurfacerView == null) {
            Log.d(LOG_TAG, "onDateToggleChanged: mSurfacerView is null");
            return;
        }

        if (date) {
            String[] dateString = ExifControlManager.getInstance().getExifDate(mSrcFilePath,"DateTime");
            if (dateString != null) {
                int yearTextBitmapWidth = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_year_text_bitmap_width);
                int yearTextBitmapHeight = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_year_text_bitmap_height);
                Bitmap yearTextBmp = ImageUtil.getTextBitmap(dateString[0], yearTextBitmapWidth, yearTextBitmapHeight,9.7f,0.0f,4.8f,255,113,10.0f,null,Color.WHITE,Paint.Style.FILL);

                int dateTextBitmapWidth = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_date_text_bitmap_width);
                int dateTextBitmapHeight = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_date_text_bitmap_height);
                Bitmap dateTextBmp = ImageUtil.getTextBitmap(dateString[1], dateTextBitmapWidth, dateTextBitmapHeight,7.3f,0.0f,3.7f,255,268,10.0f,null,Color.WHITE,Paint.Style.FILL);

                int dayTextBitmapWidth = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_day_text_bitmap_width);
                int dayTextBitmapHeight = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_day_text_bitmap_height);
                Bitmap dayTextBmp = ImageUtil.getTextBitmap(dateString[2], dayTextBitmapWidth, dayTextBitmapHeight,9.8f,0.0f,4.9f,255,98,10.0f,null,Color.WHITE,Paint.Style.FILL);

                mSurfacerView.setTextBitmap(0, yearTextBmp);
                mSurfacerView.setTextBitmap(1, dateTextBmp);
                mSurfacerView.setTextBitmap(2, dayTextBmp);
            } else {
                Log.e(LOG_TAG, "getExifDate fail. dateString is invalid. "+dateString);
            }
        } else {
            mSurfacerView.setTextBitmap(0, null);
            mSurfacerView.setTextBitmap(1, null);
            mSurfacerView.setTextBitmap(2, null);
        }
    }

    /**
     * Slot 3 holds the location text, built at a width for landscape or for portrait; turning it
     * off clears slot 3. If the toggle is on but no address is known, nothing changes.
     */
    final void onLocationToggleChanged(boolean location) {
        Log.d(LOG_TAG, "onLocationToggleChanged: " + location);

        if (mSurfacerView == null) {
            Log.d(LOG_TAG, "onLocationToggleChanged: mSurfacerView is null");
            return;
        }

        if (location) {
            if (mIsLocationInfoExist && mLocationInfo != null) {
                int orientation = getResources().getConfiguration().orientation;
                Bitmap locationTextBmp;
                int locationTextBitmapHeight = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_location_text_bitmap_height);
                int locationBitmapWidth;

                if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Log.d(LOG_TAG, "orientation = LANDSCAPE");
                    locationBitmapWidth = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_location_text_bitmap_landscape_width);
                    locationTextBmp = ImageUtil.getTextBitmap(mLocationInfo, locationBitmapWidth, locationTextBitmapHeight,5.0f,0.0f,2.5f,255,50,10.0f,null,Color.WHITE,Paint.Style.FILL);
                    mSurfacerView.setTextBitmap(3, locationTextBmp);
                } else {
                    locationBitmapWidth = getResources().getDimensionPixelOffset(R.dimen.enhancer_3d_effect_location_text_bitmap_portrait_width);
                    locationTextBmp = ImageUtil.getTextBitmap(mLocationInfo, locationBitmapWidth, locationTextBitmapHeight,5.0f,0.0f,2.5f,255,50,10.0f,null,Color.WHITE,Paint.Style.FILL);
                    mSurfacerView.setTextBitmap(3, locationTextBmp);
                }
            }
        } else {
            mSurfacerView.setTextBitmap(3, null);
        }
    }

    /**
     * Creates the dialog lazily as non-cancelable, so the user cannot dismiss it during
     * processing. Later calls reuse the instance and only swap the message.
     */
    final void showProgressingDialog(String text) {
        if (mHtcProgressDialog == null) {
            mHtcProgressDialog = new HtcProgressDialog(this);
            mHtcProgressDialog.setCancelable(false);
            mHtcProgressDialog.setCanceledOnTouchOutside(false);
        }
        mHtcProgressDialog.setMessage(text);
        mHtcProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mHtcProgressDialog.show();
    }

    final void hideProgressingDialog() {
        if (mHtcProgressDialog != null && mHtcProgressDialog.isShowing()) {
            mHtcProgressDialog.dismiss();
        }
    }

    /**
     * Cancels any earlier toast first, so only the latest message is on screen.
     */
    final void showToast(String info) {
        hideToast();

        mToast = Toast.makeText(this, info, Toast.LENGTH_LONG);
        mToast.show();
    }

    private void hideToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * Identity token sent with asyncInit and checked in onDualLensInited, so callbacks for other
     * activities sharing the controller are dropped.
     */
    final int getHashCode() {
        return this.hashCode();
    }

    /**
     * Main-thread dispatcher for every stage of the pipeline. Codes 0, 5 and 6 drive setup, codes
     * 1 and 2 drive saving, and codes 4, 7 and 8 hide the dialog or handle failure. Code 3 is
     * never handled here; it belongs to the background HandleCallback.
     */
    class EffectHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: {
                Log.d(LOG_TAG, "MSG_UPDATE_VIEW:");
                if (mEffectParamInfo != null) {
                    // The view is created only once; it needs the param built in background step
                    // 3, and it reapplies the date overlay if the user turned it on before the
                    // view existed.
                    if(mSurfacerView==null) {
                        mSurfacerView= new EffectBaseView(getApplicationContext(), 1, mEffectParamInfo,m_Effect3DBaseRenderCallback);
                        mSurfacerView.setOnClickListener(mSurfaceViewListener);
                        reLayoutSurfaceView();
                        mSurfacerViewContainer.addView(mSurfacerView);
                        if(mIsDateHight){
                            onDateToggleChanged(mIsDateHight);
                        }
                    } else {
                        Log.e(LOG_TAG, "MSG_UPDATE_VIEW fail. mSurfacerView exists");
                    }
                } else {
                    Log.e(LOG_TAG, "MSG_UPDATE_VIEW fail. mEffectParamInfo is null");
                }
            }
                break;
            case 1: {
                Log.d(LOG_TAG, "MSG_SAVE_COMPLETED:");
                String savedPath = (String)msg.obj;
                mImageType = msg.arg1;
                Log.d(LOG_TAG, "imageType "+mImageType);
                if (mImageType == 0) {
                    scanFile(savedPath, "image/jpeg");
                } else {
                    Log.d(LOG_TAG, "savedPath = "+savedPath);
                    scanFile(savedPath, "video/*");
                }
            }
                break;
            case 2: {
                Log.d(LOG_TAG, "MSG_SCAN_COMPLETED:");
                // The intent built by the scan listener carries SaveType, FilePath and UriString
                // back to the caller.
                setResult(RESULT_OK, (Intent)msg.obj);
                finish();

            }
            break;
            case 4:
                Log.d(LOG_TAG, "MSG_HIDE_PROGRESSING_DIALOG:");
                hideProgressingDialog();
                break;
            case 5:
                Log.d(LOG_TAG, "MSG_FIRST_FRAME_DRAWN:");
                hideProgressingDialog();
                // Hiding the still preview reveals the live 3D view beneath it; OnFirstFrameDrawn
                // posts this with a 20 ms delay.
                mImageView.setVisibility(View.GONE);
                break;
            case 6: {
                // Success hands the heavy depth work to the background thread as message 3;
                // failure returns result code 2 and finishes.
                boolean result = msg.arg1 == 1 ? true : false;
                Log.d(LOG_TAG, "MSG_DUAL_LENS_INITED: " + result);
                if (result) {
                    mBackgroundHandle.sendEmptyMessage(3);
                } else {
                    Log.e(LOG_TAG, "Image is not dual lens format");
                    setResult(2);
                    finish();
                }
            }
                break;
            case 7:
                Log.d(LOG_TAG, "MSG_GET_DEPTH_MAP_FAIL:");
                setResult(2);
                finish();
                break;
            case 8:
                // A save failed: the toast and dialog are cleared, and a paused video save gives
                // control back to the live renderer.
                Toast.makeText(FourSeasonsActivity.this, getResources().getString(R.string.refocus_save_fail), Toast.LENGTH_LONG).show();
                hideProgressingDialog();
                if (mSaveAsVideo) {
                    mSaveAsVideo = false;
                    if (mSurfacerView != null) {
                        mSurfacerView.onResume();
                    }
                }
                break;
            default:
                Log.d(LOG_TAG, "unknow message id");
                break;
            }
        }
    }

    /**
     * Adapter for the season strip. Labels come from mFourSeasonsGalleries and icons from
     * Effect3DConstant, and both are indexed by position; decoded icons are kept in mIconBitmap so
     * they are not decoded again.
     */
    class FourSeasonsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public FourSeasonsAdapter(FourSeasonsActivity context2, Context context) {
            super();
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mFourSeasonsGalleries == null ? 0
                    : mFourSeasonsGalleries.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d(LOG_TAG, "getView: " + position);
            Effect3DViewHolder holder;
            // Recycled rows reuse the holder stored in their tag; new rows inflate the layout and
            // wire the highlight, overlay colour and caps once.
            if (convertView != null) {
                holder = (Effect3DViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(
                        R.layout.specific_enhancer_effect3d_launch_list_item, null);
                holder = new Effect3DViewHolder();

                holder.iconImage = (ImageView) convertView
                        .findViewById(R.id.iconImage);
                holder.iconImage.setBackground(null);
                holder.iconFront = (MultiplyView) convertView.findViewById(R.id.iconFront);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.textSelected = (TextView) convertView.findViewById(R.id.textSelected);
                holder.focusedOverlay = (ImageView) convertView.findViewById(R.id.focused_overlay);
                if (PEUtils.isInAllCapsLocale(getBaseContext())) {
                    holder.text.setAllCaps(true);
                    holder.textSelected.setAllCaps(true);
                }
                holder.iconFront.setMultiplyResId(R.drawable.multiply_3d_frame);
                holder.iconFront.setShadowResId(R.drawable.shadow_3d_frame);
                holder.iconFront.setHighlightTextView(holder.text, holder.textSelected);

                int orientation = getResources().getConfiguration().orientation;
                View iconBg = convertView.findViewById(R.id.galleryFrame);
                // The gallery frame is hidden in either orientation.
                if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
                    iconBg.setVisibility(View.INVISIBLE);
                } else {
                    iconBg.setVisibility(View.INVISIBLE);
                }

                holder.text.setTextColor(mAdapterTextColorStateList);
                holder.focusedOverlay.getBackground().setColorFilter(
                        new PorterDuffColorFilter(getResources().getColor(PEConst.ID_OVERLAY_COLOR), PorterDuff.Mode.SRC_ATOP));
            }

            // In-range positions get their label, cached icon and a focus listener that shows the
            // overlay only while focused; out-of-range positions hide the front icon.
            if (mFourSeasonsGalleries != null && (position >= 0 && position < mFourSeasonsGalleries.length)) {
                holder.text.setText(getResources().getString(mFourSeasonsGalleries[position]));
                holder.textSelected.setText(getResources().getString(mFourSeasonsGalleries[position]));
                int iconRes = Effect3DConstant.FOURSEASON_LUNCH_ICON_RES[position];
                Bitmap bitmap;
                if (mIconBitmap[position] != null) {
                    bitmap = mIconBitmap[position];
                } else {
                    bitmap = BitmapFactory.decodeResource(
                            getResources(), iconRes);
                    mIconBitmap[position] = bitmap;
                }
                holder.iconImage.setImageBitmap(bitmap);
                holder.id = position;
                convertView.setTag(holder);

                convertView.setFocusable(true);
                convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        ((Effect3DViewHolder)(view.getTag())).focusedOverlay.setVisibility(hasFocus?View.VISIBLE:View.INVISIBLE);
                    }
                });
            } else {
                holder.iconFront.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    ////////////////////// Interface //////////////////////
    // BackGround Operation
    class HandleCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 3: {
                Log.d(LOG_TAG, "background handler start");

                int mainImageOriWidth = DualLensController.getInstance(mDualLenControllerKey).getOriginalMainImageWidth();
                int mainImageOriHeight = DualLensController.getInstance(mDualLenControllerKey).getOriginalMainImageHeight();

                Log.d(LOG_TAG, "background handler: getFillDepthMap start");
                // Defaults for the depth size when a cached map exists; otherwise the controller
                // supplies the size and a freshly computed map.
                int depthImageWidth = 856;
                int depthImageHeight = 480;

                byte[] aryDepth = DualLensController.getInstance(mDualLenControllerKey).getDualLensFillDepthMapInternal();
                if(aryDepth==null||aryDepth.length==0){
                    Log.d(LOG_TAG, "get cache depth fail");
                    depthImageWidth = DualLensController.getInstance(mDualLenControllerKey).getDepthImageWidth();
                    depthImageHeight = DualLensController.getInstance(mDualLenControllerKey).getDepthImageHeight();
                    aryDepth = DualLensController.getInstance(mDualLenControllerKey).getFillDepthMap(depthImageWidth, depthImageHeight);

                }

                Log.d(LOG_TAG, "background handler: getFillDepthMap end");

                if (aryDepth != null && aryDepth.length!=0) {

                    Log.d(LOG_TAG, "background handler:  getPrefineImage start");
                    // One slot for each ImagePredefine value, filled in a single batch by the
                    // image manager.
                    Bitmap[] assest = new Bitmap[ImagePredefine.values().length];
                    Effect3DImageManager ImageManager = Effect3DImageManager.getInstance();
                    ImageManager.setContext(getApplicationContext());
                    ImageManager.getImageBmpBatch(assest);
                    Log.d(LOG_TAG, "background handler:  getPrefineImage end");
                    if(assest==null){
                        Log.e(LOG_TAG, "background handler ImageManager fail");
                    }
                    // For a portrait source whose buffer holds two bytes per sample (856*480*2 =
                    // 821760 bytes for the defaults), the depth map is rotated and passed to
                    // createParam with width and height swapped.
                    boolean bIsPortrait = mIimageOriHeight > mImageOriWidth;
                    Log.d(LOG_TAG, "bIsPortrait = "+bIsPortrait+" mIimageOriHeight ="+mIimageOriHeight+" mImageOriWidth = "+mImageOriWidth);
                    if(bIsPortrait) {
                        if(aryDepth != null && aryDepth.length == depthImageWidth*depthImageHeight*2) {
                            aryDepth = ImageUtil.depthRotate(aryDepth, depthImageWidth, depthImageHeight);
                        } else {

                            Log.d(LOG_TAG, "aryDepth length is not match width*height*2");
                        }
                        // The parameter object is built only once; a later message 3 leaves the
                        // existing one in place but still asks the main thread to build the view.
                        if(mEffectParamInfo == null) {
                            mEffectParamInfo =
                                    Effect3DviewCreator.createParam(aryDepth, depthImageHeight,
                                            depthImageWidth, mBitmap,
                                            mainImageOriWidth, mainImageOriHeight, assest, mImageOriWidth, mIimageOriHeight);
                        } else {
                            Log.e(LOG_TAG, "background handler fail. mEffectParamInfo exists.");
                        }
                    } else {
                        if(mEffectParamInfo == null){
                        mEffectParamInfo =
                                Effect3DviewCreator.createParam(aryDepth, depthImageWidth,depthImageHeight, mBitmap,
                                        mainImageOriWidth, mainImageOriHeight, assest, mImageOriWidth, mIimageOriHeight);
                        }else{
                            Log.e(LOG_TAG, "background handler fail. mEffectParamInfo exists.");
                        }
                    }

                    mHandle.sendEmptyMessage(0);
                } else {
                    Log.e(LOG_TAG, "getFillDepthMap fail");
                    // No depth map from either source: message 7 returns result code 2 and
                    // finishes.
                    mHandle.sendEmptyMessage(7);
                }
            }
                break;
            default:
                Log.d(LOG_TAG, "unknow message id");
                break;
            }
            return true;
        }
    }

    /**
     * Receives the geotag lookup result. Element 3 is kept as the location text, and a null array
     * marks the location as missing so the toggle shows a toast instead.
     */
    private ExifControlManager.IExifControlManagerCallback m_ExifCallback = new ExifControlManager.IExifControlManagerCallback() {
        @Override
        public void OnGeoTagConvertFinished(String[] arrResult) {
            Log.d(LOG_TAG, "arrString = " + arrResult);
            if (arrResult != null) {
                mIsLocationInfoExist = true;
                mLocationInfo = arrResult[3];
                Log.d(LOG_TAG, "Get GPS_ADDRESS_LOCALITY_ADMIN_AREA " + mLocationInfo);
            } else {
                Log.d(LOG_TAG, "No GPS Info ");
                mIsLocationInfoExist = false;
            }
        }
    };


    /**
     * Renderer callbacks may arrive off the main thread, so both only post to mHandle: first frame
     * as message 5, save success as message 1 with the type, and failure as message 8.
     */
    Effect3DRenderCallback m_Effect3DBaseRenderCallback = new Effect3DRenderCallback() {
        @Override
        public void OnFirstFrameDrawn() {
            Log.d(LOG_TAG, "OnFirstFrameDrawn ");
            mHandle.sendEmptyMessageDelayed(5,20);
        }

        @Override
        public void OnFileSaveFinished(boolean success, String filename, int type) {
            Log.d(LOG_TAG,"OnFileSaveFinished, bSuccess = " + success
                    + " savedPath =" + filename);
            if(success){
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = type;
                msg.obj = filename;
                mHandle.sendMessage(msg);
            }else{
                mHandle.sendEmptyMessage(8);
            }
        }

    };

    /**
     * Positions 0 to 3 map directly to particle indices; the selection and the label change only
     * when setParticle succeeds. Clicks before the surface view exists are ignored.
     */
    private EnhancerAdapterView.OnItemClickListener mGalleryOnClickListener =
            new EnhancerAdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view,
                int position, long id) {
            boolean bSuccess = false;

            if(mSurfacerView==null){
                Log.d(LOG_TAG, "GalleryOnClickListener fail. SurfacerView is null");
                return;
            }

            switch (position) {
            case 0:
                Log.d(LOG_TAG, "GalleryOnClickListener: SPRING_SAKURA");
                bSuccess = mSurfacerView.setParticle(0);
                break;
            case 1:
                Log.d(LOG_TAG,"GalleryOnClickListener: SUMMER_DANDELION");
                bSuccess = mSurfacerView.setParticle(1);
                break;
            case 2:
                Log.d(LOG_TAG,"GalleryOnClickListener: AUTUMN_FALLENLEAVES");
                bSuccess = mSurfacerView.setParticle(2);
                break;
            case 3:
                Log.d(LOG_TAG,"GalleryOnClickListener: WINTER_SNOW");
                bSuccess = mSurfacerView.setParticle(3);
                break;
            default:
                break;
            }

            if (bSuccess) {
                Log.d(LOG_TAG, "GalleryOnClickListener: setParticle success");
                mCurrentSeason = position;
                if (mActionItemSave != null) {
                    mActionItemSave.setSecondaryText(getResources().getString(mFourSeasonsGalleries[mCurrentSeason]));
                }
            }
        }
    };

    /**
     * Tapping the 3D view toggles the system UI and marks the change as ours, unless one tap has
     * to be swallowed after an outside change in landscape.
     */
    View.OnClickListener mSurfaceViewListener = new View.OnClickListener() {

        @Override
        public void onClick(android.view.View view) {
            Log.d(LOG_TAG, "SurfaceViewListener.onClick");
            if (mSystemUiIgnoreClick) {
                mSystemUiIgnoreClick = false;
                Log.w(LOG_TAG, "onClick Ignore");
            } else {
                mSystemUiToggling = true;
                mSystemUiController.toggle();
            }
        }
    };

    /**
     * Only the init callback is used; the image and curve callbacks have no body.
     */
    private IDualLensCallback mDualLensCallback = new IDualLensCallback() {
        @Override
        public void onDualLensInited(String dualLensControllerKey, boolean bSuccess, int hash) {
            Log.d(LOG_TAG, "onDualLensInited");
            // Replies carrying another hash are not for this activity and are dropped.
            if (hash == getHashCode()) {
                Log.d(LOG_TAG, "onGetImageCompleted: " + bSuccess);
                Message msg = mHandle.obtainMessage();
                msg.what = 6;
                msg.arg1 = bSuccess ? 1 : 0;
                mHandle.sendMessage(msg);
            }
        }

        @Override
        public void onGetImageCompleted(String dualLensControllerKey, boolean bSuccess, Bitmap bitmap, int hash) {
        }

        @Override
        public void onGetCurveTypeCompleted(String dualLensControllerKey, int hash, int curveType) {
        }

    };

    /**
     * Turns a finished media scan into a result intent. mImageType 0 gives "image" and 1 gives
     * "video"; any other value leaves SaveType null. A null URI is stored as null, and the intent
     * is posted as message 2 for the main thread.
     */
    private MediaScannerConnection.OnScanCompletedListener mOnScanCompletedListener =
            new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.d(LOG_TAG, "onScanCompleted " + path + ", " + mImageType);

            String saveType = null;
            if (mImageType == 0) {
                saveType = "image";
            } else if (mImageType == 1) {
                saveType = "video";
            } else {
                Log.e(LOG_TAG, "Unknown image type");
            }

            Bundle extras = new Bundle();
            extras.putString("SaveType", saveType);
            extras.putString("FilePath", path);
            extras.putString("UriString", uri != null ? uri.toString() : null);

            Intent intent = new Intent();
            intent.putExtras(extras);

            Message msg = mHandle.obtainMessage();
            msg.what = 2;
            msg.obj = intent;

            mHandle.sendMessage(msg);
        }
    };

    /**
     * Encodes the current effect to MP4 off the main thread and reports through mHandle like the
     * still-image path: message 1 with the type on success, message 8 on failure.
     */
    class VideoSaveFileTask extends AsyncTask<Object, Void, Boolean> {
        String mFilePath;
        int mImageType;
        Bitmap[] mDateTimeBmp = null;
        Bitmap mLocationBmp = null;
        int mParticle;

        /**
         * Overwrites the shared parameter's assets with the given array before the task runs, so
         * the encoder renders the same season assets as the live view.
         */
        public VideoSaveFileTask(FourSeasonsActivity context, int imageType,Bitmap[] mAssest,Bitmap[] dateTimeBmp,Bitmap locationBmp,int particle, String filePath) {
            super();
            mFilePath = filePath;
            Log.d(LOG_TAG, "mFilePath = "+mFilePath);
            mImageType = imageType;
            mParticle = particle;
            context.mEffectParamInfo.mAssest = mAssest;
            mDateTimeBmp=dateTimeBmp;
            mLocationBmp=locationBmp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            boolean bSuccess = true;
            Log.d(LOG_TAG, "doInBackground, mImageType = " + mImageType + " mFilePath = " + mFilePath);

            MatrixMediaOutput mMatrixMediaOutput =
                    new MatrixMediaOutput(FourSeasonsActivity.this,mEffectParamInfo, mFilePath);

            // Output is 720x1280 when the source is taller than wide, and 1280x720 otherwise,
            // square sources included.
            boolean bIsPortrait = mIimageOriHeight > mImageOriWidth;
            if(bIsPortrait) {
                mMatrixMediaOutput.setResolution(720, 1280);
            } else {
                mMatrixMediaOutput.setResolution(1280, 720);
            }
            mMatrixMediaOutput.setRenderMode(0);
            Log.d(LOG_TAG, "mParticle = "+mParticle);
            mMatrixMediaOutput.setCurrentSeason(mParticle);
            // Uses the same text slots as the live view: 0 to 2 for the date parts and 3 for the
            // location.
            if(mDateTimeBmp!=null){
                mMatrixMediaOutput.setTextBitmap(0, mDateTimeBmp[0]);
                mMatrixMediaOutput.setTextBitmap(1, mDateTimeBmp[1]);
                mMatrixMediaOutput.setTextBitmap(2, mDateTimeBmp[2]);
            }else{
                Log.d(LOG_TAG, "Video saved no date time info!!");
            }
            if(mLocationBmp!=null){
                mMatrixMediaOutput.setTextBitmap(3, mLocationBmp);
            } else {
                Log.d(LOG_TAG, "Video saved no GPS info!!");
            }
            // Any exception from init or start marks the save as failed; it is not thrown further.
            try {
                mMatrixMediaOutput.init();
                mMatrixMediaOutput.start();
            } catch (IOException e1) {
                e1.printStackTrace();
                bSuccess = false;
            } catch (Exception e) {
                e.printStackTrace();
                bSuccess = false;
            }
            return bSuccess;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            super.onPostExecute(bSuccess);
            if(bSuccess){
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = mImageType;
                msg.obj = mFilePath;
                mHandle.sendMessage(msg);
            } else {
                mHandle.sendEmptyMessage(8);
            }
        }
    }

}
