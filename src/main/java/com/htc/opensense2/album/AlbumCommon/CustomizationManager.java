/*
 * Answers device chipset, region and Sense version questions from the system customization reader,
 * which is created statically and fetched again whenever it is null. The chipset and region checks
 * compare integers with the public constants. Sense A detection compares two version strings, and
 * the remaining flags return fixed values.
 */
package com.htc.opensense2.album.AlbumCommon;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

public  class CustomizationManager {
    static HtcWrapCustomizationManager manager = new HtcWrapCustomizationManager();
    /**
     * Fetched at class load; each reading method repeats the fetch when this is null before using
     * it.
     */
    static HtcWrapCustomizationReader readerSystem = manager.getCustomizationReader("System", 0, false);

    public static int SYSTEM_REGION_CHINA = 3;
    public static int SYSTEM_CHIPSET_NVIDIA = 2;
    public static int SYSTEM_DEVICE_TYPE_TABLET = 2;

    public static boolean isNVIDIA() {
        if(readerSystem == null)
            readerSystem = manager.getCustomizationReader("System", 0, false);
        // The -1 default means a missing chipset key never matches the NVIDIA value of 2.
        return (readerSystem.readInteger("chipset", -1) == SYSTEM_CHIPSET_NVIDIA);
    }

    // Detect Sense version
    public static boolean isSenseA() {
        if(readerSystem == null)
            readerSystem = manager.getCustomizationReader("System", 0, false);

        final String SENSEVERSION = readerSystem.readString("sense_version", "");
        if (SENSEVERSION == null) {
            return false;
        }

        final int SENSEVERSIONSIZE = SENSEVERSION.length();
        if (SENSEVERSIONSIZE <= 0) {
            return false;
        }

        // Sense A: extra_sense_version equals sense_version followed by "a"
        final String VERSION_EXTRA = readerSystem.readString("extra_sense_version", "");
        if (VERSION_EXTRA != null) {
            final int SENSE_EXTRA_SIZE = VERSION_EXTRA.length();

            // Example: a sense_version of "8.0" and an extra_sense_version of "8.0a" have lengths
            // 3 and 4 and are equal after appending "a", so this returns true.
            if (SENSE_EXTRA_SIZE - SENSEVERSIONSIZE == 1 &&
                    VERSION_EXTRA.equals(SENSEVERSION + "a")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isDisableGeoCodeRelateFunction() {
        // Geocode-related features are turned off exactly when the region reads as the China
        // value, 3.
        return isChinaRegion();
    }
    private static boolean isChinaRegion(){
        if(readerSystem == null)
            readerSystem = manager.getCustomizationReader("System", 0, false);
        // Defaults to 0 when the region key is absent, which never equals the China value.
        return (readerSystem.readInteger("region", 0) == SYSTEM_REGION_CHINA);
    }
    public static boolean isFLAG_DRM_COUNTBASE_ALWAYS_CONFIRM(){
        return false;
    }
    public static boolean isFLAG_ENABLE_BURSTSHOT_MODE(){
        return true;
    }
    public static boolean isSupportMMS(){
        return true;
    }
    public static boolean isLaunchChinaCollageScene() {
        return isChinaRegion();
    }
}
