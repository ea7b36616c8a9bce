package com.htc.photoenhancer;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.Effect.AbsEffectControllerCallback;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.TwoWayGallery;
import com.morpho.lib.image_filter.Rect;

public class PhotoEnhancer extends BaseActivity {
    
    private static final String TAG = PhotoEnhancer.class.getName();    

    private BIRecorder mBIRecorder;
    private ImageBufferController mImageBufferController;

    private ToolBox mToolBox;
    private EnhancerHost mRelativeLayout = null;
    private ImageView mImageView = null;  

    private TwoWayGallery mTwoWayGalleryFilters = null;
    private TwoWayGallery mTwoWayGalleryEffects = null;
    private TwoWayGallery mTwoWayGalleryBasicEdits = null;
    private TwoWayGallery mTwoWayGalleryPhotoBooth = null;
    private TwoWayGallery mTwoWayGalleryRecentlyUsed = null;

    private RelativeLayout mGalleries = null;

    private EffectController mEffectController = null;

    private FiltersAdapter mFiltersAdapter = null;    
    private FrameAdapter mFrameAdapter = null;
    private BasicTwoWayGalleryAdapter mTouchupBeautyAdapter = null;
    private BasicTwoWayGalleryAdapter mToolsAdapter = null;
    private CustomFilterAdapter mCustomFilterAdapter = null;
    private CropAdapter mCropAdapter = null;
    private ActionBarContainer mActionContainer = null;
    private ActionBarItemView mDrawerButton = null;
    private ActionBarText mActionTitleView = null;
    private ActionBarItemView mActionItemSave = null;
    private ActionBarText mEditActionTitleView = null;
    private boolean mShowNoEffectPreview = true;
    /**
     * Minimum crop output size; a value of zero or less on either side disables the limit in the
     * print crop state.
     */
    int mMinOutputX;
    int mMinOutputY;

    private CropEngine mCropEngine = null;
    private BeautyEngine mBeautyEngine = null;
    private SlidingMenu mSlidingMenu;

    private ThumbnailStatusList mThumbnailStatusList =  new ThumbnailStatusList();

    private FilterGroupSelectedState      mFilterGroupSelectedState = new FilterGroupSelectedState();
    private CustomFilterSelectedState     mCustomFilterSelectedState = new CustomFilterSelectedState();
    private BeautyApplicableState         mBeautyApplicableState = new BeautyApplicableState();
    private BeautyInapplicableState       mBeautyInapplicableState = new BeautyInapplicableState();
    
    private IMenuHelper mNormalMenuHelper = new NormalMenuHelper();
    
    private SaveTempFileEditor mTempEditor = null;
    private HtcProgressDialog myProgressDialog;

    /**
     * Used as the action bar back-up listener in the beauty apply state, so the up button behaves
     * like the back key.
     */
    View.OnClickListener actionBarBackUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Shows nothing; it is the menu helper returned by the touch-up group state.
     */
    private class NormalMenuHelper implements IMenuHelper {
        @Override
        public void show(Menu menu) {
        }
    }

    private interface IMenuHelper {
        void show(Menu menu);
    }

    private class FilterDragStartState extends State {

        private FilterDragStartState() {
            super();
        }

        /**
         * Each enter flips the action bar container and the matching exit flips it back. Every
         * handler below calls exit() exactly once before entering the next state, so the bar is
         * left on the normal container.
         */
        public void enter(boolean isDefault, boolean isNewCustom) {
            super.enter();

            if (isDefault) {
                mEditActionTitleView.setPrimaryText(R.string.actionbar_text_drag_rearrange);
            } else {
                if (isNewCustom) {
                    mEditActionTitleView.setPrimaryText(R.string.actionbar_text_drag_custom);
                } else {
                    mEditActionTitleView.setPrimaryText(R.string.actionbar_text_drag_rearrange_remove_custom);
                }
            }       
            mActionBar.switchContainer();
        }

