/*
 * Maps a theme name to blending settings for three layers and a gray level, all stored as ordinals
 * of HtcEffect's BlendingMethod and GrayLevel enums. Color.getThemeIdFromTheme turns the name into
 * an id, and a switch fills a new BlendingMethodParam for that id. Ids without a case get no
 * blending on all layers and the colorful gray level. Because only ordinals are stored, the values
 * depend on the declaration order of those enums.
 */
package com.htc.VideoEngineScript.effect;

import com.htc.htcvheffects.HtcEffect.BlendingMethod;
import com.htc.htcvheffects.HtcEffect.GrayLevel;

public class BlendMethod {
	/**
	 * Fields are package-private and are meant to be read by code in this package;
	 * layerBlendingMethod holds one entry per layer, at indexes 0 to 2.
	 */
	public static class BlendingMethodParam {
		public BlendingMethodParam()
		{
			// These zero defaults never reach a caller, because each switch branch below
			// overwrites all three layers and the gray level.
			layerBlendingMethod = new int[3];
			blendingGrayLevel = 0;
		}
		
		int[] layerBlendingMethod;
		int blendingGrayLevel;
	}

	public static BlendingMethodParam getBlendingMethodParam(String theme)
	{
		BlendingMethodParam result = new BlendingMethodParam();
		int themeId = Color.getThemeIdFromTheme(theme);
		
		switch(themeId)
		{
		// Themes 101, 107 and 112 produce exactly the default result.
		case 101:
			result.layerBlendingMethod[0] = BlendingMethod.NO_BLENDING.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
			break;
		
		// Themes 102 and 103 are the only ones that select GRAY_LEVEL_BW.
		case 102:
			result.layerBlendingMethod[0] = BlendingMethod.BLEND_MULTIPLY.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_BW.ordinal();
			break;
			
		case 103:
			result.layerBlendingMethod[0] = BlendingMethod.BLEND_OVERLAY.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.BLEND_SCRATCHES.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_BW.ordinal();
			break;			
			
		case 104:
			result.layerBlendingMethod[0] = BlendingMethod.BLEND_SCRATCHES.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.BLEND_MULTIPLY.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
			break;			
			
		case 105:
			result.layerBlendingMethod[0] = BlendingMethod.BLEND_ADD.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
			break;
			
		case 106:
			result.layerBlendingMethod[0] = BlendingMethod.BLEND_ADD.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.BLEND_MULTIPLY.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
			break;			
			
		case 107:
			result.layerBlendingMethod[0] = BlendingMethod.NO_BLENDING.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
			break;			
			
		// Themes 108, 110 and 201 are the only ones that set a blend on layer 2; 108 and 110
		// differ only in layer 0.
		case 108:
			result.layerBlendingMethod[0] = BlendingMethod.BLEND_OVERLAY.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.BLEND_SCREEN.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.BLEND_MULTIPLY.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
			break;			
			
		case 110:
			result.layerBlendingMethod[0] = BlendingMethod.BLEND_SCRATCHES.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.BLEND_SCREEN.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.BLEND_MULTIPLY.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
			break;			
			
		case 111:
			result.layerBlendingMethod[0] = BlendingMethod.BLEND_MULTIPLY.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
			break;
			
		case 112:
			result.layerBlendingMethod[0] = BlendingMethod.NO_BLENDING.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
			break;
			
		case 201:
			result.layerBlendingMethod[0] = BlendingMethod.BLEND_SCRATCHES.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.BLEND_SCRATCHES.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.BLEND_MULTIPLY.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
			break;			
			
		// Covers every id without its own case, for example 109, as well as whatever id the theme
		// lookup returns for an unknown name.
		default:			
			result.layerBlendingMethod[0] = BlendingMethod.NO_BLENDING.ordinal();
			result.layerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
			result.layerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
			result.blendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
			break;		
				
		}
		
		// A new object is built on every call, so a caller may change it without affecting other
		// callers.
		return result;
	}
}
