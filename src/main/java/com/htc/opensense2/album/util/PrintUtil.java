package com.htc.opensense2.album.util;

import android.content.Context;
import android.print.PrintManager;

import java.util.Locale;

/**
 * Which items can be printed and whether a print path is on the device.
 */
public class PrintUtil {
    /** The mime types a print job takes. */
    public static final String[] sPrintSupport = {"image/jpeg", "image/png", "image/bmp", "image/gif"};

    public static boolean isPrintSupport(String mimeType) {
        if (mimeType == null) return false;
        String mime = mimeType.toLowerCase(Locale.ROOT);
        for (String s : sPrintSupport) {
            if (s.equals(mime)) return true;
        }
        return false;
    }

    /** The device offers the print service. */
    public static boolean isPrintExists(Context context) {
        return context != null && context.getSystemService(Context.PRINT_SERVICE) instanceof PrintManager;
    }

    /** The system's print framework is there (Android 4.4 and later). */
    public static boolean isGooglePrintExist() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }
}
