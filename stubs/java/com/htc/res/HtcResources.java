// Stand-in for the HTC framework resources (com.htc.res): the context to read the framework's resources through; on this host they are the caller's own.
package com.htc.res;

import android.content.Context;
import android.content.pm.PackageManager;

public class HtcResources {
    public static Context getContext(Context context) throws PackageManager.NameNotFoundException {
        return context;
    }
}
