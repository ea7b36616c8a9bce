/*
 * Runs an interactive refocus editor for one photo. The source path comes from the intent extras
 * or is resolved from its URI. Lens data loads in the background. Tapping the picture asks for a
 * new bokeh image focused at that point, and a seek bar picks the bokeh curve level. Worker
 * callbacks from DualLensController and RefocusController reach the UI thread only through
 * RefocusHandler, which wraps each result in a Runnable message. Saving runs saveImage, stamps and
 * media-scans the result, copies the source's metadata, broadcasts a finish intent carrying the
 * output path and share options, and then closes the activity.
 */
package com.htc.photoenhancer.refocus;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.app.ProgressDialog;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.quicktips.PopupBubbleWindow;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.settings.provider.HtcWrapSettings;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.BaseActivity;
import com.htc.photoenhancer.ImageBufferController;
import com.htc.photoenhancer.PEConst;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.dualLens.IDualLensCallback;
import com.htc.photoenhancer.refocus.control.IRefocusCallback;
import com.htc.photoenhancer.refocus.control.RefocusController;
import com.htc.photoenhancer.utility.EnviromentFlagUtils;
import com.htc.photoenhancer.utility.ImageDataUtils;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.widget.EnhancerSeekBar;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.WebShareAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Implements the gesture listener only so that onDown can drive refocusing; the other gesture
 * callbacks return false or do nothing.
 */
public class RefocusActivity extends BaseActivity implements GestureDetector.OnGestureListener {

    private static final  String TAG = "RefocusActivity";

    /**
     * Message codes tag the Runnables sent to RefocusHandler. Dispatch runs msg.obj whatever the
     * code, so the codes matter only for removeMessages, which drops stale touch and curve
     * requests.
     */
    private static final int MSG_UPDATE_VIEW = 0;
    private static final int MSG_TOUCH_DOWN = 1;
    private static final int MSG_SAVE_COMPLETED = 2;
    private static final int MSG_SCAN_COMPLETED = 3;
    private static final int MSG_INIT_REFOCUS = 4;
    private static final int MSG_HIDE_SYSTEM_UI = 5;
    private static final int MSG_GET_IMAGE_COMPLETED = 6;
    private static final int MSG_DUALLEN_INIT_FAILED = 7;
    private static final int MSG_ON_ADJUST_CURVE = 8;
    private static final int MSG_GET_CURVE_TYPE_COMPLETED = 9;

    /**
     * Passed unchanged to RefocusController.setRefocusType when the refocus engine is initialised.
     */
    private static final int EFFECT_REFOCUS = 21;
    /**
     * Upper bound of the bokeh curve levels, which run from 1 to this value; the seek bar maps its
     * 0..1 progress onto that range.
     */
    private static final int MAX_BOKEH_CURVE_LEVEL = 10;

    private Uri mSrcUri;
    private String mSavePath;
    private String mSrcFilePath;

    private BIRecorder mBIRecorder;

    /**
     * mPreviewBitmap holds the engine's output at preview size. mDisplayBitmap is a copy of it
     * scaled to mImageViewWidth x mImageViewHeight and is what the ImageView shows.
     */
    private Bitmap mPreviewBitmap;
    private Bitmap mDisplayBitmap;

    private ImageView mImageView;
    private HtcImageButton mImageButtonShowSystemUi;
    private ImageView mFocusIndicator;
    private AnimationDrawable mFocusAnimationDrawable;
    private GestureDetector mGestureDetector;

    private Toast mToast;
    private HtcProgressDialog mHtcProgressDialog;

    /**
     * New random key made for each activity instance, so this screen gets its own
     * RefocusController instance.
     */
    private String mRefocusControllerKey;
    private RefocusHandler mRefocusHandler = null;
    /**
     * Taken from the intent when the caller already has a DualLensController. Otherwise
     * initRefocus fills it with a random key.
     */
    private String mDualLenControllerKey;

    private SystemUiController mSystemUiController;
    /**
     * Records whether the system UI was hidden when the progress dialog opened, so
     * hideProgressingDialog can hide it again afterwards.
     */
    private boolean mHideSystemUiAfterDialog = false;
    private ToolBoxLayout mToolBoxLayout;
    private ToolBox mToolBox;
    private ImageView mShareIcon;
    private ImageView mHideSystemUiIcon;

    private ActionBarContainer mActionContainer = null;
    /**
     * Last known screen orientation. It is set in onCreate and onConfigurationChanged and read by
     * the layout and seek bar animation code.
     */
    private int orientation = 0;

    private View mWholeBarLayout;// seekbar and directional indicator
    private EnhancerSeekBar mSeekBar = null;
    private QuickTipPopup mCurveTip = null;

    /**
     * Size of the first bitmap returned by DualLensController; stays -1 until
     * OnGetImageCompletedRunnable runs. These values are also passed to every saveImage call.
     */
    private int mImageOriWidth = -1;
    private int mImageOriHeight = -1;
    /**
     * Preview size requested from RefocusController.init; keeps these defaults until
     * OnGetImageCompletedRunnable replaces them with the fitted size.
     */
    private int mImagePreviewWidth = 1920;
    private int mImagePreviewHeight = 1080;

    /**
     * On-screen size that the preview is scaled to, and the coordinate space that tap positions
     * are passed in to setFoucs.
     */
    private int mImageViewWidth = 1920;
    private int mImageViewHeight = 1080;

    /**
     * False until the first bokeh image arrives. That first image closes the loading dialog, and a
     * null image before that point ends the activity instead of only showing a toast.
     */
    private boolean mGotFirstRefocus = false;
    /**
     * Total of all focus animation frame durations. Added up once in initView, it sets how long
     * the focus ring stays visible after a tap.
     */
    private long mHideFocusDelayMillis = 0L;

    /**
     * -1 means a plain save. 0 and 1 come from the share choices, and 0 also adds focus point and
     * curve data to the finish broadcast.
     */
    private int mShareMode = -1;

    private HtcAlertDialog mSharedialog = null;

