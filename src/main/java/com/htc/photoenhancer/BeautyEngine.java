/*
 * Runs an interactive face touch-up mode. It shows a source bitmap, asks the effect controller to
 * detect faces, draws a selectable highlight frame for each face, and re-renders the preview as
 * the user drags a seek bar or flips a toggle. activate must run first: it copies the preset
 * twice, one copy addressed by preview face indices and one by mapped indices for the full render,
 * and every later change writes the same ratio into both copies. Detection and render results
 * arrive through callbacks that post runnables to the main-thread handler, so views are only
 * touched from that handler. The nested CropImageView holds the face frames, turns taps into a
 * face choice, and zooms and pans toward that face. deactivate either commits the original-preset
 * render or cancels it, then clears the per-session state.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.PhotoEffect.FaceInfo;
import com.htc.PhotoEffect.PhotoEffect;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcCompoundButton;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.FaceDetector;
import com.htc.photoenhancer.Effect.IApplyEffectCallback;
import com.htc.photoenhancer.Effect.IFaceDetectionCallback;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Gesture.GestureHelper;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.widget.EnhancerSeekBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class BeautyEngine {
    private static final String LOG_TAG = BeautyEngine.class.getSimpleName();

    /**
     * Static, so every instance shares one object, and each constructor call replaces it;
     * deactivate(true) cancels through whichever object was created last.
     */
    private static PhotoEffect mPhotoEffect;

    private Context mContext = null;
    private Bitmap mBmpSrc   = null;
    private Handler mHandler = null;

    /**
     * True while more than one face was detected and the user has not yet tapped one;
     * CropImageView reads it to decide whether touches pick a face or toggle the controls.
     */
    private boolean mWaitingToPick = false;

    private CropImageView mImageView      = null;
    private RelativeLayout mBeautyView       = null;
    private RelativeLayout mBeautyWholeBar   = null;
    private EnhancerSeekBar mSeekBar         = null;
    private HtcCheckBox mCheckBox            = null;
    private View m_Toucharea            = null;
    private ImageView mUp             = null;
    private ImageView mDown           = null;

    private EffectController mEffectController;
    private ImageBufferController mImageBufferController;

    /**
     * nRatio receives the seek bar's starting value in setupSeekBar and is reset to 0 in
     * deactivate.
     */
    private int nWorkingEffect = 0;
    private int nRatio         = 0;

    private Bitmap mBmpDst = null;
    private int mWidth  = 0;
    private int mHeight = 0;

    private HtcProgressDialog mFaceDetectionDialog = null;

    /**
     * Index of the selected face in the preview preset, used with mPreviewTouchUpPreset.setRatio;
     * mMappedFaceIndex addresses the same face in mOriginalTouchUpPreset.
     */
    private int mFaceIndex = 0;
    private int mMappedFaceIndex = 0;

    private Toast mInapplicableToast = null;

    /**
     * Set only by activate when it has a source bitmap, and cleared by deactivate; the async
     * runnables check it so that results arriving after deactivation are dropped.
     */
    private boolean m_bActiveState = false;

    /**
     * Both presets are copies made in activate and are null outside an active session, so the
     * panel helpers and listeners that dereference them must only run while active.
     */
    private PresetStore.AbsTouchUpPreset mPreviewTouchUpPreset;
    private PresetStore.AbsTouchUpPreset mOriginalTouchUpPreset;

    float mScale = 1F;
    boolean bGoogleFD = false;
    boolean bCanProcessNextRequest;
    /**
     * Image matrix captured at activation; each face frame built in AddHVRunnable is set up with
     * it, mapping bitmap coordinates to the view.
     */
    Matrix mImageMatrix;
    private HighlightView mCrop;
    private GestureHelper mGestureHelper;

    /**
     * The view lookups, software layer and seek bar setup only happen when layout is non-null, so
     * the panel and relayout methods need a non-null layout. The image view gets a back-reference
     * to this engine so that touch handling can update the face indices and panel.
     */
    public BeautyEngine(Context context, Handler hndMainThr, RelativeLayout layout, CropImageView imgView) {
        mContext = context;
        mHandler = hndMainThr;
        mBeautyView = layout;
        bCanProcessNextRequest = true;

        if (null != mBeautyView) {
            mImageView = imgView;
            mBeautyWholeBar = (RelativeLayout) mBeautyView.findViewById(R.id.beauty_whole_bar_layout);
            mCheckBox       = (HtcCheckBox) mBeautyView.findViewById(R.id.beauty_checkbox);
            m_Toucharea     = mBeautyView.findViewById(R.id.beauty_text);
            mUp             = (ImageView) mBeautyView.findViewById(R.id.beauty_up);
            mDown           = (ImageView) mBeautyView.findViewById(R.id.beauty_down);

            // Software layer type for the image view that draws the face frames.
            mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mImageView.setBeautyEngine(this);
            initSeekBar();

        }

        mPhotoEffect = new PhotoEffect();
    }

    public void setImageBufferController(ImageBufferController bufferController) {
        mImageBufferController = bufferController;
    }

    /**
     * The checkbox and its text touch area are always shown and hidden together.
     */
    private void setCheckBoxVisibility(int visibility){
        mCheckBox.setVisibility(visibility);
        m_Toucharea.setVisibility(visibility);
    }

    /**
     * Portrait lays the bar out horizontally along the bottom. Landscape turns it into a vertical
     * strip on the right, reusing the bottom-margin dimensions as right margins and the left/right
     * dimensions as top/bottom.
     */
    public void relayout(int orientation, int footerH, int navBarH) {
        // Position the panel for the current orientation
        RelativeLayout.LayoutParams wholeLP = (RelativeLayout.LayoutParams) mBeautyWholeBar.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            wholeLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wholeLP.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            wholeLP.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.pe_beauty_seekbar_margin_bottom);
            wholeLP.rightMargin = 0;
        } else {
            wholeLP.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            wholeLP.height = ViewGroup.LayoutParams.MATCH_PARENT;
            wholeLP.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.pe_beauty_seekbar_margin_bottom);
            wholeLP.bottomMargin = 0;
        }
        mBeautyWholeBar.setLayoutParams(wholeLP);

        RelativeLayout.LayoutParams barLP = null;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            barLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,
                                                    mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_seekbar_main_size) );
            barLP.bottomMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_one_margin_bottom);
            barLP.topMargin = 0;
            barLP.leftMargin = barLP.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_seekbar_one_margin_leftright);
            barLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            barLP = new RelativeLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_seekbar_main_size) ,
                                                    ViewGroup.LayoutParams.MATCH_PARENT );
            barLP.rightMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_one_margin_bottom);
            barLP.leftMargin = 0;
            barLP.bottomMargin = barLP.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_seekbar_one_margin_leftright);
            barLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        // The seek bar is told the orientation as well as its new parameters.
        mSeekBar.relayout(barLP, (Configuration.ORIENTATION_PORTRAIT == orientation));

        RelativeLayout.LayoutParams zoomParam = null;
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            zoomParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
            zoomParam.addRule(RelativeLayout.ABOVE, R.id.beauty_seek_bar);
            zoomParam.leftMargin = zoomParam.rightMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.margin_s);
            zoomParam.bottomMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_zoom_icons_margin_bottom);
        }else {
            zoomParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                        ViewGroup.LayoutParams.MATCH_PARENT);
            zoomParam.addRule(RelativeLayout.LEFT_OF, R.id.beauty_seek_bar);
            zoomParam.topMargin = zoomParam.bottomMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.margin_s);
            zoomParam.rightMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_zoom_icons_margin_bottom);
        }
        // The zoom icon row sits above the seek bar in portrait and to its left in landscape. It
        // is only repositioned if the whole bar contains it.
        View updownLayout = mBeautyWholeBar.findViewById(R.id.beauty_updown_layout);
        if ( null != updownLayout ) {
            updownLayout.setLayoutParams(zoomParam);
        }

       // The down icon goes at the start of the bar (left in portrait, bottom in landscape) and
       // the up icon at the opposite end.
       RelativeLayout.LayoutParams downLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
       downLP.addRule(Configuration.ORIENTATION_PORTRAIT == orientation ?
                      RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_BOTTOM);
       mDown.setLayoutParams(downLP);

       RelativeLayout.LayoutParams upLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
       upLP.addRule(Configuration.ORIENTATION_PORTRAIT == orientation ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_TOP);
       mUp.setLayoutParams(upLP);
    }

    /**
     * Hiding here hides both the seek bar panel and the toggle; showing delegates to setupPanel,
     * which picks one control by preset type.
     */
    private void showAdjustPanel(boolean bShow) {
        if (bShow) {
            setupPanel();
        } else {
            mBeautyWholeBar.setVisibility(View.INVISIBLE);
            setCheckBoxVisibility(View.INVISIBLE);
        }
    }

    /**
     * Show slider panel of specific effect
     */
    private void showPanel(boolean show) {
        // Unlike showAdjustPanel, hiding here leaves the seek bar panel as it is and only hides
        // the toggle.
        if (show){
            setupPanel();
        } else {
            setCheckBoxVisibility(View.INVISIBLE);
        }
    }

    /**
     * Setup seekbar, toggle button and its listener
     */
    private void setupPanel() {
        // The seek bar takes precedence when a preset reports both; if it reports neither, nothing
        // is shown.
        if (mPreviewTouchUpPreset.useSeekBar()) {
            setupSeekBar();
        } else if (mPreviewTouchUpPreset.useToggleButton()) {
            setupToggleBtn();
        }
    }

    private void setupToggleBtn() {
        // The listener is attached before the two setChecked calls. Going false then true makes
        // onCheckedChanged fire for both states even if the box was already checked: first it
        // shows the source bitmap with ratio 0, then it applies the full ratio.
        setupToggleButtonListener(true);

        mCheckBox.setChecked(false);
        mCheckBox.setChecked(true);
        setCheckBoxVisibility(View.VISIBLE);
    }

    private void setupSeekBar() {
        // getDefaultValue is always 0, so a seek-bar session starts with no effect, and Done stays
        // disabled until the user drags.
        int defaultValue = getDefaultValue();
        mSeekBar.setAppearance(R.drawable.effects_progress_05, 0, 0, getMax());
        mSeekBar.setProgress(defaultValue);
        nRatio = defaultValue;

        mBeautyWholeBar.setVisibility(View.VISIBLE);
        PEUtils.enableDoneBtn(mHandler, false);
    }

    private void setupToggleButtonListener(boolean enabled) {
        // Tapping the text area flips the checkbox, so it reaches the same checked-change listener
        // as tapping the box. This click listener is set again on every call, including when the
        // checkbox listener is being removed.
        m_Toucharea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBox.setChecked(!mCheckBox.isChecked());
            }
        });

        if (null != mCheckBox){
            if (enabled) {
                mCheckBox.setOnCheckedChangeListener(mToggleBtnCheckedChangeListener);
            } else {
                mCheckBox.setOnCheckedChangeListener(null);
            }
        }
    }

    /**
     * The seek bar wraps the layout's view and first lays itself out for the orientation in effect
     * at construction; relayout repositions it later.
     */
    private void initSeekBar() {
        mSeekBar = new EnhancerSeekBar(mBeautyView.findViewById(R.id.beauty_seek_bar));
        mSeekBar.relayout(mSeekBar.getLayoutParams(), (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));
        mSeekBar.addEventListener(new EnhancerSeekBar.SeekBarEventListener() {
            @Override
            public void onValueChanged(TrackEvent ev, int progress, boolean fromUser, EnhancerSeekBar seekBar) {
                // Start and end of a drag are only reported to the main handler as messages 1019
                // and 1020; rendering happens only on TRACKING.
                switch (ev) {
                case TRACK_START:
                    mHandler.sendEmptyMessage(1019);
                    break;

                case TRACK_END:
                    mHandler.sendEmptyMessage(1020);
                    break;

                case TRACKING:
                    // Programmatic progress changes such as setProgress in setupSeekBar are
                    // ignored, so only user drags change the presets and trigger a render.
                    if (fromUser) {
                        mPreviewTouchUpPreset.setRatio(mFaceIndex, progress);
                        mOriginalTouchUpPreset.setRatio(mMappedFaceIndex, progress);

                        // Each drag step requests a preview render with a fresh callback, so
                        // several renders can be in flight; each finished result replaces the
                        // displayed bitmap in the order its callback runs.
                        mEffectController.applyEffect(mContext,
                                                      mPreviewTouchUpPreset,
                                                      EffectController.getPreviewRenderType(),
                                                      new ApplyEffectCallback(BeautyEngine.this),
                                                      PEConst.RenderOptions.REMOVE_PREVIEW,
                                                      0);

                        PEUtils.enableDoneBtn(mHandler, true);
                    }
                    break;

                default:
                    break;
                }
            }
        });
    }

    public boolean isActivate() {
        return m_bActiveState;
    }

    /**
     * The presets are replaced on every valid call, but only a call with a non-null bitmap while
     * inactive starts a session. A repeated call while active swaps in new presets without running
     * face detection again. A null or non-touch-up preset returns before anything changes.
     */
    public void activate(EffectController effectController, Preset preset, Bitmap bmpSrc) {
        if (null == preset || !(preset instanceof PresetStore.AbsTouchUpPreset)) {
            return;
        }

        mEffectController = effectController;
        // Two independent copies, so that ratios for preview face indices and mapped indices can
        // be stored separately without changing the caller's preset.
        mPreviewTouchUpPreset = (PresetStore.AbsTouchUpPreset) preset.copy();
        mOriginalTouchUpPreset = (PresetStore.AbsTouchUpPreset) preset.copy();

        mBmpSrc = bmpSrc;
        if (mBmpSrc != null && !m_bActiveState) {
            m_bActiveState = true;

            // Both controls stay hidden until faces are known; AddHVRunnable decides whether to
            // show them.
            showAdjustPanel(false);
            mImageView.setImageBitmapResetBase(mBmpSrc, true, false);

            // The progress dialog is cancelable. A failure to show it is only logged, and
            // detection goes ahead without the dialog.
            try {
                mFaceDetectionDialog = HtcProgressDialog.show(mContext,
                                                              null,
                                                              mContext.getResources().getString(R.string.enhancer_comm_va_wait),
                                                              true,
                                                              true);
            } catch (Exception e) {
                Log.d(LOG_TAG, "activate() show mFaceDetectionDialog exception: "+ e.getMessage());
            }

            // Detection runs through the controller; FaceDetectionCallback posts its result back
            // to the handler as an AddHVRunnable.
            mEffectController.detectFace(mPreviewTouchUpPreset, mOriginalTouchUpPreset, new FaceDetectionCallback());
            mImageMatrix = mImageView.getImageMatrix();
            mScale = 1 / mScale;
        }
    }

    /**
     * Deactivate Beauty mode
     */
    public void deactivate(boolean bCancel) {
        // Committing renders mOriginalTouchUpPreset with the original render type and no callback,
        // so the result does not come back to this class. Cancelling only calls cancelEffect.
        // mEffectController must still be set here, so this needs a prior activate.
        if (!bCancel) {

            mEffectController.applyEffect(mContext,
                                          mOriginalTouchUpPreset,
                                          EffectController.getOriginalRenderType(),
                                          null,
                                          PEConst.RenderOptions.REMOVE_PREVIEW,
                                          0);
        }else {
            mPhotoEffect.cancelEffect();
        }

        mBeautyView.setVisibility(View.INVISIBLE);
        mImageView.setVisibility(View.INVISIBLE);
        nRatio = 0;

        // The cached result bitmap is recycled, so any reference obtained earlier from
        // getResultBitmap must not be used after deactivation.
        if (mBmpDst != null) {
            mBmpDst.recycle();
            mBmpDst = null;
        }

        // Clearing the frames here means the next activation starts with an empty face list.
        mImageView.setImageBitmap(null, false);
        mImageView.mHighlightViews.clear();

        // cancel listener
        setupToggleButtonListener(false);

        mFaceIndex = 0;
        mMappedFaceIndex = 0;
        m_bActiveState = false;
        mPreviewTouchUpPreset = null;
        mOriginalTouchUpPreset = null;
        mEffectController = null; //Controller with activated effect is alive from activate() to deactivate().
    }

    private int getInapplicableMsg() {
        return mPreviewTouchUpPreset.getInapplicableMsgResId();
    }

    /**
     * Synchronized and null-checked, so it can be called from the early exit and the normal path
     * of AddHVRunnable without dismissing twice.
     */
    private synchronized void closeProgressDialog() {
        if (mFaceDetectionDialog != null) {
            mFaceDetectionDialog.dismiss();
            mFaceDetectionDialog = null;
        }
    }

    private int getMax() {
        return mPreviewTouchUpPreset.getMax();
    }

    /**
     * Each tap outside face-picking toggles the active control between VISIBLE and INVISIBLE; a
     * control that is GONE is left unchanged. Message 1029 goes to the handler first in either
     * case.
     */
    private void showHideControls() {
        mHandler.sendEmptyMessage(1029);
        if (mPreviewTouchUpPreset.useSeekBar()) {
            if (mBeautyWholeBar.getVisibility() == View.VISIBLE) {
                mBeautyWholeBar.setVisibility(View.INVISIBLE);
            } else if (mBeautyWholeBar.getVisibility() == View.INVISIBLE) {
                mBeautyWholeBar.setVisibility(View.VISIBLE);
            }
        } else if (mPreviewTouchUpPreset.useToggleButton()) {
            if (mCheckBox.getVisibility() == View.VISIBLE) {
                setCheckBoxVisibility(View.INVISIBLE);
            } else if (mCheckBox.getVisibility() == View.INVISIBLE) {
                setCheckBoxVisibility(View.VISIBLE);
            }
        }
    }

    private static int getDefaultValue() {
        return 0;
    }

    public Bitmap getResultBitmap() {
        return mBmpDst;
    }

    /**
     * Checked means the preset's maximum ratio and unchecked means 0, written into both presets
     * for the selected face. Unchecking simply shows the source bitmap. Checking reuses the cached
     * mBmpDst if a render already produced one, and otherwise requests a new preview render. Done
     * is enabled only while checked.
     */
    private HtcCompoundButton.OnCheckedChangeListener mToggleBtnCheckedChangeListener = new HtcCompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(HtcCompoundButton buttonView, boolean isChecked) {
            int ratio = isChecked ? getMax() : 0;
            mPreviewTouchUpPreset.setRatio(mFaceIndex, ratio);
            mOriginalTouchUpPreset.setRatio(mMappedFaceIndex, ratio);

            if (!isChecked) {
                mImageView.setImageBitmapResetBase(mBmpSrc, false, false);
            }else if (isChecked && null != mBmpDst) {
                mImageView.setImageBitmapResetBase(mBmpDst, false, false);
            }else {
                mEffectController.applyEffect(mContext,
                                              mPreviewTouchUpPreset,
                                              EffectController.getPreviewRenderType(),
                                              new ApplyEffectCallback(BeautyEngine.this),
                                              PEConst.RenderOptions.REMOVE_PREVIEW,
                                              0);
            }

            PEUtils.enableDoneBtn(mHandler, isChecked);
        }
    };

    /**
     * A weak reference keeps a pending render from holding the engine alive. One instance is
     * created per request: onApplyEffectCompleted stores the future and posts this object to the
     * main handler, where run updates the views.
     */
    private static class ApplyEffectCallback implements IApplyEffectCallback, Runnable {
        private WeakReference<BeautyEngine> mTarget;
        private FutureTask<Preset.IPresetResult> mResult;

        public ApplyEffectCallback(BeautyEngine target) {
            mTarget = new WeakReference<BeautyEngine>(target);
        }

        @Override
        public void onApplyEffectCompleted(FutureTask<Preset.IPresetResult> result) {
            BeautyEngine target = mTarget.get();
            if (target != null) {
                mResult = result;
                if (target.mHandler != null) {
                    target.mHandler.post(this);
                }
            }
        }

        @Override
        public void run() {
            BeautyEngine target = mTarget.get();
            // Results are dropped if the engine has been collected or deactivated since the
            // request, or if the future was cancelled. An exception from get is only printed,
            // which leaves presetResult null so nothing changes.
            if (target != null && target.isActivate() && mResult != null && !mResult.isCancelled()) {
                Preset.IPresetResult presetResult = null;
                try {
                    presetResult = mResult.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                if (presetResult != null) {
                    Bitmap resultBitmap = presetResult.getBitmap();

                    if (resultBitmap != null) {
                        // The return value of ImageUtil.copyBitmap, given the result and the old
                        // mBmpDst, becomes mBmpDst; the toggle listener and getResultBitmap later
                        // read it. The result itself goes into the buffer controller's bitmap
                        // cache and becomes the displayed image, with the view's base matrix kept.
                        target.mBmpDst = ImageUtil.copyBitmap(resultBitmap, target.mBmpDst);
                        target.mImageBufferController.getBitmapCache().cache(resultBitmap);
                        target.mImageView.setImageBitmapResetBase(resultBitmap, false, false);
                    }
                }
            }
        }
    }

    /**
     * Built by FaceDetectionCallback and run on the main handler. It turns the detection map,
     * keyed by preview face index, into highlight frames and then decides which controls and
     * messages to show.
     */
    private class AddHVRunnable implements Runnable {

        private SparseArray<FaceDetector.Result> mFaceDetectionResultMap;

        public void setFaceDetectionResult(SparseArray<FaceDetector.Result> map) {
            mFaceDetectionResultMap = map;
        }

        /**
         * The frame is set up against the full source-bitmap bounds and the activation matrix. It
         * records both indices, so that selecting it in CropImageView can point the presets at
         * this face.
         */
        private void handleFace(Rect r, int faceIndex, int mappedFaceIndex) {
            HighlightView hv = makeHighlightView();
            int width  = mBmpSrc.getWidth();
            int height = mBmpSrc.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);
            RectF faceRect = new RectF(r.left, r.top, r.right, r.bottom);
            hv.setup(mImageMatrix, imageRect, faceRect, false, false);
            hv.setFaceIndex(faceIndex, mappedFaceIndex);
            mImageView.add(hv);
        }

        private HighlightView makeHighlightView() {
            HighlightView hv = new HighlightView(mImageView, mImageBufferController.getPreviewShrinkRatio());
            return hv;
        }

        /**
         * If deactivate ran while detection was pending, only the dialog is closed and no frames
         * are added.
         */
        public void run() {
            if (!isActivate()) {
                closeProgressDialog();
                return;
            }
            int numFaces = 0;
            if (null != mFaceDetectionResultMap) {
                numFaces = mFaceDetectionResultMap.size();
            }
            // A null map counts as zero faces. Frames are added in the map's key order, which is
            // the order recomputeFocus hit-tests them.
            for (int i = 0; i < numFaces; i++) {
                int faceIndex = mFaceDetectionResultMap.keyAt(i);
                Rect faceRect = mFaceDetectionResultMap.valueAt(i).rect;
                int mappedFaceIndex = mFaceDetectionResultMap.valueAt(i).mappedIndex;
                handleFace(faceRect, faceIndex, mappedFaceIndex);
            }
            mWaitingToPick = numFaces > 1;

            closeProgressDialog();
            // With no faces, any earlier inapplicable toast is cancelled so they do not stack. The
            // preset's message is shown near the bottom, and message 1012 goes to the handler.
            if (0 == numFaces) { //No available face
                if (mInapplicableToast != null) {
                    mInapplicableToast.cancel();
                }

                mInapplicableToast = Toast.makeText(mContext, getInapplicableMsg(), Toast.LENGTH_SHORT);
                int offset = mContext.getResources().getDimensionPixelSize( R.dimen.enhancer_beauty_toast_margin_bottom );
                mInapplicableToast.setGravity( Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, offset );
                mInapplicableToast.show();
                mHandler.sendEmptyMessage(1012);
            }else {
                // Faces were found: both views are shown, message 1011 is sent, and Done starts
                // disabled. With exactly one face, its panel opens at once and that face is
                // focused and zoomed. With two or more, the panel stays hidden until a tap on a
                // face.
                mBeautyView.setVisibility(View.VISIBLE);
                mImageView.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessage(1011);
                PEUtils.enableDoneBtn(mHandler, false);

                showAdjustPanel((numFaces >= 1) ? !mWaitingToPick : false);
                mImageView.invalidate();

                if (mImageView.mHighlightViews.size() == 1) {
                    mCrop = mImageView.mHighlightViews.get(0);
                    mCrop.setFocus(true);
                    mImageView.faceZoom(mCrop);
                }

                if (numFaces > 1) {
                    Toast t = Toast.makeText(mContext, R.string.multiface_selection, Toast.LENGTH_SHORT);
                    t.show();
                }
            }
        }
    }

    private class FaceDetectionCallback implements IFaceDetectionCallback {
        @Override
        public void done(FaceInfo[] faceInfo) {
        }

        @Override
        public void done(SparseArray<FaceDetector.Result> resultMap) {
            Log.i(LOG_TAG, "resultMap: " + resultMap);
            AddHVRunnable addHVRunnable = new AddHVRunnable();
            addHVRunnable.setFaceDetectionResult(resultMap);
            mHandler.post(addHVRunnable);
        }
    }

    /**
     * Image view that draws the face frames over the bitmap. It keeps each frame's matrix in step
     * with the image whenever the view lays out, zooms or pans. While a face is being picked it
     * turns touches into a selection.
     */
    public static class CropImageView extends ImageViewTouchBase {
        HighlightView mMotionHighlightView = null;
        ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();
        private BeautyEngine mBeautyEngine;

        public CropImageView(Context context) {
            super(context);
        }

        public CropImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setBeautyEngine(BeautyEngine beautyEngine) {
            mBeautyEngine = beautyEngine;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            // Reset the base matrix of the displayed bitmap so the transformation
            // matches the new layout.
            if (mBitmapDisplayed != null) {
                setImageBitmapResetBase(mBitmapDisplayed, true, mBitmapIsThumbnail);
            }

            if (null != mBitmapDisplayed) {
                for (HighlightView hv : mHighlightViews) {
                    hv.mMatrix.set(getImageMatrix());
                    hv.invalidate();
                    if (hv.mIsFocused) {
                        faceZoom(hv);
                    }
                }
            }
        }

        @Override
        protected boolean usePerfectFitBitmap() {
            return false;
        }

        @Override
        protected void zoomTo(float scale, float centerX, float centerY) {
            super.zoomTo(scale, centerX, centerY);
            for (HighlightView hv : mHighlightViews) {
                hv.mMatrix.set(getImageMatrix());
                hv.invalidate();
            }

        }

        @Override
        protected void postTranslate(float deltaX, float deltaY) {
            // A translation is applied to each frame as the same delta instead of by copying the
            // matrix.
            super.postTranslate(deltaX, deltaY);
            for (int i = 0; i < mHighlightViews.size(); i++) {
                HighlightView hv = mHighlightViews.get(i);
                hv.mMatrix.postTranslate(deltaX, deltaY);
                hv.invalidate();
            }
        }

        /**
         * Focus is first cleared on all frames, then given to the first frame whose hit test is
         * not 1. Only a change of focused face updates the engine's indices and opens the panel,
         * so dragging within one face does not reset the controls. If no frame is hit, none stays
         * focused.
         */
        private void recomputeFocus(MotionEvent event) {
            HighlightView prevFocus = null;
            for (int i = 0; i < mHighlightViews.size(); i++) {
                HighlightView hv = mHighlightViews.get(i);
                if (hv.hasFocus()) {
                    prevFocus = hv;
                }
                hv.setFocus(false);
                hv.invalidate();
            }

            for (int i = 0; i < mHighlightViews.size(); i++) {
                HighlightView hv = mHighlightViews.get(i);
                int edge = hv.getHit(event.getX(), event.getY());

                if (edge == 1) { // not hit
                    continue;
                } else {
                    hv.setFocus(true);
                    hv.invalidate();
                    if (hv != prevFocus) {
                        mBeautyEngine.mFaceIndex = hv.getFaceIndex();
                        mBeautyEngine.mMappedFaceIndex = hv.getMappedFaceIndex();

                        mBeautyEngine.showPanel(true);
                    }
                    break;
                }
            }
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The gesture helper, when set, sees every event before the pick and toggle logic
            // below.
            if (null != mBeautyEngine.mGestureHelper) {
                mBeautyEngine.mGestureHelper.onTouchEvent(event);
            }

            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mBeautyEngine.mWaitingToPick) {
                    recomputeFocus(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // On release while picking, the focused frame is kept and every other frame is
                // removed. For example, with four frames and the focused one at i = 2, the first
                // loop removes index 0 twice, leaving it at index 0 in a list of two; the second
                // loop removes index 1 once. Picking then ends and the panel opens.
                if (mBeautyEngine.mWaitingToPick) {
                    for (int i = 0; i < mHighlightViews.size(); i++) {
                        HighlightView hv = mHighlightViews.get(i);
                        if (hv.hasFocus()) {
                            mBeautyEngine.mCrop = hv;

                            for (int j = i - 1; j >= 0; j--) {
                                mHighlightViews.remove(0);
                            }
                            for (int j = 1, size = mHighlightViews.size(); j < size; j++) {
                                mHighlightViews.remove(1);
                            }
                            faceZoom(hv);
                            invalidate();

                            mBeautyEngine.mWaitingToPick = false;
                            mBeautyEngine.showAdjustPanel(true);
                            return true;

                        }
                    }
                    // Release with no focused frame leaves picking on and only sends message 1029
                    // to the handler.
                    mBeautyEngine.mHandler.sendEmptyMessage(1029);
                } else {
                    mBeautyEngine.showHideControls();
                }
                mMotionHighlightView = null;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mBeautyEngine.mWaitingToPick) {
                    recomputeFocus(event);
                }
                break;
            }

            // This second switch runs after the one above: while fully zoomed out (scale 1), each
            // move re-centres the image.
            switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (getScale() == 1F) {
                    center(true, true, false);
                }
                break;
            }

            return true;
        }

        /**
         * A face already at least 30% of the view height is not zoomed. Otherwise the target scale
         * fills about 90% of the shorter view side with the face, with a minimum of 1. Example: a
         * 1080x1920 view with a 300-pixel face gives 1080 / 300 = 3.6, then 3.24. From scale 1 the
         * relative gap (3.24 - 1) / 3.24 is about 0.69, above 0.1, so it zooms about the face
         * centre.
         */
        private void faceZoom(HighlightView hv) {
            Rect drawRect = hv.mDrawRect;
            float height = drawRect.height();
            float thisWidth = getWidth();
            float thisHeight = getHeight();

            // a face already covering at least 30% of the view height needs no zoom
            if (height >= thisHeight * 0.3) {
                return;
            }

            float z1 = thisWidth > thisHeight ? thisHeight / height
                    : thisWidth / height;
            z1 *= 0.9F;
            z1 = Math.max(1.0F, z1);

            float fDeltaScale = 0.1F;
            // Zooming is skipped when the current scale is within 10% of the target, but the pan
            // steps below still run.
            if (Math.abs(z1 - getScale()) / z1 > fDeltaScale) {
                float zoom = z1;

                float coordinates[] = {hv.mCropRect.centerX(),
                        hv.mCropRect.centerY()};
                getImageMatrix().mapPoints(coordinates);
                zoomTo(zoom, coordinates[0], coordinates[1]);
            }

            ensureVisible(hv);
            calculateFacePan(hv);
        }

        /**
         * Pans so the face has equal margins on both sides of the screen. Example: width 1080,
         * face from 100 to 400 gives x = (100 + 680) / 2 - 100 = 290, so both margins become 390.
         * A positive shift is capped at the distance the bitmap's left or top edge lies past the
         * screen edge, and set to 0 if that edge is already inside. A negative shift is not
         * capped.
         */
        private void calculateFacePan(HighlightView hv) {
            Matrix m1 = getImageViewMatrix();
            float topLeft[] = {hv.mCropRect.left, hv.mCropRect.top};
            float botRight[] = {hv.mCropRect.right, hv.mCropRect.bottom};
            float topLeftBmp[] = {0, 0};
            float botRightBmp[] = {mBitmapDisplayed.getWidth(),
                    mBitmapDisplayed.getHeight()};

            translatePoint(m1, topLeft);
            translatePoint(m1, botRight);
            translatePoint(m1, topLeftBmp);
            translatePoint(m1, botRightBmp);

            // Centring uses the display size from the resources, not this view's size.
            int w = mBeautyEngine.mContext.getResources().getDisplayMetrics().widthPixels;
            int h = mBeautyEngine.mContext.getResources().getDisplayMetrics().heightPixels;

            float x;
            float y;

            x = (topLeft[0] + (w - botRight[0])) / 2F - topLeft[0];
            y = (topLeft[1] + (h - botRight[1])) / 2F - topLeft[1];
            if (x >= 0 - topLeftBmp[0]) {
                if (topLeftBmp[0] > 0) {
                    x = 0;
                } else {
                    x = Math.min(x, 0 - topLeftBmp[0]);
                }
            }
            if (y >= 0 - topLeftBmp[1]) {
                if (topLeftBmp[1] > 0) {
                    y = 0;
                } else {
                    y = Math.min(y, 0 - topLeftBmp[1]);
                }
            }

            panBy(x, y);
        }

        private void ensureVisible(HighlightView hv) {
            Rect r = hv.mDrawRect;

            // Only one direction per axis is used: a frame sticking out at the left or top is
            // pulled in first, and the right or bottom overflow only counts when there is none at
            // the start.
            int panDeltaX1 = Math.max(0, getLeft() - r.left);
            int panDeltaX2 = Math.min(0, getRight() - r.right);

            int panDeltaY1 = Math.max(0, getTop() - r.top);
            int panDeltaY2 = Math.min(0, getBottom() - r.bottom);

            int panDeltaX = panDeltaX1 != 0 ? panDeltaX1 : panDeltaX2;
            int panDeltaY = panDeltaY1 != 0 ? panDeltaY1 : panDeltaY2;

            if (panDeltaX != 0 || panDeltaY != 0) {
                panBy(panDeltaX, panDeltaY);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            try {
                // A failure in the base draw is logged with the view's resource name, and the
                // frames are still drawn.
                super.onDraw(canvas);
            } catch (Exception e) {
                Log.e(LOG_TAG,
                      "CropImageView onDraw error, ID name: " + getResources().getResourceName(getId())
                      , e);
            }

            int focus = -1;
            // Unfocused frames are drawn in list order and the focused one last, so its outline is
            // on top where frames overlap.
            for (int i = 0; i < mHighlightViews.size(); i++) {
                if (mHighlightViews.get(i).hasFocus()) {
                    focus = i;
                } else {
                    mHighlightViews.get(i).draw(canvas);
                }
            }

            if (-1 != focus) { //Draw focused rectangle finally.
                mHighlightViews.get(focus).draw(canvas);
            }
        }

        /**
         * Each added frame triggers a redraw; AddHVRunnable adds one per detected face.
         */
        public void add(HighlightView hv) {
            mHighlightViews.add(hv);
            invalidate();
        }
    }
}
