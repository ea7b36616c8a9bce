// Stand-in for the Open Sense plug-in library (com.htc.opensense.plugin): the host's list adapter that shows the rows of its plug-in adapters one after another.
package com.htc.opensense.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class AmortizedHostAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<ExteriorListAdapter> mAdapters = new ArrayList<ExteriorListAdapter>();

    public AmortizedHostAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ExteriorListAdapter a : mAdapters) {
            count += a.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (ExteriorListAdapter a : mAdapters) {
            if (position < a.getCount()) {
                return a.getItem(position);
            }
            position -= a.getCount();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (ExteriorListAdapter a : mAdapters) {
            if (position < a.getCount()) {
                return a.getView(position, convertView, parent);
            }
            position -= a.getCount();
        }
        return new View(mContext);
    }

    /**
     * Creates the plug-in adapters that offer the given features. A plug-in is named in the host's
     * application meta-data: the feature as key, the adapter class as value.
     */
    public List<ExteriorListAdapter> instantiateExteriorAdaptersFromFeatures(String[] features) {
        List<ExteriorListAdapter> list = new ArrayList<ExteriorListAdapter>();
        Bundle meta = null;
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            meta = ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (meta == null) return list;
        for (String feature : features) {
            String cls = meta.getString(feature);
            if (cls == null) continue;
            try {
                list.add((ExteriorListAdapter) Class.forName(cls).getConstructor(Context.class, Context.class)
                        .newInstance(mContext, mContext));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    public void addExteriorAdapter(ExteriorListAdapter adapter) {
        mAdapters.add(adapter);
        notifyDataSetChanged();
    }

    public void removeExteriorAdapters() {
        mAdapters.clear();
        notifyDataSetChanged();
    }

    /** No plug-in on this host gives context menu items. */
    public List<ExteriorListAdapter.ExteriorContextMenuItem> getExteriorContextMenuItems(int position) {
        return null;
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
