/*
 * Wraps the platform Settings.System and Settings.Secure tables, adding key lists and a
 * per-package quick-tip store. System.getString sends reads of any key in MOVED_TO_SECURE to the
 * secure table, and putString refuses writes to those keys and returns false; every other key goes
 * straight to Settings.System. The quick-tip methods keep a global flag and a package-to-boolean
 * map in static fields. These are rebuilt from the show_all_quick_tips system setting on each
 * public call and written back after a change, in the form global;package:flag;package:flag;. Both
 * public quick-tip methods and getString lock the System class, so callers in one process cannot
 * interleave a load, update and save.
 */
package com.htc.lib3.wrap.android.provider;

import android.util.Log;
import android.content.ContentResolver;
import android.provider.Settings;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the shared log tag, the array join and the debug logger that the nested System and Secure
 * wrappers use; the wrappers themselves are all static.
 */
public final class HtcWrapSettings {

    // ------------------------------------------------------------------------
    // constant value
    // ------------------------------------------------------------------------

    static final String TAG = "HtcWrapSettings";

    // ------------------------------------------------------------------------
    // other methods
    // ------------------------------------------------------------------------

    /**
     * Concatenate two String arrays
     *
     * @param first
     *            The first array
     * @param last
     *            The last array
     * @return The new array
     */
    static String[] concat(String[] first, String[] last) {
        // The result is sized to hold both inputs exactly, for example concat({"a"}, {"b","c"})
        // gives a three-slot array {"a","b","c"}; a null argument throws NullPointerException here
        // when its length is read.
        String[] result = new String[first.length + last.length];
        // The fully qualified name is needed because the nested class System below shadows
        // java.lang.System inside HtcWrapSettings, so a bare System.arraycopy would not resolve to
        // the JDK method.
        java.lang.System.arraycopy(first, 0, result, 0, first.length);
        // The second array starts at index first.length, so order is kept and nothing is removed;
        // a key present in both inputs appears twice in the result.
        java.lang.System.arraycopy(last, 0, result, first.length, last.length);
        // A new array is returned, so a caller that changes it does not change either input.
        return result;
    }

    /**
     * All quick-tip tracing goes through here at debug level under TAG, so filtering the log by
     * that tag shows the whole load, update and save sequence.
     */
    static void log(String msg) {
        // Log.d only writes the message; it does not throw or return anything this code relies on.
        Log.d(TAG, msg);
    }

    /**
     * Implementing the interface lets the code below use PROFILE_PREFIX and the notification URIs
     * without qualification; the class adds only static members, so it is used without an
     * instance.
     */
    public static class System implements HtcISettingsSystem {
        /**
         * Raw set of key names, filled once in the static block and then only read by getString
         * and putString.
         */
        private static final HashSet MOVED_TO_SECURE;

        static {
            // The constructor argument is only an initial sizing hint for the backing map and does
            // not limit how many keys can be added.
            MOVED_TO_SECURE = new HashSet(30);

            // Settings that are now stored in the secure table
            MOVED_TO_SECURE.add("wifi_http_proxy_on");
            MOVED_TO_SECURE.add("http_proxy_server");
            MOVED_TO_SECURE.add("http_proxy_port");
            // contains compares names by exact string equality, so a key that differs in case or
            // carries a profile prefix is not redirected and goes to Settings.System.
            MOVED_TO_SECURE.add("data_roaming_allowed");
            MOVED_TO_SECURE.add("data_roaming_blocked");
            MOVED_TO_SECURE.add("voice_roaming_allowed");
            MOVED_TO_SECURE.add("voice_roaming_blocked");
            MOVED_TO_SECURE.add("data_roaming_guard_allowed");
            MOVED_TO_SECURE.add("data_roaming_guard_blocked");
            MOVED_TO_SECURE.add("voice_roaming_guard_allowed");
            MOVED_TO_SECURE.add("voice_roaming_guard_blocked");
            MOVED_TO_SECURE.add("sms_roaming_guard_allowed");
            MOVED_TO_SECURE.add("gpsone_allowed");
            MOVED_TO_SECURE.add("wifi_pwr_active_mode");
            MOVED_TO_SECURE.add("wifi_dhcp_roaming");
            MOVED_TO_SECURE.add("wifi_offload_enabled");
            MOVED_TO_SECURE.add("wifi_secure_networks_available_notification_on");
            MOVED_TO_SECURE.add("roaming_sound_on");
            MOVED_TO_SECURE.add("mobile_feature_control");
            MOVED_TO_SECURE.add("cfu_query_when_campon");
            MOVED_TO_SECURE.add("wimax_on");
            MOVED_TO_SECURE.add("wimax_networks_available_notification_on");
            // Adding a key here has two effects at once: reads through getString come from the
            // secure table, and writes through putString are dropped with a warning.
            MOVED_TO_SECURE.add("data_roaming_guard");
            MOVED_TO_SECURE.add("deny_user_control");
            MOVED_TO_SECURE.add("national_roaming_on");
            MOVED_TO_SECURE.add("usbnet_on");
            MOVED_TO_SECURE.add("vzw_global_roaming_options");
        }