    /**
     * Exits early on devices where shouldHide3DEffectIcon is true. Otherwise it sets up a
     * full-screen overlay window, reads the source path, builds the views, and starts the
     * asynchronous lens initialisation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records a usage event tagged "ufocus" when a recorder instance is available.
        mBIRecorder = BIRecorder.getInstance();
        if (null != mBIRecorder) {
            mBIRecorder.add("ufocus");
            mBIRecorder.writeLog(this);
        }

        if (EnviromentFlagUtils.shouldHide3DEffectIcon()) {
            Log.e(TAG, "Not support 3D effects");
            finish();
        } else {
            // Enable window feature before setContentView
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Every system UI visibility change is mirrored onto the action bar, the seek bar and
            // the toolbox through showHideControls.
            mSystemUiController = new SystemUiController(this.getWindow().getDecorView());
            mSystemUiController.setOnVisibilityChangeListener(new SystemUiController.OnVisibilityChangeListener() {
                @Override
                public void onVisibilityChange(boolean show) {
                    showHideControls(show);
                }
            });

            setContentView(R.layout.specific_enhancer_refocus);

            Intent intent = getIntent();
            if (null != intent) {
                mSrcUri = intent.getData();
                Log.d(TAG, "onCreate: mSrcUri = " + mSrcUri);
                // An explicit "FilePath" extra takes priority. The "DualLenControllerKey" extra
                // lets this screen reuse an existing DualLensController instance.
                if (null != intent.getExtras()) {
                    mSrcFilePath = intent.getExtras().getString("FilePath");
                    mDualLenControllerKey = intent.getExtras().getString("DualLenControllerKey");
                    Log.d(TAG, "onCreate: srcFilePath = " + mSrcFilePath);
                }
                // Resolves the path from the data URI only when no path was supplied in the
                // extras.
                if (null == mSrcFilePath && null != mSrcUri) {
                    mSrcFilePath = ImageBufferController.getFilePath(mSrcUri, this);
                    Log.d(TAG, "onCreate: mSrcFilePath = " + mSrcFilePath);
                }
                if (!PEUtils.checkFileExists(mSrcFilePath)) {
                    Toast.makeText(this, R.string.warning_image_file_not_exist, Toast.LENGTH_SHORT).show();
                    // Original image is not exists. Exit.
                    finish();
                }
            } else {
                Log.e(TAG, "onCreate: getIntent fail. Intent is null");
            }
            // Order matters here. initListener uses views found by initView, and relayoutSeekBar
            // needs both the seek bar and the toolbox to exist, so it runs after initCurveSeekbar
            // and initToolbox.
            initActionBar();
            initView();
            initListener();
            initCurveSeekbar();
            initToolbox();
            orientation=getResources().getConfiguration().orientation;
            relayoutSeekBar();

            // Runs last because it opens the progress dialog, which reads the state of the system
            // UI controller created above.
            if (!initRefocus()) {
                Log.w(TAG, "onCreate: initRefocus fail. finish");
                finish();
            }
        }
    }

    /**
     * Wraps the curve bar view in an EnhancerSeekBar. Ending a drag dismisses the curve quick tip
     * for good, and each user-driven progress change is turned into a curve level and sent to the
     * handler.
     */
    private void initCurveSeekbar() {
        mWholeBarLayout = findViewById(R.id.curve_baselayout);
        mSeekBar = new EnhancerSeekBar(findViewById(R.id.curve_rotate_bar));
        mSeekBar.setAppearance(R.drawable.effects_progress_05);
        mSeekBar.relayout(mSeekBar.getLayoutParams(),false);

        if (mSeekBar != null) {
            mSeekBar.addEventListener(new EnhancerSeekBar.SeekBarEventListener() {
                @Override
    	        public void onValueChanged(TrackEvent ev, int value, boolean fromUser, EnhancerSeekBar seekBar) {
    	            // TRACK_END fires when the user lets go. If the tip is still showing, it is
    	            // closed and its flag is cleared in system settings so it is not offered
    	            // again.
    	            if(ev == EnhancerSeekBar.SeekBarEventListener.TrackEvent.TRACK_END){
                        if (mCurveTip != null && mCurveTip.isShowing()) {
                            RefocusActivity.this.dismissQuickTips();
                            RefocusActivity.this.dismissQuicktipsInSystemSetting("com.htc.photoenhancer.UFocusCurveQuickTips");
                        }
                    } else if (ev == EnhancerSeekBar.SeekBarEventListener.TrackEvent.TRACKING){
    	                Log.d(TAG, "onProgressChanged, progress: " + value + ", fromUser: " + fromUser);
                        // Progress changes made in code, such as those from
                        // OnGetCurveTypeCompletedRunnable, are ignored so that they do not feed
                        // back into the engine.
                        if (fromUser) {
    	                    int curveType = seekBarProgressToBokehCurveType(mSeekBar.getProgressPercentage());
    	                    Log.d(TAG, "onProgressChanged,curveType = "  + curveType);
    	                    if (validateBokehCurveType(curveType)) {
    	                        // onAdjustCurve drops any pending curve message first, so fast
    	                        // drags send only the newest level.
    	                        mRefocusHandler.onAdjustCurve(curveType);
    	                    }
                        }
    	            }
    	        }
    		});
        }
    }

    /**
     * Maps 0..1 progress to level 1..MAX_BOKEH_CURVE_LEVEL. For example, 0.0 gives 1, 0.5 gives
     * round(4.5)+1 = 6, and 1.0 gives 10.
     */
    private static int seekBarProgressToBokehCurveType(float progress) {
        int curveType = Math.round(progress * (MAX_BOKEH_CURVE_LEVEL - 1)) + 1;
        return curveType;
    }

    /**
     * Inverse of the mapping above. Level 6 gives 5/9 ≈ 0.556, and converting 0.556 back gives
     * round(5.0)+1 = 6, so the round trip is stable.
     */
    private static float bokehCurveTypeToSeekBarProgress(int curveType) {
        return ((float) (curveType - 1) / (float) (MAX_BOKEH_CURVE_LEVEL - 1));
    }

    /**
     * Accepts only 1..MAX_BOKEH_CURVE_LEVEL. Any other value is ignored before it reaches the
     * engine.
     */
    private static boolean validateBokehCurveType(int curveType) {
        return curveType > 0 && curveType <= MAX_BOKEH_CURVE_LEVEL;
    }

