/*
 * Notification builder that tints each notification it builds with a theme color read from a
 * shared setting, on platforms that support notification color.
 */
package com.htc.zeroediting.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;

import com.htc.videohighlight.wrap.provider.VHWrapSettings;

public class ThemeColorNotificationBuilder extends Notification.Builder {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemeColorNotificationBuilder (Context context) {
        super(context);

        // setColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int themeColor = VHWrapSettings.System.getInt(
                 context.getContentResolver(),
                 "com.htc.zeroediting.THEME_COLOR_INT", 0, 4);

            // 0 is treated as unset, which keeps the builder's default color.
            if (themeColor != 0) {
                setColor(themeColor);
            }
        }
    }
}