        /**
         * The framework's volume keys come first, followed by volume_system and volume_dtmf; the
         * array is built once when System is initialised.
         */
        public static final String[] VOLUME_SETTINGS = HtcWrapSettings.concat(
                Settings.System.VOLUME_SETTINGS,
                new String[] {
                        "volume_system",
                        "volume_dtmf"
                });
        /**
         * The first argument is empty, so the result is a copy of the literal list below, in its
         * written order; concat keeps every entry as written, including any repeats. Prefixed
         * entries are joined at initialisation, for example PROFILE_PREFIX[0] + "volume_ring"
         * becomes "Handset_volume_ring".
         */
        public static final String[] SETTINGS_TO_BACKUP = HtcWrapSettings.concat(
                new String[0], // the framework's own backup list is no longer public
                new String[] {
                        "weather_wallpaper_animation_allowed",
                        "wifi_sleep_policy",
                        "bt_ftp_enable",
                        "bt_map_enable",
                        "inactivity_time",
                        "notifications_use_ring_volume",
                        "volume_dtmf",
                        "volume_voice_earpiece",
                        "volume_system_earpiece",
                        "volume_ring_earpiece",
                        "volume_music_earpiece",
                        "volume_alarm_earpiece",
                        "volume_notification_earpiece",
                        "volume_voice_last_audible_earpiece",
                        "volume_system_last_audible_earpiece",
                        "volume_ring_last_audible_earpiece",
                        "volume_music_last_audible_earpiece",
                        "volume_alarm_last_audible_earpiece",
                        "volume_notification_last_audible_earpiece",
                        "volume_voice_speaker",
                        "volume_system_speaker",
                        "volume_ring_speaker",
                        "volume_music_speaker",
                        "volume_alarm_speaker",
                        "volume_notification_speaker",
                        "volume_voice_last_audible_speaker",
                        "volume_system_last_audible_speaker",
                        "volume_ring_last_audible_speaker",
                        "volume_music_last_audible_speaker",
                        "volume_alarm_last_audible_speaker",
                        "volume_notification_last_audible_speaker",
                        "volume_voice_headset",
                        "volume_system_headset",
                        "volume_ring_headset",
                        "volume_music_headset",
                        "volume_alarm_headset",
                        "volume_notification_headset",
                        "volume_voice_last_audible_headset",
                        "volume_system_last_audible_headset",
                        "volume_ring_last_audible_headset",
                        "volume_music_last_audible_headset",
                        "volume_alarm_last_audible_headset",
                        "volume_notification_last_audible_headset",
                        "volume_voice_headphone",
                        "volume_system_headphone",
                        "volume_ring_headphone",
                        "volume_music_headphone",
                        "volume_alarm_headphone",
                        "volume_notification_headphone",
                        "volume_voice_last_audible_headphone",
                        "volume_system_last_audible_headphone",
                        "volume_ring_last_audible_headphone",
                        "volume_music_last_audible_headphone",
                        "volume_alarm_last_audible_headphone",
                        "volume_notification_last_audible_headphone",
                        "volume_voice_bt_sco",
                        "volume_system_bt_sco",
                        "volume_ring_bt_sco",
                        "volume_music_bt_sco",
                        "volume_alarm_bt_sco",
                        "volume_notification_bt_sco",
                        "volume_voice_last_audible_bt_sco",
                        "volume_system_last_audible_bt_sco",
                        "volume_ring_last_audible_bt_sco",
                        "volume_music_last_audible_bt_sco",
                        "volume_alarm_last_audible_bt_sco",
                        "volume_notification_last_audible_bt_sco",
                        "volume_voice_bt_sco_hs",
                        "volume_system_bt_sco_hs",
                        "volume_ring_bt_sco_hs",
                        "volume_music_bt_sco_hs",
                        "volume_alarm_bt_sco_hs",
                        "volume_notification_bt_sco_hs",
                        "volume_voice_last_audible_bt_sco_hs",
                        "volume_system_last_audible_bt_sco_hs",
                        "volume_ring_last_audible_bt_sco_hs",
                        "volume_music_last_audible_bt_sco_hs",
                        "volume_alarm_last_audible_bt_sco_hs",
                        "volume_notification_last_audible_bt_sco_hs",
                        "volume_voice_bt_sco_carkit",
                        "volume_system_bt_sco_carkit",
                        "volume_ring_bt_sco_carkit",
                        "volume_music_bt_sco_carkit",
                        "volume_alarm_bt_sco_carkit",
                        "volume_notification_bt_sco_carkit",
                        "volume_voice_last_audible_bt_sco_carkit",
                        "volume_system_last_audible_bt_sco_carkit",
                        "volume_ring_last_audible_bt_sco_carkit",
                        "volume_music_last_audible_bt_sco_carkit",
                        "volume_alarm_last_audible_bt_sco_carkit",
                        "volume_notification_last_audible_bt_sco_carkit",
                        "volume_voice_bt_a2dp",
                        "volume_system_bt_a2dp",
                        "volume_ring_bt_a2dp",
                        "volume_music_bt_a2dp",
                        "volume_alarm_bt_a2dp",
                        "volume_notification_bt_a2dp",
                        "volume_voice_last_audible_bt_a2dp",
                        "volume_system_last_audible_bt_a2dp",
                        "volume_ring_last_audible_bt_a2dp",
                        "volume_music_last_audible_bt_a2dp",
                        "volume_alarm_last_audible_bt_a2dp",
                        "volume_notification_last_audible_bt_a2dp",
                        "volume_voice_bt_a2dp_hp",
                        "volume_system_bt_a2dp_hp",
                        "volume_ring_bt_a2dp_hp",
                        "volume_music_bt_a2dp_hp",
                        "volume_alarm_bt_a2dp_hp",
                        "volume_notification_bt_a2dp_hp",
                        "volume_voice_last_audible_bt_a2dp_hp",
                        "volume_system_last_audible_bt_a2dp_hp",
                        "volume_ring_last_audible_bt_a2dp_hp",
                        "volume_music_last_audible_bt_a2dp_hp",
                        "volume_alarm_last_audible_bt_a2dp_hp",
                        "volume_notification_last_audible_bt_a2dp_hp",
                        "volume_voice_bt_a2dp_spk",
                        "volume_system_bt_a2dp_spk",
                        "volume_ring_bt_a2dp_spk",
                        "volume_music_bt_a2dp_spk",
                        "volume_alarm_bt_a2dp_spk",
                        "volume_notification_bt_a2dp_spk",
                        "volume_voice_last_audible_bt_a2dp_spk",
                        "volume_system_last_audible_bt_a2dp_spk",
                        "volume_ring_last_audible_bt_a2dp_spk",
                        "volume_music_last_audible_bt_a2dp_spk",
                        "volume_alarm_last_audible_bt_a2dp_spk",
                        "volume_notification_last_audible_bt_a2dp_spk",
                        "volume_voice_aux_digital",
                        "volume_system_aux_digital",
                        "volume_ring_aux_digital",
                        "volume_music_aux_digital",
                        "volume_alarm_aux_digital",
                        "volume_notification_aux_digital",
                        "volume_voice_last_audible_aux_digital",
                        "volume_system_last_audible_aux_digital",
                        "volume_ring_last_audible_aux_digital",
                        "volume_music_last_audible_aux_digital",
                        "volume_alarm_last_audible_aux_digital",
                        "volume_notification_last_audible_aux_digital",
                        "volume_voice_analog_dock",
                        "volume_system_analog_dock",
                        "volume_ring_analog_dock",
                        "volume_music_analog_dock",
                        "volume_alarm_analog_dock",
                        "volume_notification_analog_dock",
                        "volume_voice_last_audible_analog_dock",
                        "volume_system_last_audible_analog_dock",
                        "volume_ring_last_audible_analog_dock",
                        "volume_music_last_audible_analog_dock",
                        "volume_alarm_last_audible_analog_dock",
                        "volume_notification_last_audible_analog_dock",
                        "volume_voice_digital_dock",
                        "volume_system_digital_dock",
                        "volume_ring_digital_dock",
                        "volume_music_digital_dock",
                        "volume_alarm_digital_dock",
                        "volume_notification_digital_dock",
                        "volume_voice_last_audible_digital_dock",
                        "volume_system_last_audible_digital_dock",
                        "volume_ring_last_audible_digital_dock",
                        "volume_music_last_audible_digital_dock",
                        "volume_alarm_last_audible_digital_dock",
                        "volume_notification_last_audible_digital_dock",
                        "volume_voice_usb_accessory",
                        "volume_system_usb_accessory",
                        "volume_ring_usb_accessory",
                        "volume_music_usb_accessory",
                        "volume_alarm_usb_accessory",
                        "volume_notification_usb_accessory",
                        "volume_voice_last_audible_usb_accessory",
                        "volume_system_last_audible_usb_accessory",
                        "volume_ring_last_audible_usb_accessory",
                        "volume_music_last_audible_usb_accessory",
                        "volume_alarm_last_audible_usb_accessory",
                        "volume_notification_last_audible_usb_accessory",
                        "volume_voice_usb_device",
                        "volume_system_usb_device",
                        "volume_ring_usb_device",
                        "volume_music_usb_device",
                        "volume_alarm_usb_device",
                        "volume_notification_usb_device",
                        "volume_voice_last_audible_usb_device",
                        "volume_system_last_audible_usb_device",
                        "volume_ring_last_audible_usb_device",
                        "volume_music_last_audible_usb_device",
                        "volume_alarm_last_audible_usb_device",
                        "volume_notification_last_audible_usb_device",
                        "volume_voice_fm_device",
                        "volume_system_fm_device",
                        "volume_ring_fm_device",
                        "volume_music_fm_device",
                        "volume_alarm_fm_device",
                        "volume_notification_fm_device",
                        "volume_voice_last_audible_fm_device",
                        "volume_system_last_audible_fm_device",
                        "volume_ring_last_audible_fm_device",
                        "volume_music_last_audible_fm_device",
                        "volume_alarm_last_audible_fm_device",
                        "volume_notification_last_audible_fm_device",
                        "volume_voice_fm_tx_device",
                        "volume_system_fm_tx_device",
                        "volume_ring_fm_tx_device",
                        "volume_music_fm_tx_device",
                        "volume_alarm_fm_tx_device",
                        "volume_notification_fm_tx_device",
                        "volume_voice_last_audible_fm_tx_device",
                        "volume_system_last_audible_fm_tx_device",
                        "volume_ring_last_audible_fm_tx_device",
                        "volume_music_last_audible_fm_tx_device",
                        "volume_alarm_last_audible_fm_tx_device",
                        "volume_notification_last_audible_fm_tx_device",
                        "volume_voice_direct_output",
                        "volume_system_direct_output",
                        "volume_ring_direct_output",
                        "volume_music_direct_output",
                        "volume_alarm_direct_output",
                        "volume_notification_direct_output",
                        "volume_voice_last_audible_direct_output",
                        "volume_system_last_audible_direct_output",
                        "volume_ring_last_audible_direct_output",
                        "volume_music_last_audible_direct_output",
                        "volume_alarm_last_audible_direct_output",
                        "volume_notification_last_audible_direct_output",
                        "volume_voice_hdmi",
                        "volume_system_hdmi",
                        "volume_ring_hdmi",
                        "volume_music_hdmi",
                        "volume_alarm_hdmi",
                        "volume_notification_hdmi",
                        "volume_voice_last_audible_hdmi",
                        "volume_system_last_audible_hdmi",
                        "volume_ring_last_audible_hdmi",
                        "volume_music_last_audible_hdmi",
                        "volume_alarm_last_audible_hdmi",
                        "volume_notification_last_audible_hdmi",
                        "volume_fm",
                        PROFILE_PREFIX[0] + "volume_voice",
                        PROFILE_PREFIX[0] + "volume_system",
                        PROFILE_PREFIX[0] + "volume_ring",
                        PROFILE_PREFIX[0] + "volume_music",
                        PROFILE_PREFIX[0] + "volume_alarm",
                        PROFILE_PREFIX[0] + "volume_notification",
                        PROFILE_PREFIX[0] + "volume_voice_last_audible",
                        PROFILE_PREFIX[0] + "volume_system_last_audible",
                        PROFILE_PREFIX[0] + "volume_ring_last_audible",
                        PROFILE_PREFIX[0] + "volume_music_last_audible",
                        PROFILE_PREFIX[0] + "volume_alarm_last_audible",
                        PROFILE_PREFIX[0] + "volume_notification_last_audible",
                        PROFILE_PREFIX[0] + "mode_ringer",
                        PROFILE_PREFIX[1] + "volume_voice",
                        PROFILE_PREFIX[1] + "volume_system",
                        PROFILE_PREFIX[1] + "volume_ring",
                        PROFILE_PREFIX[1] + "volume_music",
                        PROFILE_PREFIX[1] + "volume_alarm",
                        PROFILE_PREFIX[1] + "volume_notification",
                        PROFILE_PREFIX[1] + "volume_voice_last_audible",
                        PROFILE_PREFIX[1] + "volume_system_last_audible",
                        PROFILE_PREFIX[1] + "volume_ring_last_audible",
                        PROFILE_PREFIX[1] + "volume_music_last_audible",
                        PROFILE_PREFIX[1] + "volume_alarm_last_audible",
                        PROFILE_PREFIX[1] + "volume_notification_last_audible",
                        PROFILE_PREFIX[1] + "mode_ringer",
                        "volume_dtmf_last_audible",
                        "be_polite",
                        "pocket_mode",
                        "flip_to_speaker",
                        "window_animation_scale",
                        "transition_animation_scale",
                        "silent_mode",
                        "FOTA_periodic_checkin",
                        "roaming_ringtone_on",
                        "sd_card_notifications",
                        "psaver_enable",
                        "psaver_schedule",
                        "htc_application_automatic_startup",
                        "htc_application_notification",
                        "htc_wireless_sleep_mode_enabled",
                        "htc_wireless_sleep_start_time",
                        "htc_wireless_sleep_end_time",
                        "charm_message_notification",
                        "charm_phone_notification",
                        "charm_voice_mail_notification",
                        "charm_message_received_notification",
                        "charm_indicator_supported",
                        "htcspeak_default_lang",
                        "enable_power_efficiency",
                        "set_powermode",
                        "powersaver_enable",
                        "htc_app_storage_loc_backup",
                        "htc_gestures_enabled",
                        "htc_animation_enabled",
                        "htc_window_animation_scale",
                        "htc_transition_animation_scale",
                        "htc_font_size",
                        "compass_warning",
                        "date_format_short",
                        "accelerometer_rotation",
                        "htc_magnifier_setting",
                        "bluetooth_name",
                        "bt_ftp_enable",
                        "bt_map_enable",
                        "vibrate_on",
                        "htc_pull_to_fresh_sound_enabled",
                        "emergency_tone",
                        "htc_dnd_auto_turn_off_enabled",
                        "htc_dnd_auto_turn_off_minutes",
                        "htc_dnd_play_sound_enabled",
                        "notifications_use_ring_volume"
                });
        /**
         * Starts true and is overwritten only when a stored quick-tip string is loaded; when no
         * string is stored, the value from earlier calls in this process is kept.
         */
        private static boolean sGlobalQuickTipFlag = true;
        /**
         * Stays null until the first loadQuickTipState and is replaced with a new map on each
         * load. ConcurrentHashMap rejects null keys, so a null packageName makes the get or put on
         * it throw NullPointerException.
         */
        private static ConcurrentHashMap sQuickTipMap;

