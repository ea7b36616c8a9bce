package com.htc.lib3.wrap.android.provider;

import android.provider.Settings;

import java.util.HashSet;

/**
 * Secure settings wrapper that extends the framework backup list with
 * HTC-specific keys.
 */
public class HtcWrapSettings$Secure extends b {

    private static final HashSet MOVED_TO_GLOBAL;

    static {
        MOVED_TO_GLOBAL = new HashSet(5);
    }

    /**
     * The framework's list comes first and these keys follow. The result is built once, when the
     * class is initialised. Several keys here, such as the roaming guard flags, also appear in
     * HtcWrapSettings$System.MOVED_TO_SECURE. Reads of those keys are redirected to this secure
     * table, so this is the list that covers them for backup.
     */
    public static final String[] SETTINGS_TO_BACKUP = HtcWrapSettings.concat(
            Settings.Secure.SETTINGS_TO_BACKUP, new String[] {
                    "tts_default_variant",
                    "wifi_num_allowed_channels",
                    "wifi_secure_networks_available_notification_on",
                    "location_providers_allowed",
                    "data_roaming_allowed",
                    "data_roaming_blocked",
                    "data_roaming_guard_allowed",
                    "data_roaming_guard_blocked",
                    "voice_roaming_allowed",
                    "voice_roaming_blocked",
                    "voice_roaming_guard_allowed",
                    "voice_roaming_guard_blocked",
                    "sms_roaming_guard_allowed",
                    "htc_locate_allowed",
                    "integrate_google_navigation",
                    "pen_attr_for_each_app",
                    "pen_enable_sketch",
                    "pen_as_touch",
                    "pen_upper_button_id",
                    "pen_lower_button_id",
                    "ui_night_mode",
                    "htc_new_message_notification",
                    "vzw_global_roaming_options",
                    "enable_fastboot",
                    "htc_music_bypass_enabled",
                    "htc_phone_notification_preview",
                    "htc_message_notification_preview",
                    "htc_lockscreen_productivity_voice_mail",
                    "htc_lockscreen_productivity_mail",
                    "htc_lockscreen_productivity_calendar_events",
                    "incall_power_button_behavior",
                    "long_press_timeout",
                    "spell_checker_enabled",
                    "preferred_tty_mode",
                    "tty_mode_enabled",
                    "roaming_sound_on",
                    "htc_lockscreen_show_private_contacts"
            });
}
