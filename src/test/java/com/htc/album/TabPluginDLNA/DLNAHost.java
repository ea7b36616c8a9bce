package com.htc.album.TabPluginDLNA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.htc.htcdlnamiddlelayer.DLNAService;

import org.robolectric.Robolectric;

/** The host's part for play to TV: the device's DLNA service, with a renderer on the network that runs now. */
public final class DLNAHost {
    private DLNAHost() {
    }

    public static DLNAService.Renderer withRenderer(Application app, String rendererId) {
        Robolectric.setupContentProvider(DLNAService.Provider.class, "dlna");
        Intent bind = new Intent("com.htc.htcdlnamiddlelayer.DLNAService").setPackage("com.htc.htcdlnamiddlelayer");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.htc.htcdlnamiddlelayer", DLNAService.class.getName()), new DLNAService().onBind(bind));
        return DLNAService.registerRenderer(rendererId);
    }
}
