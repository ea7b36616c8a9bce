package com.htc.photoenhancer;

import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.TwoWayGallery;

/*
 * State classes that switch the gallery tabs, the action bar and the tool box
 * for each editing group and for the filter and recently used views.
 */
public class PhotoEnhancer extends BaseActivity {

    /**
     * Starts dirty, so the first time a state enters it regenerates its thumbnails.
     */
    private static class ThumbnailStatus {

        private boolean mDirty = true;

        public void setDirty(boolean dirty) {
            mDirty = dirty;
        }

        public boolean isDirty() {
            return mDirty;
        }
    }

    private interface IMenuHelper {
        public void show(Menu menu);
    }

    private class ToolGroupSelectedState extends State {

        private ThumbnailStatus mThumbnailStatus;

        private ToolGroupSelectedState() {
            super();
            // Holds the status object obtained here for the life of the state; setDirty and
            // isDirty read and write that object only.
            mThumbnailStatus = mThumbnailStatusList.get();
        }

        public void setDirty(boolean dirty) {
            mThumbnailStatus.setDirty(dirty);
        }

        public boolean isDirty() {
            return mThumbnailStatus.isDirty();
        }

        @Override
        public void enter() {
            this.enter(false);
        }

        public void enter(boolean showIndicatorWithAnim) {
            super.enter();
            // The flag is cleared before the thumbnails are regenerated, so each later enter skips
            // the work until something marks the status dirty again.
            if (isDirty()) {
                setDirty(false);
                mEffectController.generateToolThumbnails();
            }

            // Views left by the previous state are cleared first so action bar items do not pile
            // up across state changes.
            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);
            setTitle(R.string.main_footer_btn_name_transform);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            mTwoWayGalleryTools.setVisibility(View.VISIBLE);
            // The adapter is attached only on the first enter; later entries reuse it.
            if (mTwoWayGalleryTools.getAdapter() == null) {
                mTwoWayGalleryTools.setAdapter(mToolsAdapter);
            }

            mToolBox.hide();
            dismissDuoQuickTips();
        }

