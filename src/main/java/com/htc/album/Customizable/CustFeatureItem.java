/*
 * Answers the gallery's feature switches from one reader of the customization's "Gallery" group,
 * made on first use and kept in a static field. Every boolean switch goes through flag(), so a
 * missing reader or an unset key both give the switch's default. Other answers check through the
 * package manager whether a package is installed, or read a string or an app icon.
 */
package com.htc.album.Customizable;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;
import com.htc.opensense2.album.util.GalleryMedia;

/**
 * The gallery's feature switches, read from the device customization (group "Gallery"); a switch
 * the customization does not set keeps the plain device's default.
 */
public class CustFeatureItem {
    /**
     * Stays null when the lookup returns no reader, so reader() tries again on the next call.
     */
    private static HtcWrapCustomizationReader sReader = null;

    /**
     * Synchronized so two threads calling at the same time cannot both build a reader.
     */
    private static synchronized HtcWrapCustomizationReader reader() {
        if (sReader == null) {
            sReader = new HtcWrapCustomizationManager().getCustomizationReader("Gallery", 1, false);
        }
        return sReader;
    }

    /**
     * def serves twice: as the answer when there is no reader at all, and as readBoolean's
     * fallback for a key the customization leaves unset.
     */
    private static boolean flag(String key, boolean def) {
        HtcWrapCustomizationReader r = reader();
        return r == null ? def : r.readBoolean(key, def);
    }

    /**
     * Installed means the package manager can return info for the package; a NameNotFoundException
     * or a null context both read as not installed.
     */
    private static boolean isPackageInstalled(Context context, String pkg) {
        if (context == null) return false;
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Of these, header_gridview, pinch_gesture, play_zoe and tags default to true; the rest
     * default to false.
     */
    public static boolean enableChinaSenseCustomization() { return flag("china_sense", false); }
    public static boolean enableCreatorPage() { return flag("creator_page", false); }
    public static boolean enableDebugView() { return flag("debug_view", false); }
    public static boolean enableDimensionShare() { return flag("dimension_share", false); }
    public static boolean enableHeaderGridView() { return flag("header_gridview", true); }
    public static boolean enableNFCSupport() { return flag("nfc_support", false); }
    public static boolean enablePinchGesture() { return flag("pinch_gesture", true); }
    public static boolean enablePlayZOE() { return flag("play_zoe", true); }
    public static boolean enablePrintStudio() { return flag("print_studio", false); }
    public static boolean enableScrollFooterBar() { return flag("scroll_footer_bar", false); }
    public static boolean enableTags() { return flag("tags", true); }
    public static boolean isVZWSku() { return flag("vzw_sku", false); }

    /**
     * The context is not read by these switches; they answer just like the ones above.
     */
    public static boolean enableEditZoeByStandardEditor(Context context) { return flag("edit_zoe_standard_editor", true); }
    public static boolean enableSaveFrameToSpecificFolder(Context context) { return flag("save_frame_specific_folder", false); }
    public static boolean enableVisualSearch(Context context) { return flag("visual_search", true); }
    public static boolean enableZeroEditing(Context context) { return flag("zero_editing", true); }
    public static boolean isCMCCRCSEnabled(Context context) { return flag("cmcc_rcs", false); }
    public static boolean isDisableDLNA(Context context) { return flag("disable_dlna", false); }
    public static boolean disableRenameFolder(Context context) { return flag("disable_rename_folder", false); }
    public static boolean isSupportSemiVideo(Context context) { return flag("semi_video", false); }

    public static boolean isShowMePackageInstalled(Context context) {
        return isPackageInstalled(context, "com.htc.showme");
    }

    public static boolean isTrimExists(Context context) {
        return isPackageInstalled(context, "com.htc.videotrim");
    }

    public static boolean checkMTXX(Context context) {
        return isPackageInstalled(context, "com.mt.mtxx.mtxx");
    }

    /** The cloud label of the VZW sku; none elsewhere. */
    public static String getVZWCloudLabel() {
        // Null when there is no reader; otherwise the customized string, with null as the
        // fallback.
        HtcWrapCustomizationReader r = reader();
        return r == null ? null : r.readString("vzw_cloud_label", null);
    }

    /** The cloud app's icon on a VZW sku; null when it is not installed. */
    public static Drawable getVZWCloudIcon(Context context) {
        // The sku flag is checked first, so a device without it never asks the package manager.
        if (!isVZWSku() || context == null) return null;
        try {
            return context.getPackageManager().getApplicationIcon("com.vcast.mediamanager");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The string id of the timeline tab's name. */
    public static int textAliasTimeline() {
        return com.htc.album.R.string.gallery_tab_timeline;
    }

    /** Debug view: where a media item has been uploaded. */
    public static String getUploadedToInfo(GalleryMedia media) {
        // An empty string for no media; otherwise the data path, where a null path becomes the
        // text "null" through String.valueOf.
        return media == null ? "" : String.valueOf(media.getDataPath());
    }
}
