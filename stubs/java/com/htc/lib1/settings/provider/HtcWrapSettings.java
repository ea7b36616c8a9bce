// Stand-in for the HTC settings provider wrapper (lib1.settings.provider).
package com.htc.lib1.settings.provider;

import android.content.ContentResolver;

public class HtcWrapSettings {
    public static class System {
        /** A quick tip shows until it is disabled; the flag lives in the system settings. */
        public static boolean getQuickTipFlag(ContentResolver resolver, String name) {
            return android.provider.Settings.System.getInt(resolver, "quicktip_" + name, 1) != 0;
        }

        public static void disableQuickTipFlag(ContentResolver resolver, String name) {
            android.provider.Settings.System.putInt(resolver, "quicktip_" + name, 0);
        }
    }
}
