package com.htc.photoenhancer.effect3d;

import com.htc.photoenhancer.R;

/**
 * Display order of the Foregrounder items; each entry is an item index.
 */
public class Effect3DConstant {
	/** Extra logging of the effect screens' gallery. */
	public static final boolean DEBUG = com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag.Htc_DEBUG_flag;

	/**
	 * Order of Foregrounder list
	 */
	public static final int[] FOREGROUNDER_ITEM_ORDER = new int[] {
																1, 2, 3, 0, 6, 7, 8, 4, 5, 9};

	/**
	 * Particle shown for each four seasons gallery position (names and icons in
	 * photo_enhancer_four_seasons_effect_names and _icons).
	 */
	public static final int[] FOUR_SEASONS_ITEM_ORDER = new int[] {0, 1, 2, 3, 4, 5, 6, 7};

	/**
	 * Background filter gallery: names and icons by gallery id (0 radial, 1 zoom, 2 cartoon,
	 * 3 split colour).
	 */
	public static final int[] BACKGROUNDFILTERS_LUNCH_GALLERY_NAME = new int[] {
			R.string.photo_enhancer_backgroundfilter_radical_blur, R.string.photo_enhancer_backgroundfilter_zoom_blur,
			R.string.photo_enhancer_backgroundfilter_cartoon, R.string.photo_enhancer_backgroundfilter_color_tone};
	public static final int[] BACKGROUNDFILTER_LUNCH_ICON_RES = new int[] {
			R.drawable.effect_icon_radial_blur, R.drawable.effect_icon_zoom_blur,
			R.drawable.effect_icon_cartoon, R.drawable.effect_icon_color_tone};

	/**
	 * Four seasons gallery: names and icons by particle (0 spring, 1 summer, 2 autumn, 3 winter).
	 */
	public static final int[] FOURSEASON_LUNCH_GALLERY_NAME = new int[] {
			R.string.photo_enhancer_fourseason_sping_sakura, R.string.photo_enhancer_fourseason_summer_dandelion,
			R.string.photo_enhancer_fourseason_autumn_maple_leaves, R.string.photo_enhancer_fourseason_winter_snow};
	public static final int[] FOURSEASON_LUNCH_ICON_RES = new int[] {
			R.drawable.effect_icon_spring, R.drawable.effect_icon_summer,
			R.drawable.effect_icon_fall, R.drawable.effect_icon_snow};
}
