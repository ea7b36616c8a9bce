package com.htc.photoenhancer.utility;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

/** The device customization's switches for the editor's optional tools; each is off unless the device sets it. */
public class EnviromentFlagUtils {
    private static final String GROUP = "PhotoEnhancer";

    private static boolean read(String group, String item) {
        HtcWrapCustomizationReader reader = new HtcWrapCustomizationManager().getCustomizationReader(group, 1, false);
        return reader != null && reader.readBoolean(item, false);
    }

    public static boolean shouldHide3DEffectIcon() {
        return read(GROUP, "hide_3d_effect_icon");
    }

    public static boolean shouldHideLiveRetouchIcon() {
        return read(GROUP, "hide_live_retouch_icon");
    }

    public static boolean shouldHideGIFCreatorIcon() {
        return read(GROUP, "hide_gif_creator_icon");
    }

    public static boolean shouldHideDrawingBoardIcon() {
        return read(GROUP, "hide_drawing_board_icon");
    }

    /** A Desire-class Sense build, which ships without the retouch tools. */
    public static boolean isDesireSense() {
        return read("System", "is_desire_sense");
    }
}
