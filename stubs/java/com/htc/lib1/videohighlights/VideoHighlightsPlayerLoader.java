// Stand-in for the HTC video highlights player loader (lib1.videohighlights); the player is this app's own
// (com.htc.zeroediting). The export folders are those the player writes to ("Zoe Highlights" on each storage).
package com.htc.lib1.videohighlights;

import android.os.Environment;

import java.io.File;

public class VideoHighlightsPlayerLoader {
    public static String[] getVideoExportFolders() {
        return new String[] {new File(Environment.getExternalStorageDirectory(), "Zoe Highlights").getAbsolutePath()};
    }

    /**
     * The photo plugins' bundles as the gallery lists them, after the player library's own
     * update; the player here is the app's own, so the list stays as it is (a copy).
     */
    public static java.util.ArrayList<android.os.Bundle> updateZoePlugin(android.content.Context context,
            java.util.ArrayList<android.os.Bundle> plugins) {
        return plugins == null ? null : new java.util.ArrayList<android.os.Bundle>(plugins);
    }

    /** The player the gallery plays highlights with: this app's own, through the proxy. */
    public static VideoHighlightsProxyPlayer getPlayerInstance(android.content.Context context) {
        return new VideoHighlightsProxyPlayer(com.htc.zeroediting.ZeroEditingPreviewPlayerLoader.getInstance(context));
    }
}
