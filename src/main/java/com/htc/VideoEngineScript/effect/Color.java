/*
 * Maps color theme names to template ids, and template ids to a color type on a ColorFormat. A
 * theme name is found by its position in ID_MAP and returns TEMPLATES at that index. A template id
 * is switched to a BaseOfEnums value whose ordinal is set on one shared static ColorFormat.
 */
package com.htc.VideoEngineScript.effect;

import com.htc.photoenhancer.vh.htcvheffct.enums.BaseOfEnums;
import com.htc.htcvheffects.formats.ColorFormat;

public class Color
{
    /**
     * Parallel to TEMPLATES: both have 13 entries and must stay in step, e.g. "Satura" at index 4
     * pairs with 105.
     */
    private final static String[] ID_MAP = { 
			"Clean", "Muiro", "Noirin", "Jardinia", "Satura", "Windmere", "Los Dales", "Minneland", 
			"Tortugi", "Swellington", "Foreston", "Rosala", "6Plus_Islandia"};
    private final static int[] TEMPLATES = { 
			101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 201};

    /**
     * A single shared instance, so every call to getColorTypeFromThemeId overwrites the object
     * earlier callers received.
     */
    private static ColorFormat _colorFormat = new ColorFormat();

	private static int getDefTemplate(final String id) {
		int index = 0;
		for (final String i : ID_MAP) {
			// A null id throws NullPointerException. An unknown id leaves index at 13, and
			// the first template is returned instead.
			if (id.equals(i))
				break;
			++index;
		}
		return index < TEMPLATES.length ? TEMPLATES[index] : TEMPLATES[0];
	}

	/**
	 * Any id not listed leaves EFFECT_NONE; the ordinal result depends on the enum's declaration
	 * order.
	 */
	private static int getColorType(int templateId) {
		BaseOfEnums type = BaseOfEnums.EFFECT_NONE;

		switch (templateId) {
		case 101: type = BaseOfEnums.COLOR_NORMAL1; break; // clean
		case 102: type = BaseOfEnums.COLOR_BW_TONAL_RANGE; break; // muiro
		case 103: type = BaseOfEnums.COLOR_BW_CONTRAST; break; // noirin
		case 104: type = BaseOfEnums.COLOR_BW_SEPIA; break; // jardinia
		case 105: type = BaseOfEnums.COLOR_KODACHROME; break; //satura
		case 106: type = BaseOfEnums.COLOR_16MM; break; // windmere
		case 107: type = BaseOfEnums.COLOR_XPROCESS; break; // los dales
		case 108: type = BaseOfEnums.COLOR_POLARIOD_MINNILAND; break; // minneland
		case 109: type = BaseOfEnums.COLOR_TURQUOISE_BLUE; break; // tortugi
		case 110: type = BaseOfEnums.COLOR_8MM; break; // swellington
		case 111: type = BaseOfEnums.COLOR_GREEN_CAST; break; // foreston
		case 112: type = BaseOfEnums.COLOR_ROSALA; break; // rosala
		case 201: type = BaseOfEnums.COLOR_NASHVILLE; break; // islandia
		}
		return type.ordinal();
	}

	public static int getThemeIdFromTheme(String theme) {
		return getDefTemplate(theme);
	}
	
	/**
	 * For example, 201 sets the ordinal of COLOR_NASHVILLE and returns the shared format.
	 */
	public static ColorFormat getColorTypeFromThemeId(int templateId) {
		int colorType = getColorType(templateId);
		_colorFormat.setColorType(colorType);
		
		return _colorFormat;
	}
}
