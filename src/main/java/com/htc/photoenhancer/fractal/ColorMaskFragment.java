/*
 * Lets the user lay a shape mask over a photo drawn by an OpenGL ES 2 renderer, tint the mask from
 * a color-picker seek bar, and move, rotate and scale it with gestures. It also supports shuffling
 * through shapes, adjusting values, choosing a blending mode and saving. DecodeImageTask first
 * shows a screen-size preview in an ImageView, then hands a larger source bitmap and a random mask
 * to ColorMaskRenderer; the preview is hidden once the renderer reports its first frame. The
 * shared mEditMode field selects which action bar is built, whether gestures reach the renderer,
 * how back is handled and which listener owns the one shared seek bar. Saving goes from the action
 * bar's done icon to the renderer, back through onReadyToSave, into a SaveFileTask, and ends when
 * SaveFilePostRunnable dismisses the progress dialog.
 */
package com.htc.photoenhancer.fractal;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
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

import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.photoenhancer.AbsEffectActivity;
import com.htc.photoenhancer.AbsEffectFragment;
import com.htc.photoenhancer.BI.BIRecorder;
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
import com.htc.photoenhancer.widget.ColorIndicator;
import com.htc.photoenhancer.widget.ColorMaskRenderer;
import com.htc.photoenhancer.widget.ColorPickerIndicator;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.EnhancerSeekBar;
import com.htc.photoenhancer.widget.IRendererCallback;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.TwoLineTextAdapter;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;

