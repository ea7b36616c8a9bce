/*
 * Reads two sku flags from the customization's "System" group, building a new reader on every
 * call; when no reader comes back, each flag answers false.
 */
package com.htc.album.Customizable;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

/**
 * Sku flags of the device customization (group "System").
 */
public class ACCFlagManager {
    private static HtcWrapCustomizationReader reader() {
        return new HtcWrapCustomizationManager().getCustomizationReader("System", 0, false);
    }

    /** region 3 is China */
    public static boolean isChinaSku() {
        HtcWrapCustomizationReader r = reader();
        return r != null && r.readInteger("region", 0) == 3;
    }

    /**
     * False unless the customization sets disable_geocode; an unset key reads as false through the
     * fallback handed in.
     */
    public static boolean isDisableGeoCodeRelateFunction() {
        HtcWrapCustomizationReader r = reader();
        return r != null && r.readBoolean("disable_geocode", false);
    }
}
