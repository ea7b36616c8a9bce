/*
 * Static getters that each return one menu icon drawable id; they take no input and hold no state,
 * so they can be called at any time. Most return fixed integer literals, while
 * getDrawableIcon_ShowHideDescription and getDrawableIcon_LaunchVod return ids from the app's
 * generated R class.
 */
package com.htc.album;

public class CustomizationMenuItem {
	// Raw ids below are drawables of the framework resource package
	public static int getDrawableIcon_Sync() {
		// A raw literal returns the same number on every call and stays unchanged even if the
		// resources it refers to are rebuilt; only the R-based ids below follow the current build.
		int nReturnID = 33686657; // ic_menu_sync
		return nReturnID;
	};
	
	public static int getDrawableIcon_SendLinkByMail() {
		int nReturnID = 33686649; // ic_menu_send_link_by_mail
		return nReturnID;
	};
	
	public static int getDrawableIcon_SlideShow() {
		int nReturnID = 33686654; // ic_menu_slideshow
		return nReturnID;
	};
	
	public static int getDrawableIcon_Share() {
		int nReturnID = 33686653; // ic_menu_share
		return nReturnID;
	};
	
	public static int getDrawableIcon_SetAs() {
		int nReturnID = 33686651; // ic_menu_set_as
		return nReturnID;
	};
	
	public static int getDrawableIcon_DrmProtected() {
		int nReturnID = 33686633; // ic_menu_drm_protected
		return nReturnID;
	};
	
	public static int getDrawableIcon_Rotate() {
		int nReturnID = 33686644; // ic_menu_rotate
		return nReturnID;
	};
	
	public static int getDrawableIcon_Delete() {
		int nReturnID = 33686632; // ic_menu_delete
		return nReturnID;
	};
	
	public static int getDrawableIcon_Crop() {
		int nReturnID = 33686631; // ic_menu_crop
		return nReturnID;
	};
	
	public static int getDrawableIcon_Information() {
		int nReturnID = 33686639; // ic_menu_information
		return nReturnID;
	};
	
	public static int getDrawableIcon_Settings() {
		int nReturnID = 33686652; // ic_menu_setting
		return nReturnID;
	};
	
	public static int getDrawableIcon_SaveToFavourite() {
		int nReturnID = 33686645; // ic_menu_save_to_fav
		return nReturnID;
	};
	
	public static int getDrawableIcon_SelectAll() {
		int nReturnID = 33686647; // ic_menu_select_all
		return nReturnID;
	};
	
	public static int getDrawableIcon_UnSelectAll() {
		int nReturnID = 33686660; // ic_menu_select_none
		return nReturnID;
	};
	
	public static int getDrawableIcon_ToGridView() {
		int nReturnID = 33686637; // ic_menu_to_gridview
		return nReturnID;
	};
	
	public static int getDrawableIcon_ToFilmStripView() {
		int nReturnID = 33686658; // ic_menu_to_filmstripview
		return nReturnID;
	};
	
	public static int getDrawableIcon_Favourites() {		
		int nReturnID = 33686636; // ic_menu_fav
		return nReturnID;
	};
	
	public static int getDrawableIcon_More() {
		int nReturnID = 33686641; // ic_menu_more
		return nReturnID;
	};	
	
	public static int getDrawableIcon_Comment() {
		int nReturnID = 33686630; // ic_menu_comment
		return nReturnID;
	};	
	
	public static int getDrawableIcon_ShowHideDescription() {
		// R.drawable values are generated from this app's own resources at build time, so this id
		// stays correct even when resource ids are renumbered.
		int nReturnID = R.drawable.icon_menu_show_hide;
		return nReturnID;
	};	
	
	public static int getDrawableIcon_LaunchVod() {
		// Taken from the generated R class in the same way as the show/hide icon above.
		int nReturnID = R.drawable.vod_icon;
		return nReturnID;
	};	

}
