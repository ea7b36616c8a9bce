// Stand-in for the HTC gallery plug-in SDK (com.htc.galleryplugin): the base a gallery plug-in extends; no plug-ins are installed on this host.
package com.htc.galleryplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.htc.galleryplugin.interfaces.IQuickTips;

public abstract class GalleryBasePlugin {
    public abstract String getPackageName();

    public abstract String getClassName();

    public abstract String getTitle();

    public abstract Drawable getIcon();

    /** The feature name the loader orders plug-ins by. */
    public abstract String getFeature();

    /** Bits of the media types the plug-in takes (1 image, 0x10 video, 0x100 cloud image ...). */
    public abstract int getSupportedMediaTypes();

    /** Bits of the HTC media kinds the plug-in takes (1 Zoe, 0x200000 semi video ...). */
    public abstract long getSupportedHtcTypes();

    public IQuickTips getQuickTipsCallback() {
        return null;
    }

    /** Starts the plug-in's screen on the intent's media; false when it did not start. */
    public abstract boolean launch(Activity activity, Intent intent, int requestCode);
}