    /**
     * Rebuilds the layout params of the curve bar, its container and its up/down icons for the
     * current orientation. In portrait the bar runs across the bottom; in landscape it runs down
     * the right edge with the margins swapped.
     */
    public void relayoutSeekBar() {

        if (mWholeBarLayout != null) {
            int toolboxH = getResources().getDimensionPixelOffset(R.dimen.enhancer_toolbox_indicator_height);
            int wholeBarMarginBottom = getResources().getDimensionPixelOffset(R.dimen.margin_l);
            RelativeLayout.LayoutParams wholeLP = (RelativeLayout.LayoutParams) mWholeBarLayout.getLayoutParams();
            // In portrait the container sits above the toolbox indicator. In landscape it spans
            // the full height and only clears the toolbox content height.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                wholeLP.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                wholeLP.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                wholeLP.bottomMargin = toolboxH + wholeBarMarginBottom;
                wholeLP.rightMargin = 0;
            } else {
                wholeLP.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                wholeLP.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                wholeLP.rightMargin = 0;
                wholeLP.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.enhancer_toolbox_content_height);
            }
            mWholeBarLayout.setLayoutParams(wholeLP);
        }

        RelativeLayout.LayoutParams barLP;

        // The same dimension values fill swapped roles: the portrait bottom margin becomes the
        // landscape right margin, and the left/right margin becomes top/bottom.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            barLP = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
                            R.dimen.enhancer_seekbar_main_size));
            barLP.bottomMargin = getResources().getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_one_margin_bottom);
            barLP.topMargin = 0;
            barLP.leftMargin = barLP.rightMargin = getResources()
                    .getDimensionPixelSize(R.dimen.enhancer_seekbar_one_margin_leftright);
            barLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            barLP = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(
                    R.dimen.enhancer_seekbar_main_size), RelativeLayout.LayoutParams.MATCH_PARENT);
            barLP.rightMargin = getResources().getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_one_margin_bottom);
            barLP.leftMargin = 0;
            barLP.bottomMargin = barLP.topMargin = getResources().getDimensionPixelSize(
                    R.dimen.enhancer_seekbar_one_margin_leftright);
            barLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        mSeekBar.relayout(barLP,orientation == Configuration.ORIENTATION_PORTRAIT);

        RelativeLayout.LayoutParams zoomParam;

        // The icon row is placed above the bar in portrait and to its left in landscape, so it
        // always sits on the image side of the bar.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            zoomParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            zoomParam.addRule(RelativeLayout.ABOVE, R.id.curve_rotate_bar);
            zoomParam.leftMargin = zoomParam.rightMargin = getResources()
                    .getDimensionPixelOffset(R.dimen.margin_s);
            zoomParam.bottomMargin = getResources().getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_zoom_icons_margin_bottom);
        } else {
            zoomParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            zoomParam.addRule(RelativeLayout.LEFT_OF, R.id.curve_rotate_bar);
            zoomParam.topMargin = zoomParam.bottomMargin = getResources()
                    .getDimensionPixelOffset(R.dimen.margin_s);
            zoomParam.rightMargin = getResources().getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_zoom_icons_margin_bottom);
        }

        View updownLayout = findViewById(R.id.beauty_updown_layout);
        if (null != updownLayout) {
            updownLayout.setLayoutParams(zoomParam);
        }

        RelativeLayout.LayoutParams downLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The "down" icon goes to the left end of the bar in portrait and to the bottom in
        // landscape; the "up" icon takes the opposite end.
        downLP.addRule(orientation == Configuration.ORIENTATION_PORTRAIT ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_BOTTOM);
        ImageView downView = (ImageView) findViewById(R.id.ufocus_curve_down);
        if (null != downView) {
            downView.setLayoutParams(downLP);
        }

        RelativeLayout.LayoutParams upLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        upLP.addRule(orientation == Configuration.ORIENTATION_PORTRAIT ? RelativeLayout
                .ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_TOP);
        ImageView upView = (ImageView) findViewById(R.id.ufocus_curve_up);
        if (null != upView) {
            upView.setLayoutParams(upLP);
        }
        // A visible tip is closed and reopened so that it anchors to the bar's new position.
        if (mCurveTip != null && mCurveTip.isShowing()) {
            dismissQuickTips();
            showCurveQuickTips();
        }
        // In portrait the bar's slide state is brought in line with the toolbox. In landscape the
        // bar is always moved back to zero translation.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(mSeekBarAnimationIn != mToolBox.isAnimationIn()){
                startAnimationSeekbar(mToolBox.isAnimationIn());
                Log.d(TAG, "port, toolbox in? " + mToolBox.isAnimationIn() + ", seekbar in? " + mSeekBarAnimationIn);
            }
        } else {
            if(mSeekBarAnimationIn){
                startAnimationSeekbar(false);
                Log.d(TAG, "land, toolbox in? " + mToolBox.isAnimationIn() + ", seekbar in? " + mSeekBarAnimationIn);
            }
        }
    }


    /**
     * Shows the curve tip only while its system-setting flag is still set. The popup is created
     * once and reused, and it is anchored to the curve bar with an expand direction chosen by the
     * current orientation.
     */
    public void showCurveQuickTips() {
        Log.v(TAG,"showCurveQuickTips");
        ContentResolver resolver = getContentResolver();
        Resources resource = getResources();
        boolean show = HtcWrapSettings.System.getQuickTipFlag(resolver,
                "com.htc.photoenhancer.UFocusCurveQuickTips");
        if (show) {
            if (mCurveTip == null) {
                mCurveTip = new QuickTipPopup(this);
                mCurveTip.setText(resource.getString(R.string.quick_tips_text_ufocus_adjust_curve));
            }
            // set dismiss Listener here
            mCurveTip.setOnUserDismissListener(new PopupBubbleWindow.OnUserDismissListener() {

                @Override
                public void onDismiss() {
                    RefocusActivity.this.dismissQuicktipsInSystemSetting("com.htc.photoenhancer.UFocusCurveQuickTips");
                }

            });
            int orientation = resource.getConfiguration().orientation;
            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                mCurveTip.setExpandDirection(1);
            } else {
                mCurveTip.setExpandDirection(3);
            }
            View anchor = findViewById(R.id.curve_rotate_bar);
            mCurveTip.showAsDropDown(anchor);
        }
    }

    /**
     * Closes the popup only. Unlike dismissQuicktipsInSystemSetting, it leaves the settings flag
     * unchanged, so the tip can appear again.
     */
    private void dismissQuickTips() {
        if (mCurveTip != null && mCurveTip.isShowing()) {
            mCurveTip.dismiss();
        }
    }

    private void dismissQuicktipsInSystemSetting(String component) {
        HtcWrapSettings.System.disableQuickTipFlag(getContentResolver(), component);
    }

    /**
     * Fits the original image aspect ratio into the real screen size, filling the width first.
     * Example: a 4000x3000 image on a 1080x1920 screen gives height 3000*1080/4000 = 810, which
     * fits, so the result is 1080x810.
     */
    private void calculateImageViewSize() {
        Point p = PEUtils.getRealScreenSize(this);
        int screenWidth = p.x;
        int screenHeight = p.y;

        // If the height at full width overflows the screen, the height is fixed instead. Example:
        // the same image on 1920x1080 gives 1440 > 1080, so the result is 4000*1080/3000 = 1440
        // wide by 1080 high. Integer division truncates.
        mImageViewHeight = mImageOriHeight * screenWidth / mImageOriWidth;
        if (mImageViewHeight <= screenHeight) {
            mImageViewWidth = screenWidth;
        } else {
            mImageViewWidth = mImageOriWidth * screenHeight / mImageOriHeight;
            mImageViewHeight = screenHeight;
        }

        Log.d(TAG, String.format("calculateImageViewSize: mImageViewWidth = %d, mImageViewHeight = %d", mImageViewWidth, mImageViewHeight));
    }

    /**
     * Creates the handler and registers both controller callbacks before any work starts, so no
     * result can arrive unobserved. Returns true only when the source file exists and asyncInit
     * has been started.
     */
    private boolean initRefocus() {
        boolean ret = false;
        Log.d(TAG, "initRefocus: start");

        mRefocusHandler = new RefocusHandler();

        // Without a key passed in, a fresh one gives this screen its own DualLensController
        // instance.
        if (null == mDualLenControllerKey) {
            mDualLenControllerKey = UUID.randomUUID().toString();
            Log.d(TAG, "initRefocus: mDualLenControllerKey = " + mDualLenControllerKey);
        }
        // Registration happens even when the path check below fails, which is why deinitRefocus
        // unregisters whenever a key is set.
        DualLensController.getInstance(mDualLenControllerKey).regDualLensCallback(mDualLensCallback);
        mRefocusControllerKey = UUID.randomUUID().toString();
        RefocusController.getInstance(mRefocusControllerKey).regGenerateImageCallback(mGenerateImageCallback);

        if (null == mSrcFilePath) {
            Log.e(TAG, "initRefocus fail. srcFilePath is null");
        } else {
            File imageFile = new File(mSrcFilePath);
            if (!imageFile.exists()) {
                // Original image is not exists. Exit.
                Log.e(TAG, "initRefocus fail. imageFile does not exist. " + mSrcFilePath);
            } else {
                // The dialog stays up until the first bokeh image arrives, or until a failure ends
                // the activity.
                showProgressingDialog(getResources().getString(R.string.enhancer_comm_st_processing));

                // Init DualLensController
                Log.d(TAG, "initRefocus: DualLensController init");
                // The activity's hash code travels with the request, so callbacks for other
                // callers sharing the same controller can be filtered out.
                DualLensController.getInstance(mDualLenControllerKey).asyncInit(this, mSrcFilePath, getHashCode());
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Unregisters the callbacks first, so no new messages are queued once the handler's queue has
     * been cleared. The heavy teardown is handed to deinitInBackground.
     */
    private void deinitRefocus() {
        Log.d(TAG, "deinitRefocus: start");

        if (null != mDualLenControllerKey) {
            DualLensController.getInstance(mDualLenControllerKey).unregDualLensCallback(mDualLensCallback);
        }
        if (null != mRefocusControllerKey) {
            RefocusController.getInstance(mRefocusControllerKey).unregGenerateImageCallback(mGenerateImageCallback);
        }

        if (null != mRefocusHandler) {
            // A null token removes every pending message and posted Runnable, including the
            // delayed hiding of the focus indicator.
            mRefocusHandler.removeCallbacksAndMessages(null);
        }

        // Deinit in a background thread
        if (null != mRefocusControllerKey && null != mDualLenControllerKey) {
            RefocusController.getInstance(mRefocusControllerKey).deinitInBackground(mDualLenControllerKey);
        }

        Log.d(TAG, "deinitRefocus: end");
    }

    /**
     * Bitmaps are recycled first. Any handler message that runs after this is skipped by the
     * isFinishing check in handleMessage.
     */
    @Override
    protected void onDestroy() {
        recycleBitmap();

        deinitRefocus();        // Use async method

        hideToast();
        hideProgressingDialog();
        super.onDestroy();
    }

    /**
     * The isRecycled checks keep each bitmap from being recycled twice, and clearing the fields
     * stops later code from drawing them.
     */
    private void recycleBitmap() {
        if (null != mPreviewBitmap && !mPreviewBitmap.isRecycled()) {
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
        }

        if (null != mDisplayBitmap && !mDisplayBitmap.isRecycled()) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
    }

    /**
     * Finds the image, focus and full-screen button views and loads the focus animation. The
     * full-screen button starts GONE and only appears when showHideControls hides the controls.
     */
    private void initView() {
        mImageView = (ImageView) findViewById(R.id.refocus_frame);
        mImageButtonShowSystemUi = (HtcImageButton) findViewById(R.id.btn_show_ui);
        mImageButtonShowSystemUi.setImageResource(R.drawable.drawing_board_btn_fit_screen);
        mImageButtonShowSystemUi.setContentDescription(getResources().getString(R.string.photo_enhancer_content_description_full_screen_toggle));
        mImageButtonShowSystemUi.setVisibility(View.GONE);

        mFocusIndicator = (ImageView) findViewById(R.id.focus_indicator);
        mFocusAnimationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.enhancer_focus_animation);
        // Adds up every frame duration. For example, 10 frames of 50 ms give a 500 ms display time
        // for the focus ring.
        for (int i = 0; i < mFocusAnimationDrawable.getNumberOfFrames(); i++) {
            mHideFocusDelayMillis += mFocusAnimationDrawable.getDuration(i);
        }
        mFocusIndicator.setImageDrawable(mFocusAnimationDrawable);

        mGestureDetector = new GestureDetector(this, this);
    }

    /**
     * Touches on the image go to the GestureDetector, which calls onDown. The full-screen button
     * brings the system UI back.
     */
    private void initListener() {
        mImageView.setOnTouchListener(mImageViewOnTouchListener);
        mImageButtonShowSystemUi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSystemUiController.show();
            }
        });
    }

    /**
     * The action bar's back arrow behaves like the hardware back key.
     */
    View.OnClickListener actionBarBackUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener onBackActionBarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "[onClick] onBackActionBarClick");
            finish();
        }
    };

    /**
     * Builds a single-choice share list each time it is opened, unless a share dialog is already
     * showing. Picking a valid row records the share mode, closes the dialog and starts a save.
     * The rest of the flow runs through onSaveImageCompleted and the scan callbacks.
     */
    private void showShareDialog(){
        if ((mSharedialog != null) && (mSharedialog.isShowing())) {
            Log.d(TAG, "Share dialog is showing");
        } else {
            LayoutInflater inflater = LayoutInflater.from(getApplication());
            View viewBackGroundFilter = inflater.inflate(R.layout.common_enhancer_web_share_listview, null);

            HtcListView listView = (HtcListView) viewBackGroundFilter.findViewById(R.id.listview);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.enableAnimation(1, false);
            listView.setAdapter(new WebShareAdapter(RefocusActivity.this, PEConst.SHARED_OPTION_STRING_UFOCUS));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    int shareMode = -1;
                    // Row 1 maps to share mode 0 and row 2 to share mode 1.
                    if (1 == position) {
                        Log.d(TAG, "onItemClick: share via LINK");
                        shareMode = 0;
                    } else if (2 == position) {
                        shareMode = 1;
                    } else {
                       Log.d(TAG, "onItemClick: Unknown");
                       mShareMode = shareMode;
                       return;
                    }
                    mShareMode = shareMode;
                    mSharedialog.dismiss();
                    showProgressingDialog(getResources().getString(R.string.enhancer_comm_st_processing));
                    // The save uses fixed target dimensions plus the original image size recorded
                    // in OnGetImageCompletedRunnable.
                    RefocusController.getInstance(mRefocusControllerKey).saveImage(mSrcFilePath,
                    2688, 1520, mImageOriWidth, mImageOriHeight);
                }
            });

            HtcAlertDialog.Builder sharedBuilder = new HtcAlertDialog.Builder(this)
                    .setTitle(R.string.menu_share).setView(viewBackGroundFilter)
                    .setCancelable(true);
            mSharedialog = sharedBuilder.create();
            // Applies the activity's full-screen flag to the dialog window as well.
            PEUtils.setFullScreenFlag(mSharedialog);
            mSharedialog.show();
        }
    }

    /**
     * After rotation the seek bar is laid out again, the on-screen image size is recalculated for
     * the new screen size, and the preview is rescaled.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "orientation "+newConfig.orientation);
        orientation=newConfig.orientation;
        relayoutSeekBar();
        calculateImageViewSize();
        refreshImageView();
        if (mCurveTip != null && mCurveTip.isShowing()) {
            dismissQuickTips();
            showCurveQuickTips();
        }
    }

    /**
     * Shows or hides the action bar, curve bar and toolbox together, with the full-screen button
     * taking the opposite visibility. Hiding also closes a visible curve tip, but its settings
     * flag is left set.
     */
    private void showHideControls(boolean show) {
        Log.d(TAG, "[showHideControls] show: " + show);
        if (show) {
            // INVISIBLE rather than GONE, so the button keeps its place in the layout.
            mImageButtonShowSystemUi.setVisibility(View.INVISIBLE);
            mWholeBarLayout.setVisibility(View.VISIBLE);
            getActionBar().show();
            mToolBoxLayout.setVisibility(View.VISIBLE);
        } else {
            mImageButtonShowSystemUi.setVisibility(View.VISIBLE);
            mWholeBarLayout.setVisibility(View.INVISIBLE);
            getActionBar().hide();
            if (mCurveTip != null && mCurveTip.isShowing()) {
                dismissQuickTips();
            }
            mToolBoxLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Created on the UI thread in initRefocus, so every Runnable it runs can touch views. Each
     * public method wraps a result from a worker callback in a Runnable and sends it as msg.obj.
     */
    private class RefocusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Once finish() has been called, queued results are dropped so they do not touch views
            // or bitmaps being torn down.
            if (RefocusActivity.this.isFinishing()) {
                // Skip messages once the activity is finishing
                return;
            }

            // Only messages that carry a Runnable do anything.
            if (null == msg || null == msg.obj) {
                return;
            }
            Runnable runnable = (Runnable) msg.obj;
            runnable.run();
        }

        /**
         * Shows a new bokeh image. The first one also closes the loading dialog and shows the "tap
         * to refocus" hint.
         */
        private class UpdateViewRunnable implements Runnable {

            private Bitmap mBitmap;

            public UpdateViewRunnable(Bitmap bitmap) {
                mBitmap = bitmap;
            }

            @Override
            public void run() {
                Log.d(TAG, "MSG_UPDATE_VIEW:");
                if (mBitmap != null) {
                    // The first successful image marks loading as finished.
                    if (!mGotFirstRefocus) {
                        mGotFirstRefocus = true;
                        Toast.makeText(RefocusActivity.this, getResources().getString(R.string.photo_enhancer_refocus_tap), Toast.LENGTH_LONG).show();
                        hideProgressingDialog();
                    }
                    updateImageView(mBitmap);
                } else {
                    Log.e(TAG, "aryByte is null");
                    // A failed update after the first image is only reported. A failure before any
                    // image arrives shows error 6 and closes the screen.
                    if (mGotFirstRefocus) {
                        Toast.makeText(RefocusActivity.this, getResources().getString(R.string.refocus_update_image_fail), Toast.LENGTH_LONG).show();
                    } else {
                        show3DEffectErrorMsg(6);
                        finish();
                    }
                }
            }
        }

        /**
         * Called from the IRefocusCallback thread; the bitmap is handed over to the UI thread.
         */
        public void updateView(Bitmap bitmap) {
            Message msg = obtainMessage(MSG_UPDATE_VIEW, new UpdateViewRunnable(bitmap));
            msg.sendToTarget();
        }

        /**
         * Moves the focus to a tap point and asks for a new bokeh image. The coordinates and
         * mImageViewWidth/Height are passed together, so RefocusController receives the tap in the
         * displayed image's space.
         */
        public class OnTouchDownRunnable implements Runnable {
            private int mTouchX;
            private int mTouchY;

            public OnTouchDownRunnable(int touchX, int touchY) {
                mTouchX = touchX;
                mTouchY = touchY;
            }

            @Override
            public void run() {
                int touchX = mTouchX;
                int touchY = mTouchY;
                Log.d(TAG, String.format("MSG_TOUCH_DOWN: touchX = %d, touchY = %d", touchX, touchY));
                // The result comes back through onGenerateImageCompleted and then updateView.
                RefocusController.getInstance(mRefocusControllerKey).setFoucs(touchX, touchY, mImageViewWidth, mImageViewHeight);
                // Trigger UI to get new preview image
                RefocusController.getInstance(mRefocusControllerKey).getBokehImage();
            }
        }

        public void onTouchDown(int touchX, int touchY) {
            // Drops a tap that has not been handled yet, so fast taps cost only one refocus, the
            // newest one.
            removeMessages(MSG_TOUCH_DOWN);
            Message msg = obtainMessage(MSG_TOUCH_DOWN, new OnTouchDownRunnable(touchX, touchY));
            msg.sendToTarget();
        }

        /**
         * Runs after a successful save. It copies the source file's modified time onto the output,
         * then starts a media scan, which calls back through mOnScanCompletedListener.
         */
        private class OnSaveCompletedRunnable implements Runnable {
            @Override
            public void run() {
                // Copy last modified date from source image
                long lastModified = PEUtils.getLastModified(mSrcFilePath);
                PEUtils.setLastModified(mSavePath, lastModified);
                // Trigger scan
                scanFile(mSavePath, "image/jpeg");
            }
        }

        public void onSaveCompleted() {
            Message msg = obtainMessage(MSG_SAVE_COMPLETED, new OnSaveCompletedRunnable());
            msg.sendToTarget();
        }

        /**
         * Last step of a save. It broadcasts a finish intent and closes the activity, adding the
         * output path, URI and share mode when both are known.
         */
        private class OnScanCompletedRunnable implements Runnable {
            private String mDstFilePath = null;
            private Uri mDstUri = null;

            public OnScanCompletedRunnable(String path, Uri uri) {
                mDstFilePath = path;
                mDstUri = uri;
            }

            @Override
            public void run() {
                Log.d(TAG, "[handleMessage] OnScanCompletedRunnable");
                Intent intent = new Intent("com.htc.photoenhancer.refocus.finish");
                // Without both path and URI the intent carries no extras, but it is still
                // broadcast and the activity still finishes.
                if (mDstUri != null && mDstFilePath != null) {
                    Bundle extras = new Bundle();
                    extras.putInt("result", -1);
                    extras.putString("filePath", mDstFilePath);
                    extras.putString("uriString", mDstUri.toString());

                    extras.putInt("ShareMode", mShareMode);
                    // Share mode 0 also sends the engine's normalised focus point and the curve
                    // level read back from the seek bar.
                    if (mShareMode == 0){
                        extras.putString("PreferType", "UFOCUS");
                        double[] refocusPoint = RefocusController.getInstance(mRefocusControllerKey).getNormalizedFocusPoint();
                        extras.putDoubleArray("PreferROI", refocusPoint);
                        int curveType = seekBarProgressToBokehCurveType(mSeekBar.getProgressPercentage());
                        extras.putInt("BokehCurveType", curveType);
                    }
                    intent.putExtras(extras);
                    Log.d(TAG, String.format("OnScanCompletedRunnable DstFilePath:%s DstURI %s", mDstFilePath, mDstUri.toString()));
                }

                // The broadcast is sent before finish(). Both run on the UI thread, inside the
                // handler.
                RefocusActivity.this.sendBroadcast(intent);
                RefocusActivity.this.finish();
            }
        }

        public void onScanCompleted(String path, Uri uri) {
            Message msg = obtainMessage(MSG_SCAN_COMPLETED, new OnScanCompletedRunnable(path, uri));
            msg.sendToTarget();
        }

        /**
         * Runs after the lens data loads successfully. It logs the original main-image size,
         * initialises RefocusController at the current preview size, sets the effect type, and
         * asks for the first bokeh image.
         */
        private class InitRefocusRunnable implements Runnable {

            @Override
            public void run() {
                Log.d(TAG, "MSG_INIT_REFOCUS:");

                int mainImageWidth = DualLensController.getInstance(mDualLenControllerKey).getOriginalMainImageWidth();
                int mainImageHeight = DualLensController.getInstance(mDualLenControllerKey).getOriginalMainImageHeight();
                Log.d(TAG, String.format("MSG_INIT_REFOCUS: DualLens: mainImageWidth = %d, mainImageHeight = %d", mainImageWidth, mainImageHeight));
                // Uses whatever preview size is current; it stays at the 1920x1080 defaults unless
                // OnGetImageCompletedRunnable has already run.
                RefocusController.getInstance(mRefocusControllerKey).init(mSrcFilePath, mImagePreviewWidth, mImagePreviewHeight, mDualLenControllerKey);
                Log.d(TAG, String.format("MSG_INIT_REFOCUS: RefocusController init. imagePath = %s, mImagePreviewWidth = %d, mImagePreviewHeight = %d",
                        mSrcFilePath, mImagePreviewWidth, mImagePreviewHeight));
                int refocusType = EFFECT_REFOCUS;
                RefocusController.getInstance(mRefocusControllerKey).setRefocusType(refocusType);
                // The result comes back through onGenerateImageCompleted and then
                // UpdateViewRunnable, which closes the loading dialog.
                RefocusController.getInstance(mRefocusControllerKey).getBokehImage();
            }
        }

        public void initRefocus() {
            Message msg = obtainMessage(MSG_INIT_REFOCUS, new InitRefocusRunnable());
            msg.sendToTarget();
        }

        public void onGetImageCompleted(boolean isDualLen, Bitmap bitmap) {
            Message msg = obtainMessage(MSG_GET_IMAGE_COMPLETED,new OnGetImageCompletedRunnable(isDualLen,bitmap));
            msg.sendToTarget();
        }

        /**
         * Handles the first image from DualLensController. Failure ends the screen. Success
         * records the original size, works out the preview and on-screen sizes, and shows the
         * bitmap.
         */
        private class OnGetImageCompletedRunnable implements Runnable {
            private boolean mIsDualLen;
            private Bitmap mBitmap;

            public OnGetImageCompletedRunnable(boolean isDualLen, Bitmap bitmap) {
                mIsDualLen = isDualLen;
                mBitmap = bitmap;
            }

            @Override
            public void run() {
                // A false flag means the file cannot be used for refocus, so the error is shown
                // and the activity ends.
                if (!mIsDualLen) {
                    // isDualLen fail. finish
                    Log.e(TAG, "initRefocus: DualLensController init fail.");
                    show3DEffectErrorMsg(6);
                    finish();
                } else {
                    Log.d(TAG, "initRefocus: DualLensController init success");

                    // Init success. Update view
                    mImageOriWidth = mBitmap.getWidth();
                    mImageOriHeight = mBitmap.getHeight();
                    Log.d(TAG, String.format("initRefocus: mImageOriWidth = %d, mImageOriHeight = %d", mImageOriWidth, mImageOriHeight));

                    int[] previewSize;
                    // Landscape or square images are fitted against 1920x1080 bounds and portrait
                    // images against 1080x1920; entries 0 and 1 of the result become the preview
                    // size.
                    if (mImageOriWidth >= mImageOriHeight) {
                        previewSize = ImageUtil.getImageSaveSize(1920, 1080, mImageOriWidth, mImageOriHeight);
                    } else {
                        previewSize = ImageUtil.getImageSaveSize(1080, 1920, mImageOriWidth, mImageOriHeight);
                    }

                    mImagePreviewWidth = previewSize[0];
                    mImagePreviewHeight = previewSize[1];
                    Log.d(TAG, String.format("initRefocus: mImagePreviewWidth = %d, mImagePreviewHeight = %d", mImagePreviewWidth, mImagePreviewHeight));
                    // The on-screen size has to be known before updateImageView scales the bitmap
                    // for display.
                    calculateImageViewSize();
                    updateImageView(mBitmap);

                    Log.d(TAG, "initRefocus: end");
                }
            }

        }

        /**
         * Puts the seek bar at the curve level reported by DualLensController, if it is in range.
         * setProgress does not count as a user change, so it does not send a new curve request.
         */
        private class OnGetCurveTypeCompletedRunnable implements Runnable {
            private int mType;

            public OnGetCurveTypeCompletedRunnable(int curveType) {
                mType = curveType;
            }

            @Override
            public void run() {
                int type = mType;
                Log.d(TAG, "OnGetCurveTypeCompletedRunnable,type: " + type);
                if (type > 0 && type <= MAX_BOKEH_CURVE_LEVEL) {
                    mSeekBar.setProgress(bokehCurveTypeToSeekBarProgress(type));
                }
                // The tip is offered even when the reported level was out of range and the bar was
                // left where it was.
                showCurveQuickTips();
            }
        }

        /**
         * Passes the chosen curve level to RefocusController.setBokehCurveType on the UI thread.
         */
        public class OnAdjustCurveRunnable implements Runnable {
            private int mLevel;

            public OnAdjustCurveRunnable(int level) {
                mLevel = level;
            }

            @Override
            public void run() {
                int level = mLevel;
                Log.d(TAG, String.format("MSG_ON_ADJUST_CURVE: level = %d", level));
                // Trigger UI to get new preview image
                RefocusController.getInstance(mRefocusControllerKey).setBokehCurveType(level);
            }
        }

        public void onAdjustCurve(int curvelevel) {
            // Keeps only the newest pending curve level, as onTouchDown does for taps.
            removeMessages(MSG_ON_ADJUST_CURVE);
            Message msg = obtainMessage(MSG_ON_ADJUST_CURVE, new OnAdjustCurveRunnable(curvelevel));
            msg.sendToTarget();
        }

        public void onGetCurveTypeCompleted(int curveType) {
            Message msg = obtainMessage(MSG_GET_CURVE_TYPE_COMPLETED, new OnGetCurveTypeCompletedRunnable(curveType));
            msg.sendToTarget();
        }

        /**
         * Uses post instead of a coded message. The Runnable then runs directly and skips
         * handleMessage, so it still runs after finish() has been called.
         */
        public void onSaveImageCompleted(final String filePath) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressingDialog();
                    // A null path means the save failed. The activity stays open, and mSavePath
                    // keeps its earlier value.
                    if (filePath != null) {
                        mSavePath = filePath;
                        Toast.makeText(RefocusActivity.this, getResources().getString(R.string.refocus_save_success), Toast.LENGTH_LONG).show();
                        RefocusHandler.this.onSaveCompleted();
                    } else {
                        Toast.makeText(RefocusActivity.this, getResources().getString(R.string.refocus_save_fail), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        /**
         * Shows error 6 and ends the screen when DualLensController reports the file is not
         * dual-lens after asyncInit.
         */
        public void onDualLensInitFailed() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    RefocusActivity.this.show3DEffectErrorMsg(6);
                    RefocusActivity.this.finish();
                }
            };
            Message msg = obtainMessage(MSG_DUALLEN_INIT_FAILED, runnable);
            msg.sendToTarget();
        }
    }

    /**
     * Takes ownership of a new preview bitmap and recycles the previous one. A null bitmap leaves
     * the current preview in place and returns false.
     */
    private boolean updateImageView(Bitmap bitmap) {
        Log.d(TAG, "updateImageView:");
        boolean ret = false;
        if (null != bitmap) {
            if (mPreviewBitmap != null) {
                mPreviewBitmap.recycle();
            }
            mPreviewBitmap = bitmap;
            if (mPreviewBitmap != null) {
                Log.d(TAG, "updateImageView success.");
                refreshImageView();
                ret = true;
            }
        } else {
            Log.w(TAG, "updateImageView fail. imageBytebuf is null");
        }
        return ret;
    }

    /**
     * Scales the preview to the current on-screen size and shows it. It does nothing before any
     * preview exists, for example on a rotation during loading.
     */
    private void refreshImageView() {
        if (mPreviewBitmap == null) {
            Log.w(TAG, "refreshImageView fail. SaveBitmap is null");
            return;
        }

        if (mDisplayBitmap != null && !mDisplayBitmap.isRecycled()) {
            mDisplayBitmap.recycle();
        }

        // The last argument turns off filtering, so the resize uses nearest-neighbour sampling.
        mDisplayBitmap = Bitmap.createScaledBitmap(mPreviewBitmap, mImageViewWidth, mImageViewHeight, false);
        mImageView.setImageBitmap(mDisplayBitmap);
    }

    /**
     * Cancels and forgets the stored toast, if there is one.
     */
    private void hideToast() {
        if (null != mToast) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * The dialog is created once and reused. It cannot be cancelled by back or by an outside
     * touch, so it closes only through hideProgressingDialog.
     */
    private void showProgressingDialog(String message) {
        if (mHtcProgressDialog == null) {
            mHtcProgressDialog = new HtcProgressDialog(this);
            mHtcProgressDialog.setCancelable(false);
            mHtcProgressDialog.setCanceledOnTouchOutside(false);
        }

        // Sampled on each show, so the system UI state in place when the dialog opened is restored
        // when it closes.
        mHideSystemUiAfterDialog = !mSystemUiController.isVisible();
        mHtcProgressDialog.setMessage(message);
        mHtcProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mHtcProgressDialog.show();
    }

    /**
     * Dismisses the dialog only if it is showing, then hides the system UI again if it was hidden
     * when the dialog opened.
     */
    private void hideProgressingDialog() {
        if (mHtcProgressDialog != null && mHtcProgressDialog.isShowing()) {
            mHtcProgressDialog.dismiss();
            if (mHideSystemUiAfterDialog) {
                mRefocusHandler.removeMessages(MSG_HIDE_SYSTEM_UI);
                mSystemUiController.hide();
            }
        }
    }

    /**
     * Centres the focus ring on the tap point and plays its animation from frame 0. It is hidden
     * again after mHideFocusDelayMillis, and each new tap restarts that timer.
     */
    private void showFocusIndicator(int x, int y) {
        // Resets the state of the animation so that it is run from the start from the beginning.
        mFocusAnimationDrawable.stop();
        int drawableWidth = mFocusAnimationDrawable.getIntrinsicWidth();
        int drawableHeight = mFocusAnimationDrawable.getIntrinsicHeight();
        // Offsets by half the drawable size so its centre lands on the tap. Example: a 100x100
        // ring tapped at (500, 300) is placed at (450, 250).
        int viewX = x - drawableWidth / 2;
        int viewY = y - drawableHeight / 2;
        mFocusIndicator.setX(viewX);
        mFocusIndicator.setY(viewY);
        mFocusIndicator.invalidate();
        mFocusIndicator.setVisibility(View.VISIBLE);
        mFocusAnimationDrawable.start();
        // Removing the pending hide first keeps an earlier tap's timer from hiding the ring early.
        mRefocusHandler.removeCallbacks(mHideFocusIndicatorRunnable);
        mRefocusHandler.postDelayed(mHideFocusIndicatorRunnable, mHideFocusDelayMillis);
    }

    /**
     * Hides the focus ring and stops its animation once the frames have played.
     */
    private Runnable mHideFocusIndicatorRunnable = new Runnable() {
        @Override
        public void run() {
            mFocusIndicator.setVisibility(View.INVISIBLE);
            mFocusAnimationDrawable.stop();
        }
    };

    /**
     * Refocuses as soon as a finger touches down, with no tap confirmation. Returning true makes
     * the image view claim the gesture.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        showFocusIndicator(x, y);
        // Coordinates are relative to the image view, which is the space setFoucs expects together
        // with mImageViewWidth/Height.
        mRefocusHandler.onTouchDown(x, y);
        return true;
    }

    /**
     * Not used; only onDown acts on gestures.
     */
    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Sends every touch on the image to the GestureDetector and returns its result as the view's
     * answer.
     */
    private View.OnTouchListener mImageViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }
    };

    /**
     * Called by RefocusController off the UI thread. Each result is passed straight to
     * RefocusHandler.
     */
    private IRefocusCallback mGenerateImageCallback = new IRefocusCallback() {
        @Override
        public void onGenerateImageCompleted(Bitmap bitmap) {
            Log.d(TAG, "onGenerateImageCompleted");
            mRefocusHandler.updateView(bitmap);
        }

        @Override
        public void onSaveImageCompleted(String filePath) {
            Log.d(TAG, "onSaveImageCompleted");
            mRefocusHandler.onSaveImageCompleted(filePath);
        }

        // Strength maps are not used on this screen.
        @Override
        public void onGetStrengthMapCompleted(byte[] strengthMap, int w, int h) {
        }
    };

    /**
     * Identifies this activity instance in DualLensController requests and callbacks.
     */
    private int getHashCode() {
        return RefocusActivity.this.hashCode();
    }

    /**
     * Callbacks from DualLensController. Each one is acted on only when callerHashCode matches
     * this activity, because a shared controller key can deliver results for other callers.
     */
    private IDualLensCallback mDualLensCallback = new IDualLensCallback() {

        @Override
        public void onDualLensInited(String key, boolean isDualLen, int callerHashCode) {
            Log.d(TAG, "onDualLensInited isDualLen: " + isDualLen);

            // A successful init starts the refocus engine through the handler; a failure ends the
            // activity there.
            if (callerHashCode == getHashCode()) {
                if (isDualLen) {
                    mRefocusHandler.initRefocus();
                } else {
                    mRefocusHandler.onDualLensInitFailed();
                }
            }
        }

        @Override
        public void onGetImageCompleted(String key, boolean isDualLen, Bitmap bitmap, int callerHashCode) {
            if (callerHashCode == getHashCode()) {
                mRefocusHandler.onGetImageCompleted(isDualLen, bitmap);
            }
        }

        @Override
        public void onGetCurveTypeCompleted(String key, int callerHashCode, int curveType) {
            Log.d(TAG, "onGetCurveTypeCompleted: " + curveType);
            if (callerHashCode == getHashCode()) {
                mRefocusHandler.onGetCurveTypeCompleted(curveType);
            }
        }
    };

    /**
     * Runs after the saved file is scanned. It copies source metadata and the date taken onto the
     * new media entry, then hands off to the handler to broadcast and finish.
     */
    private MediaScannerConnection.OnScanCompletedListener mOnScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.d(TAG, "onScanCompleted " + path);

            // copy srcImage's metadata to dstImage
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(uri);

            Log.d(TAG, "cloneSources mSrcUri" + mSrcUri);
            // Clones metadata from the source URI onto the newly scanned URI.
            MediaManager.cloneSources(getBaseContext(), mSrcUri, uris, null);
            // Copies the date taken from the source's database row onto the new entry.
            String dateTaken = ImageDataUtils.getImageDateTakenFromDB(getApplicationContext(), mSrcUri);
            ImageDataUtils.modifyImageDateTakenInDB(getApplicationContext(), uri, dateTaken);

            if (mRefocusHandler != null) {
                mRefocusHandler.onScanCompleted(path, uri);
            }
        }
    };

    /**
     * Scans one file with one MIME type. The result arrives in mOnScanCompletedListener.
     */
    private void scanFile(String filepath, String mimeType) {
        if (mSavePath != null && mimeType != null) {
            MediaManager.scanFile(getBaseContext(), new String[] {
                filepath
            }, new String[] {
                mimeType
            }, mOnScanCompletedListener);
        } else {
            Log.w(TAG, "scanFile fail: Argument is emtpy");
        }
    }

    /**
     * Passes the error code through to PEUtils.show3DEffectErrorMsg for display.
     */
    private void show3DEffectErrorMsg(int errorCode) {
        PEUtils.show3DEffectErrorMsg(this, errorCode);
    }

    /**
     * Sets up the toolbox icons and links the toolbox slide animations to the seek bar.
     */
    private void initToolbox() {
        mToolBoxLayout = (ToolBoxLayout) findViewById(R.id.toolbox);
        mToolBox = mToolBoxLayout.getToolBoxContent();
        mToolBox.setInAnimationListener(mInAnimatorListener);
        mToolBox.setOutAnimationListener(mOutAnimatorListener);

        mShareIcon = (ImageView) mToolBox.findViewById(R.id.share);
        ToolBox.setToolBoxIconColor(this, mShareIcon);
        mShareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops before saving when storage is full; the check shows its own toast.
                if (PEUtils.checkStorageFullWithToast(RefocusActivity.this, mSrcFilePath)) {
                    return;
                }
                // When this check passes, the share dialog is skipped and the image is saved at
                // once with share mode 1.
                if (PEUtils.isChinaSKU()) {
                    int shareMode = 1;
                    mShareMode = shareMode;
                    showProgressingDialog(getResources().getString(R.string.enhancer_comm_st_processing));
                    RefocusController.getInstance(mRefocusControllerKey).saveImage(mSrcFilePath,
                    2688, 1520, mImageOriWidth, mImageOriHeight);
                } else {
                    showShareDialog();
                }
            }
        });

        // Hides the system UI; the visibility listener then hides the controls.
        mHideSystemUiIcon = (ImageView) mToolBox.findViewById(R.id.hide_system_ui);
        ToolBox.setToolBoxIconColor(this, mHideSystemUiIcon);
        mHideSystemUiIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSystemUiController.hide();
            }
        });
    }

    /**
     * As the toolbox slides in, the seek bar slides with it in portrait. In landscape the bar
     * stays at zero translation.
     */
    private Animator.AnimatorListener mInAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (orientation==Configuration.ORIENTATION_PORTRAIT){
                startAnimationSeekbar(true);
            }
            Log.d(TAG, "[mInAnimatorListener][onAnimationStart], toolbox in? " + mToolBox.isAnimationIn() + ", seekbar in? " + mSeekBarAnimationIn);
        }
        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    /**
     * As the toolbox slides out, the seek bar returns to zero translation in portrait.
     */
    private Animator.AnimatorListener mOutAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (orientation==Configuration.ORIENTATION_PORTRAIT){
                startAnimationSeekbar(false);
            }
            Log.d(TAG, "[mOutAnimatorListener][onAnimationStart], toolbox in? " + mToolBox.isAnimationIn() + ", seekbar in? " + mSeekBarAnimationIn);
        }
        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    /**
     * True while the seek bar is, or is moving, in its offset "in" position. relayoutSeekBar
     * compares it with the toolbox state.
     */
    private boolean mSeekBarAnimationIn;

    /**
     * Animates the bar container's translationY to the toolbox offset when true and back to 0 when
     * false, over the toolbox animation duration. If the views are missing it does nothing and
     * leaves the state flag unchanged.
     */
    private void startAnimationSeekbar(boolean in_out) {
        Log.d(TAG, "[startAnimationSeekbar] mWholeBarLayout == " + mWholeBarLayout + ", mToolBox == " + mToolBox);
        if ((null == mWholeBarLayout) || (null == mToolBox)) {
            return;
        }
        float offset;
        // Set before the animation starts, so a relayout during the slide sees the target state.
        mSeekBarAnimationIn = in_out;

        if (in_out) {
            // The offset is read from the toolbox each time, so it follows the toolbox's current
            // layout.
            offset = mToolBox.getlayoutTranslationOffset();
            ObjectAnimator animator = ObjectAnimator.ofFloat(mWholeBarLayout,"translationY", offset);
            animator.setDuration(getResources().getInteger(R.integer.enhancer_toolbox_animation_duration));
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(mWholeBarLayout,"translationY", 0);
            animator.setDuration(getResources().getInteger(R.integer.enhancer_toolbox_animation_duration));
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    /**
     * Rebuilds the action bar from scratch: a back arrow that acts like the back key, a title, and
     * a done button that saves.
     */
    @Override
    protected void setupActionBarInternal(ActionBarContainer actionContainer) {
        mActionContainer = actionContainer;
        mActionContainer.removeAllViews();

        mActionContainer.setBackUpEnabled(true);
        mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);

        ActionBarText text = new ActionBarText(this);
        text.setPrimaryText(R.string.photo_enhancer_effect3d_boken);
        mActionContainer.addStartView(text);

        ActionBarItemView icon = new ActionBarItemView(this);
        icon.setIcon(R.drawable.icon_btn_done_dark);
        icon.setContentDescription(getResources().getString(R.string.enhancer_comm_va_save));
        // The done button saves without sharing. The share mode is reset to -1 so the finish
        // broadcast carries no share data, and the storage check can stop the save before it
        // starts.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click refocus_effects_done_btn");
                if (PEUtils.checkStorageFullWithToast(RefocusActivity.this, mSrcFilePath)) {
                    return;
                }
                mShareMode = -1;
                showProgressingDialog(getResources().getString(R.string.enhancer_comm_st_processing));
                RefocusController.getInstance(mRefocusControllerKey).saveImage(mSrcFilePath,
                2688, 1520, mImageOriWidth, mImageOriHeight);
            }
        });
        mActionContainer.addEndView(icon);
    }
}
