package com.htc.photoenhancer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcCompoundButton;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.IApplyEffectCallback;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.edit.AbsEditor;
import com.htc.photoenhancer.edit.IEditor;
import com.htc.photoenhancer.filters.CustomFilterFragment;
import com.htc.photoenhancer.fractal.DoubleExposureActivity;
import com.htc.photoenhancer.fractal.PrismaticActivity;
import com.htc.photoenhancer.gif.GifTrimVideoActivity;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.recentlyused.RecentlyUsed;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.widget.BaseImageTextAdapter;
import com.htc.photoenhancer.widget.TipDialog;
import com.htc.photoenhancer.widget.TwoWayGallery;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class PhotoEnhancer extends BaseActivity{
    private static final String TAG = PhotoEnhancer.class.getName();

    private ImageView mImageView = null;
    private TwoWayGallery mTwoWayGalleryFilters = null;
    private TwoWayGallery mTwoWayGalleryRecentlyUsed = null;
    private ImageBufferController mImageBufferController;
    private EffectController mEffectController = null;
    private HtcProgressDialog dialog = null;
    private CustomFilterAdapter mCustomFilterAdapter = null;
    private boolean bUseMakeup = false;
    private boolean mShowCutPasteDialog = true;
    private HtcAlertDialog mCutPasteDialog = null;

    private PresetStore mPresetStore = new PresetStore();

    private RecentlyUsed mRecentlyUsed;

    private ImageFile mImageFile = null;

    private Bitmap mBeingEditedPreviewBitmap;
    private HtcProgressDialog myProgressDialog;

    private TouchUpGroupSelectedState mTouchUpGroupSelectedState = new TouchUpGroupSelectedState();

    private State mCurrentState = null;

    private boolean mUnSaved = false;
    private TipDialog.Builder mTipDialogBuilder = null;
    private SaveTempFileEditor mTempEditor = null;

    /**
     * Starts at -1. Editors that check it launch only when it is exactly 0, and pass any other
     * value to show3DEffectErrorMsg.
     */
    private int mDualLenStatus = -1;

    /**
     * Editors hold the activity only weakly, so a kept editor does not hold a finished activity in
     * memory.
     */
    private abstract static class AbsPhotoEnhancerEditor extends AbsEditor {
        private WeakReference<PhotoEnhancer> mWeakTarget;

        public void setTarget(PhotoEnhancer photoEnhancer) {
            mWeakTarget = new WeakReference<>(photoEnhancer);
        }

        public PhotoEnhancer getTarget() {
            return mWeakTarget.get();
        }

        /**
         * Opening is a silent no-op if setTarget was never called or the activity has been
         * collected. The local target keeps the activity reachable, so the getTarget() calls below
         * return that same activity.
         */
        @Override
        public void open() {
            if (mWeakTarget == null) {
                return;
            }
            PhotoEnhancer target = mWeakTarget.get();
            if (target == null) {
                return;
            }
            onOpen(target);

            // The preset is recorded as recently used after onOpen, even if onOpen only showed the
            // too-small warning.
            if (getPreset().canAddToRecentlyUsed()) {
                getTarget().mRecentlyUsed.setUsedPreset(getPreset().getId());
                if (getTarget().mTwoWayGalleryRecentlyUsed != null)
                {
                    // The group is reloaded before notifyDataSetChanged, so the adapter rebinds
                    // against the updated list.
                    getTarget().loadRecentlyUsedGroup();
                    ((BaseAdapter)getTarget().mTwoWayGalleryRecentlyUsed.getAdapter()).notifyDataSetChanged();
                }
            }
        }

        protected abstract void onOpen(PhotoEnhancer target);
    }

    public static class LiveRetouchEditor extends AbsPhotoEnhancerEditor {
        public LiveRetouchEditor() {
            super();
        }

        @Override
        public void onOpen(PhotoEnhancer target) {
            Log.d(TAG, "RETOUCH: width = " + target.mImageBufferController.getPreviewImageWidth() + " height = " + target.mImageBufferController.getPreviewImageHeight());
            // Images below 80 by 80 in the preview get a toast placed above the bottom margin
            // instead of the touch-up launch.
            if (!target.canApplyEffect(80, 80)) {
                Toast toast = Toast.makeText(target, R.string.warning_image_too_small, 250);
                int bottomMargin = target.getResources().getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, bottomMargin);
                toast.show();
            }
            else {
                Preset preset = getPreset();
                target.launchCameraTouchup(preset.getId());
            }

        }

        @Override
        public IEditor copy() {
            return new LiveRetouchEditor();
        }
    }

    public static class TouchUpGroupEditor extends AbsPhotoEnhancerEditor {
        public TouchUpGroupEditor() {
            super();
        }

        @Override
        public void onOpen(PhotoEnhancer target) {
            Log.d(TAG, "RETOUCH: width = " + target.mImageBufferController.getPreviewImageWidth() + " height = " + target.mImageBufferController.getPreviewImageHeight());
            // Same 80 by 80 minimum as the live retouch editor. The makeup flag is set before the
            // state change, so it is already true when the touch-up state is entered.
            if (!target.canApplyEffect(80, 80)) {
                Toast toast = Toast.makeText(target, R.string.warning_image_too_small, 250);
                int bottomMargin = target.getResources().getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, bottomMargin);
                toast.show();
            }
            else {
                target.bUseMakeup = true;
                target.mCurrentState.changeState(target.mTouchUpGroupSelectedState);
            }

        }

        @Override
        public IEditor copy() {
            return new TouchUpGroupEditor();
        }
    }

    public static class FaceFusionEditor extends SaveTempFileEditor {
        private boolean mShowFaceFusionDialog = true;
        private String mTempFilePath = null;

        private DialogInterface.OnClickListener mFaceFusionDialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                PhotoEnhancer photoEnhancer = getTarget();
                if (photoEnhancer != null) {
                    SharedPreferences sp = photoEnhancer.getSharedPreferences("PhotoEnhancer", 0);
                    SharedPreferences.Editor editor = sp.edit();
                    // The choice is saved only when OK is pressed. The dialog cannot be cancelled,
                    // so OK is its only way out.
                    editor.putBoolean("show_face_fusion_dialog", mShowFaceFusionDialog);
                    editor.apply();

                    photoEnhancer.launchFaceFusionActivity(mTempFilePath);
                }

            }
        };

        private HtcCompoundButton.OnCheckedChangeListener mFaceFusionCheckBoxListener = new HtcCompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(HtcCompoundButton buttonView, boolean isChecked) {
                // The box is a do-not-show-again option, so a checked box stores false.
                mShowFaceFusionDialog = !isChecked;
            }
        };

        public FaceFusionEditor() {
            super();
        }

        @Override
        public void setTarget(PhotoEnhancer photoEnhancer) {
            super.setTarget(photoEnhancer);
            // The preference is read again on each setTarget. It defaults to true, so the dialog
            // shows until the user opts out.
            mShowFaceFusionDialog = photoEnhancer.getSharedPreferences("PhotoEnhancer", Context.MODE_PRIVATE).getBoolean("show_face_fusion_dialog", true);
        }

        @Override
        public IEditor copy() {
            return new FaceFusionEditor();
        }

        @Override
        protected void onOpenInternal(PhotoEnhancer photoEnhancer, String tempPath) {
            // The path is kept in a field because the dialog's click listener launches later and
            // needs it; it may be null.
            mTempFilePath = tempPath;
            if (mShowFaceFusionDialog) {
                HtcAlertDialog.Builder dialogBuiler = new HtcAlertDialog.Builder(photoEnhancer);
                dialogBuiler.setTitle(R.string.photo_enhancer_effect_face_fusion)
                .setMessage(R.string.photo_enhancer_face_fusion_tip_dialog_content)
                .setCheckBox(photoEnhancer.getString(R.string.cut_paste_tip_dialog_checkbox_label), false, mFaceFusionCheckBoxListener, true)
                .setCancelable(false)
                .setPositiveButton(R.string.va_ok, mFaceFusionDialogClickListener);
                HtcAlertDialog dialog = dialogBuiler.create();
                PEUtils.setFullScreenFlag(dialog);
                dialog.show();
            } else {
                photoEnhancer.launchFaceFusionActivity(tempPath);
            }
        }
    }

    /**
     * Joint Capture
     */
    public static class JointCaptureEditor extends AbsPhotoEnhancerEditor {
        public JointCaptureEditor() {
            super();
        }

        @Override
        protected void onOpen(PhotoEnhancer target) {
            // Any exception while launching is caught and reported through show3DEffectErrorMsg
            // with 1000, so the activity stays open.
            try {
                target.launchJointCaptureActivity();
            } catch (Exception e) {
                e.printStackTrace();
                target.show3DEffectErrorMsg(1000);
            }
        }

        @Override
        public IEditor copy() {
            return new JointCaptureEditor();
        }
    }

    public static class UfocusEditor extends AbsPhotoEnhancerEditor {
        public UfocusEditor() {
            super();
        }

        @Override
        public void onOpen(PhotoEnhancer photoEnhancer) {
            // Only status 0 launches. The duo quick tip is dismissed on this path alone; any other
            // status goes straight to the error message.
            if(photoEnhancer.mDualLenStatus == 0){
                photoEnhancer.launchRefocusActivity();
                photoEnhancer.dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
            }else{
                photoEnhancer.show3DEffectErrorMsg(photoEnhancer.mDualLenStatus);
            }
        }

        @Override
        public IEditor copy() {
            return new UfocusEditor();
        }
    }

    public static class CutPasteEditor extends AbsPhotoEnhancerEditor {
        public CutPasteEditor() {
            super();
        }

        @Override
        public void onOpen(PhotoEnhancer photoEnhancer) {
            if(photoEnhancer.mDualLenStatus == 0){
                if (photoEnhancer.mShowCutPasteDialog == true) {
                    // The dialog is built once and reused. The full-screen flag is set again
                    // before every show.
                    if (photoEnhancer.mCutPasteDialog == null) {
                        photoEnhancer.mCutPasteDialog = photoEnhancer.createCutPasteDialog();
                    }
                    PEUtils.setFullScreenFlag(photoEnhancer.mCutPasteDialog);
                    photoEnhancer.mCutPasteDialog.show();
                } else {
                    photoEnhancer.launchCutPasteActivity();
                    photoEnhancer.dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
                }
            }else{
                photoEnhancer.show3DEffectErrorMsg(photoEnhancer.mDualLenStatus);
            }
        }

        @Override
        public IEditor copy() {
            return new CutPasteEditor();
        }
    }

    public static class StickerEditor extends AbsPhotoEnhancerEditor {
        public StickerEditor() {
            super();
        }

        @Override
        public void onOpen(PhotoEnhancer photoEnhancer) {
            if(photoEnhancer.mDualLenStatus == 0){
                photoEnhancer.launchStickersActivity();
                photoEnhancer.dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
            }else{
                photoEnhancer.show3DEffectErrorMsg(photoEnhancer.mDualLenStatus);
            }
        }

        @Override
        public IEditor copy() {
            return new StickerEditor();
        }
    }

    public static class ForegrounderEditor extends AbsPhotoEnhancerEditor {
        public ForegrounderEditor() {
            super();
        }

        @Override
        public void onOpen(PhotoEnhancer photoEnhancer) {
            if(photoEnhancer.mDualLenStatus == 0){
                photoEnhancer.launchBackGroundFiltersActivity();
                photoEnhancer.dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
            }else{
                photoEnhancer.show3DEffectErrorMsg(photoEnhancer.mDualLenStatus);
            }
        }

        @Override
        public IEditor copy() {
            return new ForegrounderEditor();
        }
    }

    public static class GifCreatorEditor extends AbsPhotoEnhancerEditor {
        public GifCreatorEditor() {
            super();
        }
        @Override
        public void onOpen(PhotoEnhancer target) {
            target.launchGifCreator();
        }

        @Override
        public IEditor copy() {
            return new GifCreatorEditor();
        }
    }


    public static class DimensionPlusEditor extends AbsPhotoEnhancerEditor {
        public DimensionPlusEditor() {
            super();
        }

        @Override
        public void onOpen(PhotoEnhancer photoEnhancer) {
            if(photoEnhancer.mDualLenStatus == 0){
                photoEnhancer.launch3DMacroActivity();
                photoEnhancer.dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
            }else {
                photoEnhancer.show3DEffectErrorMsg(photoEnhancer.mDualLenStatus);
            }
        }

        @Override
        public IEditor copy() {
            return new DimensionPlusEditor();
        }
    }

    public static class PrismaticEditor extends SaveTempFileEditor {
        public PrismaticEditor() {
            super();
        }
        @Override
        protected void onOpenInternal(PhotoEnhancer photoEnhancer, String tempPath) {
            // The tip builder is kept on the activity while the tip is up, and
            // launchPrismaticActivity clears it again.
            if (TipDialog.shouldShowTip(photoEnhancer, "show_prismatic_tip")) {
                photoEnhancer.mTipDialogBuilder = new TipDialog.Builder(photoEnhancer, photoEnhancer.getFragmentManager(), "show_prismatic_tip") ;
                photoEnhancer.mTipDialogBuilder
                        .setCancelable(false)
                        .setImage(R.drawable.pe_landing_page_prismatic)
                        .setMessage(R.string.photo_enhancer_effect_prismatic_tips)
                        .setButton(R.string.va_ok, new View.OnClickListener() {
                            public void onClick(View v) {
                                launchPrismaticActivity(photoEnhancer, tempPath);
                            }
                        })
                        .setCheckBoxMessage(R.string.cut_paste_tip_dialog_checkbox_label).show();
            } else {
                launchPrismaticActivity(photoEnhancer, tempPath);
            }
        }

        private void launchPrismaticActivity(PhotoEnhancer photoEnhancer, String tempPath) {
            Intent intent = new Intent();
            intent.setClass(photoEnhancer, PrismaticActivity.class);
            intent.putExtra("FilePath", getTarget().mImageFile.getFilePath());
            intent.putExtra("temp_file_path", tempPath);
            // The intent carries the source file path and its uri; the temp path is null when
            // there were no unsaved edits.
            intent.setData(photoEnhancer.mImageFile.getUri());
            // Started for a result with request code 8, unlike double exposure, which is started
            // without one.
            photoEnhancer.startActivityForResult(intent, 8);
            photoEnhancer.mTipDialogBuilder = null;
        }

        @Override
        public IEditor copy() {
            return new PrismaticEditor();
        }
    }

    public static class DoubleExposureEditor extends SaveTempFileEditor {
        public DoubleExposureEditor() {
            super();
        }
        @Override
        protected void onOpenInternal(PhotoEnhancer photoEnhancer, String tempPath) {
            if (TipDialog.shouldShowTip(photoEnhancer, "show_double_exposure_tip")) {
                photoEnhancer.mTipDialogBuilder = new TipDialog.Builder(photoEnhancer, photoEnhancer.getFragmentManager(), "show_double_exposure_tip");
                photoEnhancer.mTipDialogBuilder.setCancelable(false)
                .setImage(R.drawable.pe_landing_page_double_exposure)
                .setMessage(R.string.photo_enhancer_effect_double_exposure_tips)
                .setButton(R.string.va_ok, new View.OnClickListener() {
                    public void onClick(View v) {
                        launchDoubleExposureActivity(photoEnhancer, tempPath);
                    }
                })
                .setCheckBoxMessage(R.string.cut_paste_tip_dialog_checkbox_label).show();
            } else {
                launchDoubleExposureActivity(photoEnhancer, tempPath);
            }
        }

        private void launchDoubleExposureActivity(PhotoEnhancer photoEnhancer, String tempPath) {
            Intent intent = new Intent();
            intent.setClass(photoEnhancer, DoubleExposureActivity.class);
            intent.putExtra("FilePath", getTarget().mImageFile.getFilePath());
            intent.putExtra("temp_file_path", tempPath);
            intent.setData(photoEnhancer.mImageFile.getUri());
            // Started with startActivity, so no result comes back to this activity.
            photoEnhancer.startActivity(intent);
            photoEnhancer.mTipDialogBuilder = null;
        }

        @Override
        public IEditor copy() {
            return new DoubleExposureEditor();
        }
    }

    /**
     * Posts effect results for the main preview back to the activity. The weak reference and
     * isFinishing checks drop results that arrive after the activity is gone or closing.
     */
    private static class ApplyEffectCallback implements IApplyEffectCallback, Runnable {

        private FutureTask<Preset.IPresetResult> mResult;
        private WeakReference<PhotoEnhancer> mTarget;
        private Runnable mRunnable;

        public ApplyEffectCallback(PhotoEnhancer target, Runnable r) {
            this.mTarget = new WeakReference<PhotoEnhancer>(target);
            this.mRunnable = r;
        }

        public ApplyEffectCallback(PhotoEnhancer target) {
            this.mTarget = new WeakReference<PhotoEnhancer>(target);
        }

        /**
         * Views are touched only in run(), on the activity's handler. The extra runnable is posted
         * after this one to the same handler, so it runs only after the preview has been applied.
         */
        @Override
        public void onApplyEffectCompleted(FutureTask<Preset.IPresetResult> result) {
            PhotoEnhancer target = this.mTarget.get();
            if (target != null && !target.isFinishing()) {
                this.mResult = result;
                target.handler.post(this);
                if (mRunnable != null) {
                    target.handler.post(mRunnable);
                }
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "handler_success: " + "Preview");
            PhotoEnhancer target = this.mTarget.get();
            if (target == null || target.isFinishing()) {
                return;
            }

            // A cancelled future, an interrupted wait or a failed computation all leave nothing
            // drawn; the exceptions are only logged.
            if (mResult != null && !mResult.isCancelled()) {
                Preset.IPresetResult ret = null;
                try {
                    ret = mResult.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                if (ret == null) {
                    return ;
                }

                // A result whose editor timestamp differs from the activity's current one belongs
                // to an older edit session, so it is dropped rather than drawn over the newer
                // preview.
                if (ret.getEidtorTimestamp() != target.getEdiotrTimestamp()) {
                    Log.d(TAG, "EditorTimestamp not matched");
                    return ;
                }

                Bitmap bitmap = ret.getBitmap();
                if (bitmap != null) {
                    // The result is copied into the reused preview bitmap, so the view draws the
                    // copy while the original goes into the bitmap cache.
                    target.mBeingEditedPreviewBitmap = ImageUtil.copyBitmap(bitmap, target.mBeingEditedPreviewBitmap);
                    target.mImageBufferController.getBitmapCache().cache(bitmap);
                    target.mImageView.setImageDrawable(null);
                    target.mImageView.setImageDrawable(new ScaleFastBitmapDrawble(target.getResources(), target.mBeingEditedPreviewBitmap));
                    // The render is reported only when no message 2007 is still queued on the
                    // effect controller, so the state hears about the preview once the queued work
                    // has been handled.
                    if (!target.mEffectController.hasMessages(2007)) {
                        target.mCurrentState.onPreviewRendered(true);
                    }
                }
            }
        }
    }

    /**
     * Applies a finished thumbnail render for one preset to the preset store and to any filter
     * gallery cell showing that preset.
     */
    private static class ThumbnailApplyEffectCallback implements IApplyEffectCallback, Runnable {

        private FutureTask<Preset.IPresetResult> mResult;
        private WeakReference<PhotoEnhancer> mTarget;
        private long mPresetId;

        public ThumbnailApplyEffectCallback(PhotoEnhancer target, long presetId) {
            this.mTarget = new WeakReference<PhotoEnhancer>(target);
            this.mPresetId = presetId;
        }

        @Override
        public void onApplyEffectCompleted(FutureTask<Preset.IPresetResult> result) {
            PhotoEnhancer target = this.mTarget.get();
            if (target != null && !target.isFinishing()) {
                this.mResult = result;
                target.handler.post(this);
            }
        }

        @Override
        public void run() {
            PhotoEnhancer target = this.mTarget.get();
            if (target == null || target.isFinishing()) {
                return;
            }

            Log.d(TAG, "handler_success: " + "Thumbnail");
            if (mResult != null && !mResult.isCancelled()) {
                Preset.IPresetResult ret = null;
                try {
                    ret = mResult.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                if (ret == null) {
                    return ;
                }

                Bitmap bitmap = ret.getBitmap();
                if (bitmap != null) {
                    ((PresetGroup)target.mPresetStore.getPresetById(0L)).getPresetById(mPresetId).setThumbnail(bitmap);
                    // Only the visible gallery children are refreshed. Views are recycled, so each
                    // holder's id is checked and only the one showing this preset gets the bitmap.
                    for (int i = 0; i < target.mTwoWayGalleryFilters.getChildCount(); i++) {
                        View conterView = target.mTwoWayGalleryFilters.getChildAt(i);

                        if (conterView != null) {
                            BaseImageTextAdapter.ImageTextViewHolder imageTextViewHolder =
                                    (BaseImageTextAdapter.ImageTextViewHolder) conterView.getTag();
                            if (imageTextViewHolder != null && imageTextViewHolder.id == mPresetId) {
                                Log.d(TAG, "Set thumbnail image id = " + mPresetId);
                                imageTextViewHolder.mainImage.setImageBitmap(bitmap);
                            }
                        }
                    }
                }
            }
        }
    }

    private class FilterControlPanelFilterValueChangeListener implements CustomFilterFragment.OnFilterValueChangeListener {

        @Override
        public void onFilterValueChanged(Preset preset) {
            // Every slider change re-renders the preview with REMOVE_PREVIEW.
            updateImageViewWithRendering(preset, PEConst.RenderOptions.REMOVE_PREVIEW);
        }

        @Override
        public void onTwoWayGalleryUpdate(long id, String value) {
            mCustomFilterAdapter.updateValue(id, value);
        }

        @Override
        public void onTwoWayGalleryUpdateAll() {
            mCustomFilterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Base for editors that need the current edits on disk before they can hand the image to
     * another screen.
     */
    private abstract static class SaveTempFileEditor extends AbsPhotoEnhancerEditor {
        private SaveTempFileEditor() {
            super();
        }

        /**
         * With unsaved edits, the editor is parked in mTempEditor and a temp file is saved first.
         * Otherwise onOpenInternal runs at once with a null path, so every subclass must accept a
         * null tempFilePath.
         */
        @Override
        protected void onOpen(PhotoEnhancer photoEnhancer) {
            if (photoEnhancer.mUnSaved) {
                photoEnhancer.mTempEditor = this;
                photoEnhancer.saveTempFile();
            } else {
                onOpenInternal(photoEnhancer, null);
            }
        }

        protected abstract void onOpenInternal(PhotoEnhancer photoEnhancer, String tempFilePath);
    }

    private class LunchGifTask extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown only if it exists and is not already up, so a second task does
            // not show it twice.
            if (myProgressDialog != null && !myProgressDialog.isShowing()) {
                myProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return preloadGifFrame();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The GIF trim screen opens only when frame preloading succeeded. A failure is only
            // logged.
            if (result) {
                Intent intent = new Intent();
                intent.setClass(PhotoEnhancer.this, GifTrimVideoActivity.class);
                startActivity(intent);
            } else {
                Log.d(TAG, "[LunchGifTask] lunch fail");
            }
            // The dialog is dismissed whether or not the launch succeeded.
            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                myProgressDialog.dismiss();
            }
        }
    }

    /**
     * Runs the same frame preload as LunchGifTask but ignores the result and starts no screen.
     */
    private class PreloadGifTask extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return preloadGifFrame();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
}