        /**
         * Gets a system setting as a {@link String}. Settings that moved to the
         * secure table are read from there instead.
         */
        public static synchronized String getString(ContentResolver resolver, String name) {
            // The public quick-tip methods hold the same class lock and call this while holding
            // it.
            String value = null;
            // HashSet.contains accepts null and returns false for it, so a null name goes to
            // Settings.System.
            if (MOVED_TO_SECURE.contains(name)) {
                Log.w(HtcWrapSettings.TAG, "Setting " + name
                        + " has moved from android.provider.Settings.System"
                        + " to android.provider.Settings.Secure,"
                        + " returning read-only value.");
                // The read goes through the nested Secure wrapper, which delegates to
                // Settings.Secure.getString. The same name is used, so the secure table must hold
                // the key under exactly this string.
                value = Secure.getString(resolver, name);
            } else {
                // Settings.System.getString returns null when the key has no row, and that null is
                // passed back to the caller unchanged.
                value = Settings.System.getString(resolver, name);
            }
            // The result is null whenever the chosen table has no value, for either branch.
            return value;
        }

        /**
         * Write a system setting to the database. Settings that moved to the
         * secure table are left unchanged.
         */
        public static boolean putString(ContentResolver resolver, String name, String value) {
            // Starts false, so a redirected key reports failure without touching either table.
            boolean isSuccess = false;
            // This method does not synchronize, unlike getString, but it only reads the fixed set
            // and calls the provider.
            if (MOVED_TO_SECURE.contains(name)) {
                // A warning is logged and nothing is written, and the secure table is not written
                // either, so the stored value stays as it was.
                Log.w(HtcWrapSettings.TAG, "Setting " + name
                        + " has moved from android.provider.Settings.System"
                        + " to android.provider.Settings.Secure,"
                        + " value is unchanged.");
            } else {
                // The platform's own success result is returned unchanged.
                isSuccess = Settings.System.putString(resolver, name, value);
            }
            // The result is true only when the Settings.System write reports success.
            return isSuccess;
        }

