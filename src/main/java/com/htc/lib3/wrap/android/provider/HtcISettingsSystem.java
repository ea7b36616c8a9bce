package com.htc.lib3.wrap.android.provider;

import android.net.Uri;
import android.provider.Settings;

interface HtcISettingsSystem {

    /** The default calendar notification uri */
    public static final Uri DEFAULT_CALENDAR_NOTIFICATION_URI = Settings.System.getUriFor("cal_notification");
    /** The default message notification uri */
    public static final Uri DEFAULT_MSG_NOTIFICATION_URI = Settings.System.getUriFor("msg_notification");
    /**
     * The backup list in HtcWrapSettings$System builds keys from index 0 and 1, for example
     * "Handset_volume_ring", so reordering these renames the backed-up keys.
     */
    public static final String[] PROFILE_PREFIX = {
        "Handset_", "MutiMedia_",
    };
}
