/*
 * Lets the user pick a second photo and combine it with the current photo through a shape mask
 * drawn by an OpenGL renderer, then save the result. onCreate opens the gallery picker.
 * onCreateView builds the UI and starts a background decode of the source photo plus a randomly
 * chosen mask, and the picked photo is decoded separately and handed to the renderer as the top
 * image. Image changes go through the shared PhotoMaskRenderer, and each change that alters the
 * picture is followed by requestRender because the surface only redraws on demand. An edit-mode
 * field switches between gesture editing, per-layer adjustment with a seek bar and blending
 * selection, and the action bar, galleries and toolbox are rebuilt to match each mode.
 */
package com.htc.photoenhancer.fractal;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.photoenhancer.AbsEffectActivity;
import com.htc.photoenhancer.AbsEffectFragment;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.SaveFileTask;
import com.htc.photoenhancer.Gesture.Gesture;
import com.htc.photoenhancer.Gesture.GestureHelper;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.imagefile.ImageFileFactory;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.utility.ResourceUtils;
import com.htc.photoenhancer.widget.ActionBarTitleView;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.EnhancerSeekBar;
import com.htc.photoenhancer.widget.IRendererCallback;
import com.htc.photoenhancer.widget.PhotoMaskRenderer;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.TwoLineTextAdapter;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;

/**
 * Fragment that also serves as the renderer's callback. The renderer reports its first frame,
 * save-ready pixels and each finished frame back here, and the hosting activity forwards back
 * presses so an open sub-mode can be closed instead of leaving the screen.
 */