        /**
         * Answers whether quick tips should show for a package by reloading the stored state and
         * combining the global flag with the package's entry.
         */
        public static synchronized boolean getQuickTipFlag(ContentResolver resolver, String packageName) {
            // Reloading on each call rebuilds the map from the stored string, so entries written
            // through disableQuickTipFlag by other callers are seen.
            loadQuickTipState(resolver);
            // The stored value was parsed with Boolean.valueOf, so a present entry is never null
            // and a null result here means the package has no entry.
            Boolean appQuickTipFlag = (Boolean) sQuickTipMap.get(packageName);
            // A package with no entry counts as enabled, so new packages show tips unless the
            // global flag is off.
            if (appQuickTipFlag == null) {
                appQuickTipFlag = true;
            }
            // Both values are logged before the global flag is applied, so the log shows the
            // per-package part alone.
            HtcWrapSettings.log("package name: " + packageName);
            HtcWrapSettings.log("appQuickTipFlag: " + appQuickTipFlag);

            // Printing reads the setting again through getString, which costs one more provider
            // query per call.
            printQuickTipState(resolver);
            // For example, a stored "true;a:false;" gives false for package a and true for package
            // c; a stored "false;a:true;" gives false for every package.
            return sGlobalQuickTipFlag && appQuickTipFlag;
        }

