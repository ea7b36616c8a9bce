/*
 * Runs a two-step flow: the user previews filter presets on a scaled image, then the chosen preset
 * is rendered onto the full-size image, saved as a temporary file, and handed to a crop fragment.
 * onCreateInternal obtains the shared ImageCache, registers this activity for effect-controller
 * events, starts loading the preview and the original, and adds a FilterFragment as the first
 * back-stack entry. Picking a gallery item opens that preset's FilterEditor, which renders onto
 * the preview and reports back through onApplyEffectCompleted. Next renders onto the original
 * through SaveApplyEffectCallback, which saves a temporary original. onSaveOriginalFileDone then
 * calls onNext, which stacks a CropImageFragment and swaps the Next button for Done. Back-stack
 * depth decides whether Back returns to the filter step or finishes.
 */
package com.htc.photoenhancer;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.IApplyEffectCallback;
import com.htc.photoenhancer.Effect.IEffectControllerCallback;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.edit.AbsEditor;
import com.htc.photoenhancer.edit.IEditor;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.ImageCache;
import com.htc.photoenhancer.widget.BaseTwoWayGalleryAdapter;
import com.htc.photoenhancer.widget.EnhancerAdapterView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ThemeCropImageActivity extends AbsEffectActivity implements IApplyEffectCallback,
        IEffectControllerCallback, EnhancerAdapterView.OnItemClickListener {

    private HtcFooter mFooter;
    private HtcFooterButton mCancelBtn;
    private HtcFooterButton mNextBtn;
    private HtcFooterButton mDoneBtn;
    private ImageView mImageView;
    private ImageCache mImageCache;
    /**
     * Preset last opened through openEditor. While it is null, Next skips rendering and passes the
     * unmodified image file path straight to the crop step.
     */
    private Preset mSelectedPreset;

    @Override
    protected void onCreateInternal(Bundle savedInstanceState) {
        setContentView(R.layout.specific_enhancer_theme_crop);
        // Applied before the footer is set up so the first layout already matches the current
        // orientation; onConfigurationChanged repeats it on rotation.
        relayoutCategoryContainer(getResources().getConfiguration().orientation);
        initFooter();
        mImageView = (ImageView) findViewById(R.id.src_image);
        // A tap on the image asks whatever fragment occupies the category container to toggle the
        // system UI; nothing happens while that container is empty.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbsEffectFragment f = (AbsEffectFragment) getFragmentManager()
                        .findFragmentById(R.id.category_container);
                if (f != null) {
                    f.toggleSystemUi();
                }
            }
        });

        mImageCache = ImageCache.getInstance(this, getFragmentManager(), getIntent());
        // Makes this activity the receiver of controller events such as onLoadPreviewDone and
        // onSaveOriginalFileDone; onDestroy unregisters it.
        mImageCache.registerEffectCallback(this);
        getFragmentManager().addOnBackStackChangedListener(
                mOnBackStackChangedListener);

        // Only on a fresh start: the preview and original are loaded and the filter fragment
        // becomes back-stack entry 1, which onBackPressed and the back-stack listener count on.
        // After recreation the fragment is restored by the framework, and only the cached preview
        // bitmap has to be shown again.
        if (savedInstanceState == null) {
            EffectController controller = mImageCache.getEffectController();
            controller.loadPreview(mImageCache.getImageFile());
            controller.loadOriginalFile(mImageCache.getImageFile());
            getFragmentManager().beginTransaction()
                    .add(R.id.category_container, new FilterFragment(), "fragment")
                    .addToBackStack(null).commit();
            DialogUtils.showProgressDialog(getFragmentManager(), false);
        } else {
            mImageView.setImageBitmap(mImageCache.getImageBufferController()
                    .getPreviewBitmap());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mImageCache stays null if onDestroy runs before onCreateInternal reached the cache
        // lookup.
        if (mImageCache != null) {
            mImageCache.unregisterEffectCallback();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // More than one entry means the crop fragment sits above the filter fragment. Popping it
        // returns to the filter step, so the hidden container is shown again and Done is swapped
        // back for Next. With one entry or none, the activity finishes.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStackImmediate();
            findViewById(R.id.category_container).setVisibility(View.VISIBLE);
            mDoneBtn.setVisibility(View.GONE);
            mNextBtn.setVisibility(View.VISIBLE);
        } else {
            this.finish();
        }
    }

    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // Once the stack is back to the filter fragment alone, it reinstalls its own action
            // bar setup.
            if (getFragmentManager().getBackStackEntryCount() == 1) {
                AbsEffectFragment f = (AbsEffectFragment) getFragmentManager()
                        .findFragmentById(R.id.category_container);
                if (f != null) {
                    f.setupActionBar(getActionBar(), getActionBarContainer());
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        relayoutCategoryContainer(newConfig.orientation);
    }

    /**
     * Switches the container between sitting beside the footer (landscape) and above it
     * (portrait). Each branch removes the other orientation's anchor so rules don't pile up across
     * rotations, and passing 0 turns ALIGN_PARENT_BOTTOM off in portrait.
     */
    private void relayoutCategoryContainer(int orientation) {
        View v = findViewById(R.id.category_container);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v
                .getLayoutParams();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.footer);
            lp.removeRule(RelativeLayout.ABOVE);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ABOVE, R.id.footer);
            lp.removeRule(RelativeLayout.LEFT_OF);
        }
    }

    /**
     * Footer
     */
    private void initFooter() {
        mFooter = (HtcFooter) findViewById(R.id.footer);
        mFooter.ReverseLandScapeSequence(true);
        mFooter.setBackgroundStyleMode(8);
        mCancelBtn = (HtcFooterButton) findViewById(R.id.cancel);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        mNextBtn = (HtcFooterButton) findViewById(R.id.next);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no preset picked, or a preset whose id is 1022, the image file is passed on
                // as is. Any other preset is rendered at the original render type while a progress
                // dialog shows, and SaveApplyEffectCallback takes over from there.
                if (mSelectedPreset == null || mSelectedPreset.getId() == 1022L) {
                    onNext(mImageCache.getImageFile().getFilePath());
                } else {
                    DialogUtils.showProgressDialog(getFragmentManager(), false);
                    EffectController controller = mImageCache.getEffectController();
                    controller.applyEffect(ThemeCropImageActivity.this,
                            mSelectedPreset, EffectController.getOriginalRenderType(),
                            new SaveApplyEffectCallback(ThemeCropImageActivity.this),
                            PEConst.RenderOptions.NORMAL, 0L);
                }
            }
        });
        mDoneBtn = (HtcFooterButton) findViewById(R.id.done);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id) {
        // Each gallery item's tag carries its view holder; items without a holder or preset are
        // ignored.
        BaseTwoWayGalleryAdapter.BaseViewHolder holder = (BaseTwoWayGalleryAdapter.BaseViewHolder) view.getTag();
        if (holder != null && holder.preset != null) {
            openEditor(holder.preset);
        }
    }

    /**
     * Editor
     */
    private void openEditor(Preset preset) {
        // mSelectedPreset changes only when the preset has an editor. That editor must be a
        // FilterEditor, or the cast throws ClassCastException.
        if (preset != null) {
            IEditor editor = preset.getEditor();
            if (editor != null) {
                mSelectedPreset = preset;
                ((FilterEditor) editor).setTarget(this);
                editor.open();
            }
        }
    }

    /**
     * Editor attached to a preset. It holds the activity through a WeakReference so the preset
     * does not keep a destroyed activity alive. setTarget must run before open, because mTarget
     * starts out null.
     */
    public static class FilterEditor extends AbsEditor {
        private WeakReference<ThemeCropImageActivity> mTarget;

        public void setTarget(ThemeCropImageActivity target) {
            mTarget = new WeakReference<ThemeCropImageActivity>(target);
        }

        /**
         * The copy has no target, so whoever opens it must call setTarget first.
         */
        @Override
        public IEditor copy() {
            return new FilterEditor();
        }

        @Override
        public void open() {
            ThemeCropImageActivity target = mTarget.get();
            if (target != null) {
                // Both the preview and the original must be at least 64 by 64 pixels; otherwise
                // only a toast is shown, raised above the bottom by a dimension resource.
                if (!target.canApplyEffect(64, 64)) {
                    Toast toast = Toast.makeText(target, R.string.warning_image_too_small,
                            Toast.LENGTH_SHORT);
                    int marginBottom = target.getResources().getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, marginBottom);
                    toast.show();
                } else {
                    Preset preset = getPreset();
                    int effectId = (int) preset.getId();
                    // Preset id 3001 renders nothing. Every other id is rendered at the preview
                    // render type with this activity as the callback, so the result arrives in
                    // onApplyEffectCompleted below.
                    switch (effectId) {
                        case 3001:
                            break;
                        default:
                            EffectController controller = target.mImageCache
                                    .getEffectController();
                            if (controller != null) {
                                controller.applyEffect(
                                        target,
                                        preset,
                                        EffectController.getPreviewRenderType(),
                                        target,
                                        PEConst.RenderOptions.REMOVE_PREVIEW, 0L);
                            }
                            break;
                    }
                }
            }
        }
    }

    private void onCancel() {
        onBackPressed();
    }

    /**
     * Reuses the launching intent's extras bundle and adds "tempFilePath", so the crop fragment
     * receives both. The filter container is made INVISIBLE rather than GONE, so it keeps its
     * layout space. The crop fragment becomes back-stack entry 2, which onBackPressed later pops.
     */
    private void onNext(String filePath){
        CropImageFragment f = new CropImageFragment();
        Bundle arguements = getIntent().getExtras();
        arguements.putString("tempFilePath", filePath);
        f.setArguments(arguements);
        findViewById(R.id.category_container).setVisibility(View.INVISIBLE);
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_container, f, "fragment").addToBackStack(null)
                .commit();
        mDoneBtn.setVisibility(View.VISIBLE);
        mNextBtn.setVisibility(View.GONE);
    }

    /**
     * IEffectControllerCallback
     */
    @Override
    public void onGenerateFrameThumbnailsDone() {
    }

    @Override
    public void onGenerateToolThumbnailsDone() {
    }

    @Override
    public void onGenerateCropThumbnailsDone() {
    }

    @Override
    public void onLoadPreviewDone(final boolean success, final Runnable postRunnable) {
        // runOnUiThread runs the block at once on the UI thread and posts it from any other
        // thread. A failed load shows the too-small warning and finishes. On success the preview
        // is shown, thumbnails are refreshed, and postRunnable runs last. The cast assumes the
        // filter fragment still occupies the category container.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!success) {
                    Toast.makeText(ThemeCropImageActivity.this, getString(R.string.warning_image_too_small), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                if (mImageView != null) {
                    mImageView.setImageBitmap(mImageCache.getImageBufferController()
                            .getPreviewBitmap());
                }
                FilterFragment f = (FilterFragment) getFragmentManager()
                        .findFragmentById(R.id.category_container);
                f.applyEffectToThumbnails();
                f.getView().setVisibility(View.VISIBLE);
                f.onNotifyDataSetChanged();
                if (postRunnable != null) {
                    postRunnable.run();
                }
            }
        });
    }

    @Override
    public void onStorePreviewRenderResultDone() {
    }

    @Override
    public void onRunRunnableDone(Runnable postRunnable) {
    }

    @Override
    public void onSaveOriginalFileDone(final boolean success, final String savedFilePath) {
        // Dismisses the progress dialog shown by the Next button. Only a successful save moves on
        // to the crop step with the saved path; on failure the user stays on the filter step.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.dismissProgressDialog(getFragmentManager());
                if (!success) {
                    return;
                }
                onNext(savedFilePath);
            }
        });
    }

    @Override
    public void onGetNoEffectPreviewDone(Bitmap bitmap) {
    }

    @Override
    public void onSaveTempPreviewSizeImageDone(boolean success, String savedFilePath) {
    }

    /**
     * One-shot callback for the full-size render started by Next, holding the activity weakly. On
     * success it posts itself to the UI thread so run() saves the temporary original; on failure
     * it only dismisses the progress dialog.
     */
    private static class SaveApplyEffectCallback implements IApplyEffectCallback, Runnable {
        protected WeakReference<ThemeCropImageActivity> mTarget;

        public SaveApplyEffectCallback(ThemeCropImageActivity target) {
            mTarget = new WeakReference<ThemeCropImageActivity>(target);
        }

        @Override
        public void onApplyEffectCompleted(FutureTask<Preset.IPresetResult> result) {
            final ThemeCropImageActivity target = mTarget.get();
            if (target != null) {
                if (!isApplied(result)) {
                    target.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!target.isFinishing()) {
                                DialogUtils.dismissProgressDialog(target.getFragmentManager());
                            }
                        }
                    });
                    return;
                }
                target.runOnUiThread(this);
            }
        }

        private static boolean isApplied(FutureTask<Preset.IPresetResult> result) {
            // Null or cancelled counts as not applied. Otherwise the render counts as applied
            // whenever get() returns without throwing, whatever value it returns. Interruption or
            // an execution failure is logged and counts as not applied.
            if (result == null || result.isCancelled()) {
                return false;
            }
            try {
                // An original-size render always yields a null result; only a failure throws.
                result.get();
                return true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void run() {
            ThemeCropImageActivity target = mTarget.get();
            // Skipped if the activity is gone or finishing, so no save starts for a screen that is
            // closing.
            if (target != null && !target.isFinishing()) {
                target.mImageCache.getEffectController().saveTempOriginalFile(target,
                        target.getImageCache().getImageFile());
            }
        }
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * All four dimensions must reach their minimum. For example, a 640x480 preview with a
     * 4000x3000 original passes 64x64, but a 60-pixel-wide original fails even though its preview
     * passes.
     */
    private boolean canApplyEffect(int minWidth, int minHeight) {
        ImageBufferController controller = mImageCache.getImageBufferController();
        boolean canApplyEffectPreview = controller.getPreviewImageWidth() >= minWidth
                && controller.getPreviewImageHeight() >= minHeight;
        boolean canApplyEffectOriginal = controller.getOriginalImageWidth() >= minWidth
                && controller.getOriginalImageHeight() >= minHeight;
        return canApplyEffectPreview && canApplyEffectOriginal;
    }

    /**
     * Handles preview renders started by FilterEditor.open. A finishing activity, a missing or
     * cancelled task, a failed get() and a null result all end here without change. The bitmap is
     * added to the buffer controller's bitmap cache on the calling thread, and only the view
     * update is moved to the UI thread.
     */
    @Override
    public void onApplyEffectCompleted(FutureTask<Preset.IPresetResult> result) {
        if (isFinishing() || result == null || result.isCancelled()) {
            return;
        }

        Preset.IPresetResult presetResult = null;
        try {
            presetResult = result.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        if (presetResult == null) {
            return;
        }

        final Bitmap resultBitmap = presetResult.getBitmap();
        if (resultBitmap != null) {
            ImageBufferController controller = mImageCache
                    .getImageBufferController();
            controller.getBitmapCache().cache(resultBitmap);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageView.setImageDrawable(new ScaleFastBitmapDrawble(
                            getResources(), resultBitmap));
                }
            });
        }
    }

}
