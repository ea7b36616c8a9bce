/*
 * Drives the on-screen controls of the custom filter screen. Each preset id decides which widgets
 * appear: the auto-enhance check box, the white balance button with its popup, the auto levels
 * button, one or two seek bars with text hints, and the zoom icons. setPreset hides every child of
 * the parent, shows the widgets for that id through initPreset, then loads the preset's effect
 * values into them through updatePresetValue. User input from the check box, buttons, seek bars
 * and popup is passed to the fragment's applyFilterValueChanged together with a display string.
 * relayout places the widgets for portrait or landscape. The listeners read mPreset, which only
 * setPreset assigns.
 */
package com.htc.photoenhancer.filters;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcCompoundButton;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.photoenhancer.Effect.EffectStore;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.widget.EnhancerSeekBar;
import com.htc.photoenhancer.widget.EnhancerSeekBar.SeekBarEventListener;
import com.htc.photoenhancer.widget.EnhancerSeekBar.SeekBarEventListener.TrackEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the white balance popup's item listener, so choices made in the popup come
 * back through onItemSelected.
 */
public class CustomFilterControl implements WhiteBalancePopup.OnItemSelectListener {

    /**
     * Inclusive integer display range for each preset id, used to turn a 0..1 fraction into the
     * number shown to the user. Ids with no entry have no range.
     */
    private static final Map<Long, Range> PresetRange = new HashMap<Long, Range>();
    static {
        PresetRange.put(1012L, new Range(0, 1));
        PresetRange.put(1013L, new Range(-100, 100));
        PresetRange.put(1014L, new Range(-100, 100));
        PresetRange.put(1015L, new Range(-100, 100));
        PresetRange.put(1016L, new Range(-100, 100));
        PresetRange.put(1017L, new Range(-100, 100));
        PresetRange.put(1018L, new Range(-100, 100));
        PresetRange.put(1019L, new Range(0, 7));
        PresetRange.put(1020L, new Range(0, 100));
        PresetRange.put(1021L, new Range(0, 100));
    }

    /**
     * Receives every value change. Each forwarding method checks it for null before calling it.
     */
    private final CustomFilterFragment mFragment;
    private final ViewGroup mParent;
    private final HtcCheckBox mAECheckBox;
    private final View mAEText;
    private final HtcImageButton mAutoBtn;
    private final HtcImageButton mAutoLevelsBtn;
    /**
     * Holds the gray thumb ratio for the three-thumb levels seek bar and keeps the thumbs spaced
     * apart. It is created before the listeners that use it.
     */
    private final LevelsFilterValueConstraint mLevesValueConstraint;
    private final WhiteBalancePopup mWBPopup;
    private final TextView mSeekBarHint1;
    private final TextView mSeekBarHint2;
    private final EnhancerSeekBar mSeekBar1;
    private final EnhancerSeekBar mSeekBar2;
    private final TextView mPanningText;
    private final View mZoomIcons;
    /**
     * The preset being edited. It stays null until setPreset receives a non-null preset.
     */
    private Preset mPreset;

    public CustomFilterControl(CustomFilterFragment fragment, ViewGroup parent) {
        mFragment = fragment;
        mParent = parent;

        // Built first because the auto levels and seek bar listeners below call into it.
        mLevesValueConstraint = new LevelsFilterValueConstraint();

        mAECheckBox = (HtcCheckBox)parent.findViewById(R.id.autoenhance_checkbox);
        mAEText = parent.findViewById(R.id.autoenhance_text);
        mAutoBtn = (HtcImageButton)parent.findViewById(R.id.btnAuto);
        mAutoLevelsBtn = (HtcImageButton)parent.findViewById(R.id.btnAutoLevels);
        mPanningText = (TextView)parent.findViewById(R.id.panning_hint_text);
        mSeekBarHint1 = (TextView)parent.findViewById(R.id.seek_bar_text_one);
        mSeekBarHint2 = (TextView)parent.findViewById(R.id.seek_bar_text_two);
        mSeekBar1 = new EnhancerSeekBar(parent.findViewById(R.id.seek_bar_one));
        mSeekBar2 = new EnhancerSeekBar(parent.findViewById(R.id.seek_bar_two));
        mZoomIcons = parent.findViewById(R.id.seek_bar_zoom_icons);

        // The popup is given this object as its listener, so a white balance choice ends in
        // onItemSelected.
        mWBPopup = new WhiteBalancePopup(fragment.getActivity(), this);

        // The views come from findViewById and may be absent from the layout, so a listener is
        // attached only when the view exists.
        if (mAECheckBox != null) {
            mAECheckBox.setOnCheckedChangeListener(new HtcCompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(HtcCompoundButton buttonView, boolean isChecked) {
                    onAECheckBoxChecked(isChecked);
                }

            });
        }