        /**
         * Turns tips off for one package by loading the stored state, adding a false entry and
         * writing the whole string back, all under the class lock.
         */
        public static synchronized void disableQuickTipFlag(ContentResolver resolver, String packageName) {
            // Loading first makes the write merge with entries already stored instead of replacing
            // them with whatever the static map held before.
            loadQuickTipState(resolver);
            // put replaces any earlier entry for the package, so calling this twice leaves one
            // false entry.
            sQuickTipMap.put(packageName, false);
            // Saving may also turn the global flag off; see the computation in saveQuickTipState.
            saveQuickTipState(resolver);
            // The state is printed after the save, so the logged setting value is the one just
            // written.
            printQuickTipState(resolver);
        }

        /**
         * Serialises the global flag and the map into one string and stores it in the system
         * table; callers must hold the class lock and must have loaded the state first.
         */
        private static void saveQuickTipState(ContentResolver resolver) {
            HtcWrapSettings.log("saveQuickTipState()");
            StringBuilder sb = new StringBuilder();
            // The global flag stays true only while some package is still true. From {a:true} plus
            // b disabled it stays true; with no stored string, the first disable leaves {b:false}
            // and the flag becomes false for every package.
            sGlobalQuickTipFlag = sGlobalQuickTipFlag && sQuickTipMap.containsValue(true);
            // The global flag is always the first field, which loadQuickTipState reads as element
            // 0.
            sb.append(sGlobalQuickTipFlag);
            sb.append(';');
            // ConcurrentHashMap does not define an iteration order, so package order in the stored
            // string can differ between saves; loading does not depend on that order.
            for (Iterator it = sQuickTipMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                // Each entry is written as name:flag; with a trailing separator, for example
                // "true;a:true;b:false;".
                sb.append((String) entry.getKey()).append(':').append(entry.getValue()).append(';');
            }
            // show_all_quick_tips is not in MOVED_TO_SECURE, so this goes straight to
            // Settings.System.putString.
            putString(resolver, "show_all_quick_tips", sb.toString());
        }

