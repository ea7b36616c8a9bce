package com.htc.photoenhancer;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.edit.IEditor;
import com.htc.photoenhancer.fractal.ColorMaskActivity;
import com.htc.photoenhancer.fractal.ElementsActivity;
import com.htc.photoenhancer.fractal.PhotoMaskActivity;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.widget.TipDialog;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.TwoWayGallery;

public class PhotoEnhancer extends BaseActivity {

    private static final String TAG = PhotoEnhancer.class.getName();

    private ImageBufferController mImageBufferController;

    private SlidingMenu mSlidingMenu;
    private ToolBox mToolBox;

    private TwoWayGallery mTwoWayGalleryEffects = null;
    private TwoWayGallery mTwoWayGalleryCustomFilter = null;

    private MyDialog mMyDialog = null;

    private EffectController mEffectController = null;
    private BasicTwoWayGalleryAdapter mEffectsAdapter = null;
    private CustomFilterAdapter mCustomFilterAdapter = null;

    private ActionBarContainer mActionContainer = null;
    private ActionBarItemView mDrawerButton = null;
    private ActionBarText mActionTitleView = null;
    private ActionBarItemView mActionItemSave = null;
    private BeautyEngine mBeautyEngine = null;

    private boolean bCustomPreset = false;

    private ImageFile mImageFile = null;

    private EffectGroupSelectedState mEffectGroupSelectedState = new EffectGroupSelectedState();
    private FilterGroupSelectedState mFilterGroupSelectedState = new FilterGroupSelectedState();
    private FrameGroupSelectedState mFrameGroupSelectedState = new FrameGroupSelectedState();
    private ToolGroupSelectedState mToolGroupSelectedState = new ToolGroupSelectedState();
    private BasicEditsGroupSelectedState mBasicEditsGroupSelectedState = new BasicEditsGroupSelectedState();
    private PhotoBoothGroupSelectedState mPhotoBoothGroupSelectedState = new PhotoBoothGroupSelectedState();
    private RecentlyUsedGroupSelectedState mRecentlyUsedGroupSelectedState = new RecentlyUsedGroupSelectedState();
    private FilterSelectedState mFilterSelectedState = new FilterSelectedState();
    private FrameSelectedState mFrameSelectedState = new FrameSelectedState();
    private ToolSelectedState mToolSelectedState = new ToolSelectedState();
    private CropGroupSelectedState mCropGroupSelectedState = new CropGroupSelectedState();
    private BeautySelectedState mBeautySelectedState = new BeautySelectedState();

    /**
     * Shows the same action bar items as the effect group state but sets no title.
     */
    private class DefaultState extends State {