public class ColorMaskFragment extends AbsEffectFragment implements
        AbsEffectActivity.OnBackPressedListener, IRendererCallback,
        IRendererCallback.OnDrawFrameListener {
    private static final String TAG = "ColorMaskFragment";

    /**
     * The fragment uses three edit modes. Each enter method sets its own mode before rebuilding
     * the action bar, and each leave method sets the mode back to EDIT_MODE_COLOR_MASK.
     */
    private static final int EDIT_MODE_COLOR_MASK = 2000;
    private static final int EDIT_MODE_PRISMATIC_ADJUSTMENT = 2001;
    private static final int EDIT_MODE_BLENDING = 2002;
    private int mEditMode = EDIT_MODE_COLOR_MASK;

    private View mToolBoxContainer;
    private ToolBoxLayout mToolBoxLayout;
    private ToolBox mToolBox;
    private ImageView mShuffleIcon;
    private ImageView mBlendIcon;
    private ImageView mEditIcon;
    private ImageView mResetIcon;
    private ImageView mSrcImageView;
    private GLSurfaceView mSurfaceView;
    private TextView mPanningText;

    private EnhancerSeekBar mSeekBar;
    private ColorPickerIndicator mColorPickerIndicator;
    private TwoWayGallery mShapeGallery;
    private TwoWayGallery mEditGallery;

    /**
     * Created in initShuffle from onCreateView; onDestroy calls it without a null check, so it
     * must exist by then.
     */
    private ShuffleHelper mShuffleHelper;
    private BlendingAdapter mBlendingAdapter;
    private ColorMaskRenderer mRenderer = null;

    private BIRecorder mBIRecorder;

    /**
     * This is the screen-size preview. It sizes both the preview ImageView and the GL surface in
     * relayoutImageView, and it is replaced and recycled in onProgressUpdate.
     */
    private Bitmap mDisplayBitmap = null;
    /**
     * Both decode tasks are kept so onDestroy can cancel them. The mask task is also cancelled
     * when a newer shape click replaces it.
     */
    private DecodeImageTask mDecodeImageTask = null;
    private DecodeResourceTask mDecodeMaskTask = null;

    /**
     * Baseline for turning the seek bar's absolute position into a delta. For example, a stored
     * 0.40 followed by a drag to 0.55 sends onAdjustment(0.15), and 0.55 becomes the new baseline.
     */
    private float mCurrentProgressPercentage;

    /**
     * Index-parallel arrays: a shape gallery position selects a mask from mMaskResIds, and the
     * gallery's thumbnails come from mThumbResIds in the same order.
     */
    private int[] mMaskResIds;
    private int[] mThumbResIds;

    /**
     * mBgAdjustItems gets one entry per name in the prismatic adjustment name array.
     * mFgAdjustItems gets a single opacity entry. The primary text of each entry is filled from
     * the renderer in updateAdjustmentData.
     */
    private ArrayList<TwoLineTextAdapter.TwoLineTextItem> mBgAdjustItems = new ArrayList<TwoLineTextAdapter.TwoLineTextItem>();
    private ArrayList<TwoLineTextAdapter.TwoLineTextItem> mFgAdjustItems = new ArrayList<TwoLineTextAdapter.TwoLineTextItem>();

    /**
     * Index into whichever adjustment list the edit gallery currently shows. It is reset to 0
     * whenever that list may change.
     */
    private int mAdjustSelection = 0;

    /**
     * Kept across mode switches so showColorPicker can reselect the same color on the seek bar.
     */
    private int mCurrentColor = 0xffffffff; // white
    private ImageView mContentSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved here, before onCreateView, because initGallery, initToolbox and DecodeImageTask
        // all index these arrays.
        mMaskResIds = ResourceUtils.getDrawableResArray(getActivity(),
                R.array.photo_enhancer_shape_masks);
        mThumbResIds = ResourceUtils.getDrawableResArray(getActivity(),
                R.array.photo_enhancer_shape_icons);

        // getInstance is null-checked before recording and writing the entry.
        mBIRecorder = BIRecorder.getInstance();
        if (mBIRecorder != null) {
            mBIRecorder.add("shapes");
            mBIRecorder.writeLog(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.specific_enhancer_photo_mask,
                container, false);

        // use root view to catch touch event
        // and it should show/hide system ui
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSystemUi();
            }
        });

        mSrcImageView = (ImageView) v.findViewById(R.id.src);
        mPanningText = (TextView) v.findViewById(R.id.panning_hint_text);

        // Order matters: initSurfaceView creates mRenderer before initSeekBar calls setMaskColor,
        // so the initial white reaches the renderer; setMaskColor would silently skip it if the
        // renderer were still null.
        initContentSwitch(v);
        initSurfaceView(v);
        initSeekBar(v);
        initToolbox(v);
        initGallery(v);

        initShuffle();

        // The decode starts only after every view is bound, because its callbacks touch
        // mSrcImageView, mSurfaceView and mShapeGallery.
        mDecodeImageTask = new DecodeImageTask();
        mDecodeImageTask.execute();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // GLSurfaceView must get onResume and onPause from the host so its GL thread pauses and
        // resumes with the fragment. The null checks cover a fragment whose view was never
        // created.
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

        // A cancelled AsyncTask receives onCancelled instead of onPostExecute, so a decode that
        // finishes late does not hand bitmaps to a renderer that is already finished.
        mShuffleHelper.cancelShuffle();

        if (mDecodeImageTask != null) {
            mDecodeImageTask.cancel(true);
            mDecodeImageTask = null;
        }

        if (mDecodeMaskTask != null) {
            mDecodeMaskTask.cancel(true);
            mDecodeMaskTask = null;
        }

        // Clearing the field makes later setMaskColor calls no-ops.
        if (mRenderer != null) {
            mRenderer.finish();
            mRenderer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The surface is re-fit to the preview's aspect ratio for the new screen. The seek bar,
        // picker indicator and content switch move between their portrait and landscape positions.
        relayoutImageView(mSurfaceView);
        relayoutSeekBar(newConfig.orientation);
        relayoutContentSwitch(newConfig.orientation);
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;

        if (mEditMode == EDIT_MODE_PRISMATIC_ADJUSTMENT) {
            leaveAdjustmentMode(true);
            result = true;
        } else if (mEditMode == EDIT_MODE_BLENDING) {
            leaveBlendingMode(true);
            result = true;
        }

        return result;
    }

    @Override
    protected void setupActionBar(ActionBar actionBar,
            ActionBarContainer actionBarContainer) {
        // The container is rebuilt from scratch on every call and its content is chosen by
        // mEditMode, so callers must update the mode before calling.
        actionBarContainer.removeAllViews();
        // One end icon is created up front; each branch configures it and it is added after the
        // switch.
        ActionBarItemView icon = new ActionBarItemView(getActivity());

        switch (mEditMode) {
        // In both sub-modes the start title cancels (isCancel true) and the end icon confirms
        // (isCancel false). Up navigation is turned off so those are the only ways out.
        case EDIT_MODE_PRISMATIC_ADJUSTMENT:
            actionBarContainer.setBackUpEnabled(false);

            ActionBarTitleView actionItemText = new ActionBarTitleView(
                    getActivity());
            actionItemText.setEnabled(true);
            actionItemText.setIconAndText(R.drawable.icon_btn_cancel_dark,
                    R.string.photo_enhancer_effect_prismatic_adjustment_mode);
            actionItemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveAdjustmentMode(true);
                }
            });

            actionBarContainer.addStartView(actionItemText);

            icon.setIcon(R.drawable.icon_btn_next_dark);
            icon.setContentDescription(getResources().getString(
                    R.string.enhancer_comm_va_done));
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveAdjustmentMode(false);
                }
            });
            break;
        case EDIT_MODE_BLENDING:
            actionBarContainer.setBackUpEnabled(false);

            actionItemText = new ActionBarTitleView(getActivity());
            actionItemText.setEnabled(true);
            actionItemText.setIconAndText(R.drawable.icon_btn_cancel_dark,
                    R.string.photo_enhancer_effect_blending);
            actionItemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveBlendingMode(true);
                }
            });

            actionBarContainer.addStartView(actionItemText);

            icon.setIcon(R.drawable.icon_btn_next_dark);
            icon.setContentDescription(getResources().getString(
                    R.string.enhancer_comm_va_done));
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveBlendingMode(false);
                }
            });
            break;
        // Color mask mode and any unknown mode share this branch: up forwards to the activity's
        // back handling, and the done icon starts a save.
        case EDIT_MODE_COLOR_MASK:
        default:
            actionBarContainer.setBackUpEnabled(true);
            actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().onBackPressed();
                        }
                    });

            ActionBarText text = new ActionBarText(getActivity());
            text.setPrimaryText(R.string.photo_enhancer_effect_shape_mask);
            actionBarContainer.addStartView(text);

            icon.setIcon(R.drawable.icon_btn_done_dark);
            icon.setContentDescription(getResources().getString(
                    R.string.enhancer_comm_va_save));
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The surface draws only on request, so a render is requested right after the
                    // save request. The renderer later answers through onReadyToSave, and the
                    // progress dialog stays up until the save task's post runnable dismisses it.
                    mRenderer.saveImage(getSrcFilePath(), FileSaveUtils.getJPGSavePath(getSrcFilePath()));
                    mSurfaceView.requestRender();
                    DialogUtils.showProgressDialog(getFragmentManager(), false);
                }
            });
            break;
        }

        actionBarContainer.addEndView(icon);
    }

    @Override
    protected void onSystemUiShow() {
        // The toolbox follows system UI visibility. INVISIBLE rather than GONE keeps its space, so
        // the seek bar and indicator anchored to it do not shift.
        mToolBoxContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSystemUiHide() {
        mToolBoxContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void OnFileSaveCompleted(String mimeType, boolean succeeded,
            String path) {
        // dummy, do nothing
    }

    /**
     * Posted to the main thread because the renderer callback may arrive off the UI thread, and
     * views and dialogs must be changed on the UI thread.
     */
    @Override
    public void OnFirstFrameDrawn() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Once GL content is on screen the preview ImageView is no longer needed. The
                // dialog dismissed here is the one shown in DecodeImageTask.onPreExecute.
                mSrcImageView.setVisibility(View.GONE);
                DialogUtils.dismissProgressDialog(getFragmentManager());
            }
        });
    }

    /**
     * Receives the rendered pixels and their size and starts the file write from the main thread,
     * with both source and target paths as the renderer passed them.
     */
    @Override
    public void onReadyToSave(final ByteBuffer result, final String srcFilePath, final String saveFilePath,
            final int width, final int height) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                SaveFileTask task = new SaveFileTask(getActivity(),
                        srcFilePath, getSrcUri(), saveFilePath, width, height);
                task.setPostRunnable(new SaveFilePostRunnable(getFragmentManager()));
                task.execute(result);
            }
        });
    }

    /**
     * Holds the FragmentManager weakly so a pending save task does not keep it reachable. If it
     * has been collected, the dialog is simply left alone.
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

    /**
     * Sizes the view to fit the screen at the preview bitmap's width and height, then centers it.
     * It does nothing until the preview has been decoded.
     */
    private void relayoutImageView(View v) {
        if (v != null && mDisplayBitmap != null) {
            int viewWidth = mDisplayBitmap.getWidth();
            int viewHeight = mDisplayBitmap.getHeight();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            PEUtils.setLayoutParamToFitScreenSize(getActivity(), lp, viewWidth,
                    viewHeight);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }

    /**
     * In portrait the seek bar is a full-width bar above the toolbox; in landscape it is a
     * full-height bar on the right. Each branch removes or overwrites the other orientation's
     * rules and margins so settings from a previous orientation do not pile up.
     */
    private void relayoutSeekBar(int orientation) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSeekBar
                .getLayoutParams();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.addRule(RelativeLayout.ABOVE, R.id.toolbox);
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = getResources().getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_main_size);
            // The progress margin is subtracted from the side margins. For example, a 20 px
            // margin_l and an 8 px progress margin give 12 px on each side.
            lp.leftMargin = getResources().getDimensionPixelSize(
                    R.dimen.margin_l)
                    - getResources().getDimensionPixelSize(
                            R.dimen.enhancer_seekbar_progress_margin);
            lp.rightMargin = lp.leftMargin;
            lp.topMargin = 0;
            lp.bottomMargin = 0;
        } else {
            lp.removeRule(RelativeLayout.ABOVE);
            lp.width = getResources().getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_main_size);
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.leftMargin = 0;
            lp.rightMargin = getResources().getDimensionPixelSize(
                    R.dimen.pe_l_mask_shape_ui_h01);
            lp.topMargin = getResources().getDimensionPixelOffset(
                    R.dimen.margin_l_2)
                    - getResources().getDimensionPixelSize(
                            R.dimen.enhancer_seekbar_progress_margin);
            lp.bottomMargin = getResources().getDimensionPixelSize(
                    R.dimen.pe_l_mask_shape_ui_v01)
                    - getResources().getDimensionPixelSize(
                            R.dimen.enhancer_seekbar_progress_margin);
        }

        mSeekBar.relayout(lp, orientation == Configuration.ORIENTATION_PORTRAIT);

        // The picker indicator sits above the seek bar in portrait and to its left in landscape,
        // following whichever way the bar now runs.
        lp = (RelativeLayout.LayoutParams) mColorPickerIndicator.getLayoutParams();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.leftMargin = getResources().getDimensionPixelOffset(
                    R.dimen.margin_l);
            lp.bottomMargin = getResources().getDimensionPixelOffset(
                    R.dimen.enhancer_color_picker_margin_bottom);
            lp.topMargin = 0;
            lp.rightMargin = 0;
            lp.addRule(RelativeLayout.ABOVE, R.id.edit_seekbar);
            lp.removeRule(RelativeLayout.LEFT_OF);
        } else {
            lp.topMargin = getResources().getDimensionPixelOffset(
                    R.dimen.margin_l_2);
            lp.rightMargin = getResources().getDimensionPixelOffset(
                    R.dimen.enhancer_color_picker_margin_bottom);
            lp.leftMargin = 0;
            lp.bottomMargin = 0;
            lp.addRule(RelativeLayout.LEFT_OF, R.id.edit_seekbar);
            lp.removeRule(RelativeLayout.ABOVE);
        }

        mColorPickerIndicator.relayout(lp,
                orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * In portrait the switch sits above the horizontal seek bar. In landscape the bar runs
     * vertically at the side, so the switch anchors above the toolbox instead.
     */
    private void relayoutContentSwitch(int orientation) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mContentSwitch
                .getLayoutParams();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.addRule(RelativeLayout.ABOVE, R.id.edit_seekbar);
        } else {
            lp.addRule(RelativeLayout.ABOVE, R.id.toolbox);
        }

        mContentSwitch.setLayoutParams(lp);
    }

    /**
     * Hidden until adjustment mode. Each click flips the renderer's edit target and rebuilds the
     * adjustment list and seek bar for the new target.
     */
    private void initContentSwitch(View parent) {
        mContentSwitch = (ImageView) parent.findViewById(R.id.mask_switch);
        mContentSwitch.setVisibility(View.GONE);
        mContentSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset before switching because the opacity list has only one item, so a kept
                // index such as 3 would point past its end.
                mAdjustSelection = 0;
                mRenderer.toggleEditTarget();
                updateContentSwitchIcon();
                setAdjustmentAdapter();
                updateSeekBarProgress();
            }
        });

        relayoutContentSwitch(getResources().getConfiguration().orientation);
    }

    /**
     * Creates the renderer, wires its callbacks to this fragment, and routes gestures to it.
     */
    private void initSurfaceView(View parent) {
        mSurfaceView = (GLSurfaceView) parent.findViewById(R.id.surface);

        mRenderer = new ColorMaskRenderer(getActivity());
        mRenderer.setRendererCallback(this);
        mRenderer.setOnDrawFrameListener(this);

        // GLSurfaceView needs the client version set before setRenderer and the render mode set
        // after it. With RENDERMODE_WHEN_DIRTY, every state change must be followed by
        // requestRender.
        mSurfaceView.setEGLContextClientVersion(2);
        mSurfaceView.setRenderer(mRenderer);
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // A tap on the surface toggles system UI, the same as a tap on the root view.
        GestureHelper helper = new GestureHelper(mSurfaceView);
        helper.listenClickGesture(new Gesture.SimpleOnClickGestureListener() {
            @Override
            public boolean onGestureProgress(Gesture.IClickGesture gesture) {
                toggleSystemUi();

                return true;
            }
        });

        helper.listenMoveGesture(new Gesture.SimpleOnMoveGestureListener() {
            @Override
            public boolean onGestureProgress(Gesture.IMoveGesture gesture) {
                boolean consumed = false;

                // Move, rotate and zoom transform the mask only in color mask mode. In the other
                // modes they return false and leave the gesture unconsumed.
                if (mEditMode == EDIT_MODE_COLOR_MASK) {
                    mRenderer
                            .onMove(gesture.getOffsetX(), gesture.getOffsetY());
                    mSurfaceView.requestRender();
                    consumed = true;
                }

                return consumed;
            }
        });

        helper.listenRotateGesture(new Gesture.SimpleOnRotateGestureListener() {
            @Override
            public boolean onGestureProgress(Gesture.IRotateGesture gesture) {
                boolean consumed = false;

                if (mEditMode == EDIT_MODE_COLOR_MASK) {
                    mRenderer.onRotate((float) gesture.getRotateAngle());
                    mSurfaceView.requestRender();
                    consumed = true;
                }

                return consumed;
            }
        });

        helper.listenZoomGesture(new Gesture.SimpleOnZoomGestureListener() {
            @Override
            public boolean onGestureProgress(Gesture.IZoomGesture gesture) {
                boolean consumed = false;

                if (mEditMode == EDIT_MODE_COLOR_MASK) {
                    mRenderer.onScale(gesture.getZoomFactor());
                    mSurfaceView.requestRender();
                    consumed = true;
                }

                return consumed;
            }
        });
    }

    private void initSeekBar(View parent) {
        // The seek bar and its color indicator are linked objects. The indicator tracks the thumb,
        // and the pair starts in color-picker form with the stored color applied.
        mSeekBar = new EnhancerSeekBar(parent.findViewById(R.id.edit_seekbar));

        mColorPickerIndicator = new ColorPickerIndicator(
                (ColorIndicator) parent
                        .findViewById(R.id.colorpicker_indicator), mSeekBar);
        mColorPickerIndicator.setAlignWithThumb(true);

        showColorPicker(true);
        setMaskColor(mCurrentColor);

        relayoutSeekBar(getResources().getConfiguration().orientation);
    }

    private void initToolbox(View parent) {
        mToolBoxContainer = parent.findViewById(R.id.toolbox_container);
        mToolBoxLayout = (ToolBoxLayout) parent.findViewById(R.id.toolbox);
        mToolBox = mToolBoxLayout.getToolBoxContent();

        mShuffleIcon = (ImageView) mToolBox.findViewById(R.id.shuffle);
        ToolBox.setToolBoxIconColor(getActivity(), mShuffleIcon);
        mShuffleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shuffles over both parallel arrays; the count 10 is passed straight to
                // startShuffle.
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
                // Redraws right after the reset because the surface renders only on request.
                mRenderer.reset();
                mSurfaceView.requestRender();
            }
        });
    }

    private void initGallery(View parent) {
        mShapeGallery = (TwoWayGallery) parent
                .findViewById(R.id.shapes_gallery);
        mShapeGallery.setAcceptLongClick(false);
        mShapeGallery.setItemFocusable(true);
        mShapeGallery.setFocusable(false);

        ShapeAdapter adapter = new ShapeAdapter(getActivity(), mThumbResIds);
        mShapeGallery.setAdapter(adapter);
        mShapeGallery.setOnItemClickListener(new EnhancerAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(EnhancerAdapterView<?> parent, View view, int position,
                    long id) {
                // Clicks are ignored during a shuffle, which drives the mask itself and picks the
                // final gallery selection in onShuffleEnd.
                if (mShuffleHelper.isShuffling()) {
                    Log.w(TAG, "Shuffling, skip click");
                } else {
                    Log.d(TAG, "onItemClick, position: " + position);

                    // The previous mask decode is cancelled so only the newest click can replace
                    // the mask. The gallery position indexes mMaskResIds because the thumbnails
                    // share its order.
                    if (mDecodeMaskTask != null) {
                        mDecodeMaskTask.cancel(true);
                    }

                    mDecodeMaskTask = new DecodeResourceTask();
                    mDecodeMaskTask.execute(mMaskResIds[position]);
                }
            }
        });

        mEditGallery = (TwoWayGallery) parent.findViewById(R.id.edit_gallery);
        mEditGallery.setAcceptLongClick(false);
        mEditGallery.setItemFocusable(true);
        mEditGallery.setFocusable(false);

        // Primary text is left empty here and filled from the renderer in updateAdjustmentData
        // each time the list is shown.
        String[] names = getResources()
                .getStringArray(
                        R.array.photo_enhancer_prismatic_adjustment_function_names);
        for (String s : names) {
            TwoLineTextAdapter.TwoLineTextItem ti = new TwoLineTextAdapter.TwoLineTextItem();
            ti.secondary = s;
            mBgAdjustItems.add(ti);
        }

        TwoLineTextAdapter.TwoLineTextItem ti = new TwoLineTextAdapter.TwoLineTextItem();
        ti.secondary = getString(R.string.enhancer_comm_nn_opacity);
        mFgAdjustItems.add(ti);

        // Built once, so the blending selection it records persists across repeated visits to
        // blending mode.
        mBlendingAdapter = new BlendingAdapter(getActivity(),
                BlendingAdapter.SHAPE_BLENDING_ITEMS);
    }

    /**
     * Each shuffle frame's bitmap is handed to the renderer. Every frame except the last is drawn
     * straight away; the last one is drawn in onShuffleEnd, which also selects the final shape in
     * the gallery.
     */
    private void initShuffle() {
        mShuffleHelper = new ShuffleHelper(getActivity());
        mShuffleHelper
                .setOnShuffleListener(new ShuffleHelper.OnShuffleListener() {
                    @Override
                    public void onShuffleStart() {
                    }

                    @Override
                    public void onShuffleProcessing(Bitmap bitmap,
                            int position, boolean isLast) {
                        mRenderer.shuffle(bitmap, isLast);

                        if (!isLast) {
                            mSurfaceView.requestRender();
                        }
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

    /**
     * Entry i of mBgAdjustItems shows the value of mode i in FRACTAL_ADJUSTMENT_ORDER, so that
     * array needs at least as many entries as the name array. The single opacity entry asks the
     * renderer for 3005.
     */
    private void updateAdjustmentData() {
        for (int i = 0; i < mBgAdjustItems.size(); i++) {
            TwoLineTextAdapter.TwoLineTextItem ti = mBgAdjustItems.get(i);
            ti.primary = mRenderer
                    .getAdjustmentDisplayValue(Fractal.Operation.AdjustmentMode.FRACTAL_ADJUSTMENT_ORDER[i]);
        }

        for (int i = 0; i < mFgAdjustItems.size(); i++) {
            TwoLineTextAdapter.TwoLineTextItem ti = mFgAdjustItems.get(i);
            ti.primary = mRenderer
                    .getAdjustmentDisplayValue(3005);
        }
    }

    /**
     * The text is refreshed on every event. It becomes visible on TRACK_START and hidden on
     * TRACK_END; other events only update the text.
     */
    private void showPanningHint(EnhancerSeekBar.SeekBarEventListener.TrackEvent ev, String value) {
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

    /**
     * The two seek bar listeners are mutually exclusive. Showing one form removes the other's
     * listener before adding its own, and hiding removes only its own listener.
     */
    private void showColorPicker(boolean show) {
        if (show) {
            final int seekbarLength = getResources().getDimensionPixelSize(
                    R.dimen.pe_shapes_seekbar_length);
            mSeekBar.setAppearanceAsColorPicker(R.drawable.effects_progress_06,
                    0, // start position is always zero
                    seekbarLength);
            // Restores the thumb to the last picked color, so returning from a sub-mode keeps the
            // previous choice.
            mSeekBar.selectColor(mCurrentColor);
            mSeekBar.removeEventListener(mSeekBarListener);
            mSeekBar.addEventListener(mColorPickerBarListener);
            mSeekBar.show();
        } else {
            mSeekBar.removeEventListener(mColorPickerBarListener);
            mSeekBar.hide();
        }

        mColorPickerIndicator.setEnable(show);
    }

    private void showSeekBar(boolean show) {
        if (show) {
            mSeekBar.setAppearance(R.drawable.effects_progress_05);
            mSeekBar.removeEventListener(mColorPickerBarListener);
            mSeekBar.addEventListener(mSeekBarListener);
            mSeekBar.show();
        } else {
            mSeekBar.removeEventListener(mSeekBarListener);
            mSeekBar.hide();
        }

        // Whatever the show flag, the color indicator stays disabled while the bar is in plain
        // adjustment form.
        mColorPickerIndicator.setEnable(false);
    }

    /**
     * Refreshes the displayed values, then picks a list by the renderer's edit target. Target 1003
     * gets the named list with mode-switching clicks; any other target gets the single opacity
     * item and no click listener.
     */
    private void setAdjustmentAdapter() {
        updateAdjustmentData();

        TwoLineTextAdapter adapter;

        if (mRenderer.getCurrentEditTarget() == 1003) {
            adapter = new TwoLineTextAdapter(getActivity(), mBgAdjustItems);
            mEditGallery.setOnItemClickListener(mBgAdjustmentClickListener);
        } else {
            adapter = new TwoLineTextAdapter(getActivity(), mFgAdjustItems);
            mEditGallery.setOnItemClickListener(null);
        }

        mEditGallery.setAdapter(adapter);
        // Restores the remembered row so the gallery highlight matches the mode the seek bar
        // adjusts.
        mEditGallery.setSelectionInt(mAdjustSelection, true);
    }

    private void enterAdjustmentMode() {
        // The mode is set before the action bar is rebuilt. The renderer enters adjustment mode
        // before setAdjustmentAdapter, which reads its edit target and values, and
        // updateSeekBarProgress runs last to pick up the active mode's percentage.
        mEditMode = EDIT_MODE_PRISMATIC_ADJUSTMENT;

        mRenderer.enterAdjustmentMode();
        mAdjustSelection = 0;
        setupActionBar(getActionBar(), getActionBarContainer());

        mShapeGallery.setVisibility(View.GONE);
        setAdjustmentAdapter();
        mEditGallery.setVisibility(View.VISIBLE);
        mEditGallery.setSelectionInt(0, true);

        mContentSwitch.setVisibility(View.VISIBLE);
        updateContentSwitchIcon();

        showSeekBar(true);
        mToolBox.toggle();
        mToolBox.setVisibility(View.GONE);
        updateSeekBarProgress();
    }

    private void leaveAdjustmentMode(boolean isCancel) {
        // isCancel is passed on to the renderer. showColorPicker swaps the seek bar back to the
        // color listener and reselects mCurrentColor.
        mEditMode = EDIT_MODE_COLOR_MASK;
        setupActionBar(getActionBar(), getActionBarContainer());

        mEditGallery.setVisibility(View.GONE);
        mShapeGallery.setVisibility(View.VISIBLE);

        mContentSwitch.setVisibility(View.GONE);

        showColorPicker(true);
        mToolBox.setVisibility(View.VISIBLE);
        mRenderer.leaveAdjustmentMode(isCancel);
        mSurfaceView.requestRender();
    }

    private void enterBlendingMode() {
        // The edit gallery is reused for blending with its own adapter and click listener. The
        // selection is applied again after mBlendingAdapter.enter() so the gallery shows whatever
        // position the adapter reports after entering.
        mEditMode = EDIT_MODE_BLENDING;
        setupActionBar(getActionBar(), getActionBarContainer());

        mEditGallery.setAdapter(mBlendingAdapter);
        mEditGallery.setOnItemClickListener(mBlendingClickListener);
        mEditGallery.setVisibility(View.VISIBLE);
        mEditGallery.setSelectionInt(mBlendingAdapter.getSelectionPos(), true);

        mShapeGallery.setVisibility(View.GONE);
        // Only the listener is detached and the bar hidden, so blending mode has no seek bar
        // input.
        showColorPicker(false);
        mToolBox.toggle();
        mToolBox.setVisibility(View.GONE);

        mRenderer.enterBlendingMode();
        mBlendingAdapter.enter();

        mEditGallery.setSelectionInt(mBlendingAdapter.getSelectionPos(), true);
    }

    private void leaveBlendingMode(boolean isCancel) {
        // The renderer and the adapter both get the cancel flag, so each can keep or drop the
        // changes made in this visit.
        mEditMode = EDIT_MODE_COLOR_MASK;
        setupActionBar(getActionBar(), getActionBarContainer());

        mEditGallery.setVisibility(View.GONE);
        mShapeGallery.setVisibility(View.VISIBLE);

        mToolBox.setVisibility(View.VISIBLE);
        showColorPicker(true);
        mRenderer.leaveBlendingMode(isCancel);
        mBlendingAdapter.leave(isCancel);
        mSurfaceView.requestRender();
    }

    /**
     * Reads the active adjustment's percentage from the renderer and stores it as the baseline, so
     * the next drag's delta is measured from where the thumb was placed.
     */
    private void updateSeekBarProgress() {
        float percentage = mRenderer.getCurrentAdjustmentPercentageValue();
        mSeekBar.setProgress(percentage);
        mCurrentProgressPercentage = percentage;
    }

    /**
     * Only RGB is passed and alpha is dropped. For example, 0xffff8000 becomes (255, 128, 0). The
     * null check covers calls after onDestroy.
     */
    private void setMaskColor(int color) {
        if (mRenderer != null) {
            mRenderer.setMaskColor(Color.red(color), Color.green(color),
                    Color.blue(color));
        }
    }

    private void updateContentSwitchIcon() {
        int resId;

        // Target 1002 shows the foreground icon; any other target shows the background icon.
        if (mRenderer.getCurrentEditTarget() == 1002) {
            resId = R.drawable.pe_icon_foreground;
        } else {
            resId = R.drawable.pe_icon_background;
        }

        mContentSwitch.setImageResource(resId);
    }

    /**
     * The progress dialog covers the whole load. A screen-size preview is published first so the
     * photo appears quickly, then the larger bitmap and a random mask are decoded in the same
     * background pass.
     */
    private class DecodeImageTask extends
            AsyncTask<Void, Bitmap, DecodeWorkArgs> {
        @Override
        protected void onPreExecute() {
            DialogUtils.showProgressDialog(getFragmentManager(), false);
        }

        @Override
        protected DecodeWorkArgs doInBackground(Void... arg0) {
            ImageFile imageFile = ImageFileFactory.createImageFile(
                    getActivity(), getSrcUri(), getSrcFilePath(),
                    getTempFilePath(), null, Integer.MIN_VALUE);

            // create screen size bitmap
            Bitmap b = imageFile.createScreenSizeBitmap(getActivity());
            publishProgress(b);

            // create real size bitmap
            DecodeWorkArgs args = new DecodeWorkArgs();
            final Point p = PEUtils.getRealScreenSize(getActivity());
            int[] dimens;
            // Screen area is compared with 1920*1080 = 2,073,600 pixels. A 1280x720 screen has
            // 921,600, so dimensions are limited with 3264; a 2560x1440 screen has 3,686,400, so
            // the no-argument limit is used.
            if (p.x * p.y < 1920 * 1080) {// base on FHD
                dimens = imageFile.getLimitedDimensions(3264);
            } else {
                dimens = imageFile.getLimitedDimensions();
            }
            args.srcBitmap = imageFile.createBitmap(dimens[0], dimens[1]);

            // randomly load a mask
            Random random = new Random();
            // nextInt gives a value from 0 to length - 1; an empty mask array would make it throw
            // IllegalArgumentException.
            int position = random.nextInt(mMaskResIds.length);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inScaled false decodes the mask at its stored pixel size instead of scaling it for
            // screen density.
            opts.inPreferQualityOverSpeed = true;
            opts.inScaled = false;
            args.maskBitmap = BitmapFactory.decodeResource(getResources(),
                    mMaskResIds[position], opts);
            // Returned so onPostExecute can highlight the shape that was picked at random.
            args.position = position;

            return args;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // Runs on the UI thread. The old preview is recycled only after the ImageView has the
            // new one, so the view never draws a recycled bitmap.
            Bitmap old = mDisplayBitmap;
            mDisplayBitmap = values[0];
            relayoutImageView(mSrcImageView);
            mSrcImageView.setImageBitmap(mDisplayBitmap);

            if (old != null && !old.isRecycled()) {
                old.recycle();
            }
        }

        @Override
        protected void onPostExecute(DecodeWorkArgs result) {
            if (result != null) {
                // Both bitmaps go to the renderer before the surface becomes visible. The preview
                // stays on screen until OnFirstFrameDrawn hides it.
                mRenderer.setSrcImage(result.srcBitmap);
                mRenderer.setMaskImage(result.maskBitmap);
                relayoutImageView(mSurfaceView);
                mSurfaceView.setVisibility(View.VISIBLE);

                mShapeGallery.setSelectionInt(result.position, true);
            } else {
                Toast.makeText(getActivity(), R.string.unable_to_load_photo,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Carries the three results of the background decode to onPostExecute.
     */
    private static class DecodeWorkArgs {
        private Bitmap srcBitmap;
        private Bitmap maskBitmap;
        private int position;
    }

    /**
     * Decodes a single drawable id with the same unscaled options as the initial random mask.
     */
    private class DecodeResourceTask extends AsyncTask<Integer, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Integer... params) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferQualityOverSpeed = true;
            opts.inScaled = false;
            return BitmapFactory.decodeResource(getResources(), params[0], opts);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "DecodeResourceTask, onCancelled");
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.d(TAG, "DecodeResourceTask, result: " + result
                    + ", isCancelled: " + isCancelled());
            // The isCancelled check guards the result, so a superseded decode never replaces the
            // newer mask.
            if (result != null && !isCancelled()) {
                mRenderer.setMaskImage(result);
                mSurfaceView.requestRender();
            }
        }
    }

    /**
     * While the bar is a color picker, its value is the color int itself. Only user changes are
     * applied, so programmatic selectColor calls do not loop back into the renderer.
     */
    EnhancerSeekBar.SeekBarEventListener mColorPickerBarListener = new EnhancerSeekBar.SeekBarEventListener() {
        @Override
        public void onValueChanged(TrackEvent ev, int value, boolean fromUser,
                EnhancerSeekBar seekBar) {
            if (fromUser) {
                mCurrentColor = value;
                setMaskColor(value);
                mSurfaceView.requestRender();
            }
        }
    };

    /**
     * Converts the absolute bar position into a delta from the stored baseline, then shows the
     * renderer's new display value in the selected gallery row and in the panning hint. The cast
     * assumes the edit gallery holds a TwoLineTextAdapter, which is true only in adjustment mode,
     * the only mode where this listener is attached.
     */
    EnhancerSeekBar.SeekBarEventListener mSeekBarListener = new EnhancerSeekBar.SeekBarEventListener() {
        @Override
        public void onValueChanged(TrackEvent ev, int progress,
                boolean fromUser, EnhancerSeekBar seekBar) {
            if (fromUser) {
                float delta = seekBar.getProgressPercentage()
                        - mCurrentProgressPercentage;
                mCurrentProgressPercentage = seekBar.getProgressPercentage();

                TwoLineTextAdapter adapter = (TwoLineTextAdapter) mEditGallery
                        .getAdapter();
                TwoLineTextAdapter.TwoLineTextItem ti = adapter.getItem(mAdjustSelection);

                mRenderer.onAdjustment(delta);
                ti.primary = mRenderer.getCurrentAdjustmentDisplayValue();
                adapter.notifyDataSetChanged();
                mSurfaceView.requestRender();
                showPanningHint(ev, ti.primary);
            }
        }
    };

    /**
     * Records the choice on the adapter so it survives a later visit, and passes that item's blend
     * mode to the renderer.
     */
    private EnhancerAdapterView.OnItemClickListener mBlendingClickListener = new EnhancerAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view, int position,
                long id) {
            mBlendingAdapter.setSelectionPos(position);
            mRenderer.setBlendingMode(mBlendingAdapter.getItem(position).mode);
            mSurfaceView.requestRender();
        }
    };

    /**
     * The position maps into FRACTAL_ADJUSTMENT_ORDER the same way as in updateAdjustmentData. The
     * seek bar is synced to the new mode's percentage so the next drag's delta starts from that
     * mode's value.
     */
    private EnhancerAdapterView.OnItemClickListener mBgAdjustmentClickListener = new EnhancerAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view, int position,
                long id) {
            mRenderer.setAdjustmentMode(Fractal.Operation.AdjustmentMode.FRACTAL_ADJUSTMENT_ORDER[position]);
            updateSeekBarProgress();
            mAdjustSelection = position;
        }
    };

    @Override
    public void onDrawFrameDone() {
        // keep rendering frames while the shuffle runs
        if (mRenderer.inShuffle()) {
            // Each finished frame queues one more render through the main thread handler, so
            // frames keep chaining until the renderer reports it is no longer shuffling.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSurfaceView.requestRender();
                }
            });
        }
    }
}
