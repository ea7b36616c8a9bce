/*
 * Runs the face fusion screen as a chain of state objects. A source photo is decoded for display,
 * the fusion engine detects its faces, and the user picks one face; a destination photo then goes
 * through the same steps, and a surface view renders the blend. One pointer, mCurrentState,
 * receives every async-task result, picker result and renderer callback, so a state must be
 * entered before the callbacks it expects arrive. Decoding always comes before detection, because
 * detection crops face thumbnails from the display bitmap. The engine and the FaceImageProperty
 * objects that own the bitmaps are shared among states and released in onDestroy; saving offers a
 * still image or a video, then scans, broadcasts and finishes.
 */
package com.htc.photoenhancer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.facefusion.FaceFusionEngine;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.imagefile.ImageFileFactory;
import com.htc.photoenhancer.imagefile.PanoramaPlusImageFile;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.exif.HtcExifHelper;
import com.htc.photoenhancer.widget.EnhancerSeekBar;
import com.htc.photoenhancer.widget.FaceFusionSurfaceView;
import com.htc.photoenhancer.widget.FaceRectImageView;
import com.htc.photoenhancer.widget.IRendererCallback;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class FaceFusionFragment extends AbsEffectFragment implements
        AbsEffectActivity.OnBackPressedListener, IRendererCallback {

    /**
     * Selects which side an image feeds: SRC goes with picker request code 1000 and engine
     * setSrcImage, DST with request code 1001 and setDstImage.
     */
    private enum Type {
        SRC, DST
    }

    private static final String TAG = "FaceFusionFragment";
    private static final String FILE_SAVE_DIALOG_TAG = "save_dialog";

    private ActionBarItemView mActionItemSave = null;
    private ActionBarText mActionItemText = null;
    private FaceRectImageView mImageView;
    private DecodePreviewImageTask mDecodePreviewImageTask;
    private DetectFaceTask mDetectFaceTask;
    private FaceFusionEngine mEngine;
    private FaceFusionSurfaceView mSurfaceView;
    private ImageView mSrcThumb;
    private ImageView mDstThumb;
    private RelativeLayout mControlContainer;
    /**
     * Longest side, in pixels, that a decoded bitmap may have before detection; 0 means
     * calculateMaxSourceSize has not run yet.
     */
    private int mMaxSourceSize = 0;
    private BIRecorder mBIRecorder;

    /**
     * Set when a video save starts and cleared only in the failure branch of OnFileSaveCompleted;
     * while it is set, onResume leaves the surface view paused and a rebuilt surface view is
     * paused too.
     */
    private boolean mSavingVideo = false;
    private SaveFileTask mSaveFileTask;
    /**
     * One instance per step of the flow, created in onCreate and destroyed in onDestroy;
     * mCurrentState points at whichever state ran enter() last, and it is null before the first
     * entry and after destroy.
     */
    private FaceFusionState mCancelRepickState;
    private FaceFusionState mRepickState;
    private FaceFusionState mSrcState;
    private FaceFusionState mSrcFinalState;
    private FaceFusionState mDstState;
    private FaceFusionState mFusionState;
    private FaceFusionState mCurrentState = null;
    private EnhancerSeekBar mSeekBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mSrcState and mSrcFinalState end up holding the same FaceImageProperty, because
        // SourceInitialState passes its own property to mSrcFinalState.enter.
        mSrcState = new SourceInitialState();
        mSrcFinalState = new SourceFinalState();
        mDstState = new DestinationInitialState();
        mFusionState = new FusionState();
        mRepickState = new RepickState();
        mCancelRepickState = new CancelRepickState();

        // Registers this feature's name with the recorder and writes its log, but only when
        // getInstance returned an instance.
        mBIRecorder = BIRecorder.getInstance();
        if (mBIRecorder != null) {
            mBIRecorder.add("face fusion");
            mBIRecorder.writeLog(this.getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.specific_enhancer_face_fusion, container, false);

        // Taps on the root, the image view and later the surface view all toggle the system UI,
        // which shows or hides the action bar through onSystemUiShow and onSystemUiHide.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSystemUi();
            }
        });

        mImageView = (FaceRectImageView) v.findViewById(R.id.src_image);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSystemUi();
            }
        });
        mSrcThumb = (ImageView) v.findViewById(R.id.src_thumb);
        mDstThumb = (ImageView) v.findViewById(R.id.dst_thumb);
        // The tap is routed through whichever state is current, which opens the picker with
        // request code 1001; the result comes back through onActivityResult.
        mDstThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentState.onPickImage(Type.DST);
            }
        });
        mControlContainer = (RelativeLayout) v.findViewById(R.id.control_container);
        mSeekBar = new EnhancerSeekBar(v.findViewById(R.id.seek_bar_main));
        mSeekBar.setAppearance(R.drawable.effects_progress_05);
        mSeekBar.hide();
        // Only TRACKING events push the ratio, so the blend follows the thumb while it is dragged;
        // before a surface view exists the listener does nothing.
        mSeekBar.addEventListener(new EnhancerSeekBar.SeekBarEventListener() {
            @Override
            public void onValueChanged(
                    EnhancerSeekBar.SeekBarEventListener.TrackEvent ev,
                    int progress,
                    boolean fromUser,
                    EnhancerSeekBar seekBar) {
                if (ev == EnhancerSeekBar.SeekBarEventListener.TrackEvent.TRACKING && null != mSurfaceView) {
                    mSurfaceView.setFusionMixRatio(seekBar.getProgressPercentage());
                }
            }
        });

        // Applies the orientation-specific margins once at creation; onConfigurationChanged
        // repeats this on each rotation.
        relayout(v, getResources().getConfiguration().orientation);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before any detection, because DetectFaceTask passes mMaxSourceSize as the
        // decode cap.
        calculateMaxSourceSize();

        // A non-null state means this fragment object entered a state earlier and has not been
        // destroyed, so that state rebuilds the new views through onRestart instead of starting
        // over.
        if (mCurrentState == null) {
            // first time enter face fusion function
            mSrcState.enter(getSrcUri(), getSrcFilePath(), getTempFilePath(), Type.SRC);
        } else {
            // activity re-created, need recovery image & result view
            mCurrentState.onRestart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips resuming while mSavingVideo is set, so a video save in progress is not disturbed
        // by the live view.
        if (mSurfaceView != null && !mSavingVideo) {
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
    public void onDestroyView() {
        super.onDestroyView();

        // These views belong to the discarded layout, so their references are dropped; a null
        // mSurfaceView makes FusionState build a fresh one on restart.
        mActionItemSave = null;
        mActionItemText = null;
        mSurfaceView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first, so async tasks that finish after this point find no state to call.
        mCurrentState = null;

        // Decode and detection tasks are cancelled with interruption; the save task is cancelled
        // without interrupting a write that is already running.
        if (mDecodePreviewImageTask != null) {
            mDecodePreviewImageTask.cancel(true);
            mDecodePreviewImageTask = null;
        }
        if (mDetectFaceTask != null) {
            mDetectFaceTask.cancel(true);
            mDetectFaceTask = null;
        }
        if (mSaveFileTask != null) {
            mSaveFileTask.cancel(false);
            mSaveFileTask = null;
        }
        // Finishes the engine that detection, ResetImageTask and the surface view share, then lets
        // each state recycle the bitmaps it owns.
        if (mEngine != null) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "onDestroy, finish engine");
            }
            mEngine.finish();
            mEngine = null;
        }

        // mSrcState and mSrcFinalState can hold the same property; the first onDestroy recycles
        // and resets it, so the second finds null bitmaps and has nothing to recycle.
        if (mSrcState != null) {
            mSrcState.onDestroy();
            mSrcState = null;
        }
        if (mSrcFinalState != null) {
            mSrcFinalState.onDestroy();
            mSrcFinalState = null;
        }
        if (mDstState != null) {
            mDstState.onDestroy();
            mDstState = null;
        }
        if (mFusionState != null) {
            mFusionState.onDestroy();
            mFusionState = null;
        }
        if (mRepickState != null) {
            mRepickState.onDestroy();
            mRepickState = null;
        }
        if (mCancelRepickState != null) {
            mCancelRepickState.onDestroy();
            mCancelRepickState = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies margins for the new orientation and refits both image views; each view's tag
        // decides the size it is fitted to.
        relayout(getView(), newConfig.orientation);
        relayoutImageView(mImageView);
        relayoutImageView(mSurfaceView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: "
                    + resultCode + ", data: " + data);
        }

        // Codes 1000 (source) and 1001 (destination) with a cancel or with no data go to
        // onImageSelectCancel. Any other request code finishes the screen. Otherwise the selected
        // Uri goes to the current state, with the side taken from the code.
        if ((requestCode == 1000
                || requestCode == 1001)
                && (resultCode == Activity.RESULT_CANCELED || data == null)) {
            mCurrentState.onImageSelectCancel();
        } else if (requestCode != 1000
                && requestCode != 1001) {
            finish();
        } else if (mCurrentState != null) {
            Type type = Type.SRC;

            if (1001 == requestCode) {
                type = Type.DST;
            }

            // PEUtils derives a file path from the returned Uri, and the state receives both.
            mCurrentState.onImageSelected(data.getData(),
                    PEUtils.getImagePath(getActivity(), data.getData()), type);
        }
    }

    @Override
    public boolean onBackPressed() {
        // True means the state consumed the press, for example by reopening the picker; with no
        // current state, false leaves the press to the caller.
        return mCurrentState != null ? mCurrentState.onBackPressed() : false;
    }

    @Override
    protected void setupActionBar(ActionBar actionBar, ActionBarContainer actionBarContainer) {
        actionBarContainer.setBackUpEnabled(true);
        actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back-up first asks the current state and finishes the screen only when the state
                // declines; FaceFusionState.onFirstFrameDrawn later replaces this listener with
                // one that finishes directly.
                if (onBackPressed() == false) {
                    finish();
                }
            }
        });

        // The title view is kept in mActionItemText so RepickState can put it back after it clears
        // the bar.
        mActionItemText = new ActionBarText(getActivity());
        mActionItemText.setPrimaryText(R.string.photo_enhancer_effect_face_fusion);
        actionBarContainer.addStartView(mActionItemText);
    }

    @Override
    protected void onSystemUiShow() {
        getActionBar().show();
    }

    @Override
    protected void onSystemUiHide() {
        getActionBar().hide();
    }

    @Override
    public void OnFileSaveCompleted(String mimeType, boolean success, String filePath) {
        // On success, copies the source file's last-modified time onto the saved file, then starts
        // the media scan; the scan listener finishes the screen.
        if (success) {
            Toast.makeText(getActivity(), R.string.refocus_save_success, Toast.LENGTH_LONG).show();
            PEUtils.setLastModified(filePath, PEUtils.getLastModified(getSrcFilePath()));

            // scan saved file
            FileSaveUtils.scanFile(getActivity().getApplicationContext(), filePath, mimeType,
                    mOnScanCompletedListener);
        } else {
            // Only the video save reports here: it paused the surface view and turned Save off,
            // so a failure undoes both.
            mSavingVideo = false;
            if (mActionItemSave != null) {
                mActionItemSave.setEnabled(true);
            }
            if (mSurfaceView != null && isResumed()) {
                mSurfaceView.onResume();
            }
            DialogUtils.dismissProgressDialog(getFragmentManager());
            Toast.makeText(getActivity(), R.string.refocus_save_fail, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void OnFirstFrameDrawn() {
        // The state's handler changes views, so the call is posted to the main thread handler; the
        // null check covers a fragment that has already been destroyed.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentState != null) {
                    mCurrentState.onFirstFrameDrawn();
                }
            }
        });
    }

    @Override
    public void onReadyToSave(final ByteBuffer result, final String srcFilePath,
            final String saveFilePath, final int width, final int height) {
        // Creates and starts the save task on the main thread with the rendered buffer and output
        // size; its post-runnable only dismisses the progress dialog.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mSaveFileTask = new SaveFileTask(getActivity(), srcFilePath, getSrcUri(),
                        saveFilePath, width, height);
                mSaveFileTask.setPostRunnable(new SaveFilePostRunnable(getFragmentManager()));
                mSaveFileTask.execute(result);
            }
        });

    }

    /**
     * Builds the save-choice dialog; item order matters, because mSaveItemClickListener treats
     * item 0 as a still image and item 1 as a video.
     */
    private DialogUtils.OnCreateDialogListener mSaveDialogCallback
            = new DialogUtils.OnCreateDialogListener() {
        @Override
        public Dialog onCreateDialog(Activity activity) {
            HtcAlertDialog dialog = new HtcAlertDialog.Builder(FaceFusionFragment.this.getActivity())
                    .setTitle(R.string.enhancer_comm_va_save)
                    .setItems(
                            R.array.photo_enhancer_four_seasons_save_options,
                            mSaveItemClickListener)
                    .create();
            PEUtils.setFullScreenFlag(dialog);
            return dialog;
        }
    };

    private DialogInterface.OnClickListener mSaveItemClickListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Shows a progress dialog and disables Save before either save starts, so Save cannot
            // be tapped again while saving.
            DialogUtils.showProgressDialog(getFragmentManager(), false);
            mActionItemSave.setEnabled(false);

            if (which == 0) {
                // The still image size comes from calculateSaveSize, which compares the chosen
                // face sizes of both sides; the output path is derived from the source path.
                Point p = calculateSaveSize(mSrcState.mProperty, mDstState.mProperty);
                mSurfaceView.saveImage(getSrcFilePath(), FileSaveUtils.getJPGSavePath(getSrcFilePath()),
                        p.x, p.y);
            } else if (which == 1) {
                // For a video, live rendering is paused first and mSavingVideo is set, so that
                // onResume and a rebuilt surface view keep it paused. The video uses the decoded
                // source bitmap size, and the last argument is whether the source file's camera id
                // equals 1.
                mSurfaceView.onPause();
                mSavingVideo = true;
                mSurfaceView.saveVideo(FileSaveUtils.getMP4SavePath(getSrcFilePath()),
                        mSrcState.mProperty.mBitmap.getWidth(),
                        mSrcState.mProperty.mBitmap.getHeight(),
                        HtcExifHelper.getCameraId(getActivity(), getSrcFilePath()) == 1);
            } else {
                Log.w(TAG, "Unknown save type: " + which);
            }
        }
    };

    private MediaScannerConnection.OnScanCompletedListener mOnScanCompletedListener
            = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(final String path, final Uri uri) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "onScanCompleted: " + path + ", uri: " + uri);
            }

            // After the scan, records the saved Uri as cloned from the source Uri, tags it with a
            // fixed type value when the source camera id is 1, and broadcasts the finish action
            // with RESULT_OK, the path and the Uri string.
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(uri);
            MediaManager.cloneSources(getActivity().getApplicationContext(), getSrcUri(),
                    uris, null);

            int id = HtcExifHelper.getCameraId(getActivity(), getSrcFilePath());
            if (id == 1) {
                PEUtils.updateHtcType(getActivity(), uri, 8192L);
            }

            Intent intent = new Intent("com.htc.photoenhancer.facemorph.finish");
            Bundle bundle = new Bundle();
            bundle.putInt("result", Activity.RESULT_OK);
            bundle.putString("filePath", path);
            bundle.putString("uriString", uri.toString());
            intent.putExtras(bundle);
            getActivity().sendBroadcast(intent);

            // Dismissing the dialog and finishing are UI work, so both are posted to the main
            // thread handler.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.dismissProgressDialog(getFragmentManager());
                    finish();
                }
            });
        }
    };

    /**
     * Portrait lays the controls out horizontally: thumbnails pushed left and right, a full-width
     * seek bar, and the thumb container above it. Landscape turns the same pieces vertical, with a
     * full-height seek bar and the thumb container on its start side. Thumbnail views that the
     * layout lacks are skipped by null checks; the seek bar is not checked.
     */
    private void relayout(View rootView, int orientation) {
        Resources res = getResources();

        // image border
        RelativeLayout thumbSrcBorder
                = (RelativeLayout) rootView.findViewById(R.id.src_thumb_border);
        if (thumbSrcBorder != null) {
            RelativeLayout.LayoutParams thumbSrcParams
                    = (RelativeLayout.LayoutParams) thumbSrcBorder.getLayoutParams();
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                thumbSrcParams.leftMargin = res.getDimensionPixelSize(R.dimen.margin_l);
                thumbSrcParams.bottomMargin = 0;
            } else {
                thumbSrcParams.leftMargin = 0;
                thumbSrcParams.bottomMargin = res.getDimensionPixelSize(R.dimen.margin_l);
            }
            thumbSrcBorder.setLayoutParams(thumbSrcParams);
        }

        RelativeLayout thumbDstBorder
                = (RelativeLayout) rootView.findViewById(R.id.dst_thumb_border);

        if (thumbDstBorder != null) {
            RelativeLayout.LayoutParams thumbDstParams
                    = (RelativeLayout.LayoutParams) thumbDstBorder.getLayoutParams();

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                thumbDstParams.rightMargin = res.getDimensionPixelSize(R.dimen.margin_l);
                thumbDstParams.topMargin = 0;
            } else {
                thumbDstParams.rightMargin = 0;
                thumbDstParams.topMargin = res.getDimensionPixelSize(R.dimen.margin_l);
            }
            thumbDstBorder.setLayoutParams(thumbDstParams);
        }

        // seek bar
        RelativeLayout.LayoutParams seekBarParams
                = (RelativeLayout.LayoutParams) mSeekBar.getLayoutParams();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            seekBarParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            seekBarParams.height = res.getDimensionPixelSize(R.dimen.enhancer_seekbar_main_size);
            seekBarParams.leftMargin = res.getDimensionPixelSize(R.dimen.margin_l);
            seekBarParams.rightMargin = res.getDimensionPixelSize(R.dimen.margin_l);
            seekBarParams.topMargin =
                    res.getDimensionPixelSize(R.dimen.enhancer_face_fusion_seekbar_margin_v01);
            seekBarParams.bottomMargin =
                    res.getDimensionPixelSize(R.dimen.enhancer_face_fusion_seekbar_margin_v01);
        } else {
            seekBarParams.width = res.getDimensionPixelSize(R.dimen.enhancer_seekbar_main_size);
            seekBarParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            seekBarParams.leftMargin
                    = res.getDimensionPixelSize(R.dimen.enhancer_face_fusion_seekbar_margin_v01);
            seekBarParams.rightMargin
                    = res.getDimensionPixelSize(R.dimen.enhancer_face_fusion_seekbar_margin_v01);
            seekBarParams.topMargin = res.getDimensionPixelSize(R.dimen.margin_l);
            seekBarParams.bottomMargin = res.getDimensionPixelSize(R.dimen.margin_l);
        }
        mSeekBar.relayout(seekBarParams, orientation == Configuration.ORIENTATION_PORTRAIT);

        // thumb container
        View thumbContainer = rootView.findViewById(R.id.thumb_container);
        // Fresh LayoutParams replace the old ones, so the previous orientation's ABOVE or START_OF
        // rule does not carry over.
        if (thumbContainer != null) {
            RelativeLayout.LayoutParams thumbContainerParams;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                thumbContainerParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        res.getDimensionPixelSize(
                                R.dimen.enhancer_face_fusion_thumb_square_border_size));
                thumbContainerParams.addRule(RelativeLayout.ABOVE, R.id.seek_bar_main);
            } else {
                thumbContainerParams = new RelativeLayout.LayoutParams(
                        res.getDimensionPixelSize(
                                R.dimen.enhancer_face_fusion_thumb_square_border_size),
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                thumbContainerParams.addRule(RelativeLayout.START_OF, R.id.seek_bar_main);
            }
            thumbContainer.setLayoutParams(thumbContainerParams);
        }
    }

    /**
     * When set, the tag is the FaceImageProperty being shown, so the view is fitted to that
     * display bitmap's size; with no tag, the base class's image size is used. The params are
     * changed in place and then centred.
     */
    private void relayoutImageView(View v) {
        if (v != null) {
            FaceImageProperty p = (FaceImageProperty) v.getTag();
            int viewWidth = getImageWidth();
            int ViewHeight = getImageHeight();

            if (p != null) {
                viewWidth = p.mDisplayBitmap.getWidth();
                ViewHeight = p.mDisplayBitmap.getHeight();
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            PEUtils.setLayoutParamToFitScreenSize(getActivity(), lp, viewWidth,
                    ViewHeight);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }

    private static class SaveFilePostRunnable implements Runnable {
        private WeakReference<FragmentManager> mFragmentManager;

        public SaveFilePostRunnable(FragmentManager fragmentManager) {
            mFragmentManager = new WeakReference<FragmentManager>(fragmentManager);
        }

        @Override
        public void run() {
            FragmentManager fragmentManager = mFragmentManager.get();

            if (fragmentManager != null) {
                DialogUtils.dismissProgressDialog(fragmentManager);
            }
        }
    }

    private void calculateMaxSourceSize() {
        // Computed once; later calls keep the first result.
        if (mMaxSourceSize == 0) {
            // Example: a 1280x720 screen has 921600 pixels, below 1920x1080 = 2073600, so the cap
            // is 2688; a 1920x1080 screen is not below the limit, so the cap is 3264.
            Point p = PEUtils.getRealScreenSize(getActivity());

            // 1920x1080
            if (p.x * p.y < 2073600) {
                mMaxSourceSize = 2688;
            } else {
                mMaxSourceSize = 3264;
            }
        }
    }

    /**
     * Shrinks the saved image only when the destination face is under half the source face's
     * width, using the ratio 2 x destination face width / source face width. Example: a 4000x3000
     * source bitmap with a 1000-wide source face and a 300-wide destination face gives ratio 0.6
     * and a 2400x1800 save. A 100-wide destination face would give 0.2 and 800x600, whose short
     * side is under 1080, so the ratio becomes 1080/3000 = 0.36, giving 1440x1080.
     */
    private Point calculateSaveSize(FaceImageProperty src, FaceImageProperty dst) {
        final float scaleRatio = 2.0f;
        final int minimumShortSide = 1080;

        int srcWidth = src.mBitmap.getWidth();
        int srcHeight = src.mBitmap.getHeight();
        int srcShortSide = Math.min(srcWidth, srcHeight);
        int newWidth;
        int newHeight;
        float newScaleRatio;
        Point p = new Point(srcWidth, srcHeight);

        Point srcROI = src.getSelectedFaceROI();
        Point dstROI = dst.getSelectedFaceROI();

        if (dstROI.x * 2 < srcROI.x) {
            newScaleRatio = dstROI.x * scaleRatio / srcROI.x;
            newWidth = (int) (p.x * newScaleRatio);
            newHeight = (int) (p.y * newScaleRatio);
            // The 1080 floor applies only when the source short side is at least 1080; a smaller
            // source keeps the ratio computed above.
            if (srcShortSide >= minimumShortSide
                    && Math.min(newWidth, newHeight) < minimumShortSide) {
                newScaleRatio = (float) minimumShortSide / srcShortSide;
            }
            // The compound assignment truncates each scaled float back to an int.
            p.x *= newScaleRatio;
            p.y *= newScaleRatio;

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                StringBuilder sb = new StringBuilder();
                sb.append("Src width: ").append(src.mBitmap.getWidth())
                        .append(", height: ").append(src.mBitmap.getHeight()).append("\n");
                sb.append("Src ROI: ").append(srcROI.x).append("*").append(srcROI.y)
                        .append("\n");
                sb.append("Dst ROI: ").append(dstROI.x).append("*").append(dstROI.y)
                        .append("\n");
                sb.append("Scale ratio: ").append(newScaleRatio).append("\n");
                sb.append("Save file width: ").append(p.x).append(", height: ").append(p.y);
                Log.d(TAG, sb.toString());
            }
        }

        return p;
    }

    /**
     * Opens the gallery picker for one item; the request code (1000 source, 1001 destination)
     * comes back in onActivityResult and tells which side was picked.
     */
    private void launchGalleryPicker(int requestCode) {
        PEUtils.launchGalleryPicker(this, requestCode, 0, 0, 0,
                R.string.photo_enhancer_picker_single_item_face_morph, false, false, true, true);
    }

    /**
     * Loads one side's stored bitmap back into the engine after a repick is cancelled, because
     * detecting the repicked image replaced that side's image in the engine. On success, the
     * current state starts fusion again; on failure, only the dialog is dismissed.
     */
    private class ResetImageTask extends AsyncTask<Void, Void, Boolean> {
        FaceImageProperty mResetTarget;

        public ResetImageTask(FaceImageProperty property) {
            mResetTarget = property;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtils.showProgressDialog(getFragmentManager(), false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FaceFusionEngine.FaceInfo f;

            if (mResetTarget.mType == Type.SRC) {
                f = mEngine.setSrcImage(mResetTarget.mBitmap);
            } else {
                f = mEngine.setDstImage(mResetTarget.mBitmap);
            }

            // A null FaceInfo from the engine counts as failure.
            return f != null ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (mCurrentState != null) {
                    mCurrentState.onStartFaceFusion();
                }
            } else {
                Log.w(TAG, "Reset image failed!");
                DialogUtils.dismissProgressDialog(getFragmentManager());
            }
        }
    }

    /**
     * First async step for a newly picked image: shows the progress dialog, builds the
     * screen-sized bitmap off the main thread, then reports to whichever state is current.
     */
    private class DecodePreviewImageTask extends AsyncTask<Void, Void, Boolean> {
        private FaceImageProperty mProperty;

        public DecodePreviewImageTask(FaceImageProperty property) {
            mProperty = property;
        }

        @Override
        protected void onPreExecute() {
            DialogUtils.showProgressDialog(getFragmentManager(), false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return mProperty.createDisplayBitmap(getActivity());
        }

        /**
         * The state may have changed while decoding, so the result goes to whichever state is
         * current, or nowhere after destroy.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (mCurrentState != null) {
                    mCurrentState.onDecodeBitmapDone();
                }
            } else if (mCurrentState != null) {
                mCurrentState.onDecodeBitmapFailed();
            }
        }
    }

    /**
     * Second async step, started only from onDecodeBitmapDone: decodes the full bitmap, loads it
     * into the engine and detects faces. False, whether from a failed decode or from no face
     * found, reaches onInvalidImage.
     */
    private class DetectFaceTask extends AsyncTask<Void, Void, Boolean> {
        private FaceImageProperty mProperty;

        public DetectFaceTask(FaceImageProperty property) {
            mProperty = property;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return mProperty.doFaceDetection(getActivity(), mEngine, mMaxSourceSize);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (mCurrentState != null) {
                    mCurrentState.onFaceDetectDone();
                }
            } else {
                if (mCurrentState != null) {
                    mCurrentState.onInvalidImage();
                }
            }
        }
    }

    /**
     * Holds one picked image: its file; mBitmap, the decoded bitmap given to the engine;
     * mDisplayBitmap, the screen-sized bitmap shown; the detected faces; per-face thumbnails keyed
     * by face index; and the chosen face. Face rects are in mBitmap coordinates, and an
     * mSelectedIndex of -1 means no face has been chosen.
     */
    private static class FaceImageProperty {
        private Type mType;
        private ImageFile mImageFile;
        private Bitmap mBitmap = null;
        private Bitmap mDisplayBitmap = null;
        private SparseArray<Bitmap> mFaceThumbBitmaps = null;
        private FaceFusionEngine.FaceInfo mFaceInfo = null;
        private int mSelectedIndex = -1;
        private int mHintStrId = R.string.photo_enhancer_face_fusion_select_multiple_faces;
        private boolean mSkipSelected = false;
        private FaceRectImageView.OnFaceSelectedListener mListener = null;

        /**
         * Copies references, not pixels, so the copy and the original share bitmaps; swapProperty
         * resets the original afterwards so that only the copy recycles them. mSkipSelected and
         * mHintStrId are not copied and keep their defaults.
         */
        public FaceImageProperty(FaceImageProperty target) {
            mImageFile = target.mImageFile;
            mBitmap = target.mBitmap;
            mDisplayBitmap = target.mDisplayBitmap;
            mFaceThumbBitmaps = target.mFaceThumbBitmaps;
            mFaceInfo = target.mFaceInfo;
            mListener = target.mListener;
            mType = target.mType;
            mSelectedIndex = target.mSelectedIndex;
        }

        public FaceImageProperty(ImageFile imageFile, Type type,
                FaceRectImageView.OnFaceSelectedListener listener) {
            mImageFile = imageFile;
            mType = type;
            mListener = listener;
        }

        public boolean isValidImage() {
            boolean result = true;
            float aspectRatio = mImageFile.getAspectRatio();
            // Accepts aspect ratios from 0.5 to 2 inclusive: a ratio of 3.0 is rejected and 2.0
            // passes. Panorama files are rejected whatever their ratio.
            if (aspectRatio > 2 || aspectRatio < 0.5f) {
                Log.w(TAG, "Reject image, image aspect ratio: " + aspectRatio);
                result = false;
            } else if (mImageFile instanceof PanoramaPlusImageFile) {
                Log.w(TAG, "Reject image, panorama case");
                result = false;
            }

            return result;
        }

        /**
         * Drops references without recycling; call clearBitmap first when this object owns the
         * bitmaps, or call this alone when another object has taken them over.
         */
        public void reset() {
            mImageFile = null;
            mFaceInfo = null;
            mSelectedIndex = -1;

            mBitmap = null;
            mDisplayBitmap = null;
            mFaceThumbBitmaps = null;
            mFaceInfo = null;
        }

        /**
         * Recycles every bitmap this object references. Thumbnails were stored under keys 0 to
         * count-1, so get(i) for i from 0 to size-1 reaches each one.
         */
        public void clearBitmap() {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
            if (mDisplayBitmap != null && !mDisplayBitmap.isRecycled()) {
                mDisplayBitmap.recycle();
            }
            mDisplayBitmap = null;

            if (mFaceThumbBitmaps != null) {
                int size = mFaceThumbBitmaps.size();
                Bitmap bitmap;

                for (int i = 0; i < size; i++) {
                    bitmap = mFaceThumbBitmaps.get(i);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                mFaceThumbBitmaps.clear();
                mFaceThumbBitmaps = null;
            }
        }

        /**
         * Create a bitmap fit into screen size.
         */
        public boolean createDisplayBitmap(Context context) {
            // Runs on the DecodePreviewImageTask thread; a null bitmap makes that task report
            // onDecodeBitmapFailed.
            mDisplayBitmap = mImageFile.createScreenSizeBitmap(context);
            return mDisplayBitmap != null;
        }

        /**
         * Requires createDisplayBitmap to have succeeded, because the thumbnail scale and crops
         * use mDisplayBitmap. Detection also replaces the engine's image for this side. Returns
         * true only when a bitmap was decoded and at least one face was found.
         */
        public boolean doFaceDetection(Context context, FaceFusionEngine engine, int maxTextureSize) {
            // Example with a 3264 cap: a 3000x2000 file is decoded whole, and the image file's own
            // decoder is tried if BitmapFactory returns null; a 4000x3000 file takes the else
            // branch and is decoded at a size that fits within 3264x3264.
            int[] srcSize = mImageFile.getOriginalDimensions();
            int bitmapWidth = srcSize[0];
            int bitmapHeight = srcSize[1];

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "source path: " + mImageFile.getFilePath() + ", width: " + bitmapWidth
                        + ", height: " + bitmapHeight);
            }

            // Decode bitmap, downscaled if larger than the maximum texture size
            if (srcSize[0] <= maxTextureSize && srcSize[1] <= maxTextureSize) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferQualityOverSpeed = true;
                mBitmap = BitmapFactory.decodeFile(mImageFile.getFilePath(), options);

                if (mBitmap == null) {
                    Log.w(TAG, "Try using IMGLIB for decoding");
                    mBitmap = mImageFile.createBitmap(bitmapWidth, bitmapHeight);
                }
            } else {
                int[] newSize = ImageUtil.calculateImageFitTargetSize(srcSize[0], srcSize[1],
                        maxTextureSize, maxTextureSize, (float) srcSize[0] / srcSize[1]);
                bitmapWidth = newSize[0];
                bitmapHeight = newSize[1];

                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.d(TAG, "resize, width: " + bitmapWidth
                            + ", height: " + bitmapHeight);
                }

                mBitmap = mImageFile.createBitmap(bitmapWidth, bitmapHeight);
            }

            if (mBitmap == null) {
                Log.w(TAG, "Decode source bitmap failed.");
                return false;
            }

            // Do face detection
            mFaceInfo = mType == Type.SRC ? engine.setSrcImage(mBitmap) : engine.setDstImage(mBitmap);


            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                if (mFaceInfo == null) {
                    Log.w(TAG, "getFaceInfo failed.");
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append("===============Face info===============\n");
                    builder.append("FaceInfo type: ").append(mType).append("\n")
                            .append("Face num: ").append(mFaceInfo.mNumOfFace).append("\n");

                    if (mFaceInfo.mNumOfFace > 0 && mFaceInfo.mFaces != null) {
                        int index = 0;
                        for (Rect r : mFaceInfo.mFaces) {
                            builder.append("Face").append(index).append(": ");

                            if (r == null) {
                                builder.append("null").append("\n");
                            } else {
                                builder.append(r.toString()).append("\n")
                                        .append("Width: ").append(r.width())
                                        .append(", height: ").append(r.height()).append("\n");
                            }

                            index++;
                        }
                    }
                    builder.append("=======================================");
                    Log.d(TAG, builder.toString());
                }
            }


            int faceCount = getFaceCount();

            // Also covers a null FaceInfo, for which getFaceCount returns 0.
            if (faceCount < 1) {
                // No face detected
                return false;
            }

            for (Rect r : mFaceInfo.mFaces) {
                // To correct cases like face region out of image
                ImageUtil.makeRectValid(r, mBitmap.getWidth(), mBitmap.getHeight(), 0);
            }

            // With exactly one face, onFaceDetectDone selects it without asking the user.
            mSkipSelected = faceCount == 1;

            // Rescale the faces for face thumbnails
            float scaleRatio = (float) mDisplayBitmap.getWidth() / mBitmap.getWidth();
            // scaleRatio maps mBitmap coordinates to display coordinates: a 3264-wide bitmap shown
            // 1080 wide gives about 0.331, so a face edge at x=900 lands near x=298.
            mFaceThumbBitmaps = new SparseArray<Bitmap>(faceCount);

            int index = 0;
            Rect imageRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

            // Each face rect is enlarged within the image, scaled into display coordinates and
            // cropped from mDisplayBitmap; each crop is stored under its face's index so
            // getFaceThumbnail can find it by mSelectedIndex.
            for (Rect r : mFaceInfo.mFaces) {
                Rect faceRect = getFaceThumbRect(imageRect, r,
                        scaleRatio, mDisplayBitmap.getWidth(), mDisplayBitmap.getHeight(), 0);
                mFaceThumbBitmaps.put(index, Bitmap.createBitmap(mDisplayBitmap, faceRect.left,
                        faceRect.top, faceRect.width(), faceRect.height()));
                index++;
            }

            return true;
        }

        private int getFaceCount() {
            return mFaceInfo == null ? 0 : mFaceInfo.mNumOfFace;
        }

        public Rect[] getFacesRect() {
            return mFaceInfo == null ? null : mFaceInfo.mFaces;
        }

        /**
         * Gives the chosen face's width and height in mBitmap pixels for calculateSaveSize; null
         * when no face is chosen or no FaceInfo exists.
         */
        public Point getSelectedFaceROI() {
            Point point;

            if (mFaceInfo != null && mSelectedIndex >= 0 && mSelectedIndex <= getFaceCount()) {
                Rect r = mFaceInfo.mFaces[mSelectedIndex];
                point = new Point(r.width(), r.height());
            } else {
                point = null;
            }

            return point;
        }

        public int getHintStringId() {
            return mHintStrId;
        }

        /**
         * Thumbnails are keyed by face index, so this returns the crop of the chosen face.
         */
        public Bitmap getFaceThumbnail() {
            return mFaceThumbBitmaps.get(mSelectedIndex);
        }

        /**
         * Get the thumbnail rect of a face.
         *
         * @param imageRect    source image rect
         * @param originalFaceRect    original detect face rect
         * @param scaleRatio    scale ratio between original bitmap and thumb bitmap
         * @param dstWidth    thumb bitmap width
         * @param dstHeight    thumb bitmap height
         * @param minimumMargin    margin passed to the rect scaling
         * @return thumbnail rect
         */
        private Rect getFaceThumbRect(Rect imageRect, Rect originalFaceRect, float scaleRatio,
                int dstWidth, int dstHeight, int minimumMargin) {
            // Enlarges the detected face within the image bounds, truncates the result to whole
            // pixels, then scales it in place into thumbnail coordinates.
            RectF enlargeRect = PEUtils.enlargeFaceRange(imageRect, originalFaceRect, true);
            Rect face = new Rect(
                    (int) enlargeRect.left, (int) enlargeRect.top,
                    (int) enlargeRect.right, (int) enlargeRect.bottom);

            ImageUtil.scaleRect(face, scaleRatio, dstWidth, dstHeight, minimumMargin);
            return face;
        }
    }

    /**
     * Base state holding the behaviour every step shares; subclasses override what differs. A
     * state is also the face-tap listener for the property it creates, so taps on faces reach that
     * state.
     */
    protected class FaceFusionState extends State implements
            FaceRectImageView.OnFaceSelectedListener {
        protected FaceImageProperty mProperty = null;

        @Override
        public String getTagName() {
            return "FaceFusionState";
        }


        @Override
        public void enter() {
            super.enter();
            // Every state becomes current through this assignment, because all overloads of enter
            // lead here.
            mCurrentState = this;
        }

        /**
         * Adopts the given property without copying it, so the giving state and this one share it.
         */
        public void enter(FaceImageProperty property) {
            mProperty = property;
            enter();
        }

        /**
         * Only logs and makes this state current; the subclasses that override it build their own
         * property.
         */
        public void enter(Uri uri, String filePath, String tempFilePath, Type type) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " enter, uri: " + uri + ", filePath: " + filePath
                        + ", tempFilePath: " + tempFilePath + ", type: " + type);
            }
            enter();
        }

        public void enter(Uri uri, String filePath, Type type) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " enter, uri: " + uri + ", filePath: " + filePath
                        + ", type: " + type);
            }
            enter();
        }

        public void onDecodeBitmapDone() {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " onDecodeBitmapDone");
            }

            // Shows the display bitmap and tags the view so relayout fits it, then starts
            // detection, which needs that display bitmap.
            mImageView.clearFaceRects();
            mImageView.setImageBitmap(mProperty.mDisplayBitmap);
            mImageView.setTag(mProperty);
            mImageView.setVisibility(View.VISIBLE);
            relayoutImageView(mImageView);

            // Start face detection
            mDetectFaceTask = new DetectFaceTask(mProperty);
            mDetectFaceTask.execute();
        }

        public void onDecodeBitmapFailed() {
            Log.w("FaceFusionState", getName() + " onDecodeBitmapFailed");
            DialogUtils.dismissProgressDialog(getFragmentManager());
            Toast.makeText(getActivity(), R.string.unable_to_load_photo, Toast.LENGTH_LONG).show();
            finish();
        }

        public void onFaceDetectDone() {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " onFaceDetectDone");
            }

            // The single-face path leaves the progress dialog up; it is dismissed later, by
            // showResult or onFirstFrameDrawn.
            if (mProperty.mSkipSelected) {
                onFaceSelected(0);
            } else {
                Toast.makeText(getActivity(), mProperty.getHintStringId(), Toast.LENGTH_LONG).show();
                mImageView.setImageBitmap(mProperty.mDisplayBitmap);
                // The source dimensions let the view map face rects, which are in mBitmap
                // coordinates, onto the display bitmap; taps go to the property's listener, the
                // state that created it.
                mImageView.setSrcImageWidthHeight(mProperty.mBitmap.getWidth(), mProperty.mBitmap.getHeight());
                mImageView.setOnFaceSelectedListener(mProperty.mListener);
                mImageView.setFacesRects(mProperty.getFacesRect());

                DialogUtils.dismissProgressDialog(getFragmentManager());
            }
        }

        @Override
        public void onFaceSelected(int index) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " onFaceSelected, index: " + index);
            }
            mProperty.mSelectedIndex = index;
        }

        public void onFirstFrameDrawn() {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " onFirstFrameDrawn");
            }
            // Runs once the fused image is on screen: hides the still image, rebuilds the action
            // bar with a Save button, and shows the seek bar and thumbnails. From here on, back-up
            // finishes directly instead of asking onBackPressed.
            mImageView.setVisibility(View.GONE);
            ActionBarContainer container = getActionBarContainer();
            container.removeAllViews();
            container.setBackUpEnabled(true);
            container.setBackUpOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ActionBarText text = new ActionBarText(getActivity());
            text.setPrimaryText(R.string.photo_enhancer_effect_face_fusion);
            container.addStartView(text);

            mActionItemSave = new ActionBarItemView(getActivity());
            mActionItemSave.setIcon(R.drawable.icon_btn_done_dark);
            mActionItemSave.setContentDescription(
                    getResources().getString(R.string.enhancer_comm_va_save));
            // Save shows the choice dialog only when storage is not full; otherwise the storage
            // check shows its own toast.
            mActionItemSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // save and finish
                    if (!PEUtils.checkStorageFullWithToast(getActivity(), getSrcFilePath())) {
                        DialogUtils.showDialog(
                                getFragmentManager(),
                                mSaveDialogCallback,
                                FILE_SAVE_DIALOG_TAG,
                                true,
                                null,
                                null);
                    }
                }
            });
            container.addEndView(mActionItemSave);

            mSeekBar.show();
            mControlContainer.setVisibility(View.VISIBLE);
            DialogUtils.dismissProgressDialog(getFragmentManager());
        }

        public void onImageSelectCancel() {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " onImageSelectCancel");
            }
        }

        public void onImageSelected(Uri uri, String filePath, Type type) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " onImageSelected");
            }
            // Hides the thumbnails while the newly picked image is processed; a later state shows
            // them again.
            mControlContainer.setVisibility(View.GONE);
        }

        public void onInvalidImage() {
            Log.w("FaceFusionState", getName() + " onInvalidImage");
            // Only shows a toast here; each subclass decides whether to finish or reopen the
            // picker.
            Toast.makeText(getActivity(), R.string.photo_enhancer_face_fusion_unavailable, Toast.LENGTH_LONG).show();
        }

        public void onPickImage(Type type) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " onPickImage, type: " + type);
            }
            launchGalleryPicker(type == Type.SRC ? 1000
                    : 1001);
        }

        public void onStartFaceFusion() {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " onStartFaceFusion");
            }
            // Every state starts fusion through the shared FusionState.
            mFusionState.enter();
        }

        public boolean onBackPressed() {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " onBackPressed");
            }
            // False leaves back handling to the screen; states that reopen the picker return true
            // instead.
            return false;
        }

        public void onDestroy() {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " onDestroy");
            }
            // Recycles and drops this state's property; when another state shares it, the second
            // clear finds it already empty.
            if (mProperty != null) {
                mProperty.clearBitmap();
                mProperty.reset();
                mProperty = null;
            }
        }

        /**
         * Replaces this state's image with one prepared by RepickState. The old bitmaps are
         * recycled, the new fields are copied into a new object, and the donor is reset, so
         * clearing the donor later leaves the copied bitmaps alone.
         */
        protected void swapProperty(FaceImageProperty newProperty) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionState", getName() + " swapProperty");
            }
            mProperty.clearBitmap();
            mProperty.reset();
            mProperty = new FaceImageProperty(newProperty);
            newProperty.reset();
            mImageView.setTag(mProperty);
        }

        protected FaceImageProperty createImageProperty(Context context, Uri uri,
                String filePath, String mimeType, int degree,
                Type type, FaceRectImageView.OnFaceSelectedListener listener) {
            return createImageProperty(context, uri, filePath, null, mimeType, degree, type, listener);
        }

        protected FaceImageProperty createImageProperty(Context context, Uri uri,
                String filePath, String tempFilePath, String mimeType, int degree,
                Type type, FaceRectImageView.OnFaceSelectedListener listener) {
            // ImageFileFactory picks the file type; callers here pass a null MIME type and
            // Integer.MIN_VALUE as the degree.
            ImageFile imageFile = ImageFileFactory.createImageFile(getActivity(),
                    uri, filePath, tempFilePath, mimeType, degree);

            return new FaceImageProperty(imageFile, type, listener);
        }

        protected void decodeImage(FaceImageProperty property) {
            // Kept in the fragment field so onDestroy can cancel it.
            mDecodePreviewImageTask = new DecodePreviewImageTask(property);
            mDecodePreviewImageTask.execute();
        }

        protected void setSrcThumb(Bitmap bitmap) {
            mSrcThumb.setImageBitmap(bitmap);
        }

        protected void setDstThumb(Bitmap bitmap) {
            mDstThumb.setImageBitmap(bitmap);
        }
    }

    private class SourceInitialState extends FaceFusionState {
        @Override
        public void enter(Uri uri, String filePath, String tempFilePath, Type type) {
            super.enter(uri, filePath, tempFilePath, type);

            // The engine is created once, on first entry, and shared by detection, reset and
            // rendering until onDestroy.
            if (mEngine == null) {
                mEngine = new FaceFusionEngine(getActivity().getApplicationContext());
            }
            // A property survives when this state is re-entered from onRestart, so it is built
            // only the first time.
            if (mProperty == null) {
                mProperty = createImageProperty(getActivity(), uri, filePath, tempFilePath, null,
                        Integer.MIN_VALUE, Type.SRC, this);
            }

            if (!mProperty.isValidImage()) {
                onInvalidImage();
            } else {
                decodeImage(mProperty);
            }
        }

        @Override
        public void swapProperty(FaceImageProperty newProperty) {
            super.swapProperty(newProperty);
            // Refreshes the source thumbnail with the newly chosen face.
            setSrcThumb(mProperty.getFaceThumbnail());
        }

        @Override
        public void onRestart() {
            super.onRestart();

            // Resumes at the step the async work had reached before re-creation, judged by which
            // bitmaps exist.
            if (mProperty.mDisplayBitmap == null) {
                // display bitmap not ready yet
                enter();
            } else if (mProperty.mBitmap == null) {
                // display bitmap ready, redo face detection
                onDecodeBitmapDone();
            } else {
                // faces detected, restore ui
                onFaceDetectDone();
                mImageView.setTag(mProperty);
                relayoutImageView(mImageView);
            }
        }

        @Override
        public void onFaceSelected(int index) {
            super.onFaceSelected(index);
            // Hands this same property to mSrcFinalState, which then holds it as well.
            mSrcFinalState.enter(mProperty);
        }

        @Override
        public void onImageSelectCancel() {
            super.onImageSelectCancel();
            // For this state, the base onBackPressed only logs and returns false.
            onBackPressed();
        }

        @Override
        public void onInvalidImage() {
            super.onInvalidImage();
            // Without a usable source image there is nothing to fuse, so the screen closes.
            finish();
        }
    }

    private class SourceFinalState extends FaceFusionState {
        @Override
        public void enter(FaceImageProperty property) {
            super.enter(property);
            showResult();
        }

        @Override
        public void onImageSelected(Uri uri, String filePath, Type type) {
            super.onImageSelected(uri, filePath, type);
            // The picked destination goes to mDstState, which builds its own property for it.
            mDstState.enter(uri, filePath, type);
        }

        @Override
        public void onRestart() {
            super.onRestart();
            showResult();
        }

        /**
         * Shows the chosen source face as a thumbnail and the full source image, then waits for a
         * destination to be picked through the destination thumbnail.
         */
        private void showResult() {
            setSrcThumb(mProperty.getFaceThumbnail());

            mImageView.setTag(mProperty);
            mImageView.clearFaceRects();
            mImageView.setImageBitmap(mProperty.mDisplayBitmap);

            relayoutImageView(mImageView);
            mControlContainer.setVisibility(View.VISIBLE);
            DialogUtils.dismissProgressDialog(getFragmentManager());
        }
    }

    private class DestinationInitialState extends FaceFusionState {
        /**
         * Holds the previously picked destination while a newer pick is decoded and detected; it
         * is released when a face is chosen, on the next pick, or on destroy.
         */
        private FaceImageProperty mTempProperty = null;

        @Override
        public void enter(Uri uri, String filePath, Type type) {
            super.enter(uri, filePath, type);
            // A property left from an earlier pass is recycled here; onImageSelected first moves
            // the current one to mTempProperty and nulls mProperty, so that one is kept.
            if (mProperty != null) {
                mProperty.clearBitmap();
                mProperty.reset();
            }
            mProperty = createImageProperty(getActivity(), uri, filePath, null,
                    Integer.MIN_VALUE, Type.DST, this);

            if (!mProperty.isValidImage()) {
                onInvalidImage();
            } else {
                decodeImage(mProperty);
            }
        }

        @Override
        public void swapProperty(FaceImageProperty newProperty) {
            super.swapProperty(newProperty);
            setDstThumb(mProperty.getFaceThumbnail());
        }

        @Override
        public void onRestart() {
            super.onRestart();

            if (mProperty.mDisplayBitmap == null) {
                // display bitmap not ready yet
                enter();
            } else if (mProperty.mBitmap == null) {
                // display bitmap ready, redo face detection
                onDecodeBitmapDone();
            } else {
                // faces detected, restore ui
                onFaceDetectDone();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mTempProperty != null) {
                mTempProperty.clearBitmap();
                mTempProperty.reset();
                mTempProperty = null;
            }
        }

        @Override
        public boolean onBackPressed() {
            super.onBackPressed();
            // Back reopens the destination picker and consumes the press; cancelling that picker
            // returns to the source result.
            launchGalleryPicker(1001);
            return true;
        }

        @Override
        public void onFaceSelected(int index) {
            super.onFaceSelected(index);

            if (mTempProperty != null) {
                mTempProperty.clearBitmap();
                mTempProperty.reset();
                mTempProperty = null;
            }

            // Shows the chosen destination face and starts fusion; the older destination parked in
            // mTempProperty is no longer needed.
            setDstThumb(mProperty.getFaceThumbnail());
            onStartFaceFusion();
        }

        @Override
        public void onImageSelectCancel() {
            super.onImageSelectCancel();
            mImageView.clearFaceRects();
            // Clears the face boxes and returns to the source result screen with the shared source
            // property.
            mSrcFinalState.enter(mSrcState.mProperty);
        }

        @Override
        public void onImageSelected(Uri uri, String filePath, Type type) {
            super.onImageSelected(uri, filePath, type);
            if (mTempProperty != null) {
                mTempProperty.clearBitmap();
                mTempProperty.reset();
            }
            // Parks the current destination in mTempProperty and nulls mProperty, so the re-entry
            // builds a fresh property without recycling the parked one.
            mTempProperty = mProperty;
            mProperty = null;
            enter(uri, filePath, type);
        }

        @Override
        public void onInvalidImage() {
            super.onInvalidImage();

            // An unusable destination reopens the picker rather than closing the screen.
            onBackPressed();
        }
    }

    private class FusionState extends FaceFusionState {
        @Override
        public void enter() {
            super.enter();
            // Entering builds or re-shows the surface view; its first drawn frame triggers
            // onFirstFrameDrawn, which shows Save and the controls.
            startFaceFusion();
        }

        @Override
        public void onImageSelected(Uri uri, String filePath, Type type) {
            super.onImageSelected(uri, filePath, type);
            // The surface view is hidden, not removed, so a cancelled repick can show it again;
            // RepickState removes it once a new face is chosen.
            mSurfaceView.clearFirstDrawn();
            mSurfaceView.setVisibility(View.GONE);
            mControlContainer.setVisibility(View.GONE);
            mRepickState.enter(uri, filePath, type);
        }

        @Override
        public void onRestart() {
            // After re-creation mSurfaceView is null, so startFaceFusion builds a new view in the
            // new layout; the thumbnails are restored from both sides' properties.
            super.onRestart();
            startFaceFusion();
            setSrcThumb(mSrcState.mProperty.getFaceThumbnail());
            setDstThumb(mDstState.mProperty.getFaceThumbnail());
        }

        private void startFaceFusion() {
            // A view is built only when none exists: on the first fusion, after re-creation, or
            // after RepickState removed it. An existing hidden view is only made visible again.
            if (mSurfaceView == null) {
                DialogUtils.showProgressDialog(getFragmentManager(), false);
                mSurfaceView = new FaceFusionSurfaceView(getActivity());
                mSurfaceView.setRendererCallback(FaceFusionFragment.this);
                mSurfaceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSystemUi();
                    }
                });

                mSurfaceView.setEngine(mEngine);
                // The engine already holds both images from detection or ResetImageTask; these
                // indices choose the face to use on each side.
                mSurfaceView.setSrcFaceIndex(mSrcState.mProperty.mSelectedIndex);
                mSurfaceView.setDstFaceIndex(mDstState.mProperty.mSelectedIndex);
                // Tagged with the source property so relayoutImageView fits the view to the source
                // display bitmap; the view is added at index 0, behind the root's other children.
                mSurfaceView.setTag(mSrcState.mProperty);

                ((ViewGroup) getView()).addView(mSurfaceView, 0);
                relayoutImageView(mSurfaceView);
                // A view rebuilt while a video is being saved, as after a rotation, stays paused
                // like the one it replaces, so only the save drives the engine.
                if (mSavingVideo) {
                    mSurfaceView.onPause();
                }
            } else {
                mSurfaceView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles picking a new source or destination after fusion is shown. The new image is decoded
     * and detected as in the first pass, and it replaces that side's image and restarts fusion
     * only once a face is chosen.
     */
    private class RepickState extends FaceFusionState {
        private Type mRepickType;
        private FaceImageProperty mTempProperty = null;

        @Override
        public void enter(Uri uri, String filePath, Type type) {
            super.enter(uri, filePath, type);
            // Clears the action bar down to the title, which removes Save during the repick;
            // mRepickType records which side is being replaced.
            final ActionBarContainer container = getActionBarContainer();
            container.removeAllViews();
            container.setBackUpEnabled(true);
            container.addStartView(mActionItemText);
            mRepickType = type;
            mProperty = createImageProperty(getActivity(), uri, filePath, null,
                    Integer.MIN_VALUE, mRepickType, this);

            if (!mProperty.isValidImage()) {
                onInvalidImage();
            } else {
                decodeImage(mProperty);
            }
        }

        @Override
        public void onRestart() {
            super.onRestart();
            if (mProperty.mDisplayBitmap == null) {
                // display bitmap not ready yet
                enter();
            } else if (mProperty.mBitmap == null) {
                // display bitmap ready, redo face detection
                onDecodeBitmapDone();
            } else {
                // faces detected, restore ui
                onFaceDetectDone();
                mImageView.setTag(mProperty);
                relayoutImageView(mImageView);
                // Restores the source thumbnail, since re-creation left the new thumbnail view
                // empty.
                setSrcThumb(mSrcState.mProperty.getFaceThumbnail());
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mTempProperty != null) {
                mTempProperty.clearBitmap();
                mTempProperty.reset();
                mTempProperty = null;
            }
        }

        @Override
        public boolean onBackPressed() {
            super.onBackPressed();

            // Back reopens the picker for the side being replaced and consumes the press.
            launchGalleryPicker(mRepickType == Type.SRC ? 1000
                    : 1001);
            return true;
        }

        @Override
        public void onFaceSelected(int index) {
            super.onFaceSelected(index);

            // swapProperty copies this property into the target state and resets this one, so its
            // bitmaps now belong to that state.
            if (mRepickType == Type.SRC) {
                mSrcState.swapProperty(mProperty);
            } else {
                mDstState.swapProperty(mProperty);
            }

            // no use at this point
            if (mTempProperty != null) {
                mTempProperty.clearBitmap();
                mTempProperty.reset();
                mTempProperty = null;
            }

            // remove last surface view
            ((ViewGroup) getView()).removeView(mSurfaceView);
            // Nulling the removed view makes FusionState build a new one for the new pair, and the
            // seek bar returns to 0.
            mSurfaceView = null;
            mSeekBar.setProgress(0);
            mFusionState.enter();
        }

        @Override
        public void onImageSelectCancel() {
            super.onImageSelectCancel();
            if (mTempProperty != null) {
                mTempProperty.clearBitmap();
                mTempProperty.reset();
                mTempProperty = null;
            }
            // With no replacement chosen, CancelRepickState restores the previous image for this
            // side.
            mCancelRepickState.enter(null, null, mRepickType);
        }

        @Override
        public void onImageSelected(Uri uri, String filePath, Type type) {
            super.onImageSelected(uri, filePath, type);
            if (mTempProperty != null) {
                mTempProperty.clearBitmap();
                mTempProperty.reset();
            }
            // Parks the previous repick image in mTempProperty and nulls mProperty, so re-entering
            // builds a fresh property without recycling the parked one.
            mTempProperty = mProperty;
            mProperty = null;

            enter(uri, filePath, type);
        }

        @Override
        public void onInvalidImage() {
            super.onInvalidImage();

            onBackPressed();
        }
    }

    /**
     * Returns from a cancelled repick: shows the source image again and loads the repicked side's
     * previous bitmap back into the engine, because the repick's detection replaced it;
     * ResetImageTask then restarts fusion.
     */
    private class CancelRepickState extends FaceFusionState {
        @Override
        public void enter(Uri uri, String filePath, Type type) {
            super.enter(uri, filePath, type);
            mImageView.clearFaceRects();
            mImageView.setImageBitmap(mSrcState.mProperty.mDisplayBitmap);
            mImageView.setTag(mSrcState.mProperty);
            relayoutImageView(mImageView);

            new ResetImageTask(type == Type.SRC
                    ? mSrcState.mProperty : mDstState.mProperty).execute();
        }
    }
}