        @Override
        public void onStart() {
            mActionContainer.removeAllViews();
            mActionContainer.addEndView(mActionItemSave);
            mActionContainer.addStartView(mDrawerButton);
            mActionContainer.addCenterView(mActionTitleView);
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    /**
     * Base of the screen state machine. Only one state is current at a time, held in
     * mCurrentState. Every move goes through changeState, which runs exit() on the old state and
     * then enter() on the new one.
     */
    private abstract class State {

        /**
         * The state this one was entered from. changeState sets it and never clears it.
         */
        private State mBack;

        /**
         * Leaves the current state before entering the next one. The back link is set only when
         * the target is not already on the back chain from here. Example: A to B sets B.mBack = A,
         * and B to C sets C.mBack = B. Going from C to A walks C, B, A and stops at A, so A.mBack
         * stays as it was and the chain never loops. If the target is this state, the walk does
         * not run, so no back link is set and the state is exited and re-entered.
         */
        public final void changeState(State state) {
            exit();
            // remember where we came from unless the target is already on the back chain
            for (State iter = this; iter != state; iter = iter.getBack()) {
                if (iter == null) {
                    state.mBack = this;
                    break;
                }
            }
            state.enter();
        }

        /**
         * Runs while mCurrentState still holds the outgoing state, so the menu is rebuilt only on
         * the first entry or when the menu helper changes. Overrides must call super.enter() or
         * mCurrentState is never updated.
         */
        protected void enter() {
            if (mCurrentState == null ||
                    (mCurrentState != null && mCurrentState.getMenuHelper() != getMenuHelper())) {
                invalidateOptionsMenu();
            }
            mCurrentState = this;
        }

        public void exit() {

        }

        public void onStart() {

        }

        public boolean isRoot() {
            return false;
        }

        /**
         * Non-root states with a back link return to that state. Otherwise unsaved changes bring
         * up the completion dialog. Returning false means this state did not handle the key.
         */
        public boolean onBackKeyPressed() {
            final boolean handled;

            if (!isRoot() && getBack() != null) {
                changeState(getBack());
                handled = true;
            } else if (isChangeUnsaved()) {
                mMyDialog.showCompleteActionDlg();
                handled = true;
            } else {
                handled = false;
            }

            return handled;
        }

        protected State getBack() {
            return mBack;
        }

        public void onBeautyApplicable() {
        }

        public void onBeautyInapplicable() {
        }

        public void onCustomFilterSelected(Preset preset) {
        }

        public void onDone() {
        }

        public void onCancel() {
        }

        public void onDragStart(boolean isDefault, boolean isNewCustom) {
        }

        public void onDragEnd() {
        }

        public void onRearrange(long fromPresetId, long toPresetId) {
        }

        public void onDelete(long presetId) {
        }

        public void onSystemUiShow() {
        }

        public void onSystemUiHide() {
        }

        /**
         * A null helper differs from mNormalMenuHelper, so moving between such states and normal
         * ones always rebuilds the menu.
         */
        public IMenuHelper getMenuHelper() {
            return null;
        }

        public void onPreviewRendered(boolean previewAvailable) {
        }
    }

    /**
     * The root state: back key never walks a back link from here and only checks for unsaved
     * changes. Sliding menu, divider, effects gallery and toolbox are shown on enter and hidden
     * again on exit.
     */
    private class EffectGroupSelectedState extends State {

        @Override
        public boolean isRoot() {
            return true;
        }

        @Override
        public void enter() {
            super.enter();
            mSlidingMenu.setSlidingEnabled(true);

            mActionContainer.removeAllViews();
            mActionContainer.addEndView(mActionItemSave);
            mActionContainer.addStartView(mDrawerButton);
            setTitle(R.string.actionbar_title_name_effects);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            // The adapter is replaced only when it differs, so re-entering the state does not
            // reset the gallery.
            if (mTwoWayGalleryEffects.getAdapter() != mEffectsAdapter) {
                mTwoWayGalleryEffects.setAdapter(mEffectsAdapter);
            }
            mTwoWayGalleryEffects.setVisibility(View.VISIBLE);
            mToolBox.show();

            if (mDualLenStatus == 0) {
                showDuoQuickTips();
            }
        }

        @Override
        public void exit() {
            mSlidingMenu.setSlidingEnabled(false);
            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryEffects.setVisibility(View.INVISIBLE);
            mToolBox.close();
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    private interface IMenuHelper {
        public void show(Menu menu);
    }

    private static abstract class SaveTempFileEditor extends AbsPhotoEnhancerEditor {

        /**
         * With no unsaved changes, onOpenInternal runs at once with a null tempPath. The launched
         * activity then gets a null "temp_file_path" extra.
         */
        @Override
        protected void onOpen(PhotoEnhancer target) {
            if (target.mUnSaved) {
                // pending changes are written to a temp file first; this editor is kept until then
                target.mTempEditor = this;
                target.saveTempFile();
            } else {
                onOpenInternal(target, null);
            }
        }

        protected abstract void onOpenInternal(PhotoEnhancer target, String tempPath);
    }

    private IMenuHelper mNormalMenuHelper = new NormalMenuHelper();
    /**
     * Null until the first state is entered. Every editor below calls mCurrentState.changeState,
     * so a state must be current before any editor is opened.
     */
    private State mCurrentState = null;

    private TipDialog.Builder mTipDialogBuilder = null;
    /**
     * Starts at -1, so the quick tips in EffectGroupSelectedState appear only after this is set to
     * 0.
     */
    private int mDualLenStatus = -1;

    public static class EffectGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mEffectGroupSelectedState);
        }

        /**
         * Returns a fresh instance from the no-argument constructor. Nothing from this instance is
         * passed to it. Every editor's copy() works this way.
         */
        @Override
        public IEditor copy() {
            return new EffectGroupEditor();
        }

    }

