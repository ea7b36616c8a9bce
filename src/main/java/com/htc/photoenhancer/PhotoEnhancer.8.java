package com.htc.photoenhancer;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.filters.CustomFilterFragment;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.TwoWayGallery;
import com.morpho.lib.image_filter.Rect;

public class PhotoEnhancer extends BaseActivity {
    private final static String TAG = PhotoEnhancer.class.getName();
    private BIRecorder mBIRecorder;
    private Bitmap mBeingEditedPreviewBitmap;
    private ImageBufferController mImageBufferController;
    private MorphoEngine mMorphoEngine;
    private ToolBox mToolBox;
    private HtcProgressDialog myProgressDialog;

    private EnhancerHost mRelativeLayout = null;
    private ImageView mImageView = null;
    private TwoWayGallery mTwoWayGalleryFrames = null;
    private TwoWayGallery mTwoWayGalleryCustomFilter = null;
    private TwoWayGallery mTwoWayGalleryCrop = null;

    private CustomFilterFragment mCustomFilterFragment = null;

    private EffectController mEffectController = null;

    private CustomFilterAdapter mCustomFilterAdapter = null;
    private CropAdapter mCropAdapter = null;
    private ActionBarContainer mActionContainer = null;
    private ActionBarText mActionTitleView = null;
    private CropEngine mCropEngine = null;

    private PresetStore mPresetStore = new PresetStore();
    private ThumbnailStatusList mThumbnailStatusList = new ThumbnailStatusList();
    private FilterGroupSelectedState mFilterGroupSelectedState = new FilterGroupSelectedState();
    private CustomFilterItemDragStartState mCustomFilterItemDragStartState = new CustomFilterItemDragStartState();

