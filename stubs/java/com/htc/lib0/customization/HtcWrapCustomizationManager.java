// Stand-in for the HTC platform library lib0: the device customization (ACC) manager.
package com.htc.lib0.customization;

public class HtcWrapCustomizationManager {
    public HtcWrapCustomizationReader getCustomizationReader(String group, int type, boolean global) {
        return new HtcWrapCustomizationReader(group);
    }
}
