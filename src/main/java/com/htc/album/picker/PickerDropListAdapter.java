package com.htc.album.picker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.htc.album.R;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;

import java.util.ArrayList;

/**
 * The picker's tabs in the action bar's drop-down list (the device's albums, the timeline), for a
 * pick that names no tab by its action; the albums tab is the first.
 */
public class PickerDropListAdapter extends BaseAdapter {
    static final String TAB_ALBUMS = "picker_tab_albums";
    static final String TAB_TIMELINE = "picker_tab_timeline";

    private final Activity mActivity;
    private final ArrayList<PagerTabSpecWrapper> mTabs = new ArrayList<PagerTabSpecWrapper>();

    public PickerDropListAdapter(Activity activity) {
        mActivity = activity;
    }

    /** Makes the tabs. */
    public void onCreate() {
        mTabs.clear();
        mTabs.add(new PagerTabSpecWrapper(mActivity, TAB_ALBUMS, mActivity.getString(R.string.gallery_tab_albums), 0,
                "com.htc.album.picker.PickerFolderFragment", null));
        mTabs.add(new PagerTabSpecWrapper(mActivity, TAB_TIMELINE, mActivity.getString(R.string.gallery_tab_timeline), 1,
                "com.htc.album.picker.timeline.PickerItemTimelineFragment", null));
    }

    /** Keeps only the tabs whose fragments are in this build. */
    public void onPrepareDropList() {
        ArrayList<PagerTabSpecWrapper> missing = new ArrayList<PagerTabSpecWrapper>();
        for (PagerTabSpecWrapper tab : mTabs) {
            if (!tab.isAvailable()) missing.add(tab);
        }
        mTabs.removeAll(missing);
        notifyDataSetChanged();
    }

    public void onDestroy() {
        mTabs.clear();
    }

    /** The tab asked for (a tab's tag), else the first. */
    public String targetTab(String sceneIdentify) {
        return findTabSpecByTabTag(sceneIdentify) != null ? sceneIdentify : (mTabs.isEmpty() ? null : mTabs.get(0).getTabTag());
    }

    /** The tag if such a tab exists, else the first tab's. */
    public String verifyTargetTab(String tabTag) {
        return targetTab(tabTag);
    }

    public PagerTabSpecWrapper findTabSpecByTabTag(String tabTag) {
        if (tabTag == null) return null;
        for (PagerTabSpecWrapper tab : mTabs) {
            if (tabTag.equals(tab.getTabTag())) return tab;
        }
        return null;
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public PagerTabSpecWrapper getItem(int position) {
        return position < 0 || position >= mTabs.size() ? null : mTabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mActivity);
        PagerTabSpecWrapper tab = getItem(position);
        view.setText(tab == null ? "" : tab.getTabTitle());
        return view;
    }
}
