package com.htc.album.TabPluginDLNA;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.htc.htcdlnamiddlelayer.DLNAService;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part for DLNA: the device's DLNA service, with a renderer or a media server on the network. */
public final class DLNAHost {
    private DLNAHost() {
    }

    private static void bind() {
        Robolectric.setupContentProvider(DLNAService.Provider.class, "dlna");
        Intent bind = new Intent("com.htc.htcdlnamiddlelayer.DLNAService").setPackage("com.htc.htcdlnamiddlelayer");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.htc.htcdlnamiddlelayer", DLNAService.class.getName()), new DLNAService().onBind(bind));
    }

    /** A renderer that runs now. */
    public static DLNAService.Renderer withRenderer(String rendererId) {
        bind();
        return DLNAService.registerRenderer(rendererId);
    }

    /** A media server sharing the folder root. */
    public static void withServer(String id, String name, File root) {
        bind();
        DLNAService.registerServer(id, name, root);
    }
}
