/*
 * Fragment screen that applies a depth-based foreground effect to a photo and lets the user choose
 * the effect and the focus point. The flow begins in onDepthMapReady, which builds the effect
 * parameters and asks this fragment's RefocusController for a strength map. Each map comes back
 * through mGenerateImageCallback and is queued on the main-thread handler as a
 * SetStrengthMapRunnable. The first valid run shows the surface view; later runs only refresh the
 * map. Touches on the surface move the focus, show an animated indicator and request a new map.
 * The gallery switches filters, and the save and share actions write a JPEG through the surface
 * view.
 */
package com.htc.photoenhancer.effect3d;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.matrix.MatrixUtility;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.PEConst;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.dualLens.IDualLensCallback;
import com.htc.photoenhancer.refocus.control.IRefocusCallback;
import com.htc.photoenhancer.refocus.control.RefocusController;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.widget.Effect3DBaseSurfaceView;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.ForegrounderSurfaceView;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.TwoWayGallery;
import com.htc.photoenhancer.widget.WebShareAdapter;

import java.util.UUID;

public class ForegrounderFragment extends Effect3DBaseFragment implements GestureDetector.OnGestureListener {

    private static final String TAG = "ForegrounderFragment";
    /**
     * Shared BI recorder; onCreate logs one "foregrounder" entry per fragment creation when an
     * instance exists.
     */
    private BIRecorder mBIRecorder;

    // Gesture
    private GestureDetector mGestureDetector;

    // view
    private ForegrounderSurfaceView mSurfaceView = null;
    /**
     * Horizontal strip of effect choices; clicks go to mGalleryOnClickListener, whose position
     * indexes FOREGROUNDER_ITEM_ORDER.
     */
    private TwoWayGallery mTwoWayGallery;
    private Effect3DAdapter mBackGroundFiltersAdapter;
    private ImageView mFocusIndicator;
    private AnimationDrawable mFocusAnimationDrawable;
    /**
     * Total of all focus-animation frame durations, computed in onCreateView, so the indicator
     * hides right after one full play.
     */
    private long mHideFocusDelayMillis = 0;
    /**
     * Gallery position of the selected filter, not the effect type; it also indexes
     * PEConst.PREFER_SUB_TYPE in modifyResultData.
     */
    private int mCurrentFilterItem = 0;
    private HtcImageButton mImageButtonShowSystemUi;

    // data
    private Effect3DBaseSurfaceView.EffectParam mEffectParam = null;
    /**
     * Random per-instance key, so every RefocusController.getInstance call in this fragment
     * reaches the same controller.
     */
    private String mRefocusControllerKey = UUID.randomUUID().toString();
    /**
     * True only while the selected effect type is 2; it is passed to setTouchPoint, and its
     * negation goes to setStrengthMap.
     */
    private boolean mIsZoomBlurEffect = false;
    /**
     * False until the first strength map has been stored in mEffectParam and the surface shown;
     * after that, maps go straight to the surface view.
     */
    private boolean mIsSurfaceViewInited = false;
    /**
     * -1 until a share path is chosen; the share dialog sets 0 or 1, the China SKU path sets 1,
     * and modifyResultData reports it.
     */
    private int mShareMode = -1;
    private ActionBarText mActionBarText;
    private View mToolBoxContainer;
    private ToolBoxLayout mToolBoxLayout;
    private ToolBox mToolBox;
    private ImageView mShareIcon;
    private ImageView mHideSystemUiIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment is the gesture listener; only onDown does any work, the other callbacks
        // ignore the gesture.
        mGestureDetector = new GestureDetector(getActivity(), this);

