// Stand-in for the HTC gallery plug-in SDK (com.htc.galleryplugin): the loader of installed plug-ins; none are installed on this host.
package com.htc.galleryplugin;

import java.util.ArrayList;

public class GalleryPluginLoader {
    /** The plug-in features in the order the gallery lists them: none on this host. */
    public static ArrayList<String> getOrderMaps() {
        return new ArrayList<String>();
    }
}