    View.OnClickListener actionBarBackUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PhotoEnhancer.this.onBackPressed();
        }
    };

    private static class ThumbnailStatus {
        private boolean mDirty = true;
        public void setDirty(boolean dirty) {
            mDirty = dirty;
        }
        public boolean isDirty() {
            return mDirty;
        }
    }

    private class CropGroupSelectedState extends State {
        private PresetGroup mCropsPreset;
        private Preset mSelectedPreset;
        /**
         * Each crop state instance takes its own status from the list; it starts dirty, so
         * thumbnails are generated on the first entry.
         */
        private ThumbnailStatus mThumbnailStatus = mThumbnailStatusList.get();
        public void setPreset(Preset preset) {
            mSelectedPreset = preset;
            mCropEngine.changeScale((int) preset.getId());
            mTwoWayGalleryCrop.requestLayout();
        }

        public void setDirty(boolean dirty) {
            mThumbnailStatus.setDirty(dirty);
        }
        public boolean isDirty() {
            return mThumbnailStatus.isDirty();
        }

        @Override
        public void enter() {
            super.enter();
            if(mBIRecorder!=null) {
                mBIRecorder.add("crop");
                mBIRecorder.writeLog(PhotoEnhancer.this);
            }
            // The crop preset group is looked up once and kept for later entries.
            if (mCropsPreset == null) {
                mCropsPreset = (PresetGroup) mPresetStore.getPresetById(5003L);
            }
            // Every entry starts on the first crop preset, matching the gallery selection of
            // position 0 below.
            mSelectedPreset = mCropsPreset.getPresetByPosition(0);
            // The flag is cleared before generating, so thumbnails are built once until something
            // marks them dirty again.
            if(isDirty()) {
                setDirty(false);
                mEffectController.generateCropThumbnails();
            }

            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);
            mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);
            PhotoEnhancer.this.setTitle(mCropsPreset.getNameResId());
            mActionContainer.addCenterView(mActionTitleView);
            mActionContainer.addEndView(createDoneButton());
            
            mCropEngine.activate(mImageBufferController.getPreviewBitmap(), mEffectController);
            mTwoWayGalleryCrop.setVisibility(View.VISIBLE);
            if (mTwoWayGalleryCrop.getAdapter() == null) {
                mTwoWayGalleryCrop.setAdapter(mCropAdapter);
            }

            mTwoWayGalleryCrop.setSelectionInt(0, true);
            mToolBox.hide();
        }
        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            mCropEngine.deactivate();
            mTwoWayGalleryCrop.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onDone() {
            // save the result to mSelectedPreset
            exit();
            Rect cropRect = mCropEngine.onCropDone();
            if (cropRect!=null) {
                // Assumes every preset in the crop group is a CropPreset; another type would throw
                // ClassCastException here.
                PresetStore.CropPreset cropPreset = (PresetStore.CropPreset) mSelectedPreset;
                cropPreset.setCropRegion(cropRect);
            } else {
            	// A null crop rectangle clears the selection, so no effect is applied below and
            	// the state only goes back; enter() picks the first preset again next time.
            	mSelectedPreset = null; // to indicate the crop result is incorrect.
            }
            // apply effect
            if (mEffectController!=null && mSelectedPreset!=null) {
                Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        mImageBufferController.setPreviewBitmap(mBeingEditedPreviewBitmap);
                        mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());
                        changeState(getBack());
                    }
                };
                mEffectController.applyEffect(PhotoEnhancer.this, mSelectedPreset, EffectController.getPreviewRenderType(), new ApplyEffectCallback(PhotoEnhancer.this, callback), PEConst.RenderOptions.NORMAL, getEdiotrTimestamp());
                // Called right after the preview render is requested, not inside the callback that
                // runs once the effect has been applied.
                mEffectController.storePreviewRenderResult();
            } else {
                changeState(getBack());
            }
        }

        @Override
        public void onCancel(){
            changeState(getBack());
        }
        public boolean onBackKeyPressed() {
            // Advances the editor timestamp that applyEffect calls are tagged with before leaving
            // the state.
            tickEditorTimestamp();
            onCancel();
            return true;
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView button = new ActionBarItemView(PhotoEnhancer.this);
            button.setIcon(R.drawable.icon_btn_next_dark);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CropGroupSelectedState.this.onDone();
                }
            });
            return button;
        }

    }

    private class CustomFilterSelectedState extends State {
        private ActionBarItemView mDoneButton;

        /**
         * Only records the visit; it does not rebuild the action bar or gallery, so the views set
         * up by enter(Preset) stay as they were.
         */
        public void enterFromDragEnd() {
            super.enter();
            if(mBIRecorder!=null) {
                mBIRecorder.add("filters");
                mBIRecorder.writeLog(PhotoEnhancer.this);
            }
        }
        public void enter(Preset preset) {
            super.enter();
            // Edits go to a copy, so the caller's preset stays unchanged until done; cancel simply
            // drops the copy.
            Preset copy = preset.copy(); // make a copy for editting operation.

            mCustomFilterFragment.setPresetGroup(copy);
            mCustomFilterAdapter.setPreset(copy);

            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);
            mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);
            PhotoEnhancer.this.setTitle(R.string.filter_title, R.string.filter_sec_title);
            mActionContainer.addCenterView(mActionTitleView);

            mDoneButton = createDoneButton();
            mActionContainer.addEndView(mDoneButton);

            showFilterControlPanel(true);

            mCustomFilterAdapter.notifyDataSetChanged();
            if (mTwoWayGalleryCustomFilter.getAdapter() == null) {
                mTwoWayGalleryCustomFilter.setAdapter(mCustomFilterAdapter);
            }

            // The gallery's old selection is reset first so selecting position 0 is handled like a
            // fresh selection.
            mTwoWayGalleryCustomFilter.resetOldSelectedPosition();
            mTwoWayGalleryCustomFilter.setSelectionInt(0, true);
            mTwoWayGalleryCustomFilter.setVisibility(View.VISIBLE);

            mToolBox.hide();
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            showFilterControlPanel(false);
            mTwoWayGalleryCustomFilter.setVisibility(View.INVISIBLE);
            mDoneButton = null;
        }

        @Override
        public void onDone() {
            // The edited preview becomes the current preview before the mask preset is applied to
            // the original image.
            mImageBufferController.setPreviewBitmap(mBeingEditedPreviewBitmap);
            mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());
            if (mCustomFilterFragment != null) {
                Log.w(TAG, "Click mPresetFilterDoneBtn, applyEffectToOriginalImage");
                mEffectController.storePreviewRenderResult();
                Preset maskPreset = mCustomFilterFragment.getPreset();
                applyEffectToOriginalImage(maskPreset);
            } else {
                Log.w(TAG, "Click mPresetFilterDoneBtn, mFilterControlPanel is null");
            }
            exit();
            
            // Returns by entering the filter group state directly with false rather than through
            // changeState.
            mFilterGroupSelectedState.enter(false);
        }

        @Override
        public void onCancel() {
            // Shows the unchanged preview from the buffer controller, discarding the edited
            // preview shown while filtering.
            mImageView.setImageDrawable(new ScaleFastBitmapDrawble(getResources(),mImageBufferController.getPreviewBitmap()));
            exit();
            mFilterGroupSelectedState.enter(false);
        }

        @Override
        public void onDragStart(boolean enable, boolean isHideDragView) {
            mCustomFilterItemDragStartState.enter();
        }

        public boolean onBackKeyPressed() {
            // Any drag in progress is cancelled before the state is left.
            mRelativeLayout.cancelDrag();
            tickEditorTimestamp();
            mBIRecorder.clearRecordList();
            onCancel();
            return true;
        }

        @Override
        public void onPreviewRendered(boolean finished) {
            // mDoneButton is null after exit(), so render results arriving after leaving the state
            // change nothing.
            if(mDoneButton!=null) mDoneButton.setEnabled(finished);
        }

        @Override
        public void onSystemUiShow() {
            if (mCustomFilterFragment != null) {
                mCustomFilterFragment.show();
            }
        }

        @Override
        public void onSystemUiHide() {
            if (mCustomFilterFragment != null) {
                mCustomFilterFragment.hide();
            }
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView button = new ActionBarItemView(PhotoEnhancer.this);
            button.setIcon(R.drawable.icon_btn_next_dark);
            // Starts disabled; onPreviewRendered enables it only once a preview render has
            // finished.
            button.setEnabled(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomFilterSelectedState.this.onDone();
                }
            });
            return button;
        }

    }

    private class ToolSelectedState extends State {
        private Preset mPreset;
        private ActionBarItemView mDoneButton;

        public void setPreset(Preset preset) {
            mPreset = preset;
        }

        @Override
        public void enter() {
            super.enter();
            if (mBIRecorder != null) {
                if (mPreset instanceof PresetStore.RotatePreset)
                    mBIRecorder.add("rotate");
                else if (mPreset instanceof PresetStore.FlipPreset)
                    mBIRecorder.add("flip");
                else if (mPreset instanceof PresetStore.StraightenPreset)
                    mBIRecorder.add("straighten");
                mBIRecorder.writeLog(PhotoEnhancer.this);
            }
            mActionContainer.removeAllViews();

            mActionContainer.setBackUpEnabled(true);
            mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);

            // setPreset must be called before enter(); a null preset throws here.
            PhotoEnhancer.this.setTitle(mPreset.getNameResId());
            mActionContainer.addCenterView(mActionTitleView);

            mDoneButton = createDoneButton();
            mActionContainer.addEndView(mDoneButton);
            // Ids without a matching mode start the GL view as UNKNOWN.
            GLView.EnumGLViewMode type = GLView.EnumGLViewMode.UNKNOWN;
            if (mPreset.getId() == 5002L) {
                type = GLView.EnumGLViewMode.ROTATE;
            } else if (mPreset.getId() == 5004L) {
                type = GLView.EnumGLViewMode.FLIP;
            } else if (mPreset.getId() == 5005L) {
                type = GLView.EnumGLViewMode.STRAIGHTEN;
            }
            mMorphoEngine.startGL(type);
            mToolBox.hide();

        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            mMorphoEngine.hideGL();
            mDoneButton = null;
        }

        @Override
        public void onDone() {
            // Disabled while the preview render is in flight so repeated taps do not start another
            // apply.
            if (mDoneButton!=null) mDoneButton.setEnabled(false);
            if (mPreset != null) {
                if (mPreset instanceof PresetStore.RotatePreset) {
                    ((PresetStore.RotatePreset) mPreset).setAngle(mMorphoEngine.getRotateAngle());
                }else if (mPreset instanceof PresetStore.FlipPreset) {
                    ((PresetStore.FlipPreset) mPreset).setHorizontal(mMorphoEngine.isHorizontalFlip());
                    ((PresetStore.FlipPreset) mPreset).setVertical(mMorphoEngine.isVerticalFlip());
                } else if (mPreset instanceof PresetStore.StraightenPreset) {
                    ((PresetStore.StraightenPreset) mPreset).setAngle(mMorphoEngine.getStraightenAngle());
                }
            }

            // Runs once the preview render has been applied: swap in the edited preview, leave the
            // state, then apply the same preset to the original image with no callback, and close
            // the progress dialog.
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    mImageBufferController.setPreviewBitmap(mBeingEditedPreviewBitmap);
                    mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());
                    changeState(getBack());
                    mEffectController.applyEffect(PhotoEnhancer.this, mPreset, EffectController.getOriginalRenderType(), null, PEConst.RenderOptions.NORMAL, getEdiotrTimestamp());
                    if ((null != myProgressDialog) && (myProgressDialog.isShowing())) {
                        myProgressDialog.dismiss();
                    }
                    if(mDoneButton!=null) mDoneButton.setEnabled(true);
                }
            };

            if (mEffectController!=null && mPreset!=null) {
                // The progress dialog is shown only when a render is actually requested.
                if ((null != myProgressDialog) && (!myProgressDialog.isShowing())) {
                    myProgressDialog.show();
                }
                mEffectController.applyEffect(PhotoEnhancer.this, mPreset, EffectController.getPreviewRenderType(), new ApplyEffectCallback(PhotoEnhancer.this, callback), PEConst.RenderOptions.NORMAL, getEdiotrTimestamp());
                mEffectController.storePreviewRenderResult();
            }
        }

        @Override
        public void onCancel() {
            changeState(getBack());
        }

        @Override
        public boolean onBackKeyPressed() {
            tickEditorTimestamp();
            onCancel();
            return true;
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView button = new ActionBarItemView(PhotoEnhancer.this);
            button.setIcon(R.drawable.icon_btn_next_dark);
            button.setEnabled(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "done button pressed");
                    ToolSelectedState.this.onDone();
                }
            });
            return button;
        }

        @Override
        public void onPreviewRendered(boolean finished) {
            if(mDoneButton!=null) mDoneButton.setEnabled(finished);
        }

    }
    
    private class FrameSelectedState extends State {
        private Preset mPreset;
        private ActionBarItemView mDoneButton;

        /**
         * A new preset disables done until its preview has been rendered.
         */
        public void setPreset(Preset preset) {
            mPreset = preset;
            if (mDoneButton != null) {
                mDoneButton.setEnabled(false);
            }
        }

        @Override
        public void enter() {
            super.enter();
            if (mBIRecorder != null) {
                mBIRecorder.add("frames");
                mBIRecorder.writeLog(PhotoEnhancer.this);
            }
            mActionContainer.removeAllViews();

            mActionContainer.setBackUpEnabled(true);
            mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);

            PhotoEnhancer.this.setTitle(R.string.actionbar_title_name_frames);
            mActionContainer.addCenterView(mActionTitleView);

            mDoneButton = createDoneButton();
            mActionContainer.addEndView(mDoneButton);

            setGalleryDividerVisibliity(View.VISIBLE);
            mTwoWayGalleryFrames.setVisibility(View.VISIBLE);
            mTwoWayGalleryFrames.setItemFocusable(true);
            mTwoWayGalleryFrames.setItemClickFlag(true);
            mTwoWayGalleryFrames.requestLayout();
            mToolBox.hide();
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView button = new ActionBarItemView(PhotoEnhancer.this);
            button.setIcon(R.drawable.icon_btn_next_dark);
            button.setEnabled(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FrameSelectedState.this.onDone();
                }
            });
            return button;
        }

        @Override
        public void onPreviewRendered(boolean finished) {
            if(mDoneButton!=null) mDoneButton.setEnabled(finished);
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryFrames.setVisibility(View.INVISIBLE);
            mDoneButton = null;
        }

        @Override
        public void onDone() {
            // Leaves the state first, then makes the edited preview current and applies frame and
            // preset to the original image.
            exit();
            mImageBufferController.setPreviewBitmap(mBeingEditedPreviewBitmap);
            mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());
            mEffectController.storePreviewRenderResult();
            applyFrameAndPresetEffectToOriginalImage(mPreset);
            // Done returns two states back, skipping the state this one was entered from, while
            // cancel returns only one.
            changeState(getBack().getBack());
        }

        @Override
        public void onCancel() {
            exit();
            // Restores the preview held by the buffer controller, dropping the frame preview.
            mImageView.setImageDrawable(new ScaleFastBitmapDrawble(getResources(),mImageBufferController.getPreviewBitmap()));
            changeState(getBack());
        }

        public boolean onBackKeyPressed() {
            tickEditorTimestamp();
            onCancel();
            return true;
        }

    }

}
