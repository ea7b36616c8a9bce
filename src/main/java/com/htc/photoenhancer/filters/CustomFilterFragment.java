/*
 * Shows a filter-editing fragment for a preset group, adds itself to an activity on demand, and
 * writes slider values into the image-filter effects of a chosen child preset. setPresetGroup has
 * to be called before the view is created, or onCreateView closes the activity. showPreset
 * attaches the fragment through init on its first call and then forwards the preset to the
 * control. Both applyFilterValueChanged overloads pick effects by id and set their values. They
 * then report the whole group and, for the gallery, the preset id and its display text.
 */
package com.htc.photoenhancer.filters;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.photoenhancer.Effect.EffectStore;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.R;

import java.util.HashMap;

public class CustomFilterFragment extends Fragment {

	/**
	 * Gets the whole group after values change, one preset's text for the two-way gallery, and a
	 * request to refresh every gallery entry once the view is built.
	 */
	public static interface OnFilterValueChangeListener {
		void onFilterValueChanged(Preset preset);

		void onTwoWayGalleryUpdate(long presetId, String value);

		void onTwoWayGalleryUpdateAll();
	}

	/**
	 * Set by init after the fragment has been added, so later showPreset calls do not add it a
	 * second time.
	 */
	private boolean mInitialized = false;

	private CustomFilterControl mControl;

	private PresetGroup mPresetGroup;
	private OnFilterValueChangeListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a group there is nothing to edit, so the host activity is closed and no view is
		// returned.
		if ( mPresetGroup == null ) {
			getActivity().finish();
			return null;
		}

		View v = inflater.inflate(R.layout.specific_enhancer_custom_filter_fragment, container, false);

		mControl = new CustomFilterControl(this, (ViewGroup) v);

		if(mControl!=null){
			// The layout follows the current orientation first, then the control starts on the
			// child preset with id 1012.
			mControl.relayout(getResources().getConfiguration().orientation);
			mControl.setPreset(mPresetGroup.getPresetById(1012L));
		}

		if ( mListener !=null ) {
			mListener.onTwoWayGalleryUpdateAll();
		}
		
		return v;
	}

	/**
	 * Anything other than a non-null PresetGroup is ignored, and the group set earlier stays in
	 * place.
	 */
	public void setPresetGroup(Preset preset) {
		if (preset == null || !(preset instanceof PresetGroup)) {
			return;
		}
		mPresetGroup = (PresetGroup) preset;
	}

	public Preset getPreset() {
		return mPresetGroup;
	}

	/**
	 * The preset reaches the control only once onCreateView has built mControl; until then it is
	 * dropped.
	 */
	public void showPreset(Activity act, Preset preset) {
		if (!mInitialized) {
			init(act);
		}
		if (mControl != null) {
			mControl.setPreset(preset);
		}
	}

	public void show() {
		if (mControl != null) {
			mControl.show();
		}
	}

	public void hide() {
		if (mControl != null) {
			mControl.hideAll();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mControl != null) {
			mControl.relayout(newConfig.orientation);
		}
	}

	public void setOnFilterValueChangeListener(OnFilterValueChangeListener l) {
		mListener = l;
	}

	public String getPresetDisplayValue(final Preset preset, int nGalleryIndex) {
		// Returns "" when there is no control, no preset, or the index is not below the preset's
		// count; for example, count 2 with index 2 gives "".
		return ( mControl != null && preset !=null && preset.getCount() > nGalleryIndex ) ? mControl.getPresetDisplayValue( preset,  nGalleryIndex ) : "";
	}

	protected void applyFilterValueChanged(long presetId, int barIndex,
			double value,String text) {
		// Maps a bar to an effect id. For preset 1013, bar 0 maps to 1023 and any other bar to
		// 1022. For 1021, bar 0 maps to 1024 and the others to 1021. Every other preset keeps -1.
		if (mPresetGroup != null) {

			// Effect id -1 applies the value to the first filter effect of the preset
			int effectId = -1;

			if (presetId == 1013L) {
				if (barIndex == 0) {
					effectId = 1023;
				} else {
					effectId = 1022;
				}
			} else if (presetId == 1021L) {
				if (barIndex == 0) {
					effectId = 1024;
				} else {
					effectId = 1021;
				}
			}
			
			applyEffect( presetId,  effectId,  value, text);
		}
	}
	
	
	/**
	 * Map keys are effect ids; image-filter effects whose id is not in the map keep their value.
	 * The listener hears about it only if the preset exists and has at least one effect.
	 */
	protected void applyFilterValueChanged(long presetId, HashMap<Integer,Double> effectValue,String text) {
		final Preset preset = mPresetGroup.getPresetById( presetId );

		if(  preset != null && preset.getCount() > 0 ) {
			for (final EffectStore.IEffect effect : preset.getEffects()) {
				if ( effect!=null && effect instanceof EffectStore.AbsImageFilterEffect && effectValue.containsKey( effect.getEffectId() ) ) {
					final EffectStore.AbsImageFilterEffect morphoEffect = (EffectStore.AbsImageFilterEffect) effect;
					morphoEffect.setValue( effectValue.get( effect.getEffectId() ) );					
				}				
			}

			if (mListener != null) {
				mListener.onFilterValueChanged(mPresetGroup);
				mListener.onTwoWayGalleryUpdate(presetId,text);
			}
		}
	}


	/**
	 * The arguments come from the launching intent's extras; retaining the instance keeps the
	 * group and listener fields when the activity is recreated.
	 */
	private void init(Activity act) {
		if (!mInitialized) {
			FragmentManager fm = act.getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Bundle args = act.getIntent().getExtras();
			this.setArguments(args);
			this.setRetainInstance(true);
			ft.add(R.id.filter_fragment_container, this);
			ft.commit();
			mInitialized = true;
		}
	}
	
	/**
	 * Only the first matching image-filter effect is set, because the loop breaks there. With -1
	 * that is the first image-filter effect in order. The listener is notified even if nothing
	 * matched.
	 */
	private void applyEffect(long presetId, int effectId, double value,String text){
		final Preset preset = mPresetGroup.getPresetById( presetId );
		if( preset == null || preset.getCount() <= 0 ) return;

		for (final EffectStore.IEffect effect : preset.getEffects()) {					
			if ( effect!=null && effect instanceof EffectStore.AbsImageFilterEffect && ( effectId == -1 || effectId == effect.getEffectId() ) ) {
				final EffectStore.AbsImageFilterEffect morphoEffect = (EffectStore.AbsImageFilterEffect) effect;
				morphoEffect.setValue( value );
				break;					
			}				
		}

		if (mListener != null) {
			mListener.onFilterValueChanged(mPresetGroup);
			mListener.onTwoWayGalleryUpdate(presetId,text);
		}
	}

}
