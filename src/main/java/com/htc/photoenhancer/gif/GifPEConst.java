package com.htc.photoenhancer.gif;

import android.os.Environment;

import com.htc.photoenhancer.ad;
import com.htc.photoenhancer.af;
import com.htc.photoenhancer.ak;

/**
 * Lookup tables read by position. Arrays that belong together must keep the same length and order,
 * because one index picks one item from each. Moving an entry in one array means moving it in its
 * partners too.
 */
public class GifPEConst {

    public static final int ID_MULTIPLY_COLOR = ad.multiply_color;

	public static final int ID_OVERLAY_COLOR = ad.overlay_color;

	/**
	 * Fourteen entries. Indices 0-6 follow the frame order of FRAME_THUMBNAIL_ID, and 7-13 hold
	 * the "_land" versions in the same order, so the landscape entry for position i is at i + 7. A
	 * 0 marks a frame that is looked up in NINEPATCH_FRAME_IDS instead.
	 */
	public static final int[] NON_NINEPATCH_FRAME_IDS = {
		0,
		0,
		af.effects_image_wooden_frame_full,
		af.effects_image_airmail_full,
		af.effects_image_grunge_full,
		af.effects_image_montage_full,
		af.effects_image_crease_full,
		0,
		0,
		af.effects_image_wooden_frame_full_land,
		af.effects_image_airmail_full_land,
		af.effects_image_grunge_full_land,
		af.effects_image_montage_full_land,
		af.effects_image_crease_full_land
	};

	/**
	 * Uses the same seven-position order as FRAME_THUMBNAIL_ID. Only positions 0 and 1 have a
	 * resource here; the 0 entries point to frames found in NON_NINEPATCH_FRAME_IDS.
	 */
	public static final int[] NINEPATCH_FRAME_IDS = {
		af.effects_image_simple_white,
		af.effects_image_whitecorners_full,
		0,
		0,
		0,
		0,
		0
	};

	/**
	 * One icon per frame position. getFrameIdByName returns the position plus one, so "Airmail"
	 * gives 4 and its icon is at index 3.
	 */
	public static final int[] FRAME_THUMBNAIL_ID = {
		af.effects_icon_simple_white,
		af.effects_icon_white_corners,
		af.effects_icon_wooden_frame,
		af.effects_icon_airmail,
		af.effects_icon_grunge,
		af.effects_icon_montage,
		af.effects_icon_crease
	};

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
	 * These paths are built once, when the class loads, from the external storage directory at
	 * that moment.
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
		ak.photo_enhancer_filter_auto_enhance,
		ak.photo_enhancer_filter_white_balance,
		ak.photo_enhancer_filter_levels,
		ak.photo_enhancer_filter_exposure,
		ak.photo_enhancer_filter_contrast,
		ak.nn_brightness,
		ak.photo_enhancer_filter_saturation,
		ak.photo_enhancer_filter_sharpness,
		ak.photo_enhancer_filter_noise,
		ak.photo_enhancer_filter_vignette
	};
	/** PhotoEnhancer Filter Icons*/
	public static final int[] FILTER_ICON_RES = {
		af.icon_btn_auto_enhance_dark,
		af.icon_btn_white_balance_dark,
		af.icon_btn_level_dark,
		af.icon_btn_exposure_dark,
		af.icon_btn_contrast_dark,
		af.icon_btn_brightness_dark,
		af.icon_btn_saturation_dark,
		af.icon_btn_sharpness_dark,
		af.icon_btn_grain_dark,
		af.icon_btn_vignette_dark
	};
	
	/** WhiteBalance mode icons */
	public static final int[] WHITEBALANCE_MODE_ICON_RES = {
		af.icon_btn_auto_dark,
		af.icon_btn_daylight_dark,
		af.icon_btn_cloudy_dark,
		af.icon_btn_shade_dark,
		af.icon_btn_tungsten_dark,
		af.icon_btn_fluorescent_dark,
		af.icon_btn_flash_on_dark
	};
	
	/** Menu list string for WhiteBalance mode */
	public static final int[] WHITEBALANCE_MODE_MENU_RES = {
			ak.photo_enhancer_filter_White_balance_menu_as_shot,
			ak.photo_enhancer_filter_White_balance_menu_daylight,
			ak.photo_enhancer_filter_White_balance_menu_cloudy,
			ak.photo_enhancer_filter_White_balance_menu_shade,
			ak.photo_enhancer_filter_White_balance_menu_tungsten,
			ak.photo_enhancer_filter_White_balance_menu_fluorescent,
			ak.photo_enhancer_filter_White_balance_menu_flash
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
			ak.transform_effect_draw,
			ak.transform_effect_rotate,
			ak.transform_effect_crop,
			ak.transform_effect_flip,
			ak.transform_effect_straighten,
			ak.photo_enhancer_frames_btn_name
	};
	
	/** TransformGallery item id */
	public static final int[] TRANSFORM_GALLERY_ITEM_ID = {
			1,
			2,
			3,
			4,
	};
	
}
