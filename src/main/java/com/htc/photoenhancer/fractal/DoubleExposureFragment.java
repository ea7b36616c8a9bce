/*
 * Runs a double exposure editor. It decodes the editor's source photo as the base image while a
 * gallery picker lets the user choose a second photo. Once that photo is decoded, it builds a
 * DoubleExposureRenderer with both images on a GLSurfaceView that draws only on request. mEditMode
 * chooses between three modes: free mode, where drags and pinches move and scale the top image;
 * adjustment mode, where a gallery of adjustment names and a seek bar tune the current edit
 * target; and blending mode, where a gallery picks the blend. Each mode rebuilds the action bar
 * through setupActionBar and is left through a cancel or done action, or through Back as a cancel.
 * Saving calls the renderer's saveImage, and its onReadyToSave callback hands the resulting buffer
 * to a SaveFileTask on the main thread.
 */
package com.htc.photoenhancer.fractal;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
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
import com.htc.photoenhancer.widget.ActionBarTitleView;
import com.htc.photoenhancer.widget.DoubleExposureRenderer;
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

/**
 * Acts as the activity's OnBackPressedListener so Back leaves an open edit mode before the
 * activity handles it.
 */
public class DoubleExposureFragment extends AbsEffectFragment implements AbsEffectActivity.OnBackPressedListener {
    
    private static final String TAG = DoubleExposureFragment.class.getSimpleName();
    
    private ToolBoxLayout mToolBoxLayout;
    private ToolBox mToolBox;
    private GLSurfaceView mSurfaceView;
    private ImageView mSrcImageView;
    private EnhancerSeekBar mSeekBar;
    private ImageView mResetIcon;
    private ImageView mEditIcon;
    private ImageView mBlendIcon;
    private TwoWayGallery mTwoWayGallery;
    private DoubleExposureRenderer mRenderer;
    private TextView mPanningText;
    
    private ImageView mAdjustSwitch;
    
    private DecodeBgImageTask mDecodeBgTask;
    private DecodeFgImageTask mDecodeFgTask;
    
    /**
     * Width and height of the image currently drawn as the base, null until DecodeBgImageTask
     * succeeds; switchImages swaps it with mFgDimension so relayoutImageView fits the view to
     * whichever photo is the base.
     */
    private int[] mBgDimension;
    /**
     * Width and height of the picked photo, set when DecodeFgImageTask succeeds.
     */
    private int[] mFgDimension;
    
    private BIRecorder mBIRecorder;
    
    /**
     * Full-size base bitmap from DecodeBgImageTask, handed to the renderer when the picked photo
     * finishes decoding.
     */
    private Bitmap mInitBgBitmap;
    
    /**
     * Seek bar percentage last applied to the renderer; user drags send only the difference from
     * it, and updateSeekBarProgress resets it whenever the renderer's value is loaded into the
     * seek bar.
     */
    private float mCurrentProgressPercentage;
    
    /**
     * Current mode: gestures act only in EDIT_MODE_NONE, and setupActionBar and onBackPressed
     * branch on it.
     */
    private static final int EDIT_MODE_NONE = 2000;
    private static final int EDIT_MODE_ADJUSTMENT = 2001;
    private static final int EDIT_MODE_BLENDING = 2002;
    private int mEditMode = EDIT_MODE_NONE;
    
    // Edit targets reported by the renderer
    private static final int EDIT_TARGET_FOREGROUND = 1002;
    private static final int EDIT_TARGET_BACKGROUND = 1003;
    
