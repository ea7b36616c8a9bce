/*
 * Wraps a caller's Context so that a request for the package context of ZeroEditingPreviewPlayer's
 * package returns a Context supplied at construction. Every other package name goes to the wrapped
 * context. getVideoHighlightPackageInfo likewise prefers the supplied PackageInfo and queries the
 * PackageManager only when that is null.
 */
package com.htc.videohighlight;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.htc.zeroediting.ZeroEditingPreviewPlayer;

/**
 * This is a package context wrapper for VideoHighlightLib caller side.
 * It's used to return the given VideoHighlight context when createPackageContext(VideoHighlightLib's package name) is called
 *
 */
public class VideoHighlightContextWrapper extends ContextWrapper {
    private final Context mVideohighlightContext;
    private final PackageInfo mVideoHighlightPackageInfo;

    public VideoHighlightContextWrapper(Context videohighlightCallerContext, Context videohighlightContext, PackageInfo videohighlightPackageInfo) {
        super(videohighlightCallerContext);
        mVideohighlightContext = videohighlightContext;
        mVideoHighlightPackageInfo = videohighlightPackageInfo;
    }

    @Override
    public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
        Context context;
        // The Java package of ZeroEditingPreviewPlayer is the name matched; for that name, flags
        // are ignored and no system lookup happens.
        if (ZeroEditingPreviewPlayer.class.getPackage().getName().equals(packageName)) {
            context = mVideohighlightContext;
        } else {
            context = super.createPackageContext(packageName, flags);
        }

        return context;
    }

    public PackageInfo getVideoHighlightPackageInfo(int flags) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo;
        // A null PackageInfo from the constructor falls back to a PackageManager lookup, which can
        // throw NameNotFoundException.
        if(mVideoHighlightPackageInfo != null) {
            packageInfo = mVideoHighlightPackageInfo;
        } else {
            packageInfo = super.getPackageManager().getPackageInfo(ZeroEditingPreviewPlayer.class.getPackage().getName(), flags);
        }

        return packageInfo;
    }
}
