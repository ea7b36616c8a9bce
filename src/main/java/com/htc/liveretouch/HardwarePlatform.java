/*
 * Determines the device's chipset platform once, during enum class initialization: the static
 * block reads the "chipset" integer from the System customization reader, matches it against each
 * constant's value and stores the result in CURRENT, defaulting to Qualcomm.
 */
package com.htc.liveretouch;

import android.util.Log;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

public enum HardwarePlatform {
    Qualcomm(1),
    Nvidia(2),
    STEricsson(3),
    VIA(4),
    Spreadtrum(5),
    Broadcom(6),
    MTK(7);

    public static final HardwarePlatform CURRENT;
    private final int m_AccValue;

    private HardwarePlatform(int accValue) {
        m_AccValue = accValue;
    }

    static {
        HtcWrapCustomizationReader reader = HardwarePlatform.getCustomizationReader("System");
        // A missing setting yields Qualcomm's value, 1.
        int currentValue = reader.readInteger("chipset", Qualcomm.m_AccValue);

        // Falls back to Qualcomm when the chipset value matches no platform
        HardwarePlatform currentPlatform = Qualcomm;
        HardwarePlatform[] allPlatforms = values();
        // Scans from the last constant backwards; all values are distinct, so the direction cannot
        // change which constant matches, e.g. 5 selects Spreadtrum.
        for (int i = allPlatforms.length - 1; i >= 0; --i) {
            if (allPlatforms[i].m_AccValue == currentValue) {
                currentPlatform = allPlatforms[i];
                break;
            }
        }

        CURRENT = currentPlatform;

        // Show the current platform type and value.
        Log.v("HardwarePlatform", "Current platform is " + CURRENT + ", value = " + currentValue);
    }

    /**
     * Creates a new manager on each call and returns the reader it supplies for the given
     * application name.
     */
    public static HtcWrapCustomizationReader getCustomizationReader(String AppName) {
        HtcWrapCustomizationManager manager = new HtcWrapCustomizationManager();
        HtcWrapCustomizationReader reader = manager.getCustomizationReader(
                AppName, 1, true);
        return reader;
    }
}