        mBIRecorder = BIRecorder.getInstance();
        if (mBIRecorder != null) {
            mBIRecorder.add("foregrounder");
            mBIRecorder.writeLog(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.specific_enhancer_effect3d_backgroundfilters_page, container, false);

        mSurfaceView = (ForegrounderSurfaceView)v.findViewById(R.id.background_filter_surfaceview);
        mSurfaceView.setRendererCallback(getRendererCallback());
        mSurfaceView.setOnTouchListener(mSurfaceViewTouchListener);
        // Resizes the surface view to the image's aspect ratio on screen; onConfigurationChanged
        // repeats this after rotation.
        PEUtils.relayoutViewToFitScreenSize(getActivity(), mSurfaceView, getImageWidth(), getImageHeight());

        // When the view is recreated after the depth map has already arrived, the existing effect
        // parameters are attached again right away.
        if (mEffectParam != null) {
            showSurfaceView();
        }

        mFocusIndicator = (ImageView)v.findViewById(R.id.focus_indicator);
        mFocusAnimationDrawable = (AnimationDrawable)getResources().getDrawable(R.drawable.enhancer_focus_animation);
        mFocusIndicator.setImageDrawable(mFocusAnimationDrawable);
        {
            //Calculate the total animation time in ms
            mHideFocusDelayMillis = 0;
            // Adds up every frame, e.g. 10 frames of 50 ms give 500 ms before
            // mHideFocusIndicatorRunnable fires.
            for(int i=0;i<mFocusAnimationDrawable.getNumberOfFrames();i++) {
                mHideFocusDelayMillis += mFocusAnimationDrawable.getDuration(i);
            }
        }

        mImageButtonShowSystemUi = (HtcImageButton)v.findViewById(R.id.btn_show_ui);
        mImageButtonShowSystemUi.setImageResource(R.drawable.drawing_board_btn_fit_screen);
        mImageButtonShowSystemUi.setContentDescription(getResources().getString(R.string.photo_enhancer_content_description_full_screen_toggle));
        // Hidden at first; onSystemUiHide shows it so the user can bring the system UI back.
        mImageButtonShowSystemUi.setVisibility(View.GONE);
        mImageButtonShowSystemUi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSystemUi();
            }
        });

        mTwoWayGallery = (TwoWayGallery) v.findViewById(R.id.effects_luncher_pages);
        mTwoWayGallery.setAcceptLongClick(false);
        mTwoWayGallery.setItemFocusable(true);
        mTwoWayGallery.setFocusable(false);

        mBackGroundFiltersAdapter = new Effect3DAdapter(getActivity(),
                R.array.photo_enhancer_foregrounder_effect_names,
                R.array.photo_enhancer_foregrounder_effect_icons);
        mTwoWayGallery.setAdapter(mBackGroundFiltersAdapter);
        mTwoWayGallery.setOnItemClickListener(mGalleryOnClickListener);

        initToolbox(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mSurfaceView != null) {
            mSurfaceView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mSurfaceView != null) {
            mSurfaceView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mEffectParam != null) {
            mEffectParam.release();
            mEffectParam = null;
        }

        if (mSurfaceView != null) {
            mSurfaceView.release();
            mSurfaceView = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        PEUtils.relayoutViewToFitScreenSize(getActivity(), mSurfaceView,
                getImageWidth(), getImageHeight());
    }

    @Override
    public void onDepthMapReady(Bitmap srcBmp, byte[] depthMap, int depthMapWidth, int depthMapHeight) {
        // The asset is chosen from the current gallery position, so a filter picked before the
        // depth map arrived is kept; the second bitmap slot is null.
        mEffectParam = new Effect3DBaseSurfaceView.EffectParam(srcBmp, null, getAssetByFilter(mCurrentFilterItem), depthMap,  depthMapWidth , depthMapHeight);

        // Refocus
        {
            // Register callback to refocus controller
            RefocusController.getInstance(mRefocusControllerKey).regGenerateImageCallback(mGenerateImageCallback);

            // init Refocus controller
            RefocusController.getInstance(mRefocusControllerKey).init(
                    getSrcFilePath(), srcBmp.getWidth(), srcBmp.getHeight(), mDualLenControllerKey);

            // Type 21 and the first getStrengthMap request start the pipeline; its result arrives
            // in mGenerateImageCallback.onGetStrengthMapCompleted.
            RefocusController.getInstance(mRefocusControllerKey).setRefocusType(21);
            RefocusController.getInstance(mRefocusControllerKey).getStrengthMap();
        }
    }

    @Override
    protected void setupActionBar(ActionBar actionBar, ActionBarContainer actionBarContainer) {
        actionBarContainer.setBackUpEnabled(true);
        actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mActionBarText = new ActionBarText(getActivity());
        mActionBarText.setPrimaryText(R.string.photo_enhancer_effect3d_backgroundfilter);
        // The subtitle starts as the name of gallery item 0. mBackGroundFiltersAdapter is only
        // assigned in onCreateView, so this relies on the view having been created first.
        mActionBarText.setSecondaryText(mBackGroundFiltersAdapter.getItem(0).mString);

        actionBarContainer.addStartView(mActionBarText);

        ActionBarItemView icon = new ActionBarItemView(getActivity());
        icon.setIcon(R.drawable.icon_btn_done_dark);
        icon.setContentDescription(getResources().getString(R.string.enhancer_comm_va_save));
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving only starts when the storage check passes. The progress dialog is shown
                // before the asynchronous save, and mShareMode is left unchanged on this path.
                if (!PEUtils.checkStorageFullWithToast(getActivity(), getSrcFilePath())) {
                    DialogUtils.showProgressDialog(getFragmentManager(), false);
                    mSurfaceView.saveImage(getSrcFilePath(), FileSaveUtils.getJPGSavePath(getSrcFilePath()));
                }
            }
        });

        actionBarContainer.addEndView(icon);
    }

    @Override
    protected void onSystemUiShow() {
        super.onSystemUiShow();

        mImageButtonShowSystemUi.setVisibility(View.GONE);

        mToolBoxContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSystemUiHide() {
        super.onSystemUiHide();

        mImageButtonShowSystemUi.setVisibility(View.VISIBLE);

        // INVISIBLE rather than GONE keeps the toolbox's layout space, so the image does not move
        // when the system UI hides.
        mToolBoxContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void deinitDualLens(IDualLensCallback callback) {
        unregisterDualLensCallback(callback);

        // Unregister callback
        RefocusController.getInstance(mRefocusControllerKey).unregGenerateImageCallback(mGenerateImageCallback);

        // The generate-image callback is unregistered before the background deinit, so no strength
        // map is delivered during teardown.
        RefocusController.getInstance(mRefocusControllerKey).deinitInBackground(mDualLenControllerKey);
    }

    private View.OnTouchListener mSurfaceViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The touch counts as consumed exactly when the gesture detector reports it handled;
            // onDown returns true, so every touch that begins a gesture is taken.
            return mGestureDetector.onTouchEvent(event);
        }
    };

    @Override
    public boolean onDown(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        showFocusIndicator((int)x, (int)y);
        // Focus is normalized to the view size, e.g. a tap at (540, 960) on a 1080x1920 view gives
        // (0.5, 0.5).
        mSurfaceView.setTouchPoint(x / (float)mSurfaceView.getWidth(),
                                   y / (float)mSurfaceView.getHeight(),
                                   mIsZoomBlurEffect);

        // The refocus controller gets raw pixel coordinates plus the view size and is then asked
        // for a new strength map for this focus.
        RefocusController.getInstance(mRefocusControllerKey).setFoucs((int)x, (int)y,
                mSurfaceView.getWidth(), mSurfaceView.getHeight());
        RefocusController.getInstance(mRefocusControllerKey).getStrengthMap();

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // ignore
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
        // ignore
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    private EnhancerAdapterView.OnItemClickListener mGalleryOnClickListener = new EnhancerAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "onItemClick, position: " + position);
            }

            // A click is only logged and ignored when the surface view is gone, e.g. after
            // onDestroy.
            if (mSurfaceView == null) {
                Log.w(TAG, "GalleryOnClickListener fail. SurfacerView is null");
            }
            else {
                mCurrentFilterItem = position;
                // The effect param only exists once the depth map is ready
                if (mEffectParam != null) {
                    mEffectParam.setEffectAssets(getAssetByFilter(position));
                }
                // The gallery position maps to the renderer's effect type through
                // FOREGROUNDER_ITEM_ORDER; the same lookup drives getAssetByFilter.
                int effectType = Effect3DConstant.FOREGROUNDER_ITEM_ORDER[position];
                mIsZoomBlurEffect = (2 == effectType);
                mSurfaceView.setFilterType(effectType);
                if (mActionBarText != null) {
                    mActionBarText.setSecondaryText(mBackGroundFiltersAdapter.getItem(position).mString);
                }
            }
        }
    };

    private void showSurfaceView() {
        mSurfaceView.setEffectParam(mEffectParam);
        mSurfaceView.setVisibility(View.VISIBLE);
    }

    private void showFocusIndicator(int x, int y) {
        // Cancels any pending hide and restarts the animation, so rapid taps each get a full
        // animation at the newest position.
        mMainThreadHandler.removeCallbacks(mHideFocusIndicatorRunnable);
        mFocusAnimationDrawable.stop();
        int drawableWidth = mFocusAnimationDrawable.getIntrinsicWidth();
        int drawableHeight = mFocusAnimationDrawable.getIntrinsicHeight();
        // Centers the indicator on the touch, e.g. a 100x100 drawable at (300, 400) is placed at
        // (250, 350).
        int viewX = x - (drawableWidth / 2);
        int viewY = y - (drawableHeight / 2);
        mFocusIndicator.setX(viewX);
        mFocusIndicator.setY(viewY);
        mFocusIndicator.invalidate();

        mFocusIndicator.setVisibility(View.VISIBLE);
        mFocusAnimationDrawable.start();

        mMainThreadHandler.postDelayed(mHideFocusIndicatorRunnable, mHideFocusDelayMillis);
    }

    private Runnable mHideFocusIndicatorRunnable = new Runnable() {
        @Override
        public void run() {
            mFocusIndicator.setVisibility(View.INVISIBLE);
                // Stopping the drawable here lets the next showFocusIndicator start it again from
                // its first frame.
                mFocusAnimationDrawable.stop();
        }
    };

    /**
     * Runs on the main thread with one strength map from the refocus controller. It either sets
     * the initial map in mEffectParam and reveals the surface, or updates the surface directly.
     */
    private class SetStrengthMapRunnable implements Runnable {
        private byte[] mStrengthMap;
        private int mWidth;
        private int mHeight;

        public SetStrengthMapRunnable(final byte[] strengthMap, final int width, final int height) {
            mStrengthMap = strengthMap;
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void run() {
            // A map is usable only if it is non-null and both sizes are positive; an unusable map
            // is skipped after init, or replaced by a 1x1 map before init.
            boolean isStrengthMapCorrect = (mStrengthMap != null && mWidth > 0 && mHeight > 0);
            boolean isPortrait = isPortraitImage();
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "SetStrengthMapRunnable, strengthMap: " + mStrengthMap
                        + ",width:" + mWidth + ", height: " + mHeight);

                Log.d(TAG, "isPortrait = " + isPortrait);
            }

            int newWidth = mWidth;
            int newHeight = mHeight;

            if (isStrengthMapCorrect && isPortrait) {
                // For portrait images the buffer is rotated and the sizes swapped, e.g. a 640x480
                // map becomes 480x640.
                mStrengthMap = MatrixUtility.rotateBuff(mStrengthMap, mWidth, mHeight);

                newWidth = mHeight;
                newHeight = mWidth;
            }

            if (mIsSurfaceViewInited) {
                if (isStrengthMapCorrect) {
                    mSurfaceView.setStrengthMap(mStrengthMap, newWidth, newHeight, !mIsZoomBlurEffect);
                }
                else {
                    Log.w(TAG, "SetStrengthMapRunnable, skip updating strength map");
                }
            }
            else {
                // A 1x1 single-byte map stands in for an invalid first map, so the surface can
                // still be initialized and shown.
                if (!isStrengthMapCorrect) {
                    mStrengthMap = new byte[1];
                    newWidth = 1;
                    newHeight = newWidth;
                    Log.w(TAG, "SetStrengthMapRunnable, strengthMap is null");
                }

                // If the depth map has not produced mEffectParam yet, the map is dropped and the
                // flag stays false, so a later map can still initialize the view.
                if (mEffectParam != null) {
                    mEffectParam.setDefaultStrengthMap(mStrengthMap, newWidth, newHeight);
                    showSurfaceView();
                    mIsSurfaceViewInited = true;
                }
                else {
                    Log.w(TAG, "mEffectParamInfo is null");
                }
            }
        }
    }

    private void setStrengthMap(byte[] strengthMap, int width, int height) {
        // Any still-queued message 512 is removed first, so at most one pending map waits; the
        // newest one replaces older ones.
        mMainThreadHandler.removeMessages(512);
        Message msg = mMainThreadHandler.obtainMessage(512,
                new SetStrengthMapRunnable(strengthMap, width, height));
        msg.sendToTarget();
    }

    /**
     * Returns a one-element array that holds a texture only for effect types 1, 5, 6, 7, 8 and 9;
     * for any other type the element stays null. Each call decodes a new bitmap.
     */
    private Bitmap[] getAssetByFilter(int filter) {
        Bitmap[] effectAssets = new Bitmap[1];
        int filterType = Effect3DConstant.FOREGROUNDER_ITEM_ORDER[filter];

        if (filterType == 1) {
            effectAssets[0] = BitmapFactory.decodeResource(getResources(),
                    R.drawable.effect_sketch);
        }

        if (filterType == 6) {
            effectAssets[0] =  BitmapFactory.decodeResource(getResources(),
                    R.drawable.effect_watercolor);
        }

        if (filterType == 7) {
            effectAssets[0] = BitmapFactory.decodeResource(getResources(),
                    R.drawable.effect_pastel);
        }

        if (filterType == 8) {
            effectAssets[0] = BitmapFactory.decodeResource(getResources(),
                    R.drawable.effect_ink);
        }

        if (filterType == 5) {
            effectAssets[0] = BitmapFactory.decodeResource(getResources(),
                    R.drawable.effect_retro);
        }

        if (filterType == 9) {
            effectAssets[0] = BitmapFactory.decodeResource(getResources(),
                    R.drawable.effect_pointillism);
        }

        return effectAssets;
    }

    @Override
    public void modifyResultData(Intent data) {
        data.putExtra("ShareMode", mShareMode);
        // Only share mode 0 adds the preference extras: the filter's sub-type, the controller's
        // normalized focus point and, for INK, the surface's ink offset.
        if (mShareMode == 0) {
            String subType = PEConst.PREFER_SUB_TYPE[mCurrentFilterItem];
            double[] normalizedFocusPoint = RefocusController.getInstance(mRefocusControllerKey).getNormalizedFocusPoint();
            data.putExtra("PreferType", "FORGROUNDER");
            data.putExtra("PreferSubType", subType);
            data.putExtra("PreferROI", normalizedFocusPoint);
            if ("INK".equals(subType)) {
                double[] normalizedOffset = mSurfaceView.getInkOffset();
                data.putExtra("EffectINKRandom", normalizedOffset);
            }
        }
    }

    private IRefocusCallback mGenerateImageCallback = new IRefocusCallback() {
        @Override
        public void onGetStrengthMapCompleted(byte[] strengthMap, int width, int height) {
            // Set strength map to SurfaceView
            setStrengthMap(strengthMap, width, height);
        }

        @Override
        public void onGenerateImageCompleted(Bitmap bitmap) {
            // Not used.
        }

        @Override
        public void onSaveImageCompleted(String filepath) {
            // Not used.
        }

    };

    private void initToolbox(View parent) {
        mToolBoxContainer = parent.findViewById(R.id.toolbox_container);

        mToolBoxLayout = (ToolBoxLayout)parent.findViewById(R.id.toolbox);
        mToolBox = mToolBoxLayout.getToolBoxContent();

        mShareIcon = (ImageView)mToolBox.findViewById(R.id.share);
        ToolBox.setToolBoxIconColor(getActivity(), mShareIcon);
        mShareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On China SKUs sharing skips the dialog and saves at once with share mode 1;
                // elsewhere the share dialog picks the mode.
                if (!PEUtils.checkStorageFullWithToast(getActivity(), getSrcFilePath())) {
                    // Check sku
                    if (PEUtils.isChinaSKU()) {
                        mShareMode = 1;
                        DialogUtils.showProgressDialog(getFragmentManager(), false);
                        mSurfaceView.saveImage(getSrcFilePath(), FileSaveUtils.getJPGSavePath(getSrcFilePath()));
                    }
                    else {
                        DialogUtils.showDialog(getFragmentManager(), mShareDialogListener, "share_via", true, null, null);
                    }
                }
            }
        });

        mHideSystemUiIcon = (ImageView)mToolBox.findViewById(R.id.hide_system_ui);
        ToolBox.setToolBoxIconColor(getActivity(), mHideSystemUiIcon);
        mHideSystemUiIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSystemUi();
            }
        });
    }

    private DialogUtils.OnCreateDialogListener mShareDialogListener = new DialogUtils.OnCreateDialogListener() {
        @Override
        public Dialog onCreateDialog(final Activity activity) {

            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewBackGroundFilter = layoutInflater.inflate(R.layout.common_enhancer_web_share_listview, null);

            HtcListView listView = (HtcListView) viewBackGroundFilter.findViewById(R.id.listview);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.enableAnimation(1, false);
            listView.setAdapter(new WebShareAdapter(activity, PEConst.SHARED_OPTION_STRING_FORGROUNDER));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // List position 1 selects mode 0 and position 2 selects mode 1. Any other row,
                    // e.g. 0, resets the mode to -1 and returns, leaving the dialog open and
                    // saving nothing.
                    if (1 == position) {
                        mShareMode = 0;
                    }
                    else if(2 == position) {
                        mShareMode = 1;
                    }
                    else {
                        Log.d(TAG, "onItemClick: Unknown");
                        mShareMode = -1;
                        return;
                    }

                    DialogUtils.dismissDialog(getFragmentManager(), "share_via");
                    DialogUtils.showProgressDialog(getFragmentManager(), false);
                    mSurfaceView.saveImage(getSrcFilePath(), FileSaveUtils.getJPGSavePath(getSrcFilePath()));
                }
            });

            Dialog dialog = new HtcAlertDialog.Builder(activity).setTitle(R.string.menu_share).setView(viewBackGroundFilter).create();

            return dialog;
        }
    };

}