public class PhotoMaskFragment extends AbsEffectFragment implements
        AbsEffectActivity.OnBackPressedListener, IRendererCallback,
        IRendererCallback.OnDrawFrameListener {
    private static final String TAG = "PhotoMaskFragment";
    /**
     * Redraws only when requestRender is called, so any renderer state change made from this class
     * needs a following requestRender before it appears.
     */
    private GLSurfaceView mSurfaceView;
    /**
     * Shows the screen-size preview of the source photo until the renderer draws its first frame,
     * then is hidden.
     */
    private ImageView mSrcImageView;
    /**
     * Button that toggles which layer the renderer edits; its icon always reflects the target the
     * renderer reports.
     */
    private ImageView mContentSwitch;
    private ToolBoxLayout mToolBoxLayout;
    private ToolBox mToolBox;
    private TwoWayGallery mShapeGallery;
    private TwoWayGallery mEditGallery;
    private EnhancerSeekBar mSeekBar;
    /**
     * Created in initSurfaceView, then finished and set to null in onDestroy; most handlers in
     * this class use it without a null check.
     */
    private PhotoMaskRenderer mRenderer = null;

    /**
     * Mask drawable ids and thumbnail ids are parallel arrays indexed by shape gallery position:
     * the gallery shows mThumbResIds while clicks decode mMaskResIds at the same position.
     */
    private int[] mMaskResIds;
    private int[] mThumbResIds;
    /**
     * Screen-size preview of the source photo; its width and height also set the on-screen size of
     * both the preview view and the GL surface in relayoutImageView.
     */
    private Bitmap mDisplayBitmap = null;
    /**
     * The three background tasks are kept so onDestroy can cancel them; the mask task is also
     * cancelled whenever a new shape is clicked.
     */
    private DecodeImageTask mDecodeImageTask = null;
    private DecodeResourceTask mDecodeMaskTask = null;
    private DecodePhotoMaskTask mDecodePhotoMaskTask = null;

    private int mEditMode = 2000; // 2000: image mode, 2001: adjustment mode, 2002: blending mode
    /**
     * Runs the random mask shuffle; shape gallery clicks are ignored while it is active.
     */
    private ShuffleHelper mShuffleHelper;
    private ImageView mShuffleIcon;
    private ImageView mBlendIcon;
    private ImageView mEditIcon;
    private ImageView mResetIcon;

    //adjustment
    private ArrayList<TwoLineTextAdapter.TwoLineTextItem> mFgAdjustItems;
    /**
     * Foreground and background adjustment rows share the same names but keep separate value
     * texts, one list per editable layer.
     */
    private ArrayList<TwoLineTextAdapter.TwoLineTextItem> mBgAdjustItems;
    /**
     * Position of the selected adjustment in the edit gallery; reset to 0 on entering adjustment
     * mode and used to find the row whose value text the seek bar updates.
     */
    private int mAdjustSelection = 0;
    private BlendingAdapter mBlendingAdapter;
    private TextView mPanningText;
    private BIRecorder mBIRecorder;

    /**
     * Last seek bar percentage known to match the renderer; the seek bar listener sends only the
     * difference from this value.
     */
    private float mCurrentProgressPercentage;

    /**
     * Lists are created once per instance here and filled in initGallery with one row per
     * adjustment name.
     */
    public PhotoMaskFragment() {
        mFgAdjustItems = new ArrayList<TwoLineTextAdapter.TwoLineTextItem>();
        mBgAdjustItems = new ArrayList<TwoLineTextAdapter.TwoLineTextItem>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both resource arrays are read here, before onCreateView, where the shape gallery and
        // DecodeImageTask first use them.
        mMaskResIds = ResourceUtils.getDrawableResArray(getActivity(), R.array.photo_enhancer_shape_masks);
        mThumbResIds = ResourceUtils.getDrawableResArray(getActivity(), R.array.photo_enhancer_shape_icons);
        mBIRecorder = BIRecorder.getInstance();
        if (mBIRecorder != null) {
            mBIRecorder.add("photo shapes");
            mBIRecorder.writeLog(getActivity());
        }

        // Opens the gallery picker with request code 1000. The chosen photo arrives in
        // onActivityResult, and backing out of the picker ends the effect there.
        PEUtils.launchGalleryPicker(this, 1000, 0, 0, 0, 0,
                false, false, true, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.specific_enhancer_photo_mask, container, false);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSystemUi();
            }
        });
        mSrcImageView = (ImageView) v.findViewById(R.id.src);
        mPanningText = (TextView) v.findViewById(R.id.panning_hint_text);
        initContentSwitch(v);
        initSurfaceView(v);
        initSeekBar(v);
        initToolbox(v);
        initGallery(v);
        initShuffle();

        // Decoding runs off the main thread; the progress dialog this task shows stays up until
        // the renderer reports its first frame.
        mDecodeImageTask = new DecodeImageTask();
        mDecodeImageTask.execute();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // GLSurfaceView has to be paused and resumed along with its host so its GL thread follows
        // the fragment's lifecycle.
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
        // Stops the shuffle and cancels every pending decode, so no task later hands a bitmap to
        // the renderer; the renderer is finished last and dropped.
        mShuffleHelper.cancelShuffle();
        if (mDecodeImageTask != null) {
            mDecodeImageTask.cancel(true);
            mDecodeImageTask = null;
        }
        if (mDecodeMaskTask != null) {
            mDecodeMaskTask.cancel(true);
            mDecodeMaskTask = null;
        }
        if (mDecodePhotoMaskTask != null) {
            mDecodePhotoMaskTask.cancel(true);
            mDecodePhotoMaskTask = null;
        }
        if (mRenderer != null) {
            mRenderer.finish();
            mRenderer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only layout is recomputed on rotation: the surface is refitted to the new screen using
        // the preview bitmap's size, and the seek bar and switch are moved to their orientation
        // positions.
        relayoutImageView(mSurfaceView);
        relayoutSeekBar(newConfig.orientation);
        relayoutContentSwitch(newConfig.orientation);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when an adjustment or blending sub-mode was open and has been closed
        // as a cancel; in image mode false lets the activity handle the back press itself.
        boolean result = false;
        if (mEditMode == 2001) {
            leaveAdjustmentMode(true);
            result = true;
        } else if (mEditMode == 2002) {
            leaveBlendingMode(true);
            result = true;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: "
                    + resultCode + ", data: " + data);
        }

        // Only a successful result for request 1000 that carries an Intent continues. Any other
        // combination, including the user backing out of the picker, ends the effect through
        // finish(). A result with no URI shows a toast but keeps the screen open.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK
                && data != null) {
            Uri imageUri = data.getData();
            if (imageUri == null) {
                Log.e(TAG, "Get null data from Gallery picker");
                Toast.makeText(getActivity(), R.string.unable_to_load_photo,
                        Toast.LENGTH_LONG).show();
            } else {
                mDecodePhotoMaskTask = new DecodePhotoMaskTask();
                mDecodePhotoMaskTask.execute(imageUri);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void setupActionBar(ActionBar actionBar, ActionBarContainer actionBarContainer) {
        // The container is cleared and fully rebuilt on every call, so this method is called again
        // after each mode change or edit-target switch to refresh the bar.
        actionBarContainer.removeAllViews();
        ActionBarItemView icon = new ActionBarItemView(getActivity());
        switch (mEditMode) {
            case 2001: {
                actionBarContainer.setBackUpEnabled(false);
                ActionBarTitleView actionItemText = new ActionBarTitleView(getActivity());
                actionItemText.setEnabled(true);
                int labelRes;
                // In adjustment mode the title names the layer being adjusted: target 1003 is
                // labelled background, and every other target is labelled foreground.
                if (mRenderer.getCurrentEditTarget() == 1003) {
                    labelRes = R.string.photo_enhancer_effect_double_exposure_adjustment_mode_background;
                } else {
                    labelRes = R.string.photo_enhancer_effect_double_exposure_adjustment_mode_foreground;
                }
                // The cancel-titled text leaves the mode with isCancel true, while the end icon
                // below leaves with false so the adjustments are kept.
                actionItemText.setIconAndText(R.drawable.icon_btn_cancel_dark, labelRes);
                actionItemText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leaveAdjustmentMode(true);
                    }
                });
                actionBarContainer.addStartView(actionItemText);

                icon.setIcon(R.drawable.icon_btn_next_dark);
                icon.setContentDescription(getResources().getString(R.string.enhancer_comm_va_done));
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leaveAdjustmentMode(false);
                    }
                });
                break;
            }
            case 2002: {
                actionBarContainer.setBackUpEnabled(false);
                ActionBarTitleView actionItemText = new ActionBarTitleView(getActivity());
                actionItemText.setEnabled(true);
                actionItemText.setIconAndText(R.drawable.icon_btn_cancel_dark, R.string.photo_enhancer_effect_blending);
                actionItemText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leaveBlendingMode(true);
                    }
                });
                actionBarContainer.addStartView(actionItemText);

                icon.setIcon(R.drawable.icon_btn_next_dark);
                icon.setContentDescription(getResources().getString(R.string.enhancer_comm_va_done));
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leaveBlendingMode(false);
                    }
                });
                break;
            }
            // Image mode gets the normal up button, which goes through the activity's back
            // handling and so reaches onBackPressed here, where it returns false.
            default: {
                actionBarContainer.setBackUpEnabled(true);
                actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
                ActionBarText text = new ActionBarText(getActivity());
                text.setPrimaryText(R.string.photo_enhancer_effect_photo_mask);
                actionBarContainer.addStartView(text);

                icon.setIcon(R.drawable.icon_btn_done_dark);
                icon.setContentDescription(getResources().getString(R.string.enhancer_comm_va_save));
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving is asynchronous: the renderer is told the source and JPG target
                        // paths, and the render request gives it a frame in which to act. It
                        // reports back through onReadyToSave, and SaveFilePostRunnable dismisses
                        // the progress dialog opened here.
                        mRenderer.saveImage(getSrcFilePath(), FileSaveUtils.getJPGSavePath(getSrcFilePath()));
                        mSurfaceView.requestRender();
                        DialogUtils.showProgressDialog(getFragmentManager(), false);
                    }
                });
                break;
            }
        }
        actionBarContainer.addEndView(icon);
    }

    @Override
    protected void onSystemUiShow() {
        mToolBoxLayout.setVisibility(View.VISIBLE);
        int contentSwitchVisibility = View.VISIBLE;
        // The seek bar is shown only in adjustment mode, and the content switch stays hidden while
        // blending, matching what enterBlendingMode set.
        switch (mEditMode) {
            case 2001:
                mSeekBar.show();
                break;
            case 2002:
                contentSwitchVisibility = View.GONE;
                break;
            default:
                break;
        }
        mContentSwitch.setVisibility(contentSwitchVisibility);
    }

    @Override
    protected void onSystemUiHide() {
        mToolBoxLayout.setVisibility(View.INVISIBLE);
        mContentSwitch.setVisibility(View.GONE);
        if (mEditMode == 2001) {
            mSeekBar.hide();
        }
    }

    @Override
    public void OnFileSaveCompleted(String mimeType, boolean success, String savedPath) {
        // do nothing
    }

    @Override
    public void OnFirstFrameDrawn() {
        // View and dialog changes are posted to the main thread handler; the preview image stays
        // visible until the GL surface has drawn real content.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mSrcImageView.setVisibility(View.GONE);
                DialogUtils.dismissProgressDialog(getFragmentManager());
            }
        });
    }

    @Override
    public void onReadyToSave(final ByteBuffer result, final String srcFilePath,
            final String saveFilePath, final int width, final int height) {
        // Posted to the main thread, where the AsyncTask is created and executed; the pixel
        // buffer, paths and size pass unchanged to SaveFileTask.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                SaveFileTask task = new SaveFileTask(getActivity(), srcFilePath, getSrcUri(),
                        saveFilePath, width, height);
                task.setPostRunnable(new SaveFilePostRunnable(getFragmentManager()));
                task.execute(result);
            }
        });
    }

    /**
     * Holds the FragmentManager weakly so a save finishing late does not keep it alive; if it has
     * been collected, the dialog is simply left alone.
     */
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

    private void relayoutImageView(View v) {
        // Does nothing until DecodeImageTask has published the preview, since the fitted size
        // comes from that bitmap. The layout params are edited in place and the view is centred in
        // its parent.
        if (v != null && mDisplayBitmap != null) {
            int viewWidth = mDisplayBitmap.getWidth();
            int ViewHeight = mDisplayBitmap.getHeight();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            PEUtils.setLayoutParamToFitScreenSize(getActivity(), lp, viewWidth, ViewHeight);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }

    private void relayoutSeekBar(int orientation) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSeekBar.getLayoutParams();
        // Portrait places a full-width bar along the bottom; landscape turns it into a full-height
        // bar on the right, reusing the bottom-margin dimension as the right margin.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_main_size);
            lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_one_margin_bottom);
            lp.leftMargin = lp.rightMargin = getResources().getDimensionPixelOffset(R.dimen.margin_l);
            lp.topMargin = 0;
        } else {
            lp.width = getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_main_size);
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.rightMargin = getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_one_margin_bottom);
            lp.topMargin = lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.margin_l);
            lp.leftMargin = 0;
        }
        mSeekBar.relayout(lp, orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    private void relayoutContentSwitch(int orientation) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mContentSwitch.getLayoutParams();
        // addRule with ABOVE replaces the earlier anchor, so a rotation moves the switch between
        // sitting above the seek bar in portrait and above the toolbox in landscape.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.margin_m);
            lp.addRule(RelativeLayout.ABOVE, R.id.edit_seekbar);
        } else {
            lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.margin_xs);
            lp.addRule(RelativeLayout.ABOVE, R.id.toolbox);
        }
        mContentSwitch.setLayoutParams(lp);
    }

    private void initContentSwitch(View parent) {
        mContentSwitch = (ImageView) parent.findViewById(R.id.mask_switch);
        // Starts with the content icon, the only tinted state; after each toggle below the icon
        // shows the target the renderer now reports.
        setTargetIconImage(1000);
        mContentSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRenderer.toggleEditTarget();
                final int target = mRenderer.getCurrentEditTarget();
                setTargetIconImage(target);
                // 1003: background image, 1002: foreground image
                if (target == 1003
                        || target == 1002) {
                    // For the two layer targets, the bar title, the adjustment rows and the seek
                    // bar position are refreshed so they describe the newly selected layer.
                    setupActionBar(getActionBar(), getActionBarContainer());
                    setAdjustmentAdapter(target);
                    updateSeekBarProgress();
                }
            }
        });
        relayoutContentSwitch(getResources().getConfiguration().orientation);
    }

    private void initSurfaceView(View parent) {
        mSurfaceView = (GLSurfaceView) parent.findViewById(R.id.surface);
        mRenderer = new PhotoMaskRenderer(getActivity());
        mRenderer.setRendererCallback(this);
        mRenderer.setOnDrawFrameListener(this);
        // Requests an OpenGL ES 2.0 context; GLSurfaceView needs this before setRenderer.
        mSurfaceView.setEGLContextClientVersion(2);
        mSurfaceView.setRenderer(mRenderer);
        // Render mode is set after setRenderer as GLSurfaceView requires; in when-dirty mode
        // nothing redraws unless asked.
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        GestureHelper helper = new GestureHelper(mSurfaceView);

        // add Click/Tap gesture
        helper.listenClickGesture(new Gesture.SimpleOnClickGestureListener() {
            // A tap on the picture toggles the system UI, the same as a tap on the fragment's root
            // view.
            @Override
            public boolean onGestureProgress(Gesture.IClickGesture gesture) {
                toggleSystemUi();
                return true;
            }
        });

        // add Move(Drag) gesture
        helper.listenMoveGesture(new Gesture.SimpleOnMoveGestureListener() {
            @Override
            public boolean onGestureProgress(Gesture.IMoveGesture gesture) {
                // Move, rotate and zoom reach the renderer only in image mode (2000); in the
                // sub-modes the listener returns false and the renderer is left untouched.
                if (mEditMode != 2000) {
                    return false;
                }
                mRenderer.onMove(gesture.getOffsetX(), gesture.getOffsetY());
                mSurfaceView.requestRender();
                return true;
            }
        });

        // add Rotate gesture
        helper.listenRotateGesture(new Gesture.SimpleOnRotateGestureListener() {
            @Override
            public boolean onGestureProgress(Gesture.IRotateGesture gesture) {
                if (mEditMode != 2000) {
                    return false;
                }
                mRenderer.onRotate((float) gesture.getRotateAngle());
                mSurfaceView.requestRender();
                return true;
            }
        });

        // add Zoom gesture
        helper.listenZoomGesture(new Gesture.SimpleOnZoomGestureListener() {
            @Override
            public boolean onGestureProgress(Gesture.IZoomGesture gesture) {
                if (mEditMode != 2000) {
                    return false;
                }
                mRenderer.onScale(gesture.getZoomFactor());
                mSurfaceView.requestRender();
                return true;
            }
        });
    }

    private void initSeekBar(View parent) {
        // The seek bar wrapper controls the layout view found by id and is restyled with the
        // effect progress drawable.
        mSeekBar = new EnhancerSeekBar(parent.findViewById(R.id.edit_seekbar));
        mSeekBar.setAppearance(R.drawable.effects_progress_05);
        mSeekBar.addEventListener(new EnhancerSeekBar.SeekBarEventListener() {
            @Override
            public void onValueChanged(EnhancerSeekBar.SeekBarEventListener.TrackEvent ev, int progress, boolean fromUser,
                                       EnhancerSeekBar seekBar) {
                // Only user changes are applied; events with fromUser false, such as those from
                // setting the progress in code, are ignored.
                if (fromUser) {
                    // The renderer takes a relative change: with 40 stored and the bar dragged to
                    // 55, onAdjustment receives 15 and 55 becomes the new base. The selected row
                    // then shows the renderer's own display value, which also feeds the panning
                    // hint.
                    float value = seekBar.getProgressPercentage() -
                            mCurrentProgressPercentage;
                    mCurrentProgressPercentage = seekBar.getProgressPercentage();
                    TwoLineTextAdapter adapter =
                            (TwoLineTextAdapter) mEditGallery.getAdapter();
                    TwoLineTextAdapter.TwoLineTextItem ti = adapter.getItem(mAdjustSelection);
                    mRenderer.onAdjustment(value);
                    ti.primary = mRenderer.getCurrentAdjustmentDisplayValue();
                    adapter.notifyDataSetChanged();
                    mSurfaceView.requestRender();
                    showPanningHint(ev, ti.primary);
                }
            }
        });

        relayoutSeekBar(getResources().getConfiguration().orientation);
    }

    private void initToolbox(View parent) {
        mToolBoxLayout = (ToolBoxLayout) parent.findViewById(R.id.toolbox);
        mToolBox = mToolBoxLayout.getToolBoxContent();

        mShuffleIcon = (ImageView) mToolBox.findViewById(R.id.shuffle);
        ToolBox.setToolBoxIconColor(getActivity(), mShuffleIcon);
        mShuffleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a shuffle over the mask and thumbnail arrays with a count of 10; the
                // listener set in initShuffle feeds each mask to the renderer.
                mShuffleHelper.startShuffle(mMaskResIds, mThumbResIds, 10);
            }
        });

        mBlendIcon = (ImageView) mToolBox.findViewById(R.id.blending);
        ToolBox.setToolBoxIconColor(getActivity(), mBlendIcon);
        mBlendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterBlendingMode();
            }
        });

        mEditIcon = (ImageView) mToolBox.findViewById(R.id.edit);
        ToolBox.setToolBoxIconColor(getActivity(), mEditIcon);
        mEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterAdjustmentMode();
            }
        });

        mResetIcon = (ImageView) mToolBox.findViewById(R.id.reset);
        ToolBox.setToolBoxIconColor(getActivity(), mResetIcon);
        mResetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only changes renderer state, so a redraw is requested for it to show.
                mRenderer.reset();
                mSurfaceView.requestRender();
            }
        });
    }

    private void initGallery(View parent) {
        mShapeGallery = (TwoWayGallery) parent.findViewById(R.id.shapes_gallery);
        mShapeGallery.setAcceptLongClick(false);
        mShapeGallery.setItemFocusable(true);
        mShapeGallery.setFocusable(false);
        ShapeAdapter adapter = new ShapeAdapter(getActivity(), mThumbResIds);
        mShapeGallery.setAdapter(adapter);
        mShapeGallery.setOnItemClickListener(new EnhancerAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id) {
                // Clicks during a shuffle are dropped so they cannot race with the shuffle's own
                // masks and its final gallery selection.
                if (mShuffleHelper.isShuffling()) {
                    Log.w(TAG, "Shuffling, skip click");
                    return;
                }
                Log.d(TAG, "onItemClick, position: " + position);
                // Any earlier mask decode is cancelled so only the last clicked shape reaches the
                // renderer; DecodeResourceTask also checks isCancelled before applying its result.
                if (mDecodeMaskTask != null) {
                    mDecodeMaskTask.cancel(true);
                }
                mDecodeMaskTask = new DecodeResourceTask();
                mDecodeMaskTask.execute(mMaskResIds[position]);
            }
        });

        mEditGallery = (TwoWayGallery) parent.findViewById(R.id.edit_gallery);
        mEditGallery.setAcceptLongClick(false);
        mEditGallery.setItemFocusable(true);
        mEditGallery.setFocusable(false);

        // Each adjustment name gets one foreground and one background row; row index i maps to
        // FRACTAL_ADJUSTMENT_ORDER[i] both in updateAdjustmentData and in the adjustment click
        // listener.
        String[] names = getResources().getStringArray(R.array.photo_enhancer_prismatic_adjustment_function_names);

        for (String s : names) {
            TwoLineTextAdapter.TwoLineTextItem fgItem = new TwoLineTextAdapter.TwoLineTextItem();
            fgItem.secondary = s;
            mFgAdjustItems.add(fgItem);
            TwoLineTextAdapter.TwoLineTextItem bgItem = new TwoLineTextAdapter.TwoLineTextItem();
            bgItem.secondary = s;
            mBgAdjustItems.add(bgItem);
        }

        // The blending adapter is built once and reused on each entry into blending mode, which
        // keeps its selection between entries.
        mBlendingAdapter = new BlendingAdapter(getActivity(), BlendingAdapter.SHAPE_BLENDING_ITEMS);
    }

    private void initShuffle() {
        mShuffleHelper = new ShuffleHelper(getActivity());
        mShuffleHelper.setOnShuffleListener(new ShuffleHelper.OnShuffleListener() {
            @Override
            public void onShuffleStart() {
            }

            @Override
            public void onShuffleProcessing(Bitmap bitmap, int position, boolean isLast) {
                // Each shuffle frame goes to the renderer; the last one gets no render request
                // here because onShuffleEnd issues one and selects the landing position in the
                // shape gallery.
                mRenderer.shuffle(bitmap, isLast);
                if (!isLast)
                    mSurfaceView.requestRender();
            }

            @Override
            public void onShuffleEnd(int position) {
                mSurfaceView.requestRender();
                mShapeGallery.setSelectionInt(position, true);
            }

            @Override
            public void onShuffleCancel() {
            }
        });
    }

    //Adjust
    private void updateAdjustmentData() {
        // Refreshes the value text of every row for both layers from the renderer, using the same
        // index order as the click listener, so FRACTAL_ADJUSTMENT_ORDER must have at least as
        // many entries as the name array.
        int i;
        for (i = 0; i < mFgAdjustItems.size(); i++) {
            TwoLineTextAdapter.TwoLineTextItem ti = mFgAdjustItems.get(i);
            ti.primary = mRenderer.getAdjustmentDisplayValue(
                    1002,
                    Fractal.Operation.AdjustmentMode.FRACTAL_ADJUSTMENT_ORDER[i]);
        }
        for (i = 0; i < mBgAdjustItems.size(); i++) {
            TwoLineTextAdapter.TwoLineTextItem ti = mBgAdjustItems.get(i);
            ti.primary = mRenderer.getAdjustmentDisplayValue(
                    1003,
                    Fractal.Operation.AdjustmentMode.FRACTAL_ADJUSTMENT_ORDER[i]);
        }
    }

    private void setTargetIconImage(int target) {
        int icon = R.drawable.pe_icon_switch_content;
        // The filter is cleared first so only target 1000 shows the theme tint; any unknown target
        // falls back to the content icon without tint.
        mContentSwitch.clearColorFilter();
        switch (target) {
            case 1000:
                icon = R.drawable.pe_icon_switch_content;
                mContentSwitch.setColorFilter(CustSkinnable.getColor_Theme(getActivity()), PorterDuff.Mode.SRC_ATOP);
                break;
            case 1001:
                icon = R.drawable.pe_icon_switch_shape;
                break;
            case 1002:
                icon = R.drawable.pe_icon_foreground;
                break;
            case 1003:
                icon = R.drawable.pe_icon_background;
                break;
            default:
                break;
        }
        mContentSwitch.setImageResource(icon);
    }

    private void setAdjustmentAdapter(int target) {
        // Rows are refreshed before the adapter is built so it shows current values, and the
        // stored selection is restored so the same adjustment stays selected across a layer
        // switch.
        updateAdjustmentData();
        TwoLineTextAdapter adapter;
        if (target == 1003) {
            adapter = new TwoLineTextAdapter(getActivity(), mBgAdjustItems);
        } else {
            adapter = new TwoLineTextAdapter(getActivity(), mFgAdjustItems);
        }
        mEditGallery.setAdapter(adapter);
        mEditGallery.setSelectionInt(mAdjustSelection, true);
    }

    private void enterAdjustmentMode() {
        // The mode is set before setupActionBar, which builds its controls from mEditMode; the
        // selection returns to the first adjustment, matching setSelectionInt(0) below.
        mEditMode = 2001;
        mAdjustSelection = 0;
        setupActionBar(getActionBar(), getActionBarContainer());
        mShapeGallery.setVisibility(View.GONE);
        setAdjustmentAdapter(mRenderer.getCurrentEditTarget());
        mEditGallery.setOnItemClickListener(mAdjustmentClickListener);
        mEditGallery.setVisibility(View.VISIBLE);
        mEditGallery.setSelectionInt(0, true);
        mSeekBar.show();
        // The toolbox is toggled and then hidden while the edit gallery and seek bar take its
        // place; leaveAdjustmentMode makes it visible again.
        mToolBox.toggle();
        mToolBox.setVisibility(View.GONE);
        mRenderer.enterAdjustmentMode();
        // Icon and seek bar are updated after the renderer enters the mode, so they read the
        // target and adjustment value it reports inside that mode.
        setTargetIconImage(mRenderer.getCurrentEditTarget());

        updateSeekBarProgress();
    }

    private void leaveAdjustmentMode(boolean isCancel) {
        // The mode is reset before the action bar is rebuilt so it shows image-mode controls;
        // isCancel goes to the renderer, which decides whether the adjustments are kept.
        mEditMode = 2000;
        setupActionBar(getActionBar(), getActionBarContainer());
        mEditGallery.setVisibility(View.GONE);
        mShapeGallery.setVisibility(View.VISIBLE);
        mSeekBar.gone();
        mToolBox.setVisibility(View.VISIBLE);
        mRenderer.leaveAdjustmentMode(isCancel);
        setTargetIconImage(mRenderer.getCurrentEditTarget());
        mSurfaceView.requestRender();
    }

    //Blending
    private void enterBlendingMode() {
        // The mode is set before setupActionBar, which builds its cancel and done controls from
        // mEditMode.
        mEditMode = 2002;
        setupActionBar(getActionBar(), getActionBarContainer());
        mEditGallery.setAdapter(mBlendingAdapter);
        mEditGallery.setOnItemClickListener(mBlendingClickListener);
        mEditGallery.setVisibility(View.VISIBLE);
        mEditGallery.setSelectionInt(mBlendingAdapter.getSelectionPos(), true);
        mShapeGallery.setVisibility(View.GONE);
        mContentSwitch.setVisibility(View.GONE);
        mToolBox.toggle();
        mToolBox.setVisibility(View.GONE);
        mRenderer.enterBlendingMode();
        mBlendingAdapter.enter();
        // Selection is applied both before and after mBlendingAdapter.enter(); this second call
        // shows the position as it stands once the adapter has entered.
        mEditGallery.setSelectionInt(mBlendingAdapter.getSelectionPos(), true);
    }

    private void leaveBlendingMode(boolean isCancel) {
        mEditMode = 2000;
        setupActionBar(getActionBar(), getActionBarContainer());
        mContentSwitch.setVisibility(View.VISIBLE);
        mEditGallery.setVisibility(View.GONE);
        mShapeGallery.setVisibility(View.VISIBLE);
        mToolBox.setVisibility(View.VISIBLE);
        // The renderer and the adapter both get isCancel, so the kept or dropped blending choice
        // stays consistent between them.
        mRenderer.leaveBlendingMode(isCancel);
        mBlendingAdapter.leave(isCancel);
        mSurfaceView.requestRender();
    }

    private void updateSeekBarProgress() {
        // Resyncs the seek bar and the stored base with the renderer's value for the current
        // adjustment, so the next drag delta starts from that value.
        float percentage = mRenderer.getCurrentAdjustmentPercentageValue();
        mSeekBar.setProgress(percentage);
        mCurrentProgressPercentage = percentage;
    }

    private EnhancerAdapterView.OnItemClickListener mBlendingClickListener = new EnhancerAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id) {
            // The adapter remembers the position so later entries reselect it, and the item's
            // blending mode is applied with an immediate redraw.
            mBlendingAdapter.setSelectionPos(position);
            mRenderer.setBlendingMode(mBlendingAdapter.getItem(position).mode);
            mSurfaceView.requestRender();
        }
    };

    private EnhancerAdapterView.OnItemClickListener mAdjustmentClickListener = new EnhancerAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id) {
            // Position maps to an adjustment through FRACTAL_ADJUSTMENT_ORDER, the same order used
            // to fill the rows; the seek bar is then moved to that adjustment's value.
            mRenderer.setAdjustmentMode(Fractal.Operation.AdjustmentMode.FRACTAL_ADJUSTMENT_ORDER[position]);
            updateSeekBarProgress();
            mAdjustSelection = position;
        }
    };

    private void showPanningHint(EnhancerSeekBar.SeekBarEventListener.TrackEvent ev, String value) {
        // The hint text follows every change; it appears when a drag starts and hides when it
        // ends, and other events leave its visibility as it is.
        if (mPanningText != null) {
            mPanningText.setText(value);
            switch (ev) {
                case TRACK_START:
                    mPanningText.setVisibility(View.VISIBLE);
                    break;
                case TRACK_END:
                    mPanningText.setVisibility(View.INVISIBLE);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onDrawFrameDone() {
        // While the renderer is shuffling, each finished frame posts a new render request to the
        // main thread, which keeps frames coming in when-dirty mode until the shuffle ends.
        if (mRenderer.inShuffle()) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSurfaceView.requestRender();
                }
            });
        }
    }

    /**
     * Carries DecodeImageTask's background results to onPostExecute: the decoded photo, the random
     * mask and that mask's gallery position.
     */
    private static class DecodeWorkArgs {
        private Bitmap maskBitmap;
        private Bitmap srcBitmap;
        private int position;
    }

    private class DecodeImageTask extends AsyncTask<Void, Bitmap, DecodeWorkArgs> {
        @Override
        protected void onPreExecute() {
            // This dialog is dismissed in OnFirstFrameDrawn rather than in onPostExecute, so it
            // covers the time until the first GL frame.
            DialogUtils.showProgressDialog(getFragmentManager(), false);
        }

        @Override
        protected DecodeWorkArgs doInBackground(Void... params) {

            // Source URI and paths come from the host fragment; this image becomes the renderer's
            // base layer, while a screen-size copy is published first for the preview.
            ImageFile imageFile = ImageFileFactory.createImageFile(getActivity(), getSrcUri(), getSrcFilePath(), getTempFilePath(), null, Integer.MIN_VALUE);
            // publish tmp bitmap for display
            publishProgress(imageFile.createScreenSizeBitmap(getActivity()));

            DecodeWorkArgs args = new DecodeWorkArgs();
            Point p = PEUtils.getRealScreenSize(getActivity());
            int[] limitDimens;
            // Screens with fewer than 2073600 pixels cap the decode size with 3264; larger screens
            // use the default limit of getLimitedDimensions.
            if (p.x * p.y < 2073600) {
                limitDimens = imageFile.getLimitedDimensions(3264);
            } else {
                limitDimens = imageFile.getLimitedDimensions();
            }
            // decode image to target size
            args.srcBitmap = imageFile.createBitmap(limitDimens[0], limitDimens[1]);

            // The starting mask is picked at random from all shapes; its position is returned so
            // the gallery selects the matching thumbnail.
            Random random = new Random();
            int position = random.nextInt(mMaskResIds.length);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks the decoder to favour quality over speed, the same option DecodeResourceTask
            // uses for clicked shapes.
            options.inPreferQualityOverSpeed = true;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), mMaskResIds[position], options);
            args.maskBitmap = bitmap;
            args.position = position;
            return args;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // The new preview replaces the old one, and the old bitmap is recycled only after the
            // view has been given the new one.
            Bitmap old = mDisplayBitmap;
            mDisplayBitmap = values[0];
            relayoutImageView(mSrcImageView);
            mSrcImageView.setImageBitmap(mDisplayBitmap);

            // recycle old bitmap
            if (old != null && !old.isRecycled()) {
                old.recycle();
            }
        }

        @Override
        protected void onPostExecute(DecodeWorkArgs result) {
            if (result != null) {
                // Base and mask go to the renderer together; the top image arrives separately from
                // DecodePhotoMaskTask, and nothing here orders the two tasks.
                mRenderer.setBaseImage(result.srcBitmap);
                mRenderer.setMaskImage(result.maskBitmap);
                mShapeGallery.setSelectionInt(result.position, true);
            } else {
                Toast.makeText(getActivity(), R.string.unable_to_load_photo,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private class DecodeResourceTask extends AsyncTask<Integer, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Integer... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferQualityOverSpeed = true;
            // params[0] is the mask resource id taken from mMaskResIds at the clicked gallery
            // position.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), params[0], options);
            return bitmap;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "DecodeResourceTask, onCancelled");
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.d(TAG, "DecodeResourceTask, result: " + result + ", isCancelled: " + isCancelled());
            // A cancelled or failed decode leaves the current mask in place.
            if (result != null && !isCancelled()) {
                mRenderer.setMaskImage(result);
                mSurfaceView.requestRender();
            }
        }
    }

    private class DecodePhotoMaskTask extends AsyncTask<Uri, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Uri... uriParam) {
            Uri uri = uriParam[0];
            // Decodes the picked photo under the same size cap as the base image in
            // DecodeImageTask.
            ImageFile imageFile = ImageFileFactory.createImageFile(getActivity(), uri);

            int[] limitDimens;
            Point p = PEUtils.getRealScreenSize(getActivity());
            if (p.x * p.y < 2073600) {
                limitDimens = imageFile.getLimitedDimensions(3264);
            } else {
                limitDimens = imageFile.getLimitedDimensions();
            }
            // decode image to target size
            Bitmap result = imageFile.createBitmap(limitDimens[0], limitDimens[1]);
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            if (result != null) {
                // The picked photo becomes the top layer and the surface, sized from the preview
                // bitmap, is made visible; a failed decode shows a toast and closes the hosting
                // activity.
                mRenderer.setTopImage(result);
                relayoutImageView(mSurfaceView);
                mSurfaceView.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getActivity(), R.string.unable_to_load_photo,
                        Toast.LENGTH_LONG).show();

                getActivity().finish();
            }
        }
    }
}
