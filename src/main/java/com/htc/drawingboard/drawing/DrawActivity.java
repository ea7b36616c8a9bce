/*
 * Hosts a full-screen drawing board that can draw either on a blank background or on top of a
 * picture passed in by the caller. onCreate reads the picture description from the launch extras
 * or the saved state, then sets up views in a fixed order: initView, initPenDrawView,
 * initPenStrokeView, initContentViewInPopUpMenu. That order matters because initPenDrawView passes
 * the color bar built in initView to the DrawViewManager, and the later two steps query that
 * manager. Toolbox clicks, bar movements and draw-view events all pass through DrawViewManager,
 * and this class mirrors the manager's state back onto the buttons and bars. Saving runs in
 * BmpSaver, which merges the strokes with the base picture or background color, writes a file,
 * returns its path through setResult and finishes the activity.
 */
package com.htc.drawingboard.drawing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.drawingboard.R;
import com.htc.drawingboard.util.Constants;
import com.htc.drawingboard.util.ImageUtil;
import com.htc.drawingboard.util.LogUtil;
import com.htc.drawingboard.util.StorageUtil;
import com.htc.drawingboard.widget.ColorPickerIndicator;
import com.htc.drawingboard.widget.EnhancerSeekBar;
import com.htc.drawingboard.widget.ToolBox;
import com.htc.drawingboard.widget.ToolBoxLayout;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.lib2.configuration.HtcWrapConfiguration;

import java.io.File;

public class DrawActivity extends Activity {
    private static final String LOGTAG = DrawActivity.class.getSimpleName();
    /**
     * Tint masks, resting icons and toolbox button ids are three parallel arrays, all indexed by
     * PenData.getTypeIndex(). Their entries must stay in the same order and have the same length.
     */
    private static final int[] penTypeMaskDrwableId = { R.drawable.lucy_pen_calligraphy_mask,
        R.drawable.lucy_pen_pencil_mask, R.drawable.lucy_pen_paintbrush_mask,
        R.drawable.lucy_pen_highlighter_mask, R.drawable.lucy_pen_eraser };
    private static final int[] penTypeDrwableId = { R.drawable.lucy_pen_calligraphy_rest,
        R.drawable.lucy_pen_pencil_rest, R.drawable.lucy_pen_paintbrush_rest,
        R.drawable.lucy_pen_highlighter_rest, R.drawable.lucy_pen_eraser };
    private static final int[] penTypeResId = { R.id.pen_button, R.id.pencil_button,
        R.id.brush_button, R.id.marker_Button, R.id.eraser_button };
    /**
     * True when the caller supplied a picture to draw on. It selects the BasePhoto path in
     * initPenDrawView and the edit-case folder and file naming in BmpSaver.
     */
    private boolean isNeedToLoadPic = false;
    /**
     * Stays -1 when the extra is absent. BaseBmpDecoder decodes nothing unless both dimensions are
     * positive, and the original height also bounds the size of the saved bitmap.
     */
    private int mOriginalWidth;
    private int mOriginalHeight;
    /**
     * Picks the file name in the edit case, turns off the media scan after saving and selects the
     * silent toast case 1.
     */
    private boolean isTempFolder = false;
    /**
     * Switches loading to a raw-file decode and saving to a ".bin" raw file instead of JPEG; the
     * flag is also echoed back in the result intent.
     */
    private boolean requestHighQuality = false;
    /**
     * Replaced in onCreate by the "bg_color" value, which defaults to Color.WHITE. As an int, -1
     * is 0xFFFFFFFF, the same value as Color.WHITE.
     */
    private int nBg_Color = -1;
    private Uri mFileUri;
    /**
     * Base picture used for display and for compositing on save. It is set from BasePhoto in
     * initPenDrawView or from BaseBmpDecoder after the activity is re-created.
     */
    private Bitmap mBaseBmp = null;
    private Context mContext;
    private PenPropertyOnClickListener mPenPropertyClickListener = null;
    private ActionBarOnClickListener mActionBarOnClickListener = null;
    private ActionOnClickListener mActionOnClickListener = null;
    /**
     * Font scale captured in onCreate; onResume compares the current scale against it to decide
     * whether to re-create.
     */
    private float htcFontScale = 0;
    private LayoutInflater mInflater = null;
    private ImageView viewScreenShot = null;
    private LinearLayout mStrokePreviewlayout = null;

    private ActionBarExt mActionBarExt = null;
    private ActionBarContainer mActionBarContainer = null;
    private ActionBarText mActionBarText = null;
    private ActionBarItemView mActionBarSaveView = null;

    private ToolBoxLayout mToolBoxLayout = null;
    private ToolBox mToolbox = null;

    private ImageView btn_ShowFooterAndHeader = null;
    private HtcImageButton mUndoBtn = null;
    private HtcImageButton mRedoBtn = null;
    private HtcImageButton mFullscreenBtn = null;

    private View mPreviewContent = null;
    private EnhancerSeekBar mSeekBar = null;
    private EnhancerSeekBar mColorBar = null;
    private ColorPickerIndicator mIndicator = null;


    private DrawViewManager mDrawViewManager = null;

    /**
     * Set on the main thread right after a BmpSaver starts and cleared in its onPostExecute, so
     * repeated taps on save cannot start a second save.
     */
    boolean mIsRunningBmpSaving = false;
    /**
     * Set by mThemeChangeObserver and consumed in onResume, which turns it into a single
     * recreate().
     */
    boolean mIsThemeChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context, not the activity, is used for resources, the action bar views
        // and toasts.
        mContext = getApplicationContext();

