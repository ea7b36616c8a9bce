// Stand-in for the HTC platform share-via adapter (com.htc.lib1.cc.widget.HtcShareViaMultipleAdapter): only what the app calls.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The "share via" list: the activities that take any of the given intents, as ResolveInfo items. */
public class HtcShareViaMultipleAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<ResolveInfo> mItems = new ArrayList<ResolveInfo>();
    private int mShown = -1;

    /** classNames: activities to leave out of the list. */
    public HtcShareViaMultipleAdapter(List<Intent> intents, List<String> labels, List<String> classNames, Context context) {
        mContext = context;
        PackageManager pm = context.getPackageManager();
        List<String> seen = new ArrayList<String>();
        for (Intent intent : intents) {
            if (intent == null) continue;
            for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
                String name = ri.activityInfo.packageName + "/" + ri.activityInfo.name;
                if (seen.contains(name) || (classNames != null && classNames.contains(ri.activityInfo.name))) continue;
                seen.add(name);
                mItems.add(ri);
            }
        }
    }
    public HtcShareViaMultipleAdapter(List<Intent> intents, Context context) { this(intents, null, null, context); }
    /** Shows only the first items (the rest behind a "more" entry in the real list). */
    public void shrink() { mShown = Math.min(mItems.size(), 4); notifyDataSetChanged(); }
    @Override public int getCount() { return mShown < 0 ? mItems.size() : mShown; }
    @Override public Object getItem(int position) { return mItems.get(position); }
    @Override public long getItemId(int position) { return position; }
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        v.setPadding(24, 24, 24, 24);
        v.setText(mItems.get(position).loadLabel(mContext.getPackageManager()));
        return v;
    }
}