    public static class FilterGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mFilterGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new FilterGroupEditor();
        }

    }

    public static class FrameGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mFrameGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new FrameGroupEditor();
        }

    }

    public static class CustomFilterItemEditor extends AbsPhotoEnhancerEditor {
        @Override
        protected void onOpen(PhotoEnhancer target) {
        	Log.d(TAG, "FILTER: width = " + target.mImageBufferController.getPreviewImageWidth()
                    + " height = " + target.mImageBufferController.getPreviewImageHeight());

            // The preview must pass canApplyEffect(64, 64). Otherwise a toast is shown and the
            // editor does nothing else. FilterEditor, FrameEditor and AbsToolEditor make the same
            // check.
            if (!target.canApplyEffect(64, 64)) {
                Toast toast = Toast.makeText(target, R.string.warning_image_too_small, 250);
                int bottom = target.getResources()
                        .getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                toast.setGravity(Gravity.CENTER | Gravity.BOTTOM, 0, bottom);
                toast.show();
            } else {
                Preset preset = getPreset();

                // do not update preview before show filtercontrolpanel
                int position = target.mCustomFilterAdapter.getPosition(preset.getId());
                target.showFilterControlPanel(true, position);
                target.mTwoWayGalleryCustomFilter.setItemClickFlag(true);
                target.mTwoWayGalleryCustomFilter.requestLayout();

            }
        }

        @Override
        public IEditor copy() {
            return new CustomFilterItemEditor();
        }
    }

    public static class FilterEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
        	Log.d(TAG, "EFFECTS: width = " + target.mImageBufferController.getPreviewImageWidth()
                    + " height = " + target.mImageBufferController.getPreviewImageHeight());

            if (!target.canApplyEffect(64, 64)) {
                Toast toast = Toast.makeText(target, R.string.warning_image_too_small, 250);
                int bottom = target.getResources()
                        .getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                toast.setGravity(Gravity.CENTER | Gravity.BOTTOM, 0, bottom);
                toast.show();
            } else {
                Preset preset = getPreset();
                // The long id is narrowed to int before the comparison.
                int id = (int) preset.getId();
                //do not preview when click add custom
                if (id != 3001) {
                    // The preview is rendered before the state change. The preset is stored before
                    // changeState so it is in place when the state is entered.
                    target.updateImageViewWithRendering(preset,
                            PEConst.RenderOptions.REMOVE_PREVIEW);
                    
                    target.mFilterSelectedState.setPreset(preset);
                    // If this state is already current, only the preset changes. Calling
                    // changeState on itself would exit and re-enter it.
                    if (target.mCurrentState != target.mFilterSelectedState) {
                        target.mCurrentState.changeState(target.mFilterSelectedState);
                    }
                } else {
                    Log.d(TAG, "Click Add Custom");
                    // This flag is set here and is not reset on this path.
                    target.bCustomPreset = true;
                    target.mCurrentState.onCustomFilterSelected(preset);
                }
            }
        }

        @Override
        public IEditor copy() {
            return new FilterEditor();
        }

    }

    public static class FrameEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            
        	Log.d(TAG, "FRAMES: width = " + target.mImageBufferController.getPreviewImageWidth()
                    + " height = " + target.mImageBufferController.getPreviewImageHeight());

            if (!target.canApplyEffect(64, 64)) {
                Toast toast = Toast.makeText(target, R.string.warning_image_too_small, 250);
                int bottom = target.getResources()
                        .getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                toast.setGravity(Gravity.CENTER | Gravity.BOTTOM, 0, bottom);
                toast.show();
            } else {
                Preset preset = getPreset();

                // Without an effect controller, no frame preview is rendered, but the preset is
                // still stored and the state still changes.
                if (target.mEffectController != null) {
                    // preview the selected frame
                    target.mEffectController.applyEffect(target,
                            preset,
                            EffectController.getPreviewRenderType(),
                            new ApplyEffectCallback(target),
                            PEConst.RenderOptions.REMOVE_PREVIEW,
                            target.getEdiotrTimestamp());
                }

                target.mFrameSelectedState.setPreset(preset);
                if (target.mCurrentState != target.mFrameSelectedState) {
                    target.mCurrentState.changeState(target.mFrameSelectedState);
                }
            }
        }

        @Override
        public IEditor copy() {
            return new FrameEditor();
        }
    }

    public static class CropEditor extends AbsPhotoEnhancerEditor {

        /**
         * Only records the preset in the crop group state. The state itself does not change here.
         */
        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCropGroupSelectedState.setPreset(getPreset());
        }

        @Override
        public IEditor copy() {
            return new CropEditor();
        }

    }

    public static class CropGroupEditor extends AbsToolEditor {

        /**
         * Overrides the default tool path and ignores the preset: it goes to the crop group state
         * instead of mToolSelectedState.
         */
        @Override
        protected void onOpenInternal(PhotoEnhancer target, Preset preset) {
            target.mCurrentState.changeState(target.mCropGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new CropGroupEditor();
        }
    }

    /**
     * Uses the default AbsToolEditor path: a size check, then the preset is stored in
     * mToolSelectedState and that state is entered.
     */
    public static class StraightenEditor extends AbsToolEditor {

        @Override
        public IEditor copy() {
            return new StraightenEditor();
        }
    }

    public static class FlipEditor extends AbsToolEditor {

        @Override
        public IEditor copy() {
            return new FlipEditor();
        }
    }

    public static class RotateEditor extends AbsToolEditor {

        @Override
        public IEditor copy() {
            return new RotateEditor();
        }
    }

    public static class DrawingEditor extends AbsToolEditor {

        /**
         * Changes no state. It only posts the message to the handler.
         */
        @Override
        protected void onOpenInternal(PhotoEnhancer target, Preset preset) {
            // 1021: show the cut & paste alert
            target.handler.sendEmptyMessage(1021);
        }

        @Override
        public IEditor copy() {
            return new DrawingEditor();
        }

    }

    /**
     * Base for tool editors. onOpenInternal runs only after the preview passes the size check.
     */
    private static abstract class AbsToolEditor extends AbsPhotoEnhancerEditor {
        @Override
        protected void onOpen(PhotoEnhancer target) {
            
        	Log.d(TAG, "TRANSFORM: width = " + target.mImageBufferController.getPreviewImageWidth()
                    + " height = " + target.mImageBufferController.getPreviewImageHeight());

            if (!target.canApplyEffect(64, 64)) {
                Toast toast = Toast.makeText(target, R.string.warning_image_too_small, 250);
                int bottom = target.getResources()
                        .getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                toast.setGravity(Gravity.CENTER | Gravity.BOTTOM, 0, bottom);
                toast.show();
            } else {
                Preset preset = getPreset();
                onOpenInternal(target, preset);
            }
        }

        /**
         * The preset is set before the state change so the tool state has it on enter.
         */
        protected void onOpenInternal(PhotoEnhancer target, Preset preset) {
            target.mToolSelectedState.setPreset(preset);
            target.mCurrentState.changeState(target.mToolSelectedState);
        }
    }

    public static class BeautyEditor extends AbsPhotoEnhancerEditor {
        @Override
        public void onOpen(PhotoEnhancer target) {
            // Ignored while the beauty engine is active. Otherwise it behaves like FilterEditor,
            // with no size check.
            if (!target.mBeautyEngine.isActivate()) {
                Preset preset = getPreset();
                target.mBeautySelectedState.setPreset(preset);
                if (target.mCurrentState != target.mBeautySelectedState) {
                    target.mCurrentState.changeState(target.mBeautySelectedState);
                }
            }
        }

        @Override
        public IEditor copy() {
            return new BeautyEditor();
        }
    }

    /**
     * Opens ColorMaskActivity after any pending changes have gone to a temp file. PhotoMaskEditor
     * and ElementsEditor follow the same pattern with their own tip key and activity.
     */
    public static class ShapeMaskEditor extends SaveTempFileEditor {
        @Override
        public IEditor copy() {
            return new ShapeMaskEditor();
        }

        @Override
        protected void onOpenInternal(final PhotoEnhancer target, final String tempPath) {
            // The same preference key is used to decide whether to show the tip and by the builder
            // with its checkbox. The dialog cannot be cancelled, so the activity starts only from
            // the OK button.
            if (TipDialog.shouldShowTip(target, "show_shape_tip")) {
                target.mTipDialogBuilder = new TipDialog.Builder(target, target.getFragmentManager(), "show_shape_tip");
                target.mTipDialogBuilder
                        .setCancelable(false)
                        .setImage(R.drawable.pe_landing_page_shapemask)
                        .setMessage(R.string.photo_enhancer_effect_shape_mask_tips)
                        .setButton(R.string.va_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                launchColorMaskActivity(target, tempPath);
                            }
                        })
                        .setCheckBoxMessage(R.string.cut_paste_tip_dialog_checkbox_label)
                        .show();
            } else {

                launchColorMaskActivity(target, tempPath);
            }
        }

        /**
         * The intent carries the file path, the temp path, which is null when nothing was unsaved,
         * and the image Uri as data. The builder reference is dropped once the activity is
         * started.
         */
        private void launchColorMaskActivity(final PhotoEnhancer target, final String tempPath) {
            Intent intent = new Intent();

            intent.setClass(target, ColorMaskActivity.class);

            intent.putExtra("FilePath", getTarget().mImageFile.getFilePath());
            intent.putExtra("temp_file_path", tempPath);
            intent.setData(target.mImageFile.getUri());
            target.startActivity(intent);

            target.mTipDialogBuilder = null;
        }
    }

    public static class PhotoMaskEditor extends SaveTempFileEditor {
        @Override
        public IEditor copy() {
            return new PhotoMaskEditor();
        }

        @Override
        protected void onOpenInternal(final PhotoEnhancer target, final String tempPath) {
            if (TipDialog.shouldShowTip(target, "show_photo_shape_tip")) {
                target.mTipDialogBuilder = new TipDialog.Builder(target, target.getFragmentManager(), "show_photo_shape_tip");
                target.mTipDialogBuilder
                        .setCancelable(false)
                        .setImage(R.drawable.pe_landing_page_photomask)
                        .setMessage(R.string.photo_enhancer_effect_photo_mask_tips)
                        .setButton(R.string.va_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                launchPhotoMaskActivity(target, tempPath);

                            }
                        })
                        .setCheckBoxMessage(R.string.cut_paste_tip_dialog_checkbox_label)
                        .show();
            } else {

                launchPhotoMaskActivity(target, tempPath);
            }
        }

        private void launchPhotoMaskActivity(final PhotoEnhancer target, final String tempPath) {
            Intent intent = new Intent();

            intent.setClass(target, PhotoMaskActivity.class);

            intent.putExtra("FilePath", getTarget().mImageFile.getFilePath());
            intent.putExtra("temp_file_path", tempPath);
            intent.setData(target.mImageFile.getUri());
            target.startActivity(intent);

            target.mTipDialogBuilder = null;
        }
    }

    public static class ElementsEditor extends SaveTempFileEditor {
        @Override
        public IEditor copy() {
            return new ElementsEditor();
        }

        @Override
        protected void onOpenInternal(final PhotoEnhancer target, final String tempPath) {
            if (TipDialog.shouldShowTip(target, "show_element_tip")) {
                target.mTipDialogBuilder = new TipDialog.Builder(target, target.getFragmentManager(), "show_element_tip");
                target.mTipDialogBuilder
                        .setCancelable(false)
                        .setImage(R.drawable.pe_landing_page_elements)
                        .setMessage(R.string.pe_elements_tips)
                        .setButton(R.string.va_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                launchElementsActivity(target, tempPath);

                            }
                        })
                        .setCheckBoxMessage(R.string.cut_paste_tip_dialog_checkbox_label)
                        .show();

            } else {

                launchElementsActivity(target, tempPath);
            }
        }

        private void launchElementsActivity(final PhotoEnhancer target, final String tempPath) {
            Intent intent = new Intent();

            intent.setClass(target, ElementsActivity.class);

            intent.putExtra("FilePath", getTarget().mImageFile.getFilePath());
            intent.putExtra("temp_file_path", tempPath);
            intent.setData(target.mImageFile.getUri());
            target.startActivity(intent);

            target.mTipDialogBuilder = null;
        }
    }

    /**
     * Group editors change state directly, with no preview size check.
     */
    public static class RecentlyUsedGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mRecentlyUsedGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new RecentlyUsedGroupEditor();
        }
    }

    public static class PhotoBoothGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mPhotoBoothGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new PhotoBoothGroupEditor();
        }
    }

    public static class BasicEditsGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mBasicEditsGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new BasicEditsGroupEditor();
        }
    }

    public static class ToolGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mToolGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new ToolGroupEditor();
        }
    }
}
