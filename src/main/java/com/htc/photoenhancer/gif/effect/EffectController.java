/*
 * Turns a preset id into an ordered chain of image adjustments and runs them over a
 * BufferController's pixels. renderEffect asks PresetXML for the preset's per-effect property
 * maps. getEffectListByProperties maps each entry's "name" to a BaseEffect subclass that keeps its
 * property map. Each effect then builds a MorphoEngine.ProcParam, which a fresh MorphoEngine
 * renders. MorphoEngine swaps the buffer pair after each successful render, so each effect reads
 * the previous effect's output; a null or empty list renders nothing.
 */
package com.htc.photoenhancer.gif.effect;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EffectController {
	private static final String LOG_TAG = EffectController.class.getName();

	private Context mContext;
	private PresetXML mPresetXML = null;

	public EffectController(Context context, PresetXML presetXML) {
		if (context == null || presetXML == null) {
			throw new IllegalArgumentException(
					"context == " + context + ", presetXML == " + presetXML);
		}

		mContext = context;
		mPresetXML = presetXML;
	}

	public void renderEffect(BufferController bufferController, int effectId) {
		if (bufferController == null) {
			throw new IllegalArgumentException("bufferController == "
					+ bufferController);
		}

		List<BaseEffect> effectList = getEffectListByPresetId(effectId);
		if (effectList == null || effectList.isEmpty()) {
			return;
		}

		// A new engine is built per call, and its render step swaps the controller's buffers, so
		// effects apply in list order. Values are parsed here inside applyeffect, so a missing or
		// non-numeric property throws NumberFormatException out of renderEffect.
		MorphoEngine me = new MorphoEngine(mContext, bufferController);
		for (BaseEffect effect : effectList) {
			MorphoEngine.ProcParam p = effect.applyeffect(me);
			me.render(p);
		}
	}

	private List<BaseEffect> getEffectListByPresetId(int mPresetId) {
		Map<Integer, Map<String, String>> effectProperties = null;

		Log.d(LOG_TAG, "[getEffectListByPresetId] mPresetId == " + mPresetId);
		// Any exception here is swallowed and leaves effectProperties null, so renderEffect
		// silently returns. After release, mPresetXML is null and the resulting
		// NullPointerException takes this same path. If only the name lookup throws, the
		// properties already read are still used.
		try {
			effectProperties = mPresetXML.getPropertiesByPresetId(mPresetId);
			Log.d(LOG_TAG, "Preset Name: " + mPresetXML.getNameByPresetId(mPresetId));
		} catch (Exception e) {
			Log.w(LOG_TAG,"getEffectListByPresetId: get properties failed");
			e.printStackTrace();
		}

		if (null == effectProperties) {
			Log.w(LOG_TAG, "null == effectPropertie");
			return null;
		}

		return getEffectListByProperties(effectProperties);
	}

	private List<BaseEffect> getEffectListByProperties(
			Map<Integer, Map<String, String>> effectProperties) {
		List<BaseEffect> listEffect = new ArrayList<BaseEffect>(5);
		try {

			// Keys are read as 0 to size()-1 rather than by iterating the map. Example: keys {0,
			// 1, 3} give size 3, so 0 and 1 are read, 2 returns null and is skipped, and 3 is
			// never read.
			for (int i = 0; i < effectProperties.size(); i++) {

				BaseEffect effect = null;
				Map<String, String> property = effectProperties.get(i);
				if (property == null) {
					Log.w(LOG_TAG, "getEffectListByProperties: "
							+ "Current preset property is null. Get Next property");
					continue;
				}

				String effectName = property.get("name");
				if (effectName == null) {
					continue;
				}

				/**
				 * A PH_NoEffect entry with non-default settings stops
				 * reading any further effects.
				 */
				else if (effectName.equals("PH_NoEffect")) {

					if (Utils.isDefaultSetting(property)) {
						continue;
					} else {
						break;
					}
				} else if (effectName.equals("PH_AutoEnhance")) {
					effect = new AutoEnhanceEffect();
				} else if (effectName.equals("PH_Exposure")) {
					effect = new ExposureEffect();
				} else if (effectName.equals("PH_Sharpness")) {
					effect = new SharpnessEffect();
				} else if (effectName.equals("PH_Contrast")) {
					effect = new ContrastEffect();
				} else if (effectName.equals("PH_WhiteBalance")) {
					effect = new TempAndTintEffect();
				} else if (effectName.equals("PH_Saturation")) {
					effect = new SaturationEffect();
				} else if (effectName.equals("PH_Noise")) {
					effect = new NoiseEffect();
				} else if (effectName.equals("PH_Vignette")) {
					effect = new VignetteEffect();
				} else if (effectName.equals("PH_Levels")) {
					effect = new LevelsEffect();
				} else if (effectName.equals("PH_Brightness")) {
					effect = new BrightnessEffect();
				}

				// An entry whose name matched no case leaves effect null and is dropped, as is any
				// entry that Utils.isDefaultSetting accepts.
				if (!Utils.isDefaultSetting(property) && effect != null) {
					effect.setProperty(property);
					listEffect.add(effect);
				}

			}

			if (listEffect.size() == 0) {
				Log.d(LOG_TAG, "getEffectListByProperties: No Effect");
			}

			return listEffect;

		} catch (Exception e) {
			// Any runtime failure while building returns null rather than a partial list, so
			// renderEffect renders nothing.
			Log.w(LOG_TAG, "getEffectListByProperties: Get preset effect list error");
			e.printStackTrace();
			return null;
		}

	}

	public void release() {
		mContext = null;
		mPresetXML = null;
	}

	/**
	 * Each subclass reads its own keys from property when applyeffect runs and returns the
	 * matching ProcParam, so setProperty must be called first.
	 */
	abstract class BaseEffect {
		protected Map<String, String> property;

		public void setProperty(Map<String, String> property) {
			this.property = property;
		}

		public abstract MorphoEngine.ProcParam applyeffect(MorphoEngine mpe);

	}

	private class AutoEnhanceEffect extends BaseEffect {

		@Override
		public MorphoEngine.ProcParam applyeffect(MorphoEngine mpe) {

			// Any non-zero value enables auto enhance.
			int value = Integer.parseInt(property.get("value"));
			return mpe.setAutoEnhance(value != 0);
		}
	}

	private class ExposureEffect extends BaseEffect {

		@Override
		public MorphoEngine.ProcParam applyeffect(MorphoEngine mpe) {
			int value;
			value = Integer.parseInt(property.get("value"));
			return mpe.setExposure(value);
		}
	}

	private class ContrastEffect extends BaseEffect {

		@Override
		public MorphoEngine.ProcParam applyeffect(MorphoEngine mpe) {

			int value = Integer.parseInt(property.get("value"));
			return mpe.setContrast(value);
		}
	}

	private class SaturationEffect extends BaseEffect {

		@Override
		public MorphoEngine.ProcParam applyeffect(MorphoEngine mpe) {

			int value = Integer.parseInt(property.get("value"));
			return mpe.setSaturation(value);
		}
	}

	private class SharpnessEffect extends BaseEffect {

		@Override
		public MorphoEngine.ProcParam applyeffect(MorphoEngine mpe) {
			int value = Integer.parseInt(property.get("value"));
			return mpe.setSharpness(value);
		}
	}

	private class BrightnessEffect extends BaseEffect {

		@Override
		public MorphoEngine.ProcParam applyeffect(MorphoEngine mpe) {
			int value = Integer.parseInt(property.get("value"));
			return mpe.setBrightness(value);
		}
	}

	private class NoiseEffect extends BaseEffect {

		@Override
		public MorphoEngine.ProcParam applyeffect(MorphoEngine mpe) {
			int value = Integer.parseInt(property.get("value"));
			return mpe.setNoise(value);
		}
	}

	private class TempAndTintEffect extends BaseEffect {

		@Override
		public MorphoEngine.ProcParam applyeffect(MorphoEngine mpe) {
			int temp = Integer.parseInt(property.get("temp"));
			int tint = Integer.parseInt(property.get("tint"));
			return mpe.setTemperatureAndTint(temp, tint);
		}
	}

	private class VignetteEffect extends BaseEffect {

		@Override
		public MorphoEngine.ProcParam applyeffect(MorphoEngine mpe) {
			// No color is passed here; MorphoEngine.setVignetting fixes the color index at 0.
			int level = Integer.parseInt(property.get("level"));
			int transit = Integer.parseInt(property.get("transition"));
			return mpe.setVignetting(level, transit);
		}
	}

	private class LevelsEffect extends BaseEffect {

		@Override
		public MorphoEngine.ProcParam applyeffect(MorphoEngine mpe) {
			int auto = Integer.parseInt(property.get("auto"));
			MorphoEngine.ProcParam pp;
			// Only "auto" equal to 1 selects automatic levels. Any other number reads "black",
			// "gray" and "white", and "gray" becomes the gamma argument.
			if (1 == auto) {
				pp = mpe.setAutoLevels(true);
			} else {
				int blackAxisValue = Integer.parseInt(property.get("black"));
				int gammaValue = Integer.parseInt(property.get("gray"));
				int whiteAxisValue = Integer.parseInt(property.get("white"));
				pp = mpe.setLevels(blackAxisValue, gammaValue, whiteAxisValue);
			}

			return pp;
		}
	}

}
