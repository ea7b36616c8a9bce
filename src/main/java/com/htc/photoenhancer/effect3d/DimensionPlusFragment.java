/*
 * Shows a photo as an interactive 3D depth effect and lets the user save, share or re-mask it. In
 * import mode a background HandlerThread splits depth data out of the source file; otherwise the
 * base class's dual-lens path supplies it. Either way onDepthMapReady builds an EffectParam and
 * posts it to the main thread for DimensionPlusSurfaceView. Gyro events, remapped to the screen
 * rotation, or swipe gestures move the view, and mIsSwipeMode picks which one is live. Every
 * register and unregister call must see the same mode value. Masks returned from the cut screen
 * are queued until the surface view exists.
 */
package com.htc.photoenhancer.effect3d;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.matrix.MatrixImageMergeSplit;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.PEConst;
import com.htc.photoenhancer.PEHandler;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.cutpaste.CutActivity;
import com.htc.photoenhancer.cutpaste.controller.CutandPasteController;
import com.htc.photoenhancer.dualLens.IDualLensCallback;
import com.htc.photoenhancer.Gesture.Gesture;
import com.htc.photoenhancer.Gesture.GestureHelper;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.EnviromentFlagUtils;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.widget.DimensionPlusSurfaceView;
import com.htc.photoenhancer.widget.Effect3DBaseSurfaceView;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.WebShareAdapter;

import java.util.ArrayDeque;

/**
 * Fragment that drives the depth viewer, reacting to sensor events and system UI visibility
 * changes.
 */
public class DimensionPlusFragment extends Effect3DBaseFragment implements SensorEventListener, SystemUiController.OnVisibilityChangeListener {

    private DimensionPlusSurfaceView mSurfaceView = null;
    private GestureHelper mGestureHelper = null;
    /**
     * Set once in onCreate, before onCreateView reads it to show or hide the mode toggle button.
     */
    private boolean mGyroSensorExist = false;
    /**
     * Chooses the motion source: true means swipe gestures, false means the gyroscope. It is
     * forced to true when no gyroscope exists.
     */
    private boolean mIsSwipeMode = false;
    private boolean mIsImportMode = false;
    /**
     * Mask updates made while mSurfaceView was null wait here. processPendingMaskRunnable posts
     * them to the main thread once the view is initialised.
     */
    private ArrayDeque<Runnable> mQueue = new ArrayDeque<>();
    /**
     * Built in onDepthMapReady, possibly on the background thread. Applied in showSurfaceView and
     * released in onDestroy.
     */
    private Effect3DBaseSurfaceView.EffectParam mEffectParam = null;
    /**
     * Only created in import mode; it owns the looper of the HandlerThread that reads depth data
     * from the file.
     */
    private PEHandler mBackgroundHandler;

    private HtcImageButton m3DButton;