        @Override
        public void exit() {
            mActionBar.switchContainer();       
            
            // Only the indicator removal depends on the host being present; the container switch
            // always runs.
            if(mRelativeLayout!=null)
                mRelativeLayout.removeIndicator();            
        }
        
        @Override
        public void onDragEnd() {
            exit();
            mFilterGroupSelectedState.enter();
        }

        @Override
        public void onRearrange(long srcId, long targetId) {
            exit();
            mFiltersAdapter.rearrange(srcId, targetId);
            mFiltersAdapter.notifyDataSetChanged();
            mTwoWayGalleryFilters.getSelectedItemPosition();
            mFilterGroupSelectedState.enter();
        }

        @Override
        public void onDelete(long id) {
            exit();
            mFiltersAdapter.remove(id);
            mFiltersAdapter.notifyDataSetChanged();
            mFilterGroupSelectedState.enter();
        }
        
        @Override
        public void onCustomFilterSelected(Preset selectedPreset) {
            // The filter gallery is hidden before the custom filter state takes over the view.
            exit();          
            mTwoWayGalleryFilters.setVisibility(View.INVISIBLE);
            mFiltersAdapter.notifyDataSetChanged();
            mCustomFilterSelectedState.enter(selectedPreset);
        }
    }
    
    private class CustomFilterItemDragStartState extends State {

        private CustomFilterItemDragStartState() {
            super();
        }

        @Override
        public void enter() {
            super.enter();
            mEditActionTitleView.setPrimaryText(R.string.actionbar_text_drag_rearrange_remove);
            mEditActionTitleView.setSecondaryVisibility(View.GONE);
            mActionBar.switchContainer();
        }

        @Override
        public void exit() {
            mActionBar.switchContainer();
            
            if(mRelativeLayout!=null)
                mRelativeLayout.removeIndicator();
        }

        @Override
        public void onDragEnd() {
            // Returns through enterFromDragEnd rather than a plain enter.
            exit();
            mCustomFilterSelectedState.enterFromDragEnd();                
        }

        @Override
        public void onRearrange(long srcId, long targetId) {
            exit();
            mCustomFilterAdapter.rearrange(srcId, targetId);
            mCustomFilterAdapter.notifyDataSetChanged();
            mCustomFilterSelectedState.enterFromDragEnd();
        }

        @Override
        public void onDelete(long id) {
            exit();
            mCustomFilterAdapter.remove(id);
            mCustomFilterAdapter.notifyDataSetChanged();
            mCustomFilterSelectedState.enterFromDragEnd();            
        }
    }

    private class TouchUpGroupSelectedState extends State {

        private TouchUpGroupSelectedState() {
            super();
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }

        @Override
        public boolean isRoot() {
            return true;
        }

        /**
         * This is the only state shown that enables the sliding menu; exit() disables it again.
         */
        @Override
        public void enter() {
            super.enter();

            mSlidingMenu.setSlidingEnabled(true);

            mActionContainer.removeAllViews();            
            mActionContainer.addEndView(mActionItemSave);
            mActionContainer.addStartView(mDrawerButton);
            setTitle(R.string.retouch_effect_beautify);
            mActionContainer.addCenterView(mActionTitleView);
            setGalleryDividerVisibliity(View.VISIBLE);
            // setAdapter is skipped when the adapter is already bound, so re-entering does not
            // rebind the gallery.
            if (mTwoWayGalleryEffects.getAdapter() != mTouchupBeautyAdapter) {
                mTwoWayGalleryEffects.setAdapter(mTouchupBeautyAdapter);
            }
            mTwoWayGalleryEffects.setVisibility(View.VISIBLE);

            mToolBox.show();

            dismissDuoQuickTips();
        }

        @Override
        public void exit() {
            mSlidingMenu.setSlidingEnabled(false);

            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryEffects.setVisibility(View.INVISIBLE);
            
            mToolBox.close();
        }
    }