        /**
         * Rebuilds the static state from the stored string. It is called only from the
         * synchronized quick-tip methods, so the static fields are not replaced during another
         * caller's update.
         */
        private static void loadQuickTipState(ContentResolver resolver) {
            HtcWrapSettings.log("loadQuickTipState()");
            // A new empty map means packages absent from the stored string are dropped from memory
            // on every load.
            sQuickTipMap = new ConcurrentHashMap();
            // getString is synchronized on the same class; Java monitors are reentrant, so this
            // call does not block the caller that already holds the lock.
            String quickTipString = getString(resolver, "show_all_quick_tips");
            // With no stored string the map stays empty and sGlobalQuickTipFlag keeps its current
            // value.
            if (quickTipString != null) {
                // String.split drops trailing empty strings, so "true;a:true;b:false;" yields
                // three elements: "true", "a:true" and "b:false".
                String[] quickTips = quickTipString.split(";");
                for (int i = 0; i < quickTips.length; i++) {
                    HtcWrapSettings.log("QuickTip[" + i + "]=" + quickTips[i]);
                    if (i == 0) {
                        // Boolean.valueOf(String) yields true only for "true", ignoring case; any
                        // other first field turns the global flag off.
                        sGlobalQuickTipFlag = Boolean.valueOf(quickTips[0]);
                    } else {
                        // For "b:false" the pair is {"b","false"}; element 0 is the package name
                        // and element 1 its flag.
                        String[] quickTipPair = quickTips[i].split(":");
                        // A later pair with the same package name replaces an earlier one, so the
                        // last occurrence in the string wins.
                        sQuickTipMap.put(quickTipPair[0], Boolean.valueOf(quickTipPair[1]));
                    }
                }
                // This print runs only when a string was loaded; both public callers print again
                // afterwards.
                printQuickTipState(resolver);
            }
        }

