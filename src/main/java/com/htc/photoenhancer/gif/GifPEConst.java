/*
 * Holds the fixed lookup tables for the photo enhancer: resource ids for frames, filters,
 * white-balance modes and transform gallery items, the gallery mode enum, and paths for temporary
 * files on external storage. Most tables come in groups of arrays whose entries line up by
 * position, so one index (a frame, filter or mode) selects the matching entry in each array of its
 * group. Adding, removing or reordering an item means editing every array of that group in the
 * same order.
 */
package com.htc.photoenhancer.gif;

import com.htc.photoenhancer.R;
import android.os.Environment;


public class GifPEConst {

    /**
     * Both color constants are resource ids, not ARGB values, so they must be resolved through the
     * app resources before drawing.
     */
    public static final int ID_MULTIPLY_COLOR = R.color.multiply_color;

	public static final int ID_OVERLAY_COLOR = R.color.overlay_color;

	/**
	 * Two rows of seven frames in FRAME_THUMBNAIL_ID order: indexes 0–6 are portrait drawables and
	 * 7–13 the "_land" landscape drawables, so the landscape entry for frame index i is at i + 7
	 * (e.g. Airmail, index 3, has its landscape drawable at 10). Zero means no drawable here;
	 * indexes 0, 1, 7 and 8 are zero because those two frames come from NINEPATCH_FRAME_IDS.
	 */
	public static final int[] NON_NINEPATCH_FRAME_IDS = {
		0,
		0,
		R.drawable.effects_image_wooden_frame_full,
		R.drawable.effects_image_airmail_full,
		R.drawable.effects_image_grunge_full,
		R.drawable.effects_image_montage_full,
		R.drawable.effects_image_crease_full,
		0,
		0,
		R.drawable.effects_image_wooden_frame_full_land,
		R.drawable.effects_image_airmail_full_land,
		R.drawable.effects_image_grunge_full_land,
		R.drawable.effects_image_montage_full_land,
		R.drawable.effects_image_crease_full_land
	};

	/**
	 * Same seven-frame order, but only the first two frames have a nine-patch drawable; zero fills
	 * the other five.
	 */
	public static final int[] NINEPATCH_FRAME_IDS = {
		R.drawable.effects_image_simple_white,
		R.drawable.effects_image_whitecorners_full,
		0,
		0,
		0,
		0,
		0
	};

	/**
	 * This order defines frame indexes 0–6, and GifPEUtils.getFrameIdByName returns 1–7 for the
	 * same frames in the same order.
	 */
	public static final int[] FRAME_THUMBNAIL_ID = {
		R.drawable.effects_icon_simple_white,
		R.drawable.effects_icon_white_corners,
		R.drawable.effects_icon_wooden_frame,
		R.drawable.effects_icon_airmail,
		R.drawable.effects_icon_grunge,
		R.drawable.effects_icon_montage,
		R.drawable.effects_icon_crease
	};

	/**
	 * Adding a constant in the middle shifts the ordinal of every later constant.
	 */
	public enum TwoWayGalleryMode {
	    UNKNOWN,
	    EFFECTS,
	    FRAMES,
	    TOUCHUP,
	    TRANSFORM,
	    FILTER,
	    CROP,
	    PRESET,
	}

	/** temp folder related */
	public static final String PH_FOLDER_PATH = Environment.getExternalStorageDirectory().toString() + "/DCIM/.thumbnails/PhotoEnhancer";
	/**
	 * PH_FOLDER_PATH is resolved once, at class initialisation, and each temp path below extends
	 * it. Below it are three more aligned groups: the three filter arrays have ten entries each;
	 * the white-balance icon, menu, menu-id, temperature and tint arrays have seven each, with the
	 * as-shot/auto mode first at zero temperature and tint; the transform names and ids have six
	 * each, with ids 1 to 6.
	 */
	public static final String PH_TEMP_FOLDER_PATH = PH_FOLDER_PATH + "/temp";
	/** Data file for sending from effect to draw */
	public static final String PH_TEMP_FILE_TO_DRAW_PATH = PH_TEMP_FOLDER_PATH + "/sendToDraw.bin";
	/** Temporary Zoe file used to extract EXIF data. */
	public static final String PH_TEMP_FILE_ZOE_EXTRACT_EXIF_PATH = PH_TEMP_FOLDER_PATH + "/tempZoe.jpg";