    private class PrintCropState extends State {
        /**
         * One preset instance is reused for every Done; each call overwrites its crop region.
         */
        PresetStore.CropPreset mCropPreset = new PresetStore.PrintCropPreset();

        public PrintCropState() {
            super();
        }

        @Override
        public boolean isRoot() {
            return true;
        }

        /**
         * A null region leaves the crop state as it is, with nothing applied or saved. Otherwise
         * the crop is submitted to the effect controller before save() is called.
         */
        @Override
        public void onDone() {
            Rect rect = mCropEngine.onCropDone();
            if (rect == null) {
                Log.e(TAG, "mCropEngine.onCropDone() returned null. do nothing");
                return;
            }
            mCropPreset.setCropRegion(rect);
            mEffectController.applyEffect(
                    PhotoEnhancer.this,
                    mCropPreset,
                    EffectController.getPreviewRenderType(),
                    new ApplyEffectCallback(PhotoEnhancer.this),
                    PEConst.RenderOptions.NORMAL,
                    getEdiotrTimestamp()
            );
            save();
        }

        @Override
        public void enter() {
            super.enter();

            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);            
            setTitle(R.string.photo_enhancer_actionbar_back_btn_name_edit);
            mActionContainer.addCenterView(mActionTitleView);
            mActionContainer.addEndView(createDoneButton());

            mCropEngine.setZoomEnabled(false);
            // The minimum is set only when both sides are positive; otherwise setMinCropSize is
            // not called.
            if(mMinOutputX > 0 && mMinOutputY > 0) {
                mCropEngine.setMinCropSize(mMinOutputX, mMinOutputY);
            }
            mCropEngine.activate(mImageBufferController.getPreviewBitmap(), mEffectController);
            // The gallery is created and added on the first entry only, and later entries just
            // show it again. exit() relies on enter() having run, because it dereferences this
            // gallery.
            if (mTwoWayGalleryBasicEdits == null) {
                mTwoWayGalleryBasicEdits = createTwoWayGallery();
                mTwoWayGalleryBasicEdits.setAdapter(new BasicTwoWayGalleryAdapter(PhotoEnhancer.this, 6L));
                mGalleries.addView(mTwoWayGalleryBasicEdits);
            } else {
                mTwoWayGalleryBasicEdits.setVisibility(View.VISIBLE);
            }

            mToolBox.hide();
        }

