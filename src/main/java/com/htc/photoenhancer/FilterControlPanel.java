/*
 * Runs the photo enhancer's filter control panel. It lazily inflates the panel layout, builds one
 * control object per adjustment and wires each control's callbacks to the matching filter inside
 * the current FilterSupport. User edits flow from a control through a listener that turns slider
 * progress into a filter value, stores it on the filter fetched by id, then reports the whole
 * FilterSupport to the registered OnFilterValueChangeListener. The reverse path,
 * updateFilterControlPanelValue, reads each filter and pushes its values into the controls. Show,
 * hide and update requests arrive as messages on mHandler, and each entry point that needs views
 * runs init() first unless mInitialized is already set.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.photoenhancer.Effect.AutoEnhanceFilter;
import com.htc.photoenhancer.Effect.BrightnessFilter;
import com.htc.photoenhancer.Effect.ContrastFilter;
import com.htc.photoenhancer.Effect.EffectStore;
import com.htc.photoenhancer.Effect.ExposureFilter;
import com.htc.photoenhancer.Effect.FilterEditable;
import com.htc.photoenhancer.Effect.FilterSupport;
import com.htc.photoenhancer.Effect.LevelsFilter;
import com.htc.photoenhancer.Effect.NoiseFilter;
import com.htc.photoenhancer.Effect.SaturationFilter;
import com.htc.photoenhancer.Effect.SharpnessFilter;
import com.htc.photoenhancer.Effect.VignetteFilter;
import com.htc.photoenhancer.Effect.WhiteBalanceFilter;
import com.htc.photoenhancer.utility.DisplayUtil;

public class FilterControlPanel {
    private static final String TAG = FilterControlPanel.class.getName();

    /**
     * Passed unchanged to every control; updateFilterControlPanelValue does nothing while it is
     * null.
     */
    private Handler mPEHandler = null;
    /**
     * Starts as whatever view the constructor received; if that is a ViewStub, init() replaces it
     * with the inflated view, so lookups through this field only find controls after init().
     */
    View mFilterControlLayout = null;

    // ----------- To handle the things at the control panel. -------------
    private RelativeLayout mRelativeLayout = null;
    private Context mContext = null;

    /**
     * These control objects stay null until init(). The hide methods null-check them, while
     * showFilterControl and the update paths rely on init() having run.
     */
    private FilterAutoEnhance mFilterAutoEnhance         = null;
    private FilterTwoBar      mFilterWhiteBalance        = null;
    private FilterProgressBar mFilterExposure            = null;
    private FilterProgressBar mFilterContrast            = null;
    private FilterProgressBar mFilterBrightness          = null;
    private FilterProgressBar mFilterSaturation          = null;
    private FilterProgressBar mFilterSharpness           = null;
    private FilterProgressBar mFilterNoise               = null;
    private FilterTwoBar      mFilterVignette            = null;
    private FilterAdjustmentBar mFilterLevels = null;

    /**
     * Source of the filters that the listeners write into; while it is null every listener returns
     * early and getFilterCount reports 0.
     */
    FilterSupport mFilterSupport;
    /**
     * Set only at the end of init(); the handler, relayout and the update paths check it to decide
     * whether init() must run first or whether a hide request can be ignored.
     */
    boolean mInitialized = false;
    OnFilterValueChangeListener mOnFilterValueChangeListener;
    /**
     * Remembered by relayout even before init(), so init() can apply the latest orientation once
     * the controls exist.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Only stores references and touches no views, which lets the layout still be an uninflated
     * ViewStub at this point.
     */
    public FilterControlPanel (Handler handler, View layout, Context context) {
        this.mPEHandler = handler;
        this.mFilterControlLayout = layout;
        this.mContext = context;
    }

    /**
     * Builds all controls and their listeners in one pass, then marks the panel initialized and
     * relayouts it. A second call would rebuild every control and listener, so callers guard it
     * with mInitialized. The stub is inflated once because the inflated view replaces it in
     * mFilterControlLayout.
     */
    final void init() {
        if(mFilterControlLayout instanceof ViewStub) {
            mFilterControlLayout = ((ViewStub)mFilterControlLayout).inflate();
        }
        mRelativeLayout = (RelativeLayout) mFilterControlLayout.findViewById(R.id.baselayout);
        RotateRelativeLayout rotateRelativeLayout;
        rotateRelativeLayout = (RotateRelativeLayout) mFilterControlLayout.findViewById(R.id.rotatelayout);
        // The rotate container is always set to portrait here; mOrientation only drives the
        // relayout of the individual controls.
        rotateRelativeLayout.setOrientation(Configuration.ORIENTATION_PORTRAIT);

        // Each control is bound to a filter id (100 = auto enhance) and its UI elements.
        mFilterAutoEnhance = new FilterAutoEnhance(100,
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.autoenhance_checkbox_layout),
                mFilterControlLayout.findViewById(R.id.autoenhance_text),
                (HtcCheckBox) mFilterControlLayout.findViewById(R.id.autoenhance_checkbox),
                mPEHandler, mContext);

        // Writes the auto enhance value into the filter and notifies the listener.
        mFilterAutoEnhance.setOnValueChangeListner(new AutoEnhanceListener() {
            @Override
            public void onValueChanged(int value) {
                // Auto enhance has no fromUser check, so every value the control reports is
                // written raw into the filter.
                if (mFilterSupport == null) return;

                // Filters are looked up by id on every change, so swapping the FilterSupport takes
                // effect without rebuilding any listener.
                AutoEnhanceFilter f = (AutoEnhanceFilter) mFilterSupport.getFilter(100);
                if (f != null) {
                    f.setValue(value);
                    // The whole FilterSupport is passed on as FilterEditable, so the object given
                    // to setFilterSupport must implement that interface or this cast fails.
                    if (mOnFilterValueChangeListener != null)
                       mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });

        // White balance is controlled by the temperature bar, the tint bar
        // and the white balance button.
        mFilterWhiteBalance = new FilterTwoBar(
                101,
                102,
                103,
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.whitebalance_bar_layout),
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.whitebalance_temp_layout),
                (TextView)mFilterControlLayout.findViewById(R.id.whitebalance_temp_text),
                (SeekBar)mFilterControlLayout.findViewById(R.id.effect_control_bar_temp),
                mFilterControlLayout.findViewById(R.id.touch_receiver_temp),
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.whitebalance_tint_layout),
                (TextView)mFilterControlLayout.findViewById(R.id.whitebalance_tint_text),
                (SeekBar)mFilterControlLayout.findViewById(R.id.effect_control_bar_tint),
                mFilterControlLayout.findViewById(R.id.touch_receiver_tint),
                (HtcImageButton)mFilterControlLayout.findViewById(R.id.btn_whitebalance),
                mPEHandler, mContext, mHandler);

        // Sets mode, temperature and tint of the white balance filter at once.
        mFilterWhiteBalance.setOnValueChangeListener(new ValueChangeListener() {
            @Override
            public void onValueChanged(int mode, int temp, int tint, boolean auto) {
                // Only reports flagged auto change the filter; mode, temperature and tint are then
                // set together before a single notification.
                if (!auto) return;
                if (mFilterSupport == null) return;
                
                WhiteBalanceFilter f = (WhiteBalanceFilter) mFilterSupport.getFilter(101);
                if (f != null) {
                    f.setMode(mode);
                    f.setTemp(temp);
                    f.setTint(tint);                    
                    if (mOnFilterValueChangeListener != null)
                       mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });

        // The temperature bar sets the temperature and resets the mode to 0.
        mFilterWhiteBalance.setOnProgressChangeListener1(new ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                // Progress listeners skip changes not made by the user, so any progress change a
                // control reports with fromUser false writes nothing back into the filter.
                if (!fromUser) return;
                if (mFilterSupport == null) return;

                WhiteBalanceFilter f = (WhiteBalanceFilter) mFilterSupport.getFilter(101);
                if (f != null) {
                    // The temperature bar is inverted around 50: progress 20 gives temperature 30,
                    // progress 50 gives 0, progress 80 gives -30.
                    progress = (progress * -1) + 50;
                    f.setTemp(progress);
                    f.setMode(0);
                    if (mOnFilterValueChangeListener != null)
                       mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });

        // The tint bar sets the tint and resets the mode to 0.
        mFilterWhiteBalance.setOnProgressChangeListener2(new ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                if (!fromUser) return;
                if (mFilterSupport == null) return;

                WhiteBalanceFilter f = (WhiteBalanceFilter) mFilterSupport.getFilter(101);
                if (f != null) {
                    // Tint is offset but not inverted: progress 80 gives tint 30, progress 20
                    // gives -30.
                    progress = (progress * 1) - 50;
                    f.setTint(progress);
                    f.setMode(0);
                    if (mOnFilterValueChangeListener != null)
                       mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });

        // Exposure, contrast, brightness and saturation pass null for both icon views; only
        // sharpness and noise receive the up and down icons.
        mFilterExposure = new FilterProgressBar(
                116,
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.exposure_bar_layout),
                (SeekBar)mFilterControlLayout.findViewById(R.id.effect_control_bar_exposure),
                mFilterControlLayout.findViewById(R.id.effect_control_bar_touch_receiver_exposure),
                null, null,
                mPEHandler, mContext, mHandler);
        mFilterExposure.setOnProgressChangeListner(new ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                if (!fromUser) return;
                if (mFilterSupport == null) return;

                ExposureFilter f = (ExposureFilter) mFilterSupport.getFilter(116);
                if (f != null) {
                    // Exposure inverts the bar as 100 - progress: progress 30 stores 70 and
                    // progress 100 stores 0.
                    f.setValue((progress * -1) + 100);
                    if (mOnFilterValueChangeListener != null)
                       mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });

        mFilterContrast = new FilterProgressBar(
                117,
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.contrast_bar_layout),
                (SeekBar)mFilterControlLayout.findViewById(R.id.effect_control_bar_contrast),
                mFilterControlLayout.findViewById(R.id.effect_control_bar_touch_receiver_contrast),
                null, null,
                mPEHandler, mContext, mHandler);
        mFilterContrast.setOnProgressChangeListner(new ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                if (!fromUser) return;
                if (mFilterSupport == null) return;

                ContrastFilter f = (ContrastFilter) mFilterSupport.getFilter(117);
                if (f != null) {
                    // Contrast uses the same inversion as exposure: progress 40 stores 60.
                    f.setValue((progress * -1) + 100);
                    if (mOnFilterValueChangeListener != null)
                       mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });

        mFilterBrightness = new FilterProgressBar(
                118,
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.brightness_bar_layout),
                (SeekBar)mFilterControlLayout.findViewById(R.id.effect_control_bar_brightness),
                mFilterControlLayout.findViewById(R.id.effect_control_bar_touch_receiver_brightness),
                null, null,
                mPEHandler, mContext,  mHandler);
        mFilterBrightness.setOnProgressChangeListner(new ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                if (!fromUser) return;
                if (mFilterSupport == null) return;

                BrightnessFilter f = (BrightnessFilter) mFilterSupport.getFilter(118);
                if (f != null) {
                    // Brightness inverts around 255: progress 55 stores 200 and progress 255
                    // stores 0.
                    f.setValue((progress * -1) + 255);
                    if (mOnFilterValueChangeListener != null)
                       mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });

        mFilterSaturation = new FilterProgressBar(
                119,
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.saturation_bar_layout),
                (SeekBar)mFilterControlLayout.findViewById(R.id.effect_control_bar_saturation),
                mFilterControlLayout.findViewById(R.id.effect_control_bar_touch_receiver_saturation),
                null, null,
                mPEHandler, mContext,  mHandler);
        mFilterSaturation.setOnProgressChangeListner(new ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                if (!fromUser) return;
                if (mFilterSupport == null) return;

                SaturationFilter f = (SaturationFilter) mFilterSupport.getFilter(119);
                if (f != null) {
                    // Saturation inverts around 200: progress 50 stores 150.
                    f.setValue((progress * -1) + 200);
                    if (mOnFilterValueChangeListener != null)
                       mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });

        // Sharpness and noise are handed the same up_icon and down_icon views, so the two controls
        // share those icons.
        mFilterSharpness = new FilterProgressBar(
                120,
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.sharpness_bar_layout),
                (SeekBar)mFilterControlLayout.findViewById(R.id.effect_control_bar_sharpness),
                mFilterControlLayout.findViewById(R.id.effect_control_bar_touch_receiver_sharpness),
                (ImageView)mFilterControlLayout.findViewById(R.id.up_icon),
                (ImageView)mFilterControlLayout.findViewById(R.id.down_icon),
                mPEHandler, mContext, mHandler);
           mFilterSharpness.setOnProgressChangeListner(new ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                if (!fromUser) return;
                if (mFilterSupport == null) return;

                SharpnessFilter f = (SharpnessFilter) mFilterSupport.getFilter(120);
                if (f != null) {
                    // Sharpness scales each progress step by 4096 and inverts it: progress 0
                    // stores 28672, progress 2 stores 20480, progress 7 stores 0.
                    f.setValue(progress * -4096 + 28672);
                    if (mOnFilterValueChangeListener != null)
                       mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });

        mFilterNoise = new FilterProgressBar(
                121,
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.noise_bar_layout),
                (SeekBar)mFilterControlLayout.findViewById(R.id.effect_control_bar_noise),
                mFilterControlLayout.findViewById(R.id.effect_control_bar_touch_receiver_noise),
                (ImageView)mFilterControlLayout.findViewById(R.id.up_icon),
                (ImageView)mFilterControlLayout.findViewById(R.id.down_icon),
                mPEHandler, mContext, mHandler);
        mFilterNoise.setOnProgressChangeListner(new ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                if (!fromUser) return;
                if (mFilterSupport == null) return;

                NoiseFilter f = (NoiseFilter) mFilterSupport.getFilter(121);
                if (f != null) {
                    // Noise inverts around 200 like saturation: progress 120 stores 80.
                    f.setValue(progress * -1 + 200);
                    if (mOnFilterValueChangeListener != null)
                       mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });

        // Vignette reuses the two-bar control with no button. Lookups use filter id 122, while
        // setVignetteValue sends the level under 123 and the transition under 124.
        mFilterVignette = new FilterTwoBar(
                122,
                123,
                124,
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.vignette_bar_layout),
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.vignette_level_layout),
                (TextView)mFilterControlLayout.findViewById(R.id.vignette_level_text),
                (SeekBar)mFilterControlLayout.findViewById(R.id.effect_control_bar_vignette_level),
                mFilterControlLayout.findViewById(R.id.touch_receiver_vignette_level),
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.vignette_fade_layout),
                (TextView)mFilterControlLayout.findViewById(R.id.vignette_fade_text),
                (SeekBar)mFilterControlLayout.findViewById(R.id.effect_control_bar_vignette_fade),
                mFilterControlLayout.findViewById(R.id.touch_receiver_vignette_fade),
                null,
                mPEHandler, mContext, mHandler);
        mFilterVignette.setOnProgressChangeListener1(new ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                if (!fromUser) return;
                if (mFilterSupport == null) return;

                VignetteFilter f = (VignetteFilter) mFilterSupport.getFilter(122);
                if (f != null) {
                    // The level bar is offset without inversion: progress 20 stores level 120.
                    f.setLevel((progress * 1) + 100);
                    if (mOnFilterValueChangeListener != null)
                       mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });
        mFilterVignette.setOnProgressChangeListener2(new ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                if (!fromUser) return;
                if (mFilterSupport == null) return;

                VignetteFilter f = (VignetteFilter) mFilterSupport.getFilter(122);
                if (f != null) {
                    // The fade bar sets the transition inverted around 100: progress 30 stores 70.
                    f.setTransition((progress * -1) + 100);
                    if (mOnFilterValueChangeListener != null)
                       mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });

        // Levels uses three thumbs over one bar plus an auto-levels button, all under filter id
        // 112.
        mFilterLevels = new FilterAdjustmentBar(
                112,
                (RelativeLayout)mFilterControlLayout.findViewById(R.id.levels_bar_layout),
                (SeekBarImageView)mFilterControlLayout.findViewById(R.id.effect_control_bar_levels),
                (ImageView)mFilterControlLayout.findViewById(R.id.effect_control_thumb_white_levels),
                (ImageView)mFilterControlLayout.findViewById(R.id.effect_control_thumb_gray_levels),
                (ImageView)mFilterControlLayout.findViewById(R.id.effect_control_thumb_black_levels),
                mFilterControlLayout.findViewById(R.id.effect_control_bar_touch_receiver_levels),
                (HtcImageButton)mFilterControlLayout.findViewById(R.id.btn_auto_levels),
                mPEHandler, mContext, mHandler);
        mFilterLevels.setOnValueChangeListener(new LevelsChangeListener() {
            @Override
            public void onValueChanged(int white, int gray, int black, int auto) {
                // Unlike the slider listeners there is no fromUser test here; every report writes
                // all four values before one notification.
                if (mFilterSupport == null) return;
                LevelsFilter f = (LevelsFilter) mFilterSupport.getFilter(112);
                if (f != null) {
                    f.setWhite(white);
                    f.setGray(gray);
                    f.setBlack(black);
                    f.setAuto(auto);
                    if (mOnFilterValueChangeListener != null)
                        mOnFilterValueChangeListener.onFilterValueChanged((FilterEditable) mFilterSupport);
                }
            }
        });

        mInitialized = true;
        // Applies any orientation given to relayout before init(); if none was given, this passes
        // ORIENTATION_UNDEFINED.
        relayout(mOrientation);
    }

    /**
     * Replacing the filter source refreshes the controls from it at once; passing null leaves the
     * controls unchanged and makes the listeners inert.
     */
    public void setFilterSupport(FilterSupport fs) {
        mFilterSupport = fs;
        updateFilterControlPanelValue();
    }

    /**
     * Stores the orientation first so that a call before init() is not lost. Afterwards it sets
     * the base layout width from resources, using the FWVGA dimension instead when DisplayUtil
     * reports such a screen, and forwards the orientation to every control.
     */
    public void relayout(int orientation) {
        mOrientation = orientation;
        if (!mInitialized)
            return;
        android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)mRelativeLayout.getLayoutParams();
        params.width = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_effect_control_width);
        if(DisplayUtil.isFWVGA(mContext)){
            params.width = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_effect_control_width);
        }
        mRelativeLayout.setLayoutParams(params);

        mFilterAutoEnhance.relayout(orientation);
        mFilterWhiteBalance.relayout(orientation);
        mFilterExposure.relayout(orientation);
        mFilterContrast.relayout(orientation);
        mFilterBrightness.relayout(orientation);
        mFilterSaturation.relayout(orientation);
        mFilterSharpness.relayout(orientation);
        mFilterNoise.relayout(orientation);
        mFilterVignette.relayout(orientation);
        mFilterLevels.relayout(orientation);
    }

    /**
     * Routes a UI update by filter id in arg1. The value arrives as a String in obj and is parsed
     * as an int, or as a float for levels, so a non-String obj fails the cast and a non-numeric
     * string throws NumberFormatException. White balance, vignette and levels also take arg2 to
     * pick which part to update; unknown ids are ignored.
     */
    final void updateFilterUI(Message msg) {
        if (!mInitialized)
            init();
        
        switch (msg.arg1) {
            case 100:
                mFilterAutoEnhance.updateUI(Integer.parseInt((String)msg.obj));
                break;
            case 101:
                mFilterWhiteBalance.updateUI(msg.arg2, Integer.parseInt((String)msg.obj));
                break;
            case 116:
                mFilterExposure.updateUI(Integer.parseInt((String)msg.obj));
                break;
            case 117:
                mFilterContrast.updateUI(Integer.parseInt((String)msg.obj));
                break;
            case 118:
                mFilterBrightness.updateUI(Integer.parseInt((String)msg.obj));
                break;
            case 119:
                mFilterSaturation.updateUI(Integer.parseInt((String)msg.obj));
                break;
            case 120:
                mFilterSharpness.updateUI(Integer.parseInt((String)msg.obj));
                break;
            case 121:
                mFilterNoise.updateUI(Integer.parseInt((String)msg.obj));
                break;
            case 122:
                mFilterVignette.updateUI(msg.arg2, Integer.parseInt((String)msg.obj));
                break;
            case 112:
                mFilterLevels.updateUI(msg.arg2, Float.parseFloat((String)msg.obj));
                break;
        }
    }

    /**
     * Field initializers run before the constructor body, so this handler exists before init()
     * passes it to the controls. The no-argument Handler constructor binds it to the looper of the
     * thread that creates the panel. Show and update messages run init() on demand, while hide
     * messages do nothing before init().
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // show the given filter control
                case 1000:
                    if (!mInitialized)
                        init();
                    mFilterControlLayout.setVisibility(View.VISIBLE);
                    // showFilterControl hides every control before showing the chosen one.
                    showFilterControl(msg.arg1);
                    break;

                // update the UI of a filter control
                case 1003:
                    if (!mInitialized)
                        init();
                    updateFilterUI(msg);
                    break;

                // hide every filter control except the given one
                case 1029:
                    // Before init() there are no controls, so this message is ignored.
                    if (mInitialized)
                        hideAllFilterControlsExcepts(msg.arg1);
                    break;

                // show the panel
                case 1007:
                    if (!mInitialized)
                        init();
                    mFilterControlLayout.setVisibility(View.VISIBLE);
                    break;

                // hide all filter controls and the panel
                case 1001:
                    if (mInitialized) {
                        hideAllFilterControls();
                        mFilterControlLayout.setVisibility(View.INVISIBLE);
                    }
                    break;

                // hide the panel
                case 1006:
                    if (mInitialized)
                        mFilterControlLayout.setVisibility(View.INVISIBLE);
                    break;

                // show the given filter control
                case 1030:
                    if (!mInitialized)
                        init();
                    mFilterControlLayout.setVisibility(View.VISIBLE);
                    // Handled the same way as 1000.
                    showFilterControl(msg.arg1);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Hides every control whose ids do not include filterid and leaves the matching control's
     * visibility as it is; an unknown id hides all of them.
     */
    final void hideAllFilterControlsExcepts(int filterid) {
        if (mFilterAutoEnhance != null && filterid != 100)
            mFilterAutoEnhance.hide();
        if (mFilterWhiteBalance != null) {
            // White balance stays visible for 101, 102 and 103, matching showFilterControl(). Auto
            // enhance stays visible only for 100.
            if (filterid!= 101 && filterid != 103 && filterid != 102)
                mFilterWhiteBalance.hide();
        }
        if (mFilterExposure != null) {
            if (filterid != 116)
                mFilterExposure.hide();
        }
        if (mFilterContrast != null) {
            if (filterid != 117)
                mFilterContrast.hide();
        }
        if (mFilterBrightness != null) {
            if (filterid != 118)
                mFilterBrightness.hide();
        }
        if (mFilterSaturation != null) {
            if (filterid != 119)
                mFilterSaturation.hide();
        }
        if (mFilterSharpness != null) {
            if (filterid != 120)
                mFilterSharpness.hide();
        }
        if (mFilterNoise !=null) {
            if (filterid != 121)
                mFilterNoise.hide();
        }
        if (mFilterVignette != null) {
            if (filterid != 122 && filterid != 124 && filterid != 123)
                mFilterVignette.hide();
        }
        if (mFilterLevels != null) {
            if (filterid != 112)
                mFilterLevels.hide();
        }
        // Runs after all the hide() calls, so nothing later in this method touches the up and down
        // icons that sharpness and noise share.
        if (mFilterSharpness != null && filterid == 120)
            mFilterSharpness.keepUpDownIconShowing();
        if (mFilterNoise != null && filterid == 121)
            mFilterNoise.keepUpDownIconShowing();

    }

    /**
     * The null checks let this run before init() without failing.
     */
    final void hideAllFilterControls() {
        if (mFilterAutoEnhance != null)
            mFilterAutoEnhance.hide();
        if (mFilterWhiteBalance != null)
            mFilterWhiteBalance.hide();
        if (mFilterExposure != null)
            mFilterExposure.hide();
        if (mFilterContrast != null)
            mFilterContrast.hide();
        if (mFilterBrightness != null)
            mFilterBrightness.hide();
        if (mFilterSaturation != null)
            mFilterSaturation.hide();
        if (mFilterSharpness != null)
            mFilterSharpness.hide();
        if (mFilterNoise !=null)
             mFilterNoise.hide();
        if (mFilterVignette != null)
            mFilterVignette.hide();
        if (mFilterLevels != null)
            mFilterLevels.hide();
    }

    /**
     * Hides everything, then shows the one control for id; white balance answers to 101 to 103 and
     * vignette to 122 to 124. An unknown id leaves every control hidden. Needs init() first,
     * because the show calls are not null-checked.
     */
    final void showFilterControl(int id) {
        hideAllFilterControls();

        Log.d(TAG, "showFilterControl filterId = " + id);

        switch (id) {
            case 100:
                mFilterAutoEnhance.show();
                break;
            case 101:
            case 102:
            case 103:
                mFilterWhiteBalance.show();
                break;
            case 116:
                mFilterExposure.show();
                break;
            case 117:
                mFilterContrast.show();
                break;
            case 118:
                mFilterBrightness.show();
                break;
            case 119:
                mFilterSaturation.show();
                break;
            case 120:
                mFilterSharpness.show();
                break;
            case 121:
                mFilterNoise.show();
                break;
            case 122:
            case 123:
            case 124:
                mFilterVignette.show();
                break;
            case 112:
                mFilterLevels.show();
                break;
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null stops the
     * notifications.
     */
    public void setOnFilterValueChangeListener(OnFilterValueChangeListener listener) {
        mOnFilterValueChangeListener = listener;
    }
    
    /**
     * Returns 0 when no filter source is set instead of failing.
     */
    public int getFilterCount() {
        return mFilterSupport == null ? 0 : mFilterSupport.getCount();
    }
    
    public FilterSupport getFilterSupport() {
        return mFilterSupport;
    }
    
    /**
     * Exposes mHandler so other code can post the show, hide and update messages handled above.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Pushes the current filter values into the controls. It does nothing unless both a filter
     * source and mPEHandler are set, and it builds the controls first if needed. Each filter is
     * looked up by id and skipped when absent, so a FilterSupport holding only some filters
     * updates only those controls.
     */
    public void updateFilterControlPanelValue() {

        if (mFilterSupport != null) {
            if (mPEHandler != null) {

                if (!mInitialized)
                    init();

                EffectStore.Filter filter = null;
                FilterSupport filterSupport = mFilterSupport;

                filter = filterSupport.getFilter(100);
                if (filter != null)
                    setAutoEnhanceValue((AutoEnhanceFilter) filter);
                filter = filterSupport.getFilter(116);
                if (filter != null)
                    setExposureValue((ExposureFilter) filter);
                filter = filterSupport.getFilter(117);
                if (filter != null)
                    setContrastValue((ContrastFilter) filter);
                filter = filterSupport.getFilter(118);
                if (filter != null)
                    setBrightnessValue((BrightnessFilter) filter);
                filter = filterSupport.getFilter(119);
                if (filter != null)
                    setSaturationValue((SaturationFilter) filter);
                filter = filterSupport.getFilter(120);
                if (filter != null)
                    setSharpnessValue((SharpnessFilter) filter);
                filter = filterSupport.getFilter(121);
                if (filter != null)
                    setNoiseValue((NoiseFilter) filter);
                filter = filterSupport.getFilter(101);
                if (filter != null)
                    setWhiteBalanceValue((WhiteBalanceFilter) filter);
                filter = filterSupport.getFilter(112);
                if (filter != null)
                    setLevelsValue((LevelsFilter) filter);
                // Vignette is read through id 122 only; its two bars are addressed as 123 and 124
                // inside setVignetteValue.
                filter = filterSupport.getFilter(122);
                if (filter != null)
                    setVignetteValue((VignetteFilter) filter);
            }
        }
    }

    /**
     * Each setter like this passes the filter's stored value on unchanged; none of the listeners'
     * progress arithmetic is undone here.
     */
    private void setAutoEnhanceValue(AutoEnhanceFilter filter) {
        int value = filter.getValue();
        mFilterAutoEnhance.updateUI(value);
    }

    private void setExposureValue(ExposureFilter filter) {
        int value = filter.getValue();
        mFilterExposure.updateUI(value);
    }

    private void setContrastValue(ContrastFilter filter) {
        int value = filter.getValue();
        mFilterContrast.updateUI(value);
    }

    private void setBrightnessValue(BrightnessFilter filter) {
        int value = filter.getValue();
        mFilterBrightness.updateUI(value);
    }

    private void setSaturationValue(SaturationFilter filter) {
        int value = filter.getValue();
        mFilterSaturation.updateUI(value);
    }

    private void setSharpnessValue(SharpnessFilter filter) {
        int value = filter.getValue();
        mFilterSharpness.updateUI(value);
    }

    private void setNoiseValue(NoiseFilter filter) {
        int value = filter.getValue();
        mFilterNoise.updateUI(value);
    }

    /**
     * Sends temperature, tint and mode as three updates under ids 102, 103 and 104, reusing one
     * local for all three, with the mode last.
     */
    private void setWhiteBalanceValue(WhiteBalanceFilter filter) {
        int temp = filter.getTemp();
        mFilterWhiteBalance.updateUI(102, temp);
        temp = filter.getTint();
        mFilterWhiteBalance.updateUI(103, temp);
        temp = filter.getMode();
        mFilterWhiteBalance.updateUI(104, temp);
    }

    /**
     * White and black are divided by 255f, and gray becomes its position between black and white.
     * For white 255, black 0 and gray 128 this gives 1.0, 0.0 and about 0.502; for black 50, white
     * 250 and gray 150 the gray value is 0.5. The cast makes the gray division floating point, so
     * equal white and black give an infinite or NaN value instead of an exception.
     */
    private void setLevelsValue(LevelsFilter filter) {
        mFilterLevels.setValue(113, filter.getWhite()/255f);
        mFilterLevels.setValue(115, filter.getBlack()/255f);
        float gray = (float) (filter.getGray() - filter.getBlack())/(filter.getWhite() - filter.getBlack());
        mFilterLevels.setValue(114, gray);
    }

    /**
     * The level goes under 123 and the transition under 124, matching the two bar ids given to the
     * vignette control in init().
     */
    private void setVignetteValue(VignetteFilter filter) {
        mFilterVignette.updateUI(123, filter.getLevel());
        mFilterVignette.updateUI(124, filter.getTransition());
    }
}