        if (mAutoBtn != null) {
            mAutoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the current preset so the popup opens against the effects being
                    // edited.
                    mWBPopup.showMenu(v, mPreset);
                }
            });
        }

        if (mAutoLevelsBtn != null) {
            mAutoLevelsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAutoLevelsBtnPressed();
                }
            });
        }

        if (mSeekBar1 != null) {
            mSeekBar1.addEventListener(new SeekBarEventListener() {

                @Override
                public void onValueChanged(TrackEvent ev, int value, boolean fromUser,
                        EnhancerSeekBar seekbar) {
                    // Seek bar 1 reports as index 0. Its percentage is read from the bar itself,
                    // so the fragment gets a fraction while the raw value is used for display.
                    CustomFilterControl.this
                            .onSeekBarValueChanged(ev, value, mSeekBar1.getProgressPercentage(),
                                    fromUser, 0, seekbar);
                }

            });
        }

        if (mSeekBar2 != null) {
            mSeekBar2.addEventListener(new SeekBarEventListener() {

                @Override
                public void onValueChanged(TrackEvent ev, int value, boolean fromUser,
                        EnhancerSeekBar seekbar) {
                    // Seek bar 2 reports as index 1, which white balance and vignette use for
                    // their second value.
                    CustomFilterControl.this
                            .onSeekBarValueChanged(ev, value, mSeekBar2.getProgressPercentage(),
                                    fromUser, 1, seekbar);
                }

            });
        }
    }

    /**
     * A null preset is ignored and the previous one stays current. Hiding runs first because the
     * branches in initPreset only make widgets visible and do not hide what an earlier preset
     * showed.
     */
    public void setPreset(Preset preset) {
        if (preset != null) {
            mPreset = preset;
            hideAll();
            initPreset(mPreset.getId());
            updatePresetValue(preset);
        }
    }

    /**
     * Returns the empty string when the effect at index is null or not an AbsImageFilterEffect.
     * Otherwise the effect's value is mapped through the preset's range, so for preset 1013 a
     * value of 0.75 gives -100 + round(200 * 0.75) = 50 and shows as "+50".
     */
    public String getPresetDisplayValue(Preset preset, int index) {
        String strValueToDisplay = "";
        EffectStore.IEffect effect = preset.getEffect(index);
        if (effect != null && effect instanceof EffectStore.AbsImageFilterEffect) {
            EffectStore.AbsImageFilterEffect effectImpl = (EffectStore.AbsImageFilterEffect) effect;
            strValueToDisplay = toDisplayString(preset.getId(), (float) effectImpl.getValue());
        }
        return strValueToDisplay;
    }

    /**
     * Rebuilds layout params for both seek bars, their hints and the zoom icons. In portrait the
     * bars are full-width rows stacked at the bottom. In landscape they become columns of width
     * enhancer_seekbar_main_size that fill the height. The popup is told about the change at the
     * end.
     */
    public void relayout(int orientation) {
        Resources res = mParent.getResources();

        RelativeLayout.LayoutParams sb1Param;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            sb1Param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, res
                    .getDimensionPixelOffset(
                            R.dimen.enhancer_seekbar_main_size));
            // Seek bar 1 sits on the parent's bottom edge. The other portrait widgets are placed
            // above it by id.
            sb1Param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            sb1Param.bottomMargin = res
                    .getDimensionPixelOffset(R.dimen.enhancer_seekbar_one_margin_bottom);
            sb1Param.leftMargin = sb1Param.rightMargin = res.getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_one_margin_leftright);
        } else {
            // In landscape, which bar sits at the right edge depends on how many hints are
            // currently visible. See isReverseSeekBar.
            sb1Param = createSeekBar1ParamsLandscape(res);
        }
        // The second argument tells the bar whether it is being laid out for portrait.
        mSeekBar1.relayout(sb1Param, orientation == Configuration.ORIENTATION_PORTRAIT);

        RelativeLayout.LayoutParams sb2Param;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            sb2Param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, res
                    .getDimensionPixelOffset(
                            R.dimen.enhancer_seekbar_main_size));
            // Seek bar 2 is stacked directly above seek bar 1 and uses the same side margins.
            sb2Param.addRule(RelativeLayout.ABOVE, R.id.seek_bar_one);
            sb2Param.leftMargin = sb2Param.rightMargin = res.getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_one_margin_leftright);
            sb2Param.bottomMargin = res.getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_two_margin_bottom);
        } else {
            sb2Param = createSeekBar2ParamsLandscape(res);
        }
        mSeekBar2.relayout(sb2Param, orientation == Configuration.ORIENTATION_PORTRAIT);

        RelativeLayout.LayoutParams hint1Param = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            hint1Param.addRule(RelativeLayout.ABOVE, R.id.seek_bar_one);
            hint1Param.leftMargin = res.getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_text_margin_left);
            // In portrait the hint sits just above its bar, indented by a fixed left margin.
            mSeekBarHint1.setLayoutParams(hint1Param);
        } else {
            hint1Param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            hint1Param.addRule(RelativeLayout.ALIGN_LEFT, R.id.seek_bar_one);
            // The params are attached before setHintMarginLandscape runs, because that method
            // casts and edits the params already on the view.
            mSeekBarHint1.setLayoutParams(hint1Param);
            setHintMarginLandscape(mSeekBarHint1);
        }

        RelativeLayout.LayoutParams hint2Param = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            hint2Param.addRule(RelativeLayout.ABOVE, R.id.seek_bar_two);
            hint2Param.leftMargin = res.getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_text_margin_left);
            mSeekBarHint2.setLayoutParams(hint2Param);
        } else {
            hint2Param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            hint2Param.addRule(RelativeLayout.ALIGN_LEFT, R.id.seek_bar_two);
            // The second hint follows the same landscape placement, tied to its own bar.
            mSeekBarHint2.setLayoutParams(hint2Param);
            setHintMarginLandscape(mSeekBarHint2);
        }

        RelativeLayout.LayoutParams zoomParam;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            zoomParam = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            zoomParam.addRule(RelativeLayout.ABOVE, R.id.seek_bar_one);
            zoomParam.leftMargin = zoomParam.rightMargin = res.getDimensionPixelOffset(R.dimen.margin_s);
            zoomParam.bottomMargin = res.getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_zoom_icons_margin_bottom);
        } else {
            // In landscape the zoom icons form a vertical strip to the left of seek bar 1, aligned
            // with its top and bottom edges.
            zoomParam = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            zoomParam.addRule(RelativeLayout.LEFT_OF, R.id.seek_bar_one);
            zoomParam.addRule(RelativeLayout.ALIGN_TOP, R.id.seek_bar_one);
            zoomParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.seek_bar_one);
            // The negative margin is margin_s minus the progress margin. It makes the strip reach
            // past both ends of the bar by that amount, so the icons line up with the bar's
            // progress ends.
            zoomParam.topMargin = -(res.getDimensionPixelOffset(R.dimen.margin_s) - res.getDimensionPixelOffset(R.dimen.enhancer_seekbar_progress_margin));
            zoomParam.bottomMargin = zoomParam.topMargin;
            zoomParam.rightMargin = res.getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_zoom_icons_margin_bottom);
        }
        mZoomIcons.setLayoutParams(zoomParam);

        View zoomOut = mZoomIcons.findViewById(R.id.seek_bar_zoom_out);
        if (zoomOut != null) {
            RelativeLayout.LayoutParams zoomOutParam = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Zoom out goes to the left end in portrait and to the bottom in landscape. Zoom in
            // takes the opposite end.
            zoomOutParam.addRule(orientation == Configuration.ORIENTATION_PORTRAIT ?
                    RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_BOTTOM);
            zoomOut.setLayoutParams(zoomOutParam);
        }

        View zoomIn = mZoomIcons.findViewById(R.id.seek_bar_zoom_in);
        if (zoomIn != null) {
            RelativeLayout.LayoutParams zoomInParam = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            zoomInParam.addRule(orientation == Configuration.ORIENTATION_PORTRAIT ?
                    RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_TOP);
            zoomIn.setLayoutParams(zoomInParam);
        }

        mWBPopup.onConfigurationChanged();
    }

    /**
     * Centres a hint over its landscape bar column. The text is measured with no constraints, and
     * half the leftover width becomes the left margin. With a column 120 px wide and text 80 px
     * wide, the margin is 20 px. If the text is wider than the column, the margin is negative. The
     * view must already carry RelativeLayout params.
     */
    private void setHintMarginLandscape(View hint) {
        Resources res = mParent.getResources();
        hint.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int width = hint.getMeasuredWidth();
        int margin = (res.getDimensionPixelOffset(R.dimen.enhancer_seekbar_main_size)
                - width) / 2;
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) hint
                .getLayoutParams();
        param.leftMargin = margin;
        hint.setLayoutParams(param);
    }

    /**
     * True when both hints are visible. In initPreset that happens only for the two-bar presets
     * 1013 and 1021. hideAll makes both hints invisible, so the answer depends on the current
     * preset.
     */
    private boolean isReverseSeekBar() {
        return mSeekBarHint1.getVisibility() == View.VISIBLE
                && mSeekBarHint2.getVisibility() == View.VISIBLE;
    }

    /**
     * Builds landscape params for seek bar 1: a column below its hint. With two bars it sits left
     * of seek bar 2. With one bar it is pinned to the parent's right edge with its own right
     * margin.
     */
    private RelativeLayout.LayoutParams createSeekBar1ParamsLandscape(Resources res) {
        RelativeLayout.LayoutParams sb1Param = new RelativeLayout.LayoutParams(res
                .getDimensionPixelOffset(R.dimen.enhancer_seekbar_main_size),
                LayoutParams.MATCH_PARENT);
        sb1Param.addRule(RelativeLayout.BELOW, R.id.seek_bar_text_one);
        sb1Param.bottomMargin = 0;
        sb1Param.leftMargin = 0;
        if (isReverseSeekBar()) {
            sb1Param.rightMargin = res.getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_two_margin_bottom);
            sb1Param.addRule(RelativeLayout.LEFT_OF, R.id.seek_bar_two);
        } else {
            sb1Param.rightMargin = res.getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_one_margin_l_right);
            sb1Param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        return sb1Param;
    }

    /**
     * Mirror of createSeekBar1ParamsLandscape. With two bars, seek bar 2 takes the right edge.
     * Otherwise it sits left of seek bar 1. Either way, when two bars are shown, the first one is
     * on the left.
     */
    private RelativeLayout.LayoutParams createSeekBar2ParamsLandscape(Resources res) {
        RelativeLayout.LayoutParams sb2Param = new RelativeLayout.LayoutParams(res
                .getDimensionPixelOffset(R.dimen.enhancer_seekbar_main_size),
                LayoutParams.MATCH_PARENT);
        sb2Param.addRule(RelativeLayout.BELOW, R.id.seek_bar_text_two);
        sb2Param.bottomMargin = 0;
        sb2Param.leftMargin = 0;
        if (isReverseSeekBar()) {
            sb2Param.rightMargin = res.getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_one_margin_l_right);
            sb2Param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            sb2Param.rightMargin = res.getDimensionPixelOffset(
                    R.dimen.enhancer_seekbar_two_margin_bottom);
            sb2Param.addRule(RelativeLayout.LEFT_OF, R.id.seek_bar_one);
        }
        return sb2Param;
    }

    /**
     * Shows the widgets and values of the current preset again without hiding anything first. It
     * does nothing before a preset has been set.
     */
    public void show() {
        if (mPreset != null) {
            initPreset(mPreset.getId());
            updatePresetValue(mPreset);
        }
    }

    /**
     * Only direct children of the parent are touched. INVISIBLE keeps them measured and laid out,
     * so the layout rules that refer to them by id still resolve, and the hint positions read in
     * initPreset stay meaningful.
     */
    public void hideAll() {
        for (int i = 0, n = mParent.getChildCount(); i < n; i++) {
            mParent.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the range before branching, but only the seek bar branches use it. Preset 1012
     * shows only the check box and its label.
     */
    private void initPreset(long id) {
        Range range = PresetRange.get(id);
        if (id == 1012L) {
            mAECheckBox.setVisibility(View.VISIBLE);
            mAEText.setVisibility(View.VISIBLE);
        } else if (id == 1013L) {
            // White balance: seek bar 1 is labelled tint and seek bar 2 temperature, matching
            // setAutoWhiteBalance, which sends tint on index 0 and temperature on index 1.
            mAutoBtn.setVisibility(View.VISIBLE);

            mSeekBarHint1.setText(R.string.photo_enhancer_filter_white_balance_tint);
            mSeekBarHint2.setText(R.string.photo_enhancer_filter_white_balance_temp);
            mSeekBarHint1.setVisibility(View.VISIBLE);
            mSeekBarHint2.setVisibility(View.VISIBLE);

            mSeekBar1.setAppearance(R.drawable.effects_progress_03, 0, range.mLower, range.mUpper);
            mSeekBar2.setAppearance(R.drawable.effects_progress_04, 0, range.mLower, range.mUpper);
            mSeekBar1.show();
            mSeekBar2.show();
        } else if (id == 1014L) {
            mAutoLevelsBtn.setVisibility(View.VISIBLE);

            mSeekBar1.setAppearance(R.drawable.effects_progress_02, 0, range.mLower, range.mUpper);
            // Three thumbs: black, gray and white.
            mSeekBar1.getMultiThumbSeekBar().initThumbs(3, null);
            // Starts the levels bar at progress 0. The stored thumb positions come afterwards
            // through updatePresetValue and LevelsFilterValueConstraint.setValue.
            mSeekBar1.setProgress(0);
            mSeekBar1.show();
        } else if (id == 1015L) {
            mSeekBar1.setAppearance(R.drawable.effects_progress_02, 0, range.mLower, range.mUpper);
            mSeekBar1.show();
        } else if (id == 1016L) {
            mSeekBar1.setAppearance(R.drawable.effects_progress_02, 0, range.mLower, range.mUpper);
            mSeekBar1.show();
        } else if (id == 1017L) {
            mSeekBar1.setAppearance(R.drawable.effects_progress_02, 0, range.mLower, range.mUpper);
            mSeekBar1.show();
        } else if (id == 1018L) {
            mSeekBar1.setAppearance(R.drawable.effects_progress_01, 0, range.mLower, range.mUpper);
            mSeekBar1.show();
        } else if (id == 1019L) {
            mSeekBar1.setAppearance(R.drawable.effects_progress_02, 0, range.mLower, range.mUpper);
            mSeekBar1.show();
            // Presets 1019 and 1020 also show the zoom icons strip next to their single bar.
            mZoomIcons.setVisibility(View.VISIBLE);
        } else if (id == 1020L) {
            mSeekBar1.setAppearance(R.drawable.effects_progress_02, 0, range.mLower, range.mUpper);
            mSeekBar1.show();
            mZoomIcons.setVisibility(View.VISIBLE);
        } else if (id == 1021L) {
            mSeekBarHint1.setText(R.string.photo_enhancer_filter_vignette_fade);
            mSeekBarHint2.setText(R.string.photo_enhancer_filter_vignette_level);
            mSeekBarHint1.setVisibility(View.VISIBLE);
            mSeekBarHint2.setVisibility(View.VISIBLE);

            mSeekBar1.setAppearance(R.drawable.effects_progress_02, 0, range.mLower, range.mUpper);
            mSeekBar2.setAppearance(R.drawable.effects_progress_02, 0, range.mLower, range.mUpper);
            mSeekBar1.show();
            mSeekBar2.show();
        }

        // In landscape the bar order depends on how many hints are now visible, so the hints are
        // re-centred. The bars are laid out again only if their on-screen order no longer matches.
        if (mParent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Force re-position
            boolean visible1 = mSeekBarHint1.getVisibility() == View.VISIBLE;
            boolean visible2 = mSeekBarHint2.getVisibility() == View.VISIBLE;
            if (visible1) {
                setHintMarginLandscape(mSeekBarHint1);
            }
            if (visible2) {
                setHintMarginLandscape(mSeekBarHint2);
            }
            boolean reversed = isReverseSeekBar();
            // The hints are left-aligned with their bars, so comparing the hints' last laid-out x
            // positions shows whether bar 1 is currently left of bar 2.
            boolean current = mSeekBarHint1.getX() < mSeekBarHint2.getX();
            // This amounts to reversed != current. For example, switching from a one-bar preset
            // (bar 1 on the right) to white balance (bar 1 should be on the left) triggers the
            // relayout.
            if (reversed && !current || !reversed && current) {
                Resources res = mParent.getResources();
                ViewGroup.LayoutParams seekParams1 = createSeekBar1ParamsLandscape(res);
                ViewGroup.LayoutParams seekParams2 = createSeekBar2ParamsLandscape(res);
                mSeekBar1.relayout(seekParams1, false);
                mSeekBar2.relayout(seekParams2, false);
            }
        }
    }

    /**
     * Sends each effect value to its widget by effect id, which is not the preset id. Effects that
     * are null, not filter effects, or have unlisted ids are skipped.
     */
    private void updatePresetValue(Preset preset) {
        for (EffectStore.IEffect effect : preset.getEffects()) {
            if (effect != null && effect instanceof EffectStore.AbsImageFilterEffect) {
                EffectStore.AbsImageFilterEffect effectImpl = (EffectStore.AbsImageFilterEffect) effect;
                switch (effectImpl.getEffectId()) {
                    case 1012:
                        // Any positive value counts as checked.
                        mAECheckBox.setChecked(effectImpl.getValue() > 0);
                        break;
                    case 1015:
                    case 1016:
                    case 1017:
                    case 1018:
                    case 1019:
                    case 1020:
                    case 1023:
                    case 1024:
                        // Effect ids 1015 to 1020, 1023 and 1024 all drive seek bar 1.
                        mSeekBar1.setProgress((float) effectImpl.getValue());
                        break;
                    case 1021:
                    case 1022:
                        // Effect ids 1021 and 1022 drive seek bar 2.
                        mSeekBar2.setProgress((float) effectImpl.getValue());
                        break;
                    case 1025:
                    case 1026:
                    case 1027:
                        // The three levels effects each position one thumb of the multi-thumb bar
                        // and refresh the stored gray ratio.
                        mLevesValueConstraint
                                .setValue(mSeekBar1, effectImpl.getEffectId(),
                                        (float) effectImpl.getValue());
                        break;
                }
            }
        }
    }

    private void onAECheckBoxChecked(final boolean checked) {
        if (mFragment != null) {
            // Uses the int display overload, so the check box shows "1" or "0" with no sign, since
            // 1012 is the only preset formatted without one.
            mFragment.applyFilterValueChanged(mPreset.getId(), 0, checked ? 1 : 0,
                    toDisplayString(1012L, (checked ? 1 : 0)));
        }
    }

    /**
     * Sends only key 1028 set to 1. The display string comes from the last value passed through
     * checkValueConstraint and is "+0" before any thumb has been dragged.
     */
    private void onAutoLevelsBtnPressed() {
        HashMap<Integer, Double> effects = new HashMap<Integer, Double>();
        mLevesValueConstraint.setAutoLevels(effects);
        onSeekBarValueChanged(effects,
                toDisplayString(1014L,
                        mLevesValueConstraint.getTheMostRecentValue()));
    }

    private void onSeekBarValueChanged(TrackEvent ev, int value, float percentage,
            boolean fromUser,
            int index, EnhancerSeekBar seekBar) {
        // Progress set from code, such as in updatePresetValue, is not forwarded. Only user drags
        // reach the fragment.
        if (fromUser) {
            long preset = mPreset.getId();
            // The levels preset sends all three thumb positions as one map, after the constraint
            // may have moved the dragged thumb or the gray thumb.
            if (preset == 1014L) {
                HashMap<Integer, Double> effects = new HashMap<Integer, Double>();
                value = mLevesValueConstraint.checkValueConstraint(seekBar, value, effects);
                onSeekBarValueChanged(effects, toDisplayString(preset, value));
            } else {
                // Other presets send the fraction for this bar's index. The display uses the raw
                // value, so 25 shows as "+25".
                onSeekBarValueChanged(index, percentage, toDisplayString(preset, value));
            }
            showPanningHint(ev, value);
        }
    }

    /**
     * Multi-value form, used for levels and auto levels.
     */
    private void onSeekBarValueChanged(HashMap<Integer, Double> effectValues, String strToDisplay) {
        if (mFragment != null) {
            mFragment.applyFilterValueChanged(mPreset.getId(), effectValues, strToDisplay);
        }
    }

    /**
     * Single-value form. Index 0 or 1 selects which of the preset's values changes.
     */
    private void onSeekBarValueChanged(int index, double value, String strToDisplay) {
        if (mFragment != null) {
            mFragment.applyFilterValueChanged(mPreset.getId(), index, value, strToDisplay);
        }
    }

    /**
     * The text is refreshed on every event. It appears at TRACK_START and disappears at TRACK_END,
     * and any other event only updates the number.
     */
    private void showPanningHint(TrackEvent ev, int value) {
        if (mPanningText != null) {
            mPanningText.setText(String.valueOf(value));
            switch (ev) {
                case TRACK_START:
                    mPanningText.setVisibility(View.VISIBLE);
                    break;
                case TRACK_END:
                    mPanningText.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Keeps the three levels thumbs ordered with a minimum gap. The gray thumb keeps its relative
     * place between black and white when an end thumb moves.
     */
    public class LevelsFilterValueConstraint {
        /**
         * Distance of gray from white as a fraction of the black-to-white span. With black 0, gray
         * 50 and white 200, this is (200 - 50) / 200 = 0.75.
         */
        private float mGrayRatio;

        /**
         * Last value returned by checkValueConstraint. It is used for the auto levels display
         * string.
         */
        private int theMostRecentValue;

        /**
         * Maps effect ids to thumbs (1025 white to thumb 2, 1026 gray to 1, 1027 black to 0) and
         * recomputes the ratio from all three. When black equals white the ratio is 0, which
         * avoids a zero divisor.
         */
        public void setValue(EnhancerSeekBar seekbar, int effectId, float progress) {
            switch (effectId) {
                case 1025:
                    seekbar.setProgress(2, progress);
                    break;
                case 1026:
                    seekbar.setProgress(1, progress);
                    break;
                case 1027:
                    seekbar.setProgress(0, progress);
                    break;
            }
            int mFreshValueWhite = seekbar.getProgress(2);
            int mFreshValueGray = seekbar.getProgress(1);
            int mFreshValueBlack = seekbar.getProgress(0);
            mGrayRatio = mFreshValueBlack == mFreshValueWhite ? 0 : (float) (mFreshValueWhite
                    - mFreshValueGray) / (mFreshValueWhite - mFreshValueBlack);
        }

        /**
         * Returns the value to display for the dragged thumb, and writes the three thumb fractions
         * plus key 1028 into effectValues.
         */
        private int checkValueConstraint(EnhancerSeekBar seekbar, int newValue,
                HashMap<Integer, Double> effectValues) {
            int index = seekbar.getActiveThumb();
            int max = seekbar.getMax();
            // The minimum gap is a tenth of the bar's maximum. With max 200 it is 20, so black and
            // white stay at least 40 apart.
            int minDiff = max / 10;

            // Thumb 0 is black, 1 is gray, 2 is white.
            int mFreshValueWhite = seekbar.getProgress(2);
            int mFreshValueGray = seekbar.getProgress(1);
            int mFreshValueBlack = seekbar.getProgress(0);

            switch (index) {
                case 0:
                    // If black is dragged to within two gaps of white, it is pushed back to white
                    // minus two gaps, and the displayed value follows. Otherwise gray is
                    // re-derived from the ratio. With white 200, black 100 and ratio 0.75, gray
                    // becomes 200 - (int) 75 = 125.
                    if ((mFreshValueWhite - mFreshValueBlack) < minDiff + minDiff) {
                        mFreshValueBlack = mFreshValueWhite - minDiff - minDiff;
                        seekbar.setProgress(0, mFreshValueBlack);
                        newValue = mFreshValueBlack;
                    } else {
                        mFreshValueGray = mFreshValueWhite - (int) ((mFreshValueWhite - mFreshValueBlack) * mGrayRatio);
                    }
                    break;
                case 2:
                    // Same rule for the white thumb, pushed up to black plus two gaps when too
                    // close.
                    if ((mFreshValueWhite - mFreshValueBlack) < minDiff * 2) {
                        mFreshValueWhite = mFreshValueBlack + minDiff * 2;
                        seekbar.setProgress(2, mFreshValueWhite);
                        newValue = mFreshValueWhite;
                    } else {
                        mFreshValueGray = mFreshValueWhite - (int) ((mFreshValueWhite - mFreshValueBlack) * mGrayRatio);
                    }
                    break;
            }
            // Gray is clamped to at least one gap from white, then from black. When both limits
            // apply, the black-side clamp runs last and wins.
            if (mFreshValueWhite - mFreshValueGray < minDiff) {
                mFreshValueGray = mFreshValueWhite - minDiff;
            }
            if (mFreshValueGray - mFreshValueBlack < minDiff) {
                mFreshValueGray = mFreshValueBlack + minDiff;
            }
            // When gray itself is dragged, its clamped position is displayed and becomes the new
            // ratio. Later moves of black or white then keep this proportion.
            if (index == 1) {
                newValue = mFreshValueGray;
                mGrayRatio = (float) (mFreshValueWhite - mFreshValueGray)
                        / (mFreshValueWhite - mFreshValueBlack);
            }
            // Gray is written back on every call, including the cases where it was only re-derived
            // or clamped.
            seekbar.setProgress(1, mFreshValueGray);
            effectValues.put(1025,
                    Double.valueOf(seekbar.getProgressPercentage(2)));
            effectValues.put(1026,
                    Double.valueOf(seekbar.getProgressPercentage(1)));
            effectValues.put(1027,
                    Double.valueOf(seekbar.getProgressPercentage(0)));
            // Key 1028 is sent as 0 here and as 1 by setAutoLevels.
            effectValues.put(1028, 0.0);
            theMostRecentValue = newValue;
            return newValue;
        }

        private int getTheMostRecentValue() {
            return theMostRecentValue;
        }

        /**
         * Fills the map with key 1028 set to 1 and no thumb positions.
         */
        private int setAutoLevels(HashMap<Integer, Double> effectValues) {
            int value = 1;
            effectValues.put(1028, Double.valueOf(value));
            return value;
        }
    }

    /**
     * Inclusive lower and upper bounds of a preset's displayed value.
     */
    private static class Range {
        int mLower;
        int mUpper;

        Range(int lower, int upper) {
            mLower = lower;
            mUpper = upper;
        }
    }

    /**
     * The popup supplies temperature, tint and the icon of the chosen item. The button takes that
     * icon so it shows the current choice.
     */
    @Override
    public void onItemSelected(int selected, int temp, int tint, int iconResId) {
        setAutoWhiteBalance(temp, tint);
        mAutoBtn.setIconResource(iconResId);
    }

    /**
     * Writes temperature into effect 1022 and tint into 1023, then reads back each effect's value
     * to position the bars and report to the fragment. A value whose effect is not found stays 0.
     */
    private void setAutoWhiteBalance(int temp, int tint) {
        float valueTemp = 0;
        float valueTint = 0;
        for (EffectStore.IEffect e : mPreset.getEffects()) {
            if (e != null && e instanceof EffectStore.AbsImageFilterEffect) {
                EffectStore.AbsImageFilterEffect ie = (EffectStore.AbsImageFilterEffect) e;
                switch (ie.getEffectId()) {
                    case 1022:
                        ie.setInternalValue(temp);
                        valueTemp = (float) ie.getValue();
                        break;
                    case 1023:
                        ie.setInternalValue(tint);
                        valueTint = (float) ie.getValue();
                        break;
                }
            }
        }
        if (mSeekBar1 != null) {
            // Seek bar 1 holds tint and seek bar 2 holds temperature, the same layout
            // updatePresetValue uses for effects 1023 and 1022.
            mSeekBar1.setProgress(valueTint);
        }
        if (mSeekBar2 != null) {
            mSeekBar2.setProgress(valueTemp);
        }
        // Both values are sent explicitly, with indices 0 for tint and 1 for temperature, matching
        // the seek bar listeners. The float overload maps each through the 1013 range, so a tint
        // of 0.5 shows as "+0".
        onSeekBarValueChanged(0, valueTint,
                toDisplayString(1013L, valueTint));
        onSeekBarValueChanged(1, valueTemp,
                toDisplayString(1013L, valueTemp));
    }

    /**
     * Preset 1012 shows the bare number. Every other preset shows an explicit sign, so 5 gives
     * "+5", -5 gives "-5" and 0 gives "+0".
     */
    private String toDisplayString(long preset, int val) {
        return preset == 1012L ? String.valueOf(val) : String.format(
                "%+d", val);
    }

    /**
     * Scales a 0..1 fraction onto the preset's range and rounds it. For 1019 (0..7), a fraction of
     * 0.4 gives 0 + round(2.8) = 3 and shows as "+3".
     */
    private String toDisplayString(long preset, float percent) {
        Range range = PresetRange.get(preset);
        int value = range.mLower + Math.round(((range.mUpper - range.mLower) * percent));
        return toDisplayString(preset, value);
    }
}