        @Override
        public void exit() {
            mCropEngine.deactivate();
            mTwoWayGalleryBasicEdits.setVisibility(View.INVISIBLE);
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView button = new ActionBarItemView(PhotoEnhancer.this);
            button.setIcon(R.drawable.icon_btn_done_dark);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onDone();
                }
            });

            return button;
        }
    }

    private static class EffectControllerCallback<Target extends PhotoEnhancer> extends AbsEffectControllerCallback<Target> {
        public EffectControllerCallback(Target target) {
            super(target);
        }
        
        @Override
        public void onStorePreviewRenderResultDone() {
            PhotoEnhancer target = getTarget(); 
            if(target != null) {
                target.mThumbnailStatusList.setDirty(true);
                target.mShowNoEffectPreview = true;
                target.onSaveStateChanged(true);
            }
        }
        
        @Override
        public void onGenerateFrameThumbnailsDone() {
            final PhotoEnhancer target = getTarget();
            if(target != null)
                post(new Runnable() {    
                    @Override
                    public void run() {             
                        if(target.mFrameAdapter != null) target.mFrameAdapter.notifyDataSetChanged();
                    }
                });
        }             
        
        @Override
        public void onGenerateToolThumbnailsDone() {
            final PhotoEnhancer target = getTarget();
            if(target != null)
                post(new Runnable() {    
                    @Override
                    public void run() {
                        if(target.mToolsAdapter != null)
                            target.mToolsAdapter.notifyDataSetChanged();
                        if(target.mTwoWayGalleryPhotoBooth != null)
                            ((BaseAdapter) target.mTwoWayGalleryPhotoBooth.getAdapter()).notifyDataSetChanged();
                        if(target.mTwoWayGalleryRecentlyUsed != null)
                            ((BaseAdapter) target.mTwoWayGalleryRecentlyUsed.getAdapter()).notifyDataSetChanged();
                    }
                });
        }
        
        @Override
        public void onGenerateCropThumbnailsDone() {
            final PhotoEnhancer target = getTarget();
            if(target != null)
                post(new Runnable() {
                    @Override
                    public void run() {
                        if(target.mCropAdapter != null)
                            target.mCropAdapter.notifyDataSetChanged();
                    }
                });
        }        
         
        @Override
        public void onLoadPreviewDone(final boolean success, final Runnable postRunnable) {
            final PhotoEnhancer target = getTarget();
            if(target != null)
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!success) {
                            Toast.makeText(target, target.getString(R.string.warning_image_too_small), 250).show();
                            target.finish();
                            return;
                        }
            
                        if (target.mImageView != null) {
                            target.mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            target.mImageView.setImageBitmap(target.mImageBufferController.getPreviewBitmap());
                        }
                
                        if (postRunnable != null)
                            postRunnable.run();
                    }
                });
        }        
        
        @Override
        public void onRunRunnableDone(Runnable postRunnable) {
            post(postRunnable);
        }
        
        /**
         * Static nested class, so it holds no implicit reference to the activity; every callback
         * fetches the activity through getTarget() and does nothing when that returns null.
         */
        @Override
        public void onSaveOriginalFileDone(final boolean success, final String savedFilePath) {
            final PhotoEnhancer target = getTarget();
            if(target == null) return;

            // A pending temp-file editor takes this result once and is cleared, so the next
            // original-file save goes to the success/fail branch. myProgressDialog must be
            // non-null whenever mTempEditor is set.
            if(target.mTempEditor != null) {
                target.myProgressDialog.dismiss();
                target.mTempEditor.onOpenInternal(target, savedFilePath);
                target.mTempEditor = null;
            } else {
                post(new Runnable() {    
                    @Override
                    public void run() {
                        if (success) {
                            target.onSaveSuccess(savedFilePath);
                        } else {
                            target.onSaveFail();
                        }
                    }
                });
            }
        }  
         
        @Override
        public void onGetNoEffectPreviewDone(final Bitmap bitmap) {
            final PhotoEnhancer target = getTarget();
            if(target != null)
                post(new Runnable() {    
                @Override
                public void run() {
                        target.mImageView.setImageBitmap(bitmap);
                    }
                });          
        }
        
        @Override
        public void onSaveTempPreviewSizeImageDone(final boolean success, final String savedFilePath) {
            PhotoEnhancer target = getTarget();
            if(target == null) return;

            if (success){
                //success
                Message m = target.handler.obtainMessage(8);
                m.obj = savedFilePath;
                target.handler.sendMessage(m);
            }else{
                //failure
                target.handler.sendEmptyMessage(9);
            }
        }                
    }

    private class BeautyInapplicableState extends State {

        private BeautyInapplicableState() {
            super();
        }

        /**
         * This state is never left active: it enters, immediately runs its own exit to deactivate
         * the engine with true (as onCancel does), and returns to the state it was given.
         */
        public void enter(State back) {
            super.enter();

            exit();
            back.enter();
        }

        @Override
        public void exit() {
            mBeautyEngine.deactivate(true);
        }
    }

    private class BeautyApplicableState extends State {


        private State mStateToBack;
        private ActionBarItemView mDoneButton; 

        private BeautyApplicableState() {
            super();
        }

        /**
         * preset must be non-null, since its name supplies the title. Preset types not listed
         * record no label, but writeLog still runs.
         */
        public void enter(State back, Preset preset) {
            super.enter();
            if (PhotoEnhancer.this.mBIRecorder != null) {
                if (preset instanceof PresetStore.RedEyeRemovalPreset) {
                    PhotoEnhancer.this.mBIRecorder.add("red eye removal");
                } else if (preset instanceof PresetStore.SkinSmoothnessPreset) {
                    PhotoEnhancer.this.mBIRecorder.add("skin smoothness");
                } else if (preset instanceof PresetStore.FaceLightingPreset) {
                    PhotoEnhancer.this.mBIRecorder.add("lighting");
                } else if (preset instanceof PresetStore.FaceSmallerPreset) {
                    PhotoEnhancer.this.mBIRecorder.add("face contour");
                } else if (preset instanceof PresetStore.EyesEnlargerPreset) {
                    PhotoEnhancer.this.mBIRecorder.add("eye enhancer");
                } else if (preset instanceof PresetStore.EyesBrighteningPreset) {
                    PhotoEnhancer.this.mBIRecorder.add("eye brightening");
                } else if (preset instanceof PresetStore.AntiShinePreset) {
                    PhotoEnhancer.this.mBIRecorder.add("anti-shine");
                }
                PhotoEnhancer.this.mBIRecorder.writeLog(PhotoEnhancer.this);
            }
            
            mStateToBack = back;

            mActionContainer.removeAllViews();            
            mActionContainer.setBackUpEnabled(true);
            mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);

            setTitle(preset.getNameResId());
            mActionContainer.addCenterView(mActionTitleView);

            mDoneButton = createDoneButton();
            mActionContainer.addEndView(mDoneButton);
        }

        /**
         * The button starts disabled and is enabled only when onPreviewRendered reports a
         * successful render.
         */
        private ActionBarItemView createDoneButton() {
            ActionBarItemView button = new ActionBarItemView(PhotoEnhancer.this);
            button.setIcon(R.drawable.icon_btn_next_dark);
            button.setEnabled(false);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onDone();
                }
            });
            
            return button;
        }
        
        @Override
        public void onPreviewRendered(boolean result) {
            if(mDoneButton != null)
                mDoneButton.setEnabled(result);
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            mDoneButton = null;
        }

        /**
         * Order matters: exit() first drops mDoneButton, then the engine's result becomes the
         * preview bitmap and is shown and stored. Only after that is the engine deactivated with
         * false. The cancel path passes true instead.
         */
        @Override
        public void onDone() {
            exit();

            mImageBufferController.setPreviewBitmap(mBeautyEngine.getResultBitmap());
            mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());

            mEffectController.storePreviewRenderResult();

            mBeautyEngine.deactivate(false);
            mStateToBack.enter();
        }

        @Override
        public void onCancel() {
            exit();
            mBeautyEngine.deactivate(true);
            mStateToBack.enter();
        }

        @Override
        public boolean onBackKeyPressed() {
            tickEditorTimestamp();
            onCancel();
            return true;
        }        
    }

    private class BeautySelectedState extends State {

        private Preset mPreset;

        private BeautySelectedState() {
            super();
        }

        public void setPreset(Preset preset) {
            mPreset = preset;
        }

        /**
         * setPreset() must be called before enter(), since the engine is activated with mPreset
         * and the current preview bitmap.
         */
        @Override
        public void enter() {
            super.enter();

            mBeautyEngine.activate(
                    mEffectController,
                    mPreset,
                    mImageBufferController.getPreviewBitmap()
            );
        }

        /**
         * Both outcomes hand over this state's back target, so Done, Cancel or an inapplicable
         * preset all return there. The toolbox is hidden only when the effect applies.
         */
        @Override
        public void onBeautyApplicable() {
            mBeautyApplicableState.enter(getBack(), mPreset);
            mToolBox.hide();
        }

        @Override
        public void onBeautyInapplicable() {
            mBeautyInapplicableState.enter(getBack());
        }
    }
}
