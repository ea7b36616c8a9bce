// Stand-in for the Open Sense plug-in library (com.htc.opensense.plugin): a list adapter that a plug-in gives its host, with the host's and the plug-in's contexts and its context menu items.
package com.htc.opensense.plugin;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class ExteriorListAdapter extends BaseAdapter {
    private final Context mHostContext;
    private final Context mPluginContext;

    public ExteriorListAdapter(Context hostContext, Context pluginContext) {
        mHostContext = hostContext;
        mPluginContext = pluginContext;
    }

    public Context getHostContext() {
        return mHostContext;
    }

    public Context getPluginContext() {
        return mPluginContext;
    }

    public static class ExteriorContextMenuItem {
        public int itemId;
        public CharSequence title;

        public ExteriorContextMenuItem(int itemId, CharSequence title) {
            this.itemId = itemId;
            this.title = title;
        }
    }
}
