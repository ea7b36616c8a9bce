/*
 * Reads the older preset XML layout, where each PH_Preset element has a "default" flag and its
 * Property children name their filter by a string. Only presets with default="0" are collected:
 * each becomes a custom preset group holding one filter preset per recognized Property. When the
 * closing PH_Preset tag is reached, the group is handed to the shared PresetGroup through
 * addCustomPreset. Default presets are skipped with a log line. The result is 0 on success and 1
 * when a filter name is unknown or an exception is thrown.
 */
package com.htc.photoenhancer.utility.preset;

import android.content.Context;
import android.util.Log;

import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.utility.PresetStore;

import org.xmlpull.v1.XmlPullParser;

public class EffectXMLOldFormatParser extends PresetItemXMLParser {
	private static final String TAG = EffectXMLOldFormatParser.class.getSimpleName();

	private Context mContext = null;
	private PresetGroup mPresetGroup = null;

	public EffectXMLOldFormatParser(Context context , PresetGroup item) {
		// Holds the application context, not the caller's, because it is kept for the parser's
		// lifetime and passed to addCustomPreset.
		mContext = context.getApplicationContext();
		mPresetGroup = item;
	}

	@Override
	protected int parse(XmlPullParser xmlParser) {
		int error = 0;
		String curTagName = null;
		// Carries over between events: it is set at each PH_Preset start and decides how every
		// following Property is treated until the next PH_Preset.
		String isDefaultPreset = null;
		PresetStore.NewCustomPresetGroup item = null;
		Preset preset = null;
		try {
			int tag = xmlParser.getEventType();
			while( tag != XmlPullParser.END_DOCUMENT ) {
				if ( tag == XmlPullParser.START_TAG ) {
					curTagName = xmlParser.getName();
					if ("PH_Preset".equals(curTagName)) {
						isDefaultPreset = xmlParser.getAttributeValue(null, "default");
						// Only "0" starts a group; a missing attribute or any other value leaves
						// item null, so that preset's Properties are ignored.
						if ("0".equals(isDefaultPreset)) {
							item = new PresetStore.NewCustomPresetGroup();
							item.setName(xmlParser.getAttributeValue(null, "name"));
							item.setDefault(false);
						}
					} else if ("Property".equals(curTagName)) {
						if ("0".equals(isDefaultPreset)) {
							String filterType = xmlParser.getAttributeValue(null, "name");
							// A Property without a "name" attribute throws here, and the catch
							// below turns that into error 1.
							if (filterType.equals("PH_AutoEnhance")) {
								preset = PresetStore.AutoEnhancePreset.parseXml(xmlParser);
								// A null result from parseXml drops only this filter; the group
								// itself is still stored.
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (filterType.equals("PH_WhiteBalance")) {
								preset = PresetStore.WhiteBalancePreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (filterType.equals("PH_Levels")) {
								preset = PresetStore.LevelsPreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (filterType.equals("PH_Exposure")) {
								preset = PresetStore.ExposurePreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (filterType.equals("PH_Contrast")) {
								preset = PresetStore.ContrastPreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (filterType.equals("PH_Brightness")) {
								preset = PresetStore.BrightnessPreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (filterType.equals("PH_Saturation")) {
								preset = PresetStore.SaturationPreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (filterType.equals("PH_Sharpness")) {
								preset = PresetStore.SharpnessPreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (filterType.equals("PH_Noise")) {
								preset = PresetStore.NoisePreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else if (filterType.equals("PH_Vignette")) {
								preset = PresetStore.VignettePreset.parseXml(xmlParser);
								if (preset != null) {
									item.addPreset(preset);
									preset = null;
								}
							} else {
								// An unknown filter marks the whole parse as failed but does not
								// stop it, so the current group is still stored at its end tag.
								error = 1;
								Log.w(TAG, "illegal filter" + filterType);
							}
						} else {
							Log.d(TAG, "ignore default morpho presets");
						}
					}
				} else if ( tag == XmlPullParser.END_TAG ) {
					// Storing the group and then resetting item means each custom group is put
					// exactly once, at its own closing tag.
					if (xmlParser.getName().equals("PH_Preset")) {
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
		return error;
	}

	/**
	 * Forwards a finished custom group to the shared PresetGroup, together with the application
	 * context and a false flag.
	 */
	private void put(Preset preset) {
		if (preset != null && preset != null) {
			mPresetGroup.addCustomPreset(mContext , preset ,false);
		}
	}
}