	/** PhotoEnhancer Filter Names*/
	public static final String[] FILTER_NAMES = {
		"PH_AutoEnhance",
		"PH_WhiteBalance",
		"PH_Levels",
		"PH_Exposure",
		"PH_Contrast",
		"PH_Brightness",
		"PH_Saturation",
		"PH_Sharpness",
		"PH_Noise",
		"PH_Vignette"
	};
	/** PhotoEnhancer Filter Resources*/
	public static final int[] FILTER_NAMES_RES = {
		R.string.photo_enhancer_filter_auto_enhance,
		R.string.photo_enhancer_filter_white_balance,
		R.string.photo_enhancer_filter_levels,
		R.string.photo_enhancer_filter_exposure,
		R.string.photo_enhancer_filter_contrast,
		R.string.nn_brightness,
		R.string.photo_enhancer_filter_saturation,
		R.string.photo_enhancer_filter_sharpness,
		R.string.photo_enhancer_filter_noise,
		R.string.photo_enhancer_filter_vignette
	};
	/** PhotoEnhancer Filter Icons*/
	public static final int[] FILTER_ICON_RES = {
		R.drawable.icon_btn_auto_enhance_dark,
		R.drawable.icon_btn_white_balance_dark,
		R.drawable.icon_btn_level_dark,
		R.drawable.icon_btn_exposure_dark,
		R.drawable.icon_btn_contrast_dark,
		R.drawable.icon_btn_brightness_dark,
		R.drawable.icon_btn_saturation_dark,
		R.drawable.icon_btn_sharpness_dark,
		R.drawable.icon_btn_grain_dark,
		R.drawable.icon_btn_vignette_dark
	};
	
	/** WhiteBalance mode icons */
	public static final int[] WHITEBALANCE_MODE_ICON_RES = {
		R.drawable.icon_btn_auto_dark,
		R.drawable.icon_btn_daylight_dark,
		R.drawable.icon_btn_cloudy_dark,
		R.drawable.icon_btn_shade_dark,
		R.drawable.icon_btn_tungsten_dark,
		R.drawable.icon_btn_fluorescent_dark,
		R.drawable.icon_btn_flash_on_dark
	};
	
	/** Menu list string for WhiteBalance mode */
	public static final int[] WHITEBALANCE_MODE_MENU_RES = {
			R.string.photo_enhancer_filter_White_balance_menu_as_shot,
			R.string.photo_enhancer_filter_White_balance_menu_daylight,
			R.string.photo_enhancer_filter_White_balance_menu_cloudy,
			R.string.photo_enhancer_filter_White_balance_menu_shade,
			R.string.photo_enhancer_filter_White_balance_menu_tungsten,
			R.string.photo_enhancer_filter_White_balance_menu_fluorescent,
			R.string.photo_enhancer_filter_White_balance_menu_flash
	};
	
	/** Menu list id for WhiteBalance mode */
	public static final int[] WHITEBALANCE_MODE_MENU_ID = {
			106,
			105,
			107,
			108,
			109,
			110,
			111
	};
	
	/** Temperature value for WhiteBalance mode */
	public static final int[] WHITEBALANCE_MODE_TEMP_VALUE = {
			0,
			4,
			10,
			15,
			-27,
			-12,
			4
	};
	
	/** Tint value for WhiteBalance mode */
	public static final int[] WHITEBALANCE_MODE_TINT_VALUE = {
			0,
			0,
			0,
			0,
			-5,
			7,
			-5
	};
	
	/** TransformGallery item resource */
	public static final int[] TRANSFORM_GALLERY_ITEM_NAMES = {
			R.string.transform_effect_draw,
			R.string.transform_effect_rotate,
			R.string.transform_effect_crop,
			R.string.transform_effect_flip,
			R.string.transform_effect_straighten,
			R.string.photo_enhancer_frames_btn_name
	};
	
	/** TransformGallery item id */
	public static final int[] TRANSFORM_GALLERY_ITEM_ID = {
			1,
			2,
			3,
			4,
			5,
			6,
	};
	
}