    /**
     * Gallery position of the adjustment being tuned, used to find the item whose value label a
     * drag updates; it is reset to 0 on entering adjustment mode and kept when the edit target
     * switches.
     */
    private int mAdjustSelection = 0;
    /**
     * One item list per edit target, so each keeps its own value labels; both get the same names
     * in onCreateView and their values from updateAdjustmentData.
     */
    private ArrayList<TwoLineTextAdapter.TwoLineTextItem> mFgAdjustItems = new ArrayList<TwoLineTextAdapter.TwoLineTextItem>();
    private ArrayList<TwoLineTextAdapter.TwoLineTextItem> mBgAdjustItems = new ArrayList<TwoLineTextAdapter.TwoLineTextItem>();
    private EnhancerAdapterView.OnItemClickListener mAdjustmentClickListener = new EnhancerAdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view,
                int position, long id) {
            // The renderer's mode must change before updateSeekBarProgress so the seek bar and its
            // baseline load the new adjustment's value instead of the previous one's.
            mRenderer.setAdjustmentMode(Fractal.Operation.AdjustmentMode.FRACTAL_ADJUSTMENT_ORDER[position]);
            updateSeekBarProgress();
            mAdjustSelection = position;
        }
    };
    
    private BlendingAdapter mBlendingAdapter;
    private EnhancerAdapterView.OnItemClickListener mBlendingClickListener = new EnhancerAdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view,
                int position, long id) {
            // The adapter keeps the selected position, which enterBlendingMode reads back to
            // reselect it; the renderer takes the tapped item's mode, and a render is requested
            // because the surface draws only when dirty.
            mBlendingAdapter.setSelectionPos(position);
            mRenderer.setBlendingMode(mBlendingAdapter.getItem(position).mode);
            mSurfaceView.requestRender();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The feature use is logged only when a BIRecorder instance is available.
        mBIRecorder = BIRecorder.getInstance();
        if (mBIRecorder != null) {
            mBIRecorder.add("double exposure");
            mBIRecorder.writeLog(getActivity());
        }
        
        // Base decoding starts at once and runs while the user is still in the picker.
        mDecodeBgTask = new DecodeBgImageTask();
        mDecodeBgTask.execute();
        
        // Opens the gallery picker for the second photo; the result is read in onActivityResult
        // under request code 0.
        PEUtils.launchGalleryPicker(this, 0, 0, 0, 0, 0, false, false, true, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.specific_enhancer_double_exposure, container, false);
        
        // Taps on the root layout toggle the system UI, as single taps on the surface do.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSystemUi();
            }
        });
        
        mSurfaceView = (GLSurfaceView) v.findViewById(R.id.surface);
        initSurfaceView(mSurfaceView);
        
        mSrcImageView = (ImageView) v.findViewById(R.id.src);
        
        mTwoWayGallery = (TwoWayGallery) v.findViewById(R.id.twowaygallery);
        mTwoWayGallery.setAcceptLongClick(false);
        mTwoWayGallery.setItemFocusable(true);
        mTwoWayGallery.setFocusable(false);
        
        // Each adjustment name becomes one item in both target lists; the list index also indexes
        // FRACTAL_ADJUSTMENT_ORDER, so the names array must not be longer than that order.
        String[] names = getResources().getStringArray(R.array.photo_enhancer_prismatic_adjustment_function_names);
        for (String s : names) {
            TwoLineTextAdapter.TwoLineTextItem ti = new TwoLineTextAdapter.TwoLineTextItem();
            ti.secondary = s;
            mFgAdjustItems.add(ti);
            
            ti = new TwoLineTextAdapter.TwoLineTextItem();
            ti.secondary = s;
            mBgAdjustItems.add(ti);
        }
        mBlendingAdapter = new BlendingAdapter(getActivity(), BlendingAdapter.DOUBLE_EXPOSURE_BLENDING_ITEMS);
        
        initSeekBar(v);
        relayoutSeekBar(getResources().getConfiguration().orientation);
        
        mAdjustSwitch = (ImageView) v.findViewById(R.id.adjust_switch);
        initAdjustSwitch(mAdjustSwitch);
        
        initToolbox(v);
        
        mPanningText = (TextView) v.findViewById(R.id.panning_hint_text);
        
        return v;
    }
    
    private void initSurfaceView(final GLSurfaceView surfaceView) {
        // All three surface gestures go through one GestureHelper; move and zoom return false,
        // leaving the gesture unconsumed, while adjustment or blending mode is active, so the top
        // image is positioned only in free mode.
        GestureHelper helper = new GestureHelper(surfaceView);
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
                if (mEditMode != EDIT_MODE_NONE) {
                    return false;
                }
                
                // Offsets go straight to the renderer, and requestRender is needed because the
                // surface draws only when dirty.
                mRenderer.moveTopImage(gesture.getOffsetX(), gesture.getOffsetY());
                surfaceView.requestRender();
                return true;
            }
        });
        
        helper.listenZoomGesture(new Gesture.SimpleOnZoomGestureListener() {
            
            @Override
            public boolean onGestureProgress(Gesture.IZoomGesture gesture) {
                if (mEditMode != EDIT_MODE_NONE) {
                    return false;
                }
                
                mRenderer.scaleTopImage(gesture.getZoomFactor());
                surfaceView.requestRender();
                return true;
            }
        });
    }
    
    private void initSeekBar(View v) {
        mSeekBar = new EnhancerSeekBar(v.findViewById(R.id.edit_seekbar));
        mSeekBar.setAppearance(R.drawable.effects_progress_05);
        mSeekBar.addEventListener(new EnhancerSeekBar.SeekBarEventListener() {
            
            @Override
            public void onValueChanged(EnhancerSeekBar.SeekBarEventListener.TrackEvent ev, int progress, boolean fromUser, EnhancerSeekBar seekBar) {
                // Only events with fromUser set reach the renderer, so values loaded through
                // updateSeekBarProgress are not applied a second time.
                if (fromUser) {
                    // The renderer gets the change since the last applied percentage, not the
                    // absolute value: a move from 40 to 55 sends 15, and a further drag back to 50
                    // sends -5.
                    float value = seekBar.getProgressPercentage() - mCurrentProgressPercentage;
                    mCurrentProgressPercentage = seekBar.getProgressPercentage();
                    
                    // The item comes from whatever adapter the gallery holds, which in adjustment
                    // mode is the current target's TwoLineTextAdapter; its primary text is
                    // refreshed with the renderer's display value after the adjustment.
                    TwoLineTextAdapter adapter = (TwoLineTextAdapter) mTwoWayGallery.getAdapter();
                    TwoLineTextAdapter.TwoLineTextItem ti = adapter.getItem(mAdjustSelection);
                    
                    mRenderer.onAdjustment(value);
                    ti.primary = mRenderer.getCurrentAdjustmentDisplayValue();
                    adapter.notifyDataSetChanged();
                    
                    mSurfaceView.requestRender();
                    
                    // The same display value goes to the floating hint, which is shown on
                    // TRACK_START and hidden on TRACK_END.
                    showPanningHint(ev, ti.primary);
                }
            }
        });
        
        relayoutSeekBar(getResources().getConfiguration().orientation);
    }
    
    private void initAdjustSwitch(ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Toggles the renderer between its two edit targets, then reads the new target
                // back for the UI.
                mRenderer.toggleEditTarget();
                final int target = mRenderer.getCurrentEditTarget();
                
                // In adjustment mode the switch only changes what is tuned, and the title, item
                // list and seek bar follow the new target; otherwise the two photos trade places.
                if (mEditMode == EDIT_MODE_ADJUSTMENT) {
                    setupActionBar(getActionBar(), getActionBarContainer());
                    setAdjustmentAdapter(target);
                    updateSeekBarProgress();
                }
                else {
                    switchImages();
                }
                setTargetIconImage(target);
            }
        });
    }
    
    private void initToolbox(View parent) {
        mToolBoxLayout = (ToolBoxLayout) parent.findViewById(R.id.toolbox);
        mToolBox = mToolBoxLayout.getToolBoxContent();
        
        // The three toolbox icons lead into blending mode or adjustment mode, or reset the
        // renderer and redraw.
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
                mRenderer.reset();
                mSurfaceView.requestRender();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pause and resume reach the GLSurfaceView only after a renderer has been set, which
        // happens in DecodeFgImageTask.onPostExecute; before setRenderer the surface has no GL
        // thread to pause or resume.
        if (mSurfaceView != null && mRenderer != null) {
            mSurfaceView.onResume();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (mSurfaceView != null && mRenderer != null) {
            mSurfaceView.onPause();
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the renderer and cancels, with interruption, any decode still running once the
        // views are gone.
        if (mRenderer != null) {
            mRenderer.finish();
        }
        
        if (mDecodeBgTask != null) {
            mDecodeBgTask.cancel(true);
        }
        if (mDecodeFgTask != null) {
            mDecodeFgTask.cancel(true);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // After rotation the surface is refitted to the base image, and the seek bar and switch
        // are repositioned for the new orientation.
        relayoutImageView(mSurfaceView);
        relayoutSeekBar(newConfig.orientation);
        relayoutContentSwitch(newConfig.orientation);
    }

    @Override
    public boolean onBackPressed() {
        
        // Returns true only when Back was consumed by cancelling an edit mode; in free mode, false
        // lets the activity handle it.
        boolean result = false;
        
        if (mEditMode == EDIT_MODE_ADJUSTMENT) {
            leaveAdjustmentMode(true);
            result = true;
        }
        else if (mEditMode == EDIT_MODE_BLENDING) {
            leaveBlendingMode(true);
            result = true;
        }
        
        return result;
    }
    
    @Override
    protected void setupActionBar(ActionBar actionBar,
            ActionBarContainer actionBarContainer) {
        
        // The container is rebuilt from scratch on every call, so each mode change calls this
        // again after setting mEditMode.
        actionBarContainer.removeAllViews();
        
        final ActionBarItemView icon = new ActionBarItemView(getActivity());
        switch (mEditMode) {
        // Free mode: the back-up arrow forwards to the activity's Back handling, and the end icon
        // saves.
        default: {
            actionBarContainer.setBackUpEnabled(true);
            actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            
            ActionBarText text = new ActionBarText(getActivity());
            text.setPrimaryText(R.string.photo_enhancer_effect_double_exposure);
            
            actionBarContainer.addStartView(text);
            
            icon.setIcon(R.drawable.icon_btn_done_dark);
            icon.setContentDescription(getResources().getString(R.string.enhancer_comm_va_save));
            icon.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The progress dialog shown here is dismissed by the SaveFilePostRunnable
                    // given to the SaveFileTask; the target is the JPG path derived from the
                    // source path, and a render is requested because the surface draws only when
                    // dirty.
                    DialogUtils.showProgressDialog(getFragmentManager(), false);
                    mRenderer.saveImage(getSrcFilePath(), FileSaveUtils.getJPGSavePath(getSrcFilePath()));
                    mSurfaceView.requestRender();
                }
            });
            break;
        }
        case EDIT_MODE_ADJUSTMENT: {
            // Adjustment mode hides the back-up arrow; its title names the current target and
            // cancels, while the next icon keeps the result by leaving with isCancel false.
            actionBarContainer.setBackUpEnabled(false);
            
            ActionBarTitleView actionItemText = new ActionBarTitleView(getActivity());
            actionItemText.setEnabled(true);
            
            // When the renderer reports EDIT_TARGET_BACKGROUND the title uses the background
            // string; any other target value gets the foreground one.
            int i = (mRenderer.getCurrentEditTarget() == EDIT_TARGET_BACKGROUND)
                    ? R.string.photo_enhancer_effect_double_exposure_adjustment_mode_background
                    : R.string.photo_enhancer_effect_double_exposure_adjustment_mode_foreground;
            
            actionItemText.setIconAndText(R.drawable.icon_btn_cancel_dark, i);
            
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
        case EDIT_MODE_BLENDING: {
            // Blending mode mirrors adjustment mode: the cancel title leaves with isCancel true,
            // and the next icon with false.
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
        }
        
        // Every branch ends by adding the single end icon configured in it.
        actionBarContainer.addEndView(icon);
    }
    
    @Override
    protected void onSystemUiShow() {
        // Only the layout's visibility changes; INVISIBLE, unlike GONE, keeps its space reserved
        // in the layout.
        getView().findViewById(R.id.fitsSystemWindows_layout).setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void onSystemUiHide() {
        getView().findViewById(R.id.fitsSystemWindows_layout).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 carries the picker's result; a cancelled pick closes the editor, since
        // there is no second photo to combine.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = data.getData();
                // A null URI shows a toast and closes the editor, since no renderer can be made.
                if (imageUri == null) {
                    Log.e(TAG, "Get null data from Gallery picker");
                    Toast.makeText(getActivity(), R.string.unable_to_load_photo, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
                else {
                    mDecodeFgTask = new DecodeFgImageTask();
                    mDecodeFgTask.execute(imageUri);
                }
            }
            else {
                getActivity().finish();
            }
        }
    }
    
    private void relayoutImageView(View v) {
        // Does nothing until the background decode has finished. The view is fitted to the base
        // image's size.
        if (mBgDimension == null) {
            return;
        }
        // Example: a 4000x3000 base passes those two sizes to the screen-fitting helper; after
        // switchImages the picked photo's size is passed instead.
        final int viewWidth = mBgDimension[0];
        final int ViewHeight = mBgDimension[1];
        
        PEUtils.relayoutViewToFitScreenSize(getActivity(), v, viewWidth, ViewHeight);
        v.requestLayout();
    }
    
    private void relayoutSeekBar(int orientation) {
        if (mSeekBar != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSeekBar.getLayoutParams();
            
            // Portrait lays the seek bar across the bottom at the main size in height; landscape
            // stands it along the right edge, reusing the bottom-margin dimension as the right
            // margin.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                lp.height = getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_main_size);
                lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_one_margin_bottom);
                lp.leftMargin = lp.rightMargin = getResources().getDimensionPixelOffset(R.dimen.margin_l);
                lp.topMargin = 0;
            }
            else {
                lp.width = getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_main_size);
                lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                lp.rightMargin = getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_one_margin_bottom);
                lp.topMargin = lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.margin_l);
                lp.leftMargin = 0;
            }
            
            mSeekBar.relayout(lp, orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }
    
    private void relayoutContentSwitch(int orientation) {
        if (mAdjustSwitch != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mAdjustSwitch.getLayoutParams();
            
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // addRule replaces the earlier ABOVE anchor, so repeated rotations switch the
                // anchor rather than stacking rules: above the seek bar in portrait and above the
                // toolbox in landscape.
                lp.addRule(RelativeLayout.ABOVE, R.id.edit_seekbar);
            }
            else {
                lp.addRule(RelativeLayout.ABOVE, R.id.toolbox);
            }
            
            mAdjustSwitch.setLayoutParams(lp);
        }
    }

    private class DecodeFgImageTask extends AsyncTask<Uri, Void, Bitmap> {
        
        @Override
        protected void onPreExecute() {
            // The dialog shown here stays up until RenderCallback.OnFirstFrameDrawn dismisses it.
            DialogUtils.showProgressDialog(getFragmentManager(), false);
        }

        @Override
        protected Bitmap doInBackground(Uri... uriParam) {
            Uri uri = uriParam[0];
            Context context = getActivity().getApplicationContext();
            
            ImageFile imageFile = ImageFileFactory.createImageFile(context, uri);
            Point p = PEUtils.getRealScreenSize(context);
            
            int[] limitDimens;
            // Screens with fewer pixels than that product cap the decode with 3264, and others use
            // getLimitedDimensions' default: a 720x1280 screen (921600 pixels) takes the cap,
            // while a 1440x2560 screen (3686400) does not.
            if ((p.x * p.y) < 2073600) {// 1080 * 1920
                limitDimens = imageFile.getLimitedDimensions(3264);
            }
            else {
                limitDimens = imageFile.getLimitedDimensions();
            }
            
            // A null bitmap from this call makes onPostExecute show a toast and close the editor.
            Bitmap result = imageFile.createBitmap(limitDimens[0], limitDimens[1]);
            return result;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            
            if (result == null) {
                Toast.makeText(getActivity(), R.string.unable_to_load_photo, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
            else {
                // Records the picked photo's size for switchImages.
                mFgDimension = new int[]{result.getWidth(), result.getHeight()};
                
                // The renderer is created only here, so members that call mRenderer without a null
                // check rely on this having run; the base is mInitBgBitmap as stored by
                // DecodeBgImageTask.onPostExecute.
                mRenderer = new DoubleExposureRenderer(getActivity());
                mRenderer.setBaseImage(mInitBgBitmap);
                mRenderer.setTopImage(result);
                
                mRenderer.setRendererCallback(new RenderCallback());
                
                // GLSurfaceView needs the ES 2 client version before setRenderer and the render
                // mode after it; RENDERMODE_WHEN_DIRTY is why every change elsewhere calls
                // requestRender.
                mSurfaceView.setEGLContextClientVersion(2);
                mSurfaceView.setRenderer(mRenderer);
                mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                
                // Sizes the surface to the base image before making it visible.
                relayoutImageView(mSurfaceView);
                mSurfaceView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private class DecodeBgImageTask extends AsyncTask<Void, Bitmap, Bitmap> {
        
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            
            // Opens the editor's own source image from its URI, file path and temp path.
            Context context = getActivity().getApplicationContext();
            ImageFile imageFile = ImageFileFactory.createImageFile(context, 
                    getSrcUri(), 
                    getSrcFilePath(),
                    getTempFilePath(), 
                    null, 
                    Integer.MIN_VALUE);
            
            // A screen-sized bitmap is published first so onProgressUpdate can show a preview in
            // mSrcImageView while the larger decode continues.
            publishProgress(imageFile.createScreenSizeBitmap(getActivity()));
            
            Point p = PEUtils.getRealScreenSize(context);
            
            int[] limitDimens;
            // Same screen-size cap rule as in DecodeFgImageTask.
            if ((p.x * p.y) < 2073600) {// 1080 * 1920
                limitDimens = imageFile.getLimitedDimensions(3264);
            }
            else {
                limitDimens = imageFile.getLimitedDimensions();
            }
            
            Bitmap result = imageFile.createBitmap(limitDimens[0], limitDimens[1]);
            return result;
        }
        
        @Override
        protected void onProgressUpdate(Bitmap... values) {
            Bitmap bitmap = values[0];
            mSrcImageView.setImageBitmap(bitmap);
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            
            if (result == null) {
                // Dismisses any progress dialog already opened by the picked photo's decode, then
                // reports the failure and closes the editor.
                DialogUtils.dismissProgressDialog(getFragmentManager());
                
                Toast.makeText(getActivity(), R.string.unable_to_load_photo, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
            else {
                mInitBgBitmap = result;
                mBgDimension = new int[]{mInitBgBitmap.getWidth(), mInitBgBitmap.getHeight()};
            }
        }
    }
    
    /**
     * Static and holding only a weak reference, so a pending save does not keep the
     * FragmentManager reachable; if it has been collected, the dialog is left as it is.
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

    private void enterAdjustmentMode() {
        // Selection restarts at the first adjustment, and the action bar is rebuilt after
        // mEditMode changes because setupActionBar reads it.
        mEditMode = EDIT_MODE_ADJUSTMENT;
        mAdjustSelection = 0;
        
        setupActionBar(getActionBar(), getActionBarContainer());
        setAdjustmentAdapter(mRenderer.getCurrentEditTarget());
                
        mTwoWayGallery.setOnItemClickListener(mAdjustmentClickListener);
        mTwoWayGallery.setVisibility(View.VISIBLE);
        mTwoWayGallery.setSelectionInt(0, true);
        
        mSeekBar.show();
        
        // The toolbox is hidden while adjusting, but the adjust switch stays visible so the target
        // can change mid-edit.
        mToolBox.toggle();
        mToolBox.setVisibility(View.GONE);
        
        mRenderer.enterAdjustmentMode();
        
        setTargetIconImage(mRenderer.getCurrentEditTarget());
        
        // Loads the renderer's current adjustment value into the seek bar and its baseline.
        updateSeekBarProgress();
    }
    
    private void leaveAdjustmentMode(boolean isCancel) {
        // isCancel is passed through to the renderer: it is true from Back and the cancel title,
        // and false from the next icon.
        mEditMode = EDIT_MODE_NONE;
        setupActionBar(getActionBar(), getActionBarContainer());
        
        mToolBox.setVisibility(View.VISIBLE);
        mTwoWayGallery.setVisibility(View.GONE);
        mSeekBar.gone();
        
        mRenderer.leaveAdjustmentMode(isCancel);
        setTargetIconImage(mRenderer.getCurrentEditTarget());
        mSurfaceView.requestRender();
    }
    
    private void enterBlendingMode() {
        // Unlike adjustment mode, blending hides the adjust switch, so the images cannot be
        // swapped while blending.
        mEditMode = EDIT_MODE_BLENDING;
        setupActionBar(getActionBar(), getActionBarContainer());
                
        mTwoWayGallery.setAdapter(mBlendingAdapter);
        mTwoWayGallery.setOnItemClickListener(mBlendingClickListener);
        mTwoWayGallery.setVisibility(View.VISIBLE);
        mTwoWayGallery.setSelectionInt(mBlendingAdapter.getSelectionPos(), true);
        
        mAdjustSwitch.setVisibility(View.GONE);
        mToolBox.toggle();
        mToolBox.setVisibility(View.GONE);
        
        mRenderer.enterBlendingMode();
        mBlendingAdapter.enter();
        // The selection is applied again after mBlendingAdapter.enter() so the gallery shows the
        // position the adapter holds after entering.
        mTwoWayGallery.setSelectionInt(mBlendingAdapter.getSelectionPos(), true);
    }
    
    private void leaveBlendingMode(boolean isCancel) {
        mEditMode = EDIT_MODE_NONE;
        setupActionBar(getActionBar(), getActionBarContainer());
        
        // Restores the switch and toolbox hidden by enterBlendingMode; isCancel goes to both the
        // renderer and the adapter.
        mAdjustSwitch.setVisibility(View.VISIBLE);
        mToolBox.setVisibility(View.VISIBLE);
        mTwoWayGallery.setVisibility(View.GONE);
        
        mRenderer.leaveBlendingMode(isCancel);
        mBlendingAdapter.leave(isCancel);
        mSurfaceView.requestRender();
    }
    
    private void updateSeekBarProgress() {
        // Reads the renderer's value for the current target and adjustment; storing it as the
        // baseline makes the next drag send only its own change.
        float percentage = mRenderer.getCurrentAdjustmentPercentageValue();
        mSeekBar.setProgress(percentage);
        mCurrentProgressPercentage = percentage;
    }
    
    private void showPanningHint(EnhancerSeekBar.SeekBarEventListener.TrackEvent ev, String value) {
        if (mPanningText != null) {
            mPanningText.setText(value);
            // The text updates on every event, but visibility changes only at the start and end of
            // a drag.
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
    
    private void setAdjustmentAdapter(int target) {
        // Value labels for both targets are refreshed first so the list shows current renderer
        // values; a new adapter is built each time, and the selection is restored to
        // mAdjustSelection.
        updateAdjustmentData();
        
        TwoLineTextAdapter adapter;
        if (target == EDIT_TARGET_BACKGROUND) {
            adapter = new TwoLineTextAdapter(getActivity(), mBgAdjustItems);
        }
        else {
            adapter = new TwoLineTextAdapter(getActivity(), mFgAdjustItems);
        }
        mTwoWayGallery.setAdapter(adapter);
        mTwoWayGallery.setSelectionInt(mAdjustSelection, true);
    }
    
    private void updateAdjustmentData() {
        int i;
        // Item i is paired with FRACTAL_ADJUSTMENT_ORDER[i], the same index mapping the adjustment
        // click listener uses.
        for (i = 0; i < mFgAdjustItems.size(); i++) {
            TwoLineTextAdapter.TwoLineTextItem ti = mFgAdjustItems.get(i);
            ti.primary = mRenderer.getAdjustmentDisplayValue(
                    EDIT_TARGET_FOREGROUND,
                    Fractal.Operation.AdjustmentMode.FRACTAL_ADJUSTMENT_ORDER[i]);
        }
        
        for (i = 0; i < mBgAdjustItems.size(); i++) {
            TwoLineTextAdapter.TwoLineTextItem ti = mBgAdjustItems.get(i);
            ti.primary = mRenderer.getAdjustmentDisplayValue(
                    EDIT_TARGET_BACKGROUND,
                    Fractal.Operation.AdjustmentMode.FRACTAL_ADJUSTMENT_ORDER[i]);
        }
    }
    
    private void setTargetIconImage(int target) {
        int icon = R.drawable.pe_icon_switch_content;
        
        // EDIT_TARGET_BACKGROUND shows the background icon; any other target value shows the
        // foreground icon.
        switch (target) {
        case EDIT_TARGET_BACKGROUND: {
            icon = R.drawable.pe_icon_background;
            break;
        }
        default: {
            icon = R.drawable.pe_icon_foreground;
            break;
        }
        }
        
        mAdjustSwitch.setImageResource(icon);
    }
    
    private void switchImages() {
        // Swapping the stored sizes before relayoutImageView keeps the surface fitted to whichever
        // photo becomes the base, and the renderer swaps its images to match.
        final int[] temp = mBgDimension;
        mBgDimension = mFgDimension;
        mFgDimension = temp;
        
        relayoutImageView(mSurfaceView);
        
        mRenderer.switchImages();
        mSurfaceView.requestRender();
    }
    
    private class RenderCallback implements IRendererCallback {

        @Override
        public void OnFirstFrameDrawn() {
            // Closes the dialog opened by DecodeFgImageTask, then detaches and drops the preview
            // view on the main thread, so mSrcImageView is null afterwards.
            DialogUtils.dismissProgressDialog(getFragmentManager());
            mMainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    ((ViewGroup) mSrcImageView.getParent()).removeView(mSrcImageView);
                    mSrcImageView = null;
                }
            });
        }

        @Override
        public void onReadyToSave(final ByteBuffer result, final String srcFilePath, final String saveFilePath, final int width, final int height) {
            // The buffer, paths and size go to a SaveFileTask on the main thread together with
            // getSrcUri(); its post runnable dismisses the dialog opened by the save action.
            mMainThreadHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    SaveFileTask task = new SaveFileTask(getActivity(), 
                            srcFilePath, 
                            getSrcUri(),
                            saveFilePath, 
                            width, 
                            height);
                    task.setPostRunnable(new SaveFilePostRunnable(getFragmentManager()));
                    task.execute(result);
                }
            });
        }

        @Override
        public void OnFileSaveCompleted(String mimeType, boolean success, String savedPath) {
            
        }
    }
}
