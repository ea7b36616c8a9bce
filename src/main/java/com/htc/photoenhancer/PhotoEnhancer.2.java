package com.htc.photoenhancer;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.quicktips.PopupBubbleWindow;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.lib1.settings.provider.HtcWrapSettings;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.filters.CustomFilterFragment;
import com.htc.photoenhancer.graphics.ColorFilterStateDrawable;
import com.htc.photoenhancer.imagefile.BurstImageFileHelper;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.imagefile.ImageFileFactory;
import com.htc.photoenhancer.imagefile.NewZoeImageFileHelper;
import com.htc.photoenhancer.imagefile.PanoramaPlusImageFileHelper;
import com.htc.photoenhancer.recentlyused.RecentlyUsed;
import com.htc.photoenhancer.utility.EnviromentFlagUtils;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.TwoWayGallery;
import java.util.UUID;

public class PhotoEnhancer extends BaseActivity {

    private static final String TAG = PhotoEnhancer.class.getName();

    private EnhancerHost mRelativeLayout = null;
    private ImageView mImageView = null;
    private TwoWayGallery mTwoWayGalleryFilters = null;
    private TwoWayGallery mTwoWayGalleryFrames = null;
    private TwoWayGallery mTwoWayGalleryBasicEdits = null;
    private TwoWayGallery mTwoWayGalleryPhotoBooth = null;
    private TwoWayGallery mTwoWayGalleryRecentlyUsed = null;
    private CustomFilterFragment mCustomFilterFragment = null;

    private ImageBufferController mImageBufferController;
    private ImageFile mImageFile = null;

    private String externalGivenOutputPath = null;
    private int mInitDrawerIndex = -1;
    private BasicTwoWayGalleryAdapter mEffectsAdapter = null;

    private int nSaveType = 0;
    private ActionBarContainer mActionContainer = null;
    private ActionBarItemView mActionItemSave = null;

    private boolean mAccSupportDualLens = false;
    private boolean mIsDualLensInited = false;
    private int orientation = 0;

    private int mDualLenStatus = -1;

    private EffectController mEffectController = null;

    private ColorStateList mAdapterTextColorStateList;

    private HtcProgressDialog myProgressDialog;

    private NewZoeImageFileHelper mNewZoeImageFileHelper = null;
    private BurstImageFileHelper mBurstImageFileHelper = null;
    private PanoramaPlusImageFileHelper mPanoramaPlusImageFileHelper = null;

    private SystemUiController mSystemUiController;

    private boolean mShowNoEffectPreview = true;
    private BeautyEngine mBeautyEngine = null;
    private String mLiveRetouchFilePath = null;
    private int mInitEditMode = 0;
    private String mDualLenControllerKey = UUID.randomUUID().toString();
    private QuickTipPopup mDuoTip = null;

    private BIRecorder mBIRecorder;
    private DefaultState mDefaultState = new DefaultState();
    private State mCurrentState = null;
    private ToolBoxLayout mToolBoxLayout;
    private ToolBox mToolBox;
    private ImageView mShareIcon;
    private ImageView mShowOriginalIcon;
    private ImageView mDiscardIcon;

    private boolean mShowCutPasteDialog = true;

    private PresetStore mPresetStore = new PresetStore();
    private ViewGroup mGalleryFooterGroup;
    boolean mIsPrintEdit;
    int mMinOutputX;
    int mMinOutputY;

