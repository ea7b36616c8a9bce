/*
 * Reads the current preset XML layout: a PH_PresetList root with a "ver" attribute, PH_Preset
 * elements with engine, id, name and default attributes, and Property children keyed by a numeric
 * id. Only presets whose engine is "Morpho" are built. Each becomes a custom preset group holding
 * one filter preset per Property, and it is added to the shared PresetGroup when its PH_Preset
 * closes. On any error the parser drops its group reference and returns 1; otherwise it returns 0.
 */
package com.htc.photoenhancer.utility.preset;

import android.util.Log;

import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.utility.PresetStore;

import org.xmlpull.v1.XmlPullParser;

public class EffectXMLParser extends PresetItemXMLParser {
	private static final String TAG = EffectXMLParser.class.getSimpleName();

	private String mVer = null;
	private PresetGroup mPresetGroup = null;

	public EffectXMLParser(PresetGroup item) {
		mPresetGroup = item;
	}

	@Override
	protected int parse(XmlPullParser xmlParser) {
		int error = 0;
		String curTagName = null;
		String engineType = null;
		PresetStore.NewCustomPresetGroup item = null;
		Preset preset = null;
		try {
			int tag = xmlParser.getEventType();
			while( tag != XmlPullParser.END_DOCUMENT ) {
				if ( tag == XmlPullParser.START_TAG ) {
					curTagName = xmlParser.getName();
					if (curTagName.equals("PH_PresetList")) {
						mVer = xmlParser.getAttributeValue(null, "ver");
					} else if ("PH_Preset".equals(curTagName)) {
						engineType = xmlParser.getAttributeValue(null, "engine");
						// Only an engine value of exactly "Morpho" passes this test.
						if (!"VH".equals(engineType) && "Morpho".equals(engineType)) {
							// A missing or non-numeric id throws NumberFormatException, which the
							// catch below maps to error 1.
							long presetId = Long.parseLong(xmlParser.getAttributeValue(null, "id"));
							item = new PresetStore.NewCustomPresetGroup(presetId);
							item.setName(xmlParser.getAttributeValue(null, "name"));
							String isDefaultPreset = xmlParser.getAttributeValue(null, "default");
							// Only "1" sets the default flag; any other value leaves the group's
							// own default untouched.
							if ("1".equals(isDefaultPreset)) {
								item.setDefault(Integer.parseInt(isDefaultPreset) == 1);
							}
						}
					} else if ("Property".equals(curTagName)) {
						// engineType comes from the enclosing PH_Preset, so a Property under a
						// non-Morpho preset falls to the else branch and fails the parse.
						if ("Morpho".equals(engineType)) {
							int id = Integer.parseInt(xmlParser.getAttributeValue(null, "id"));
							// Each filter type matches either of two ids, e.g. auto enhance is 100
							// or 1012, and white balance is 101 or 1013.
							if (id == 100 || id == 1012) {
								preset = PresetStore.AutoEnhancePreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (id == 101 || id == 1013) {
								preset = PresetStore.WhiteBalancePreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}

							} else if (id == 112 || id == 1014) {
								preset = PresetStore.LevelsPreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (id == 116 || id == 1015) {
								preset = PresetStore.ExposurePreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (id == 117 || id == 1016) {
								preset = PresetStore.ContrastPreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (id == 118 || id == 1017) {
								preset = PresetStore.BrightnessPreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (id == 119 || id == 1018) {
								preset = PresetStore.SaturationPreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (id == 120 || id == 1019) {
								preset = PresetStore.SharpnessPreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (id == 121 || id == 1020) {
								preset = PresetStore.NoisePreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (id == 122 || id == 1021) {
								preset = PresetStore.VignettePreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else {
								// An unrecognized id flags failure but parsing continues; the
								// clear() after the loop then runs because error is non-zero.
								error = 1;
								Log.w(TAG, "illegal tag"+curTagName);
							}
						} else {
							error = 1;
							Log.w(TAG, "illegal tag"+curTagName);
						}
					}
				} else if ( tag == XmlPullParser.END_TAG ) {
					// The engineType check matches the creation condition, so only groups built
					// for Morpho presets are stored.
					if (xmlParser.getName().equals("PH_Preset") && "Morpho".equals(engineType)) {
						if (item != null) {
							put(item);
							item = null;
						}
					}
				}
				tag = xmlParser.next();
			}
		} catch ( Exception e ) {
			error = 1;
			Log.w(TAG, ""+e);
			e.printStackTrace();
		}
		// On failure only the parser's reference is dropped; groups added before the error remain
		// in the PresetGroup object the caller still holds.
		if (error != 0)
		{
			clear();
		}
		return error;
	}

	/**
	 * Adds the whole custom group to the PresetGroup as a single preset via addPreset, whereas the
	 * old-format parser uses addCustomPreset.
	 */
	private void put(Preset preset) {
		if (preset != null && preset != null) {
			mPresetGroup.addPreset(preset);
		}
	}

	/**
	 * After clear, a later put would throw NullPointerException, so an instance cannot be reused
	 * after a failed parse.
	 */
	private void clear(){
		mPresetGroup = null;
	}
}
