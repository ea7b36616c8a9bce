// Stand-in for the Open Sense plug-in library (com.htc.opensense.plugin): a list adapter that a plug-in gives its host, with the host's and the plug-in's contexts and its context menu items.
package com.htc.opensense.plugin;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class ExteriorListAdapter extends BaseAdapter {
    private final Context mHostContext;

    public ExteriorListAdapter(Context hostContext, Context pluginContext) {
        mHostContext = hostContext;
    }

    public Context getHostContext() {
        return mHostContext;
    }

    /** The host hands the plug-in its request. */
    public void setDataBundle(Bundle extras) {
    }

    public void loadData() {
    }

    public void unloadData() {
    }

    /** The plug-in describes its row; the host builds the view from it. */
    public ItemViewProxy getItemViewProxy(int position) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewProxy proxy = getItemViewProxy(position);
        View v = proxy == null ? null : proxy.apply(mHostContext, parent);
        return v != null ? v : new View(mHostContext);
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