        /**
         * Debug output only. It reads the stored setting as well as the in-memory map so that both
         * can be compared in the log.
         */
        private static void printQuickTipState(ContentResolver resolver) {
            // The map prints in ConcurrentHashMap's toString form, for example {a=true, b=false},
            // next to the raw stored string.
            HtcWrapSettings.log("quick-tip-set: " + sQuickTipMap
                    + ", show_all_quick_tips: " + getString(resolver, "show_all_quick_tips"));
        }
    }

    /**
     * Secure settings wrapper that extends the framework backup list with
     * HTC-specific keys.
     */
    public static class Secure {
        /** Reads a secure setting. */
        public static String getString(ContentResolver resolver, String name) {
            // Delegates directly to the platform with no redirect set, so any key name is read
            // from the secure table as given.
            return Settings.Secure.getString(resolver, name);
        }


        /**
         * Raw set declared alongside System's MOVED_TO_SECURE; no code in these two classes reads
         * it.
         */
        private static final HashSet MOVED_TO_GLOBAL;

        static {
            // Created empty with a sizing hint of 5; the static block adds no keys.
            MOVED_TO_GLOBAL = new HashSet(5);
        }

        /**
         * The framework's list comes first and these keys follow. The result is built once, when the
         * class is initialised. Several keys here, such as the roaming guard flags, also appear in
         * System.MOVED_TO_SECURE. Reads of those keys are redirected to this secure
         * table, so this is the list that covers them for backup.
         */
        public static final String[] SETTINGS_TO_BACKUP = HtcWrapSettings.concat(
                new String[0], new String[] { // the framework's own backup list is no longer public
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
}