        // The theme is initialised before setContentView so the inflated views use it. Observers
        // for both ids are registered here and both are unregistered in onDestroy.
        HtcCommonUtil.initTheme(this, 0);
        HtcCommonUtil.registerThemeChangeObserver(mContext, 0, mThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(mContext, 1, mThemeChangeObserver);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        int nSystemUiVisibility = decorView.getSystemUiVisibility();
        // These layout flags let content extend under the system bars. The bars themselves are
        // hidden only when setHideDecoration(true) adds the fullscreen and hide-navigation flags.
        nSystemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(nSystemUiVisibility);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system bars become visible again, for example after a swipe in
                    // immersive mode, the toolbox header and footer are restored so the app UI and
                    // the bars stay in step.
                    if (View.VISIBLE == visibility) {
                        LogUtil.d(LOGTAG + "[onSystemUiVisibilityChange]VISIBLE");
                        setHideDecoration(false);
                    } else {
                        LogUtil.d(LOGTAG + "[onSystemUiVisibilityChange]INVISIBLE");
                    }
                }
            });
        // The font scale is applied before it is read and before the layout is inflated, so the
        // value onResume compares against is the applied one.
        HtcWrapConfiguration.applyHtcFontscale(mContext);
        htcFontScale = mContext.getResources().getConfiguration().fontScale;
        setContentView(R.layout.main_drawingboard_activity_draw);

        // A first launch reads the launch extras. A re-creation reads the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState == null) {
            LogUtil.d(LOGTAG + "[onCreate]savedInstanceState == null");
            Intent intent = getIntent();
            if (intent != null) {
                String activity = intent.getComponent().getClassName();
                LogUtil.d(LOGTAG + "[onCreate]Activity = " + activity);
                isNeedToLoadPic = intent.getBooleanExtra("havePicToDrawOn", false);
                mOriginalWidth = intent.getIntExtra("imageWidth", -1);
                mOriginalHeight = intent.getIntExtra("imageHeight", -1);
                mFileUri = intent.getParcelableExtra("fileUri");
                isTempFolder = intent.getBooleanExtra("is_temp_file", false);
                requestHighQuality = intent.getBooleanExtra("request_high_quality", false);
                // When the extra is absent, the background defaults to white.
                nBg_Color = intent.getIntExtra("bg_color", Color.WHITE);
            }
        } else {
            LogUtil.d(LOGTAG + "[onCreate]savedInstanceState != null");
            isNeedToLoadPic = savedInstanceState.getBoolean("havePicToDrawOn", false);
            mOriginalWidth = savedInstanceState.getInt("imageWidth", -1);
            mOriginalHeight = savedInstanceState.getInt("imageHeight", -1);
            mFileUri = savedInstanceState.getParcelable("fileUri");
            isTempFolder = savedInstanceState.getBoolean("is_temp_file");
            requestHighQuality = savedInstanceState.getBoolean("request_high_quality");
            nBg_Color = savedInstanceState.getInt("bg_color", Color.WHITE);
            // onDestroy clears BasePhoto, so after re-creation the picture is decoded again from
            // mFileUri. The decoder's onPostExecute runs after onCreate returns, when
            // viewScreenShot already exists.
            if (isNeedToLoadPic) {
                BaseBmpDecoder bmpDecoder = new BaseBmpDecoder();
                bmpDecoder.execute(mFileUri);
            }
        }

        mPenPropertyClickListener = new PenPropertyOnClickListener();
        mActionBarOnClickListener = new ActionBarOnClickListener();
        mActionOnClickListener = new ActionOnClickListener();

        // initView must come first because it builds mColorBar, which initPenDrawView hands to the
        // draw view.
        initView();

        // Used only in the picture case; a blank drawing is sized to the real display instead.
        initPenDrawView(mOriginalWidth, mOriginalHeight);

        initPenStrokeView();

        initContentViewInPopUpMenu();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBaseBmp != null) {
            mBaseBmp = null;
        }
        // The draw view is released, and the shared BasePhoto data held for this drawing session
        // is cleared.
        deInitPenDrawView();

        mPenPropertyClickListener = null;
        mActionBarOnClickListener = null;

        BasePhoto baseBmp = BasePhoto.getInstance();
        if (baseBmp != null) {
            baseBmp.clearData();
        }

        HtcCommonUtil.unregisterThemeChangeObserver(0, mThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, mThemeChangeObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean bNeedRecreate = false;
        // A theme change is handled on the next animation frame: the change is broadcast, then the
        // activity is re-created. The flag is cleared right away so one change causes only one
        // recreate().
        if(mIsThemeChanged){
            getWindow().getDecorView().postOnAnimation(new Runnable() {
            @Override
            public void run()
            {
                HtcCommonUtil.notifyChange(mContext, 4);
                DrawActivity.this.recreate();
            }
            });
            mIsThemeChanged = false;
        }
        // If the font scale changed since onCreate, the activity is re-created so the layout is
        // inflated again with the new scale.
        if(HtcWrapConfiguration.checkHtcFontscaleChanged(mContext,htcFontScale)){
            bNeedRecreate = true;
        }
        if(bNeedRecreate){
            getWindow().getDecorView().postOnAnimation(new Runnable() {
            @Override
                public void run() {
                    LogUtil.d(LOGTAG+"[onResume][FontChange]re-create");
                    DrawActivity.this.recreate();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initView() {
        viewScreenShot = (ImageView)findViewById(R.id.screenshot);
        btn_ShowFooterAndHeader = (ImageView)findViewById(R.id.showbtn);
        btn_ShowFooterAndHeader.setImageResource(R.drawable.drawing_board_btn_fit_screen);
        btn_ShowFooterAndHeader.setContentDescription(getString(R.string.talkback_fitscreen));
        // This button is visible only while decorations are hidden; tapping it brings back the
        // bars and controls.
        btn_ShowFooterAndHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.d(LOGTAG + "[onClick]btn_ShowFooterAndHeader click");
                    setHideDecoration(false);
                }
            });

        mPreviewContent = findViewById(R.id.control_view);

        initActionBar();
        initColorBar();
    }

    private void initColorBar() {
        mColorBar = new EnhancerSeekBar(findViewById(R.id.seek_bar_main));
        // The color picker bar has a range of 0 to 1024. Its listener forwards both the raw value
        // and the thumb's percentage position, and the percentage is what updateColorBar later
        // restores from PenData.getColorBarState().
        mColorBar.setAppearanceAsColorPicker(R.drawable.drawing_board_color_bar, 0, 1024);
        mColorBar.relayout(mColorBar.getLayoutParams(), false);
        mColorBar.addEventListener(new EnhancerSeekBar.SeekBarEventListener() {
            @Override
            public void onValueChanged(TrackEvent ev, int value, boolean fromUser,
                    EnhancerSeekBar seekBar) {
                double colorBarState = mColorBar.getProgressPercentage();
                LogUtil.d("Color bar value change : " + value + ", colorBarState = "
                        + colorBarState);
                onPenColorChange(value, colorBarState);
            }
        });

        // The indicator is aligned with the color bar's thumb, so it follows the thumb as the bar
        // moves.
        mIndicator = new ColorPickerIndicator((ImageView)findViewById(R.id.color_picker_indicator),
                mColorBar);
        mIndicator.setAlignWithThumb(true);
        mIndicator.relayout(mIndicator.getLayoutParams(), false);
    }

    private void initPenStrokeView() {
        mStrokePreviewlayout = (LinearLayout)findViewById(R.id.preview_stroke);
        // Landscape uses a separate width dimension for the stroke preview.
        int width = mContext.getResources().getDimensionPixelSize(
                R.dimen.drawingboard_pen_size_stroke_witdh);
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = mContext.getResources().getDimensionPixelSize(
                    R.dimen.drawingboard_pen_size_stroke_witdh_l);
        }
        int height = mContext.getResources().getDimensionPixelSize(
                R.dimen.drawingboard_pen_stroke_height);
        // The preview stroke view comes from the draw manager and is centered in its container at
        // the given size.
        if (mDrawViewManager != null && mStrokePreviewlayout != null) {
            View strokeView = mDrawViewManager.initPreviewStroke(mContext, width, height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER;
            strokeView.setLayoutParams(params);
            mStrokePreviewlayout.addView(strokeView);
        }

        // The pen size bar ranges from 0 to 100; each change is forwarded to changePenSize and the
        // progress is set back onto the bar.
        mSeekBar = new EnhancerSeekBar(mPreviewContent.findViewById(R.id.bolder_value));
        mSeekBar.setAppearance(R.drawable.effects_progress_05, R.drawable.camera_slider_dots, 0,
                100);
        mSeekBar.relayout(mSeekBar.getLayoutParams(), true);
        mSeekBar.addEventListener(new EnhancerSeekBar.SeekBarEventListener() {
            @Override
            public void onValueChanged(TrackEvent ev, int progress, boolean fromUser,
                    EnhancerSeekBar seekBar) {
                LogUtil.d("pen size bar value change : " + progress);
                if (mDrawViewManager != null) {
                    mDrawViewManager.changePenSize(progress);
                    seekBar.setProgress(progress);
                }
            }
        });

        if (mDrawViewManager != null) {
            PenData currentPenData = mDrawViewManager.getPenData();
            if (currentPenData != null && currentPenData.getPenSize() != -1) {
                // The stored pen size is 0.8 times the bar progress, so dividing restores the
                // progress. For example, size 8 gives 10, and size 9 gives 11.25, which the cast
                // truncates to 11. A size of -1 leaves the bar untouched.
                double newPenSize = currentPenData.getPenSize() / 0.8;
                mSeekBar.setProgress((int)newPenSize);
            }
        }
    }

    private void initPenDrawView(int imgWidth, int imgHeight) {
        mDrawViewManager = new DrawViewManager();

        // In the edit case, the BasePhoto bitmap is shown behind the strokes and the draw view is
        // sized to the original image dimensions.
        if (isNeedToLoadPic) {
            if (viewScreenShot != null) {
                BasePhoto baseBmp = BasePhoto.getInstance();
                if (baseBmp != null) {
                    LogUtil.d(LOGTAG + "[initPenDrawView]set base bmp != null, set ImageView");
                    mBaseBmp = baseBmp.getBitmap();
                    viewScreenShot.setImageBitmap(mBaseBmp);
                    viewScreenShot.setBackgroundColor(nBg_Color);
                } else {
                    LogUtil.e(LOGTAG + "[initPenDrawView]Sington baseBmp = null");
                }
            } else {
                LogUtil.e(LOGTAG + "[initPenDrawView]viewScreenShot == null to set base bmp");
            }
            mDrawViewManager.initDrawView(mContext, getResources(), imgWidth, imgHeight, mColorBar);
        } else {
            // For a new drawing, the real display metrics, which include the system bar areas,
            // size both the draw view and the background view.
            DisplayMetrics outMetrics = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getRealMetrics(outMetrics);
            mDrawViewManager.initDrawView(mContext, getResources(), outMetrics.widthPixels,
                    outMetrics.heightPixels, mColorBar);
            if (viewScreenShot != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)viewScreenShot
                        .getLayoutParams();
                layoutParams.width = outMetrics.widthPixels;
                layoutParams.height = outMetrics.heightPixels;
                viewScreenShot.setLayoutParams(layoutParams);
                viewScreenShot.setBackgroundColor(nBg_Color);
            } else {
                LogUtil.e(LOGTAG + "[onCreate]viewScreenShot == null");
            }
        }
        ((ViewGroup)findViewById(R.id.main)).addView(mDrawViewManager.getDrawView(), 1);
        // This listener keeps the undo, redo and save buttons in step with the strokes.
        mDrawViewManager.setEventListener(mDrawViewTouchListener);
    }

    private void deInitPenDrawView() {
        if (mDrawViewManager != null) {
            mDrawViewManager.deInitDrawView();
        }
    }

    private void initActionBar() {
        // The title and save views must exist before they are added to the container below.
        initActionBarModule();

        mActionBarExt = new ActionBarExt(getWindow(), getActionBar());
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActionBarExt.setFullScreenEnabled(false);
            mActionBarExt.setTransparentEnabled(true);
        } else {
            mActionBarExt.setFullScreenEnabled(false);
            mActionBarExt.setTransparentEnabled(true);
        }
        mActionBarContainer = mActionBarExt.getCustomContainer();

        // The action bar back arrow takes the same cancel-and-finish path as the hardware back
        // key.
        mActionBarContainer.setBackUpEnabled(true);
        mActionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d(LOGTAG + "[onClick]ActionBar back button click");
                handleBackKeyAction();
            }
        });

        mActionBarContainer.addCenterView(mActionBarText);
        mActionBarContainer.addRightView(mActionBarSaveView);
    }

    private void initActionBarModule() {
        mActionBarText = new ActionBarText(mContext);
        mActionBarText.setPrimaryText(R.string.actionbar_draw);

        mActionBarSaveView = new ActionBarItemView(mContext);
        // Save stays disabled until the draw view reports non-empty content through
        // refreshUndoRedo or getEmptyStateChangeEvent.
        mActionBarSaveView.setEnabled(false);
        mActionBarSaveView.setFocusable(false);
        mActionBarSaveView.setIcon(R.drawable.icon_btn_next_dark);
        mActionBarSaveView.setContentDescription(getString(R.string.drawingboard_comm_va_save));

        mActionBarSaveView.setOnClickListener(mActionBarOnClickListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    private void initContentViewInPopUpMenu() {
        mToolBoxLayout = (ToolBoxLayout)findViewById(R.id.toolbox);
        mToolbox = mToolBoxLayout.getToolBoxContent();
        LogUtil.d(LOGTAG + "[initContentViewInPopUpMenu]");

        // Undo, redo and fullscreen icons are tinted with one theme color using SRC_ATOP.
        int nIconColor = mContext.getResources().getColor(R.color.drawingboard_toolbox_icon_color);

        mUndoBtn = (HtcImageButton)mToolbox.findViewById(R.id.undo);
        mUndoBtn.setColorFilter(nIconColor, PorterDuff.Mode.SRC_ATOP);
        mUndoBtn.setOnClickListener(mActionOnClickListener);
        // Undo and redo start disabled; refreshUndoRedo enables them from the manager's state.
        mUndoBtn.setEnabled(false);
        mUndoBtn.setFocusable(false);

        mRedoBtn = (HtcImageButton)mToolbox.findViewById(R.id.redo);
        mRedoBtn.setColorFilter(nIconColor, PorterDuff.Mode.SRC_ATOP);
        mRedoBtn.setOnClickListener(mActionOnClickListener);
        mRedoBtn.setEnabled(false);
        mRedoBtn.setFocusable(false);

        mFullscreenBtn = (HtcImageButton)mToolbox.findViewById(R.id.fullscreen);
        mFullscreenBtn.setColorFilter(nIconColor, PorterDuff.Mode.SRC_ATOP);
        mFullscreenBtn.setOnClickListener(mActionOnClickListener);


        // For each pen slot, the button is found by the pen's type index but tagged with the slot
        // number. PenPropertyOnClickListener passes that slot number to onPenTypeClick and on to
        // changePenType.
        for (int count = 0; count < Constants.NUMBER_PEN_TYPE; count++) {
            if (mDrawViewManager != null) {
                PenData penData = mDrawViewManager.getPenData(count);
                if (penData != null) {
                    int index = penData.getTypeIndex();
                    ImageView view = (ImageView)mToolbox.findViewById(penTypeResId[index]);
                    view.setOnClickListener(mPenPropertyClickListener);
                    ViewTag tagPenType = new ViewTag(true, count, null);
                    view.findViewById(penTypeResId[index]).setTag(tagPenType);
                    view.setImageResource(penTypeDrwableId[index]);
                    view.setFocusable(true);

                    // The eraser keeps its plain icon; every other pen icon is tinted with that
                    // pen's color.
                    if (index != mDrawViewManager.getEraserIndex()) {
                        changeColorOnPenTypeImage(penData.getColor(), index, view);
                    }
                    // The selected pen's icon is shifted by the long margin and the others by the
                    // short margin, so the selection stands out. The selected pen also restores
                    // the color bar.
                    Matrix m = new Matrix();
                    if (penData.getIsSelected()) {
                        int margin_top = mContext.getResources().getDimensionPixelSize(
                                R.dimen.drawingboard_pen_type_scale_long_margin);
                        m.setTranslate(0, margin_top);
                        updateColorBar(penData);
                    } else {
                        int margin_top = mContext.getResources().getDimensionPixelSize(
                                R.dimen.drawingboard_pen_type_scale_short_margin);
                        m.setTranslate(0, margin_top);
                    }
                    view.setImageMatrix(m);
                }
            }
        }
    }

    private void backScreenShotActivity(String path) {
        LogUtil.d(LOGTAG + "[backScreenShotActivity]" + path);
        // A non-null path returns RESULT_OK with the file path and the quality flag; null returns
        // RESULT_CANCELED.
        if (path != null) {
            Intent intent = new Intent();
            intent.putExtra("filePath", path);
            intent.putExtra("request_high_quality", requestHighQuality);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    public void onShowFooterHeader() {
        if (getActionBar() != null) {
            getActionBar().show();
        }

        if (btn_ShowFooterAndHeader != null) {
            btn_ShowFooterAndHeader.setVisibility(View.INVISIBLE);
        }

        if (mPreviewContent != null) {
            mPreviewContent.setVisibility(View.VISIBLE);
        }

        if (mColorBar != null) {
            mColorBar.show();
        }
    }

    public void onHideFooterHeader() {
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        if (btn_ShowFooterAndHeader != null) {
            btn_ShowFooterAndHeader.setVisibility(View.VISIBLE);
        }

        if (mPreviewContent != null) {
            mPreviewContent.setVisibility(View.GONE);
        }

        if (mColorBar != null) {
            mColorBar.hide();
        }
    }

    /**
     * Passing true hides the action bar, the controls and the color bar and shows the restore
     * button; passing false does the reverse.
     */
    private void setHideDecoration(boolean enabled) {
        LogUtil.w(LOGTAG + "[setHideDecoration] enabled = " + enabled);
        if (enabled) {
            onHideFooterHeader();
        } else {
            onShowFooterHeader();
        }

        View decorView = getWindow().getDecorView();
        int nSystemUiVisibility = decorView.getSystemUiVisibility();
        // Only the fullscreen and hide-navigation bits are set or cleared. The layout and
        // immersive flags from onCreate are kept either way.
        nSystemUiVisibility = enabled ? (nSystemUiVisibility | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                : (nSystemUiVisibility & ~(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        decorView.setSystemUiVisibility(nSystemUiVisibility);
    }

    public void onUndoClick() {
        LogUtil.d(LOGTAG + "[onUndoClick]");
        if (mDrawViewManager != null) {
            // After the undo or redo, refreshUndoRedo re-reads the manager's state, because the
            // action can change the enabled buttons and whether the drawing is empty.
            mDrawViewManager.undoAction();
            refreshUndoRedo();
        }
    }

    public void onRedoClick() {
        LogUtil.d(LOGTAG + "[onRedoClick]");
        if (mDrawViewManager != null) {
            mDrawViewManager.redoAction();
            refreshUndoRedo();
        }
    }

    public void onPenColorChange(int penColor, double colorBarState) {
        if (mDrawViewManager != null) {
            mDrawViewManager.changePenColor(penColor, colorBarState);
            // Only the currently chosen pen's icon is re-tinted, and the eraser's icon never is.
            int chosenIdx = mDrawViewManager.getChosenPenType();
            if (chosenIdx != mDrawViewManager.getEraserIndex()) {
                ImageView penView = (ImageView)mToolbox.findViewById(penTypeResId[chosenIdx]);
                changeColorOnPenTypeImage(penColor, chosenIdx, penView);
            }
        }
    }

    public void onPenTypeClick(View v, int typeIndex) {
        if (mDrawViewManager != null) {
            mDrawViewManager.changePenType(typeIndex);
            // The selection moved, so the icon offsets of every pen button are re-applied.
            for (int count = 0; count < Constants.NUMBER_PEN_TYPE; count++) {
                PenData penData = mDrawViewManager.getPenData(count);
                if (penData != null) {
                    int index = penData.getTypeIndex();
                    ImageView penView = (ImageView)mToolbox.findViewById(penTypeResId[index]);

                    Matrix m = new Matrix();
                    if (penData.getIsSelected()) {
                        m.setTranslate(
                                0,
                                mContext.getResources().getDimensionPixelSize(
                                        R.dimen.drawingboard_pen_type_scale_long_margin));
                    } else {
                        m.setTranslate(
                                0,
                                mContext.getResources().getDimensionPixelSize(
                                        R.dimen.drawingboard_pen_type_scale_short_margin));
                    }
                    penView.setImageMatrix(m);
                }
            }
            // The size bar and color bar are then synced to the newly chosen pen.
            PenData currentPenData = mDrawViewManager.getPenData();
            if (currentPenData.getPenSize() != -1) {
                double newPenSize = currentPenData.getPenSize() / 0.8;
                mSeekBar.setProgress((int)newPenSize);
            }
            updateColorBar(currentPenData);
        }
    }

    private void changeColorOnPenTypeImage(int fillColor, int penTypeIndex, ImageView view) {
        LogUtil.d(LOGTAG + "[changeColorOnPenTypeImage]");
        // The mask and resting icon are decoded and copied into mutable ARGB_8888 bitmaps. The
        // mask is tinted with the fill color and blended over the icon. The three intermediate
        // bitmaps are then recycled, while the result is kept as the view's image.
        Bitmap bmpTypeColorMask = BitmapFactory.decodeResource(getResources(),
                penTypeMaskDrwableId[penTypeIndex]).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap bmpSrc = BitmapFactory.decodeResource(getResources(), penTypeDrwableId[penTypeIndex])
                .copy(Bitmap.Config.ARGB_8888, true);
        Bitmap bmpMaskResult = ImageUtil.penTypeAlphaBlending(bmpTypeColorMask, fillColor);
        Bitmap bmpResult = ImageUtil.combineAlphaBlending(bmpSrc, bmpMaskResult);
        view.setImageBitmap(bmpResult);

        if (bmpSrc != null) {
            bmpSrc.recycle();
        }
        if (bmpTypeColorMask != null) {
            bmpTypeColorMask.recycle();
        }
        if (bmpMaskResult != null) {
            bmpMaskResult.recycle();
        }
    }

    private void updateColorBar(PenData pen) {
        LogUtil.d(LOGTAG + "[updateColorBar]");
        // For the eraser, the bar is reset to the default color state at index 4, filtered white
        // and hidden. Any other pen restores its own percentage and color and shows the bar.
        if (pen.getTypeIndex() == mDrawViewManager.getEraserIndex()) {
            mColorBar.setProgress((float)Constants.DEFAULT_COLOR_STATE[4]);
            mColorBar.updateColorFilter(Color.WHITE);
            mColorBar.hide();
        } else {
            mColorBar.setProgress((float)pen.getColorBarState());
            mColorBar.updateColorFilter(pen.getColor());
            mColorBar.show();
        }
    }

    private void refreshUndoRedo() {
        // Enabled and focusable follow the manager's undo and redo state together, so disabled
        // buttons cannot take focus.
        mUndoBtn.setEnabled(mDrawViewManager.getUndoState());
        mUndoBtn.setFocusable(mDrawViewManager.getUndoState());
        mRedoBtn.setEnabled(mDrawViewManager.getRedoState());
        mRedoBtn.setFocusable(mDrawViewManager.getRedoState());

        boolean isEmpty = mDrawViewManager.isDrawingViewEmpty();
        LogUtil.d(LOGTAG + "[refreshUndoRedo]isEmpty = " + isEmpty);
        // Save is enabled only while the drawing is not empty.
        mActionBarSaveView.setEnabled(!isEmpty);
        mActionBarSaveView.setFocusable(!isEmpty);
    }

    protected DrawViewManager.IPenDrawViewEventListener mDrawViewTouchListener = new DrawViewManager.IPenDrawViewEventListener() {

            // Called when a stroke ends; it refreshes undo, redo and save.
            public void getMouseUpEvent() {
                refreshUndoRedo();
            }

            public void getEmptyStateChangeEvent(boolean isEmpty) {
                LogUtil.d(LOGTAG + "[IPenDrawViewEventListener][getEmptyStateChangeEvent]isEmpty = "
                        + isEmpty);
                mActionBarSaveView.setEnabled(!isEmpty);
                mActionBarSaveView.setFocusable(!isEmpty);
            }
        };

    private void handleBackKeyAction() {
        LogUtil.d(LOGTAG + "[handleBackKeyAction]");
        // Back always cancels without saving, regardless of what has been drawn.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        // The back key is consumed here and never reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.d(LOGTAG + "[onKeyDown] press back key");
            handleBackKeyAction();
            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }

        return isHandled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys match the ones onCreate reads. The bitmap itself is not saved, which is why
        // the picture is decoded again after re-creation.
        if (outState != null) {
            outState.putBoolean("havePicToDrawOn", isNeedToLoadPic);
            outState.putInt("imageWidth", mOriginalWidth);
            outState.putInt("imageHeight", mOriginalHeight);
            outState.putParcelable("fileUri", mFileUri);
            outState.putBoolean("is_temp_file", isTempFolder);
            outState.putBoolean("request_high_quality", requestHighQuality);
            outState.putInt("bg_color", nBg_Color);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Decodes the base picture off the main thread after the activity is re-created and publishes
     * it to BasePhoto and the background view.
     */
    private class BaseBmpDecoder extends AsyncTask<Uri, String, Bitmap> {
        @Override
        protected Bitmap doInBackground(Uri... params) {
            LogUtil.d(LOGTAG + "[ScreenShotBmpDecoder]decode screenshot in background thread");
            Bitmap bmp = null;
            // Without a URI or without positive original dimensions, nothing is decoded and the
            // result is null.
            if (params != null && params.length > 0 && mOriginalWidth > 0 && mOriginalHeight > 0) {
                DisplayMetrics outMetrics = new DisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();
                display.getRealMetrics(outMetrics);
                int displayHeight = outMetrics.heightPixels;
                int displayWidth = outMetrics.widthPixels;
                if (requestHighQuality) {
                    Bitmap tmpBmp = ImageUtil.decodeRawFile(params[0]);
                    if (tmpBmp != null) {
                        // A raw bitmap is kept as is only if it fits the display in both
                        // dimensions. For example, a 1200x1600 bitmap on a 1080x1920 display is
                        // resized because its width exceeds 1080.
                        if (tmpBmp.getWidth() <= displayWidth && tmpBmp.getHeight() <= displayHeight) {
                            bmp = tmpBmp;
                        } else {
                            bmp = ImageUtil.resizeToFixScreen(tmpBmp, displayWidth, displayHeight);
                        }
                    } else {
                        // A missing raw file cancels and finishes the activity.
                        LogUtil.w(LOGTAG + "[ScreenShotBmpDecoder]The raw file is missing");
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } else {
                    // Other files are decoded from the URI using both the original size and the
                    // display size.
                    bmp = ImageUtil.decodeBmpFromUri(params[0], mOriginalWidth, mOriginalHeight, displayWidth,
                            displayHeight);
                }
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            LogUtil.d(LOGTAG + "[ScreenShotBmpDecoder]onPostExecute");
            super.onPostExecute(result);
            // A null result leaves the background view without a picture.
            if (result != null) {
                LogUtil.d(LOGTAG + "[ScreenShotBmpDecoder]width = " + result.getWidth()
                        + ", height = " + result.getHeight());
                BasePhoto baseBmp = BasePhoto.getInstance();
                // The bitmap is stored in the BasePhoto singleton and in mBaseBmp, so BmpSaver
                // composites this same bitmap.
                baseBmp.setBitmap(result);
                mBaseBmp = result;
                if (viewScreenShot != null) {
                    LogUtil.d(LOGTAG + "[ScreenShotBmpDecoder]set view in Decoder Asynctask");
                    viewScreenShot.setImageBitmap(mBaseBmp);
                    viewScreenShot.setBackgroundColor(nBg_Color);
                } else {
                    LogUtil.e(LOGTAG + "[initPenDrawView]viewScreenShot == null to set base bmp");
                }
            }
        }
    }

    class PenPropertyOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Object object = v.getTag();
            // Only tags whose type flag is true switch the pen; any other tag is only logged.
            if (object instanceof ViewTag) {
                int penTypeIndex = ((ViewTag)object).getTagInfo();
                if (((ViewTag)object).getTypeFlag()) {
                    LogUtil.d(LOGTAG + "[MyOnClickListener]onPenTypeClick");
                    onPenTypeClick(v, penTypeIndex);
                } else {
                    LogUtil.d(LOGTAG + "[MyOnClickListener]onPenColorClick");
                }
            }
        }
    }


    class ActionBarOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (v.equals(mActionBarSaveView)) {
                LogUtil.d(LOGTAG + "[onClick]button save");
                boolean isDestroyed = isDestroyed();
                boolean isFinishing = isFinishing();
                // A new save is not started while one is running or while the activity is
                // finishing or destroyed.
                if (!mIsRunningBmpSaving && !isDestroyed && !isFinishing) {
                    BmpSaver bmpSaver = new BmpSaver();
                    bmpSaver.execute();
                    mIsRunningBmpSaving = true;
                }
            }
        }
    }

    class ActionOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (v.equals(mUndoBtn)) {
                onUndoClick();
            }
            else if (v.equals(mRedoBtn)) {
                onRedoClick();
            }
            else if (v.equals(mFullscreenBtn)) {
                // Fullscreen toggles the toolbox and then hides the bars and controls; the restore
                // button or the bars reappearing undoes this.
                if (mToolbox != null) {
                    mToolbox.toggle();
                }
                setHideDecoration(true);
            }
        }
    }

    private class BmpSaver extends AsyncTask<String, String, String> {
        HtcProgressDialog progressDialog;
        /**
         * Chooses the toast shown after saving: 1 is an edit saved to a temp folder and shows no
         * toast, 2 is an edited photo, 3 is a new drawing, and 4 is full storage.
         */
        int caseToShowToast;
        String fileName;

        public BmpSaver() {
            super();
            progressDialog = null;
            caseToShowToast = 1;
            fileName = null;
        }

        @Override
        protected String doInBackground(String... params) {
            LogUtil.d(LOGTAG + "[BmpSaver]doInBackground");
            // JPEG is the default; high quality writes a ".bin" file with a "raw" media type.
            String type = ".jpg";
            String mediaType = "image/jpeg";
            if (requestHighQuality) {
                type = ".bin";
                mediaType = "raw";
            }
            boolean isSuccess = false;
            String folderPath;

            if (isNeedToLoadPic) {
                // In the edit case, the output folder comes from the source URI, and the file name
                // depends on isTempFolder and the extension.
                folderPath = ImageUtil.getFolderPathFromFileURI(mFileUri);
                fileName = ImageUtil.getFileNameInEditCase(mContext, isTempFolder, type,
                        mFileUri);
                // When storage is full, case 4 is set and nothing is written, so the path returned
                // is null.
                if (StorageUtil.isStorageFullWithFile(folderPath, fileName)) {
                    caseToShowToast = 4;
                    isSuccess = false;
                } else if (mDrawViewManager != null) {
                    Bitmap penBmp = mDrawViewManager.getDrawRegionBmp();
                    int[] penRegion = mDrawViewManager.getPosOfPenRegion();
                    Matrix matrixDraw = mDrawViewManager.getMatrixDraw();
                    float scale = mDrawViewManager.getMatrixScale();

                    // The pen region needs at least two entries, used as the x and y offsets at
                    // which the stroke layer is merged onto the base picture with the draw matrix
                    // and scale.
                    if (penRegion != null && penRegion.length > 1) {
                        Bitmap newBmp = ImageUtil.combineBitmapAndBgColor(mBaseBmp, penBmp,
                                nBg_Color, penRegion[0], penRegion[1], matrixDraw, scale);
                        if (penBmp != null) {
                            penBmp.recycle();
                        }

                        // The merged bitmap is bounded using the original height and the current
                        // orientation before it is written.
                        Bitmap resultBmp = ImageUtil.boundBmpSize(newBmp, mOriginalHeight,
                                        mContext.getResources().getConfiguration().orientation);

                        if(!requestHighQuality)
                            isSuccess = ImageUtil.saveBmpInJPG(resultBmp, folderPath, fileName);
                        else
                            isSuccess = ImageUtil.saveBmpInRawFile(resultBmp, folderPath, fileName);
                    } else {
                        LogUtil.e(LOGTAG + " penRegion = null");
                    }

                    // The toast case here depends only on isTempFolder, whatever the outcome of
                    // the write.
                    if (isTempFolder) {
                        caseToShowToast = 1;
                    } else {
                        caseToShowToast = 2;
                    }
                }
            } else {
                // A new drawing is saved in the "/Drawing" folder under a name built from the
                // "DRAW_%s" pattern.
                folderPath = ImageUtil.getFolderPath("/Drawing");
                fileName = ImageUtil.getFileNameInNewDrawingCase(mContext, "DRAW_%s",
                        type, folderPath);
                if (StorageUtil.isStorageFullWithFile(folderPath, fileName)) {
                    caseToShowToast = 4;
                    isSuccess = false;
                } else {
                    Bitmap penBmp = null;
                    Matrix matrixDraw = null;
                    if (mDrawViewManager != null) {
                        penBmp = mDrawViewManager.getDrawRegionBmp();
                        matrixDraw = mDrawViewManager.getMatrixDraw();
                    }
                    // The stroke layer is merged onto the background color, and the manager's
                    // matrix is used when it exists.
                    Bitmap newBmp = ImageUtil.combineBgColor(penBmp, nBg_Color, matrixDraw);
                    
                    Bitmap resultBmp = ImageUtil.boundBmpSize(newBmp, mOriginalHeight,
                            mContext.getResources().getConfiguration().orientation);
                    
                    if(!requestHighQuality)
                        isSuccess = ImageUtil.saveBmpInJPG(resultBmp, folderPath, fileName);
                    else
                        isSuccess = ImageUtil.saveBmpInRawFile(resultBmp, folderPath, fileName);
                    // The stroke layer is recycled only if combineBgColor returned a different
                    // bitmap, because the same object may still be referenced.
                    if (penBmp != null && newBmp != penBmp) {
                        penBmp.recycle();
                    }

                    caseToShowToast = 3;
                }
            }
            String destPath;
            // On success, the absolute path is returned and, unless the file is in a temp folder,
            // the media scanner is told about it. On failure, null is returned.
            if (isSuccess) {
                File file = new File(folderPath, fileName);
                destPath = file.getAbsolutePath();
                if (!isTempFolder) {
                    ImageUtil.triggerMediaScanner(getApplicationContext(), destPath,
                            mediaType);
                }
                LogUtil.i(LOGTAG + " Drawing photo saved , in Folder:" + folderPath);
            } else {
                LogUtil.e(LOGTAG + " Drawing photo saved fail, no screenshot info ");
                destPath = null;
            }
            return destPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LogUtil.d(LOGTAG + "[BmpSaver]onPreExecute, To show progress bar");
            // A non-cancelable progress dialog stays up until onPostExecute.
            if (progressDialog == null) {
                progressDialog = new HtcProgressDialog(DrawActivity.this);
                progressDialog.setMessage(getResources().getString(
                            R.string.drawingboard_comm_st_processing));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            // The flag is cleared first. If the activity is already destroyed, the method returns
            // without dismissing the dialog, showing a toast or setting a result.
            mIsRunningBmpSaving = false;
            if (isDestroyed()) {
                LogUtil.e(LOGTAG + "[BmpSaver]onPostExecute, Activity is destroyed!!!");
                return;
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                LogUtil.d(LOGTAG + "[BmpSaver]onPostExecute, path = " + path);
                // A failed save shows a toast only when storage was full; any other failure is
                // silent.
                if (path == null) {
                    if (caseToShowToast == 4) {
                        Toast.makeText(mContext, getResources().getString(R.string.drawingboard_comm_st_storage_full), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Cases 2 and 3 show a toast with the file name, and case 1 shows none.
                    if (caseToShowToast != 1) {
                        String pre_string = null;
                        if (caseToShowToast == 3) {
                            pre_string = getResources().getString(R.string.toast_new_drawing, fileName);
                        } else if (caseToShowToast == 2) {
                            pre_string = getResources().getString(R.string.toast_drawing_photo, fileName);
                        }
                        Toast.makeText(mContext, pre_string, Toast.LENGTH_SHORT).show();
                    }
                }
                // The result is set before finish so the caller receives it.
                backScreenShotActivity(path);
                DrawActivity.this.finish();
            }
        }
    }

    HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver = new HtcCommonUtil.ThemeChangeObserver() {
        @Override
        public void onThemeChange(int resourceId) {
            // Both registered ids only set the flag; the recreate itself waits until onResume.
            switch(resourceId){
                case 0:
                case 1:
                    mIsThemeChanged = true;
                    break;
            }
        }
    };
}