    /**
     * Runs on mBackgroundHandler's thread. On success it passes the decoded bitmap and depth
     * buffer to onDepthMapReady. On failure it posts a toast and a media scan of the file to the
     * main thread, and mOnScanCompletedListener then finishes the activity.
     */
    private class GetDepthMapFromFileRunnable implements Runnable {
        @Override
        public void run() {
            MatrixImageMergeSplit imageSplit = new MatrixImageMergeSplit();
            MatrixImageMergeSplit.ErrorMessage err = imageSplit.splitImage(getSrcFilePath(), null);

            if (MatrixImageMergeSplit.ErrorMessage.NO_ERROR == err) {
                onDepthMapReady(imageSplit.getImageBitmap(), imageSplit.getDepthByteBuffer(),
                        imageSplit.getDepthWidth(), imageSplit.getDepthHeight());
            } else {
                Log.e("MeshFragment", "Error when getting depth info from file!");
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.photo_enhancer_status_others_nontips,
                                Toast.LENGTH_LONG).show();
                        MediaManager.scanFile(getActivity().getApplicationContext(),
                                new String[]{getSrcFilePath()},
                                new String[]{"image/jpeg"}, mOnScanCompletedListener);
                    }
                });
            }
        }
    }

    /**
     * -1 means no share choice; the share dialog sets 0 for list position 1 and 1 for position 2,
     * and modifyResultData copies it into the result.
     */
    private int mShareMode = -1;
    /**
     * Posted by onDepthMapReady. Giving the view its effect parameters first means mask updates
     * posted afterwards by processPendingMaskRunnable run after the view is initialised.
     */
    private class InitSurfaceViewRunnable implements Runnable {
        @Override
        public void run() {
            showSurfaceView();
            processPendingMaskRunnable();
        }
    }

    /**
     * Applies a mask bitmap to the surface view and also saves it through the mask helper. If the
     * view is gone it only logs, and the save still happens when the helper exists.
     */
    private class UpdateMaskRunnable implements Runnable {

        private Bitmap mMaskBmp = null;

        public UpdateMaskRunnable(Bitmap maskBmp) {
            mMaskBmp = maskBmp;
        }

        @Override
        public void run() {

            if (mSurfaceView != null) {
                mSurfaceView.setMaskBitmap(mMaskBmp);
            } else {
                Log.w("MeshFragment", "mSurfaceView is null when updating mask!!!");
            }
            if (mEffect3DViewerMaskHelper != null) {
                mEffect3DViewerMaskHelper.executeSaveDepthMaskTask(getSrcFilePath(), mMaskBmp);
            }
        }

    }

    /**
     * Created lazily in onDepthMapReady. Until then the edit button passes no mask path and
     * UpdateMaskRunnable skips saving.
     */
    private Effect3DViewerMaskHelper mEffect3DViewerMaskHelper;
    private View.OnClickListener m3DButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            unregisterMotionListener();
            mIsSwipeMode = !mIsSwipeMode;
            m3DButton.setImageResource(mIsSwipeMode ? R.drawable.pe_icon_3d_macro_pan : R.drawable.pe_icon_3d_macro_gyro);
            showToast(mIsSwipeMode ? R.string.photo_enhancer_3dmacro_toast_swpie : R.string.photo_enhancer_3dmacro_toast_tilt);
            registerMotionListener();
        }
    };

    /**
     * Hidden when there is no gyroscope, because swipe is then the only mode. The bottom margin is
     * the toolbox indicator height plus margin_m, so the button sits above the toolbox. Always
     * returns true.
     */
    private boolean init3DButton(View root) {
        m3DButton = (HtcImageButton) root.findViewById(R.id.effect_3dmcro_button);
        m3DButton.setImageResource(mIsSwipeMode ? R.drawable.pe_icon_3d_macro_pan : R.drawable.pe_icon_3d_macro_gyro);
        m3DButton.setVisibility(mGyroSensorExist ? View.VISIBLE : View.GONE);
        m3DButton.setOnClickListener(m3DButtonOnClickListener);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m3DButton.getLayoutParams();
        int toolBoxH = getResources().getDimensionPixelOffset(R.dimen.enhancer_toolbox_indicator_height);
        int m2 = getResources().getDimensionPixelOffset(R.dimen.margin_m);
        layoutParams.bottomMargin = toolBoxH + m2;
        Log.d("MeshFragment", "init3DButton toolBoxH: " + toolBoxH + ", m2: " + m2);

        m3DButton.setLayoutParams(layoutParams);
        return true;
    }

    private Toast mToast;

    private DialogUtils.OnCreateDialogListener mSaveDialogListener = new DialogUtils.OnCreateDialogListener() {

        @Override
        public Dialog onCreateDialog(Activity activity) {
            HtcAlertDialog dialog = new HtcAlertDialog.Builder(getActivity())
                    .setTitle(R.string.enhancer_comm_va_save)
                    .setItems(R.array.photo_enhancer_dimension_plus_save_options, mSaveItemClickListener).create();
            PEUtils.setFullScreenFlag(dialog);
            return dialog;
        }
    };

    /**
     * The first save option (which == 0) passes true to saveImage and every other option passes
     * false. Both write to the path FileSaveUtils derives from the source path. Motion input stays
     * off here; it was removed when the dialog opened.
     */
    private DialogInterface.OnClickListener mSaveItemClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogUtils.showProgressDialog(getFragmentManager(), false);
            mSurfaceView.saveImage(which == 0, getSrcFilePath(), FileSaveUtils.getJPGSavePath(getSrcFilePath()));
        }
    };

    /**
     * Shared by the save and share dialogs. It turns motion input back on that was turned off when
     * either dialog was shown.
     */
    private DialogInterface.OnCancelListener mSaveDialogCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            registerMotionListener();
        }
    };

    /**
     * Reached only through the depth-read failure path. The activity is finished on the main
     * thread through mMainThreadHandler instead of in the scan callback itself.
     */
    private MediaScannerConnection.OnScanCompletedListener mOnScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {

        @Override
        public void onScanCompleted(String path, Uri uri) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("MeshFragment", "onScanCompleted: " + path + ", uri: " + uri);
            }
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    getActivity().finish();
                }
            });
        }
    };
    /**
     * Kept only in secure-view mode so onPause can read its "key_rcs_extras" bundle.
     */
    private Intent mBurnIntent = null;
    private BIRecorder mBIRecorder;
    private boolean mBurnAfterRead = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A "type" argument of 0 while the 3D icon is hidden ends the activity and returns early,
        // skipping the gyro check and the secure-view setup.
        super.onCreate(savedInstanceState);

        mBIRecorder = BIRecorder.getInstance();
        if (mBIRecorder != null) {
            mBIRecorder.add("dimension plus");
            mBIRecorder.writeLog(getActivity());
        }

        if (getArguments() != null) {
            int type = getArguments().getInt("type", 0);
            if (0 == type && EnviromentFlagUtils.shouldHide3DEffectIcon()) {
                Log.e("MeshFragment", "onCreate: Not support 3D effects");
                getActivity().finish();
                return;
            }
        }

        // Must run before onCreateView, which reads mGyroSensorExist and mIsSwipeMode for the
        // toggle button and the first toast.
        checkGyroSensorExist();

        Intent intent = getActivity().getIntent(); //RCS
        if (intent != null) {
            mBurnAfterRead = intent.getBooleanExtra("key_enable_secure_view", false);
            Log.d("MeshFragment", "RCS, mBurnAfterRead:" + mBurnAfterRead);
            if (mBurnAfterRead) {
                mBurnIntent = intent;
                // FLAG_SECURE blocks screenshots and insecure displays of this window while a
                // secure-view message is shown.
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
                Log.d("MeshFragment", "RCS, setFlags FLAG_SECURE");
            }
        } else {
            Log.d("MeshFragment", "RCS, intent is null");
        }
    }

    /**
     * Cancelling first keeps at most one of this fragment's toasts on screen.
     */
    private void showToast(int resId) {
        hideToast();
        mToast = Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG);
        mToast.show();
    }

    private void hideToast() {
        if (null != mToast) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * mIsImportMode is read as it stands now; it is false unless initDualLens has already run. If
     * depth data arrived before the view existed, showSurfaceView applies it at once; otherwise
     * InitSurfaceViewRunnable does it later. The GestureHelper must exist before onResume can
     * register swipe input.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.specific_enhancer_effect3d_viewer_page, container, false);
        mSurfaceView = (DimensionPlusSurfaceView) v.findViewById(R.id.mesh_surfaceview);
        mSurfaceView.setRendererCallback(getRendererCallback());
        mSurfaceView.setRenderType(mIsImportMode ? DimensionPlusSurfaceView.DimensionPlusRenderer.RenderType.IMPORT : DimensionPlusSurfaceView.DimensionPlusRenderer.RenderType.NORMAL);
        PEUtils.relayoutViewToFitScreenSize(getActivity(), mSurfaceView, getImageWidth(), getImageHeight());
        if (null != mEffectParam) {
            showSurfaceView();
        }
        initToolbox(v);
        init3DButton(v);
        showToast(mIsSwipeMode ? R.string.photo_enhancer_3dmacro_toast_swpie : R.string.photo_enhancer_3dmacro_toast_tilt);

        mGestureHelper = new GestureHelper(mSurfaceView);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the save dialog is up, motion input stays off; the dialog's cancel listener or the
        // save itself decides what happens next.
        if (DialogUtils.isDialogShowing(getFragmentManager(), "save_dialog")) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("MeshFragment", "Save dialog is showing");
            }
        } else {
            registerMotionListener();
        }

        if (null != mSurfaceView) {
            mSurfaceView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        hideToast();
        unregisterMotionListener();
        if (null != mSurfaceView) {
            mSurfaceView.onPause();
        }
        // In secure-view mode every pause starts the delete service with the original extras and
        // finishes the activity, so the content can only be viewed once. A failure to start the
        // service is printed, and the activity still finishes.
        if (mBurnAfterRead) { //RCS
            Bundle burnExtra = mBurnIntent.getBundleExtra("key_rcs_extras");
            Intent deleteService = new Intent("com.htc.rcschat.burnedmsg.DELETE");
            deleteService.setClassName("com.htc.sense.mms", "com.htc.rcschat.service.BurnedRCSMessage");
            if (burnExtra != null) {
                deleteService.putExtras(burnExtra);
            } else {
                Log.w("MeshFragment", "RCS, key_rcs_extras bundle is null");
            }
            try {
                getActivity().startService(deleteService);
                Log.d("MeshFragment", "RCS, startService");
            } catch (Exception e) {
                e.printStackTrace();
            }
            getActivity().finish();
            Log.d("MeshFragment", "RCS, finish");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        hideToast();

        // Pending depth work is cleared first, then the looper is told to quit, ending the
        // HandlerThread.
        if (mBackgroundHandler != null) { //Dual Lens
            mBackgroundHandler.removeCallbacksAndMessages(null);
            mBackgroundHandler.getLooper().quitSafely();
            mBackgroundHandler = null;
        }

        if (null != mEffectParam) {
            mEffectParam.release();
            mEffectParam = null;
        }

        if (null != mSurfaceView) {
            mSurfaceView.release();
            mSurfaceView = null;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d("MeshFragment", "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        }
        // Request code 1000 matches the edit launch in initToolbox. The mask bitmap is fetched
        // from CutandPasteController by the key the cut screen returned.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
            String alphaPatternBitmapKey = data.getStringExtra("cut_mask_bitmap_key");
            Bitmap alphaPattern = CutandPasteController.getMaskBitmap(alphaPatternBitmapKey);
            updateMaskBmp(alphaPattern);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PEUtils.relayoutViewToFitScreenSize(getActivity(), mSurfaceView, getImageWidth(), getImageHeight());
    }

    /**
     * In import mode this runs on the background thread. Any mask stored for this file is loaded
     * into the parameters, and the view is updated only through the posted
     * InitSurfaceViewRunnable.
     */
    @Override
    public void onDepthMapReady(Bitmap srcBmp, byte[] depthMap, int depthMapWidth, int depthMapHeight) {

        if (mEffect3DViewerMaskHelper == null) {
            mEffect3DViewerMaskHelper = new Effect3DViewerMaskHelper();
        }

        mEffectParam = new Effect3DBaseSurfaceView.EffectParam(srcBmp
                , mEffect3DViewerMaskHelper.readDepthMaskFromStorage(getSrcFilePath())
                , null
        , depthMap, depthMapWidth, depthMapHeight);

        mMainThreadHandler.post(new InitSurfaceViewRunnable());
    }

    @Override
    protected void initDualLens(IDualLensCallback cb, int threadPoolId) {

        // Reads the "Type" argument, defaulting to 1. Only the value 2 turns on import mode.
        if (getArguments() != null) {
            mIsImportMode = getArguments().getInt("Type", 1) == 2;
        }
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d("MeshFragment", "mIsImportMode: " + mIsImportMode);
        }

        if (mIsImportMode) {
            // A dedicated looper thread keeps file splitting off the main thread. onDestroy stops
            // it.
            HandlerThread t = new HandlerThread("DimensionPlusFragment");
            t.start();
            mBackgroundHandler = new PEHandler(this, t.getLooper());

            mBackgroundHandler.post(new GetDepthMapFromFileRunnable());
        } else {
            super.initDualLens(cb, threadPoolId);
        }
    }

    @Override
    protected void setupActionBar(ActionBar actionBar, ActionBarContainer actionBarCt) {
        // Import mode hides the action bar entirely. Otherwise it gets a back button, a title and
        // a save button.
        if (mIsImportMode) {
            actionBar.hide();
        } else {
            actionBarCt.setBackUpEnabled(true);
            actionBarCt.setBackUpOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });

            ActionBarText title = new ActionBarText(getActivity());
            title.setPrimaryText(R.string.photo_enhancer_effect3d_macro);
            actionBarCt.addStartView(title);

            ActionBarItemView save = new ActionBarItemView(getActivity());
            save.setIcon(R.drawable.icon_btn_done_dark);
            save.setContentDescription(getResources().getString(R.string.enhancer_comm_va_save));
            save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // When storage is full a toast is shown and nothing else happens. Otherwise
                    // the save dialog opens and motion input is paused until it is cancelled.
                    if (!PEUtils.checkStorageFullWithToast(getActivity(), getSrcFilePath())) {
                        DialogUtils.showDialog(getFragmentManager(), mSaveDialogListener,
                                "save_dialog", true, mSaveDialogCancelListener, null);
                        unregisterMotionListener();
                    }
                }
            });
            actionBarCt.addEndView(save);
        }
    }

    /**
     * Before the view exists, updates are queued in mQueue instead of posted, so no mask is
     * applied to a missing view.
     */
    private void updateMaskBmp(Bitmap pattern) {
        if (mSurfaceView != null) {
            mMainThreadHandler.post(new UpdateMaskRunnable(pattern));
        } else {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("MeshFragment", "mSurfaceView is null, queue mask bitmap");
            }
            mQueue.add(new UpdateMaskRunnable(pattern));
        }
    }

    private void showSurfaceView() {
        // Called from onCreateView and InitSurfaceViewRunnable, so a null view simply waits for
        // the other caller.
        if (null == mSurfaceView) {
            return;
        }
        mSurfaceView.setEffectParam(mEffectParam);
        mSurfaceView.setVisibility(View.VISIBLE);
    }

    private void processPendingMaskRunnable() {
        // Drains the queue in insertion order; each runnable is posted rather than run inline, so
        // it executes after the current message.
        while (!mQueue.isEmpty()) {
            mMainThreadHandler.post(mQueue.remove());
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (null != mSurfaceView) {
            // The rotation is read on every event so the mapping follows the screen rotation
            // without a configuration hook.
            int surfaceOrientation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            float valueX, valueY;
            // Map the gyro axes to the current screen rotation
            switch (surfaceOrientation) {
                // Example for ROTATION_0: raw values (0.2, 0.3) give valueX = -0.3 and valueY =
                // 0.2. The other rotations swap or negate the same two axes.
                case Surface.ROTATION_90:
                    valueX = -event.values[0];
                    valueY = -event.values[1];
                    break;
                case Surface.ROTATION_180:
                    valueX = event.values[1];
                    valueY = -event.values[0];
                    break;
                case Surface.ROTATION_270:
                    valueX = event.values[0];
                    valueY = event.values[1];
                    break;
                case Surface.ROTATION_0:
                default:
                    valueX = -event.values[1];
                    valueY = event.values[0];
                    break;
            }
            // Only raw readings above 0.5 on axis 0 or 1 hide the mode hint. Negative values never
            // do, whatever the rotation.
            if (0.5f < event.values[0] || 0.5f < event.values[1]) {
                hideToast();
            }
            mSurfaceView.onGyro(valueX, valueY);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Without a gyroscope, swipe mode is forced and the toggle button is hidden, so the mode
     * cannot be switched back.
     */
    private void checkGyroSensorExist() {
        SensorManager sensorManager = getSensorManager();
        Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mGyroSensorExist = null != gyroSensor;
        mIsSwipeMode = !mGyroSensorExist;
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d("MeshFragment", "mGyroExist: " + mGyroSensorExist);
        }
    }

    /**
     * Picks the listener from the current mIsSwipeMode. Callers must not change that flag between
     * a register and its matching unregister.
     */
    private void registerMotionListener() {
        if (mIsSwipeMode) {
            registerGestureListener();
        } else {
            registerGyroListener();
        }
    }

    private void unregisterMotionListener() {
        if (mIsSwipeMode) {
            unregisterGestureListener();
        } else {
            unregisterGyroListener();
        }
    }

    private void registerGyroListener() {
        SensorManager sensorManager = getSensorManager();
        // SENSOR_DELAY_FASTEST delivers readings as often as the sensor allows, keeping the
        // parallax responsive.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
    }

    private void unregisterGyroListener() {
        SensorManager sensorManager = getSensorManager();
        // Removes this fragment from every sensor it listens to, not only the gyroscope.
        sensorManager.unregisterListener(this);
    }

    private void registerGestureListener() {
        // Replaces any earlier move listener. Each move hides the hint toast and forwards the
        // gesture offsets to the surface view.
        mGestureHelper.listenMoveGesture(new Gesture.SimpleOnMoveGestureListener() {
            @Override
            public boolean onGestureProgress(Gesture.IMoveGesture move) {
                hideToast();
                mSurfaceView.onTouch(move.getOffsetX(), move.getOffsetY());
                return true;
            }
        });
    }

    private void unregisterGestureListener() {
        // Passing null clears the move listener so swipes no longer reach the view.
        mGestureHelper.listenMoveGesture(null);
    }

    private SensorManager getSensorManager() {
        return (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void modifyResultData(Intent data) {
        // ShareMode is always added, -1 included; PreferType is added only for share mode 0.
        data.putExtra("ShareMode", mShareMode);

        if (mShareMode == 0) {
            data.putExtra("PreferType", "DIMENSION_PLUS");
        }
    }

    private DialogUtils.OnCreateDialogListener mShareDialogListener = new DialogUtils.OnCreateDialogListener() {
        @Override
        public Dialog onCreateDialog(Activity activity) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View shareOptionView = inflater.inflate(R.layout.common_enhancer_web_share_listview, null);
            HtcListView listView = (HtcListView) shareOptionView.findViewById(R.id.listview);
            listView.setChoiceMode(HtcListView.CHOICE_MODE_SINGLE);
            listView.enableAnimation(1, false);

            WebShareAdapter localAdapter = new WebShareAdapter(activity, PEConst.SHARED_OPTION_STRING_DIMENSION_PLUS);

            listView.setAdapter(localAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // Positions 1 and 2 map to share modes 0 and 1. Any other tap resets the mode
                    // to -1 and leaves the dialog open without saving.
                    if (1 == position) {
                        mShareMode = 0;
                    } else if (2 == position) {
                        mShareMode = 1;
                    } else {
                        Log.d("MeshFragment", "onItemClick: Unknown");
                        mShareMode = -1;
                        return;
                    }
                    DialogUtils.dismissDialog(getFragmentManager(), "share_via");
                    DialogUtils.showProgressDialog(getFragmentManager(), false);
                    // Sharing always saves with true as saveImage's first argument, the same as
                    // save option 0.
                    mSurfaceView.saveImage(true, getSrcFilePath(),
                            FileSaveUtils.getJPGSavePath(getSrcFilePath()));
                }
            });

            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(activity)
                    .setTitle(R.string.menu_share).setView(shareOptionView);
            return builder.create();
        }
    };

    private ToolBoxLayout mToolBoxLayout;
    private ToolBox mToolBox;
    private ImageView mShareIcon, mEditIcon;


    @Override
    public void onVisibilityChange(boolean visibility) {
        // In import mode the base class's visibility handling is skipped.
        if (!mIsImportMode) {
            super.onVisibilityChange(visibility);
        }
    }

    private Animator.AnimatorListener mInAnimatorListener = new Animator.AnimatorListener() {

        // Slides the 3D button by the toolbox's layout offset, using the toolbox animation
        // duration so both move together.
        @Override
        public void onAnimationStart(Animator animation) {
            ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(m3DButton, "translationY",
                    mToolBox.getlayoutTranslationOffset());
            translationYAnim.setDuration(getResources().getInteger(
                    R.integer.enhancer_toolbox_animation_duration));
            translationYAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            translationYAnim.start();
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

    private Animator.AnimatorListener mOutAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            // Returns the 3D button to translationY 0 as the toolbox animates out.
            ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(m3DButton, "translationY", 0);
            translationYAnim.setDuration(getResources().getInteger(
                    R.integer.enhancer_toolbox_animation_duration));
            translationYAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            translationYAnim.start();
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


    private void initToolbox(View root) {
        mToolBoxLayout = (ToolBoxLayout) root.findViewById(R.id.toolbox);
        mToolBox = mToolBoxLayout.getToolBoxContent();
        mToolBox.setInAnimationListener(mInAnimatorListener);
        mToolBox.setOutAnimationListener(mOutAnimatorListener);

        // A "type" argument of 1 hides the whole toolbox. The icons are still wired below.
        if (getArguments().getInt("type", 0) == 1) {
            mToolBoxLayout.setVisibility(View.GONE);
        }

        mShareIcon = (ImageView) mToolBox.findViewById(R.id.share);
        ToolBox.setToolBoxIconColor(getActivity(), mShareIcon);
        mShareIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!PEUtils.checkStorageFullWithToast(getActivity(), getSrcFilePath())) {
                    // When PEUtils.isChinaSKU() is true, the share dialog is skipped: share mode 1
                    // is set and the image is saved at once. Either way motion input is paused;
                    // the share dialog reuses mSaveDialogCancelListener to restore it.
                    if (PEUtils.isChinaSKU()) {
                        mShareMode = 1;
                        DialogUtils.showProgressDialog(getFragmentManager(), false);
                        mSurfaceView.saveImage(true, getSrcFilePath(),
                                FileSaveUtils.getJPGSavePath(getSrcFilePath()));
                    } else {
                        DialogUtils.showDialog(getFragmentManager(), mShareDialogListener,
                                "share_via", true, mSaveDialogCancelListener, null);
                    }
                    unregisterMotionListener();
                }
            }
        });

        mEditIcon = (ImageView) mToolBox.findViewById(R.id.edit);
        ToolBox.setToolBoxIconColor(getActivity(), mEditIcon);
        mEditIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CutActivity.class);
                intent.putExtra("FilePath", getSrcFilePath());
                intent.putExtra("LaunchBy3DViewer", true);
                // The saved mask path is passed only when the helper exists and a mask file is
                // present for this source. The cut screen's result comes back through
                // onActivityResult with request code 1000.
                if (mEffect3DViewerMaskHelper != null) {
                    String maskFilePath = mEffect3DViewerMaskHelper.getDepthMaskPathIfExist(getSrcFilePath());
                    if (maskFilePath != null) {
                        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                            Log.d("MeshFragment", "LaunchBy3DViewer, maskFilePath: " + maskFilePath);
                        }
                        intent.putExtra("CONST_3DMASK_PATH", maskFilePath);
                    }
                }
                startActivityForResult(intent, 1000);
            }
        });
    }
}
