/*
 * Static helpers for presets and effect settings. One maps an English preset name to its localized
 * string resource id. The other tests whether an effect's property map holds that effect's neutral
 * value.
 */
package com.htc.photoenhancer.gif.effect;

import com.htc.photoenhancer.R;

import java.util.Map;

public class Utils {
    private static final String LOG_TAG = Utils.class.getName();


    /**
     * Matches the exact, case-sensitive English name, so any unlisted name, such as "Vivid",
     * returns 0, which callers must treat as no resource; a null szName throws
     * NullPointerException.
     */
    public static int getDefaultPresetNameRes(String szName) {
    	int ret = 0;

        if (szName.equals("No effect")) {
        	ret = R.string.photo_enhancer_preset_name_no_effects;
        } else if (szName.equals("Auto enhance")) {
        	ret = R.string.photo_enhancer_preset_name_auto_enhance;
        } else if (szName.equals("Black, White and Grain")) {
        	ret = R.string.photo_enhancer_preset_name_black_white_and_grain;
        } else if (szName.equals("Saturated")) {
        	ret = R.string.photo_enhancer_preset_name_saturated;
        } else if (szName.equals("Overexposed")) {
        	ret = R.string.photo_enhancer_preset_name_overexposed;
        } else if (szName.equals("Desaturated")) {
        	ret = R.string.photo_enhancer_preset_name_desaturated;
        } else if (szName.equals("Saturated and Grain")) {
        	ret = R.string.photo_enhancer_preset_name_saturated_and_grain;
        } else if (szName.equals("Helios")) {
        	ret = R.string.photo_enhancer_preset_name_helios;
        } else if (szName.equals("Valor")) {
        	ret = R.string.photo_enhancer_preset_name_valor;
        } else if (szName.equals("Pro")) {
        	ret = R.string.photo_enhancer_preset_name_pro;
        } else if (szName.equals("Cooker")) {
        	ret = R.string.photo_enhancer_preset_name_cooker;
        } else if (szName.equals("B&W Grain")) {
        	ret = R.string.photo_enhancer_preset_name_b_w_grain;
        } else if (szName.equals("B&W")) {
        	ret = R.string.photo_enhancer_preset_name_b_w;
        } else if (szName.equals("Brightside")) {
        	ret = R.string.photo_enhancer_preset_name_brightside;
        } else if (szName.equals("Downtown")) {
        	ret = R.string.photo_enhancer_preset_name_downtown;
        } else if (szName.equals("Seattle")) {
        	ret = R.string.photo_enhancer_preset_name_seattle;
        } else if (szName.equals("Blowout")) {
        	ret = R.string.photo_enhancer_preset_name_blowout;
        } else if (szName.equals("Darkside")) {
        	ret = R.string.photo_enhancer_preset_name_darkside;
        }
        return ret;
    }

    /**
     * Returns false when the map has no "name" entry or when it names an effect not listed below.
     */
    public static boolean isDefaultSetting(Map<String,String> properties) {
        String effectName = properties.get("name");
        if(effectName ==null) {
            return false;
        }
        // For these effects the neutral value is a "value" of 0, parsed as a float, so "0" and
        // "0.0" both count as default; a missing or non-numeric value throws from
        // Float.parseFloat.
        if(effectName.equals("PH_NoEffect")
           ||effectName.equals("PH_AutoEnhance")
           ||effectName.equals("PH_Exposure")
           ||effectName.equals("PH_Brightness")
           ||effectName.equals("PH_Sharpness")
           ||effectName.equals("PH_Contrast")
           ||effectName.equals("PH_Noise")
           ||effectName.equals("PH_Frame")) {
            String value = properties.get("value");
            float effectValue = Float.parseFloat(value);
            if (effectValue==0) {
                return true;
            }
        }else if(effectName.equals("PH_Saturation")) {
            String value = properties.get("value");
            int effectLevel = Integer.parseInt(value);
            if (effectLevel==100) {
                return true;
            }
        } else if(effectName.equals("PH_Vignette")) {
            String value = properties.get("transition");
            int effectLevel = Integer.parseInt(value);
            if (effectLevel==0) {
                return true;
            }
        }
        return false;
    }

}