        @Override
        public void exit() {
            // Undoes what enter turned on; it expects enter to have run first.
            mActionContainer.setBackUpEnabled(false);
            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryTools.setVisibility(View.INVISIBLE);
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    private class BasicEditsGroupSelectedState extends State {

        private BasicEditsGroupSelectedState() {
            super();
        }

        /**
         * Root states enable the sliding menu and show the drawer and save items; the other group
         * states show a back-up button instead.
         */
        @Override
        public boolean isRoot() {
            return true;
        }

        @Override
        public void enter() {
            super.enter();

            PhotoEnhancer.this.mSlidingMenu.setSlidingEnabled(true);
            mActionContainer.removeAllViews();
            mActionContainer.addEndView(mActionItemSave);
            mActionContainer.addStartView(mDrawerButton);
            setTitle(R.string.photo_enhancer_title_basic_edits);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            // The gallery is created and added to mGalleries only on the first enter; after that
            // it is only made visible again, so it is never added twice.
            if (mTwoWayGalleryBasicEdits == null) {
                mTwoWayGalleryBasicEdits = createTwoWayGallery();
                mTwoWayGalleryBasicEdits.setAdapter(
                                    new BasicTwoWayGalleryAdapter(PhotoEnhancer.this, 6L));
                mGalleries.addView(mTwoWayGalleryBasicEdits);
            } else {
                mTwoWayGalleryBasicEdits.setVisibility(View.VISIBLE);
            }

            mToolBox.show();
            // mDualLenStatus starts at -1, so the quick tips stay hidden until that field is set
            // to 0.
            if (mDualLenStatus == 0) {
                showDuoQuickTips();
            }

        }

        @Override
        public void exit() {
            // exit relies on enter having created the gallery; calling it first would dereference
            // a null field.
            PhotoEnhancer.this.mSlidingMenu.setSlidingEnabled(false);

            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryBasicEdits.setVisibility(View.INVISIBLE);
            mToolBox.close();
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    private class PhotoBoothGroupSelectedState extends State {

        private ThumbnailStatus mThumbnailStatus;

        private PhotoBoothGroupSelectedState() {
            super();
            mThumbnailStatus = mThumbnailStatusList.get();
        }

        @Override
        public boolean isRoot() {
            return true;
        }

        @Override
        public void enter() {
            super.enter();
            // The dirty flag is cleared before regenerating, as in the tool state.
            if (mThumbnailStatus.isDirty()) {
                mThumbnailStatus.setDirty(false);
                mEffectController.generateToolThumbnails();
            }

            PhotoEnhancer.this.mSlidingMenu.setSlidingEnabled(true);
            mActionContainer.removeAllViews();
            mActionContainer.addEndView(mActionItemSave);
            mActionContainer.addStartView(mDrawerButton);
            setTitle(R.string.photo_enhancer_title_photo_booth);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            if (mTwoWayGalleryPhotoBooth == null) {
                mTwoWayGalleryPhotoBooth = createTwoWayGallery();
                mTwoWayGalleryPhotoBooth.setAdapter(
                                   new BasicTwoWayGalleryAdapter(PhotoEnhancer.this, 7L));
                mGalleries.addView(mTwoWayGalleryPhotoBooth);
            } else {
                mTwoWayGalleryPhotoBooth.setVisibility(View.VISIBLE);
            }

            mToolBox.show();
            if (mDualLenStatus == 0) {
                showDuoQuickTips();
            }
        }

        @Override
        public void exit() {
            PhotoEnhancer.this.mSlidingMenu.setSlidingEnabled(false);

            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryPhotoBooth.setVisibility(View.INVISIBLE);
            mToolBox.close();
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    private class FilterGroupSelectedState extends State {

        private ThumbnailStatus mThumbnailStatus;

        private FilterGroupSelectedState() {
            super();
            mThumbnailStatus = mThumbnailStatusList.get();
        }

        public void setDirty(boolean dirty) {
            mThumbnailStatus.setDirty(dirty);
        }

        public boolean isDirty() {
            return mThumbnailStatus.isDirty();
        }

        @Override
        public void enter() {
            this.enter(false);
        }

        public void enter(boolean showIndicatorWithAnim) {
            super.enter();
            if (isDirty()) {
                setDirty(false);
                applyEffectToThumbnails();
            }

            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);
            setTitle(R.string.actionbar_title_name_filters);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            // Here items are not focusable and long clicks are accepted. FilterSelectedState
            // reverses both settings, so each state sets them again on enter.
            mTwoWayGalleryFilters.setItemFocusable(false);
            mTwoWayGalleryFilters.setAcceptLongClick(true);
            mTwoWayGalleryFilters.setVisibility(View.VISIBLE);
            if (mTwoWayGalleryFilters.getAdapter() == null) {
                mTwoWayGalleryFilters.setAdapter(mFiltersAdapter);
            }
            // Asks for a new layout after the item flags above have changed.
            mTwoWayGalleryFilters.requestLayout();
            mToolBox.hide();
            dismissDuoQuickTips();
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryFilters.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onCustomFilterSelected(Preset preset) {
            // This state is exited first so its gallery and back-up button are turned off before
            // the custom filter state sets up its own.
            this.exit();
            mCustomFilterSelectedState.enter(preset);
        }

        @Override
        public void onDragStart(boolean isDefaultPreset, boolean isNewCustomFilter) {
            // Does not exit this state, so the filter gallery stays up while the drag is handled.
            mFilterDragStartState.enter(isDefaultPreset, isNewCustomFilter);
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    private class FilterSelectedState extends State {

        private Preset mPreset;

        private ActionBarItemView mDoneButton;

        /**
         * A new preset disables Done until onPreviewRendered reports a result for it.
         */
        public void setPreset(Preset preset) {
            mPreset = preset;
            if (mDoneButton != null) {
                mDoneButton.setEnabled(false);
            }
        }

        private FilterSelectedState() {
            super();
        }

        @Override
        public void enter() {
            super.enter();
            // Usage is logged only when a recorder exists.
            if (null != mBIRecorder) {
                mBIRecorder.add("filters");
                mBIRecorder.writeLog(PhotoEnhancer.this);
            }
            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);
            mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);
            setTitle(R.string.actionbar_title_name_filters);
            mActionContainer.addCenterView(mActionTitleView);
            // A fresh Done button is built on every enter; exit drops the reference.
            mDoneButton = createDoneButton();
            mActionContainer.addEndView(mDoneButton);

            setGalleryDividerVisibliity(View.VISIBLE);
            mTwoWayGalleryFilters.setVisibility(View.VISIBLE);
            mTwoWayGalleryFilters.setItemFocusable(true);
            // Long clicks are turned off while a filter is selected; exit turns them back on.
            mTwoWayGalleryFilters.setAcceptLongClick(false);
            mTwoWayGalleryFilters.setItemClickFlag(true);
            mTwoWayGalleryFilters.requestLayout();
            mToolBox.hide();
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView view = new ActionBarItemView(PhotoEnhancer.this);
            view.setIcon(R.drawable.icon_btn_next_dark);
            // Starts disabled until a preview render succeeds.
            view.setEnabled(false);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onDone();
                }
            });

            return view;
        }

        @Override
        public void onPreviewRendered(boolean result) {
            // After exit the button reference is null, so a render result that arrives late
            // changes nothing.
            if (null != mDoneButton) {
                mDoneButton.setEnabled(result);
            }
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryFilters.setAcceptLongClick(true);
            mTwoWayGalleryFilters.setVisibility(View.INVISIBLE);
            // Clearing the reference also makes setPreset and onPreviewRendered skip the button.
            mDoneButton = null;
        }

        @Override
        public void onCustomFilterSelected(Preset preset) {
            this.exit();
            mCustomFilterSelectedState.enter(preset);
        }

        @Override
        public void onDone() {
            // Runs in this order: exit, then adopt the edited preview and show it, then keep the
            // render result, then apply the frame and preset to the full image.
            exit();
            mImageBufferController.setPreviewBitmap(mBeingEditedPreviewBitmap);
            mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());

            mEffectController.storePreviewRenderResult();
            applyFrameAndPresetEffectToOriginalImage(mPreset);

            // Goes back two levels, past the state this one was entered from.
            changeState(getBack().getBack());
        }

        @Override
        public void onCancel() {
            exit();
            // Puts back the preview held by mImageBufferController, dropping the edited one, then
            // goes back one level.
            mImageView.setImageDrawable(new ScaleFastBitmapDrawble(getResources(), mImageBufferController
                    .getPreviewBitmap()));
            changeState(getBack());
        }

        @Override
        public boolean onBackKeyPressed() {
            // Records the editor timestamp before cancelling. Returning true marks the key as
            // handled.
            tickEditorTimestamp();
            this.onCancel();
            return true;
        }
    }

    private class FrameGroupSelectedState extends State {

        private ThumbnailStatus mThumbnailStatus;

        private FrameGroupSelectedState() {
            super();
            mThumbnailStatus = mThumbnailStatusList.get();
        }

        public void setDirty(boolean dirty) {
            mThumbnailStatus.setDirty(dirty);
        }

        public boolean isDirty() {
            return mThumbnailStatus.isDirty();
        }

        @Override
        public void enter() {
            this.enter(false);
        }

        public void enter(boolean showIndicatorWithAnim) {
            super.enter();
            // The dirty flag is cleared before the frame thumbnails are regenerated.
            if (isDirty()) {
                setDirty(false);
                mEffectController.generateFrameThumbnails();
            }

            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);
            setTitle(R.string.actionbar_title_name_frames);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            mTwoWayGalleryFrames.setItemFocusable(false);
            mTwoWayGalleryFrames.setVisibility(View.VISIBLE);
            if (mTwoWayGalleryFrames.getAdapter() == null) {
                mTwoWayGalleryFrames.setAdapter(mFrameAdapter);
            }
            mTwoWayGalleryFrames.requestLayout();
            mToolBox.hide();
            dismissDuoQuickTips();
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryFrames.setVisibility(View.INVISIBLE);
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    private class RecentlyUsedGroupSelectedState extends State {

        private ThumbnailStatus mThumbnailStatus;

        private RecentlyUsedGroupSelectedState() {
            super();
            mThumbnailStatus = mThumbnailStatusList.get();
        }

        @Override
        public boolean isRoot() {
            return true;
        }

        @Override
        public void enter() {
            super.enter();

            // On the first enter the group is loaded before hasToolPreset reads it from
            // mPresetStore.
            if (mTwoWayGalleryRecentlyUsed == null) {
                loadRecentlyUsedGroup();
            }

            // Tool thumbnails are regenerated only when the group holds a tool preset. Otherwise
            // the status stays dirty and the check is made again on the next enter.
            if (hasToolPreset() && mThumbnailStatus.isDirty()) {
                mThumbnailStatus.setDirty(false);
                mEffectController.generateToolThumbnails();
            }

            PhotoEnhancer.this.mSlidingMenu.setSlidingEnabled(true);
            mActionContainer.removeAllViews();
            mActionContainer.addEndView(mActionItemSave);
            mActionContainer.addStartView(mDrawerButton);
            setTitle(R.string.photo_enhancer_title_recently_used);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            // Created on the first enter only; after that it is only made visible again.
            if (mTwoWayGalleryRecentlyUsed == null) {
                mTwoWayGalleryRecentlyUsed = createTwoWayGallery();
                mTwoWayGalleryRecentlyUsed.setAdapter(
                                new BasicTwoWayGalleryAdapter(PhotoEnhancer.this, 9L));
                mGalleries.addView(mTwoWayGalleryRecentlyUsed);
            } else {
                mTwoWayGalleryRecentlyUsed.setVisibility(View.VISIBLE);
            }

            mToolBox.show();
            if (mDualLenStatus == 0) {
                showDuoQuickTips();
            }
        }

        @Override
        public void exit() {
            PhotoEnhancer.this.mSlidingMenu.setSlidingEnabled(false);

            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryRecentlyUsed.setVisibility(View.INVISIBLE);
            mToolBox.close();
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }

        /**
         * Returns true at the first match: either a PresetStore.ToolPreset or a preset with id
         * 5003. An empty group returns false.
         */
        private boolean hasToolPreset() {
            // Uses the same id, 9, as the gallery adapter built in enter. The cast assumes the
            // store returns a PresetGroup for that id.
            PresetGroup recentlyUsed = (PresetGroup) mPresetStore
                    .getPresetById(9L);
            for (int i = 0; i < recentlyUsed.getCount(); i++) {
                Preset preset = recentlyUsed.getPresetByPosition(i);
                if (preset instanceof PresetStore.ToolPreset
                        || preset.getId() == 5003L) {
                    return true;
                }
            }
            return false;
        }
    }

    private ImageView mImageView = null;

    private TwoWayGallery mTwoWayGalleryFilters = null;

    private TwoWayGallery mTwoWayGalleryFrames = null;

    private TwoWayGallery mTwoWayGalleryTools = null;

    private TwoWayGallery mTwoWayGalleryBasicEdits = null;

    private TwoWayGallery mTwoWayGalleryPhotoBooth = null;

    private TwoWayGallery mTwoWayGalleryRecentlyUsed = null;

    private RelativeLayout mGalleries = null;

    private EffectController mEffectController = null;

    private FiltersAdapter mFiltersAdapter = null;

    private FrameAdapter mFrameAdapter = null;

    private BasicTwoWayGalleryAdapter mToolsAdapter = null;

    private ActionBarContainer mActionContainer = null;

    private ActionBarItemView mDrawerButton = null;

    private ActionBarText mActionTitleView = null;

    private ActionBarItemView mActionItemSave = null;

    private Bitmap mBeingEditedPreviewBitmap;

    private ImageBufferController mImageBufferController;

    private PresetStore mPresetStore = new PresetStore();

    private ThumbnailStatusList mThumbnailStatusList = new ThumbnailStatusList();

    private CustomFilterSelectedState mCustomFilterSelectedState = new CustomFilterSelectedState();

    private FilterDragStartState mFilterDragStartState = new FilterDragStartState();

    private IMenuHelper mNormalMenuHelper = new NormalMenuHelper();

    /**
     * Quick tips are shown only when this is 0; it starts at -1.
     */
    private int mDualLenStatus = -1;

    /**
     * Sends the action bar back-up button through the same path as the system back key.
     */
    View.OnClickListener actionBarBackUpListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PhotoEnhancer.this.onBackPressed();
        }
    };

    private BIRecorder mBIRecorder;

    private SlidingMenu mSlidingMenu;

    private ToolBox mToolBox;

}