    private EffectControllerCallback<PhotoEnhancer> mEffectControllerCallback = new EffectControllerCallback<PhotoEnhancer>(
            this);
    private RecentlyUsed mRecentlyUsed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"[onCreate] calling package:" + this.getCallingPackage());
        Log.d(TAG,"[onCreate] calling activity:" + this.getCallingActivity());
        // On recreation the framework restores the fragment that was left in
        // filter_fragment_container, but only a fresh CustomFilterFragment built in initControls()
        // gets the value-change listener, so the restored one is removed.
        // commitAllowingStateLoss() keeps the commit from throwing if state has already been
        // saved.
        if(savedInstanceState != null) {
            // -1 means no drawer index was saved; the intent's value is then used below.
            mInitDrawerIndex = savedInstanceState.getInt("htc:drawer_index", -1);
            Fragment f = getFragmentManager().findFragmentById(R.id.filter_fragment_container);
            if(f != null) {
                getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            }
        }

        // Window features must be requested before setContentView(), which Android enforces by
        // throwing, so this has to stay ahead of the layout inflation further down.
        requestWindowFeature(9);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mSystemUiController = new SystemUiController(getWindow().getDecorView());
        mSystemUiController.enableSystemGestureChecking(true);

        // The disabled row comes before the pressed row, so a disabled item never takes the
        // pressed colour even while touched.
        int colorComponents[][] = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_pressed },
                new int[0] }; /* Default should always be the last one */

        // The colours pair with the state rows by position: disabled, pressed, then the default
        // tab font colour.
        mAdapterTextColorStateList = new ColorStateList(colorComponents, new int[] {
                CustSkinnable.getColor_Disable(this), CustSkinnable.getColor_Overlay(this),
                CustSkinnable.getColor_Tabfont(this) });

        this.setContentView(R.layout.specific_enhancer_main_stub);

        String srcFilePath = null;
        Uri sourceUri = null;
        String mimeType = null;
        Intent intent = getIntent();
        // Integer.MIN_VALUE stands for no degree extra and is passed to the factory as is.
        int degree = Integer.MIN_VALUE;

        // With no intent, mImageFile stays null and the check below finishes the activity.
        if (intent != null) {
            sourceUri = intent.getData();
            srcFilePath = intent.getStringExtra("filePath");
            degree = intent.getIntExtra("degree", Integer.MIN_VALUE);
            externalGivenOutputPath = intent.getStringExtra("externalGivenOutputPath");

            boolean isNewZoe = intent.getBooleanExtra("zoeAllInMp4", false);
            int zoeIndex  = intent.getIntExtra("zoePhotoIndex", -1);

            mInitEditMode = intent.getIntExtra("com_htc_photoenhancer_key_edit_mode", 0);

            mimeType = intent.getType();

            // a drawer index restored from saved state wins over the intent's
            if (mInitDrawerIndex == -1) {
                mInitDrawerIndex = intent.getIntExtra("htc:drawer_index", -1);
            }

            // Only the new Zoe path passes the photo index; zoeIndex defaults to -1 when the extra
            // is absent.
            if (isNewZoe) {
                mImageFile = ImageFileFactory.createImageFile(this, sourceUri, srcFilePath, null,
                        mimeType, degree, zoeIndex);
            } else {
                mImageFile = ImageFileFactory.createImageFile(this, sourceUri, srcFilePath,
                        mimeType, degree);
            }

            // For a print edit, the minimum output size comes from the caller, with 0 when the
            // extra is missing. Preset 32 is enabled only outside print editing.
            mIsPrintEdit = "com.htc.pe.intent.action.EDIT_PRINT".equals(intent.getAction());
            if (mIsPrintEdit) {
                mMinOutputX = intent.getIntExtra("minOutputX", 0);
                mMinOutputY = intent.getIntExtra("minOutputY", 0);
                Log.d(TAG, "Get min print output x, y = " + mMinOutputX + ", " + mMinOutputY);
            } else {
                mMinOutputX = 0;
                mMinOutputY = 0;
                mPresetStore.setEffectPresetEnabled(32, true);
            }
        }

        // After finish(), none of the setup in the else branch runs, so every helper, controller
        // and view field stays null.
        if (mImageFile == null || mImageFile.getUri() == null || !mImageFile.exists()) {
            Log.e(TAG, "onCreate: File not exists.");
            finish();
        } else {
            mNewZoeImageFileHelper = new NewZoeImageFileHelper(mImageFile);
            mBurstImageFileHelper = new BurstImageFileHelper(mImageFile);
            mPanoramaPlusImageFileHelper = new PanoramaPlusImageFileHelper(mImageFile);
            mAccSupportDualLens = !EnviromentFlagUtils.shouldHide3DEffectIcon();
            Log.d(TAG, "onCreate, mAccSupportDualLens = " + mAccSupportDualLens);
            // This status is read before the dual lens support check. The value 1000 therefore
            // enables preset 8 even when the status is forced to -1 further down.
            mDualLenStatus = getDualLenStatus(mImageFile.getFilePath());

            if (mDualLenStatus == 1000) {
                mPresetStore.setEffectPresetEnabled(8, true);
            }

            if (true == mAccSupportDualLens) {
                boolean bIsDualLensModeSwitchOn = PEUtils.isDualLensModeSwitchOn(PhotoEnhancer.this);
                Log.d(TAG, "isSwitchOn ? " + bIsDualLensModeSwitchOn + ", mDualLenStatus = "
                        + mDualLenStatus);
                // When the device supports dual lens but the mode switch is off, a file with any
                // status other than -1 shows item 1 in a disabled state.
                if (!bIsDualLensModeSwitchOn && mDualLenStatus != -1) {
                    mPresetStore.setSupportItemShowAndDisable(1, true);
                }
                if (mDualLenStatus == 0) {
                     // The controller is looked up by a random UUID made per activity instance, so
                     // this instance uses its own key. Initialisation starts only for status 0.
                     DualLensController.getInstance(mDualLenControllerKey).preAsyncInit(
                             PhotoEnhancer.this, mImageFile.getFilePath());
                     mIsDualLensInited = true;
                }

                Log.d(TAG, "onCreate, mDualLenStatus = " + mDualLenStatus);
            } else {
                mDualLenStatus = -1;
            }

            // Preset 4 depends on preAsyncInit having been started above, not on the support flag
            // alone.
            if (mIsDualLensInited)
                mPresetStore.setEffectPresetEnabled(4, true);

            Log.d(TAG, "onCreate: intent sourceUri = " + mImageFile.getUri());
            Log.d(TAG, "onCreate: intent srcFilePath = " + mImageFile.getFilePath()
                    + ", rotate degree = " + mImageFile.getDegree());
            Log.d(TAG, "onCreate: intent bIsNewZoe = " + mNewZoeImageFileHelper.identify());

            myProgressDialog = new HtcProgressDialog(this);
            myProgressDialog.setMessage(getResources().getString(R.string.enhancer_comm_va_wait));
            myProgressDialog.setCancelable(false);
            myProgressDialog.setCanceledOnTouchOutside(false);

            // mBIRecorder is assigned only after init() returns, so nothing called synchronously
            // from init() may reach save().
            this.init();
            mBIRecorder = BIRecorder.getInstance();

            PreloadGifTask preloadGifTask = new PreloadGifTask();
            preloadGifTask.execute();
        }
    }

    /**
     * Shows the tip only when it isn't already on screen and the system quick-tip flag for this
     * key is set. The popup is built once and reused, and a user dismissal is reported under the
     * same key that gates showing it.
     */
    private void showDuoQuickTips() {
        Log.v(TAG, "showDuoQuickTips");
        if (mDuoTip == null || !mDuoTip.isShowing()) {
            ContentResolver resolver = getContentResolver();
            Resources resource = getResources();
            boolean showTip = HtcWrapSettings.System.getQuickTipFlag(resolver, "com.htc.photoenhancer.DuoQuickTips");
            if (showTip) {
                if (mDuoTip == null) {
                    mDuoTip = new QuickTipPopup(this);
                    mDuoTip.setImage(resource.getDrawable(R.drawable.effects_tips_duo_effects));
                    mDuoTip.setText(resource.getString(R.string.quick_tips_text_3d_effect));
                }
                mDuoTip.setOnUserDismissListener(new PopupBubbleWindow.OnUserDismissListener() {
                    @Override
                    public void onDismiss() {
                        dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
                    }
                });
                mDuoTip.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            }
        }
    }

    private void dismissDuoQuickTips() {
        if (mDuoTip != null && mDuoTip.isShowing()) {
            mDuoTip.dismiss();
        }
    }

    /**
     * The order here matters. initActionBar() sets mActionContainer before the drawer uses it, and
     * the buffer controller exists before EffectController.init() receives it. The default state
     * is entered and started before the first preview load.
     */
    private void init() {
        mRecentlyUsed = new RecentlyUsed(this);
        mRecentlyUsed.setPresetSource(mPresetStore);

        this.initActionBar();
        initializeDrawer(this.mActionContainer);
        this.mImageBufferController = new ImageBufferController(this);
        // Mode 0 is Context.MODE_PRIVATE. The cut/paste dialog is shown unless the preference was
        // stored as false.
        SharedPreferences settings = getSharedPreferences("PhotoEnhancer", 0);
        mShowCutPasteDialog = settings.getBoolean("show_cut_paste_dialog", true);

        this.initControls();
        this.initGalleryControls();
        this.initToolBox();

        mEffectController = new EffectController();
        mEffectController.registerCallback(mEffectControllerCallback);
        mEffectController.init(this, mImageBufferController);
        mDefaultState.enter();
        mDefaultState.onStart();
        mEffectController.loadPreview(mImageFile);
        mEffectController.runRunnable(new InitTaskBackgroundRunable(), new InitTaskUIRunnable());
    }

    /**
     * Enables or disables the save item and the three toolbox icons together. When they are
     * disabled, the click listeners are also removed, so a click cannot trigger share, preview
     * toggling or discard.
     */
    private void updateSaveBtnState(boolean enable) {
        mActionItemSave.setEnabled(enable);
        mActionItemSave.setFocusable(enable);

        mShareIcon.setEnabled(enable);
        mShareIcon.setFocusable(enable);
        mShowOriginalIcon.setEnabled(enable);
        mShowOriginalIcon.setFocusable(enable);
        mDiscardIcon.setEnabled(enable);
        mDiscardIcon.setFocusable(enable);

        if (enable) {
            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 11 has bit 2 set (11 & 2 == 2), so a share-triggered save also writes the BI
                    // log in save().
                    nSaveType = 11;
                    save();
                }
            });

            // The selected state mirrors mShowNoEffectPreview. While it is true, the edited
            // preview is on screen and a click switches to the no-effect preview.
            mShowOriginalIcon.setSelected(mShowNoEffectPreview);
            mShowOriginalIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShowNoEffectPreview) {
                        mEffectController.getNoEffectPreview(mImageFile);
                        mShowOriginalIcon.setSelected(false);
                    } else {
                        mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());
                        mShowOriginalIcon.setSelected(true);
                    }
                    mShowNoEffectPreview = !mShowNoEffectPreview ? true : false;
                }
            });

            mDiscardIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Discard is sent through the handler as message 1018 rather than being
                    // handled inline.
                    Message m = new Message();
                    m.what = 1018;
                    handler.sendMessage(m);
                }
            });
        } else {
            mShareIcon.setOnClickListener(null);
            mShowOriginalIcon.setOnClickListener(null);
            mDiscardIcon.setOnClickListener(null);
        }
    }

    private boolean mUnSaved = false;

    /**
     * Records whether there are unsaved changes and drives the toolbox from that. When changes
     * appear, the presets are reloaded and every gallery adapter is refreshed so the items reflect
     * the new preset state.
     */
    private void onSaveStateChanged(boolean enable) {
        Log.d(TAG, "onSaveStateChanged enable:" + enable);

        mUnSaved = enable;
        updateSaveBtnState(enable);

        if(enable) {
            mPresetStore.setEffectPresetEnabled(15,
                    false);
            mPresetStore.loadEffectGroupPreset(this);
            mPresetStore.loadPhotoBoothGroupPreset(this);

            if (mTwoWayGalleryRecentlyUsed != null) {
                loadRecentlyUsedGroup();
                ((BaseAdapter) mTwoWayGalleryRecentlyUsed.getAdapter()).notifyDataSetChanged();
            }

            // Once the image has unsaved edits, the dual lens status is dropped to -1.
            mDualLenStatus = -1;

            if (mEffectsAdapter != null) {
                mEffectsAdapter.notifyDataSetChanged();
            }

            if (mTwoWayGalleryBasicEdits != null) {
                ((BaseAdapter) mTwoWayGalleryBasicEdits.getAdapter()).notifyDataSetChanged();
            }

            if (mTwoWayGalleryPhotoBooth != null) {
                ((BaseAdapter) mTwoWayGalleryPhotoBooth.getAdapter()).notifyDataSetChanged();
            }

            if (mTwoWayGalleryRecentlyUsed != null) {
                ((BaseAdapter) mTwoWayGalleryRecentlyUsed.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    private boolean isChangeUnsaved() {
        return mUnSaved;
    }

    /**
     * Assumes both galleries were already created by initGalleryControls(). Position 0 is selected
     * in each, and the live retouch path is cleared.
     */
    private void resetToNoChange() {
        Log.d(TAG, "resetToNoChange");
        mTwoWayGalleryFrames.setSelection(0);
        mTwoWayGalleryFilters.setSelection(0);
        mLiveRetouchFilePath = null;
        onSaveStateChanged(false);
    }

    private interface IMenuHelper {
        void show(Menu menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu is rebuilt from the current state on every prepare. Returning true keeps it
        // displayable even when no helper added any items.
        menu.clear();
        if(mCurrentState != null) {
            IMenuHelper menuHelper = mCurrentState.getMenuHelper();
            if(menuHelper != null)
                menuHelper.show(menu);
        }

        return true;
    }

    /**
     * Nothing is saved when the file path is null or the storage check fails. Otherwise message 6
     * is sent to the handler before the save starts.
     */
    private void save() {

        if (mImageFile.getFilePath() == null) {
            Log.e(TAG, "MENUITEM_SAVE: filePath is null");
        } else {
            if(!PEUtils.checkStorageFullWithToast(this, mImageFile.getFilePath())) {
                handler.sendEmptyMessage(6);
                if ((nSaveType & 2) == 2) {
                    mBIRecorder.writeLog(getApplicationContext());
                }

                /* A rotate-only edit is saved directly, except for Zoe/burst, Panorama Plus and raw files */
                if (mEffectController.isRotateOnly() && !isZoeBurst() && !mPanoramaPlusImageFileHelper.identify()
                        && !PEUtils.isRawFile(getApplicationContext(), mImageFile.getUri())) {
                    mEffectController.saveOriginalFileRotateOnly(this, mImageFile);
                } else {
                    String savedFilePath = getDstFilePath();
                    mEffectController.saveOriginalFile(mImageFile, savedFilePath);
                }
            }
        }
    }

    private void initControls() {

        // Both the engine and the fragment are created only once, so calling this again keeps the
        // existing instances and the listener already set.
        if(mBeautyEngine == null) {
            mBeautyEngine = new BeautyEngine(this, handler,
                    (RelativeLayout) (findViewById(R.id.beauty_view)),
                    (BeautyEngine.CropImageView) (findViewById(R.id.beauty_image)));
        }

        // The orientation is captured once here and is not refreshed by this method.
        orientation = getResources().getConfiguration().orientation;
        mRelativeLayout = (EnhancerHost)findViewById(R.id.mRelativeLayout);
        mImageView = (ImageView) findViewById(R.id.image1);
        mGalleryFooterGroup = (ViewGroup) findViewById(R.id.gallery_footer_group);

        if(mCustomFilterFragment == null) {
            mCustomFilterFragment = new CustomFilterFragment();

            mCustomFilterFragment.setOnFilterValueChangeListener(
                    new FilterControlPanelFilterValueChangeListener());
        }

    }

    private class FilterControlPanelFilterValueChangeListener implements
            CustomFilterFragment.OnFilterValueChangeListener {

        @Override
        public void onFilterValueChanged(Preset preset) {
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

    private void initToolBox() {
        mToolBoxLayout = (ToolBoxLayout) findViewById(R.id.toolbox);
        mToolBox = mToolBoxLayout.getToolBoxContent();

        mShareIcon = (ImageView) mToolBox.findViewById(R.id.share);
        // mutate() gives this icon its own drawable state, so the colour filters do not spread to
        // other users of the same drawable resource.
        ColorFilterStateDrawable d = new ColorFilterStateDrawable(mShareIcon.getDrawable().mutate());
        d.addState(new int[]{android.R.attr.state_enabled},
                ToolBox.getToolBoxIconColorFilter(this));
        d.addState(new int[]{-android.R.attr.state_enabled},
                new PorterDuffColorFilter(CustSkinnable.getColor_Disable(this), PorterDuff.Mode.MULTIPLY));
        mShareIcon.setImageDrawable(d);
        // All three icons start disabled with no listener until onSaveStateChanged(true) enables
        // them.
        mShareIcon.setEnabled(false);
        mShareIcon.setOnClickListener(null);

        mShowOriginalIcon= (ImageView) mToolBox.findViewById(R.id.show_original);
        ColorFilterStateDrawable d1 = new ColorFilterStateDrawable(mShowOriginalIcon.getDrawable().mutate());
        d1.addState(new int[]{android.R.attr.state_selected},
                new PorterDuffColorFilter(CustSkinnable.getColor_Theme(this), PorterDuff.Mode.SRC_ATOP));
        // The enabled row excludes the selected state, so a selected icon keeps the theme colour
        // instead of the normal toolbox tint.
        d1.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_selected},
                ToolBox.getToolBoxIconColorFilter(this));
        d1.addState(new int[]{-android.R.attr.state_enabled},
                new PorterDuffColorFilter(CustSkinnable.getColor_Disable(this), PorterDuff.Mode.MULTIPLY));
        mShowOriginalIcon.setImageDrawable(d1);
        mShowOriginalIcon.setEnabled(false);
        mShowOriginalIcon.setOnClickListener(null);

        mDiscardIcon= (ImageView) mToolBox.findViewById(R.id.discard);
        ColorFilterStateDrawable d2 = new ColorFilterStateDrawable(mDiscardIcon.getDrawable().mutate());
        d2.addState(new int[]{android.R.attr.state_enabled},
                ToolBox.getToolBoxIconColorFilter(this));
        d2.addState(new int[]{-android.R.attr.state_enabled},
                new PorterDuffColorFilter(CustSkinnable.getColor_Disable(this), PorterDuff.Mode.MULTIPLY));
        mDiscardIcon.setImageDrawable(d2);
        mDiscardIcon.setEnabled(false);
        mDiscardIcon.setOnClickListener(null);
    }

    /**
     * Runs preloadGifFrame() off the UI thread. Its result is not used after completion.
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
